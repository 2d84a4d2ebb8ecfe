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

    public static class SvrTranRW {
        public static final ServiceSign search = new ServiceSign("SvrTranRW.search");
        public static final ServiceSign append = new ServiceSign("SvrTranRW.append");
        public static final ServiceSign download = new ServiceSign("SvrTranRW.download");
        public static final ServiceSign update_status = new ServiceSign("SvrTranRW.update_status");
        public static final ServiceSign updateProc = new ServiceSign("SvrTranRW.updateProc");
        public static final ServiceSign createOP = new ServiceSign("SvrTranRW.createOP");
        public static final ServiceSign modify = new ServiceSign("SvrTranRW.modify");
        public static final ServiceSign searchWP = new ServiceSign("SvrTranRW.searchWP");
        public static final ServiceSign scanQrcode = new ServiceSign("SvrTranRW.scanQrcode");
    }

    public static class SvrTranTF {
        public static final ServiceSign search = new ServiceSign("SvrTranTF.search");
        public static final ServiceSign append = new ServiceSign("SvrTranTF.append");
        public static final ServiceSign download = new ServiceSign("SvrTranTF.download");
        public static final ServiceSign update_status = new ServiceSign("SvrTranTF.update_status");
        public static final ServiceSign modify = new ServiceSign("SvrTranTF.modify");
        public static final ServiceSign searchOPDetail = new ServiceSign("SvrTranTF.searchOPDetail");
        public static final ServiceSign scanQrcode = new ServiceSign("SvrTranTF.scanQrcode");
    }

    public static class SvrRepairInformation {
        public static final ServiceSign search = new ServiceSign("SvrRepairInformation.search");
        public static final ServiceSign append = new ServiceSign("SvrRepairInformation.append");
        public static final ServiceSign download = new ServiceSign("SvrRepairInformation.download");
        public static final ServiceSign modify = new ServiceSign("SvrRepairInformation.modify");
        public static final ServiceSign updateStatus = new ServiceSign("SvrRepairInformation.updateStatus");
        public static final ServiceSign appendBody = new ServiceSign("SvrRepairInformation.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrRepairInformation.deleteBody");
        public static final ServiceSign searchAll = new ServiceSign("SvrRepairInformation.searchAll");
    }

    public static class TAppODToTB {
        public static final ServiceSign Append = new ServiceSign("TAppODToTB.Append");
    }
}
