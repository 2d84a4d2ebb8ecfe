/*
 * Piece-rate salary service. search lists monthly totals per employee, searchDetail lists the
 * piece-rate detail rows in a date range, and recalculate queues salary jobs for effective
 * reports. The two search methods build SQL with a StringBuilder and a parameter list. Optional
 * filters add both a placeholder and a value, so the two stay in the same order.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.op.entity.SalaryCalculateEntity;
import site.obvoro.manufacture.op.queue.QueueSalaryCalculate;

/**
 * 计件薪资：员工每月合计（t_piece_salary_total）、计件流水（t_piece_salary_detail）与重新计算
 */
@Description("计件薪资服务")
@Component
public class SvrPieceSalary {

    /**
     * 员工各月的计件薪资合计
     *
     * @param headIn start_ym_, end_ym_（如 202403）, staff_code_
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // stopRun throws with the message when its condition is true, so a missing start or end
        // month stops the call before any query.
        DataValidateException.stopRun("起始年月不允许为空！", !headIn.hasValue("start_ym_"));
        DataValidateException.stopRun("截止年月不允许为空！", !headIn.hasValue("end_ym_"));
        // ifnull falls back to the code itself when there is no matching employee or user name.
        StringBuilder sql = new StringBuilder("select t.ym_,t.staff_code_,ifnull(p.Name_,t.staff_code_) as staff_name_,");
        sql.append("t.salary_,t.create_user_,ifnull(u.Name_,t.create_user_) as create_name_");
        sql.append(" from t_piece_salary_total t");
        sql.append(" left join p_hr p on p.CorpNo_=t.corp_no_ and p.Code_=t.staff_code_");
        sql.append(" left join userinfo u on u.Code_=t.create_user_");
        sql.append(" where t.corp_no_=? and t.ym_ between ? and ?");
        // List.of returns a fixed list, so it is wrapped in an ArrayList to allow optional
        // filters. The months are compared as integers, so 202401 to 202403 covers three months
        // inclusive.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), headIn.getInt("start_ym_"),
                headIn.getInt("end_ym_")));
        if (headIn.hasValue("staff_code_")) {
            sql.append(" and t.staff_code_=?");
            params.add(headIn.getString("staff_code_"));
        }
        sql.append(" order by t.ym_,t.staff_code_");
        // The DataSet is returned with state 1.
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    /**
     * 计算日期在范围内的计件流水
     *
     * @param headIn start_time_, end_time_, staff_code_, dept_code_, part_code_
     */
    public DataSet searchDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("start_time_"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("end_time_"));
        StringBuilder sql = new StringBuilder("select d.date_,d.tb_no_,d.it_,d.dept_code_,");
        sql.append("ifnull(dp.Name_,d.dept_code_) as dept_name_,d.staff_code_,ifnull(p.Name_,d.staff_code_) as staff_name_,");
        sql.append("d.part_code_,pi.Desc_,pi.Spec_,d.ori_up_,d.num_,d.salary_,d.post_coefficient_,");
        sql.append("d.qualitya_,d.qualityb_,d.qualityc_,d.flow_capacity_");
        sql.append(" from t_piece_salary_detail d");
        sql.append(" left join p_hr p on p.CorpNo_=d.corp_no_ and p.Code_=d.staff_code_");
        sql.append(" left join dept dp on dp.CorpNo_=d.corp_no_ and dp.Code_=d.dept_code_");
        sql.append(" left join PartInfo pi on pi.CorpNo_=d.corp_no_ and pi.Code_=d.part_code_");
        sql.append(" where d.corp_no_=? and d.date_ between ? and ?");
        // Dates are passed as their FastDate string form, and both ends are inclusive under
        // between.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(),
                headIn.getFastDate("start_time_").toString(), headIn.getFastDate("end_time_").toString()));
        // Only these three fixed names are placed in the SQL text. Each one present adds a
        // placeholder and a value in the same order, and empty filters are skipped.
        for (String field : new String[]{"staff_code_", "dept_code_", "part_code_"}) {
            if (headIn.hasValue(field)) {
                sql.append(" and d.").append(field).append("=?");
                params.add(headIn.getString(field));
            }
        }
        sql.append(" order by d.date_,d.tb_no_,d.it_,d.staff_code_");
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    /**
     * 重新计算单据日期在范围内的已生效报工单：已有计件流水的先冲回（状态 0），再重新计算（状态 1）
     *
     * @param headIn start_time_, end_time_
     */
    public DataSet recalculate(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("start_time_"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("end_time_"));
        // details_ counts the existing detail rows for each report, which decides whether a
        // reversal must be queued first.
        DataSet reports = ParamQuery.open(handle, "select h.TBNo_,(select count(*) from t_piece_salary_detail d"
                + " where d.corp_no_=h.CorpNo_ and d.tb_no_=h.TBNo_) as details_ from ProDayH h"
                + " where h.CorpNo_=? and h.Status_=1 and h.TBDate_ between ? and ? order by h.TBNo_",
                handle.getCorpNo(), headIn.getFastDate("start_time_").toString(),
                headIn.getFastDate("end_time_").toString());
        // Reports that already have details get a status-0 job, then a status-1 job; reports
        // without details get only status 1.
        for (DataRow row : reports) {
            String tbNo = row.getString("TBNo_");
            if (row.getInt("details_") > 0)
                new QueueSalaryCalculate().appendToLocal(handle, new SalaryCalculateEntity().setTbNo(tbNo).setStatus(0));
            new QueueSalaryCalculate().appendToLocal(handle, new SalaryCalculateEntity().setTbNo(tbNo).setStatus(1));
        }
        DataSet dataOut = new DataSet();
        // count_ is the number of reports, not jobs: 3 reports, 2 of them with details, give
        // count_ 3 and 5 queued jobs.
        dataOut.head().setValue("count_", reports.size());
        return dataOut.setState(1);
    }
}
