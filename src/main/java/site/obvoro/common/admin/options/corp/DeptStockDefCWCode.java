/*
 * Spring bean in which getValue and getKey both use this class's simple name, so the key it
 * reports is the row getValue reads.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：部门在制库存默认仓别，默认为空
 */
@Component
public class DeptStockDefCWCode {

    public String getValue(IHandle handle) {
        return OptionReader.corp(handle, DeptStockDefCWCode.class, "");
    }

    /** 参数代码 */
    public String getKey() {
        return DeptStockDefCWCode.class.getSimpleName();
    }
}
