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

    public static class SvrPartBarcode {
        public static final ServiceSign search = new ServiceSign("SvrPartBarcode.search");
        public static final ServiceSign searchOD = new ServiceSign("SvrPartBarcode.searchOD");
        public static final ServiceSign searchDA = new ServiceSign("SvrPartBarcode.searchDA");
        public static final ServiceSign searchDADetail = new ServiceSign("SvrPartBarcode.searchDADetail");
        public static final ServiceSign createBarcode = new ServiceSign("SvrPartBarcode.createBarcode");
        public static final ServiceSign importBarcode = new ServiceSign("SvrPartBarcode.importBarcode");
        public static final ServiceSign deleteBarcode = new ServiceSign("SvrPartBarcode.deleteBarcode");
        public static final ServiceSign getBarcodeData = new ServiceSign("SvrPartBarcode.getBarcodeData");
    }

    public static class SvrWPProcess {
        public static final ServiceSign SearchWPProcess = new ServiceSign("SvrWPProcess.SearchWPProcess");
        public static final ServiceSign getDetailPlan = new ServiceSign("SvrWPProcess.getDetailPlan");
        public static final ServiceSign updateRemark = new ServiceSign("SvrWPProcess.updateRemark");
    }

    public static class TAppODToTB {
        public static final ServiceSign SearchDetail = new ServiceSign("TAppODToTB.SearchDetail");
        public static final ServiceSign getPartOPDetail = new ServiceSign("TAppODToTB.getPartOPDetail");
        public static final ServiceSign update_finish = new ServiceSign("TAppODToTB.update_finish");
        public static final ServiceSign searchMakeListAnalysis = new ServiceSign("TAppODToTB.searchMakeListAnalysis");
        public static final ServiceSign searchAnalysisDetail = new ServiceSign("TAppODToTB.searchAnalysisDetail");
        public static final ServiceSign takeDetail = new ServiceSign("TAppODToTB.takeDetail");
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
    }

    public static class TAppTranOD_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_modify.execute");
    }

    public static class TAppTranMK_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_append.execute");
    }
}
