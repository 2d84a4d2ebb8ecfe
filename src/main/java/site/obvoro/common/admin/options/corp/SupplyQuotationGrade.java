/*
 * Independent of StepQuotationGrade: each reads its own code and is true only for "on".
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：加工报价启用分级报价（按数量区间取价），默认关闭
 */
public class SupplyQuotationGrade {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, SupplyQuotationGrade.class, "off"));
    }
}
