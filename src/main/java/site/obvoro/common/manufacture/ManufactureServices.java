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

    public static class TAppODToTB {
        public static final ServiceSign SearchODToAD = new ServiceSign("TAppODToTB.SearchODToAD");
        public static final ServiceSign SearchOPToAD = new ServiceSign("TAppODToTB.SearchOPToAD");
    }
}
