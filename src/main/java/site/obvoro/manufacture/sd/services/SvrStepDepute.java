/*
 * Maintains quotation sheets that attach unit prices to part codes for one work step within a
 * department. Each sheet has a header row in stepdeputeh and numbered body lines in stepdeputeb.
 * The public methods take their input from dataIn() and write results to dataOut(). Saving and
 * status changes run inside a transaction, always reload the sheet through openTranDetail, and
 * then call flush on the ProcDeputeWithNum and ProcDeputeWithOrder beans so their derived step
 * prices follow the change. The header's Status_ and Final_ values decide which edits are allowed:
 * saving is refused once Final_ is set, and voiding requires an unconfirmed sheet.
 */
package site.obvoro.manufacture.sd.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.manufacture.op.services.ProcDeputeWithNum;
import site.obvoro.manufacture.op.services.ProcDeputeWithOrder;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype-scoped service, so a new instance is created for each lookup. Its state comes only
 * from the handle it was created with and from dataIn()/dataOut().
 */
@Description("工序报价单服务")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-10-14")
public class SvrStepDepute extends CustomService {

    //查询工序报价单主档中符合条件的资料
    public boolean search() {
        // Lists sheet headers that match the optional head filters, always limited to the current
        // corporation.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 must match exactly. A value of -2 or lower instead keeps every
            // sheet whose Status_ is above -1, so -2 returns both drafts (0) and effective sheets
            // (1) but leaves out voided ones (-1).
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("StepCode_")) {
            f.byField("h.StepCode_", headIn.getString("StepCode_"));
        }
        // With the ShowAllCus option on, the creator filter comes from the caller's AppUser_. With
        // it off, a user only ever sees sheets they created.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is read only when TBDate_From is present, so the caller must send both
            // values for a date range.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.DeptCode_,h.StepCode_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.UpdateUser_,h.UpdateDate_,");
        f.add("h.AppUser_,h.AppDate_ from %s h", "stepdeputeh");
        MysqlQuery cdsTmp = f.open();

        // Department and step names are not stored in the header. They are added to each output
        // row afterwards from cached entity lookups, with getOrDefault used when a code has no
        // match.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        // 加入部门名称和工序名称
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        // first() rewinds the output cursor so the fetch loop starts at the first appended row.
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("StepCode_")));
        }
        return true;
    }

    //查询一张工序报价单中的资料
    public boolean download() throws TBNoNotFindException, SupNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = this.dataIn().head().getString("TBNo_");
        // allowEof is true, so an unknown TBNo_ does not throw here.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        // Header fields are copied first, then the looked-up display names and user names are
        // added. The body rows, which include part description, spec and unit from PartInfo, are
        // appended last.
        this.dataOut().head().copyValues(cdsTranH.current());
        // 加入部门名称和工序名称
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dataOut().head().setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, cdsTranH.getString("StepCode_")));
        // 加入建档员工姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        // 加入最后变更人员姓名
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        this.dataOut().appendDataSet(cdsTranB);
        return true;
    }

    // 新增一张工序报价单
    public boolean append() throws TBNoNotFindException, DataValidateException {
        // Adding and modifying share the Save logic. They differ only in the permission action
        // checked against the same right code.
        if (!SecurityPolice.check(this, "make.stdcost.other", "insert")) {
            return this.fail("权限不足，您没有工序报价单新增权限");
        }
        return this.Save();
    }

    // 修改工序报价单
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        if (!SecurityPolice.check(this, "make.stdcost.other", "update")) {
            return this.fail("权限不足，您没有工序报价单修改权限");
        }
        return this.Save();
    }

    //保存工序报价单的内容
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        // Every database change in this block becomes permanent only when tx.commit() is reached.
        // Any exception thrown earlier leaves the transaction uncommitted.
        try (var tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            DataRow headIn = this.dataIn().head();

            // 检查单据是否已生效，如果已生效，则不可以保存数据
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            // 验证部门是否存在
            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_"))
                    .orElseThrow(() -> new DataValidateException("部门名称不存在，请检查您的输入或退出系统再试一次！"));

            // 如果单据号为空字符串，则生成新的单据号
            String tbNo = headIn.getString("TBNo_");
            // Only an empty string triggers numbering: a new number of type SD is built from
            // BuildTBNo. Any other value is used as given, and a value with no stored match
            // creates a new sheet under that number.
            if ("".equals(tbNo)) { //检查TBNo_有无值，没有则给出一个新的
                tbNo = BuildTBNo.CreateOfTB(this, TBType.SD);
            }
            //根据单号打开单据
            this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // An empty header result means a new sheet. It starts as a draft (Status_ 0, Final_
            // false) and records the current user and time as its creator.
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("Status_", 0);
                cdsTranH.setValue("Final_", false);
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                if (cdsTranH.getBoolean("Final_")) {
                    throw new DataValidateException("调用错误，不能保存已生效的数据！");
                }
                cdsTranH.edit();
            }
            // 表头状态：0，草稿，1，生效， -1，作废
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            // Only these five business fields come from the input header. Company, type, number
            // and the update stamp are always set by the server, whatever the caller sends.
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "ManageNo_",
                    "DeptCode_", "StepCode_", "Remark_"});
            cdsTranH.setValue("TB_", TBType.SD.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 记录条目不能超过1000笔
            if (this.dataIn().size() >= 1000) {
                throw new DataValidateException("单身记录超过1000笔，不允许保存，请您分多张单据保存！");
            }

            // 如果单身里没有的资料就删除！
            DataSet dataIn = this.dataIn();
            // Any stored line whose It_ is missing from the input is deleted, which makes the
            // input the complete list of lines.
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            //插入或者更新已有资料
            for (dataIn.first(); dataIn.fetch(); ) {
                // Input lines are matched to stored lines by It_. A match is edited in place; a
                // line without a match is appended and takes its PartCode_ only on creation.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    // A new line gets its current record position as a temporary It_. For example,
                    // appending after three stored lines gives It_ 4. The renumbering loop below
                    // makes the final values consecutive.
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("Final_", false);
                }
                cdsTranB.copyRecord(dataIn.current(), new String[]{
                        "OriUP_", "Remark_"});
                // MinNum_ and MaxNum_ are overwritten only when the input supplies them, so an
                // edit that omits them keeps the stored quantity limits.
                if (dataIn.current().hasValue("MinNum_")) {
                    cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
                }
                if (dataIn.current().hasValue("MaxNum_")) {
                    cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
                }
                cdsTranB.post();
            }

            //重新编排行序
            for (cdsTranB.first(); cdsTranB.fetch(); ) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }

            // The sheet is reopened so the returned data reflects what was written, including the
            // joined PartInfo columns.
            this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
            //回传单头部份
            dataOut().head().copyValues(cdsTranH.current());
            // 加入部门名称和工序名称
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            dataOut().head().setValue("DeptName_", deptName);
            dataOut().head().setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, cdsTranH.getString("StepCode_")));

            // 回传单身部份
            dataOut().appendDataSet(cdsTranB);

            tx.commit();
        }

        // 刷新按数量与按订单的工序报价
        var numService = Application.getBean(ProcDeputeWithNum.class);
        numService.flush(this);
        var orderService = Application.getBean(ProcDeputeWithOrder.class);
        orderService.flush(this);
        return true;
    }

    // 工序报价单状态的更新，包括-1、0、1
    public boolean update_status() throws TBNoNotFindException, DataValidateException {
        // Dispatches on the requested new status. All three transitions run in one transaction, so
        // a failure anywhere in a handler commits nothing.
        try (var tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int status = this.dataIn().head().getInt("Status_");
            String tbNo = this.dataIn().head().getString("TBNo_");
            // 区分各个不同状态事件
            switch (status) {
                case 0:
                    updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                // A requested status of -1 (void) is handled by updateStatus3.
                case -1:
                    updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(
                            "错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            tx.commit();
        }
        return true;
    }

    //查询工序报价单的单身明细
    public boolean searchStepDeputeBDetail() {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            // Unlike search, only exactly -2 widens the filter to non-voided sheets. Every other
            // value, including values below -2, must match Status_ exactly.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("h.Status_>-1");
            } else {
                f.byField("h.Status_", headIn.getInt("Status_"));
            }
        }
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("StepCode_")) {
            f.byField("h.StepCode_", headIn.getString("StepCode_"));
        }
        // The search text has its asterisks removed. A part-matching condition is then built by
        // TAppPartStock.AddSearch for the PartInfo alias pi and added through Utils.copy as a raw
        // condition.
        if (headIn.hasValue("SearchText_") && headIn.getString("SearchText_") != null
                && !"".equals(headIn.getString("SearchText_"))) {
            String sqlCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(Utils.copy(sqlCmd, 1, sqlCmd.length()));
        }
        if (headIn.hasValue("Disable_")) {
            // Disable_ filters on the body line, so disabled lines can be included or excluded
            // independently of the header status.
            f.byField("b.Disable_", headIn.getBoolean("Disable_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Each output row is one body line joined to its header and part data. Body lines whose
        // PartCode_ has no PartInfo row are dropped by the inner join.
        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.Remark_,b.Final_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,h.DeptCode_,h.StepCode_,b.MinNum_,b.MaxNum_,b.Disable_");
        f.add("from %s h", "stepdeputeh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.open();

        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
        // 加入部门名称和工序名称
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("StepCode_")));
        }
        return true;
    }

    // 撤销
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // Cancelling moves an effective sheet back to draft. It requires the cancel right and
        // rejects sheets that are already drafts or already voided, which leaves only status 1 as
        // a valid starting point.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun("您没有工序报价单撤销权限，不允许撤销！", !ps.isCancel());
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }
        // Final_ is cleared on the header and on every body line, so the whole sheet can be edited
        // and saved again.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 刷新按数量与按订单的工序报价
        var numService = Application.getBean(ProcDeputeWithNum.class);
        numService.flush(this);
        var orderService = Application.getBean(ProcDeputeWithOrder.class);
        orderService.flush(this);
        // The audit message is stored through the Year1 history level, using the session user's
        // name and the sheet number.
        String tempStr = String.format("%s 撤销了生效状态的工序报价单 %s", this.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 生效
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // Confirming requires the finish right, rejects a sheet already at status 1, and rejects a
        // sheet with no body lines.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun("您没有工序报价单生效权限，不允许生效！", !ps.isFinish());
        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);

        // 生效时自动更新单据日期为当前日期
        // 参数配置中设置生效日期更新为异动日期
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // With the UpdateTBDateToEffectiveDate option on, the sheet date becomes today's date
            // at confirmation. Without it, the date entered by the user is kept.
            cdsTranH.setValue("TBDate_", new FastDate());
        }

        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            // Any line priced at 0 aborts the whole confirmation, including the header change
            // already posted, because the transaction is never committed. The message names the
            // line's It_.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format("序 %d 单身价格为0，不允许生效！", cdsTranB.getInt("It_")));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }

        // 刷新按数量与按订单的工序报价
        var numService = Application.getBean(ProcDeputeWithNum.class);
        numService.flush(this);
        var orderService = Application.getBean(ProcDeputeWithOrder.class);
        orderService.flush(this);

        String tempStr = String.format("%s 确认了草稿状态的工序报价单 %s", this.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 作废
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // Voiding requires the recycle right and works only on a sheet that is not yet voided and
        // not effective. An effective sheet must first be cancelled back to draft.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun("您没有工序报价单作废，不允许作废！", !ps.isRecycle());
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // Only the header changes. The body lines keep their Final_ values, which are already
        // false for a non-effective sheet.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 刷新按数量与按订单的工序报价
        var numService = Application.getBean(ProcDeputeWithNum.class);
        numService.flush(this);
        var orderService = Application.getBean(ProcDeputeWithOrder.class);
        orderService.flush(this);
        String tempStr = String.format("%s 作废了草稿状态的工序报价单 %s", this.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Loads one sheet's header and body into the two given queries, clearing any previous SQL
     * first. allowEof false would raise TBNoNotFindException for an unknown number; every call in
     * this class passes true.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean allowEof) throws TBNoNotFindException {
        // open cdsTranH
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "stepdeputeh");
        cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), escape(tbNo));
        cdsTranH.open();

        if (!allowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // open cdsTranB
        cdsTranB.clear();
        cdsTranB.add("select pi.Desc_,pi.Spec_,pi.Unit_,b.*");
        // For one particular corporation code, the body also carries CusPart_ from part_cus for a
        // fixed customer corporation code. The left join keeps lines that have no such mapping,
        // leaving CusPart_ empty.
        if ("184016".equals(this.getCorpNo())) {
            cdsTranB.add(",pc.CusPart_");
        }
        cdsTranB.add("from %s b", "stepdeputeb");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        if ("184016".equals(this.getCorpNo())) {
            cdsTranB.add("left join %s pc on b.CorpNo_=pc.CorpNo_ and pc.CusCorpNo_='%s' and b.PartCode_=pc.PartCode_",
                    "part_cus", "184019");
        }
        // The sheet number is escaped before being placed in the quoted SQL literal. The
        // corporation code comes from the handle and is inserted without escaping.
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escape(tbNo));
        cdsTranB.open();
    }

    // 转义SQL字符串中的反斜杠与单引号
    private static String escape(String value) {
        // Backslashes are doubled and each single quote becomes two. For example, O'Neil becomes
        // O''Neil and a\b becomes a\\b. A null input returns null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    //查询满足条件的资料
    public boolean searchWagesDetail() {
        // Builds a price matrix. The rows are the distinct parts that have confirmed, enabled
        // lines, and the columns are work step codes holding each part's latest price for that
        // step.
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_") && !Utils.isEmpty(headIn.getString("SearchText_"))) {
            String sqlCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f1.byParam(Utils.copy(sqlCmd, 1, sqlCmd.length()));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Only lines that are confirmed (Final_ 1) and not disabled contribute parts to the rows.
        f1.byField("b.Final_", 1);
        f1.byField("b.Disable_", false);
        f1.add("select distinct b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_");
        f1.add("from %s h", "stepdeputeh");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f1.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f1.openReadonly();
        dataOut.appendDataSet(f1.dataSet());

        // 取每个料品在每道工序下最新的生效报价
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("h.CorpNo_", this.getCorpNo());
        f2.byField("b.Final_", 1);
        f2.byField("b.Disable_", false);
        f2.add("select distinct b.PartCode_,b.OriUP_,h.StepCode_");
        f2.add("from %s h", "stepdeputeh");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        // For each part and step pair, the subquery keeps the line with the highest UID_ among
        // confirmed, enabled lines dated within the range. The outer join then returns that line's
        // price, so a later-inserted line wins over an earlier one.
        f2.add("inner join (select max(c.UID_) as UID_ from %s a", "stepdeputeh");
        f2.add("inner join %s c on a.CorpNo_=c.CorpNo_ and a.TBNo_=c.TBNo_", "stepdeputeb");
        // This date range is always applied, using TBDate_From and TBDate_To from the head, even
        // though the row query above applies it only when TBDate_From is present.
        f2.add("where c.CorpNo_='%s' and c.Final_=1 and c.Disable_=0 and a.TBDate_ between '%s' and '%s'",
                this.getCorpNo(), headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.add("group by c.Partcode_,a.StepCode_) s on s.UID_=b.UID_");
        DataSet stepDataSet = f2.openReadonly();
        // 用于保存所有生效报价单中的非重复的工序Code与Name
        Set<String> set = new LinkedHashSet<>();

        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        while (stepDataSet.fetch()) {
            String partCode = stepDataSet.getString("PartCode_");
            // A price is written only for parts already in the output rows. Parts left out by the
            // search text or by MaxRecord_ get no column values.
            if (dataOut.locate("PartCode_", partCode)) {
                // 以工序代码作为栏位名，写入该料品在此工序下的单价
                dataOut.setValue(stepDataSet.getString("StepCode_"), stepDataSet.getString("OriUP_"));
                // Each entry joins the step code and its name with a backtick. For example, step
                // code S1 named Cut gives S1`Cut. The linked set drops repeated steps and keeps
                // them in first-seen order.
                set.add(stepDataSet.getString("StepCode_") + "`" +
                        workBatch.getOrDefault(WorkStepEntity::getStepName_, stepDataSet.getString("StepCode_")));
            }
        }
        // 将工序列表放置到head中
        DataRow headOut = dataOut.head();
        // The whole set object is placed in a single head field, so a client can build the step
        // columns from it.
        headOut.setValue("set", set);
        return true;
    }

    @DataValidate(value = "Disable_", message = "使用状态不允许为空！")
    public DataSet updateDisable(IHandle handle, DataSet dataIn) {
        // One Disable_ value from the head is applied to every row, where each row names a line by
        // TBNo_ and It_.
        boolean disable = dataIn.head().getBoolean("Disable_");
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");
            // Each line gets its own BatchScript with a single UPDATE, executed immediately. Only
            // CorpNo_, TBNo_ and It_ select the row; header status is not checked.
            BatchScript bs = new BatchScript(handle);
            bs.add("update %s set Disable_=%s where CorpNo_='%s' and TBNo_='%s' and It_=%s",
                    "stepdeputeb", disable, handle.getCorpNo(), escape(tbNo), it);
            bs.exec();
            // Each change is logged through the Month3 history level, showing whether the line was
            // disabled or enabled along with its sheet number and line number.
            HistoryLevel.Month3.append(handle, String.format("%s %s 了 %s-%s 的工序报价！", handle.getSession().getUserName(), disable ? "停用" : "启用", tbNo, it));
        }
        // The result carries only state 1. The updated rows are not returned.
        return new DataSet().setState(1);
    }
}
