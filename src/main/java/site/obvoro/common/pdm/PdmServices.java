package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 产品资料模组的服务签名
 */
public class PdmServices {

    public static class SvrWorkStep {
        public static final ServiceSign getProcess = new ServiceSign("SvrWorkStep.getProcess");
        public static final ServiceSign search = new ServiceSign("SvrWorkStep.search");
    }
}
