package site.obvoro.common.finance.services;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.WorkingException;

/**
 * 月结锁定（ACLockedSet，按帐套与年月）：已结账的月份不允许异动单据
 */
public class TAppACLockedSet {

    public static void GetLock(IHandle handle, String ym, boolean accounting) throws WorkingException {
        if (!ParamQuery.open(handle, "select YM_ from ACLockedSet where CorpNo_=? and YM_=? and Locked_=1",
                handle.getCorpNo(), ym).eof())
            throw new WorkingException(String.format("%s 月份已结账，不允许异动单据！", ym));
    }
}
