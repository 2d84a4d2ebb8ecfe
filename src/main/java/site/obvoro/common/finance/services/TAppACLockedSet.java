package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 月结锁定（ACLockedSet，按帐套与年月）：已关帐（结账）月份的业务单据不允许变动
 */
public class TAppACLockedSet {

    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        DataValidateException.stopRun(String.format("%s 月份业务已关帐，不允许变动单据！", ym), isLocked(handle, ym));
    }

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
