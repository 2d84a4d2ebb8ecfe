package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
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
 * 订单（OrdH 单头、OrdB 单身；OD 销售订单、MK 生产订单）：查询、载入、状态变更，订单明细的拆分（按交期拆出新订单，
 * 或转委外采购 PurH/PurB，单别 DB）与合并，销售订单选择商品与订单转送货单
 */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {

    /** 订单查询：日期区间、状态、排产/采购状态、出货进度、客户、单号、管理编号、关键字 */
    public DataSet search_od(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select h.*,c.ShortName_ as CusName from OrdH h left join CusInfo c "
                + "on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_ where h.CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            sql.append(" and h.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").toString());
            params.add(headIn.getFastDate("TBDate_To").toString());
        }
        for (String field : new String[]{"Status_", "ToMK_", "ToDA_", "Process_"}) {
            if (headIn.hasValue(field)) {
                sql.append(" and h.").append(field).append("=?");
                params.add(headIn.getInt(field));
            }
        }
        for (String field : new String[]{"CusCode_", "TBNo_"}) {
            if (headIn.hasValue(field)) {
                sql.append(" and h.").append(field).append("=?");
                params.add(headIn.getString(field));
            }
        }
        if (headIn.hasValue("ManageNo_")) {
            sql.append(" and h.ManageNo_ like ?");
            params.add("%" + headIn.getString("ManageNo_") + "%");
        }
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (h.TBNo_ like ? or h.ManageNo_ like ? or h.Remark_ like ? or c.ShortName_ like ?)");
            for (int i = 0; i < 4; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        sql.append(" order by h.TBDate_ desc,h.TBNo_ desc limit ?");
        params.add(headIn.hasValue("MaxRecord_") && headIn.getInt("MaxRecord_") > 0 ? headIn.getInt("MaxRecord_") : 500);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    /** 订单的生产明细：单序、料号、品名规格、单位与生产数量（未指定生产数量时取订单数量） */
    public DataSet search_ODPlan(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        if (ParamQuery.open(handle, "select UID_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo).eof())
            throw new TBNoNotFindException(tbNo);
        return ParamQuery.open(handle, "select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,case when MakeNum_=0 then Num_ "
                + "else MakeNum_ end as MakeNum_ from OrdB where CorpNo_=? and TBNo_=? order by It_", handle.getCorpNo(), tbNo)
                .setState(1);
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
     * 订单明细（单头 TBNo_，单身 It_）转给委外厂商（SupCode_）加工：生成一张委外采购单（DB），返回其单号 DBNo_；
     * 订单未拆单，故单头 TBNo_ 为空
     */
    private DataSet splitToDB(IHandle handle, DataSet dataIn)
            throws TBNoNotFindException, SupNotFindException, DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        String supCode = dataIn.head().getString("SupCode_");
        if (ParamQuery.open(handle, "select UID_ from SupInfo where CorpNo_=? and Code_=?", handle.getCorpNo(), supCode).eof())
            throw new SupNotFindException(supCode);
        DataSet head = ParamQuery.open(handle, "select * from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataValidateException.stopRun("请选择要委外的订单明细！", dataIn.eof());
        String dbNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
        try (Transaction tx = new Transaction(handle)) {
            DataRow h = DataRow.of("CorpNo_", handle.getCorpNo(), "TB_", TBType.DB.name(), "TBNo_", dbNo, "TBDate_",
                    new FastDate(), "SupCode_", supCode, "ManageNo_", head.getString("ManageNo_"), "WHCode_",
                    head.getString("WHCode_"), "MakeNo_", tbNo, "Status_", 0, "AppUser_", handle.getUserCode(), "AppDate_",
                    new Datetime());
            double amount = 0;
            int it = 0;
            for (DataRow row : dataIn) {
                DataSet line = ParamQuery.open(handle, "select * from OrdB where CorpNo_=? and TBNo_=? and It_=?",
                        handle.getCorpNo(), tbNo, row.getInt("It_"));
                if (line.eof())
                    continue;
                double num = line.getDouble("MakeNum_") == 0 ? line.getDouble("Num_") : line.getDouble("MakeNum_");
                RowInsert.insert(handle, "PurB", DataRow.of("CorpNo_", handle.getCorpNo(), "TBNo_", dbNo, "It_", ++it,
                        "PartCode_", line.getString("PartCode_"), "Desc_", line.getString("Desc_"), "Spec_",
                        line.getString("Spec_"), "Unit_", line.getString("Unit_"), "Num_", num, "OrdNo_", tbNo, "OrdIt_",
                        line.getInt("It_"), "CWCode_", line.getString("CWCode_")));
            }
            DataValidateException.stopRun("订单明细不存在！", it == 0);
            h.setValue("TOriAmount_", amount);
            RowInsert.insert(handle, "PurH", h);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", "");
        dataOut.append().setValue("DBNo_", dbNo);
        return dataOut.setState(1);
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
