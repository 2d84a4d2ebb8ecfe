/*
 * Guards stock movements by warehouse. checkCWCodeByTB does nothing while EnableWHManage is off.
 * Otherwise it looks for a usercwaccess row for the handle's corp, the user and the given
 * warehouse code, and stops with a DataValidateException naming the warehouse and bill type when
 * no row exists.
 */
package site.obvoro.common;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.core.ParamQuery;

/**
 * 仓库权限检查：启用仓库管理时，用户须有该仓别的权限（仓别权限 usercwaccess）才可出入库
 */
public class CsmCommonTools {

    public static void checkCWCodeByTB(IHandle handle, String cwCode, String tb) throws DataValidateException {
        if (!EnableWHManage.isOn(handle))
            return;
        DataSet ds = ParamQuery.open(handle, "select UID_ from usercwaccess where CorpNo_=? and UserCode_=? and CWCode_=?",
                handle.getCorpNo(), handle.getUserCode(), cwCode);
        DataValidateException.stopRun(String.format("您没有仓别 %s 的 %s 单据权限！", cwCode, tb), ds.eof());
    }
}
