package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 单别参数服务：参数存于 options 表（帐套参数，代码为“参数.单别”）
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** 单别 TB_ 的默认部门：参数 DeptDefault.TB_，未设置时取第一个部门，返回 DeptCode_ */
    public boolean DeptDefault() {
        String tb = dataIn().head().getString("TB_");
        String deptCode = option("DeptDefault." + tb);
        if ("".equals(deptCode)) {
            DataSet dept = ParamQuery.open(this, "select Code_ from dept where CorpNo_=? order by Code_ limit 1", getCorpNo());
            if (dept.eof())
                return fail(String.format("%s的默认部门未设置，请先建立部门资料！", dataIn().head().getString("TBName_")));
            deptCode = dept.getString("Code_");
        }
        dataOut().head().setValue("DeptCode_", deptCode);
        return true;
    }

    /** 单别 TB_ 的草稿能否打印：参数 AllowDraftPrint.TB_，默认不允许，返回 AllowDraftPrint_ */
    public boolean GetAllowDraftPrint() {
        dataOut().head().setValue("AllowDraftPrint_", "on".equals(option("AllowDraftPrint." + dataIn().head().getString("TB_"))));
        return true;
    }

    private String option(String code) {
        DataSet ds = ParamQuery.open(this, "select Value_ from options where CorpNo_=? and UserCode_='' and Code_=?",
                getCorpNo(), code);
        return ds.eof() ? "" : ds.getString("Value_");
    }
}
