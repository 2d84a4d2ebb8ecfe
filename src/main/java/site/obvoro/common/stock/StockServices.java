/*
 * Constants naming remote services, grouped into one nested class per service. Each ServiceSign
 * holds the text "Service.method": the nested class name is the service part and the field name is
 * the method part, written exactly the same, case included. Every field is static and final, so
 * each signature is built once when its nested class loads and is then shared.
 */
package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/**
 * 库存模组的服务签名
 */
public class StockServices {

    /**
     * Four signatures; each field name matches its method text exactly, so download stays
     * lowercase beside SelectProduct.
     */
    public static class TAppPartStock {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
        public static final ServiceSign GetStockNum = new ServiceSign("TAppPartStock.GetStockNum");
    }

    /**
     * A single signature; the field name keeps its lowercase start in the text.
     */
    public static class TAppTaskPartStock {
        public static final ServiceSign calMrpNum = new ServiceSign("TAppTaskPartStock.calMrpNum");
    }

    /**
     * Seven signatures under the TAppTranAD prefix; update_status keeps its underscore in the
     * text.
     */
    public static class TAppTranAD {
        public static final ServiceSign search = new ServiceSign("TAppTranAD.search");
        public static final ServiceSign download = new ServiceSign("TAppTranAD.download");
        public static final ServiceSign append = new ServiceSign("TAppTranAD.append");
        public static final ServiceSign modify = new ServiceSign("TAppTranAD.modify");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranAD.deleteBody");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAD.update_status");
        public static final ServiceSign calculateMonth = new ServiceSign("TAppTranAD.calculateMonth");
    }

    public static class SvrAutoTBCalStock {
        public static final ServiceSign execute = new ServiceSign("SvrAutoTBCalStock.execute");
    }

    public static class SvrLotNo {
        public static final ServiceSign importLotNo = new ServiceSign("SvrLotNo.importLotNo");
    }

    /**
     * Six signatures under the SvrPartReplace prefix; replacePart and replacePartBA are separate
     * texts.
     */
    public static class SvrPartReplace {
        public static final ServiceSign appendReplacePartCode = new ServiceSign("SvrPartReplace.appendReplacePartCode");
        public static final ServiceSign logSearch = new ServiceSign("SvrPartReplace.logSearch");
        public static final ServiceSign replacePart = new ServiceSign("SvrPartReplace.replacePart");
        public static final ServiceSign replacePartBA = new ServiceSign("SvrPartReplace.replacePartBA");
        public static final ServiceSign search = new ServiceSign("SvrPartReplace.search");
        public static final ServiceSign searchPartinfo = new ServiceSign("SvrPartReplace.searchPartinfo");
    }

    /**
     * Two signatures; updateStatus1 carries its trailing digit in the text.
     */
    public static class TAppTranAE {
        public static final ServiceSign append = new ServiceSign("TAppTranAE.append");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranAE.updateStatus1");
    }

    public static class TAppStockCWT {
        public static final ServiceSign createPur = new ServiceSign("TAppStockCWT.createPur");
    }

    public static class TAppTranAB {
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppTranAB.deleteProdayDetail");
    }
}
