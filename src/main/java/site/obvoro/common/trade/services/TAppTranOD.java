/*
 * Serves sales and production orders that share OrdH and OrdB, told apart by TB_ and the number
 * prefix. The query methods build their SQL together with a parameter list that grows in step with
 * the text, and use byTBNo for number filters. The methods that write first load the head and
 * check its Status_ or existence before changing rows, and several run inside a Transaction that
 * commits last. Production orders are created only through the TAppTranMK_append local service,
 * which createMKByOD and splitMK call. Their lines carry CusPurNo_ and CusPurIt_ back to the sales
 * order line, and SearchODInfo sums these to show how much is already converted. splitMKDetail
 * sends line splits to either splitToDB or splitByDate.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.RowInsert;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.scm.bo.SupNotFindException;

/**
 * 订单服务（销售订单 OD 与生产订单 MK 同存于 OrdH / OrdB，以单别 TB_ 区分）：查询、载入、状态变更，生产计划所用的
 * 订单明细、派工明细查询、变更生产部门、销售订单转生产订单与分单，订单明细的拆分（按交期拆出新订单，或转委外采购
 * PurH/PurB，单别 DB）与合并、申请自动MRP，选择商品、生产通知单资料与订单转送货单
 */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {

    /** 单号条件：以 * 结尾时按前缀查询 */
    private static void byTBNo(StringBuilder sql, java.util.List<Object> params, String field, String tbNo) {
        // A trailing * becomes a prefix match, so "OD01*" binds like "OD01%". Any other value is
        // matched exactly.
        if (tbNo.endsWith("*")) {
            sql.append(" and ").append(field).append(" like ?");
            params.add(tbNo.substring(0, tbNo.length() - 1) + "%");
        } else {
            sql.append(" and ").append(field).append("=?");
            params.add(tbNo);
        }
    }

    /**
     * 订单查询：单别 TB_（未给时为销售订单 OD），可按单号（以 * 结尾时按前缀，只有 * 时不限）、日期区间、状态（-2 或
     * 未给时为所有有效：不含作废）、排产/采购/派工/完工状态、出货进度（3 为未出货完成）、客户、制单人、业务人员、仓别、
     * 部门、管理编号、关键字（SearchText_ 或 searchText：单号、管理编号、备注、客户简称）查询；MakeNums_ 为明细生产数量合计
     */
    public DataSet search_od(IHandle handle, DataRow headIn) {
        // MakeNums_ sums MakeNum_ over the order's lines with ifnull, so an order without lines
        // shows 0. Customer, user and department are left joins, so an order still appears when
        // they are missing.
        StringBuilder sql = new StringBuilder("select h.*,c.ShortName_ as CusName,u.Name_ as SalesName,d.Name_ as DeptName,"
                + "(select ifnull(sum(b.MakeNum_),0) from OrdB b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_) as MakeNums_"
                + " from OrdH h left join CusInfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_"
                + " left join userinfo u on u.Code_=h.SalesCode_"
                + " left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_ where h.CorpNo_=? and h.TB_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // TB_ defaults to OD, so production orders are listed only when TB_ is passed.
        params.add(headIn.hasValue("TB_") ? headIn.getString("TB_") : TBType.OD.name());
        // A bare * means no number filter.
        if (headIn.hasValue("TBNo_") && !"*".equals(headIn.getString("TBNo_")))
            byTBNo(sql, params, "h.TBNo_", headIn.getString("TBNo_"));
        // A date range needs both dates. When only TBDate_To is given, no date filter applies.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            sql.append(" and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").toString());
            params.add(headIn.getFastDate("TBDate_To").toString());
        } else if (headIn.hasValue("TBDate_From")) {
            sql.append(" and h.TBDate_>=?");
            params.add(headIn.getFastDate("TBDate_From").toString());
        }
        // A Status_ of -2 or lower, or none at all, falls to the else branch. There Status_ > -1
        // keeps drafts and final orders and drops voided ones.
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") > -2) {
            sql.append(" and h.Status_=?");
            params.add(headIn.getInt("Status_"));
        } else
            sql.append(" and h.Status_>-1");
        // 出货进度 3 为未出货完成：等待出货（0）或部分出货（1）
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") == 3)
            sql.append(" and h.Process_<2");
        else if (headIn.hasValue("Process_")) {
            sql.append(" and h.Process_=?");
            params.add(headIn.getInt("Process_"));
        }
        // Each flag that is given is compared exactly, and absent flags add no condition.
        for (String field : new String[] { "ToMK_", "ToDA_", "ToWK_", "MKFinish_" }) {
            if (headIn.hasValue(field)) {
                sql.append(" and h.").append(field).append("=?");
                params.add(headIn.getInt(field));
            }
        }
        for (String field : new String[] { "CusCode_", "AppUser_", "SalesCode_", "WHCode_", "DeptCode_" }) {
            if (headIn.hasValue(field)) {
                sql.append(" and h.").append(field).append("=?");
                params.add(headIn.getString(field));
            }
        }
        if (headIn.hasValue("ManageNo_")) {
            sql.append(" and h.ManageNo_ like ?");
            params.add("%" + headIn.getString("ManageNo_") + "%");
        }
        // SearchText_ takes precedence over searchText. The same pattern is bound four times, once
        // for each placeholder.
        String searchText = headIn.hasValue("SearchText_") ? headIn.getString("SearchText_") : headIn.getString("searchText");
        if (!"".equals(searchText)) {
            sql.append(" and (h.TBNo_ like ? or h.ManageNo_ like ? or h.Remark_ like ? or c.ShortName_ like ?)");
            for (int i = 0; i < 4; i++)
                params.add("%" + searchText + "%");
        }
        sql.append(" order by h.TBDate_ desc,h.TBNo_ desc limit ?");
        // The limit defaults to 500 when MaxRecord_ is missing or not positive.
        params.add(headIn.hasValue("MaxRecord_") && headIn.getInt("MaxRecord_") > 0 ? headIn.getInt("MaxRecord_") : 500);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }

    /**
     * 订单的生产计划明细：单身（可指定 It_，带单头的单别 TB_）及其商品、库存与需求（ReqNum_）；生产数量 MakeNum_ 未指定时取订单数量。
     * 单头带订单单头、管理编号与生产部门
     */
    public DataSet search_ODPlan(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select h.*,d.Name_ as DeptName_ from OrdH h "
                + "left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_ where h.CorpNo_=? and h.TBNo_=?",
                handle.getCorpNo(), tbNo);
        // A missing order stops here, before the lines are queried.
        DataValidateException.stopRun(String.format("订单 %s 不存在！", tbNo), head.eof());
        // MakeNum_ 在 b.* 之后，取代订单的原值；单别 TB_ 取自单头
        StringBuilder sql = new StringBuilder("select b.*,h.TB_,p.Class1_,p.PartSource_,p.SupCode_,ps.Stock_,"
                + "greatest(b.Num_-b.OutNum_-ifnull(ps.Stock_,0),0) as ReqNum_,"
                + "case when b.MakeNum_=0 then b.Num_ else b.MakeNum_ end as MakeNum_ from OrdB b "
                + "inner join OrdH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ "
                + "left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ "
                + "left join PartStock ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ where b.CorpNo_=? and b.TBNo_=?");
        // The parameters start with the company and number. It_ is appended only when given, which
        // narrows the result to that one line.
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), tbNo));
        if (headIn.hasValue("It_")) {
            sql.append(" and b.It_=?");
            params.add(headIn.getInt("It_"));
        }
        // Each line's ReqNum_ is the order quantity less the shipped quantity less the total
        // stock, floored at 0, with missing stock counted as 0. For example, Num_ 10, OutNum_ 2
        // and Stock_ 5 give 3.
        DataSet dataOut = ParamQuery.open(handle, sql.append(" order by b.It_").toString(), params.toArray());
        // The order head, with its department name, becomes the head of the result.
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }

    /**
     * 查询可转生产单的销售订单明细：ODToMKNum_ 为已转生产单数量、MKNos_ 为所转的生产单号，RemainNum 为未转数量，
     * ReqNum_ 为建议生产数量（未转数量减库存）
     */
    public boolean SearchODInfo() {
        // Results go to dataOut(), and only final (Status_ 1) sales orders are searched. The
        // converted quantity counts only lines whose number starts with MK and that point back
        // through CusPurNo_ and CusPurIt_.
        DataRow headIn = dataIn().head();
        StringBuilder sql = new StringBuilder("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.Remark_,"
                + "ifnull(ps.Stock_,0) as Stock_,ifnull(pi.BoxNum_,0) as BoxNum_,"
                + "(select ifnull(sum(m.MakeNum_),0) from OrdB m where m.CorpNo_=b.CorpNo_ and m.CusPurNo_=b.TBNo_"
                + " and m.CusPurIt_=b.It_ and m.TBNo_ like 'MK%') as ODToMKNum_,"
                + "(select ifnull(group_concat(distinct m.TBNo_),'') from OrdB m where m.CorpNo_=b.CorpNo_"
                + " and m.CusPurNo_=b.TBNo_ and m.CusPurIt_=b.It_ and m.TBNo_ like 'MK%') as MKNos_"
                + " from OrdH h inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " left join PartInfo pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_"
                + " left join PartStock ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_"
                + " where h.CorpNo_=? and h.TB_=? and h.Status_=1");
        java.util.List<Object> params = new java.util.ArrayList<>();
        params.add(getCorpNo());
        params.add(TBType.OD.name());
        // Passing OD* as the number means no filter, the same as leaving it out.
        if (headIn.hasValue("TBNo_") && !"OD*".equals(headIn.getString("TBNo_")))
            byTBNo(sql, params, "h.TBNo_", headIn.getString("TBNo_"));
        // TBDate_To is read whenever TBDate_From is given.
        if (headIn.hasValue("TBDate_From")) {
            sql.append(" and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").getDate());
            params.add(headIn.getFastDate("TBDate_To").getDate());
        }
        if (headIn.hasValue("CusCode_")) {
            sql.append(" and h.CusCode_=?");
            params.add(headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (b.PartCode_ like ? or b.Desc_ like ? or b.Spec_ like ?)");
            for (int i = 0; i < 3; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        if (headIn.hasValue("ToMK_")) {
            sql.append(" and b.ToMK_=?");
            params.add(headIn.getInt("ToMK_"));
        }
        // When Finish_ is true, only lines whose Finish_ is 0 are kept. When it is false, no
        // condition is added.
        if (headIn.getBoolean("Finish_"))
            sql.append(" and b.Finish_=0");
        sql.append(" order by b.TBNo_,b.It_");
        DataSet ds = ParamQuery.open(this, sql.toString(), params.toArray());
        // When MKNos_ is the text "true", only fully converted lines are returned. Any other value
        // returns lines that still have quantity left to convert.
        boolean done = "true".equals(headIn.getString("MKNos_"));
        for (DataRow row : ds) {
            // For example, Num_ 10 and ODToMKNum_ 4 leave remain 6, and with Stock_ 3 the
            // suggested ReqNum_ is 3. A line converted past its quantity has remain below 0 and
            // shows RemainNum 0.
            double remain = row.getDouble("Num_") - row.getDouble("ODToMKNum_");
            if (done != (remain <= 0))
                continue;
            double reqNum = Math.max(0, remain - row.getDouble("Stock_"));
            // filterReqNum_ drops lines that need nothing. ReqNum, when given, keeps only lines
            // strictly above it.
            if (headIn.getBoolean("filterReqNum_") && reqNum == 0)
                continue;
            if (headIn.hasValue("ReqNum") && reqNum <= headIn.getDouble("ReqNum"))
                continue;
            dataOut().append().copyRecord(row);
            dataOut().setValue("RemainNum", Math.max(0, remain));
            dataOut().setValue("ReqNum_", reqNum);
        }
        return true;
    }

    /** 选中的销售订单明细（TBNo_、It_、转单数量 Num_）转成一张生产订单，返回其单号 MKNo_ */
    public boolean createMKByOD() throws DataValidateException, WorkingException {
        DataSet dataIn = dataIn();
        // An empty selection stops before any order is read.
        DataValidateException.stopRun("请先勾选需要转生产单的记录", dataIn.eof());
        DataSet mk = new DataSet();
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");
            double num = dataIn.getDouble("Num_");
            // Each row's quantity must be positive. The first bad row stops the method before any
            // production order is created.
            if (num <= 0)
                throw new WorkingException(String.format("订单 %s-%s 的转单数量必须大于0！", tbNo, it));
            DataSet od = ParamQuery.open(this, "select h.CusCode_,h.DeptCode_,h.SalesCode_,h.WHCode_,h.OutDate_,"
                    + "h.ManageNo_,b.*,h.Status_ as HeadStatus_ from OrdH h inner join OrdB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                    + " where h.CorpNo_=? and h.TBNo_=? and b.It_=?", getCorpNo(), tbNo, it);
            if (od.eof())
                throw new WorkingException(String.format("订单 %s-%s 不存在！", tbNo, it));
            // OrdB has a Status_ of its own, so the head's status is read as HeadStatus_
            if (od.getInt("HeadStatus_") != 1)
                throw new WorkingException(String.format("订单 %s 还未生效，不能转生产单！", tbNo));
            // The head fields come only from the first selected line's order. Rows from other
            // sales orders add lines but leave the head as it was set.
            if (mk.head().size() == 0) {
                mk.head().copyValues(od.current(), "CusCode_", "DeptCode_", "SalesCode_", "WHCode_", "OutDate_", "ManageNo_");
                mk.head().setValue("RecCode_", od.getString("CusCode_"));
            }
            // Each selected row becomes one line. CWCode_ comes from the sales order head's
            // warehouse, and CusPurNo_ and CusPurIt_ record the source line, which SearchODInfo
            // sums.
            mk.append();
            mk.copyRecord(od.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "UPControl_",
                    "OutDate_", "Remark_");
            mk.setValue("CWCode_", od.getString("WHCode_"));
            mk.setValue("MakeNum_", num);
            mk.setValue("CusPurNo_", tbNo);
            mk.setValue("CusPurIt_", it);
        }
        // Creation is delegated to TAppTranMK_append. If it fails, its message is rethrown. On
        // success, the new number is read from its output head.
        LocalService svr = new LocalService(this, "TAppTranMK_append");
        svr.dataIn().head().copyValues(mk.head());
        svr.dataIn().appendDataSet(mk);
        if (!svr.exec())
            throw new WorkingException(svr.message());
        dataOut().head().setValue("MKNo_", svr.dataOut().head().getString("TBNo_"));
        return true;
    }

    /** 读取单据：单头（含客户、部门、人员名称）与明细（含 CurStock_ 当前仓存量） */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        // An empty number stops before any query runs.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        // SalesName_ and SellsName_ hold the same joined name under two keys.
        DataSet head = ParamQuery.open(this, "select h.*,c.ShortName_ as CusName_,r.ShortName_ as RecName_,"
                + "d.Name_ as DeptName_,s.Name_ as SalesName_,s.Name_ as SellsName_,up.Name_ as UpdateName,"
                + "ap.Name_ as AppName from OrdH h"
                + " left join cusinfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_"
                + " left join cusinfo r on r.CorpNo_=h.CorpNo_ and r.Code_=h.RecCode_"
                + " left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_"
                + " left join userinfo s on s.Code_=h.SalesCode_ left join userinfo up on up.Code_=h.UpdateUser_"
                + " left join userinfo ap on ap.Code_=h.AppUser_ where h.CorpNo_=? and h.TBNo_=?", getCorpNo(), tbNo);
        // A missing head returns through fail with a message instead of throwing.
        if (head.eof())
            return fail(String.format("找不到单据 %s", tbNo));
        dataOut().head().copyValues(head.current());
        // CurStock_ is the StockNum balance for the line's warehouse in the current year-month, or
        // 0 when no balance row exists.
        dataOut().appendDataSet(ParamQuery.open(this, "select b.*,ifnull(s.Stock_,0) as CurStock_ from OrdB b"
                + " left join StockNum s on s.CorpNo_=b.CorpNo_ and s.YM_=? and s.CWCode_=b.CWCode_"
                + " and s.PartCode_=b.PartCode_ where b.CorpNo_=? and b.TBNo_=? order by b.It_",
                new Datetime().getYearMonth(), getCorpNo(), tbNo));
        // The cursor is reset after appending, so callers start reading at the first line.
        dataOut().first();
        return true;
    }

    /** 更新单据状态：1 生效（须有明细）、-1 作废（草稿时）、0 撤销生效 */
    public boolean update_status() throws WorkingException {
        String tbNo = dataIn().head().getString("TBNo_");
        int status = dataIn().head().getInt("Status_");
        DataSet head = ParamQuery.open(this, "select Status_ from OrdH where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        if (head.eof())
            throw new WorkingException(String.format("找不到单据 %s", tbNo));
        // The allowed moves are from draft 0 to 1 or -1, and from final 1 back to 0. The same
        // status, any other move, or an unknown value throws before any write. For example, going
        // from -1 to 0 fails because the current status is not 1.
        int current = head.getInt("Status_");
        if (status == current)
            throw new WorkingException(status == 1 ? "不可以重复确认单据！" : "单据状态没有变化！");
        if (status == 1 || status == -1) {
            if (current != 0)
                throw new WorkingException("只有草稿状态的单据才能生效或作废！");
        } else if (status == 0) {
            if (current != 1)
                throw new WorkingException("只有已生效的单据才能撤销！");
        } else
            throw new WorkingException(String.format("错误的单据状态 %s", status));
        // Confirming needs at least one line, and an order whose number starts with MK also needs
        // every MakeNum_ above 0.
        if (status == 1) {
            DataSet body = ParamQuery.open(this, "select It_,MakeNum_ from OrdB where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
            if (body.eof())
                throw new WorkingException("单据没有明细，不允许生效！");
            for (DataRow row : body)
                if (tbNo.startsWith(TBType.MK.name()) && row.getDouble("MakeNum_") <= 0)
                    throw new WorkingException(String.format("序 %s 数量必须大于0，不允许生效！", row.getInt("It_")));
        }
        try (Transaction tx = new Transaction(this)) {
            // The head and lines get the same Final_, which is true only when the new status is 1,
            // and both updates run in one transaction.
            ParamQuery.exec(this, "update OrdH set Status_=?,Final_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                    status, status == 1, getUserCode(), new Datetime().toString(), getCorpNo(), tbNo);
            ParamQuery.exec(this, "update OrdB set Final_=? where CorpNo_=? and TBNo_=?", status == 1, getCorpNo(), tbNo);
            tx.commit();
        }
        return true;
    }

    /** 派工明细查询：派工单（WorkPlan）及其订单明细，可按订单/派工日期、单号、部门、客户、管理编号、领料状态、制单人、商品类别、关键字查询 */
    public DataSet searchWorkDetail(IHandle handle, DataRow headIn) {
        // WorkPlan is inner joined to the order head, so a plan whose order head is missing is
        // left out. The line, part, stock and department use left joins. TBNo_ and It_ are aliases
        // of the plan's order number and order line.
        StringBuilder sql = new StringBuilder("select w.TBNo_ as WKNo_,w.TBDate_ as WKDate_,w.OrdNo_ as TBNo_,w.OrdIt_ as It_,"
                + "w.OrdNo_,w.OrdIt_,w.DeptCode_,d.Name_ as DeptName,w.Num_,w.OriUP_,w.ToBA_,w.PrintTimes_,w.PlanWorker_,"
                + "w.Remark_ as WPRemark,w.AppUser_,h.ManageNo_,h.CusCode_,h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,"
                + "b.MakeNum_,b.PlanNum_,b.InNum_,b.BackNum_,b.OutDate_,b.WorkNum_,p.PartType_,ps.Stock_ from WorkPlan w "
                + "inner join OrdH h on h.CorpNo_=w.CorpNo_ and h.TBNo_=w.OrdNo_ "
                + "left join OrdB b on b.CorpNo_=w.CorpNo_ and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_ "
                + "left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ "
                + "left join PartStock ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ "
                + "left join dept d on d.CorpNo_=w.CorpNo_ and d.Code_=w.DeptCode_ where w.CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // TBDate_To and WKDate_To are read whenever the matching From date is present.
        if (headIn.hasValue("TBDate_From")) {
            sql.append(" and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").toString());
            params.add(headIn.getFastDate("TBDate_To").toString());
        }
        if (headIn.hasValue("WKDate_From")) {
            sql.append(" and w.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("WKDate_From").toString());
            params.add(headIn.getFastDate("WKDate_To").toString());
        }
        String[][] fields = { { "TBNo_", "w.OrdNo_" }, { "WKNo_", "w.TBNo_" }, { "DeptCode_", "w.DeptCode_" },
                { "CusCode_", "h.CusCode_" }, { "ManageNo_", "h.ManageNo_" }, { "ToBA_", "w.ToBA_" },
                { "AppUser_", "w.AppUser_" }, { "Class1_", "p.Class1_" }, { "Class2_", "p.Class2_" },
                { "Class3_", "p.Class3_" }, { "PartType_", "p.PartType_" }, { "MKFinish_", "b.MKFinish_" },
                { "ToMK_", "b.ToMK_" } };
        // Each pair maps an input key to a column. Only keys with a non-empty value add an
        // equality condition, bound with the value as given.
        for (String[] field : fields) {
            if (headIn.hasValue(field[0]) && !"".equals(headIn.getString(field[0]))) {
                sql.append(" and ").append(field[1]).append("=?");
                params.add(headIn.getValue(field[0]));
            }
        }
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (b.Desc_ like ? or b.Spec_ like ? or b.PartCode_ like ?)");
            String text = "%" + headIn.getString("SearchText_") + "%";
            params.add(text);
            params.add(text);
            params.add(text);
        }
        sql.append(" order by w.TBDate_ desc,w.TBNo_");
        // The limit is an int appended into the SQL text. When MaxRecord_ is 0 or missing, no
        // limit applies.
        if (headIn.getInt("MaxRecord_") > 0)
            sql.append(" limit ").append(headIn.getInt("MaxRecord_"));
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }

    /** 变更订单的生产部门：单头 DeptCode_，单身为订单号 */
    public DataSet updateDept(IHandle handle, DataSet dataIn) throws DataValidateException {
        String deptCode = dataIn.head().getString("DeptCode_");
        // The department must be non-empty and exist for the company before any order is changed.
        DataValidateException.stopRun("生产部门不允许为空！", Utils.isEmpty(deptCode));
        DataValidateException.stopRun(String.format("部门 %s 不存在！", deptCode),
                ParamQuery.open(handle, "select Code_ from dept where CorpNo_=? and Code_=?", handle.getCorpNo(), deptCode).eof());
        // Each input row names one order by its TBNo_. A number with no matching head changes
        // nothing.
        for (DataRow row : dataIn.records())
            ParamQuery.exec(handle, "update OrdH set DeptCode_=?,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                    deptCode, handle.getUserCode(), new Datetime().toString(), handle.getCorpNo(), row.getString("TBNo_"));
        return new DataSet().setOk();
    }

    /**
     * 拆分订单明细（单头 TBNo_，单身 It_）：单头 isDB 为真时转委外采购（见 splitToDB），否则按交期拆分（见 splitByDate）
     */
    public DataSet splitMKDetail(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, SupNotFindException, DataValidateException {
        // The head flag isDB selects the outsourcing path. Any other value splits lines by
        // delivery date.
        if (dataIn.head().getBoolean("isDB"))
            return splitToDB(handle, dataIn);
        return splitByDate(handle, dataIn);
    }

    /**
     * 已生效订单的明细（单头 TBNo_，单身 It_）转给委外厂商（SupCode_）加工：所选单身的生产数量（未指定时取订单数量）
     * 生成一张委外采购单（PurH/PurB，单别 DB）。订单未拆单，故返回单头 TBNo_ 为空，PurNo_ 为所生成的单号；单身一笔为其
     * 单号 DBNo_
     */
    private DataSet splitToDB(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, SupNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        // Several checks run before a number is created: the order must exist and be final, the
        // supplier must exist, and at least one line must be selected.
        DataSet head = ParamQuery.open(handle, "select * from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataValidateException.stopRun("订单未生效，不能转委外采购！", head.getInt("Status_") != 1);
        if (ParamQuery.open(handle, "select UID_ from SupInfo where CorpNo_=? and Code_=?", handle.getCorpNo(), supCode).eof())
            throw new SupNotFindException(supCode);
        DataValidateException.stopRun("请选择要委外的订单明细！", dataIn.eof());
        TBType tb = TBType.DB;
        String purNo = BuildTBNo.CreateOfTB(handle, tb);
        try (Transaction tx = new Transaction(handle)) {
            int it = 0;
            for (DataRow row : dataIn.records()) {
                DataSet line = ParamQuery.open(handle, "select * from OrdB where CorpNo_=? and TBNo_=? and It_=?",
                        handle.getCorpNo(), tbNo, row.getInt("It_"));
                DataValidateException.stopRun(String.format("订单 %s 序 %s 不存在！", tbNo, row.getString("It_")), line.eof());
                // MakeNum_ 0 falls back to Num_. For example, MakeNum_ 0 with Num_ 8 gives 8,
                // while MakeNum_ 6 gives 6.
                double num = line.getDouble("MakeNum_") == 0 ? line.getDouble("Num_") : line.getDouble("MakeNum_");
                // The new line numbers count from 1 in selection order. Each line links back to
                // the source order through both OrdNo_/OrdIt_ and ODNo_/ODIt_.
                RowInsert.insert(handle, "PurB", DataRow.of("CorpNo_", handle.getCorpNo(), "TBNo_", purNo, "It_", ++it,
                        "PartCode_", line.getString("PartCode_"), "Desc_", line.getString("Desc_"), "Spec_",
                        line.getString("Spec_"), "Unit_", line.getString("Unit_"), "Num_", num, "OrdNo_", tbNo, "OrdIt_",
                        line.getInt("It_"), "ODNo_", tbNo, "ODIt_", line.getInt("It_"), "CWCode_", line.getString("CWCode_"), "Remark_", line.getString("Remark_"),
                        "Final_", false));
            }
            // The head is inserted after its lines, as a draft with a total of 0 and MakeNo_ set
            // to the source order.
            RowInsert.insert(handle, "PurH", DataRow.of("CorpNo_", handle.getCorpNo(), "TB_", tb.name(), "TBNo_", purNo,
                    "TBDate_", new FastDate(), "SupCode_", supCode, "DeptCode_", head.getString("DeptCode_"), "ManageNo_",
                    head.getString("ManageNo_"), "WHCode_", head.getString("WHCode_"), "MakeNo_", tbNo, "TOriAmount_", 0,
                    "Status_", 0, "Final_", false, "AppUser_", handle.getUserCode(), "AppDate_", new Datetime()));
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // An empty TBNo_ tells the caller that no new order was split off. The outsourcing number
        // is returned both in the head and as the single output line.
        dataOut.head().setValue("TBNo_", "");
        dataOut.head().setValue("PurNo_", purNo);
        dataOut.append().setValue("DBNo_", purNo);
        return dataOut.setOk();
    }

    /** 申请自动MRP：生效订单标为待演算（AutoMRPStatus_=1），由MRP演算处理 */
    public DataSet autoMRP(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select Status_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        DataValidateException.stopRun(String.format("订单 %s 不存在！", tbNo), head.eof());
        // Only final orders may request MRP. The flags are set without checking for an earlier
        // request, so asking twice leaves the same values.
        DataValidateException.stopRun(String.format("订单 %s 未生效，不能进行MRP演算！", tbNo), head.getInt("Status_") != 1);
        ParamQuery.exec(handle, "update OrdH set AutoMRP_=1,AutoMRPStatus_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }

    /**
     * 拆分：所选明细（单头 TBNo_，单身 It_）改为交期 ReceiveDate_。选了订单的全部明细时只变更交期；
     * 否则所选明细移至一张新订单（复制单头，备注为 Remark_），返回新单号 TBNo_
     */
    private DataSet splitByDate(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException {
        String corpNo = handle.getCorpNo();
        String tbNo = dataIn.head().getString("TBNo_");
        String receiveDate = dataIn.head().getString("ReceiveDate_");
        DataSet head = ParamQuery.open(handle, "select * from OrdH where CorpNo_=? and TBNo_=?", corpNo, tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        // The selected lines are checked against the lines loaded here. A missing It_, or one with
        // MKFinish_ 2, stops the method before any change.
        DataSet body = ParamQuery.open(handle, "select It_,InNum_,MKFinish_ from OrdB where CorpNo_=? and TBNo_=?", corpNo, tbNo);
        List<Integer> its = new ArrayList<>();
        for (DataRow row : dataIn) {
            if (!body.locate("It_", row.getInt("It_")))
                throw new DataValidateException(String.format("订单 %s 序 %s 不存在！", tbNo, row.getString("It_")));
            DataValidateException.stopRun(String.format("订单 %s 序 %s 已结案，不允许拆分！", tbNo, row.getString("It_")),
                    body.getInt("MKFinish_") == 2);
            its.add(row.getInt("It_"));
        }
        DataSet dataOut = new DataSet();
        // When every line is selected (for example 3 of 3), the delivery date is only changed in
        // place on the head and lines, and the method returns an empty TBNo_.
        if (its.size() == body.size()) {
            ParamQuery.exec(handle, "update OrdH set OutDate_=? where CorpNo_=? and TBNo_=?", receiveDate, corpNo, tbNo);
            for (int it : its)
                ParamQuery.exec(handle, "update OrdB set OutDate_=? where CorpNo_=? and TBNo_=? and It_=?", receiveDate,
                        corpNo, tbNo, it);
            dataOut.head().setValue("TBNo_", "");
            return dataOut.setOk();
        }
        // The new number uses the type taken from the first two characters of the old number, so
        // an MK order splits into a new MK order.
        TBType tb = TBType.of(tbNo.substring(0, 2));
        String newNo = BuildTBNo.CreateOfTB(handle, tb);
        // The copied head keeps every source head field except the number, delivery date and
        // remark, which are replaced.
        DataRow h = new DataRow();
        h.copyValues(head.current());
        h.setValue("TBNo_", newNo);
        h.setValue("OutDate_", receiveDate);
        h.setValue("Remark_", dataIn.head().getString("Remark_"));
        try (Transaction tx = new Transaction(handle)) {
            TranODTables.insert(handle, "OrdH", TranODTables.columns(handle, "OrdH"), h);
            int newIt = 0;
            for (int it : its) {
                newIt++;
                ParamQuery.exec(handle, "update OrdB set TBNo_=?,It_=?,OutDate_=? where CorpNo_=? and TBNo_=? and It_=?", newNo,
                        newIt, receiveDate, corpNo, tbNo, it);
            }
            tx.commit();
        }
        dataOut.head().setValue("TBNo_", newNo);
        return dataOut.setOk();
    }

    /** 合并：所选生产订单明细（TBNo_、It_）中同一订单、同一商品者合并为其第一笔，数量相加；返回合并过的单号 */
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        String corpNo = handle.getCorpNo();
        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        for (DataRow row : dataIn) {
            // Each selected line is reloaded. A missing line, or one with InNum_ above 0, stops
            // the method before any change.
            DataSet ds = ParamQuery.open(handle, "select TBNo_,It_,PartCode_,Num_,MakeNum_,InNum_,Final_ from OrdB"
                    + " where CorpNo_=? and TBNo_=? and It_=?", corpNo, row.getString("TBNo_"), row.getInt("It_"));
            if (ds.eof())
                throw new DataValidateException(String.format("订单 %s 序 %s 不存在！", row.getString("TBNo_"), row.getString("It_")));
            DataValidateException.stopRun(String.format("订单 %s 序 %s 已有入库，不允许合并！", row.getString("TBNo_"),
                    row.getString("It_")), ds.getDouble("InNum_") > 0);
            // The key joins the order number and part code with a backtick, so lines merge only
            // within the same order and part. LinkedHashMap keeps the lines in first-seen order,
            // which makes the first selected line the one that survives.
            groups.computeIfAbsent(ds.getString("TBNo_") + "`" + ds.getString("PartCode_"), k -> new ArrayList<>())
                    .add(ds.current());
        }
        DataSet dataOut = new DataSet();
        for (List<DataRow> lines : groups.values()) {
            // A group with a single line needs no merge.
            if (lines.size() < 2)
                continue;
            DataRow first = lines.get(0);
            double num = 0, makeNum = 0;
            for (DataRow line : lines) {
                num += line.getDouble("Num_");
                makeNum += line.getDouble("MakeNum_");
            }
            // Each group commits in its own transaction, so groups already merged stay merged even
            // if a later group fails.
            try (Transaction tx = new Transaction(handle)) {
                for (DataRow line : lines.subList(1, lines.size()))
                    ParamQuery.exec(handle, "delete from OrdB where CorpNo_=? and TBNo_=? and It_=?", corpNo,
                            line.getString("TBNo_"), line.getInt("It_"));
                ParamQuery.exec(handle, "update OrdB set Num_=?,MakeNum_=? where CorpNo_=? and TBNo_=? and It_=?", num, makeNum,
                        corpNo, first.getString("TBNo_"), first.getInt("It_"));
                tx.commit();
            }
            // Each order number is reported once, even when several of its parts were merged.
            if (!dataOut.locate("TBNo_", first.getString("TBNo_")))
                dataOut.append().setValue("TBNo_", first.getString("TBNo_"));
        }
        // If no group had two or more lines, nothing was merged and the method ends with an error.
        DataValidateException.stopRun("所选明细中没有同一订单、同一商品的明细可合并！", dataOut.size() == 0);
        return dataOut.setOk();
    }

    /**
     * 选择商品：按商品编号 Code_ 取商品资料（PartCode_ 同 Code_）及其库存 Stock_，CWCode_ 为帐套默认仓别；
     * 商品不存在时失败
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws DataQueryException {
        String code = headIn.getString("Code_");
        // Unit1_ falls back to Unit_ when it is empty or null, and Rate1_ falls back to 1.
        // UPControl_ and Stock_ fall back to 0, and InNum_ is always 0.
        DataSet dataOut = ParamQuery.open(handle, "select p.Code_,p.Code_ as PartCode_,p.Desc_,p.Spec_,p.Unit_,"
                + "coalesce(nullif(p.Unit1_,''),p.Unit_) as Unit1_,coalesce(p.Rate1_,1) as Rate1_,"
                + "coalesce(p.UPControl_,0) as UPControl_,0 as InNum_,coalesce(s.Stock_,0) as Stock_ from PartInfo p "
                + "left join PartStock s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_ where p.CorpNo_=? and p.Code_=?",
                handle.getCorpNo(), code);
        if (dataOut.eof())
            throw new DataQueryException("商品编号 %s 不存在", code);
        // The default warehouse is set on the current row of the result.
        dataOut.setValue("CWCode_", DefaultCWCode.getString(handle));
        return dataOut.setOk();
    }

    /** 删除草稿单据的一笔明细 */
    public boolean deleteBody() throws WorkingException {
        String tbNo = dataIn().head().getString("TBNo_");
        int it = dataIn().head().getInt("It_");
        DataSet head = ParamQuery.open(this, "select Status_ from OrdH where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        if (head.eof())
            throw new WorkingException(String.format("找不到单据 %s", tbNo));
        // Only a draft (Status_ 0) may lose lines. A delete count of zero means the line was not
        // there.
        if (head.getInt("Status_") != 0)
            throw new WorkingException("单据已生效或作废，不允许删除明细！");
        if (ParamQuery.exec(this, "delete from OrdB where CorpNo_=? and TBNo_=? and It_=?", getCorpNo(), tbNo, it) == 0)
            throw new WorkingException(String.format("找不到序号为 %s 的记录", it));
        return true;
    }

    /** 以商品资料更新单据明细的品名规格 */
    public boolean updateDescSpec() throws WorkingException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet head = ParamQuery.open(this, "select Status_ from OrdH where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        if (head.eof())
            throw new WorkingException(String.format("找不到单据 %s", tbNo));
        // The inner join leaves lines unchanged when their part has no PartInfo row. The order's
        // status is not checked here, only that the order exists.
        ParamQuery.exec(this, "update OrdB b inner join PartInfo pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_"
                + " set b.Desc_=pi.Desc_,b.Spec_=pi.Spec_ where b.CorpNo_=? and b.TBNo_=?", getCorpNo(), tbNo);
        return true;
    }

    /** 分单：生产订单第 2 笔起的每笔明细各自转为一张新的生产订单（草稿） */
    public boolean splitMK() throws WorkingException {
        String tbNo = dataIn().head().getString("TBNo_");
        // The order is read by calling this service's download through LocalService, which returns
        // the head and lines in one set.
        LocalService svr = new LocalService(this, "TAppTranOD.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec())
            throw new WorkingException(svr.message());
        DataSet order = svr.dataOut();
        if (order.head().getInt("Status_") != 0)
            throw new WorkingException("只有草稿状态的生产订单才能分单！");
        if (order.size() < 2)
            throw new WorkingException("生产订单只有一笔明细，不需要分单！");
        try (Transaction tx = new Transaction(this)) {
            for (int i = 2; i <= order.size(); i++) {
                order.setRecNo(i);
                DataSet part = new DataSet();
                part.head().copyValues(order.head(), "CusCode_", "RecCode_", "DeptCode_", "SalesCode_", "WHCode_",
                        "OutDate_", "ManageNo_", "Remark_");
                part.append().copyRecord(order.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "MakeNum_",
                        "OutDate_", "Remark_", "CusPurNo_", "CusPurIt_");
                LocalService append = new LocalService(this, "TAppTranMK_append");
                append.dataIn().head().copyValues(part.head());
                append.dataIn().appendDataSet(part);
                if (!append.exec())
                    throw new WorkingException(append.message());
                ParamQuery.exec(this, "delete from OrdB where CorpNo_=? and TBNo_=? and It_=?", getCorpNo(), tbNo,
                        order.getInt("It_"));
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 生产通知单资料：单头与明细；IsMaterial 时为各明细的一阶用料（BOMB / BOML1），AssNum_ 为单位用量，
     * TotalAssNum_ 为生产数量所需用量
     */
    public boolean getPTNoticeData() throws DataValidateException {
        // Reuses download, which fills dataOut, and returns false when download fails.
        if (!download())
            return false;
        // The downloaded output is copied aside and then cleared, so the head can be rebuilt with
        // print fields and the lines replaced.
        DataSet order = new DataSet();
        order.head().copyValues(dataOut().head());
        order.appendDataSet(dataOut());
        dataOut().clear();
        DataRow head = dataOut().head();
        head.copyValues(order.head());
        // CorpName_ receives the company code, and both print-user keys receive the session user
        // name.
        head.setValue("CorpName_", getCorpNo());
        head.setValue("PrintUser", getSession().getUserName());
        head.setValue("PrintUser_", getSession().getUserName());
        // Without IsMaterial, the order lines are returned unchanged.
        if (!dataIn().head().getBoolean("IsMaterial")) {
            dataOut().appendDataSet(order);
            return true;
        }
        for (DataRow row : order) {
            // Only BOM rows with Final_ 1 are listed. A part without such rows adds nothing, so
            // its order line does not appear in the output.
            DataSet bom = ParamQuery.open(this, "select l.PartCode_,l.AssNum_,l.BaseNum_,pi.Desc_ as L1Desc,pi.Spec_ as L1Spec"
                    + " from BOMB a inner join BOML1 l on l.CorpNo_=a.CorpNo_ and l.TBNo_=a.TBNo_"
                    + " left join PartInfo pi on pi.CorpNo_=l.CorpNo_ and pi.Code_=l.PartCode_"
                    + " where a.CorpNo_=? and a.PartCode_=? and l.Final_=1 order by l.It_", getCorpNo(), row.getString("PartCode_"));
            for (DataRow item : bom) {
                // The usage per unit is AssNum_ divided by BaseNum_, with a base of 0 treated as
                // 1. For example, AssNum_ 3 and BaseNum_ 2 give 1.5, and with MakeNum_ 10 the
                // TotalAssNum_ is 15, both rounded by Utils.roundTo.
                double assNum = item.getDouble("AssNum_") / (item.getDouble("BaseNum_") == 0 ? 1 : item.getDouble("BaseNum_"));
                dataOut().append();
                // TBNo_ here is the source order number from CusPurNo_. The production order
                // itself goes to MKNo_ and MKIt_.
                dataOut().setValue("TBNo_", row.getString("CusPurNo_"));
                dataOut().setValue("MKNo_", row.getString("TBNo_"));
                dataOut().setValue("MKIt_", row.getInt("It_"));
                dataOut().setValue("Desc_", row.getString("Desc_"));
                dataOut().setValue("Spec_", row.getString("Spec_"));
                dataOut().setValue("Num_", row.getDouble("MakeNum_"));
                dataOut().setValue("Remark_", row.getString("Remark_"));
                dataOut().setValue("L1Desc", item.getString("L1Desc"));
                dataOut().setValue("L1Spec", item.getString("L1Spec"));
                dataOut().setValue("AssNum_", Utils.roundTo(assNum, -4));
                dataOut().setValue("TotalAssNum_", Utils.roundTo(assNum * row.getDouble("MakeNum_"), -4));
            }
        }
        return true;
    }

    /** 订单转送货单：读取订单 TBNo_ 的单头资料 */
    public boolean ODCopyToBC_1() {
        String tbNo = dataIn().head().getString("TBNo_");
        // Only the head is returned, and a missing order fails with a message.
        DataSet ds = ParamQuery.open(this, "select * from OrdH where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        if (ds.eof())
            return fail(String.format("订单 %s 不存在", tbNo));
        dataOut().head().copyValues(ds.current());
        return true;
    }
}
