/*
 * Lists plan total rows joined to their plan headers and builds the filter from whichever optional
 * fields are present. Values are passed as bound parameters, in the same order that their clauses
 * are appended.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * MRP计划汇总表（t_mrp_bom_total）：各计划单每一阶次的需求数量合计、笔数与审核进度
 */
@Component
public class SvrMrpBomTotal implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        // The inner join drops totals whose plan header is missing for the company.
        StringBuilder sql = new StringBuilder("select t.* from t_mrp_bom_total t inner join t_mrp_bom_h h "
                + "on h.corp_no_=t.corp_no_ and h.tbno_=t.mrp_no_ where t.corp_no_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        if (headIn.hasValue("mrp_no_")) {
            sql.append(" and t.mrp_no_ like ?");
            // The plan number is matched as a substring; for example, 001 matches any number that
            // contains it.
            params.add("%" + headIn.getString("mrp_no_") + "%");
        }
        // The date filter applies only when both ends are given; a single end is ignored.
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            sql.append(" and h.tbdate_ between ? and ?");
            params.add(headIn.getFastDate("DateFrom_").toString());
            params.add(headIn.getFastDate("DateTo_").toString());
        }
        if (headIn.hasValue("level_")) {
            sql.append(" and t.level_=?");
            params.add(headIn.getInt("level_"));
        }
        if (headIn.hasValue("process_")) {
            sql.append(" and t.process_=?");
            params.add(headIn.getInt("process_"));
        }
        sql.append(" order by t.mrp_no_,t.level_ limit ?");
        // The row cap defaults to 500.
        params.add(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }
}
