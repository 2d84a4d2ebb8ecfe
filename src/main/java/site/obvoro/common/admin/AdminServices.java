/*
 * Service signatures grouped by service class. Each is a static final built once at class load and
 * shared. Every string has the form Class.method, and the TAppTBOptions, SvrQRCode and
 * SvrUserOption ones name methods of those services in admin.services.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/**
 * 系统管理模组的服务签名
 */
public class AdminServices {

    public static class TAppTBOptions {
        public static final ServiceSign DeptDefault = new ServiceSign("TAppTBOptions.DeptDefault");
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
        public static final ServiceSign getLotNoSource = new ServiceSign("TAppTBOptions.getLotNoSource");
    }

    public static class SvrQRCode {
        public static final ServiceSign scanCodeNoJudgment = new ServiceSign("SvrQRCode.scanCodeNoJudgment");
    }

    public static class TAppUserInfo {
        public static final ServiceSign search = new ServiceSign("TAppUserInfo.search");
    }

    public static class SvrUserOption {
        public static final ServiceSign DownloadOptions = new ServiceSign("SvrUserOption.DownloadOptions");
        public static final ServiceSign getOptionValue = new ServiceSign("SvrUserOption.getOptionValue");
    }
}
