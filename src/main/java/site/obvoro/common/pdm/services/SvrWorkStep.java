/*
 * Serves two read-only lists for the current account: the enabled processes, and the work steps
 * narrowed by optional head fields. Both bind CorpNo_ from the handle into parameterised SQL and
 * return the rows with an OK state.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 制程与工序资料服务
 */
@Component
public class SvrWorkStep implements IService {

    /**
     * 启用的制程：代码 Code_ 与名称 Name_
     */
    public DataSet getProcess(IHandle handle, DataRow headIn) {
        return ParamQuery.open(handle, "select Code_,Name_ from BOMProcess where CorpNo_=? and Disable_=0 order by Code_",
                handle.getCorpNo()).setOk();
    }

    /**
     * 查询工序：所属制程 ProcCode_、停用 Disable_
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select StepCode_,StepName_,ProcCode_,StepWage_ from WorkStep where CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // hasValue skips this filter when ProcCode_ is absent or empty, so the steps of every
        // process are returned.
        if (headIn.hasValue("ProcCode_")) {
            sql.append(" and ProcCode_=?");
            params.add(headIn.getString("ProcCode_"));
        }
        // exists, unlike hasValue above, applies the filter whenever the field is present at all.
        // A present false value therefore still restricts the list to steps with Disable_ false.
        if (headIn.exists("Disable_")) {
            sql.append(" and Disable_=?");
            params.add(headIn.getBoolean("Disable_"));
        }
        sql.append(" order by StepCode_");
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }
}
