package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/**
 * 产品资料模组的服务签名
 */
public class PdmServices {

    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
    }
}
