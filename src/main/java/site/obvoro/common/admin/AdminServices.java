package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/**
 * 系统管理模组的服务签名
 */
public class AdminServices {

    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }

    public static class TAppUserInfo {
        public static final ServiceSign search = new ServiceSign("TAppUserInfo.search");
    }
}
