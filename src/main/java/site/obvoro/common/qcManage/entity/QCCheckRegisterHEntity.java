package site.obvoro.common.qcManage.entity;

/**
 * 品检登记单头（qc_check_register_h）：登记的类别
 */
public class QCCheckRegisterHEntity {

    public enum QCCheckRegisterType {
        进货检验, 派工检验, 完工检验
    }
}
