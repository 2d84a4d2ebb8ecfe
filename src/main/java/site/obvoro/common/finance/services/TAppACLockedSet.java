package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.ParamQuery;

/**
 * 结账设置：已结账月份（aclocked）的单据不允许再变动
 */
public class TAppACLockedSet {

    /** ym 为 yyyyMM；该月已结账时不允许操作 */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        DataSet ds = ParamQuery.open(handle, "select max(YM_) as YM_ from aclocked where CorpNo_=?", handle.getCorpNo());
        String locked = ds.getString("YM_");
        if (!locked.isEmpty() && ym.compareTo(locked) <= 0)
            throw new DataValidateException(String.format("%s 已结账（结账至 %s），不允许变动单据！", ym, locked));
    }
}
