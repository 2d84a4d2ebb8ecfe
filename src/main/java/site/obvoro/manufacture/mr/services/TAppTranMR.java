/*
 * Maintains material-preparation analysis documents, made of a TranMRH head and TranMRB lines,
 * where each line is one work order with its product, quantity and department. Edits to the head
 * or lines go through openDraft, which allows them only while Status_ is 0. Confirming (status 1)
 * runs every line through materials in It_ order with one shared stock map, so earlier lines use
 * up stock before later ones, and stores PreparaStatus_ 1 or 2 per line. detail replays the same
 * allocation for display, and going back to status 0 resets the line flags.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * 备料分析（TranMRH 单头、TranMRB 单身）：单身为派工单，生效时按派工单产品的 BOM 逐一检查材料库存，
 * 依单序先后扣减，全部足够记为可备料（1），否则记为欠料（2）
 */
@Component
public class TAppTranMR implements IService {

    /**
     * Builds a parameterised head query from optional filters, all bound as parameters. TBNo_
     * matches as a substring, and the two dates are inclusive bounds on TBDate_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select * from TranMRH where CorpNo_=?");
        java.util.List<Object> params = new java.util.ArrayList<>();
        params.add(handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            sql.append(" and TBNo_ like ?");
            params.add("%" + headIn.getString("TBNo_") + "%");
        }
        if (headIn.hasValue("DateFrom")) {
            sql.append(" and TBDate_>=?");
            params.add(headIn.getFastDate("DateFrom").toString());
        }
        if (headIn.hasValue("DateTo")) {
            sql.append(" and TBDate_<=?");
            params.add(headIn.getFastDate("DateTo").toString());
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 filters on that exact status; -2 or lower selects every document
            // whose Status_ is above -1.
            if (headIn.getInt("Status_") > -2) {
                sql.append(" and Status_=?");
                params.add(headIn.getInt("Status_"));
            } else {
                sql.append(" and Status_>-1");
            }
        }
        sql.append(" order by TBDate_ desc,TBNo_ desc limit ?");
        // At most MaxRecord_ rows are returned, or 500 when it is absent, sorted newest date first
        // and then by descending number.
        params.add(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    /**
     * Creates a draft head with a new MR number and today's date, recording the caller as both
     * creator and last updater; the output head carries only the new TBNo_.
     */
    public DataSet appendH(IHandle handle, DataRow headIn) {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.MR);
        ParamQuery.exec(handle, "insert into TranMRH (CorpNo_,TB_,TBNo_,TBDate_,Remark_,Status_,UpdateUser_,UpdateDate_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,0,?,?,?,?)", handle.getCorpNo(), TBType.MR.name(), tbNo,
                new FastDate().toString(), headIn.getString("Remark_"), handle.getUserCode(), new Datetime().toString(),
                handle.getUserCode(), new Datetime().toString());
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /**
     * Returns the lines ordered by It_, with department name and part description and
     * specification joined. The head row is copied into the output head, together with the display
     * names of the last updater and the creator.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select * from TranMRH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = ParamQuery.open(handle, "select b.*,d.Name_ as DeptName,pi.Desc_,pi.Spec_ from TranMRB b "
                + "left join dept d on d.CorpNo_=b.CorpNo_ and d.Code_=b.DeptCode_ "
                + "left join PartInfo pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ "
                + "where b.CorpNo_=? and b.TBNo_=? order by b.It_", handle.getCorpNo(), tbNo);
        dataOut.head().copyValues(head.current());
        dataOut.head().setValue("UpdateName", UserList.getName(head.getString("UpdateUser_")));
        dataOut.head().setValue("AppName", UserList.getName(head.getString("AppUser_")));
        return dataOut.setState(1);
    }

    /**
     * Only a draft head can change. A missing TBDate_ keeps the stored date, but Remark_ is always
     * written from the input, and the update is keyed by the head's UID_.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException, TBNoNotFindException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        DataSet head = openDraft(handle, tbNo);
        ParamQuery.exec(handle, "update TranMRH set TBDate_=?,Remark_=?,UpdateUser_=?,UpdateDate_=? where UID_=?",
                headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_").toString() : head.getString("TBDate_"),
                headIn.getString("Remark_"), handle.getUserCode(), new Datetime().toString(), head.getInt("UID_"));
        return new DataSet().setState(1);
    }

    /** 加入派工单（WKNo_），已在单身的派工单不重复加入 */
    public DataSet appendB(IHandle handle, DataSet dataIn) throws WorkingException, TBNoNotFindException, DataValidateException {
        // The document number is read from the first input row, and the head must exist and be a
        // draft before anything is inserted.
        dataIn.first();
        String tbNo = dataIn.getString("TBNo_");
        openDraft(handle, tbNo);
        // Rows are inserted inside one transaction, and commit is reached only after every row has
        // passed; rows with an empty WKNo_ are skipped.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                String wkNo = row.getString("WKNo_");
                if ("".equals(wkNo))
                    continue;
                // The product code comes from the sales order line that the work order points to
                // through OrdNo_ and OrdIt_, while quantity, dates and department come from the
                // work order itself.
                DataSet wk = ParamQuery.open(handle, "select w.*,b.PartCode_ from WorkPlan w left join OrdB b on b.CorpNo_=w.CorpNo_ "
                        + "and b.TBNo_=w.OrdNo_ and b.It_=w.OrdIt_ where w.CorpNo_=? and w.TBNo_=?", handle.getCorpNo(), wkNo);
                DataValidateException.stopRun(String.format("派工单 %s 不存在！", wkNo), wk.eof());
                if (!ParamQuery.open(handle, "select UID_ from TranMRB where CorpNo_=? and TBNo_=? and WorkNo_=?",
                        handle.getCorpNo(), tbNo, wkNo).eof())
                    continue;
                DataSet max = ParamQuery.open(handle, "select ifnull(max(It_),0) as It_ from TranMRB where CorpNo_=? and TBNo_=?",
                        handle.getCorpNo(), tbNo);
                ParamQuery.exec(handle, "insert into TranMRB (CorpNo_,TBNo_,It_,WorkNo_,PartCode_,Num_,TBDate_,MakeDate_,DeptCode_,"
                        + "PrintTimes_,PreparaStatus_) values (?,?,?,?,?,?,?,?,?,0,0)", handle.getCorpNo(), tbNo,
                        max.getInt("It_") + 1, wkNo, wk.getString("PartCode_"), wk.getDouble("Num_"),
                        wk.getString("TBDate_").isEmpty() ? null : wk.getString("TBDate_"),
                        wk.getString("MakeDate_").isEmpty() ? null : wk.getString("MakeDate_"), wk.getString("DeptCode_"));
            }
            tx.commit();
        }
        // Returns every line of the document after the inserts, not only the new ones.
        return ParamQuery.open(handle, "select * from TranMRB where CorpNo_=? and TBNo_=? order by It_", handle.getCorpNo(), tbNo)
                .setState(1);
    }

    /** 删除单身：第一笔为单号，其后为要删除的单序 */
    public DataSet delete(IHandle handle, DataSet dataIn) throws WorkingException, TBNoNotFindException {
        // The loop also covers the first row, so an It_ on that row is deleted as well. Rows
        // without It_ are ignored, and the remaining lines keep their numbers, so appendB
        // continues after the highest remaining It_.
        dataIn.first();
        String tbNo = dataIn.getString("TBNo_");
        openDraft(handle, tbNo);
        for (DataRow row : dataIn) {
            if (row.hasValue("It_"))
                ParamQuery.exec(handle, "delete from TranMRB where CorpNo_=? and TBNo_=? and It_=?", handle.getCorpNo(), tbNo,
                        row.getInt("It_"));
        }
        return new DataSet().setState(1);
    }

    /**
     * Changes the head status after three checks: no repeated change, no change once Status_ is
     * -1, and -1 only from draft 0. So a confirmed document must go back to 0 before it can be set
     * to -1.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws WorkingException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        DataSet head = ParamQuery.open(handle, "select * from TranMRH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        int current = head.getInt("Status_");
        if (current == status)
            throw new WorkingException("单据已是此状态，不需要重复操作！");
        if (current == -1)
            throw new WorkingException("单据已作废，不允许再变更状态！");
        if (status == -1 && current != 0)
            throw new WorkingException("您不可以直接作废已生效的单据！");
        try (Transaction tx = new Transaction(handle)) {
            // Confirming needs at least one line. Lines are evaluated in It_ order against a stock
            // map shared across the whole document, so two work orders that need the same material
            // compete for it and the earlier line is served first.
            if (status == 1) {
                DataSet body = ParamQuery.open(handle, "select * from TranMRB where CorpNo_=? and TBNo_=? order by It_",
                        handle.getCorpNo(), tbNo);
                if (body.eof())
                    throw new WorkingException("单身记录为空，不允许确认单据！");
                Map<String, Double> stocks = new HashMap<>();
                for (DataRow line : body) {
                    boolean enough = true;
                    for (DataRow item : materials(handle, line, stocks))
                        enough = enough && item.getDouble("RemainNum_") >= 0;
                    ParamQuery.exec(handle, "update TranMRB set PreparaStatus_=? where UID_=?", enough ? 1 : 2, line.getInt("UID_"));
                }
            } else if (status == 0) {
                // Returning to draft resets PreparaStatus_ on every line to 0; any other target
                // status leaves the line flags as they are.
                ParamQuery.exec(handle, "update TranMRB set PreparaStatus_=0 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
            }
            // The head status is written in the same transaction as the line flags, after them.
            ParamQuery.exec(handle, "update TranMRH set Status_=?,UpdateUser_=?,UpdateDate_=? where UID_=?", status,
                    handle.getUserCode(), new Datetime().toString(), head.getInt("UID_"));
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /** 统计明细：各派工单的材料需求、库存供应与依序扣减后的剩余数量，以及已开的领料单 */
    public DataSet detail(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // Works for documents in any status, not only drafts, and recomputes from current stock
        // instead of reading the stored PreparaStatus_.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("备料分析单号不允许为空！", "".equals(tbNo));
        if (ParamQuery.open(handle, "select UID_ from TranMRH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo).eof())
            throw new TBNoNotFindException(tbNo);
        DataSet body = ParamQuery.open(handle, "select b.*,d.Name_ as DeptName from TranMRB b left join dept d on "
                + "d.CorpNo_=b.CorpNo_ and d.Code_=b.DeptCode_ where b.CorpNo_=? and b.TBNo_=? order by b.It_",
                handle.getCorpNo(), tbNo);
        DataSet dataOut = new DataSet();
        Map<String, Double> stocks = new HashMap<>();
        for (DataRow line : body) {
            // materials runs for every line before the WKNo_ and DeptCode_ filters, so the running
            // stock balance includes the consumption of earlier lines even when those lines are
            // left out of the result.
            DataSet items = materials(handle, line, stocks);
            if (headIn.hasValue("WKNo_") && !line.getString("WorkNo_").equals(headIn.getString("WKNo_")))
                continue;
            if (headIn.hasValue("DeptCode_") && !line.getString("DeptCode_").equals(headIn.getString("DeptCode_")))
                continue;
            dataOut.appendDataSet(items);
        }
        return dataOut.setState(1);
    }

    /**
     * Loads the head for tbNo and returns it only when Status_ is 0. A missing number raises
     * TBNoNotFindException, and any other status raises WorkingException.
     */
    private DataSet openDraft(IHandle handle, String tbNo) throws WorkingException, TBNoNotFindException {
        DataSet head = ParamQuery.open(handle, "select * from TranMRH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        if (head.getInt("Status_") != 0)
            throw new WorkingException("只有草稿状态的单据才允许修改！");
        return head;
    }

    /** 派工单产品的 BOM 材料需求；库存按先后扣减（stocks 记录扣减后的余额） */
    private DataSet materials(IHandle handle, DataRow line, Map<String, Double> stocks) {
        // Expands the line's product BOM for the line's Num_ and emits one row per material, with
        // stock before this line, this line's need and the balance after it.
        DataSet bom = PdmServices.SvrExportBOM.execute.callLocal(handle,
                DataRow.of("product", line.getString("PartCode_"), "makeNum", line.getDouble("Num_"))).dataOut();
        DataSet items = new DataSet();
        for (DataRow row : bom) {
            String partCode = row.getString("PartCode_");
            // The first time a material is seen its stock is fetched; after that the map holds the
            // balance left by earlier lines, which may be negative. Example: stock 10 with an
            // earlier need of 6 gives 4 for the next line.
            double stock = stocks.computeIfAbsent(partCode, code -> GetStockTotal.getStockNum(handle, handle.getCorpNo(), code));
            double need = row.getDouble("Num_");
            stocks.put(partCode, stock - need);
            DataSet part = ParamQuery.open(handle, "select Desc_,Spec_ from PartInfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), partCode);
            // The linked requisition is the BA-numbered TranC2B line for this work order and
            // material with the lowest UID_; when none exists, It_ is set empty.
            DataSet ba = ParamQuery.open(handle, "select TBNo_,It_ from TranC2B where CorpNo_=? and WKNo_=? and PartCode_=? "
                    + "and TBNo_ like 'BA%' order by UID_ limit 1", handle.getCorpNo(), line.getString("WorkNo_"), partCode);
            items.append();
            items.setValue("WorkNo_", line.getString("WorkNo_"));
            items.setValue("TBDate_", line.getString("TBDate_"));
            items.setValue("DeptCode_", line.getString("DeptCode_"));
            // DeptName is joined only by detail's query; the lines that update_status loads come
            // from TranMRB alone.
            items.setValue("DeptName", line.getString("DeptName"));
            items.setValue("PartCode_", partCode);
            items.setValue("Desc_", part.getString("Desc_"));
            items.setValue("Spec_", part.getString("Spec_"));
            items.setValue("BANo_", ba.getString("TBNo_"));
            items.setValue("It_", ba.eof() ? "" : ba.getString("It_"));
            items.setValue("StockNum_", stock);
            items.setValue("NeedNum_", need);
            items.setValue("RemainNum_", stock - need);
        }
        return items;
    }
}
