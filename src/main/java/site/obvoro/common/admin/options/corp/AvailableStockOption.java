/*
 * Spring bean returning the corp option as raw text, "0" when unset. getKey returns the same
 * simple name that OptionReader uses as the row's Code_.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：可用库存计算方式，1 为扣除已排产未领料的数量，默认 0
 */
@Component
public class AvailableStockOption {

    public String getValue(IHandle handle) {
        return OptionReader.corp(handle, AvailableStockOption.class, "0");
    }

    /** 参数代码 */
    public String getKey() {
        return AvailableStockOption.class.getSimpleName();
    }
}
