/*
 * Production statistics over effective production reports (header status 1). search adds up
 * quantities and weight by department or by date and item. detail and dailyDetail list individual
 * report lines. All three call from to add the shared FROM and WHERE clauses with their three
 * parameters, then add their own conditions and values after them in the same order.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 生产商品统计：已生效的生产日报（ProDayH、ProDayB）按部门或日期与商品合计投产、转出、报废数量与重量
 */
@Description("生产商品统计服务")
@Component
public class SvrProduceCount {

    /**
     * 合计：searchTab 为 1（每日）时按单据日期与商品，否则按部门与商品
     *
     * @param headIn TBDate_From, TBDate_To, DeptCode_, DeptLevel_（部门代码长度）, SearchText_（商品编号、品名或规格）
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        // A searchTab of exactly 1 means daily; any other value, missing included, groups by
        // department.
        boolean daily = headIn.getInt("searchTab") == 1;
        // The same column is used in select, group by and order by, so the two groupings stay
        // consistent.
        String group = daily ? "h.TBDate_" : "h.DeptCode_";

        StringBuilder sql = new StringBuilder("select " + group + ",");
        // The department name is selected only in department mode; max() lets a non-grouped column
        // appear in a grouped query.
        if (!daily)
            sql.append("max(d.Name_) as Name_,");
        sql.append("b.PartCode_,max(p.Desc_) as Desc_,max(p.Spec_) as Spec_,max(p.Volume_) as Volume_,");
        sql.append("max(p.Weight_) as Weight_,sum(b.Num_) as TotalNum,sum(b.OutNum_) as TotalOutNum,");
        // Total weight is summed quantity times the item weight, with a null weight counted as 0.
        // Lines of 10 and 5 at weight 2 give 30.
        sql.append("sum(b.SrcapNum_) as TotalSrcapNum,sum(b.Num_)*max(ifnull(p.Weight_,0)) as TotalWeight");
        List<Object> params = new ArrayList<>();
        // Adds the FROM and WHERE clauses and the corp, start and end parameters; later conditions
        // must come after it.
        from(handle, sql, params, headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_")) {
            sql.append(" and h.DeptCode_=?");
            params.add(headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("DeptLevel_")) {
            // Keeps departments whose code has exactly this many characters; a level of 2 keeps
            // only two-character codes.
            sql.append(" and length(h.DeptCode_)=?");
            params.add(headIn.getInt("DeptLevel_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // The same %text% pattern is bound three times, once for each LIKE.
            String text = "%" + headIn.getString("SearchText_") + "%";
            sql.append(" and (b.PartCode_ like ? or p.Desc_ like ? or p.Spec_ like ?)");
            params.add(text);
            params.add(text);
            params.add(text);
        }
        // Rows come back grouped and sorted by date or department, then item code.
        sql.append(" group by ").append(group).append(",b.PartCode_ order by ").append(group).append(",b.PartCode_");
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    /**
     * 某部门某商品在日期范围内（未给时为今天）的报工明细
     *
     * @param headIn DeptCode_, PartCode_, TBDate_From, TBDate_To
     */
    public DataSet detail(IHandle handle, DataRow headIn) throws DataValidateException {
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("部门代码不允许为空！", Utils.isEmpty(deptCode));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        // A missing date defaults to today, so with neither date given only today's reports are
        // listed.
        FastDate dateFrom = headIn.hasValue("TBDate_From") ? headIn.getFastDate("TBDate_From") : new FastDate();
        FastDate dateTo = headIn.hasValue("TBDate_To") ? headIn.getFastDate("TBDate_To") : new FastDate();

        StringBuilder sql = new StringBuilder(lines());
        List<Object> params = new ArrayList<>();
        from(handle, sql, params, dateFrom, dateTo);
        // Department and item values are added after the three from parameters, in placeholder
        // order.
        sql.append(" and h.DeptCode_=? and b.PartCode_=? order by h.TBDate_,b.TBNo_,b.It_");
        params.add(deptCode);
        params.add(partCode);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    /**
     * 某日某商品各部门的报工明细
     *
     * @param headIn TBDate_, PartCode_
     */
    public DataSet dailyDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("查询日期不允许为空！", !headIn.hasValue("TBDate_"));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        FastDate date = headIn.getFastDate("TBDate_");

        StringBuilder sql = new StringBuilder(lines());
        List<Object> params = new ArrayList<>();
        // Passing the same date for both ends limits the list to that one day.
        from(handle, sql, params, date, date);
        sql.append(" and b.PartCode_=? order by b.TBNo_,b.It_");
        params.add(partCode);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    private static String lines() {
        // Weight is worked out per line: Num_ times weight, with a null weight counted as 0.
        return "select b.TBNo_,b.It_,h.TBDate_,h.DeptCode_,d.Name_,b.PartCode_,p.Desc_,p.Spec_,b.Num_,b.OutNum_,"
                + "b.SrcapNum_,p.Weight_,b.Num_*ifnull(p.Weight_,0) as TotalWeight";
    }

    /** 已生效的报工单头与单身、部门、商品，单据日期在范围内 */
    private static void from(IHandle handle, StringBuilder sql, List<Object> params, FastDate dateFrom,
            FastDate dateTo) {
        // The department and item joins are left joins, so report lines without a department or
        // item record still appear.
        sql.append(" from ProDayH h inner join ProDayB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
        sql.append(" left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_");
        sql.append(" left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_");
        sql.append(" where h.CorpNo_=? and h.Status_=1 and h.TBDate_ between ? and ?");
        params.add(handle.getCorpNo());
        params.add(dateFrom.toString());
        params.add(dateTo.toString());
    }
}
