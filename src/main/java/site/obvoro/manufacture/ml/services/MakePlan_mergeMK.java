/*
 * Merges the lines of several orders into new MK make sheets. Make quantities are summed per part
 * code, and the merged lines are split into sheets of at most 500 rows. Inside one transaction,
 * execute first voids each source order, along with the purchase sheets and MK orders whose
 * MakeNo_ contains its number, and deletes the orders' MakeListB rows. Then, for every chunk, it
 * fills the head through createMKH, appends the sheet and runs the status update with MRP
 * calculation. The new sheet numbers come back comma-joined in the output head.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.manufacture.make.TAppTranMK_append;
import site.obvoro.common.manufacture.make.TAppTranMK_updateStatus1;

public class MakePlan_mergeMK extends Handle {

    public MakePlan_mergeMK(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a result that carries only a message; String.format runs only when arguments are
     * given, so a message with a literal % and no arguments is kept as written.
     */
    public DataSet fail(String message, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(message, args));
        } else {
            dataSet.setMessage(message);
        }
        return dataSet;
    }

    /*
     * 将传入订单的明细按料号合并，每500笔生成一张MK单，原订单及其关联单据自动作废
     */
    public DataSet execute(DataSet dataIn) throws ServiceException,
            DataException {
        DataRow headIn = dataIn.head();
        String manageNo = headIn.getString("ManageNo_");
        DataValidateException.stopRun("管理编号不允许为空！", Utils.isEmpty(manageNo));
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun("客户代码不允许为空！", Utils.isEmpty(cusCode));
        String deptCode = headIn.getString("DeptCode_");

        dataIn.first();
        DataSet dataSet = new DataSet();
        List<String> tbNos = new ArrayList<>();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            tbNos.add(tbNo);
        }
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byRange("TBNo_", tbNos.toArray(new String[]{}));
        bq.add("select * from %s", "OrdB");
        bq.setOrderText("order by TBNo_,It_");
        MysqlQuery ordSheetBQuery = bq.openReadonly();
        // Merges rows by PartCode_: the first row of a part is copied whole and later rows only
        // add their MakeNum_, so two orders with 30 and 20 of the same part give one row of 50.
        // It_ takes the query position of that first row.
        while (ordSheetBQuery.fetch()) {
            if (dataSet.locate("PartCode_", ordSheetBQuery.getString("PartCode_"))) {
                dataSet.edit();
                dataSet.setValue("MakeNum_", dataSet.getDouble("MakeNum_") + ordSheetBQuery.getDouble("MakeNum_"));
            } else {
                dataSet.append();
                dataSet.copyRecord(ordSheetBQuery.current());
                dataSet.setValue("It_", ordSheetBQuery.recNo());
                dataSet.setValue("Final_", false);
            }
        }

        List<DataSet> shodSheetList = new ArrayList<>();//自制单列表
        // Splits into sheets of at most 500 rows: 1234 merged rows become chunks of 500, 500 and
        // the remaining 234, while exactly 500 rows stay one sheet. Each chunk gets the field
        // codes of the merged set so its records can be read by field.
        if (dataSet.size() > 500) {
            do {
                DataSet newSheetDataSet = new DataSet();
                newSheetDataSet.records().addAll(dataSet.records().subList(0, 500));
                for (FieldMeta fieldMeta : dataSet.fields()) {
                    newSheetDataSet.fields().add(fieldMeta.code());
                }
                shodSheetList.add(newSheetDataSet);
                dataSet.records().removeAll(newSheetDataSet.records());
            } while (dataSet.size() > 500);
            dataSet.first();
            shodSheetList.add(dataSet);
        } else {
            shodSheetList.add(dataSet);
        }

        DataSet dataOut = new DataSet();
        // Voiding, deleting and creating all run in one transaction; commit is reached only after
        // every sheet was created and scheduled.
        try (Transaction tx = new Transaction(this)) {

            BatchScript bs = new BatchScript(this);
            //作废原订单及其关联的采购单、MK单
            MysqlQuery cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                processOne(cdsTmp, bs, tbNo);
            }
            BuildQuery qryMakeListB = new BuildQuery(this);
            qryMakeListB.byField("CorpNo_", this.getCorpNo());
            qryMakeListB.byRange("OrdNo_", tbNos.toArray(new String[]{}));
            qryMakeListB.add("select * from %s", "MakeListB");
            qryMakeListB.setOrderText("order by OrdNo_");
            // Opened writable because each fetched MakeListB row of the source orders is deleted.
            MysqlQuery cdsMakeList = qryMakeListB.open();
            while (cdsMakeList.fetch()) {
                cdsMakeList.delete();
            }

            StringBuilder shodSheetNos = new StringBuilder();
            for (DataSet springDataSet : shodSheetList) {
                DataSet dataSetOut = new DataSet();
                // createMKH writes the head into the chunk itself, so the append call receives the
                // head and the merged lines together and returns the new sheet number in its head.
                this.createMKH(cusCode, springDataSet, manageNo, deptCode);//新建自制单
                TAppTranMK_append append = new TAppTranMK_append();
                append.setSession(this.getSession());
                dataSetOut = append.execute(this, springDataSet);
                String tbNo = dataSetOut.head().getString("TBNo_");
                shodSheetNos.append(tbNo).append(",");
                // Each new sheet is passed to the status update by its number only, with CalMRP
                // set.
                DataSet dsUpdate = new DataSet();     //按排自制单
                dsUpdate.head().setValue("TBNo_", tbNo);
                dsUpdate.head().setValue("CalMRP", true);
                TAppTranMK_updateStatus1 make = new TAppTranMK_updateStatus1();
                make.setSession(this.getSession());
                make.execute(this, dsUpdate);
            }
            // Every number is followed by a comma, so two sheets give A,B, with a trailing comma.
            dataOut.head().setValue("TBNo_", shodSheetNos);
            tx.commit();
        }
        return dataOut.setState(1);
    }

    /**
     * Voids everything tied to one source order: purchase sheets in status 0 or 2 and live MK
     * orders whose MakeNo_ contains the number get status -1, an appended remark and the current
     * user and time, and their lines lose Final_; then the order's own lines and header are
     * voided.
     */
    private void processOne(MysqlQuery query, BatchScript bs, String tbNo) {
        // 转义后再拼入SQL
        String safeTbNo = tbNo == null ? null : tbNo.replace("\\", "\\\\").replace("'", "''");
        String likeTbNo = escapeLike(tbNo);
        //采购单：取消 MakeNo_ like %makeNo%
        query.clear();
        query.add("select * from %s", "PurH");
        // The value is wrapped in % on both sides, so it matches anywhere inside MakeNo_, for
        // example OD01 within OD00,OD01,OD02.
        query.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and Status_ in (0,2)", this.getCorpNo(), likeTbNo);
        query.open();
        while (query.fetch()) {
            String daNo = query.getString("TBNo_");
            query.edit();
            query.setValue("Status_", -1);
            query.setValue("Final_", false);
            query.setValue("Remark_", query.getString("Remark_") + "，合并MK单后自动作废");
            query.setValue("UpdateUser_", this.getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.post();
            //明细作废
            bs.clean();
            // The batch is cleaned first so it holds only the line update of the header just
            // voided.
            bs.add("update %s set Final_=0 where CorpNo_='%s' and TBNo_='%s'", "PurB", this.getCorpNo(), daNo);
            bs.exec();
        }

        //订单：取消 MakeNo_ like %makeNo%
        query.clear();
        query.add("select * from %s", "OrdH");
        query.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and TB_='%s' and Status_>-1", this.getCorpNo(), likeTbNo, TBType.MK.name());
        query.open();
        while (query.fetch()) {
            String mkNo = query.getString("TBNo_");
            query.edit();
            query.setValue("Status_", -1);
            query.setValue("Final_", false);
            query.setValue("Remark_", query.getString("Remark_") + "，合并MK单后自动作废");
            query.setValue("UpdateUser_", this.getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.post();
            //明细作废
            bs.clean();
            bs.add("update %s set Final_=0 where CorpNo_='%s' and TBNo_='%s'", "OrdB", this.getCorpNo(), mkNo);
            bs.exec();
        }

        //作废原订单
        bs.clean();
        // Both updates for the original order go out in one exec, separated by the semicolon;
        // concat keeps the old remark and appends the void note.
        bs.add("update %s set Final_=0 where CorpNo_='%s' and TBNo_='%s'", "OrdB", this.getCorpNo(), safeTbNo);
        bs.addSemicolon();
        bs.add("update %s set Status_=-1,Final_=0,Remark_=concat(Remark_,'，合并MK单后自动作废'),", "OrdH");
        bs.add("UpdateUser_='%s',UpdateDate_=now() where CorpNo_='%s' and TBNo_='%s'", this.getUserCode(), this.getCorpNo(), safeTbNo);
        bs.exec();
    }

    /**
     * Prepares a value for a LIKE pattern inside a quoted SQL literal: % and _ gain a backslash so
     * they match themselves, and quotes are doubled. A backslash becomes four so it still means
     * one literal backslash after both the string literal and the LIKE escape are read. A_1
     * becomes A\_1; null stays null.
     */
    private static String escapeLike(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
    }

    /**
     * Fills the head of one chunk as a new MK sheet whose customer is also the receiver. An
     * explicit deptCode wins; otherwise the default department for MK sheets is fetched, and
     * getHeadOutElseThrow throws when that lookup fails. The rest are session values or fixed
     * starting values.
     */
    private void createMKH(String cusCode, DataSet dataSet, String manageNo, String deptCode) throws TBNotSupportException, ServiceExecuteException {
        DataRow head = dataSet.head();
        head.setValue("CusCode_", cusCode);
        head.setValue("RecCode_", cusCode);
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());//默认3天后交货
        if (!Utils.isEmpty(deptCode)) {
            head.setValue("DeptCode_", deptCode);
        } else {
            DataRow deptParam = new DataRow();
            deptParam.setValue("TB_", TBType.MK.name());
            deptParam.setValue("TBName_", "生产订单");
            DataRow dataRow = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, deptParam).getHeadOutElseThrow();
            head.setValue("DeptCode_", dataRow.getString("DeptCode_"));
        }
        head.setValue("SalesCode_", this.getUserCode());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("TB_", TBType.MK.name());
        head.setValue("WHCode_", DefaultCWCode.getString(this));
        head.setValue("PayType_", 1);
        head.setValue("ExRate_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("Final_", false);
        head.setValue("MakeToMK_", false);
        head.setValue("AutoMRP_", true);
        head.setValue("Remark_", "合并MK单生成");
        head.setValue("ManageNo_", manageNo);
    }
}
