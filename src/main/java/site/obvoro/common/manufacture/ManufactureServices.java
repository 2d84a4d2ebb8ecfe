/*
 * Holds the manufacturing module's service signatures as constants, grouped into static nested
 * classes so that a caller writes ManufactureServices.SvrWorkPiece.search instead of a raw service
 * name. Each constant is a static final ServiceSign. It is built from one string when its nested
 * class is first initialized, and nothing in the file reassigns it. In nearly every group the
 * string is the nested class name, a dot and the field name. So the holder class named at the call
 * site decides which service a shared field name such as download or update_status reaches. The
 * two exceptions sit at the end of TAppMakePlan.
 */
package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/**
 * 生产模组的服务签名
 */
public class ManufactureServices {

    /**
     * Each string here is the holder name SvrStepDepute, a dot and the field name. Editing a
     * string changes the service a caller reaches, yet every caller still compiles unchanged.
     * Renaming a field breaks its callers but leaves the string as it was.
     */
    public static class SvrStepDepute {
        public static final ServiceSign search = new ServiceSign("SvrStepDepute.search");
        public static final ServiceSign download = new ServiceSign("SvrStepDepute.download");
        public static final ServiceSign append = new ServiceSign("SvrStepDepute.append");
        public static final ServiceSign modify = new ServiceSign("SvrStepDepute.modify");
    }

    /**
     * The holder name includes the _search suffix, and so does every string in it, for example
     * TAppTranBA_search.backPicking. These signatures are therefore separate from those of
     * TAppTranBA below. Moving a field between the two classes without editing its string would
     * leave it reaching the old service under a misleading holder.
     */
    public static class TAppTranBA_search {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_search.execute");
        public static final ServiceSign backPicking = new ServiceSign("TAppTranBA_search.backPicking");
    }

    /**
     * This group has a single entry: the holder name plus .execute, the same shape as the other
     * one-field execute holders in this file. Its string differs from TAppTranBA.BAToBackBA, so
     * the two constants are not interchangeable.
     */
    public static class TAppTranBA_WKToBackBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBackBA.execute");
    }

    /** 派工单查询：mr/services/TAppWorkPlan_search */
    public static class TAppWorkPlan_search {
        /**
         * execute is the only signature here, and its string starts with TAppWorkPlan_search, not
         * TAppWorkPlan. It does not overlap TAppWorkPlan.getBatchPrintData further down.
         */
        public static final ServiceSign execute = new ServiceSign("TAppWorkPlan_search.execute");
    }

    /**
     * Field names copy the method part of each string exactly, mixed casing included, as with
     * Search_ProduceStaff beside Search_produceStaffDetail. Keeping the two in step lets a
     * maintainer find the constant for a given service name by plain text search.
     */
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
        /**
         * changeOriUP and updateOriUP are two separate signatures with their own strings.
         * SvrNewWorkPiece further down also has an updateOriUP, but it reaches
         * SvrNewWorkPiece.updateOriUP, because the prefix follows the holder.
         */
        public static final ServiceSign changeOriUP = new ServiceSign("TAppProcDepute.changeOriUP");
        public static final ServiceSign checkTBNo = new ServiceSign("TAppProcDepute.checkTBNo");
        public static final ServiceSign download = new ServiceSign("TAppProcDepute.download");
        public static final ServiceSign modify = new ServiceSign("TAppProcDepute.modify");
        public static final ServiceSign updateOriUP = new ServiceSign("TAppProcDepute.updateOriUP");
        public static final ServiceSign update_status = new ServiceSign("TAppProcDepute.update_status");
        public static final ServiceSign watchStaffDetail = new ServiceSign("TAppProcDepute.watchStaffDetail");
    }

    /**
     * The strings here start with SvrDeptNeedProduce. appendToOP in this group is distinct from
     * the appendToOP fields of SvrWorkPiece and SvrNewWorkPiece: only the prefix differs, and the
     * prefix picks the service.
     */
    public static class SvrDeptNeedProduce {
        public static final ServiceSign search = new ServiceSign("SvrDeptNeedProduce.search");
        public static final ServiceSign searchAllOrder = new ServiceSign("SvrDeptNeedProduce.searchAllOrder");
        public static final ServiceSign appendToOP = new ServiceSign("SvrDeptNeedProduce.appendToOP");
    }

    /**
     * This is the largest group in the file. Its fields are independent static finals, so their
     * order and their mix of capitalized and lowercase names have no effect on one another. Each
     * string keeps its casing as written, for example TAppODToTB.Append and TAppODToTB.Modify.
     */
    public static class TAppODToTB {
        public static final ServiceSign Append = new ServiceSign("TAppODToTB.Append");
        public static final ServiceSign SearchDetail = new ServiceSign("TAppODToTB.SearchDetail");
        /**
         * SearchProPeocess and SearchProPeocessOld are two separate signatures. The field names
         * keep the spelling of their strings, so searching for either service name finds its
         * constant.
         */
        public static final ServiceSign SearchProPeocess = new ServiceSign("TAppODToTB.SearchProPeocess");
        public static final ServiceSign SearchProPeocessOld = new ServiceSign("TAppODToTB.SearchProPeocessOld");
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
        public static final ServiceSign getDetailPlan = new ServiceSign("TAppODToTB.getDetailPlan");
        public static final ServiceSign getPartOPDetail = new ServiceSign("TAppODToTB.getPartOPDetail");
        public static final ServiceSign getPrintData = new ServiceSign("TAppODToTB.getPrintData");
        public static final ServiceSign getProcTaskData = new ServiceSign("TAppODToTB.getProcTaskData");
        public static final ServiceSign getReworkDetail = new ServiceSign("TAppODToTB.getReworkDetail");
        public static final ServiceSign getSrcapDetail = new ServiceSign("TAppODToTB.getSrcapDetail");
        public static final ServiceSign getSrcapDetailAll = new ServiceSign("TAppODToTB.getSrcapDetailAll");
        public static final ServiceSign searchAnalysisDetail = new ServiceSign("TAppODToTB.searchAnalysisDetail");
        public static final ServiceSign searchMakeListAnalysis = new ServiceSign("TAppODToTB.searchMakeListAnalysis");
        public static final ServiceSign searchODTrack = new ServiceSign("TAppODToTB.searchODTrack");
        public static final ServiceSign searchProPassRate = new ServiceSign("TAppODToTB.searchProPassRate");
        public static final ServiceSign searchWorkPlan = new ServiceSign("TAppODToTB.searchWorkPlan");
        public static final ServiceSign takeDetail = new ServiceSign("TAppODToTB.takeDetail");
        /**
         * update_finish and update_status keep their underscores inside the strings, exactly as
         * the field names show them.
         */
        public static final ServiceSign update_finish = new ServiceSign("TAppODToTB.update_finish");
        public static final ServiceSign Modify = new ServiceSign("TAppODToTB.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppODToTB.Search");
        public static final ServiceSign SearchODToAD = new ServiceSign("TAppODToTB.SearchODToAD");
        public static final ServiceSign SearchODToOP = new ServiceSign("TAppODToTB.SearchODToOP");
        public static final ServiceSign SearchOPProcess = new ServiceSign("TAppODToTB.SearchOPProcess");
        public static final ServiceSign SearchOPToAD = new ServiceSign("TAppODToTB.SearchOPToAD");
        public static final ServiceSign appendLotNoDetail = new ServiceSign("TAppODToTB.appendLotNoDetail");
        public static final ServiceSign copyItem = new ServiceSign("TAppODToTB.copyItem");
        public static final ServiceSign copyProdayDetail = new ServiceSign("TAppODToTB.copyProdayDetail");
        public static final ServiceSign createBA = new ServiceSign("TAppODToTB.createBA");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppODToTB.deleteProdayDetail");
        public static final ServiceSign download = new ServiceSign("TAppODToTB.download");
        public static final ServiceSign downloadBody = new ServiceSign("TAppODToTB.downloadBody");
        public static final ServiceSign getDeptStockDetail = new ServiceSign("TAppODToTB.getDeptStockDetail");
        public static final ServiceSign getProcUP = new ServiceSign("TAppODToTB.getProcUP");
        public static final ServiceSign lotNoInfo = new ServiceSign("TAppODToTB.lotNoInfo");
        public static final ServiceSign modifyWorker = new ServiceSign("TAppODToTB.modifyWorker");
        public static final ServiceSign saveLotNoNum = new ServiceSign("TAppODToTB.saveLotNoNum");
        public static final ServiceSign saveProdayDetail = new ServiceSign("TAppODToTB.saveProdayDetail");
        public static final ServiceSign searchDeptOP = new ServiceSign("TAppODToTB.searchDeptOP");
        public static final ServiceSign searchLastDept = new ServiceSign("TAppODToTB.searchLastDept");
        public static final ServiceSign searchProdayDetail = new ServiceSign("TAppODToTB.searchProdayDetail");
        public static final ServiceSign selectProdayDetail = new ServiceSign("TAppODToTB.selectProdayDetail");
        /**
         * transferOrder exists both here and in TAppTranBA. The two fields carry different
         * strings, so which one is called depends only on the holder class named at the call site.
         */
        public static final ServiceSign transferOrder = new ServiceSign("TAppODToTB.transferOrder");
        public static final ServiceSign updateReject = new ServiceSign("TAppODToTB.updateReject");
        public static final ServiceSign update_status = new ServiceSign("TAppODToTB.update_status");
    }

    /**
     * Both strings carry the TAppProProcess prefix. updateRemark here is distinct from the
     * updateRemark fields of SvrMakeEstimate and SvrWPProcess.
     */
    public static class TAppProProcess {
        public static final ServiceSign updateFinishDate = new ServiceSign("TAppProProcess.updateFinishDate");
        public static final ServiceSign updateRemark = new ServiceSign("TAppProProcess.updateRemark");
    }

    /**
     * SvrWorkPiece and SvrNewWorkPiece both define append, appendToOP, download, getStepWage,
     * modify and search. Because the prefix follows the holder, SvrWorkPiece.search and
     * SvrNewWorkPiece.search reach different services. Switching between the two groups therefore
     * means changing the holder class at the call site, not the field.
     */
    public static class SvrWorkPiece {
        public static final ServiceSign append = new ServiceSign("SvrWorkPiece.append");
        public static final ServiceSign appendFromRE = new ServiceSign("SvrWorkPiece.appendFromRE");
        public static final ServiceSign appendFromWK = new ServiceSign("SvrWorkPiece.appendFromWK");
        public static final ServiceSign appendToOP = new ServiceSign("SvrWorkPiece.appendToOP");
        public static final ServiceSign audit = new ServiceSign("SvrWorkPiece.audit");
        public static final ServiceSign copyWorkPiece = new ServiceSign("SvrWorkPiece.copyWorkPiece");
        public static final ServiceSign defaultInfo = new ServiceSign("SvrWorkPiece.defaultInfo");
        public static final ServiceSign delete = new ServiceSign("SvrWorkPiece.delete");
        public static final ServiceSign deleteList = new ServiceSign("SvrWorkPiece.deleteList");
        public static final ServiceSign download = new ServiceSign("SvrWorkPiece.download");
        public static final ServiceSign getStepWage = new ServiceSign("SvrWorkPiece.getStepWage");
        public static final ServiceSign importWorkPiece = new ServiceSign("SvrWorkPiece.importWorkPiece");
        public static final ServiceSign modify = new ServiceSign("SvrWorkPiece.modify");
        public static final ServiceSign modifyDateList = new ServiceSign("SvrWorkPiece.modifyDateList");
        public static final ServiceSign save = new ServiceSign("SvrWorkPiece.save");
        public static final ServiceSign scanQrcodeAppend = new ServiceSign("SvrWorkPiece.scanQrcodeAppend");
        public static final ServiceSign search = new ServiceSign("SvrWorkPiece.search");
        public static final ServiceSign searchFromRepair = new ServiceSign("SvrWorkPiece.searchFromRepair");
        public static final ServiceSign unaudit = new ServiceSign("SvrWorkPiece.unaudit");
        public static final ServiceSign updateWage = new ServiceSign("SvrWorkPiece.updateWage");
    }

    public static class SvrNewWorkPiece {
        public static final ServiceSign append = new ServiceSign("SvrNewWorkPiece.append");
        public static final ServiceSign appendHR = new ServiceSign("SvrNewWorkPiece.appendHR");
        public static final ServiceSign appendToOP = new ServiceSign("SvrNewWorkPiece.appendToOP");
        public static final ServiceSign batchUpdateOriUP = new ServiceSign("SvrNewWorkPiece.batchUpdateOriUP");
        public static final ServiceSign download = new ServiceSign("SvrNewWorkPiece.download");
        public static final ServiceSign downloadHR = new ServiceSign("SvrNewWorkPiece.downloadHR");
        public static final ServiceSign getStepWage = new ServiceSign("SvrNewWorkPiece.getStepWage");
        public static final ServiceSign modify = new ServiceSign("SvrNewWorkPiece.modify");
        public static final ServiceSign modifyHR = new ServiceSign("SvrNewWorkPiece.modifyHR");
        public static final ServiceSign search = new ServiceSign("SvrNewWorkPiece.search");
        public static final ServiceSign searchHRData = new ServiceSign("SvrNewWorkPiece.searchHRData");
        /**
         * searchHRData and searchHRDetail each have a suffixed variant with its own string. The
         * plain and suffixed entries are independent, so changing one leaves the other untouched.
         */
        public static final ServiceSign searchHRData_194015 = new ServiceSign("SvrNewWorkPiece.searchHRData_194015");
        public static final ServiceSign searchHRDetail = new ServiceSign("SvrNewWorkPiece.searchHRDetail");
        public static final ServiceSign searchHRDetail_194015 = new ServiceSign("SvrNewWorkPiece.searchHRDetail_194015");
        public static final ServiceSign searchWPDetail = new ServiceSign("SvrNewWorkPiece.searchWPDetail");
        public static final ServiceSign updateOriUP = new ServiceSign("SvrNewWorkPiece.updateOriUP");
    }

    /**
     * Four signatures, each prefixed SvrCountPiece. detail here reaches SvrCountPiece.detail, not
     * the detail of any other group.
     */
    public static class SvrCountPiece {
        public static final ServiceSign detail = new ServiceSign("SvrCountPiece.detail");
        public static final ServiceSign search = new ServiceSign("SvrCountPiece.search");
        public static final ServiceSign searchByOrder = new ServiceSign("SvrCountPiece.searchByOrder");
        public static final ServiceSign searchByOrderDetail = new ServiceSign("SvrCountPiece.searchByOrderDetail");
    }

    /**
     * The entries ending in Body (searchBody, appendBody, deleteBody) are separate signatures from
     * search, append and the rest. The declaration order is not alphabetical and has no effect.
     */
    public static class SvrRepairInformation {
        public static final ServiceSign searchBody = new ServiceSign("SvrRepairInformation.searchBody");
        public static final ServiceSign search = new ServiceSign("SvrRepairInformation.search");
        public static final ServiceSign append = new ServiceSign("SvrRepairInformation.append");
        public static final ServiceSign download = new ServiceSign("SvrRepairInformation.download");
        public static final ServiceSign modify = new ServiceSign("SvrRepairInformation.modify");
        public static final ServiceSign updateStatus = new ServiceSign("SvrRepairInformation.updateStatus");
        public static final ServiceSign appendBody = new ServiceSign("SvrRepairInformation.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrRepairInformation.deleteBody");
        public static final ServiceSign searchAll = new ServiceSign("SvrRepairInformation.searchAll");
    }

    /**
     * SvrTranAM and SvrTranEO below share update_status, deleteBody, updateFlowH_B, append and
     * modify. The shared field names resolve to different strings because each group carries its
     * own prefix.
     */
    public static class SvrTranAM {
        public static final ServiceSign append = new ServiceSign("SvrTranAM.append");
        public static final ServiceSign modify = new ServiceSign("SvrTranAM.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrTranAM.update_status");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranAM.deleteBody");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranAM.updateFlowH_B");
    }

    /**
     * searchNumber and updateNumber also appear in TAppTranBA. The versions here send
     * SvrTranEO.searchNumber and SvrTranEO.updateNumber, so the two groups cannot be swapped at a
     * call site.
     */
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
        public static final ServiceSign appendBABody = new ServiceSign("SvrTranEO.appendBABody");
    }

    /**
     * This group holds only strings prefixed TAppTranBA followed by a dot. The execute services
     * whose names start with TAppTranBA_ (search, append, modify, batchAppend, WKToBA and others)
     * live in their own holders. Their strings begin with the full underscored name instead.
     */
    public static class TAppTranBA {
        public static final ServiceSign download = new ServiceSign("TAppTranBA.download");
        public static final ServiceSign searchExportData = new ServiceSign("TAppTranBA.searchExportData");
        public static final ServiceSign BAToBackBA = new ServiceSign("TAppTranBA.BAToBackBA");
        public static final ServiceSign getSortData = new ServiceSign("TAppTranBA.getSortData");
        public static final ServiceSign searchNumber = new ServiceSign("TAppTranBA.searchNumber");
        public static final ServiceSign updateNumber = new ServiceSign("TAppTranBA.updateNumber");
        public static final ServiceSign scanLotNo = new ServiceSign("TAppTranBA.scanLotNo");
        public static final ServiceSign saveLotNoDetail = new ServiceSign("TAppTranBA.saveLotNoDetail");
        public static final ServiceSign createAH = new ServiceSign("TAppTranBA.createAH");
        public static final ServiceSign batchMake = new ServiceSign("TAppTranBA.batchMake");
        /**
         * batchMake and its suffixed variant are separate signatures. TAppMakePlan also has a
         * batchMake, which reaches TAppMakePlan.batchMake instead.
         */
        public static final ServiceSign batchMake_194005 = new ServiceSign("TAppTranBA.batchMake_194005");
        public static final ServiceSign batchUpdateWKDate = new ServiceSign("TAppTranBA.batchUpdateWKDate");
        public static final ServiceSign getWPData = new ServiceSign("TAppTranBA.getWPData");
        public static final ServiceSign updateWKDate = new ServiceSign("TAppTranBA.updateWKDate");
        public static final ServiceSign updateWorkDept = new ServiceSign("TAppTranBA.updateWorkDept");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
        public static final ServiceSign appendByOD = new ServiceSign("TAppTranBA.appendByOD");
        public static final ServiceSign appendLotNoDetail = new ServiceSign("TAppTranBA.appendLotNoDetail");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranBA.deleteBody");
        public static final ServiceSign downloadLotNo = new ServiceSign("TAppTranBA.downloadLotNo");
        public static final ServiceSign getBAData = new ServiceSign("TAppTranBA.getBAData");
        public static final ServiceSign getPartCodeReplace = new ServiceSign("TAppTranBA.getPartCodeReplace");
        public static final ServiceSign mergeBA = new ServiceSign("TAppTranBA.mergeBA");
        public static final ServiceSign notScanLotNo = new ServiceSign("TAppTranBA.notScanLotNo");
        public static final ServiceSign saveWorkDetailBA = new ServiceSign("TAppTranBA.saveWorkDetailBA");
        public static final ServiceSign searchOD = new ServiceSign("TAppTranBA.searchOD");
        public static final ServiceSign searchODBoml1 = new ServiceSign("TAppTranBA.searchODBoml1");
        public static final ServiceSign searchPartBOMDetail = new ServiceSign("TAppTranBA.searchPartBOMDetail");
        public static final ServiceSign searchTakeDetail = new ServiceSign("TAppTranBA.searchTakeDetail");
        public static final ServiceSign splitBADetail = new ServiceSign("TAppTranBA.splitBADetail");
        public static final ServiceSign transferOrder = new ServiceSign("TAppTranBA.transferOrder");
        public static final ServiceSign updateCWCode = new ServiceSign("TAppTranBA.updateCWCode");
        /**
         * updateStatusAll and update_status are separate strings in this group; neither one stands
         * in for the other.
         */
        public static final ServiceSign updateStatusAll = new ServiceSign("TAppTranBA.updateStatusAll");
        public static final ServiceSign workAppendLotNoBA = new ServiceSign("TAppTranBA.workAppendLotNoBA");
        public static final ServiceSign workDeleteLotNoDetail = new ServiceSign("TAppTranBA.workDeleteLotNoDetail");
        public static final ServiceSign workPlanDetailBA = new ServiceSign("TAppTranBA.workPlanDetailBA");
    }

    /**
     * These two holders differ only by the NoCWCode suffix, and that suffix is part of the service
     * string. Naming the wrong holder sends the request to the other service.
     */
    public static class TAppTranBA_batchAppend {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppend.execute");
    }

    public static class TAppTranBA_batchAppendNoCWCode {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppendNoCWCode.execute");
    }

    public static class SvrMakeEstimate {
        public static final ServiceSign search = new ServiceSign("SvrMakeEstimate.search");
        public static final ServiceSign updateRemark = new ServiceSign("SvrMakeEstimate.updateRemark");
        public static final ServiceSign detail = new ServiceSign("SvrMakeEstimate.detail");
    }

    /**
     * appendH and appendB are separate signatures. delete here reaches TAppTranMR.delete, distinct
     * from SvrWorkPiece.delete.
     */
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

    /**
     * The trailing 1 belongs to the holder name and so to the service string
     * TAppTranMK_updateStatus1.execute.
     */
    public static class TAppTranMK_updateStatus1 {
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_updateStatus1.execute");
    }

    /**
     * Most strings here follow the TAppMakePlan.field form. The last two do not, so for those the
     * holder name says nothing about the service they reach.
     */
    public static class TAppMakePlan {
        public static final ServiceSign searchMake = new ServiceSign("TAppMakePlan.searchMake");
        public static final ServiceSign searchAllNotWork = new ServiceSign("TAppMakePlan.searchAllNotWork");
        public static final ServiceSign updateMakeNum = new ServiceSign("TAppMakePlan.updateMakeNum");
        public static final ServiceSign updateMakeDate = new ServiceSign("TAppMakePlan.updateMakeDate");
        public static final ServiceSign batchMake = new ServiceSign("TAppMakePlan.batchMake");
        public static final ServiceSign searchMergeMKDetails = new ServiceSign("TAppMakePlan.searchMergeMKDetails");
        public static final ServiceSign mergeMK = new ServiceSign("TAppMakePlan.mergeMK");
        public static final ServiceSign createDA = new ServiceSign("TAppMakePlan.createDA");
        public static final ServiceSign updateFinish = new ServiceSign("TAppMakePlan.updateFinish");
        public static final ServiceSign createMakeList = new ServiceSign("TAppMakePlan.createMakeList");
        public static final ServiceSign appendMakeList = new ServiceSign("TAppMakePlan.appendMakeList");
        public static final ServiceSign updateNeedNum = new ServiceSign("TAppMakePlan.updateNeedNum");
        public static final ServiceSign deleteMakeList = new ServiceSign("TAppMakePlan.deleteMakeList");
        public static final ServiceSign updatePurFlag = new ServiceSign("TAppMakePlan.updatePurFlag");
        public static final ServiceSign download = new ServiceSign("TAppMakePlan.download");
        public static final ServiceSign appendWorkPlan = new ServiceSign("TAppMakePlan.appendWorkPlan");
        public static final ServiceSign appendAllNotWork = new ServiceSign("TAppMakePlan.appendAllNotWork");
        public static final ServiceSign importMake = new ServiceSign("TAppMakePlan.importMake");
        public static final ServiceSign updateWorkNum = new ServiceSign("TAppMakePlan.updateWorkNum");
        public static final ServiceSign deleteWorkPlan = new ServiceSign("TAppMakePlan.deleteWorkPlan");
        public static final ServiceSign saveWorkPlanOriUP = new ServiceSign("TAppMakePlan.saveWorkPlanOriUP");
        public static final ServiceSign splitWorkNo = new ServiceSign("TAppMakePlan.splitWorkNo");
        public static final ServiceSign getPrintData = new ServiceSign("TAppMakePlan.getPrintData");
        /**
         * This field's string is MakePlan_searchTotalMake.execute. It drops the TAppMakePlan
         * prefix and ends in .execute, so the field name appears only inside the underscored part
         * of the service name.
         */
        public static final ServiceSign searchTotalMake = new ServiceSign("MakePlan_searchTotalMake.execute");
        /**
         * This is the only string in the file with no dot and no method part. Callers use it
         * through TAppMakePlan.updateReqNum like any other field, so the difference is visible
         * only here.
         */
        public static final ServiceSign updateReqNum = new ServiceSign("SvrMakePlanUpdateReqNum");
    }

    /**
     * createAH also appears in TAppTranBA. The two fields reach TAppSubscribeDetail.createAH and
     * TAppTranBA.createAH respectively.
     */
    public static class TAppSubscribeDetail {
        public static final ServiceSign search = new ServiceSign("TAppSubscribeDetail.search");
        public static final ServiceSign updateStock = new ServiceSign("TAppSubscribeDetail.updateStock");
        public static final ServiceSign updateFinish = new ServiceSign("TAppSubscribeDetail.updateFinish");
        public static final ServiceSign createAH = new ServiceSign("TAppSubscribeDetail.createAH");
    }

    /**
     * This prefix has no suffix, unlike the TAppWorkPlan_search holder above. getBatchPrintData
     * therefore reaches TAppWorkPlan.getBatchPrintData.
     */
    public static class TAppWorkPlan {
        public static final ServiceSign getBatchPrintData = new ServiceSign("TAppWorkPlan.getBatchPrintData");
    }

    /**
     * detail and dailyDetail are separate signatures. SvrCountPiece, SvrMakeEstimate and
     * TAppTranMR also have a detail field, and each reaches its own prefixed service.
     */
    public static class SvrProduceCount {
        public static final ServiceSign search = new ServiceSign("SvrProduceCount.search");
        public static final ServiceSign detail = new ServiceSign("SvrProduceCount.detail");
        public static final ServiceSign dailyDetail = new ServiceSign("SvrProduceCount.dailyDetail");
    }

    public static class SvrPieceSalary {
        public static final ServiceSign search = new ServiceSign("SvrPieceSalary.search");
        public static final ServiceSign searchDetail = new ServiceSign("SvrPieceSalary.searchDetail");
        public static final ServiceSign recalculate = new ServiceSign("SvrPieceSalary.recalculate");
    }

    /**
     * deleteTranBarcode and deleteBarcode are two separate signatures. searchOD here carries the
     * SvrPartBarcode prefix and is distinct from TAppTranBA.searchOD.
     */
    public static class SvrPartBarcode {
        public static final ServiceSign saveBarcode = new ServiceSign("SvrPartBarcode.saveBarcode");
        public static final ServiceSign deleteTranBarcode = new ServiceSign("SvrPartBarcode.deleteTranBarcode");
        public static final ServiceSign search = new ServiceSign("SvrPartBarcode.search");
        public static final ServiceSign searchOD = new ServiceSign("SvrPartBarcode.searchOD");
        public static final ServiceSign searchDA = new ServiceSign("SvrPartBarcode.searchDA");
        public static final ServiceSign searchDADetail = new ServiceSign("SvrPartBarcode.searchDADetail");
        public static final ServiceSign createBarcode = new ServiceSign("SvrPartBarcode.createBarcode");
        public static final ServiceSign importBarcode = new ServiceSign("SvrPartBarcode.importBarcode");
        public static final ServiceSign deleteBarcode = new ServiceSign("SvrPartBarcode.deleteBarcode");
        public static final ServiceSign getBarcodeData = new ServiceSign("SvrPartBarcode.getBarcodeData");
    }

    /**
     * getDetailPlan also exists in TAppODToTB, and updateRemark also exists in TAppProProcess and
     * SvrMakeEstimate. The holder prefix keeps each string distinct.
     */
    public static class SvrWPProcess {
        public static final ServiceSign SearchWPProcess = new ServiceSign("SvrWPProcess.SearchWPProcess");
        public static final ServiceSign getDetailPlan = new ServiceSign("SvrWPProcess.getDetailPlan");
        public static final ServiceSign updateRemark = new ServiceSign("SvrWPProcess.updateRemark");
    }

    public static class TAppTranOD_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_modify.execute");
    }

    public static class TAppTranBA_WKToBA {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_WKToBA.execute");
    }

    /**
     * TAppTranBA_modify.execute is a string of its own and matches none of the modify fields in
     * other groups.
     */
    public static class TAppTranBA_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_modify.execute");
    }

    /**
     * SvrTranRW and SvrTranTF below share search, append, download, update_status, modify and
     * scanQrcode. The holder prefix makes each such pair reach different services.
     */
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
        public static final ServiceSign getPrintData = new ServiceSign("SvrTranRW.getPrintData");
    }

    /**
     * searchOPDetail is the only field in this group with no same-named field in SvrTranRW.
     */
    public static class SvrTranTF {
        public static final ServiceSign search = new ServiceSign("SvrTranTF.search");
        public static final ServiceSign append = new ServiceSign("SvrTranTF.append");
        public static final ServiceSign download = new ServiceSign("SvrTranTF.download");
        public static final ServiceSign update_status = new ServiceSign("SvrTranTF.update_status");
        public static final ServiceSign modify = new ServiceSign("SvrTranTF.modify");
        public static final ServiceSign searchOPDetail = new ServiceSign("SvrTranTF.searchOPDetail");
        public static final ServiceSign scanQrcode = new ServiceSign("SvrTranTF.scanQrcode");
    }
}
