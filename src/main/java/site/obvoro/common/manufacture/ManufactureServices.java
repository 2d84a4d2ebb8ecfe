package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/**
 * 生产模组的服务签名
 */
public class ManufactureServices {

    public static class SvrStepDepute {
        public static final ServiceSign search = new ServiceSign("SvrStepDepute.search");
        public static final ServiceSign download = new ServiceSign("SvrStepDepute.download");
        public static final ServiceSign append = new ServiceSign("SvrStepDepute.append");
        public static final ServiceSign modify = new ServiceSign("SvrStepDepute.modify");
    }

    public static class TAppProcDepute {
        public static final ServiceSign Search_LineCost = new ServiceSign("TAppProcDepute.Search_LineCost");
        public static final ServiceSign Search_LineCostDetail = new ServiceSign("TAppProcDepute.Search_LineCostDetail");
        public static final ServiceSign Search_ProcCost = new ServiceSign("TAppProcDepute.Search_ProcCost");
        public static final ServiceSign Search_ProcDepute = new ServiceSign("TAppProcDepute.Search_ProcDepute");
        public static final ServiceSign Search_ProcDeputeBDetail = new ServiceSign("TAppProcDepute.Search_ProcDeputeBDetail");
        public static final ServiceSign Search_ProduceStaff = new ServiceSign("TAppProcDepute.Search_ProduceStaff");
        public static final ServiceSign Search_Technician = new ServiceSign("TAppProcDepute.Search_Technician");
        public static final ServiceSign Search_TechnicianDetail = new ServiceSign("TAppProcDepute.Search_TechnicianDetail");
        public static final ServiceSign Search_WatchStaff = new ServiceSign("TAppProcDepute.Search_WatchStaff");
        public static final ServiceSign Search_WatchStaffDetail = new ServiceSign("TAppProcDepute.Search_WatchStaffDetail");
        public static final ServiceSign Search_produceStaffDetail = new ServiceSign("TAppProcDepute.Search_produceStaffDetail");
        public static final ServiceSign changeOriUP = new ServiceSign("TAppProcDepute.changeOriUP");
        public static final ServiceSign checkTBNo = new ServiceSign("TAppProcDepute.checkTBNo");
        public static final ServiceSign download = new ServiceSign("TAppProcDepute.download");
        public static final ServiceSign modify = new ServiceSign("TAppProcDepute.modify");
        public static final ServiceSign updateOriUP = new ServiceSign("TAppProcDepute.updateOriUP");
        public static final ServiceSign update_status = new ServiceSign("TAppProcDepute.update_status");
        public static final ServiceSign watchStaffDetail = new ServiceSign("TAppProcDepute.watchStaffDetail");
    }
}
