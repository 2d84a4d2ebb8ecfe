/*
 * Keeps transfer documents of type TF, with a header row in transferh and detail rows in
 * transferb, that move part quantities out of a TransferDept_/TransferProc_ pair and into a
 * DeptCode_/ProcCode_ pair. search and download read these documents. append and scanQrcode create
 * drafts, and scanQrcode also fills the detail rows from matching ProDayH/ProDayB lines. modify
 * rewrites a draft's header and brings its detail rows in line with the input. update_status opens
 * a transaction and sends status 1, 0 or -1 to a helper: 1 posts the stock moves and marks the
 * source lines as transferred, 0 posts the same moves negated, and -1 voids a draft. Each helper
 * loads its rows through openTranDetail.
 */
package site.obvoro.manufacture.tf.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.op.services.UpdateDeptStock;
import site.obvoro.manufacture.tf.entity.TranTFHEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * The class has no fields, so each call builds its own queries from the handle and one bean
 * instance can serve every request.
 */
@Component
public class SvrTranTF extends DataService {

    /**
     * Lists TF headers of the caller's corporation that fall between TBDate_From and TBDate_To,
     * with optional filters, ordered by date and then number, and adds readable names for both
     * departments and both processes.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "transferh");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("TB_", TBType.TF.name());
        where.eq("DeptCode_").eq("TransferDept_");
        // a status of -2 or below selects every record that has not been voided
        if (headIn.hasValue("Status_")) {
            // For example, Status_ 1 selects only status 1, while Status_ -2 becomes Status_ > -1
            // and so returns both status 0 and status 1 rows.
            if (headIn.getInt("Status_") > -2)
                where.eq("Status_", headIn.getInt("Status_"));
            else
                where.gt("Status_", -1);
        }
        // The search text is matched against Remark_ or ManageNo_, with LinkOptionEnum.All.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("Remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("ManageNo_", searchText, SqlWhere.LinkOptionEnum.All).or();
        }
        where.build();
        // A row cap is applied only when MaxRecord_ is given.
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        ds.add("order by TBDate_,TBNo_");
        // The rows are opened read-only and disableStorage is set before the loop below writes the
        // name columns, which are not columns of transferh.
        ds.openReadonly().disableStorage();
        // The department cache and the process cache are each built once and serve every row in
        // the loop.
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            // Both DeptCode_ and TransferDept_ are resolved through the same department cache, and
            // both process codes through the process cache.
            ds.setValue("DeptName", dl.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            ds.setValue("ProcName", bp.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_")));
            ds.setValue("TransferDeptName", dl.getOrDefault(DeptEntity::getName_, ds.getString("TransferDept_")));
            ds.setValue("TransferProcName", bp.getOrDefault(BomProcessEntity::getName_, ds.getString("TransferProc_")));
        }
        // Every public method here returns a DataSet whose state is set to 1.
        return ds.setState(1);
    }

    @DataValidates({@DataValidate(value = "DeptCode_", message = "\u63a5\u6536\u90e8\u95e8\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
            @DataValidate(value = "ProcCode_", message = "\u63a5\u6536\u5236\u7a0b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")})
    public DataSet append(IHandle handle, DataRow headIn) {
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");
        // The number is generated first, so orElseInsert inserts a row only when no header with
        // that number exists yet.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.TF);
        EntityOne.open(handle, TranTFHEntity.class, tbNo).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            item.setTBDate_(new FastDate());
            item.setTB_(TBType.TF.name());
            item.setDeptCode_(deptCode);
            item.setProcCode_(procCode);
            // The new header starts as a draft, with Status_ 0 and Final_ false, which is the
            // state that modify and update_status with status 1 accept.
            item.setStatus_(0);
            item.setFinal_(false);
        });

        // No detail rows are returned, so the caller reads the full document back through
        // download.
        var dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        // This throws TBNoNotFindException when the header row is missing. Otherwise it leaves
        // cdsTranH on the header row that the lookups below read.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);

        // User codes for the creator and the last updater are turned into names through UserList.
        cdsTranH.setValue("AppName_", UserList.getName(cdsTranH.getString("AppUser_")));
        cdsTranH.setValue("UpdateName_", UserList.getName(cdsTranH.getString("UpdateUser_")));
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTranH.setValue("DeptName_", dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_")));
        cdsTranH.setValue("TransferDeptName_",
                dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("TransferDept_")));
        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        cdsTranH.setValue("ProcName_", bp.getOrDefault(BomProcessEntity::getName_, cdsTranH.getString("ProcCode_")));
        cdsTranH.setValue("TransferProcName_",
                bp.getOrDefault(BomProcessEntity::getName_, cdsTranH.getString("TransferProc_")));

        // The header values, including the name columns added above, are copied into the detail
        // set's head, so a single DataSet holds both parts.
        cdsTranB.disableStorage();
        cdsTranB.head().copyValues(cdsTranH.current());
        return cdsTranB.setState(1);
    }

    @DataValidate(value = "TBNo_", message = "\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, WorkingException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");

        // If the number does not exist, this throws before anything is written.
        EntityOne<TranTFHEntity> entityOne = EntityOne.open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        TranTFHEntity cdsTranH = entityOne.get();
        // Only status 1 is refused here, so headers with status 0 or -1 both pass.
        if (cdsTranH.getStatus_() == 1)
            throw new WorkingException("\u5df2\u786e\u8ba4\u7684\u5355\u636e\u4e0d\u53ef\u4ee5\u8fdb\u884c\u4fee\u6539\u4fdd\u5b58\uff01");

        // TBDate_, DeptCode_ and ProcCode_ are changed only when the input supplies them, while
        // the four fields below are always overwritten from the input.
        if (headIn.hasValue("TBDate_"))
            cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
        if (headIn.hasValue("DeptCode_"))
            cdsTranH.setDeptCode_(headIn.getString("DeptCode_"));
        if (headIn.hasValue("ProcCode_"))
            cdsTranH.setProcCode_(headIn.getString("ProcCode_"));
        cdsTranH.setTransferDept_(headIn.getString("TransferDept_"));
        cdsTranH.setTransferProc_(headIn.getString("TransferProc_"));
        cdsTranH.setManageNo_(headIn.getString("ManageNo_"));
        cdsTranH.setRemark_(headIn.getString("Remark_"));
        // The header is posted before the detail rows are touched.
        cdsTranH.post();

        // All stored detail rows of this document are loaded so they can be compared with the
        // input rows by It_.
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();

        // remove detail rows that are no longer present in the input
        while (cdsTranB.fetch()) {
            // The check uses the It_ values sent by the caller, so it must run before the
            // renumbering below changes the stored It_ values.
            if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                cdsTranB.delete();
            }
        }

        dataIn.first();
        // Each input row either updates the stored row with the same It_ or appends a new one.
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            // For an existing row, only OutNum_ and Remark_ change, and the part fields stay as
            // stored. A new row also takes its part fields, Final_ and WPNo_ from the input.
            if (cdsTranB.locate("It_", it)) {
                cdsTranB.edit();
            } else {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", it);
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.setValue("WPNo_", dataIn.getString("WPNo_"));
            }
            cdsTranB.setValue("OutNum_", dataIn.getDouble("OutNum_"));
            cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTranB.post();
        }

        // renumber the detail rows
        cdsTranB.first();
        // After deletions the rows are renumbered to their positions. For example, rows with It_
        // 1, 3 and 4 left after row 2 was removed become 1, 2 and 3.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }

        cdsTranB.disableStorage();
        // The returned head comes from the saved header entity, so it holds the values written
        // above.
        cdsTranB.head().copyValues(entityOne.current());
        return cdsTranB.setState(1);
    }

    /**
     * Lists the ProDayB lines that can still be transferred: lines from status 1 ProDayH headers
     * of the given TakeDept_ that have a WPNo_ and whose ToTF_ is false, each with part
     * description and process name.
     */
    public DataSet searchOPDetail(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select ph.TBDate_,ph.TBNo_,pb.PartCode_,pb.ProcCode_,pb.WPNo_,pb.OutNum_,");
        ds.add("p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s ph", "ProDayH");
        ds.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayB");
        ds.add("inner join %s p on p.CorpNo_=pb.CorpNo_ and p.Code_=pb.PartCode_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("ph.CorpNo_", handle.getCorpNo());
        // The date range is applied only when both TBDate_From and TBDate_To are present.
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            where.between("ph.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        where.eq("ph.TakeDept_", headIn.getString("TakeDept_")).eq("ph.Status_", 1);
        where.eq("pb.ProcCode_").eq("pb.WPNo_");
        where.eq("pb.ToTF_", false).neq("pb.WPNo_", "").isNull("pb.WPNo_", false);

        // The search text is matched against part code, description, spec or PYCode_.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("p.Code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by ph.TBDate_,ph.TBNo_");
        ds.openReadonly();

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            ds.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, ds.getString("ProcCode_")));
        }
        // disableStorage is applied after the loop has added the ProcName_ column.
        return ds.setState(1).disableStorage();
    }

    @DataValidates({@DataValidate(value = "TBNo_", message = "\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
            @DataValidate(value = "Status_", message = "\u72b6\u6001\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")})
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            int status = headIn.getInt("Status_");
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            boolean result;
            // Status -1 is handled by updateStatus3, and any value other than 1, 0 or -1 throws a
            // WorkingException that names the value.
            switch (status) {
                case 1:
                    result = updateStatus1(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case -1:
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("\u9519\u8bef\u7684\u8c03\u7528\u65b9\u5f0f\uff0cNewStatus = " + Utils.intToStr(status));
            }

            // The helpers either return true or throw. A thrown exception leaves this block before
            // commit, so no status change or stock posting from this call is committed.
            if (result) {
                tx.commit();
            }
        }

        return new DataSet().setState(1);
    }

    /**
     * Reverts a confirmed document. It needs the cancel right, and it replays every stock posting
     * of updateStatus1 with negated quantities.
     */
    private boolean updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        DataValidateException.stopRun("\u60a8\u6ca1\u6709\u79fb\u8f6c\u5355\u64a4\u9500\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u64a4\u9500\uff01", !ps.isCancel());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        // Documents with status 0 or -1 are rejected here, so only status 1 goes on to the
        // reversal.
        if (cdsTranH.getInt("Status_") == 0)
            throw new WorkingException("\u4e0d\u53ef\u4ee5\u91cd\u590d\u64a4\u6d88\u5355\u636e\uff01");
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(String.format("\u6b64\u5355\u636e\u5df2\u4e8e %s \u88ab %s \u4f5c\u5e9f\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u64a4\u9500\uff01", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        // The header returns to draft (Status_ 0, Final_ false) before the detail loop, and the
        // loop reads TBDate_ from this header when it posts the reversal.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // A fresh UpdateProcStock and UpdateDeptStock bean are taken for each row and each
            // side, so no setter values carry over from one row to the next.
            UpdateProcStock dept = Application.getBean(handle, UpdateProcStock.class);
            dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            dept.setDetpCode(cdsTranH.getString("DeptCode_"));
            dept.setProcCode(cdsTranH.getString("ProcCode_"));
            dept.setPartCode(cdsTranB.getString("PartCode_"));
            // Negating OutNum_ cancels the earlier inflow. For example, a row that added 10 to the
            // receiving process when confirmed now adds -10.
            dept.setInNum(-1 * cdsTranB.getDouble("OutNum_"));
            dept.setSrcapNum(-1 * cdsTranB.getDouble("SrcapNum_"));
            dept.update();

            UpdateDeptStock upDept = Application.getBean(handle, UpdateDeptStock.class);
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            // The department-level stock uses the first 12 characters of the department code, and
            // confirmation requires these codes to be 16 characters long.
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(-1 * cdsTranB.getDouble("OutNum_"));
            upDept.setSrcapNum(-1 * cdsTranB.getDouble("SrcapNum_"));
            upDept.exec();

            // The transfer side is reversed only when TransferDept_ is not the empty string, which
            // matches the condition used when the document was confirmed.
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                UpdateProcStock transferDept = Application.getBean(handle, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setOutNum(-1 * cdsTranB.getDouble("OutNum_"));
                transferDept.setSrcapNum(-1 * cdsTranB.getDouble("SrcapNum_"));
                transferDept.update();

                UpdateDeptStock upTransfer = Application.getBean(handle, UpdateDeptStock.class);
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setOutNum(-1 * cdsTranB.getDouble("OutNum_"));
                upTransfer.setSrcapNum(-1 * cdsTranB.getDouble("SrcapNum_"));
                upTransfer.exec();

                // The source report lines are marked not transferred again, so searchOPDetail and
                // scanQrcode list them once more.
                updateOP(handle, cdsTranB.getString("WPNo_"), cdsTranH.getString("TransferProc_"), false);
                EntityOne.open(handle, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"),
                        cdsTranH.getString("TransferProc_")).update(item -> {
                    item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已报工);
                    // TFNum_ is reduced by the same OutNum_ that confirmation added. For example,
                    // 8 with OutNum_ 3 returns to 5.
                    item.setTFNum_(item.getTFNum_() - cdsTranB.getDouble("OutNum_"));
                });
            }
        }

        String tempStr = String.format("%s \u64a4\u6d88\u4e86\u5df2\u751f\u6548\u7684\u79fb\u8f6c\u5355 %s", handle.getSession().getUserName(), tbNo);
        // A history entry naming the user and the document number is written to
        // HistoryLevel.Year1.
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Confirms a draft. It needs the finish right, validates the header, sets status 1, and posts
     * inflow to the receiving department/process and outflow from the transfer department/process
     * for each detail row.
     */
    private boolean updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        DataValidateException.stopRun("\u60a8\u6ca1\u6709\u79fb\u8f6c\u5355\u751f\u6548\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u751f\u6548\u5355\u636e\uff01", !ps.isFinish());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1)
            throw new WorkingException("\u4e0d\u53ef\u4ee5\u91cd\u590d\u751f\u6548\u5355\u636e\uff01");
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException("\u4e0d\u53ef\u4ee5\u786e\u8ba4\u5df2\u4f5c\u5e9f\u5355\u636e\uff01");
        // A document with no detail rows cannot be confirmed.
        if (cdsTranB.eof())
            throw new WorkingException("\u5355\u8eab\u8bb0\u5f55\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u786e\u8ba4\u5355\u636e\uff01");
        // A transfer department requires a transfer process. Both the receiving department and any
        // transfer department must be 16 characters long, which keeps the 12-character substring
        // calls below within bounds.
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_")) && Utils.isEmpty(cdsTranH.getString("TransferProc_")))
            throw new WorkingException("\u8f6c\u5165\u5236\u7a0b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01");
        if (cdsTranH.getString("DeptCode_").length() != 16)
            throw new WorkingException("\u63a5\u6536\u90e8\u95e8\u5fc5\u987b\u4e3a\u4e09\u7ea7\u90e8\u95e8\uff01");
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_")) && cdsTranH.getString("TransferDept_").length() != 16) {
            throw new WorkingException("\u8f6c\u5165\u90e8\u95e8\u5fc5\u987b\u4e3a\u4e09\u7ea7\u90e8\u95e8\uff01");
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        // When the UpdateTBDateToEffectiveDate option is on, TBDate_ becomes today. This happens
        // before the loop, because every stock posting below reads TBDate_ from this header.
        if (UpdateTBDateToEffectiveDate.isOn(handle))
            cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            UpdateProcStock dept = Application.getBean(handle, UpdateProcStock.class);
            dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            dept.setDetpCode(cdsTranH.getString("DeptCode_"));
            dept.setProcCode(cdsTranH.getString("ProcCode_"));
            dept.setPartCode(cdsTranB.getString("PartCode_"));
            // The receiving side is posted as InNum and the transfer side as OutNum, and both use
            // the row's OutNum_. Scrap goes to both sides as SrcapNum_.
            dept.setInNum(cdsTranB.getDouble("OutNum_"));
            dept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
            dept.update();

            UpdateDeptStock upDept = Application.getBean(handle, UpdateDeptStock.class);
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(cdsTranB.getDouble("OutNum_"));
            upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
            upDept.exec();

            // Without a transfer department, only the receiving side is posted and no report lines
            // or process details are touched.
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                UpdateProcStock transferDept = Application.getBean(handle, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setOutNum(cdsTranB.getDouble("OutNum_"));
                transferDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                transferDept.update();

                UpdateDeptStock upTransfer = Application.getBean(handle, UpdateDeptStock.class);
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setOutNum(cdsTranB.getDouble("OutNum_"));
                upTransfer.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                upTransfer.exec();

                // Marks the ProDayB lines with Final_ true for this WPNo_ and the transfer process
                // as transferred, which hides them from searchOPDetail and scanQrcode.
                updateOP(handle, cdsTranB.getString("WPNo_"), cdsTranH.getString("TransferProc_"), true);
                EntityOne.open(handle, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"),
                        cdsTranH.getString("TransferProc_")).update(item -> {
                    item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已移转);
                    // The process detail for this WPNo_ and the transfer process adds OutNum_ to
                    // its TFNum_ and takes the status value set below.
                    item.setTFNum_(item.getTFNum_() + cdsTranB.getDouble("OutNum_"));
                });
            }
        }

        String tempStr = String.format("%s \u786e\u8ba4\u4e86\u8349\u7a3f\u72b6\u6001\u7684\u79fb\u8f6c\u5355 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Sets ToTF_ on every ProDayB line with Final_ true that matches the given WPNo_ and process
     * code. It is called with true on confirmation and false on cancellation.
     */
    private void updateOP(IHandle handle, String wpNo, String procCode, boolean toTF) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "ProDayB");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("WPNo_", wpNo).eq("ProcCode_", procCode)
                .eq("Final_", true).build();
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToTF_", toTF);
            ds.post();
        }
    }

    /**
     * Voids a document with status -1. It needs the recycle right and makes no stock changes,
     * because it refuses any header whose Final_ is true.
     */
    private boolean updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(handle, "make.process.record");
        DataValidateException.stopRun("\u60a8\u6ca1\u6709\u79fb\u8f6c\u5355\u4f5c\u5e9f\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u4f5c\u5e9f\u5355\u636e\uff01", !ps.isRecycle());
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException("\u4e0d\u53ef\u4ee5\u91cd\u590d\u4f5c\u5e9f\u5355\u636e\uff01");
        // A document that has been confirmed must be reverted through status 0 before it can be
        // voided.
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException("\u60a8\u4e0d\u53ef\u4ee5\u76f4\u63a5\u4f5c\u5e9f\u5df2\u751f\u6548\u7684\u5355\u636e\uff01");
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", handle.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s \u4f5c\u5e9f\u4e86\u8349\u7a3f\u72b6\u6001\u7684\u79fb\u8f6c\u5355 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return true;
    }

    /**
     * Appends select text to the two queries passed in, so each call needs fresh query objects.
     * update_status creates a new pair for every call.
     */
    private void openTranDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.add("select * From %s", "transferh");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // The header is checked before the detail query runs. An empty detail set is allowed here,
        // and updateStatus1 rejects it on its own.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB.add("select * From %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
    }

    @DataValidates({@DataValidate(value = "WPNo_", message = "\u6d3e\u5de5\u5355\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
            @DataValidate(value = "DeptCode_", message = "\u63a5\u6536\u90e8\u95e8\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"),
            @DataValidate(value = "ProcCode_", message = "\u63a5\u6536\u5236\u7a0b\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01")})
    public DataSet scanQrcode(IHandle handle, DataRow headIn) throws WorkingException {
        String wpNo = headIn.getString("WPNo_");
        String deptCode = headIn.getString("DeptCode_");
        String procCode = headIn.getString("ProcCode_");

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.DeptCode_,b.PartCode_,b.ProcCode_,b.OutNum_,b.SrcapNum_,p.Desc_,p.Spec_,p.Unit_");
        ds.add("from %s h", "ProDayH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // Only lines whose ProDayH TakeDept_ equals the receiving department are used.
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TakeDept_", deptCode)
                .eq("b.WPNo_", wpNo).eq("b.Final_", true).eq("ToTF_", false)
                .build();
        ds.openReadonly();

        // If no matching lines are found, this throws before a transaction is opened or any row is
        // written.
        if (ds.eof())
            throw new WorkingException(String.format("\u6d3e\u5de5\u5355 %s \u8fd8\u6ca1\u6709\u8f6c\u81f3\u90e8\u95e8\u4e3a %s \u7684\u62a5\u5de5\u5355", wpNo, deptCode));

        try (Transaction tx = new Transaction(handle)) {
            // The first matching line's DeptCode_ and ProcCode_ become the transfer department and
            // process of the draft.
            String transferDept = ds.getString("DeptCode_");
            String transferProc = ds.getString("ProcCode_");

            // reuse an open draft with the same departments and processes, otherwise create one
            MysqlQuery dsH = new MysqlQuery(handle);
            // Only a status 0 header with all four department and process codes equal is reused,
            // so drafts of other pairs are never mixed.
            dsH.add("select * from %s", "transferh");
            dsH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("DeptCode_", deptCode).eq("ProcCode_", procCode)
                    .eq("TransferDept_", transferDept).eq("TransferProc_", transferProc).eq("Status_", 0)
                    .build();
            dsH.open();
            String tbNo;
            // A new header records the current user and time both as creator and as last updater.
            if (dsH.eof()) {
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.TF);
                dsH.append();
                dsH.setValue("CorpNo_", handle.getCorpNo());
                dsH.setValue("TBNo_", tbNo).setValue("TB_", TBType.TF.name());
                dsH.setValue("TBDate_", new FastDate());
                dsH.setValue("DeptCode_", deptCode).setValue("TransferDept_", transferDept);
                dsH.setValue("ProcCode_", procCode).setValue("TransferProc_", transferProc);
                dsH.setValue("Status_", 0).setValue("Final_", false);
                dsH.setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
                dsH.setValue("UpdateUser_", handle.getUserCode()).setValue("UpdateDate_", new Datetime());
                dsH.post();
            } else
                tbNo = dsH.getString("TBNo_");

            // The existing detail rows are loaded so the matching lines can be merged into them.
            MysqlQuery dsB = new MysqlQuery(handle);
            dsB.add("select * from %s", "transferb");
            dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            dsB.open();

            // Each matching report line is merged into the detail row that has the same WPNo_. The
            // first match appends a row, and later matches add to its OutNum_ and SrcapNum_. For
            // example, report lines of 4 and 6 give one row with OutNum_ 10, and SrcapNum_ is summed
            // the same way.
            while (ds.fetch()) {
                if (!dsB.locate("WPNo_", wpNo)) {
                    dsB.append();
                    dsB.setValue("CorpNo_", handle.getCorpNo());
                    // It_ takes the appended row's position. For example, a draft with 2 rows gets
                    // It_ 3 for the new row.
                    dsB.setValue("TBNo_", tbNo).setValue("It_", dsB.recNo());
                    dsB.setValue("PartCode_", ds.getString("PartCode_")).setValue("Unit_", ds.getString("Unit_"));
                    dsB.setValue("Desc_", ds.getString("Desc_")).setValue("Spec_", ds.getString("Spec_"));
                    dsB.setValue("WPNo_", wpNo);
                    dsB.setValue("OutNum_", ds.getDouble("OutNum_")).setValue("SrcapNum_", ds.getDouble("SrcapNum_"));
                    dsB.setValue("Final_", false);
                } else {
                    dsB.edit();
                    dsB.setValue("OutNum_", dsB.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                    dsB.setValue("SrcapNum_", dsB.getDouble("SrcapNum_") + ds.getDouble("SrcapNum_"));
                }
                dsB.post();
            }
            // The header and all merged detail rows are committed together, and the ToTF_ flags
            // stay unchanged until the draft is confirmed.
            tx.commit();

            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            return data.setState(1);
        }
    }
}
