package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/**
 * 库存模组的服务签名
 */
public class StockServices {

    public static class TAppPartStock {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
        public static final ServiceSign GetStockNum = new ServiceSign("TAppPartStock.GetStockNum");
    }

    public static class TAppTaskPartStock {
        public static final ServiceSign calMrpNum = new ServiceSign("TAppTaskPartStock.calMrpNum");
    }

    public static class SvrAutoTBCalStock {
        public static final ServiceSign execute = new ServiceSign("SvrAutoTBCalStock.execute");
    }

    public static class SvrLotNo {
        public static final ServiceSign importLotNo = new ServiceSign("SvrLotNo.importLotNo");
    }

    public static class SvrPartReplace {
        public static final ServiceSign appendReplacePartCode = new ServiceSign("SvrPartReplace.appendReplacePartCode");
        public static final ServiceSign logSearch = new ServiceSign("SvrPartReplace.logSearch");
        public static final ServiceSign replacePartBA = new ServiceSign("SvrPartReplace.replacePartBA");
        public static final ServiceSign search = new ServiceSign("SvrPartReplace.search");
        public static final ServiceSign searchPartinfo = new ServiceSign("SvrPartReplace.searchPartinfo");
    }

    public static class TAppStockCWT {
        public static final ServiceSign createPur = new ServiceSign("TAppStockCWT.createPur");
    }

    public static class TAppTranAB {
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppTranAB.deleteProdayDetail");
    }
}
