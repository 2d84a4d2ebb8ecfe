package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单别选项：单别是否启用工作流签核（options 表中帐套参数 WorkFlow_单别 为 on，默认不启用），草稿是否允许打印
 */
@Component
public class TAppTBOptions implements IService {

    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        DataSet ds = ParamQuery.open(handle, "select Value_ from options where CorpNo_=? and UserCode_='' and Code_=?",
                handle.getCorpNo(), "WorkFlow_" + headIn.getString("tb"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("WorkFlowEnabled_", !ds.eof() && "on".equals(ds.getString("Value_")));
        return dataOut.setState(1);
    }

    /** 单别 TB_ 的草稿单据是否允许打印（帐套参数 AllowDraftPrint_单别 为 off 时不允许），默认允许 */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        DataSet ds = ParamQuery.open(handle, "select Value_ from options where CorpNo_=? and UserCode_='' and Code_=?",
                handle.getCorpNo(), "AllowDraftPrint_" + headIn.getString("TB_"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", ds.eof() || !"off".equals(ds.getString("Value_")));
        return dataOut.setState(1);
    }
}
