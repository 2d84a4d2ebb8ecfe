/*
 * Decides the customer class per corp. The fixed HengWangList is checked first, and the HengWang
 * option (exactly "on") is queried only when the corp is absent from it.
 */
package site.obvoro.common;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 标准版公用判断：帐套的客户类别
 */
public class StdCommon {

    /**
     * 帐套是否为恒旺客户：帐套在 CustomerList.HengWangList 中，或帐套参数 HengWang 为 on（默认否）
     */
    public static boolean CUSTOMER_HengWang(IHandle handle) {
        return CustomerList.HengWangList().contains(handle.getCorpNo())
                || "on".equals(OptionReader.corp(handle, HengWang.class, "off"));
    }

    /** 帐套参数 HengWang 的代码 */
    private static class HengWang {
    }
}
