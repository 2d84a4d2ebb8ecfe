/*
 * Manages MRP plan documents: header rows in t_mrp_bom_h and body rows in t_mrp_bom_b, with
 * search, creation, loading, editing and status changes. search, download, searchMK and
 * searchMKorOD only read data. append inserts a header row. modify and update_status run inside a
 * Transaction and use openTranDetail to load the header and body into two MysqlQuery objects,
 * which later steps edit in place. Confirming marks the linked sales orders and queues each body
 * row for export. Undoing deletes the rows in t_mrp_bom_detail and t_mrp_bom_total. Document
 * numbers are passed through safeValue before they are formatted into hand-built SQL.
 */
package site.obvoro.manufacture.mr.services;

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
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.manufacture.mr.entity.TMrpBomhEntity;
import site.obvoro.manufacture.mr.forms.ExportBomData;
import site.obvoro.manufacture.mr.forms.QueueExportBom;
import site.obvoro.mis.other.HistoryLevel;

@Component
public class SvrMrpBom implements IService {

    /**
     * Adds a condition only for each header key that is present, so an empty headIn returns every
     * header of the current corporation, up to any MaxRecord_ limit.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery query = new BuildQuery(handle);
        query.byField("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("tbno_")) {
            query.byField("tbno_", headIn.getString("tbno_"));
        }
        if (headIn.hasValue("UID_")) {
            query.byField("UID_", headIn.getString("UID_"));
        }
        if (headIn.hasValue("manage_no_")) {
            query.byField("manage_no_", headIn.getString("manage_no_"));
        }
        if (headIn.hasValue("remark_")) {
            query.byField("remark_", headIn.getString("remark_"));
        }
        // 状态不大于-2时，只排除已作废的单据
        if (headIn.hasValue("status_")) {
            // For example, status_=1 matches only confirmed rows, while status_=-2 becomes
            // status_>-1 and keeps both 0 and 1.
            if (headIn.getInt("status_") > -2) {
                query.byField("status_", headIn.getInt("status_"));
            } else {
                query.byParam("status_>-1");
            }
        }
        // Both bounds use byBetween, only DateFrom_ gives an open-ended >= condition, and only
        // DateTo_ gives <=.
        if (headIn.hasValue("DateFrom_")) {
            if (headIn.hasValue("DateTo_")) {
                query.byBetween("tbdate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
            } else {
                query.byParam(String.format("tbdate_ >= '%s'", headIn.getFastDate("DateFrom_")));
            }
        } else if (headIn.hasValue("DateTo_")) {
            query.byParam(String.format("tbdate_ <= '%s'", headIn.getFastDate("DateTo_")));
        }

        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }

        query.add("select UID_,corp_no_,tbno_,tbdate_,status_,final_,manage_no_,remark_,");
        query.add("create_user_,create_date_,update_user_,update_date_");
        query.add("from %s ", "t_mrp_bom_h");
        // Within each corporation, the newest document dates come first.
        query.setOrderText("order by corp_no_,tbdate_ desc");
        DataSet dataOut = query.openReadonly();

        // Fills each row with readable user names looked up from the UserList cache by the stored
        // user codes.
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("create_Name", UserList.getName(dataOut.getString("create_user_")));
            dataOut.setValue("update_Name", UserList.getName(dataOut.getString("update_user_")));
        }
        return dataOut.setState(1);
    }

    public DataSet append(IHandle handle, DataRow headIn) {
        // A supplied tbno_ is used as it stands; otherwise BuildTBNo generates a new number of
        // type MP.
        String tbno = headIn.hasValue("tbno_") ? headIn.getString("tbno_") : BuildTBNo.CreateOfTB(handle, TBType.MP);

        TMrpBomhEntity cdsTmp = EntityMany.open(handle, TMrpBomhEntity.class, where -> {
            where.eq("tbno_", headIn.getString("tbno_"));
        }).insert(item -> {
            // The new header gets the current corporation, today's date, and the status and final
            // flag taken from the input.
            item.setCorp_no_(handle.getCorpNo());
            item.setTbno_(tbno);
            item.setTbdate_(new FastDate());
            item.setStatus_(headIn.getInt("status_"));
            item.setFinal_(headIn.getBoolean("final_"));
        });

        // Only the document number is returned, in the head of the result, so the caller can load
        // the document afterwards.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tbno_", cdsTmp.getTbno_());
        return dataOut.setState(1);
    }

    /**
     * 载入单据
     */
    @DataValidate(value = "tbno_", message = "单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) {
        // The header row found is copied into the head of the result, and user names are added the
        // same way as in search.
        BuildQuery query = new BuildQuery(handle);
        query.byField("corp_no_", handle.getCorpNo());
        query.byField("tbno_", headIn.getString("tbno_"));
        query.add("select * from %s ", "t_mrp_bom_h");
        query.open();

        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(query.dataSet().current());
        dataOut.head().setValue("create_Name", UserList.getName(dataOut.head().getString("create_user_")));
        dataOut.head().setValue("update_Name", UserList.getName(dataOut.head().getString("update_user_")));
        // The inner join with OrdH on make_no_ adds the order's ManageNo_ but drops any body row
        // whose make_no_ has no matching OrdH header.
        BuildQuery query1 = new BuildQuery(handle);
        query1.byField("m.corp_no_", handle.getCorpNo());
        query1.byField("m.tbno_", headIn.getString("tbno_"));
        query1.add("select m.*,h.ManageNo_ from %s m", "t_mrp_bom_b");
        query1.add("inner join %s h on h.CorpNo_=m.corp_no_ and h.TBNo_=m.make_no_", "OrdH");
        query1.open();
        dataOut.appendDataSet(query1.dataSet());
        return dataOut.setState(1);
    }

    /**
     * 更新表单状态
     */
    public boolean update_status(IHandle handle, DataRow headIn)
            throws TBNoNotFindException, DataValidateException, WorkingException {

        // Any exception thrown by the chosen branch skips tx.commit(), so header and body edits
        // made before the failure are not committed.
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            int status = headIn.getInt("status_");
            String tbNo = headIn.getString("tbno_");

            // Maps -1 to void (updateStatus3), 0 to undo and 1 to confirm; any other value is
            // rejected with a WorkingException.
            switch (status) {
                case -1:
                    updateStatus3(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    updateStatus0(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    updateStatus1(handle, cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            tx.commit();
            return true;
        }
    }

    /**
     * 撤销操作
     */
    private void updateStatus0(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {

        // Undo needs an existing header that is neither already in draft (0) nor voided (-1).
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo, false);

        if (cdsTranH.getInt("status_") == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        }

        if (cdsTranH.getInt("status_") == -1) {
            throw new WorkingException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("update_date_"), cdsTranH.getString("update_user_")));
        }


        // 第1层的料号须全部处于未审核状态才允许撤销
        MysqlQuery Detail = new MysqlQuery(handle);
        // Checks only level-1 detail rows; a single row whose pur_status_ is not 0 stops the undo
        // before anything is written.
        Detail.add("select pur_status_,part_code_ from %s", "t_mrp_bom_detail");
        Detail.add("where corp_no_='%s' and mrp_no_='%s' and level_=1",
                handle.getCorpNo(), safeValue(tbNo));
        Detail.openReadonly();
        while (Detail.fetch()) {
            if (Detail.getInt("pur_status_") != 0) {
                throw new WorkingException(String.format("料号 %s 已被标识为不需审核或者已审核，不允许撤销！",
                        Detail.getString("part_code_")));
            }
        }

        // The header is reset to draft before the body check below; if a body row is still at
        // status 0, the exception aborts the transaction and this edit is not committed.
        cdsTranH.edit();
        cdsTranH.setValue("status_", 0);
        cdsTranH.setValue("final_", false);
        cdsTranH.setValue("update_user_", handle.getUserCode());
        cdsTranH.setValue("update_date_", new Datetime());
        cdsTranH.post();

        // Each body row must already have status_ other than 0, meaning its total record was
        // generated; each row is then reset to draft and non-final.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.getInt("status_") == 0) {
                throw new WorkingException(String.format("计划单号 %s 的汇总记录还未全部生成,请稍后撤销！", tbNo));
            }
            cdsTranB.edit();
            cdsTranB.setValue("final_", false);
            cdsTranB.setValue("status_", 0);
            cdsTranB.post();
        }

        // 删除详情记录
        BatchScript deleteDetail = new BatchScript(handle);
        // Detail and total rows are keyed by mrp_no_ and are removed completely, so a later
        // confirm starts from an empty state.
        deleteDetail.add("delete from %s", "t_mrp_bom_detail");
        deleteDetail.add("where corp_no_='%s' and mrp_no_='%s'",
                handle.getCorpNo(), safeValue(cdsTranH.getString("tbno_")));
        deleteDetail.exec();

        // 删除汇总表记录
        BatchScript deleteTotal = new BatchScript(handle);
        deleteTotal.add("delete from %s", "t_mrp_bom_total");
        deleteTotal.add("where corp_no_='%s' and mrp_no_='%s'",
                handle.getCorpNo(), safeValue(cdsTranH.getString("tbno_")));
        deleteTotal.exec();

        // Writes a business log entry that is kept for one year.
        String tempStr = String.format("%s 撤消了已生效的MRP计划单 %s",
                handle.getUserCode(), tbNo);
        // 业务日志记录
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 审核确认的方式
     */
    private void updateStatus1(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {

        // Confirming needs an existing header that is neither already confirmed nor voided; draft
        // is the only state that passes.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo, false);

        if (cdsTranH.getInt("status_") == 1) {
            throw new WorkingException("不可以重复确认单据！");
        }
        if (cdsTranH.getInt("status_") == -1) {
            throw new WorkingException("不可以确认已作废单据！");
        }

        // The header is edited before the empty-body check, so a header without body rows still
        // fails and the transaction leaves it unconfirmed.
        cdsTranH.edit();
        cdsTranH.setValue("status_", 1);
        cdsTranH.setValue("final_", true);
        cdsTranH.setValue("update_user_", handle.getUserCode());
        cdsTranH.setValue("update_date_", new Datetime());
        cdsTranH.post();

        if (cdsTranB.eof()) {
            throw new WorkingException("单身记录为空，不允许确认单据！");
        }

        // This first pass starts from the freshly opened cursor and marks every body row final.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("final_", true);
            cdsTranB.post();
        }

        // 逐笔检查单身的需求单据，并加入导出队列
        QueueExportBom export = new QueueExportBom();
        // first() rewinds the cursor after the previous loop so that every body row is visited a
        // second time.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String makeNo = cdsTranB.getString("make_no_");

            // Every body row must point to an existing OrdH header; a missing order raises
            // TBNoNotFindException with that make_no_.
            MysqlQuery OrdH = new MysqlQuery(handle);
            OrdH.add("select * from %s", "OrdH");
            OrdH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), safeValue(makeNo));
            OrdH.open();
            if (OrdH.eof()) {
                throw new TBNoNotFindException(cdsTranB.getString("make_no_"));
            }

            // 如果为销售单据，则打上已转请购的标记
            if (makeNo.startsWith(TBType.OD.name())) {
                OrdH.edit();
                OrdH.setValue("ToMK_", 1);
                OrdH.post();

                MysqlQuery OrdB = new MysqlQuery(handle);
                OrdB.add("select * from %s", "OrdB");
                OrdB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), safeValue(makeNo));
                OrdB.add("and It_='%s'", safeValue(cdsTranB.getString("make_it_")));
                OrdB.open();
                if (OrdB.eof()) {
                    throw new WorkingException(String.format("订单 %s 不存在单序为 %s 的记录"
                            , makeNo, cdsTranB.getString("make_it_")));
                }
                // The matching order line is found by make_it_ and flagged ToMK_=1. Its MakeNum_
                // is overwritten with this body row's num_, which searchMK then reads in place of
                // Num_.
                OrdB.edit();
                OrdB.setValue("ToMK_", 1);
                // 请购量记录为单身数量
                OrdB.setValue("MakeNum_", cdsTranB.getDouble("num_"));
                OrdB.post();
            }
            // 加入导出队列
            export.appendToLocal(
                    handle,
                    new ExportBomData(
                            cdsTranB.getString("tbno_"),
                            cdsTranB.getInt("it_"),
                            makeNo,
                            cdsTranB.getInt("make_it_"),
                            cdsTranB.getString("part_code_"),
                            0,
                            cdsTranB.getDouble("num_"),
                            "",
                            OrdH.getString("CusCode_")
                    )
            );
        }

        String tempStr = String.format("%s 确认了草稿状态的MRP计划单 %s",
                handle.getUserCode(), tbNo);
        // 业务日志记录
        HistoryLevel.Year1.append(handle, tempStr);
    }

    /**
     * 作废单据
     */
    private void updateStatus3(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // A draft can be voided, but a header with final_ set cannot; it has to be undone first,
        // which clears final_.
        openTranDetail(handle, cdsTranH, cdsTranB, tbNo, false);

        if (cdsTranH.getInt("status_") == -1) {
            throw new WorkingException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("final_")) {
            throw new WorkingException("您不可以直接作废已生效的单据！");
        }

        // Only the header status changes; body rows and final_ are left as they are.
        cdsTranH.edit();
        cdsTranH.setValue("status_", -1);
        cdsTranH.setValue("update_user_", handle.getUserCode());
        cdsTranH.setValue("update_date_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format("%s 作废了草稿状态的MRP计划单 %s",
                handle.getUserCode(), tbNo);
        // 业务日志记录
        HistoryLevel.Year1.append(handle, tempStr);
    }


    /**
     * 打开单据及单身记录，AllowEof为false时单头不存在则报错
     */
    private void openTranDetail(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws TBNoNotFindException {
        // 单头
        cdsTranH.clear();
        cdsTranH.add("select * from %s where corp_no_='%s' and tbno_='%s'",
                "t_mrp_bom_h", handle.getCorpNo(), safeValue(tbNo));
        cdsTranH.open();

        if ((!AllowEof) && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 单身
        cdsTranB.clear();
        // The body is always opened, even when it is empty; the callers decide whether an empty
        // body is an error.
        cdsTranB.add("select * from %s where corp_no_='%s' and tbno_='%s'",
                "t_mrp_bom_b", handle.getCorpNo(), safeValue(tbNo));
        cdsTranB.open();
    }

    // 转义单引号字符串中的特殊字符
    private static String safeValue(String value) {
        // A null value stays null. Backslashes are doubled before quotes are doubled, so O'Neil
        // becomes O''Neil and a\b becomes a\\b inside a single-quoted SQL literal.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 查询表单，转请购
     */
    public DataSet searchMK(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists the open lines of one confirmed order (Finish_ and MKFinish_ both 0); a blank
        // TBNo_ is rejected before any query runs.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单据编号不能为空！", Utils.isEmpty(tbNo));

        BuildQuery query = new BuildQuery(handle);
        query.byField("h.CorpNo_", handle.getCorpNo());
        query.byField("h.Status_", 1);
        query.byField("b.Finish_", 0);
        query.byField("b.MKFinish_", 0);
        query.byParam("b.MakeNum_>0 or b.Num_>0");
        query.byField("b.TBNo_", tbNo);
        query.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        // MakeNum_为0时取订单数量
        query.add("(case when b.MakeNum_='0' then b.Num_ else b.MakeNum_ end) as Num_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");

        DataSet dataOut = query.openReadonly();
        return dataOut.setState(1);
    }

    /**
     * 查询销售订单，转请购
     */
    public DataSet searchMKorOD(IHandle handle, DataRow headIn) {
        // Lists confirmed order headers that still have an open line, taken from OrdB joined to
        // customer names.
        BuildQuery query = new BuildQuery(handle);
        query.byField("h.CorpNo_", handle.getCorpNo());
        query.byField("b.Finish_", 0);
        query.byField("b.MKFinish_", 0);
        query.byParam("b.MakeNum_>0 or b.Num_>0");
        // Leaves out orders whose MakeNo_ begins with the two letters of the MP type name.
        query.byParam(String.format("left(h.MakeNo_,2)<>'%s'", TBType.MP.name()));

        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Status_", 1);

        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // ManageNo_ is matched through byLink instead of an exact byField match.
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }

        query.add("select h.TBDate_,h.TBNo_,h.WHCode_,h.CusCode_,h.ManageNo_,h.OutDate_,");
        query.add("ci.Name_ as CusName_,h.Remark_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        // Grouping by h.TBNo_ collapses the header-line join to one row per order, sorted by date
        // and then by number.
        query.setOrderText("group by h.TBNo_ order by h.TBDate_,h.TBNo_");
        DataSet dataOut = query.openReadonly();
        return dataOut.setState(1);
    }

    /**
     * 单据的修改
     */
    public boolean modify(IHandle handle, DataSet dateIn)
            throws TBNoNotFindException, DataValidateException, WorkingException {

        try (Transaction tx = new Transaction(handle)) {
            // A document whose input head has final_ set cannot be saved; edits are allowed only
            // before confirmation.
            if (dateIn.head().getBoolean("final_")) {
                throw new WorkingException("调用错误，不能保存已生效的数据！");
            }

            String tbNo = dateIn.head().getString("tbno_");
            if ("".equals(tbNo)) {
                throw new WorkingException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);

            // The stored header must exist; tbdate_ is updated only when it is supplied, while
            // manage_no_ and remark_ are always written from the input.
            openTranDetail(handle, cdsTranH, cdsTranB, tbNo, false);

            cdsTranH.edit();
            if (dateIn.head().hasValue("tbdate_")) {
                cdsTranH.setValue("tbdate_", dateIn.head().getFastDate("tbdate_"));
            }
            cdsTranH.setValue("manage_no_", dateIn.head().getString("manage_no_"));
            cdsTranH.setValue("remark_", dateIn.head().getString("remark_"));

            cdsTranH.setValue("update_user_", handle.getUserCode());
            cdsTranH.setValue("update_date_", new Datetime());
            cdsTranH.post();

            // 自动删除显示面板上没有的记录;
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (dateIn.locate("it_", cdsTranB.getInt("it_"))) {
                    cdsTranB.next();
                    continue;
                }
                cdsTranB.delete();
            }

            // 单身记录500笔限制
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dateIn.size() > 500);

            dateIn.first();
            while (dateIn.fetch()) {
                int it = dateIn.getInt("it_");
                // 单序已存在则更新，否则新增
                if (cdsTranB.locate("it_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("it_", it);
                    cdsTranB.copyRecord(cdsTranH.current(), new String[]{"corp_no_", "tbno_", "final_"});

                    cdsTranB.setValue("part_code_", dateIn.getString("part_code_"));
                    cdsTranB.setValue("make_no_", dateIn.getString("make_no_"));
                    cdsTranB.setValue("make_it_", dateIn.getInt("make_it_"));
                    cdsTranB.setValue("desc_", dateIn.getString("desc_"));
                    cdsTranB.setValue("spec_", dateIn.getString("spec_"));
                    cdsTranB.setValue("unit_", dateIn.getString("unit_"));
                    cdsTranB.setValue("status_", dateIn.getString("status_"));
                }
                cdsTranB.setValue("num_", dateIn.getString("num_"));
                cdsTranB.setValue("remark_", dateIn.getString("remark_"));
                cdsTranB.post();
            }

            // Renumbers it_ to the row position, so stored sequences 1, 3 and 4 left after
            // deletions become 1, 2 and 3.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("it_", cdsTranB.recNo());
                cdsTranB.post();
            }

            DataSet dataOut = new DataSet();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);
            // Commits the header edit, deletions, upserts and renumbering together; an exception
            // at any earlier step commits none of them.
            tx.commit();

            return true;
        }
    }

}
