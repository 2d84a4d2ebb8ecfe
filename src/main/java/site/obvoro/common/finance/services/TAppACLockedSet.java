/*
 * Static checks that stop changes to documents in closed months; both query through ParamQuery
 * with the handle's company. isLocked looks for a locked ACLockedSet row for the exact month.
 * checkBusinessColse applies that check and also compares the month against the latest month in
 * aclocked, while GetLock applies only the exact-month check.
 */
package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 月结锁定：已结账的月份不允许异动单据；按帐套与年月锁定（ACLockedSet），或结账至某月（aclocked，该月及以前）
 */
public class TAppACLockedSet {

    /** ym 为 yyyyMM；该月份业务已关帐（ACLockedSet）或已结账（aclocked 结账至该月或以后）时不允许变动单据 */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        DataValidateException.stopRun(String.format("%s 月份已结账，不允许异动单据！", ym), isLocked(handle, ym));
        // max(YM_) gives the latest closed month across all of the company's aclocked rows.
        DataSet ds = ParamQuery.open(handle, "select max(YM_) as YM_ from aclocked where CorpNo_=?", handle.getCorpNo());
        String locked = ds.getString("YM_");
        // Comparing yyyyMM strings orders months correctly because the year comes first and the
        // month is zero-padded. With a latest closed month M, any ym equal to or before M throws
        // and any later ym passes. An empty locked value skips this check.
        if (!locked.isEmpty() && ym.compareTo(locked) <= 0)
            throw new DataValidateException(String.format("%s 已结账（结账至 %s），不允许变动单据！", ym, locked));
    }

    /**
     * Consults only ACLockedSet, not aclocked, and signals with WorkingException instead of
     * DataValidateException.
     */
    public static void GetLock(IHandle handle, String ym, boolean accounting) throws WorkingException {
        if (isLocked(handle, ym))
            throw new WorkingException(String.format("%s 月份已结账，不允许异动单据！", ym));
    }

    private static boolean isLocked(IHandle handle, String ym) {
        DataSet ds = ParamQuery.open(handle, "select YM_ from ACLockedSet where CorpNo_=? and YM_=? and Locked_=1",
                handle.getCorpNo(), ym);
        return !ds.eof();
    }
}
