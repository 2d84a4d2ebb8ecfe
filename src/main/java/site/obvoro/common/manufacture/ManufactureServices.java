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
        public static final ServiceSign Append = new ServiceSign("TAppODToTB.Append");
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

    public static class SvrTranAM {
        public static final ServiceSign append = new ServiceSign("SvrTranAM.append");
        public static final ServiceSign modify = new ServiceSign("SvrTranAM.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrTranAM.update_status");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranAM.deleteBody");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranAM.updateFlowH_B");
    }

    public static class TAppTranBA {
        public static final ServiceSign appendByOD = new ServiceSign("TAppTranBA.appendByOD");
        public static final ServiceSign appendLotNoDetail = new ServiceSign("TAppTranBA.appendLotNoDetail");
        public static final ServiceSign createAH = new ServiceSign("TAppTranBA.createAH");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranBA.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranBA.download");
        public static final ServiceSign downloadLotNo = new ServiceSign("TAppTranBA.downloadLotNo");
        public static final ServiceSign getBAData = new ServiceSign("TAppTranBA.getBAData");
        public static final ServiceSign getPartCodeReplace = new ServiceSign("TAppTranBA.getPartCodeReplace");
        public static final ServiceSign mergeBA = new ServiceSign("TAppTranBA.mergeBA");
        public static final ServiceSign notScanLotNo = new ServiceSign("TAppTranBA.notScanLotNo");
        public static final ServiceSign saveLotNoDetail = new ServiceSign("TAppTranBA.saveLotNoDetail");
        public static final ServiceSign saveWorkDetailBA = new ServiceSign("TAppTranBA.saveWorkDetailBA");
        public static final ServiceSign scanLotNo = new ServiceSign("TAppTranBA.scanLotNo");
        public static final ServiceSign searchExportData = new ServiceSign("TAppTranBA.searchExportData");
        public static final ServiceSign BAToBackBA = new ServiceSign("TAppTranBA.BAToBackBA");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBA.getSortData");
        public static final ServiceSign searchNumber = new ServiceSign("TAppTranBA.searchNumber");
        public static final ServiceSign searchOD = new ServiceSign("TAppTranBA.searchOD");
        public static final ServiceSign searchODBoml1 = new ServiceSign("TAppTranBA.searchODBoml1");
        public static final ServiceSign searchPartBOMDetail = new ServiceSign("TAppTranBA.searchPartBOMDetail");
        public static final ServiceSign searchTakeDetail = new ServiceSign("TAppTranBA.searchTakeDetail");
        public static final ServiceSign splitBADetail = new ServiceSign("TAppTranBA.splitBADetail");
        public static final ServiceSign transferOrder = new ServiceSign("TAppTranBA.transferOrder");
        public static final ServiceSign updateCWCode = new ServiceSign("TAppTranBA.updateCWCode");
        public static final ServiceSign updateNumber = new ServiceSign("TAppTranBA.updateNumber");
        public static final ServiceSign updateStatusAll = new ServiceSign("TAppTranBA.updateStatusAll");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
        public static final ServiceSign workAppendLotNoBA = new ServiceSign("TAppTranBA.workAppendLotNoBA");
        public static final ServiceSign workDeleteLotNoDetail = new ServiceSign("TAppTranBA.workDeleteLotNoDetail");
        public static final ServiceSign workPlanDetailBA = new ServiceSign("TAppTranBA.workPlanDetailBA");
    }

    public static class TAppTranBA_batchAppend {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppend.execute");
    }

    public static class TAppTranBA_WKToBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBA.execute");
    }

    public static class TAppTranBA_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_append.execute");
    }

    public static class TAppTranBA_batchAppendNoCWCode {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppendNoCWCode.execute");
    }

    public static class TAppTranBA_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_modify.execute");
    }

    public static class TAppTranBA_search {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_search.execute");
        public static final ServiceSign backPicking = new ServiceSign("TAppTranBA_search.backPicking");
    }

    public static class TAppTranBA_WKToBackBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBackBA.execute");
    }

    public static class SvrTranEO {
        public static final ServiceSign appendBABody = new ServiceSign("SvrTranEO.appendBABody");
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

    public static class TAppMakePlan {
        public static final ServiceSign updateReqNum = new ServiceSign("SvrMakePlanUpdateReqNum");
    }

    /** 派工单查询：mr/services/TAppWorkPlan_search */
    public static class TAppWorkPlan_search {
        public static final ServiceSign execute = new ServiceSign("TAppWorkPlan_search.execute");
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
}
