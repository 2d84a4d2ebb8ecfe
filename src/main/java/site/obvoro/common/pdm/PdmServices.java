package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 产品模组的服务签名
 */
public class PdmServices {
    public static class SvrExportBOM {
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    public static class TAppBOM {
        public static final ServiceSign getBomByPartCode = new ServiceSign("TAppBOM.getBomByPartCode");
    }
}
