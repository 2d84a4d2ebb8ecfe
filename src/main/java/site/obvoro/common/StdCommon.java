package site.obvoro.common;

import cn.cerc.db.core.IHandle;

/**
 * 标准版公用判断
 */
public class StdCommon {

    /** 当前帐套是否为客户 HengWang 的帐套 */
    public static boolean CUSTOMER_HengWang(IHandle handle) {
        return CustomerList.HengWangList().contains(handle.getCorpNo());
    }
}
