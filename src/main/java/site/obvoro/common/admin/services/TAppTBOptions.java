/*
 * Per-bill-type settings service. Each method reads the type's TBOptions row through read, then
 * consults corp options whose codes combine a name with the type. DeptDefault works on the
 * CustomService dataIn/dataOut; the other methods take a handle and head and build a new DataSet.
 */
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 单别参数：单别参数表 TBOptions（按帐套与单别：是否启用签核流程，默认否；批号来源，默认未设置；草稿是否允许打印，
 * 默认允许；默认部门），及 options 表的帐套参数（代码为“参数.单别”，如 DeptDefault.MK、AllowDraftPrint.BA；WorkFlow、
 * WorkFlow_单别、AllowDraftPrint_单别）
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /**
     * 单别 TB_ 的默认部门，返回 DeptCode_（与 TBName_）：单别参数 TBOptions.DeptCode_，未设置时取帐套参数
     * DeptDefault.TB_，再无时取用户的部门（userinfo.DeptCode_），再无时取第一个部门；没有部门资料时失败
     */
    public boolean DeptDefault() {
        String tb = dataIn().head().getString("TB_");
        // Sources are tried in order, each only while the code is still empty: TBOptions, the
        // option DeptDefault.<TB>, the user's userinfo department, then the first dept.
        String deptCode = read(this, tb).getString("DeptCode_");
        if ("".equals(deptCode))
            deptCode = option(this, "DeptDefault." + tb);
        if ("".equals(deptCode)) {
            DataSet user = ParamQuery.open(this, "select DeptCode_ from userinfo where CorpNo_=? and Code_=?",
                    getCorpNo(), getUserCode());
            deptCode = user.eof() ? "" : user.getString("DeptCode_");
        }
        if ("".equals(deptCode)) {
            // Ordering by Code_ with limit 1 takes the lowest code, e.g. D01 before D02.
            DataSet dept = ParamQuery.open(this, "select Code_ from dept where CorpNo_=? order by Code_ limit 1", getCorpNo());
            // Only an empty dept table leads to failure; the message uses TBName_ from the
            // request.
            if (dept.eof())
                return fail(String.format("%s的默认部门未设置，请先建立部门资料！", dataIn().head().getString("TBName_")));
            deptCode = dept.getString("Code_");
        }
        dataOut().head().setValue("DeptCode_", deptCode);
        dataOut().head().setValue("TBName_", dataIn().head().getString("TBName_"));
        return true;
    }

    /**
     * 单别（tb）是否启用签核：单别参数 TBOptions.WorkFlowEnabled_，或帐套参数 WorkFlow（以逗号分隔的单别）列出此单别，
     * 或帐套参数 WorkFlow_单别 为 on；默认关闭。签核流程由另一程序提供，本程序未配置任何流程，故不应开启。
     */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("tb");
        String value = OptionReader.corp(handle, WorkFlow.class, "");
        // Wrapping both sides in commas gives whole-entry matches. With WorkFlow set to "MK,BA",
        // tb "BA" matches but "B" does not, and entries must contain no spaces.
        boolean enabled = read(handle, tb).getBoolean("WorkFlowEnabled_")
                || ("," + value + ",").contains("," + tb + ",")
                || "on".equals(OptionReader.corp(handle, "WorkFlow_" + tb, "off"));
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

    /**
     * 单别 TB_ 的草稿能否打印，返回 AllowDraftPrint_：单别参数 TBOptions.AllowDraftPrint_；此单别没有
     * TBOptions 记录时取帐套参数 AllowDraftPrint.TB_（on/off）；帐套参数 AllowDraftPrint_单别 为 off 时也不允许；
     * 都未设置时允许
     */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("TB_");
        DataSet ds = read(handle, tb);
        boolean allow;
        // A TBOptions row decides alone at this step. Without one, AllowDraftPrint.<TB> allows
        // unless it is exactly "off", so an unset option allows.
        if (!ds.eof())
            allow = ds.getBoolean("AllowDraftPrint_");
        else
            allow = !"off".equals(option(handle, "AllowDraftPrint." + tb));
        // AllowDraftPrint_<TB> can only veto. With no TBOptions row, AllowDraftPrint.BA "on" and
        // AllowDraftPrint_BA "off" give false.
        allow = allow && !"off".equals(OptionReader.corp(handle, "AllowDraftPrint_" + tb, "on"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", allow);
        return dataOut.setOk();
    }

    /**
     * A single query shared by all four methods, keyed by the handle's corp and the bill type.
     */
    private DataSet read(IHandle handle, String tb) {
        return ParamQuery.open(handle, "select WorkFlowEnabled_,LotNoSource_,AllowDraftPrint_,DeptCode_ from TBOptions "
                + "where CorpNo_=? and TB_=?", handle.getCorpNo(), tb);
    }

    private static String option(IHandle handle, String code) {
        // Unset corp options come back empty, which DeptDefault and GetAllowDraftPrint treat as
        // not configured.
        return OptionReader.corp(handle, code, "");
    }
}
