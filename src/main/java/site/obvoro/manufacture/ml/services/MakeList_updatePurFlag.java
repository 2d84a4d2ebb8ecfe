/*
 * Changes the purchase status (PurStatus_) of material rows in one production order, then sets the
 * order header's ToDA_ from the statuses that remain. It loads the OrdH header and all MakeListB
 * rows, then locates each input row by part code and item number. Only the moves 0→2, 2→0 and 1→0
 * are allowed. A 1→0 move also writes history and, while isCheck is true, runs checkManageNo,
 * which throws if purchase or picking documents reference the order. All edits share one
 * transaction, and a rejected row returns a message before commit.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import site.obvoro.common.core.TBType;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 生产用料表 更改状态
 * 
 */
@LastModified(name = "张三", date = "2023-12-13")
public class MakeList_updatePurFlag extends Handle {
    /**
     * Starts true. checkManageNo clears it after finding no linked documents, so later 1→0 rows on
     * the same instance skip the lookup.
     */
    private boolean isCheck = true;

    public MakeList_updatePurFlag(IHandle handle) {
        super(handle);
    }

    // 用于回传错误讯息
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0)
            dataSet.setMessage(String.format(format, args));
        else
            dataSet.setMessage(format);
        return dataSet;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();

        // 检查单号
        DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("OrdNo_"));

        DataValidateException.stopRun("要添加的内容为空！", dataIn.size() == 0);

        String ordNo = headIn.getString("OrdNo_");

        // The header must exist, or a validation error stops the call. The query stays open so
        // ToDA_ can be edited at the end.
        MysqlQuery cdsOrdH = new MysqlQuery(this);
        cdsOrdH.add("select * from %s", "OrdH");
        cdsOrdH.add("where CorpNo_='%s'", this.getCorpNo());
        cdsOrdH.add("and TBNo_='%s'", ordNo);
        cdsOrdH.open();
        DataValidateException.stopRun(String.format("没有找到生产订单：%s", ordNo), cdsOrdH.eof());

        // All material rows are loaded once. locate moves the cursor onto the matched row, so edit
        // and setValue act on that row.
        MysqlQuery cdsList = new MysqlQuery(this);
        cdsList.add("select * from %s ", "MakeListB");
        cdsList.add("where CorpNo_='%s' and OrdNo_='%s'", this.getCorpNo(), ordNo);
        cdsList.open();

        try (Transaction tx = new Transaction(this)) {
            // 修改采购状态标识
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                int ordIt = dataIn.getInt("OrdIt_");
                if (!cdsList.locate("PartCode_;OrdIt_", partCode, ordIt))
                    return fail("订单用料表中，找不到：%s", partCode);

                int curStatus = cdsList.getInt("PurStatus_");
                int newStatus = dataIn.getInt("PurStatus_");
                if (curStatus != newStatus) {
                    // 由 0 直接改为 2
                    if (curStatus == 0 && newStatus == 2) {
                        cdsList.edit();
                        cdsList.setValue("PurStatus_", newStatus);
                        cdsList.post();
                        continue;
                    }

                    // 由 2 直接改回待转采购
                    if (curStatus == 2 && newStatus == 0) {
                        cdsList.edit();
                        cdsList.setValue("PurStatus_", newStatus);
                        cdsList.post();
                        continue;
                    }

                    // 强制将采购状态由 1 改为 0，需检查是否将已下单信息进行作废处理
                    if (curStatus == 1 && newStatus == 0) {
                        // 检查生产单是否已被添加至领料单或外购单（检查料号）
                        if (isCheck)
                            checkManageNo(ordNo);

                        String content = String.format(
                                "将订单用料表中料号为%s的采购状态，强行由%s改为%s", partCode, curStatus, newStatus);

                        // 记录修改历史
                        HistoryLevel.Month3.append(this, content);

                        cdsList.edit();
                        cdsList.setValue("PurStatus_", newStatus);
                        cdsList.post();
                        continue;
                    }

                    return fail("不允许将转采购状态由 %s 改为 %s", curStatus, newStatus);
                }
            }

            // Counts rows by PurStatus_ text over the whole loaded list, including the edits just
            // posted. Any 0 sets ToDA_ to 0, otherwise any 1 sets it to 1, otherwise 2. For
            // example, statuses {2,1,2} give 1.
            CountRecord count = new CountRecord(cdsList).run(rs -> rs.getString("PurStatus_"));
            // 还有一个等待采购的料号，则将页签切回
            if (count.getCount("0") > 0) {
                cdsOrdH.edit();
                cdsOrdH.setValue("ToDA_", 0);
                cdsOrdH.post();
            } else if (count.getCount("1") > 0) {
                // 没有等待采购，还有一个采购中料号，则将页签切至采购中
                cdsOrdH.edit();
                cdsOrdH.setValue("ToDA_", 1);
                cdsOrdH.post();
            } else {
                // 既无等待采购也无采购中的料号
                cdsOrdH.edit();
                cdsOrdH.setValue("ToDA_", 2);
                cdsOrdH.post();
            }

            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 检查生产单是否已被添加至领料单或外购单
    private void checkManageNo(String ordNo) throws DataValidateException {
        // Collects document numbers from both lookups into one set.
        DataSet dataSet = new DataSet();

        // 外购单
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBNo_ from %s", "PurH");
        // MakeNo_ is matched as a substring, so the order number found anywhere in that field
        // counts. Only rows with Status_ above -1 are included.
        ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and Status_>-1", this.getCorpNo(), ordNo);
        ds.open();
        dataSet.appendDataSet(ds);

        // 领料单
        ds.clear();
        ds.add("select TBNo_ from %s", "OrdH");
        ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and TB_='%s' and Status_>-1",
                this.getCorpNo(), ordNo, TBType.MK.name());
        ds.open();
        dataSet.appendDataSet(ds);

        // With no linked documents, the check is marked done and the 1→0 move proceeds.
        if (dataSet.eof()) {
            isCheck = false;
            return;
        }

        // Adds one link per document, choosing the page by the DA or MK prefix and a third page
        // otherwise. The throw then aborts execute before commit.
        StringBuilder msg = new StringBuilder("该订单已生成如下订单，请先将订单作废再标识为待转采购：");
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            if (tbNo.startsWith(TBType.DA.name()))
                msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            else if (tbNo.startsWith(TBType.MK.name()))
                msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            else
                msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
        }
        throw new DataValidateException(msg.toString());
    }

    public boolean isCheck() {
        return isCheck;
    }

    /**
     * Setting false before execute skips the linked-document check for every 1→0 move.
     */
    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
