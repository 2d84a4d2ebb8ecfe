/*
 * Registration categories, stored by ordinal in type_, plus a builder for the link from a
 * registration row to its edit page.
 */
package site.obvoro.common.qcManage.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.vcl.UIUrl;

/**
 * 品检登记单头（qc_check_register_h）：登记的类别
 */
public class QCCheckRegisterHEntity {

    public enum QCCheckRegisterType {
        /**
         * Order matters: FrmTranQC and QueueGenerateQC store ordinal(), so 进货检验 is 0, 派工检验 is 1
         * and 完工检验 is 2, and reordering would change what stored values mean.
         */
        进货检验, 派工检验, 完工检验;

        /** 品检登记单（tb_no_）的页面链接 */
        public static UIUrl buildUrl(DataRow row, UIUrl url) {
            return url.setSite("FrmTranQC.modify").putParam("tbNo", row.getString("tb_no_"));
        }
    }
}
