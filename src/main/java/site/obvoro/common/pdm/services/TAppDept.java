/*
 * Loads one department of the current account by Code_ into the service output, or fails with a
 * message naming that code when no row matches.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 部门资料
 */
@Component
@Scope("prototype")
public class TAppDept extends CustomService {

    /** 读取部门 Code_ 的资料 */
    public boolean Download() {
        String code = dataIn().head().getString("Code_");
        DataSet ds = ParamQuery.open(this, "select * from dept where CorpNo_=? and Code_=?", getCorpNo(), code);
        if (ds.eof())
            return fail(String.format("部门 %s 不存在", code));
        // After the append, the output is moved back to its first record.
        dataOut().appendDataSet(ds);
        dataOut().first();
        return true;
    }
}
