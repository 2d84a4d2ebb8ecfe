/*
 * Declares an isToAccAP check on a document number and a static lookup by TBType. getBean as
 * written returns null for every type, so callers have to handle a null result.
 */
package site.obvoro.common.finance.accounting.transfer;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.TBType;

/**
 * 单据抛转至财务。会计抛转是另一个程序：此处没有任何单别的抛转（plain stand-in），getBean 返回 null。
 */
public interface ITransferAcc {

    boolean isToAccAP(IHandle handle, String tbNo);

    static ITransferAcc getBean(TBType tb) {
        return null;
    }
}
