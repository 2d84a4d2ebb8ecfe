/*
 * Holds ServiceSign constants that name finance services by "Class.method" strings. getWareDept
 * points at the method of that name in SvrWareDept.
 */
package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/**
 * 财务模组的服务签名
 */
public class FinanceServices {

    public static class SvrWareDept {
        public static final ServiceSign getWareDept = new ServiceSign("SvrWareDept.getWareDept");
    }
}
