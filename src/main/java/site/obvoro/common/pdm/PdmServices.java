package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 产品资料模组的服务签名
 */
public class PdmServices {

    public static class TAppBOM {
        public static final ServiceSign SearchBOMProcess = new ServiceSign("TAppBOM.SearchBOMProcess");
    }
}
