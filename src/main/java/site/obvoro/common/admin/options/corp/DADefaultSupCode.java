package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：外购转采购的默认厂商，默认为空
 */
@Component
public class DADefaultSupCode {

    public String getValue(IHandle handle) {
        return OptionReader.corp(handle, DADefaultSupCode.class, "");
    }
}
