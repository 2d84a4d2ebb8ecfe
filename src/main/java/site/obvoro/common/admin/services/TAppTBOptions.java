package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 单别参数（TBOptions，按帐套与单别；及帐套参数 WorkFlow）：是否启用签核流程（默认否）、批号来源（默认未设置）、
 * 草稿是否允许打印（默认允许）
 */
@Component
public class TAppTBOptions implements IService {

    /**
     * 单别（tb）是否启用签核：单别参数 TBOptions.WorkFlowEnabled_，或帐套参数 WorkFlow_单别（options 表，
     * 以逗号分隔的单别）列出此单别；默认关闭。签核流程由另一程序提供，本程序未配置任何流程，故不应开启。
     */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("tb");
        String value = OptionReader.corp(handle, WorkFlow.class, "");
        boolean enabled = read(handle, tb).getBoolean("WorkFlowEnabled_") || ("," + value + ",").contains("," + tb + ",");
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("WorkFlowEnabled_", enabled);
        return dataOut.setOk();
    }

    /** 帐套参数：启用签核的单别，以逗号分隔 */
    public static class WorkFlow {
    }

    /** 单别 tb 的批号来源（LotNoSource_，0 为未设置） */
    public DataSet getLotNoSource(IHandle handle, DataRow headIn) {
        DataSet ds = read(handle, headIn.getString("tb"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("LotNoSource_", ds.getInt("LotNoSource_"));
        return dataOut.setOk();
    }

    /** 单别 TB_ 的草稿单据是否允许打印（AllowDraftPrint_，未设置时允许） */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        DataSet ds = read(handle, headIn.getString("TB_"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", ds.eof() || ds.getBoolean("AllowDraftPrint_"));
        return dataOut.setOk();
    }

    private DataSet read(IHandle handle, String tb) {
        return ParamQuery.open(handle, "select WorkFlowEnabled_,LotNoSource_,AllowDraftPrint_ from TBOptions "
                + "where CorpNo_=? and TB_=?", handle.getCorpNo(), tb);
    }

    /** 单别的默认部门（TBOptions.DeptCode_），未设置时为用户的部门（userinfo.DeptCode_）；单别名称 TBName_ 原样带回 */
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
        dataOut.head().setValue("TBName_", headIn.getString("TBName_"));
        return dataOut.setOk();
    }
}
