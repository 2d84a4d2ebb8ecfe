/*
 * Holds the ServiceSign for search, naming the method of that name in SvrStaffMan.
 */
package site.obvoro.common.hr;

import cn.cerc.mis.client.ServiceSign;

/**
 * 人事模组的服务签名
 */
public class HrServices {

    public static class SvrStaffMan {
        public static final ServiceSign search = new ServiceSign("SvrStaffMan.search");
    }
}
