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

    public static class SvrTranAM {
        public static final ServiceSign append = new ServiceSign("SvrTranAM.append");
        public static final ServiceSign modify = new ServiceSign("SvrTranAM.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrTranAM.update_status");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranAM.deleteBody");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranAM.updateFlowH_B");
    }

    public static class SvrTranEO {
        public static final ServiceSign search = new ServiceSign("SvrTranEO.search");
        public static final ServiceSign download = new ServiceSign("SvrTranEO.download");
        public static final ServiceSign append = new ServiceSign("SvrTranEO.append");
        public static final ServiceSign modify = new ServiceSign("SvrTranEO.modify");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranEO.deleteBody");
        public static final ServiceSign importBAToEO = new ServiceSign("SvrTranEO.importBAToEO");
        public static final ServiceSign importWKToEO = new ServiceSign("SvrTranEO.importWKToEO");
        public static final ServiceSign searchNumber = new ServiceSign("SvrTranEO.searchNumber");
        public static final ServiceSign updateNumber = new ServiceSign("SvrTranEO.updateNumber");
        public static final ServiceSign update_status = new ServiceSign("SvrTranEO.update_status");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranEO.updateFlowH_B");
    }

    public static class TAppTranBA {
        public static final ServiceSign download = new ServiceSign("TAppTranBA.download");
        public static final ServiceSign searchExportData = new ServiceSign("TAppTranBA.searchExportData");
        public static final ServiceSign BAToBackBA = new ServiceSign("TAppTranBA.BAToBackBA");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBA.getSortData");
        public static final ServiceSign searchNumber = new ServiceSign("TAppTranBA.searchNumber");
        public static final ServiceSign updateNumber = new ServiceSign("TAppTranBA.updateNumber");
        public static final ServiceSign scanLotNo = new ServiceSign("TAppTranBA.scanLotNo");
        public static final ServiceSign saveLotNoDetail = new ServiceSign("TAppTranBA.saveLotNoDetail");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
    }

    public static class TAppTranBA_search {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_search.execute");
        public static final ServiceSign backPicking = new ServiceSign("TAppTranBA_search.backPicking");
    }

    public static class TAppTranBA_WKToBackBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBackBA.execute");
    }

    public static class TAppWorkPlan_search {
        public static final ServiceSign execute = new ServiceSign("TAppWorkPlan_search.execute");
    }

    public static class SvrMakeEstimate {
        public static final ServiceSign search = new ServiceSign("SvrMakeEstimate.search");
        public static final ServiceSign updateRemark = new ServiceSign("SvrMakeEstimate.updateRemark");
        public static final ServiceSign detail = new ServiceSign("SvrMakeEstimate.detail");
    }

    public static class TAppTranMR {
        public static final ServiceSign search = new ServiceSign("TAppTranMR.search");
        public static final ServiceSign detail = new ServiceSign("TAppTranMR.detail");
        public static final ServiceSign appendB = new ServiceSign("TAppTranMR.appendB");
        public static final ServiceSign delete = new ServiceSign("TAppTranMR.delete");
        public static final ServiceSign appendH = new ServiceSign("TAppTranMR.appendH");
    }

    public static class TAppBOMDetec {
        public static final ServiceSign detecEnough = new ServiceSign("TAppBOMDetec.detecEnough");
    }

    public static class TAppDeptStock {
        public static final ServiceSign download = new ServiceSign("TAppDeptStock.download");
        public static final ServiceSign importExcel = new ServiceSign("TAppDeptStock.importExcel");
        public static final ServiceSign searchProcStock = new ServiceSign("TAppDeptStock.searchProcStock");
        public static final ServiceSign searchProcStockDetail = new ServiceSign("TAppDeptStock.searchProcStockDetail");
    }

    public static class TAppTranBA_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_append.execute");
    }

    public static class TAppTranMK_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_append.execute");
    }

    public static class TAppTranMK_updateStatus1 {
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_updateStatus1.execute");
    }

    public static class TAppODToTB {
        public static final ServiceSign getDeptStockDetail = new ServiceSign("TAppODToTB.getDeptStockDetail");
    }

    public static class TAppSubscribeDetail {
        public static final ServiceSign search = new ServiceSign("TAppSubscribeDetail.search");
        public static final ServiceSign updateStock = new ServiceSign("TAppSubscribeDetail.updateStock");
        public static final ServiceSign updateFinish = new ServiceSign("TAppSubscribeDetail.updateFinish");
        public static final ServiceSign createAH = new ServiceSign("TAppSubscribeDetail.createAH");
    }

    public static class TAppMakePlan {
        public static final ServiceSign updateNeedNum = new ServiceSign("TAppMakePlan.updateNeedNum");
        public static final ServiceSign createMakeList = new ServiceSign("TAppMakePlan.createMakeList");
        public static final ServiceSign appendMakeList = new ServiceSign("TAppMakePlan.appendMakeList");
        public static final ServiceSign deleteMakeList = new ServiceSign("TAppMakePlan.deleteMakeList");
        public static final ServiceSign updatePurFlag = new ServiceSign("TAppMakePlan.updatePurFlag");
        public static final ServiceSign updateFinish = new ServiceSign("TAppMakePlan.updateFinish");
    }
}
