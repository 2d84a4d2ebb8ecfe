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
 * 订单（OrdH 单头、OrdB 单身；OD 销售订单、MK 生产订单）：查询、载入、状态变更，生产计划所用的订单明细、派工明细查询、
 * 变更生产部门、订单明细的拆分（按交期拆出新订单，或转委外采购 PurH/PurB，单别 DB）与合并、申请自动MRP，
 * 销售订单选择商品与订单转送货单
 */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {

    /**
     * 订单查询：销售订单（TB_=OD，或指定单别 TB_），可按日期区间、状态、排产/采购/派工/完工状态、出货进度（3 为未出货完成）、
     * 客户、单号、部门、管理编号、关键字（SearchText_ 或 searchText）查询
     */
    public DataSet search_od(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select h.*,c.ShortName_ as CusName,d.Name_ as DeptName from OrdH h "
                + "left join CusInfo c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ "
                + "left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_ where h.CorpNo_=? and h.TB_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        params.add(headIn.hasValue("TB_") ? headIn.getString("TB_") : TBType.OD.name());
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            sql.append(" and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").toString());
            params.add(headIn.getFastDate("TBDate_To").toString());
        } else if (headIn.hasValue("TBDate_From")) {
            sql.append(" and h.TBDate_>=?");
            params.add(headIn.getFastDate("TBDate_From").toString());
        }
        // 出货进度 3 为未出货完成：等待出货（0）或部分出货（1）
        if (headIn.hasValue("Process_") && headIn.getInt("Process_") == 3)
            sql.append(" and h.Process_<2");
        else if (headIn.hasValue("Process_")) {
            sql.append(" and h.Process_=?");
            params.add(headIn.getInt("Process_"));
        }
        for (String field : new String[] { "Status_", "ToMK_", "ToDA_", "ToWK_", "MKFinish_" }) {
            if (headIn.hasValue(field)) {
                sql.append(" and h.").append(field).append("=?");
                params.add(headIn.getInt(field));
            }
        }
        for (String field : new String[] { "CusCode_", "TBNo_", "DeptCode_" }) {
            if (headIn.hasValue(field)) {
                sql.append(" and h.").append(field).append("=?");
                params.add(headIn.getString(field));
            }
        }
        if (headIn.hasValue("ManageNo_")) {
            sql.append(" and h.ManageNo_ like ?");
            params.add("%" + headIn.getString("ManageNo_") + "%");
        }
        String searchText = headIn.hasValue("SearchText_") ? headIn.getString("SearchText_") : headIn.getString("searchText");
        if (!"".equals(searchText)) {
            sql.append(" and (h.TBNo_ like ? or h.ManageNo_ like ? or h.Remark_ like ? or c.ShortName_ like ?)");
            for (int i = 0; i < 4; i++)
                params.add("%" + searchText + "%");
        }
        sql.append(" order by h.TBDate_ desc,h.TBNo_ desc limit ?");
        params.add(headIn.hasValue("MaxRecord_") && headIn.getInt("MaxRecord_") > 0 ? headIn.getInt("MaxRecord_") : 500);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }

    /**
     * 订单的生产计划明细：单身（可指定 It_）及其商品、库存与需求（ReqNum_）；生产数量 MakeNum_ 未指定时取订单数量。
     * 单头带订单单头、管理编号与生产部门
     */
    public DataSet search_ODPlan(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select h.*,d.Name_ as DeptName_ from OrdH h "
                + "left join dept d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_ where h.CorpNo_=? and h.TBNo_=?",
                handle.getCorpNo(), tbNo);
        DataValidateException.stopRun(String.format("订单 %s 不存在！", tbNo), head.eof());
        // MakeNum_ 在 b.* 之后，取代订单的原值
        StringBuilder sql = new StringBuilder("select b.*,p.Class1_,p.PartSource_,p.SupCode_,ps.Stock_,"
                + "greatest(b.Num_-b.OutNum_-ifnull(ps.Stock_,0),0) as ReqNum_,"
                + "case when b.MakeNum_=0 then b.Num_ else b.MakeNum_ end as MakeNum_ from OrdB b "
                + "left join PartInfo p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_ "
                + "left join PartStock ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ where b.CorpNo_=? and b.TBNo_=?");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), tbNo));
        if (headIn.hasValue("It_")) {
            sql.append(" and b.It_=?");
            params.add(headIn.getInt("It_"));
        }
        DataSet dataOut = ParamQuery.open(handle, sql.append(" order by b.It_").toString(), params.toArray());
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }

    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select * from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = ParamQuery.open(handle, "select * from OrdB where CorpNo_=? and TBNo_=? order by It_",
                handle.getCorpNo(), tbNo);
        dataOut.head().copyValues(head.current());
        return dataOut.setState(1);
    }

    /** 状态：1 生效、0 撤销（回到草稿）、-1 作废（仅草稿） */
    public DataSet update_status(IHandle handle, DataRow headIn) throws TBNoNotFindException, WorkingException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        DataSet head = ParamQuery.open(handle, "select UID_,Status_ from OrdH where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        int current = head.getInt("Status_");
        if (current == status)
            throw new WorkingException(String.format("订单 %s 已是此状态，不需要重复操作！", tbNo));
        if (current == -1)
            throw new WorkingException(String.format("订单 %s 已作废，不允许变更状态！", tbNo));
        if (status == -1 && current == 1)
            throw new WorkingException("您不可以直接作废已生效的单据！");
        ParamQuery.exec(handle, "update OrdH set Status_=?,Final_=?,UpdateUser_=?,UpdateDate_=? where UID_=?", status,
                status == 1, handle.getUserCode(), new Datetime().toString(), head.getInt("UID_"));
        ParamQuery.exec(handle, "update OrdB set Final_=? where CorpNo_=? and TBNo_=?", status == 1, handle.getCorpNo(), tbNo);
        return new DataSet().setState(1);
    }

    /** 派工明细查询：派工单（WorkPlan）及其订单明细，可按订单/派工日期、单号、部门、客户、管理编号、领料状态、制单人、商品类别、关键字查询 */
    public DataSet searchWorkDetail(IHandle handle, DataRow headIn) {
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
        if (headIn.getInt("MaxRecord_") > 0)
            sql.append(" limit ").append(headIn.getInt("MaxRecord_"));
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }

    /** 变更订单的生产部门：单头 DeptCode_，单身为订单号 */
    public DataSet updateDept(IHandle handle, DataSet dataIn) throws DataValidateException {
        String deptCode = dataIn.head().getString("DeptCode_");
        DataValidateException.stopRun("生产部门不允许为空！", Utils.isEmpty(deptCode));
        DataValidateException.stopRun(String.format("部门 %s 不存在！", deptCode),
                ParamQuery.open(handle, "select Code_ from dept where CorpNo_=? and Code_=?", handle.getCorpNo(), deptCode).eof());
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
        if (dataIn.head().getBoolean("isDB"))
            return splitToDB(handle, dataIn);
        return splitByDate(handle, dataIn);
    }

    /**
     * 订单明细（单头 TBNo_，单身 It_）转给委外厂商（SupCode_）加工：所选单身的生产数量（未指定时取订单数量）生成一张
     * 委外采购单（PurH/PurB，单别 DB）。订单未拆单，故返回单头 TBNo_ 为空，PurNo_ 为所生成的单号；单身一笔为其单号 DBNo_
     */
    private DataSet splitToDB(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, SupNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        if (ParamQuery.open(handle, "select UID_ from SupInfo where CorpNo_=? and Code_=?", handle.getCorpNo(), supCode).eof())
            throw new SupNotFindException(supCode);
        DataSet head = ParamQuery.open(handle, "select * from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataValidateException.stopRun("请选择要委外的订单明细！", dataIn.eof());
        TBType tb = TBType.DB;
        String purNo = BuildTBNo.CreateOfTB(handle, tb);
        try (Transaction tx = new Transaction(handle)) {
            DataRow h = DataRow.of("CorpNo_", handle.getCorpNo(), "TB_", tb.name(), "TBNo_", purNo, "TBDate_",
                    new FastDate(), "SupCode_", supCode, "DeptCode_", head.getString("DeptCode_"), "ManageNo_",
                    head.getString("ManageNo_"), "WHCode_", head.getString("WHCode_"), "MakeNo_", tbNo, "Status_", 0,
                    "Final_", false, "AppUser_", handle.getUserCode(), "AppDate_", new Datetime());
            double amount = 0;
            int it = 0;
            for (DataRow row : dataIn.records()) {
                DataSet line = ParamQuery.open(handle, "select * from OrdB where CorpNo_=? and TBNo_=? and It_=?",
                        handle.getCorpNo(), tbNo, row.getInt("It_"));
                DataValidateException.stopRun(String.format("订单 %s 序 %s 不存在！", tbNo, row.getString("It_")), line.eof());
                double num = line.getDouble("MakeNum_") == 0 ? line.getDouble("Num_") : line.getDouble("MakeNum_");
                RowInsert.insert(handle, "PurB", DataRow.of("CorpNo_", handle.getCorpNo(), "TBNo_", purNo, "It_", ++it,
                        "PartCode_", line.getString("PartCode_"), "Desc_", line.getString("Desc_"), "Spec_",
                        line.getString("Spec_"), "Unit_", line.getString("Unit_"), "Num_", num, "OrdNo_", tbNo, "OrdIt_",
                        line.getInt("It_"), "CWCode_", line.getString("CWCode_"), "Final_", false));
            }
            h.setValue("TOriAmount_", amount);
            RowInsert.insert(handle, "PurH", h);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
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
        if (its.size() == body.size()) {
            ParamQuery.exec(handle, "update OrdH set OutDate_=? where CorpNo_=? and TBNo_=?", receiveDate, corpNo, tbNo);
            for (int it : its)
                ParamQuery.exec(handle, "update OrdB set OutDate_=? where CorpNo_=? and TBNo_=? and It_=?", receiveDate,
                        corpNo, tbNo, it);
            dataOut.head().setValue("TBNo_", "");
            return dataOut.setOk();
        }
        TBType tb = TBType.of(tbNo.substring(0, 2));
        String newNo = BuildTBNo.CreateOfTB(handle, tb);
        DataRow h = new DataRow();
        h.copyValues(head.current());
        h.setValue("TBNo_", newNo);
        h.setValue("OutDate_", receiveDate);
        h.setValue("Remark_", dataIn.head().getString("Remark_"));
        TranODTables.insert(handle, "OrdH", TranODTables.columns(handle, "OrdH"), h);
        int newIt = 0;
        for (int it : its) {
            newIt++;
            ParamQuery.exec(handle, "update OrdB set TBNo_=?,It_=?,OutDate_=? where CorpNo_=? and TBNo_=? and It_=?", newNo,
                    newIt, receiveDate, corpNo, tbNo, it);
        }
        dataOut.head().setValue("TBNo_", newNo);
        return dataOut.setOk();
    }

    /** 合并：所选生产订单明细（TBNo_、It_）中同一订单、同一商品者合并为其第一笔，数量相加；返回合并过的单号 */
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        String corpNo = handle.getCorpNo();
        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        for (DataRow row : dataIn) {
            DataSet ds = ParamQuery.open(handle, "select TBNo_,It_,PartCode_,Num_,MakeNum_,InNum_,Final_ from OrdB"
                    + " where CorpNo_=? and TBNo_=? and It_=?", corpNo, row.getString("TBNo_"), row.getInt("It_"));
            if (ds.eof())
                throw new DataValidateException(String.format("订单 %s 序 %s 不存在！", row.getString("TBNo_"), row.getString("It_")));
            DataValidateException.stopRun(String.format("订单 %s 序 %s 已有入库，不允许合并！", row.getString("TBNo_"),
                    row.getString("It_")), ds.getDouble("InNum_") > 0);
            groups.computeIfAbsent(ds.getString("TBNo_") + "`" + ds.getString("PartCode_"), k -> new ArrayList<>())
                    .add(ds.current());
        }
        DataSet dataOut = new DataSet();
        for (List<DataRow> lines : groups.values()) {
            if (lines.size() < 2)
                continue;
            DataRow first = lines.get(0);
            double num = 0, makeNum = 0;
            for (DataRow line : lines) {
                num += line.getDouble("Num_");
                makeNum += line.getDouble("MakeNum_");
            }
            for (DataRow line : lines.subList(1, lines.size()))
                ParamQuery.exec(handle, "delete from OrdB where CorpNo_=? and TBNo_=? and It_=?", corpNo,
                        line.getString("TBNo_"), line.getInt("It_"));
            ParamQuery.exec(handle, "update OrdB set Num_=?,MakeNum_=? where CorpNo_=? and TBNo_=? and It_=?", num, makeNum,
                    corpNo, first.getString("TBNo_"), first.getInt("It_"));
            if (!dataOut.locate("TBNo_", first.getString("TBNo_")))
                dataOut.append().setValue("TBNo_", first.getString("TBNo_"));
        }
        DataValidateException.stopRun("所选明细中没有同一订单、同一商品的明细可合并！", dataOut.size() == 0);
        return dataOut.setOk();
    }

    /**
     * 销售订单选择商品：商品资料（Code_）及其库存（Stock_）、默认仓别（CWCode_）
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws DataQueryException {
        String code = headIn.getString("Code_");
        DataSet dataOut = ParamQuery.open(handle, "select p.Code_,p.Desc_,p.Spec_,p.Unit_,p.Unit_ as Unit1_,1 as Rate1_,"
                + "0 as UPControl_,0 as InNum_,coalesce(s.Stock_,0) as Stock_ from PartInfo p left join PartStock s "
                + "on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_ where p.CorpNo_=? and p.Code_=?", handle.getCorpNo(), code);
        if (dataOut.eof())
            throw new DataQueryException("商品编号 %s 不存在", code);
        dataOut.setValue("CWCode_", DefaultCWCode.getString(handle));
        return dataOut.setOk();
    }

    /** 订单转送货单：读取订单 TBNo_ 的单头资料 */
    public boolean ODCopyToBC_1() {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet ds = ParamQuery.open(this, "select * from OrdH where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        if (ds.eof())
            return fail(String.format("订单 %s 不存在", tbNo));
        dataOut().head().copyValues(ds.current());
        return true;
    }
}
