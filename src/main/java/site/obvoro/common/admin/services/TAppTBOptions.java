package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单别参数（tboptions）：各单别的批号来源与草稿是否允许打印
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** 单别 tb 的批号来源（LotNoSource_，0 为未设置） */
    public boolean getLotNoSource() {
        DataSet ds = read(dataIn().head().getString("tb"));
        dataOut().head().setValue("LotNoSource_", ds.getInt("LotNoSource_"));
        return true;
    }

    /** 单别 TB_ 的草稿单据是否允许打印（AllowDraftPrint_，未设置时允许） */
    public boolean GetAllowDraftPrint() {
        DataSet ds = read(dataIn().head().getString("TB_"));
        dataOut().head().setValue("AllowDraftPrint_", ds.eof() || ds.getBoolean("AllowDraftPrint_"));
        return true;
    }

    private DataSet read(String tb) {
        return ParamQuery.open(this, "select LotNoSource_,AllowDraftPrint_ from tboptions where CorpNo_=? and TB_=?",
                getCorpNo(), tb);
    }
}
