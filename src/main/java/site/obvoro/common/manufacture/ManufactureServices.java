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
        public static final ServiceSign searchHRData_194015 = new ServiceSign("SvrNewWorkPiece.searchHRData_194015");
        public static final ServiceSign searchHRDetail = new ServiceSign("SvrNewWorkPiece.searchHRDetail");
        public static final ServiceSign searchHRDetail_194015 = new ServiceSign("SvrNewWorkPiece.searchHRDetail_194015");
        public static final ServiceSign searchWPDetail = new ServiceSign("SvrNewWorkPiece.searchWPDetail");
        public static final ServiceSign updateOriUP = new ServiceSign("SvrNewWorkPiece.updateOriUP");
    }

    public static class SvrCountPiece {
        public static final ServiceSign detail = new ServiceSign("SvrCountPiece.detail");
        public static final ServiceSign search = new ServiceSign("SvrCountPiece.search");
        public static final ServiceSign searchByOrder = new ServiceSign("SvrCountPiece.searchByOrder");
        public static final ServiceSign searchByOrderDetail = new ServiceSign("SvrCountPiece.searchByOrderDetail");
    }

    public static class TAppODToTB {
        public static final ServiceSign Append = new ServiceSign("TAppODToTB.Append");
        public static final ServiceSign SearchODToOP = new ServiceSign("TAppODToTB.SearchODToOP");
        public static final ServiceSign update_status = new ServiceSign("TAppODToTB.update_status");
    }

    public static class SvrRepairInformation {
        public static final ServiceSign searchBody = new ServiceSign("SvrRepairInformation.searchBody");
    }
}
