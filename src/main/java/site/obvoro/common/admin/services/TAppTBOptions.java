package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 单别参数（TBOptions，按帐套与单别；及 options 表中的帐套参数 WorkFlow、WorkFlow_单别、AllowDraftPrint_单别）：
 * 是否启用签核流程（默认否）、草稿是否允许打印（默认允许）
 */
@Component
public class TAppTBOptions implements IService {

    /**
     * 单别（tb）是否启用签核：单别参数 TBOptions.WorkFlowEnabled_，或帐套参数 WorkFlow（以逗号分隔的单别）列出此单别，
     * 或帐套参数 WorkFlow_单别 为 on；默认关闭。签核流程由另一程序提供，本程序未配置任何流程，故不应开启。
     */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("tb");
        String value = OptionReader.corp(handle, WorkFlow.class, "");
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

    /**
     * 单别 TB_ 的草稿单据是否允许打印：单别参数 TBOptions.AllowDraftPrint_ 关闭，或帐套参数 AllowDraftPrint_单别
     * 为 off 时不允许；默认允许
     */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        String tb = headIn.getString("TB_");
        DataSet ds = read(handle, tb);
        boolean allow = (ds.eof() || ds.getBoolean("AllowDraftPrint_"))
                && !"off".equals(OptionReader.corp(handle, "AllowDraftPrint_" + tb, "on"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("AllowDraftPrint_", allow);
        return dataOut.setOk();
    }

    private DataSet read(IHandle handle, String tb) {
        return ParamQuery.open(handle, "select WorkFlowEnabled_,AllowDraftPrint_ from TBOptions where CorpNo_=? and TB_=?",
                handle.getCorpNo(), tb);
    }
}
