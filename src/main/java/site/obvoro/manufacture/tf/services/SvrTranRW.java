/*
 * Manages rework (RW) transfer slips. Each slip is a header row in transferh plus detail rows in
 * transferb, keyed by the company number and slip number. A draft (Status_ 0) is created by
 * append, given lines by scanQrcode and modify, and given rework process codes by updateProc.
 * update_status then confirms (1), reverses (back to 0) or voids (-1) it inside one transaction.
 * Confirming and reversing post opposite-signed quantities to process stock and department stock
 * through UpdateProcStock and UpdateDeptStock. The remaining methods list slips and work plans,
 * build an OP document from a slip, and assemble print data.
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
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.entity.Workplan;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.op.services.ProcDayWithOrder;
import site.obvoro.manufacture.op.services.ProcDeputeWithNum;
import site.obvoro.manufacture.op.services.UpdateDeptStock;
import site.obvoro.manufacture.tf.entity.TranTFBEntity;
import site.obvoro.manufacture.tf.entity.TranTFHEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Stateless service bean: every method gets its context from the IHandle argument and keeps no
 * fields, so calls do not depend on each other except through the stored slips.
 */
@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-01")
public class SvrTranRW extends DataService {

    /**
     * Lists RW headers for the current company within a TBDate_ range, adding DeptName and a
     * comma-joined ProcName to each row. Results are ordered by date and then slip number, and are
     * capped by MaxRecord_ when it is given.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "transferh");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"))
                .eq("TB_", TBType.RW.name());
        where.eq("DeptCode_");
        // A Status_ above -2 matches exactly; -2 or lower is a shortcut for every non-voided slip,
        // e.g. -2 yields Status_ > -1, which covers 0 and 1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                where.eq("Status_", headIn.getInt("Status_"));
            } else {
                where.gt("Status_", -1);
            }
        }
        // ProcCode_ and the free-text search go into a nested AND group so they combine with the
        // fixed filters above; SearchText_ matches either Remark_ or ManageNo_.
        SqlWhere likeSearch = where.AND();
        if (headIn.hasValue("ProcCode_")) {
            likeSearch.like("ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            likeSearch
                    .like("Remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("ManageNo_", searchText, SqlWhere.LinkOptionEnum.All).or();
        }
        where.build();

        // 最大返回记录
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        ds.add("order by TBDate_,TBNo_");

        // Opens read-only and disables storage so the name columns added below are returned to the
        // caller and never written back.
        ds.openReadonly().disableStorage();

        // Loads department and process lookups once as batch caches, so the loop below does not
        // query per row; unknown codes fall back to the default given by getOrDefault.
        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (ds.fetch()) {
            ds.setValue("DeptName", dl.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
            String procName = "";
            // ProcCode_ may hold several codes separated by commas; each is mapped to its process
            // name and the names are joined in the same order.
            String[] split = ds.getString("ProcCode_").split(",");
            for (String proc : split) {
                procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
            }
            // String.join with an empty start leaves a leading comma, which substring(1) removes,
            // e.g. codes "P1,P2" named A and B build ",A,B" and store "A,B".
            ds.setValue("ProcName", procName.substring(1, procName.length()));
        }
        return ds.setState(1);
    }

    // 返工新增
    @DataValidate(value = "DeptCode_", message = "返工部门不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException {
        // The department is required by the annotation; it is captured before the lambda because
        // the lambda needs an effectively final value.
        String deptCode = headIn.getString("DeptCode_");
        // A new RW slip number is generated first and used both as the entity key and as the TBNo_
        // value.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.RW);
        // Inserts a draft header only when no row exists for the number. Process and transfer
        // fields start empty, so updateProc must set ProcCode_ before updateStatus1 will accept
        // the slip.
        EntityOne.open(handle, TranTFHEntity.class, tbNo).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setTBNo_(tbNo);
            item.setTBDate_(new FastDate());
            item.setTB_(TBType.RW.name());
            item.setDeptCode_(deptCode);
            item.setProcCode_("");
            item.setTransferDept_("");
            item.setTransferProc_("");
            item.setStatus_(0);
            item.setFinal_(false);
        });
        // Only the new slip number is returned; callers use it for the later scanQrcode, modify
        // and updateProc calls.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }

    /**
     * 下载该返工单，查看返工单详情
     */
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException {
        // Returns the slip's detail rows, with the header plus display names for the creating
        // user, updating user, department and processes placed in the dataset head. A missing slip
        // raises TBNoNotFindException from openTranDetail.
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo);
        cdsTranH.setValue("AppName_", UserList.getName(cdsTranH.getString("AppUser_")));
        cdsTranH.setValue("UpdateName_", UserList.getName(cdsTranH.getString("UpdateUser_")));

        BatchCache<DeptEntity> dl = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTranH.setValue("DeptName_", dl.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_")));

        BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // Same comma-split and leading-comma trim as in search, e.g. "P1" with name A gives ",A"
        // and then "A".
        String[] split = cdsTranH.getString("ProcCode_").split(",");
        String procName = "";
        for (String proc : split) {
            procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
        }
        cdsTranH.setValue("ProcName_", procName.substring(1, procName.length()));

        cdsTranB.disableStorage();
        // The enriched header row is copied into the detail dataset's head, so one DataSet carries
        // both levels back to the caller.
        cdsTranB.head().copyValues(cdsTranH.current());
        return cdsTranB.setState(1);
    }

    /**
     * 更新返工单制程
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号允许为空！"),
            @DataValidate(value = "ProcCode_", message = "返工制程允许为空！")
    })
    public boolean updateProc(IHandle handle, DataRow headIn) throws DataValidateException {
        // Sets the comma-separated rework process codes on a slip. Only a confirmed slip (Status_
        // 1) is rejected; a missing slip raises DataValidateException.
        String tbNo = headIn.getString("TBNo_");
        String procCode = headIn.getString("ProcCode_");

        EntityOne<TranTFHEntity> entityOne = EntityOne
                .open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataValidateException("返工单不存在"));
        // Status is checked before the update because confirmed slips have already posted stock
        // per process code, and changing the codes afterwards would make the later reversal post
        // to different processes.
        if (entityOne.get().getStatus_() == 1) {
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        }
        entityOne
                .update(item -> {
                    item.setProcCode_(procCode);
                });
        return true;
    }

    // 返工修改
    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet modify(IHandle handle, DataSet dataIn) throws TBNoNotFindException, DataValidateException {
        // Saves the header edits and synchronises transferb with the input rows by It_. Stored
        // rows absent from the input are deleted, matching rows get new OutNum_ and Remark_,
        // unmatched input rows are appended, and then all rows are renumbered.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");

        EntityOne<TranTFHEntity> entityOne = EntityOne
                .open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        TranTFHEntity cdsTranH = entityOne.get();
        // Confirmed slips are locked against editing for the same reason as in updateProc: their
        // stock postings depend on the stored rows.
        if (cdsTranH.getStatus_() == 1) {
            throw new DataValidateException("已确认的单据不可以进行修改保存！");
        }

        // TBDate_ and DeptCode_ change only when the input supplies them, while the transfer
        // fields, ManageNo_ and Remark_ are overwritten from the input on every call.
        if (headIn.hasValue("TBDate_")) {
            cdsTranH.setTBDate_(headIn.getFastDate("TBDate_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            cdsTranH.setDeptCode_(headIn.getString("DeptCode_"));
        }
        cdsTranH.setTransferDept_(headIn.getString("TransferDept_"));
        cdsTranH.setTransferProc_(headIn.getString("TransferProc_"));
        cdsTranH.setManageNo_(headIn.getString("ManageNo_"));
        cdsTranH.setRemark_(headIn.getString("Remark_"));
        cdsTranH.post();

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();

        // First pass deletes stored rows whose It_ does not appear in dataIn, e.g. stored 1,2,3
        // with input 1,3 deletes row 2.
        while (cdsTranB.fetch()) {
            if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                cdsTranB.delete();
            }
        }
        // dataIn.first() rewinds the input, because the locate calls above move its cursor.
        dataIn.first();
        while (dataIn.fetch()) {
            int it = dataIn.getInt("It_");
            // Existing rows keep their part, description, unit, Final_ and WPNo_; only new rows
            // copy those fields from the input, and both kinds take OutNum_ and Remark_.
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
        // Renumbers It_ to the row position so the numbers stay contiguous after deletions, e.g.
        // rows 1 and 3 become 1 and 2. Later appends in scanQrcode continue from the last It_.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        cdsTranB.disableStorage();
        cdsTranB.head().copyValues(entityOne.current());
        return cdsTranB.setState(1);
    }

    /**
     * Searches work plans that can be reworked. Each row joins WorkPlan to its order line (OrdB)
     * and order header (OrdH), and the results are filtered by date range, plan number, order
     * number, part text, ToBA_ and ManageNo_.
     */
    public DataSet searchWP(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("pp.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("pp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("pp.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("pp.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        if (headIn.hasValue("ToBA_"))
            f.byField("pp.ToBA_", headIn.getInt("ToBA_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // Only order lines with Final_ set are listed, and the exists clause below also requires
        // at least one ProDayB report for the plan with Final_ 1.
        f.byField("b.Final_", true);
        f.byParam(String.format("exists(select WPNo_ from %s where CorpNo_='%s' and WPNo_=pp.TBNo_ and Final_=1)", "ProDayB", handle.getCorpNo()));

        f.add("select pp.TBNo_,pp.DeptCode_,pp.TBDate_,pp.OrdNo_,pp.OrdIt_,pp.It_,b.PartCode_,");
        f.add("b.MakeNum_,pp.Num_,b.Desc_,b.Spec_,b.Unit_,pp.Remark_,h.ManageNo_");
        f.add("from %s pp", "WorkPlan");
        f.add("inner join %s b on pp.CorpNo_=b.CorpNo_ and pp.OrdNo_=b.TBNo_ and pp.OrdIt_=b.It_", "OrdB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        f.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery ds = f.openReadonly();
        return ds.setState(1).disableStorage();
    }

    /**
     * 更新数据状态
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "单号不允许为空！"),
            @DataValidate(value = "Status_", message = "状态不允许为空！")
    })
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // All status changes run in one transaction, which is committed only when the chosen
        // helper returns true. Any exception thrown by validation or stock updates leaves the
        // block before commit.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = headIn.getString("TBNo_");
            int status = headIn.getInt("Status_");
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            boolean result;
            // Input -1 selects the void helper, 0 the reversal and 1 the confirmation; any other
            // value throws WorkingException before anything is changed.
            switch (status) {
                case -1:
                    result = updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = updateStatus1(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * 确认返工单，更改目前制程数量，更改未返工数量
     */
    private boolean updateStatus1(IHandle self, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Confirms a draft slip. It requires the finish right, a non-empty body, ProcCode_, a
        // TransferProc_ whenever TransferDept_ is set, and 16-character department codes. It then
        // marks the header and lines final and posts stock for each line.
        PassportRecord ps = new PassportRecord(self, "make.process.record");
        DataValidateException.stopRun("您没有返工单生效权限，不允许生效单据！", !ps.isFinish());

        // Both queries are opened here for editing, and the header's Status_ decides what is
        // allowed: confirmed and voided slips are rejected.
        openTranDetail(self, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复生效单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }

        if (Utils.isEmpty(cdsTranH.getString("ProcCode_"))) {
            throw new DataValidateException("返工制程不允许为空！");
        }
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_")) && Utils.isEmpty(cdsTranH.getString("TransferProc_"))) {
            throw new DataValidateException("转入制程不允许为空！");
        }
        // The rework department code must be exactly 16 characters long; the department stock
        // update further down relies on taking its first 12 characters.
        if (cdsTranH.getString("DeptCode_").length() != 16) {
            throw new DataValidateException("返工部门必须为三级部门！");
        }
        if (!Utils.isEmpty(cdsTranH.getString("TransferDept_")) && cdsTranH.getString("TransferDept_").length() != 16) {
            throw new DataValidateException("转入部门必须为三级部门！");
        }

        // The header is posted before the lines are processed. If a zero OutNum_ is found later,
        // the exception stops the commit, so the header change is not committed.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        // When the company option is on, the slip date becomes today before any stock posting, so
        // every posting and the later reversal use that effective date.
        if (UpdateTBDateToEffectiveDate.isOn(self))
            cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("UpdateUser_", self.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        // For each line the postings are: +OutNum_ to process stock for each rework process code,
        // +OutNum_ once to department stock, and, with a transfer department, -OutNum_ at the
        // transfer process and department plus a decrease of the plan's TFNum_.
        while (cdsTranB.fetch()) {
            // A zero quantity is refused because it would post nothing. New lines from scanQrcode
            // start at 0, so modify must set OutNum_ before confirming.
            if (cdsTranB.getDouble("OutNum_") == 0)
                throw new DataValidateException(String.format("序 %s 返工数量不允许为0", cdsTranB.getInt("It_")));
            // 更新单身状态
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            // 更新制程仓
            String[] procCodes = cdsTranH.getString("ProcCode_").split(",");
            // Process stock is posted once per comma-separated code, e.g. OutNum_ 5 with "P1,P2"
            // adds 5 to P1 and 5 to P2 of the rework department.
            for (String procCode : procCodes) {
                UpdateProcStock dept = Application.getBean(self, UpdateProcStock.class);
                dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                dept.setDetpCode(cdsTranH.getString("DeptCode_"));
                dept.setProcCode(procCode);
                dept.setPartCode(cdsTranB.getString("PartCode_"));
                dept.setInNum(cdsTranB.getDouble("OutNum_"));
                dept.update();
            }
            // 更新部门仓
            UpdateDeptStock upDept = Application.getBean(self, UpdateDeptStock.class);
            // Department stock is posted once per line, not per process code, using the first 12
            // characters of the 16-character department code, e.g. 5 units gives +5 there
            // regardless of how many process codes exist.
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(cdsTranB.getDouble("OutNum_"));
            upDept.exec();
            // 返工转入
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                // 更新制程仓
                UpdateProcStock transferDept = Application.getBean(self, UpdateProcStock.class);
                // Transfer postings mirror the rework postings with the sign flipped, e.g. OutNum_
                // 5 posts -5 to TransferProc_ in TransferDept_ and -5 to that department's
                // 12-character stock code.
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                transferDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                transferDept.update();
                // 更新部门仓
                UpdateDeptStock upTransfer = Application.getBean(self, UpdateDeptStock.class);
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                upTransfer.exec();
                // 更新返工数量
                EntityOne.open(self, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"), cdsTranH.getString("DeptCode_")).update(item -> {
                    item.setTFNum_(item.getTFNum_() - cdsTranB.getDouble("OutNum_"));
                });
            }
        }
        // Writes a one-year history entry naming the acting user and the slip.
        String tempStr = String.format("%s 确认了草稿状态的返工单 %s", self.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(self, tempStr);
        return true;
    }

    /**
     * 作废返工单
     */
    private boolean updateStatus3(IHandle self, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Voids a slip that was never confirmed. It needs the recycle right, rejects slips already
        // voided or with Final_ set, and changes only the header status and audit fields, because
        // a draft has posted no stock.
        PassportRecord ps = new PassportRecord(self, "make.process.record");
        DataValidateException.stopRun("您没有返工单作废权限，不允许作废单据！", !ps.isRecycle());

        openTranDetail(self, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // Final_ is true after confirmation, so a confirmed slip must first be reversed to draft
        // through updateStatus0 before it can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", self.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        String tempStr = String.format("%s 作废了草稿状态的返工单 %s", self.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(self, tempStr);
        return true;
    }

    /**
     * 反过帐
     */
    private boolean updateStatus0(IHandle self, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Reverses a confirmed slip back to draft. It needs the cancel right, rejects slips
        // already at 0 or voided, clears Final_ on the header and lines, and posts the negation of
        // every quantity updateStatus1 posted.
        PassportRecord ps = new PassportRecord(self, "make.process.record");
        DataValidateException.stopRun("您没有返工单撤销权限，不允许撤销！", !ps.isCancel());

        openTranDetail(self, cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            // The message reports when and by whom the slip was voided, taken from the audit
            // fields that updateStatus3 wrote.
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", self.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // Unlike confirmation, no zero-quantity or empty-body check is made, since the loop only
        // undoes postings line by line.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 更新单身状态
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // 更新制程仓
            String[] procCodes = cdsTranH.getString("ProcCode_").split(",");
            // The stored TBDate_ and ProcCode_ are used, which are the values the confirmation
            // posted with, because updateProc and modify refuse changes while the slip is
            // confirmed.
            for (String procCode : procCodes) {
                UpdateProcStock dept = Application.getBean(self, UpdateProcStock.class);
                dept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                dept.setDetpCode(cdsTranH.getString("DeptCode_"));
                dept.setProcCode(procCode);
                dept.setPartCode(cdsTranB.getString("PartCode_"));
                // The rework side gets -OutNum_ here, e.g. 5 units gives -5 per process code and
                // -5 for the department, cancelling the +5 from confirmation.
                dept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                dept.update();
            }
            // 更新部门仓
            UpdateDeptStock upDept = Application.getBean(self, UpdateDeptStock.class);
            upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
            upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
            upDept.setPartCode(cdsTranB.getString("PartCode_"));
            upDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
            upDept.exec();
            // 返工转入
            if (!"".equals(cdsTranH.getString("TransferDept_"))) {
                // 更新制程仓
                UpdateProcStock transferDept = Application.getBean(self, UpdateProcStock.class);
                transferDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                transferDept.setDetpCode(cdsTranH.getString("TransferDept_"));
                transferDept.setProcCode(cdsTranH.getString("TransferProc_"));
                transferDept.setPartCode(cdsTranB.getString("PartCode_"));
                // The transfer side gets +OutNum_, and TFNum_ is raised by the same amount, e.g. 7
                // back to 12.
                transferDept.setInNum(cdsTranB.getDouble("OutNum_"));
                transferDept.update();
                // 更新部门仓
                UpdateDeptStock upTransfer = Application.getBean(self, UpdateDeptStock.class);
                upTransfer.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upTransfer.setDeptCode(cdsTranH.getString("TransferDept_").substring(0, 12));
                upTransfer.setPartCode(cdsTranB.getString("PartCode_"));
                upTransfer.setInNum(cdsTranB.getDouble("OutNum_"));
                upTransfer.exec();
                // 更新返工数量
                EntityOne.open(self, WPProcDetailEntity.class, cdsTranB.getString("WPNo_"), cdsTranH.getString("DeptCode_")).update(item -> {
                    item.setTFNum_(item.getTFNum_() + cdsTranB.getDouble("OutNum_"));
                });
            }
        }
        String tempStr = String.format("%s 撤消了已生效的返工单 %s", self.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(self, tempStr);
        return true;
    }

    /**
     * Loads the slip header into cdsTranH and its lines into cdsTranB for the current company.
     * Callers must pass fresh queries, because the SQL is appended to whatever the queries already
     * hold.
     */
    private void openTranDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.add("select * From %s", "transferh");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // A missing header throws TBNoNotFindException, while an empty body is allowed here and
        // left to each caller to judge.
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }

        cdsTranB.add("select * From %s", "transferb");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.open();
    }

    /**
     * 新增返工单，根据前端扫描的派工单号生成返工单身记录
     */
    @DataValidates({
            @DataValidate(value = "WPNo_", message = "派工单号不允许为空！"),
            @DataValidate(value = "TBNo_", message = "返工单号不允许为空！"),
    })
    public DataSet scanQrcode(IHandle handle, DataRow headIn) throws DataValidateException {
        // Adds one line to a slip for a scanned work plan number. The plan must exist in WorkPlan,
        // must have at least one ProDayB report, and must not already be on the slip.
        String wpNo = headIn.getString("WPNo_");
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", wpNo).build();
        ds.openReadonly();
        if (ds.eof()) {
            throw new DataValidateException(String.format("派工单 %s 不存在，请确认扫描是否有误", wpNo));
        }

        // The part code for the new line comes from the first ProDayB report returned for the
        // plan.
        MysqlQuery query2 = new MysqlQuery(handle);
        query2.add("select * from %s", "ProDayB");
        query2.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("WPNo_", wpNo).build();
        query2.openReadonly();
        if (query2.eof()) {
            throw new DataValidateException(String.format("派工单 %s 还未报工，不允许返工", wpNo));
        }

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select * from %s", "transferb");
        dsB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        dsB.add("order by It_");
        dsB.open();
        // Any existing line with the same WPNo_ rejects the scan, so each work plan appears at
        // most once per slip.
        while (dsB.fetch()) {
            if (dsB.locate("WPNo_", wpNo)) {
                throw new DataValidateException(String.format("派工单 %s 已扫描", wpNo));
            }
        }
        // Line numbers continue from the highest It_ (the query is ordered by It_) when eof() is
        // false, e.g. a last It_ of 3 gives 4; otherwise numbering starts at 1.
        int it = 1;
        if (!dsB.eof()) {
            dsB.last();
            it = dsB.getInt("It_") + 1;
        }

        // Unit, description and specification are copied from the part master at scan time.
        PartinfoEntity entity = EntityQuery.findOne(handle, PartinfoEntity.class, query2.getString("PartCode_")).get();
        dsB.append();
        dsB.setValue("CorpNo_", handle.getCorpNo());
        dsB.setValue("TBNo_", tbNo).setValue("It_", it);
        dsB.setValue("PartCode_", query2.getString("PartCode_")).setValue("Unit_", entity.getUnit_());
        dsB.setValue("Desc_", entity.getDesc_()).setValue("Spec_", entity.getSpec_());
        dsB.setValue("WPNo_", wpNo);
        // Quantities start at zero, so the line is a placeholder until modify sets OutNum_.
        dsB.setValue("OutNum_", 0).setValue("SrcapNum_", 0);
        dsB.setValue("Final_", false);
        dsB.post();

        // Size_ reports how many lines the slip now holds, for display after each scan.
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("Size_", dsB.size());
        return dataSet.setState(1);
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "返工单号不允许为空"),
            @DataValidate(value = "ProcCode_", message = "制程不允许为空"),
    })
    public DataSet createOP(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // 查询返工单
        String tbNo = headIn.getString("TBNo_");
        // Builds an OP document from a rework slip. The head carries the slip's department, the
        // default warehouse and the slip number as ManageNo_, and each slip line becomes one
        // negative-quantity line priced by ProcDeputeWithNum. The document is then saved through
        // the local TAppODToTB.Append service.
        TranTFHEntity entityH = EntityOne.open(handle, TranTFHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo)).get();
        EntityMany<TranTFBEntity> entityMany = EntityMany.open(handle, TranTFBEntity.class, tbNo);

        // 获取返工单制程、部门
        String procCode = headIn.getString("ProcCode_");
        String deptCode = entityH.getDeptCode_();
        // 获取默认仓库
        String whCode = DefaultCWCode.getString(handle);

        // The head is filled with today's date, zeroed totals and draft status; TAppODToTB.Append
        // receives it exactly as set here.
        DataSet dataIn = new DataSet();
        DataRow head = dataIn.head();
        head.setValue("TB_", TBType.OP.name());
        head.setValue("CorpNo_", handle.getCorpNo());
        head.setValue("TBDate_", new Datetime().getDate());
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        head.setValue("PlanNum_", 0);
        head.setValue("WorkNum_", 0);
        head.setValue("PrintTimes_", 0);
        head.setValue("WorkTime_", 0);
        head.setValue("TAmount_", 0);
        head.setValue("WorkType_", 2);
        head.setValue("WHCode_", whCode);
        head.setValue("DeptCode_", deptCode);
        head.setValue("ManageNo_", tbNo);

        // The OP-field switch is read once outside the loop and decides whether Num2_, Technician_
        // and MachineNo_ are copied from ProcDayWithOrder for each line.
        boolean enableOP = CorpConfig.enableOPFields(handle);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        // 获取返工单下单身信息
        for (TranTFBEntity entityB : entityMany) {
            // 获取派工单下工单信息
            String wpNo = entityB.getWPNo_();
            // Each line is traced from its work plan to the order line (OrdNo_, OrdIt_); a missing
            // plan or order line aborts the whole document with DataValidateException.
            Workplan entity = EntityOne.open(handle, Workplan.class, wpNo).isEmptyThrow(() -> new DataValidateException(String.format("派工单号 %s 不存在", wpNo))).get();
            String ordNo = entity.getOrdNo_();
            int ordIt = entity.getOrdIt_();
            Ordb ordb = EntityOne.open(handle, Ordb.class, ordNo, String.valueOf(ordIt)).isEmptyThrow(() -> new DataValidateException(String.format("", ordNo, ordIt))).get();

            dataIn.append();
            dataIn.setValue("CorpNo_", handle.getCorpNo());
            // It_ is taken from recNo right after append, so lines are numbered 1, 2, 3 in the
            // order the slip lines are read.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("OrdNo_", ordNo);
            dataIn.setValue("OrdIt_", ordIt);
            dataIn.setValue("ProcCode_", procCode);
            dataIn.setValue("PartCode_", entityB.getPartCode_());
            // The unit price is looked up for the slip's department, the requested process, the
            // part and the order line's MakeNum_.
            double oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, entityB.getPartCode_(), ordb.getMakeNum_(), 0);
            // A zero Rate1_ on the order line is replaced by 1 so the line always carries a
            // non-zero rate.
            if (ordb.getRate1_() == 0) {
                dataIn.setValue("Rate1_", 1);
            } else {
                dataIn.setValue("Rate1_", ordb.getRate1_());
            }
            // OutNum_ and Num_ are the negated rework quantity, and Amount_ follows with the same
            // sign, e.g. OutNum_ 5 at price 2.0 gives -5 and -10.0.
            dataIn.setValue("OutNum_", -entityB.getOutNum_());
            dataIn.setValue("SrcapNum_", 0);
            dataIn.setValue("Num_", -entityB.getOutNum_());
            dataIn.setValue("OriUP_", oriUP);
            dataIn.setValue("Amount_", dataIn.getDouble("OutNum_") * oriUP);
            dataIn.setValue("Final_", false);
            if (enableOP) {
                dataIn.setValue("Num2_", procDay.getField(handle, procCode, ordNo, ordIt, "Num2_"));
                dataIn.setValue("Technician_", procDay.getField(handle, procCode, ordNo, ordIt, "Technician_"));
                dataIn.setValue("MachineNo_", procDay.getField(handle, "", ordNo, ordIt, "MachineNo_"));
            }
            dataIn.setValue("WatchStaff_", procDay.getField(handle, procCode, ordNo, ordIt, "WatchStaff_"));
        }
        // Any failure reported by the append service is rethrown with its message; on success the
        // new OP number from its head is returned as OPNo_.
        ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(handle, dataIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.dataOut().message());
        }
        String opNo = svr.dataOut().head().getString("TBNo_");
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("OPNo_", opNo);
        return dataOut.setOk();
    }


    /**
     * Builds print data: one row per slip line with order dates, part details and size fields
     * parsed from the part master, plus Body2 in the head, a JSON list of (line, process code,
     * process name) rows.
     */
    @DataValidate(value = "TBNo_", name = "单据编号")
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        EntityOne<TranTFHEntity> head = EntityOne
                .open(handle, TranTFHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到返工单号：%s", tbNo));
        TranTFHEntity headEntity = head.get();
        EntityMany<TranTFBEntity> many = EntityMany.open(handle, TranTFBEntity.class, tbNo);

        DataSet dataSet = new DataSet();
        DataSet dataSet2 = new DataSet();
        dataSet.head().setValue("TBNo_", tbNo);
        dataSet.head().setValue("Remark_", headEntity.getRemark_());

        // Four batch caches serve all lines, so lookups inside the loop do not run one query per
        // line.
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<Workplan> planList = EntityQuery.findBatch(handle, Workplan.class);
        BatchCache<Ordh> ordhList = EntityQuery.findBatch(handle, Ordh.class);
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        for (TranTFBEntity entity : many) {
            dataSet.append();
            // The listed size columns are set to empty first, so every row has them even when a
            // part's text does not supply them, and the 头 and 脚 checks below read empty rather
            // than missing values.
            dataSet.setValue("吃铅", "").setValue("尾径", "").setValue("身径", "").setValue("脚径", "").setValue("尾长", "").setValue("身长", "").setValue("脚长", "").setValue("总长", "").setValue("数", "").setValue("加粗尾", "").setValue("漂尾", "").setValue("配件上部", "").setValue("配件下部", "").setValue("脚尖", "").setValue("尾尖", "").setValue("碳纤", "").setValue("钢管规格", "");
            String wpNo = entity.getWPNo_();
            dataSet.setValue("WPNo_", wpNo);
            dataSet.setValue("OutNum_", entity.getOutNum_());
            dataSet.setValue("RWRemark_", entity.getRemark_());
            // Order dates and ManageNo_ are filled only when both the work plan and its order
            // header are found; otherwise those columns stay unset for the row.
            planList.get(wpNo).ifPresent(wkEntity -> {
                String ordNo = wkEntity.getOrdNo_();
                ordhList.get(ordNo).ifPresent(ordhEntity -> {
                    dataSet.setValue("TBDate_", ordhEntity.getTBDate_());
                    dataSet.setValue("OutDate_", ordhEntity.getOutDate_());
                    dataSet.setValue("ManageNo_", ordhEntity.getManageNo_());
                });
            });
            String partCode = entity.getPartCode_();
            partList.get(partCode).ifPresent(partEntity -> {
                dataSet.setValue("PartTypeRemark", partEntity.getPartType_());
                dataSet.setValue("Class2_", partEntity.getClass2_());
                dataSet.setValue("Desc_", partEntity.getDesc_());
                // Space-separated tokens of the form key:value, with either an ASCII or a
                // full-width colon, become columns. For example "尾径:8 尾长:10" sets 尾径=8 and 尾长=10;
                // "x:" sets x to empty, and "a:b:c" sets a=b.
                String[] items = partEntity.getSpec_().split(" ");
                for (String item : items) {
                    if (item.contains(":")) {
                        String[] arr = item.split(":");
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    } else if (item.contains("：")) {
                        String[] arr = item.split("：");
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    }
                }
                // Remark_ is parsed with the same token rules, so a key found in both Spec_ and
                // Remark_ takes its value from Remark_.
                String[] arrs = partEntity.getRemark_().split(" ");
                for (int i = 0; i < arrs.length; i++) {
                    if (!Utils.isEmpty(arrs[i])) {
                        if (arrs[i].contains(":")) {
                            String[] arr = arrs[i].split(":");
                            if (arr.length > 0) {
                                dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                            }
                        } else if (arrs[i].contains("：")) {
                            String[] arr = arrs[i].split("：");
                            if (arr.length > 0) {
                                dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                            }
                        }
                    }
                }
                // EnSpec_ and EnDesc_ are split only on the full-width colon and Class3_ only on
                // the ASCII colon. When no colon is present, the fixed column 型号, 编号 or 材质 is set
                // to empty instead.
                if (partEntity.getEnSpec_().contains("：")) {
                    String[] arr = partEntity.getEnSpec_().split("：");
                    if (arr.length > 0) {
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    } else {
                        dataSet.setValue("型号", "");
                    }
                } else {
                    dataSet.setValue("型号", "");
                }
                if (partEntity.getEnDesc_().contains("：")) {
                    String[] arr = partEntity.getEnDesc_().split("：");
                    if (arr.length > 0) {
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    } else {
                        dataSet.setValue("编号", "");
                    }
                } else {
                    dataSet.setValue("编号", "");
                }
                if (partEntity.getClass3_().contains(":")) {
                    String[] arr = partEntity.getClass3_().split(":");
                    if (arr.length > 0) {
                        dataSet.setValue(arr[0], arr.length > 1 ? arr[1] : "");
                    } else {
                        dataSet.setValue("材质", "");
                    }
                } else {
                    dataSet.setValue("材质", "");
                }
            });
            // 头 is filled only when 尾径, 尾长 and 身长 are all present, and 脚 only when 脚径, 脚长 and 身长
            // are present; otherwise each is set to empty.
            if (Utils.isEmpty(dataSet.getString("尾径")) || Utils.isEmpty(dataSet.getString("尾长")) || Utils.isEmpty(dataSet.getString("身长"))) {
                dataSet.setValue("头", "");
            } else {
                // Division binds before addition, so the length is 尾长 + 身长/2. For example 尾径 "8",
                // 尾长 "10", 身长 "30" gives "8*25cm".
                dataSet.setValue("头", dataSet.getString("尾径") + "*" + Utils.formatFloat("#.##", getNumber(dataSet, "尾长") + getNumber(dataSet, "身长") / 2.0) + "cm");
            }
            if (Utils.isEmpty(dataSet.getString("脚径")) || Utils.isEmpty(dataSet.getString("脚长")) || Utils.isEmpty(dataSet.getString("身长"))) {
                dataSet.setValue("脚", "");
            } else {
                // The foot length is 脚长 + 身长/2 + 2. For example 脚径 "6", 脚长 "5", 身长 "30" gives
                // "6*22cm".
                dataSet.setValue("脚", dataSet.getString("脚径") + "*" + Utils.formatFloat("#.##", getNumber(dataSet, "脚长") + getNumber(dataSet, "身长") / 2 + 2) + "cm");
            }
            // Body2 gets one row per process code of the slip for every line, e.g. 3 lines with
            // "P1,P2" produce 6 rows tagged by WPNo_.
            String[] split = headEntity.getProcCode_().split(",");
            for (String procCode : split) {
                dataSet2.append().setValue("ProcCode_", procCode);
                dataSet2.setValue("WPNo_", wpNo);
                dataSet2.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
            }
        }
        dataSet.head().setValue("Body2", dataSet2.json());
        return dataSet.setOk();
    }

    /**
     * Returns the first decimal number found in the field's text, e.g. "12.5cm" gives 12.5, and
     * text with no digits gives 0.
     */
    private double getNumber(DataSet DataOut, String field) {
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
        Matcher matcher = pattern.matcher(DataOut.getString(field));
        return Double.valueOf(matcher.find() ? matcher.group() : "0");
    }

    /**
     * Standalone entry point that passes this service class to ServiceSign.buildSourceCode; none
     * of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranRW.class);
    }
}
