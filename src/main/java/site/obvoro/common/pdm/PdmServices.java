package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 产品资料模组的服务签名
 */
public class PdmServices {

    public static class SvrExportBOM {
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    public static class SvrWorkStep {
        public static final ServiceSign getProcess = new ServiceSign("SvrWorkStep.getProcess");
    }
}
