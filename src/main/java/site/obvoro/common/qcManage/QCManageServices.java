/*
 * Holds service signatures for quality management; SvrTranQC.search is the signature callers use
 * for that service's search.
 */
package site.obvoro.common.qcManage;

import cn.cerc.mis.client.ServiceSign;

/**
 * 品质管理模组的服务签名
 */
public class QCManageServices {

    public static class SvrTranQC {
        public static final ServiceSign search = new ServiceSign("SvrTranQC.search");
    }
}
