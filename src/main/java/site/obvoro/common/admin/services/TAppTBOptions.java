package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单别参数（TBOptions，按帐套与单别）：是否启用签核流程（默认否）、草稿是否允许打印（默认允许）
 */
@Component
public class TAppTBOptions implements IService {

    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("WorkFlowEnabled_", read(handle, headIn.getString("tb")).getBoolean("WorkFlowEnabled_"));
        return dataOut.setOk();
    }

    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        DataSet ds = read(handle, headIn.getString("TB_"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", ds.eof() || ds.getBoolean("AllowDraftPrint_"));
        return dataOut.setOk();
    }

    private DataSet read(IHandle handle, String tb) {
        return ParamQuery.open(handle, "select WorkFlowEnabled_,AllowDraftPrint_ from TBOptions where CorpNo_=? and TB_=?",
                handle.getCorpNo(), tb);
    }

    /** 单别的默认部门（TBOptions.DeptCode_），未设置时为用户的部门（userinfo.DeptCode_） */
    public DataSet DeptDefault(IHandle handle, DataRow headIn) {
        DataSet ds = ParamQuery.open(handle, "select DeptCode_ from TBOptions where CorpNo_=? and TB_=?",
                handle.getCorpNo(), headIn.getString("TB_"));
        String deptCode = ds.eof() ? "" : ds.getString("DeptCode_");
        if ("".equals(deptCode)) {
            DataSet user = ParamQuery.open(handle, "select DeptCode_ from userinfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), handle.getUserCode());
            deptCode = user.eof() ? "" : user.getString("DeptCode_");
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("DeptCode_", deptCode);
        return dataOut.setOk();
    }
}
