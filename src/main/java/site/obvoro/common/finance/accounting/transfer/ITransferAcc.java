package site.obvoro.common.finance.accounting.transfer;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.TBType;

/**
 * 单据抛转会计。会计抛转是另一个程序，本程序没有设定（空的替身）：getBean 没有抛转对象
 */
public interface ITransferAcc {

    boolean isToAccAP(IHandle handle, String tbNo);

    static ITransferAcc getBean(TBType tb) {
        return null;
    }
}
