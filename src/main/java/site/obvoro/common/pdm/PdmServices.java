/*
 * Groups the service signatures of the product module by service class, so callers name a service
 * through a constant rather than a loose string. Each nested class holds public static final
 * ServiceSign fields, each built from a service code string that is usually "Class.method".
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 产品模组的服务签名
 */
public class PdmServices {

    /**
     * Sign for the BOM material expansion.
     */
    public static class SvrExportBOM {
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    /**
     * Signs for work step lookups.
     */
    public static class SvrWorkStep {
        public static final ServiceSign getProcess = new ServiceSign("SvrWorkStep.getProcess");
        public static final ServiceSign search = new ServiceSign("SvrWorkStep.search");
    }

    /**
     * Sign for searching replacement materials.
     */
    public static class SvrMaterialReplace {
        public static final ServiceSign searchReplacePart = new ServiceSign("SvrMaterialReplace.searchReplacePart");
    }

    /**
     * Signs for ECN changes. The field names follow their code strings exactly as spelled, for
     * example update_status and searchMeterial.
     */
    public static class SvrECNChange {
        public static final ServiceSign search = new ServiceSign("SvrECNChange.search");
        public static final ServiceSign searchBOMPart = new ServiceSign("SvrECNChange.searchBOMPart");
        public static final ServiceSign append = new ServiceSign("SvrECNChange.append");
        public static final ServiceSign download = new ServiceSign("SvrECNChange.download");
        public static final ServiceSign searchMeterial = new ServiceSign("SvrECNChange.searchMeterial");
        public static final ServiceSign appendMeterial = new ServiceSign("SvrECNChange.appendMeterial");
        public static final ServiceSign update_status = new ServiceSign("SvrECNChange.update_status");
        public static final ServiceSign deleteBody = new ServiceSign("SvrECNChange.deleteBody");
        public static final ServiceSign save = new ServiceSign("SvrECNChange.save");
        public static final ServiceSign selectOrder = new ServiceSign("SvrECNChange.selectOrder");
        public static final ServiceSign saveOrder = new ServiceSign("SvrECNChange.saveOrder");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrECNChange.updateFlowH_B");
        public static final ServiceSign copyECNSearch = new ServiceSign("SvrECNChange.copyECNSearch");
        public static final ServiceSign copyECN = new ServiceSign("SvrECNChange.copyECN");
        public static final ServiceSign searchECNMrp = new ServiceSign("SvrECNChange.searchECNMrp");
        public static final ServiceSign exportECNMrp = new ServiceSign("SvrECNChange.exportECNMrp");
        public static final ServiceSign getPrintData = new ServiceSign("SvrECNChange.getPrintData");
        /**
         * These three codes have no dot between class and method, so the string here, not the
         * field name, is what a caller sends; for example, replaceOD sends SvrECNChangeReplaceOD.
         */
        public static final ServiceSign searchReplaceOD = new ServiceSign("SvrECNChangeSearchReplaceOD");
        public static final ServiceSign searchBA = new ServiceSign("SvrECNChangeSearchBA");
        public static final ServiceSign replaceOD = new ServiceSign("SvrECNChangeReplaceOD");
    }

    /**
     * Signs for BOM process search and for looking up a BOM by part code.
     */
    public static class TAppBOM {
        public static final ServiceSign SearchBOMProcess = new ServiceSign("TAppBOM.SearchBOMProcess");
        public static final ServiceSign getBomByPartCode = new ServiceSign("TAppBOM.getBomByPartCode");
    }

    /**
     * Sign for downloading departments.
     */
    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
    }
}
