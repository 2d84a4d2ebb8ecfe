/*
 * Groups the transfer-status enum with a check on whether a bill already placed on a statement may
 * be withdrawn.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.finance.FinanceTools;

/**
 * 对账与财务单据的来源单据
 */
public interface IBillSource {

    /** 单据抛转到对账单的状态 */
    enum ToBillTypeEnum {
        待抛转, 已抛转, 不抛转
    }

    /**
     * 检查委外单据是否还能撤回：已列入对账单（billNo）时不允许；
     * 对账与财务单据由财务系统生成，它是另一个程序，本程序未连接，故没有随单生成的财务单据（返回 null）
     */
    static FinanceTools.CreateType verifyCP(IHandle handle, String billNo, String tbNo, boolean force, String supCode)
            throws DataValidateException {
        // Stops with the message when billNo is non-empty and force is false; force set to true
        // lets a caller withdraw anyway.
        DataValidateException.stopRun(String.format("单据 %s 已列入对账单 %s，不允许撤销！", tbNo, billNo),
                billNo != null && !billNo.isEmpty() && !force);
        return null;
    }
}
