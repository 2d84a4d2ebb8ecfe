package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.ParamQuery;

/**
 * 会计月结：已关帐月份（aclockedset 表）的业务单据不允许变动
 */
public class TAppACLockedSet {

    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        DataSet ds = ParamQuery.open(handle, "select UID_ from aclockedset where CorpNo_=? and YM_=? and Locked_=1",
                handle.getCorpNo(), ym);
        DataValidateException.stopRun(String.format("%s 月份业务已关帐，不允许变动单据！", ym), !ds.eof());
    }
}
