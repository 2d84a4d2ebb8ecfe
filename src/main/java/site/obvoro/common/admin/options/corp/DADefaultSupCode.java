/*
 * Spring bean pairing the stored value (empty when there is no row) with getKey, the option code
 * OptionReader derives from this class name.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：采购默认厂商，默认为空
 */
@Component
public class DADefaultSupCode {

    public String getValue(IHandle handle) {
        return OptionReader.corp(handle, DADefaultSupCode.class, "");
    }

    /** 参数代码 */
    public String getKey() {
        return DADefaultSupCode.class.getSimpleName();
    }
}
