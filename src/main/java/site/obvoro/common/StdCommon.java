package site.obvoro.common;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 客户专属的功能开关，存于 options 表，未设置时关闭
 */
public class StdCommon {

    /** 恒旺客户专属（代码 StdCommon.CUSTOMER_HengWang） */
    public static boolean CUSTOMER_HengWang(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "StdCommon.CUSTOMER_HengWang", "off"));
    }
}
