/*
 * Service that builds an employee query from optional filters in headIn and returns the rows with
 * setOk applied.
 */
package site.obvoro.common.hr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 员工资料服务
 */
@Component
public class SvrStaffMan implements IService {

    /**
     * 查询员工：在职状态 WorkStatus_、部门 DeptCode_、代码或姓名包含 SearchText_
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // The base query always filters by the handle's company. The left join on dept keeps
        // employees whose DeptCode_ matches no department, with DeptName_ then null.
        StringBuilder sql = new StringBuilder("select h.Code_,h.Name_,h.Position_,h.DeptCode_,d.Name_ as DeptName_,"
                + "h.Mobile_,h.Coefficient_ from p_hr h left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_ "
                + "where h.CorpNo_=?");
        // params grows in step with each appended "?", so the if blocks must add values in the
        // same order as their placeholders appear.
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // A filter is added only when headIn has a value for it. With no filters set, the query
        // returns every employee of the company.
        if (headIn.hasValue("WorkStatus_")) {
            sql.append(" and h.WorkStatus_=?");
            params.add(headIn.getInt("WorkStatus_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            sql.append(" and h.DeptCode_=?");
            params.add(headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The same pattern fills both placeholders: SearchText_ "10" becomes "%10%", matching
            // any code or name that contains 10.
            sql.append(" and (h.Code_ like ? or h.Name_ like ?)");
            params.add("%" + headIn.getString("SearchText_") + "%");
            params.add("%" + headIn.getString("SearchText_") + "%");
        }
        sql.append(" order by h.Code_");
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }
}
