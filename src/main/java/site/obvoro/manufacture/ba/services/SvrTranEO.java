/*
 * Manages excess-requisition documents, a header row in traneoh with numbered body rows in
 * traneob, from a blank draft to a confirmed or voided document. The body is filled from
 * picking-list lines (TranC2B) or from a work plan's BOM expansion, and its quantities can then be
 * edited. Status moves between -1 voided, 0 draft, 2 in review and 1 confirmed. Writing methods
 * work on entities inside a Transaction and commit only at the end, so a DataValidateException
 * thrown midway stops before commit. Confirming can generate a picking document (Tranc2h/Tranc2b)
 * whose ManageNo_ holds the requisition number and book its quantities through UpdateManager, and
 * reverting to draft is refused while such a non-voided picking document exists.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.TranEOBEntity;
import site.obvoro.common.stock.entity.TranEOHEntity;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.trade.TradeServices;

/**
 * 超领申请单
 */
@Component
@LastModified(name = "张明", date = "2024-02-23")
public class SvrTranEO implements IService {

    /**
     * Only runs ServiceSign.buildSourceCode on this class; it takes no part in the service calls
     * below.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranEO.class);
    }

    // 查询 traneoh 的主表
    public DataSet search(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        // Builds one filtered select on traneoh from whichever head fields are present; absent
        // fields add no condition, except the creator filter, which one branch or the other
        // applies on every call.
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("tb_no_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // TBDate_To is used as given; only the presence of TBDate_From decides whether the
            // date range is applied at all.
            f.byBetween("tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Status_")) {
            // -2 及以下：查询全部未作废单据
            if (headIn.getInt("Status_") > -2) {
                f.byField("status_", headIn.getInt("Status_"));
            } else {
                // Example: Status_ = -5 gives status_>-1, that is draft, in-review and confirmed
                // rows, while Status_ = -1 goes to the branch above and selects only voided rows.
                f.byParam("status_>-1");
            }
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("dept_code_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("TB_")) {
            f.byField("tb_", headIn.getString("TB_"));
        }
        // 查看所有单据的权限
        if (ShowAllCus.isOn(handle)) {
            // With the show-all option on, the caller chooses whose documents to list through
            // AppUser_; without it the list is pinned to the current user's own documents,
            // whatever AppUser_ says.
            f.byField("create_user_", headIn.getString("AppUser_"));
        } else {
            f.byField("create_user_", handle.getUserCode());
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("update_user_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("WKNo_")) {
            // Keeps headers that own at least one traneob row whose src_no_ equals the given
            // number; backslashes and single quotes are doubled because the value is spliced into
            // the SQL text rather than bound.
            f.byParam(String.format("exists(select * from %s where corp_no_=traneoh.corp_no_ and tb_no_=traneoh.tb_no_ and src_no_='%s')", "traneob",
                    headIn.getString("WKNo_").replace("\\", "\\\\").replace("'", "''")));
        }
        if (headIn.hasValue("WHCode_")) {
            f.byField("wh_code_", headIn.getString("WHCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // MaxRecord_ caps how many header rows the query returns.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // ManageNo_ goes through byLink on manage_no_, unlike the exact byField matches used
            // for the other fields.
            f.byLink(new String[]{"manage_no_"}, headIn.getString("ManageNo_"));
        }
        f.add("select * from %s", "traneoh");
        f.setOrderText("order by tb_no_,tb_date_");
        var cdsTmp = f.open();
        // Department names come from one BatchCache for all rows instead of one query per row; an
        // unknown code yields the getOrDefault fallback.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("dept_code_"));
            cdsTmp.setValue("DeptName", deptName);
            // 取用户名称
            String updateUser = cdsTmp.getString("update_user_");
            String appUser = cdsTmp.getString("create_user_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));//更新人昵称
            cdsTmp.setValue("AppName", UserList.getName(appUser));//申请人昵称
            // Status 2 is the in-review state that UpdateStatus1 sets when a workflow takes over,
            // so only those rows get an audit record, with its <br> separators replaced by &nbsp;.
            if (cdsTmp.getInt("status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", cdsTmp.getString("tb_no_"), "data", "")
                ).getHeadOutElseThrow().getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Loads one requisition by TBNo_: header fields become the output head under alias names such
     * as TBDate_, WHCode_ and DeptCode_, and every body row is appended as the output body.
     */
    @Description("载入领料单单据内容")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }

        // 查询主表的sql
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select tb_no_,tb_date_ as TBDate_,manage_no_,remark_,");
        cdsTranH.add("wh_code_ as WHCode_,dept_code_ as DeptCode_,status_ as Status_,");
        cdsTranH.add("update_user_,update_time_,create_user_,create_time_,enable_ba_,final_");
        cdsTranH.add("from %s", "traneoh");
        cdsTranH.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("tb_no_", tbNo)
                .build();
        cdsTranH.open();
        // A missing header stops with TBNoNotFindException before the body query runs.
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 查询明细表的数据
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select tb_no_,it_,part_code_ as PartCode_,desc_ as Desc_,");
        cdsTranB.add("spec_ as Spec_,unit_,cw_code_ as CWCode_,num_ as Num_,num1_ as Num1_,");
        cdsTranB.add("ord_it_,src_no_,rate1_ as Rate1_,ord_no_,cur_stock_ as CurStock_,remark_");
        cdsTranB.add("from %s", "traneob");
        cdsTranB.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("tb_no_", tbNo)
                .build();
        cdsTranB.open();

        // 赋值主表的数据 到dataOut
        DataSet dataOut = new DataSet();
        // copyValues takes the current and only header row; the user and department codes are then
        // turned into display names beside it.
        dataOut.head().copyValues(cdsTranH.current());
        String appUser = cdsTranH.getString("create_user_");
        dataOut.head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("update_user_");
        dataOut.head().setValue("UpdateName", UserList.getName(updateUser));
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut.head().setValue("DeptName", deptName);

        // dataOut主表的数据与明细表的数据合并
        dataOut.appendDataSet(cdsTranB);
        return dataOut.setOk();
    }

    /**
     * @param handle 会话
     * @param dataIn 入参如下结构 Head: 记录，含有如下栏位 DeptCode_ //部门代号 WHCode_ //仓别
     * @return 出参如下结构 Head: 记录，含有如下栏位 TBNo_ //申请单号
     * @throws ServiceException
     * @throws DataException
     */
    //新增空白单
    public DataSet append(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // DeptCode_ is required; WHCode_ is copied as given and may be overwritten below.
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("部门不存在，请重新选择！", Utils.isEmpty(headIn.getString("DeptCode_")));
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = "";
            // When the session has a belonging corp code the number is generated against it; an
            // empty code uses the plain EO sequence.
            String corpCode = ObvoroCommon.getBelongCorpCode(handle);
            if ("".equals(corpCode)) {
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.EO);
            } else {
                tbNo = BuildTBNo.CreateOfTB(handle, TBType.EO, corpCode);
            }
            TWHControl whs = TWHControl.getWHControl(handle);
            // An effectively final copy so the lambdas below may capture the number.
            String tbNo1 = tbNo;
            // Opening by the freshly generated number doubles as a uniqueness check: an existing
            // header throws before orElseInsert runs.
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                    .isPresentThrow(() -> new DataValidateException(String.format("超领单号 %s 已存在！", tbNo1)));

            // A new draft starts with status 0, final_ false and enable_ba_ true, so confirming it
            // later generates a picking document unless modify turns the flag off.
            entityH.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setTb_no_(tbNo1);
                item.setTb_(TBType.EO.name());
                item.setTb_date_(new FastDate());
                item.setDept_code_(headIn.getString("DeptCode_"));
                item.setEnable_ba_(true);
                item.setStatus_(0);
                item.setFinal_(false);
                item.setRemark_("");
                item.setWh_code_(headIn.getString("WHCode_"));
                // With warehouse control off (whcNone) the supplied WHCode_ is replaced by the
                // fixed name 仓库, so the header warehouse is not empty when modify and
                // UpdateStatus1 check it.
                if (whs.equals(TWHControl.whcNone))
                    item.setWh_code_("仓库");
            });
            // The new number is written into the caller's own head and that same DataSet is
            // returned.
            dataIn.head().setValue("TBNo_", tbNo);
            tx.commit();
            return dataIn.setState(1);

        }
    }

    /**
     * 删除 traneob 的数据
     *
     * @param handle 会话
     * @param headIn 入参如下结构 <br>
     *               Head: 记录，含有如下栏位 TBNo_ //申请单号 It_ //领料明细序号
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    //删除明细表
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            // Deletes one body row by TBNo_ and It_, then renumbers the rows left so it_ runs from
            // 1 without gaps.
            String it = headIn.getString("It_");
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun("超领申请单单序不允许为空！", Utils.isEmpty(it));
            // 删除 traneob 的当前字段
            EntityOne<TranEOBEntity> entityOne = EntityOne.open(handle, TranEOBEntity.class, tbNo, it);
            // A row that does not exist is not an error; the renumbering below still runs.
            if (entityOne.isPresent()) {
                entityOne.delete();
            }
            // 更新所有的单序
            EntityMany<TranEOBEntity> entityMany = EntityMany.open(handle, TranEOBEntity.class, tbNo);
            DataSet dataOut = entityMany.dataSet();
            // Entity positions follow dataset records, so record n maps to get(n-1). Example: rows
            // 1, 2 and 3 with 2 deleted leave records holding 1 and 3, which are set to 1 and 2.
            for (dataOut.first(); dataOut.fetch(); ) {
                TranEOBEntity tranEOBEntity = entityMany.get(dataOut.recNo() - 1);
                tranEOBEntity.setIt_(dataOut.recNo());
                tranEOBEntity.post();
            }
            tx.commit();
            return new DataSet().setState(1);

        }
    }

    /**
     * 导入领料单明细
     *
     * @param handle 会话
     * @param dataIn 入参如下结构：<br>
     *               Head: 记录，含有如下栏位<br>
     *               BANo_ //超领申请单号
     *               <br>
     *               Body: 记录，含有如下栏位<br>
     *               TBNo_ //领料单号<br>
     *               It_ //领料单单序<br>
     *               BackNum_ //返超领数量<br>
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public DataSet importBAToEO(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Each body row names a picking-list line (TBNo_, It_) and the extra quantity BackNum_ to
        // request for it.
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("领料单号不能为空！", !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, baNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format("超领申请单 %s不存在！", baNo)));

            // The body rows are loaded once and shared with every appendBA call, so lines added
            // earlier in the loop are seen by later ones and merge when part and order match.
            EntityMany<TranEOBEntity> entityMany = EntityMany.open(handle, TranEOBEntity.class, where -> where.eq("tb_no_", baNo));
            // 如果当前超领申请单 status_ 不是 0/草稿
            if (entityH.get().getStatus_() != 0) {
                // Only drafts may take imported lines; review, confirmed and voided documents are
                // refused.
                throw new DataValidateException(String.format("当前超领申请单 %s 不是草稿状态，不允许进行此操作！", baNo));
            }

            for (dataIn.first(); dataIn.fetch(); ) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                double backNum = dataIn.getDouble("BackNum_");
                // Rows are validated one by one just before use, so a bad row later in the input
                // aborts the call after earlier rows were posted, and commit is not reached.
                DataValidateException.stopRun("已生效的领料单号不允许为空！", "".equals(tbNo));
                DataValidateException.stopRun("超领数量不允许为0！", backNum == 0);
                appendBA(handle, entityMany, tbNo, it, backNum, baNo);
            }
            DataSet dataOut = new DataSet();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 导入派工单对应的BOM物料明细
     *
     * @param handle 会话
     * @param dataIn 入参如下结构：<br>
     *               Head: 记录，含有如下栏位<br>
     *               BANo_ //超领申请单号<br>
     *               ProcCode_ //工序代号<br>
     *               ProcName_ //工序名称<br>
     *               <br>
     *               Body: 记录，含有如下栏位<br>
     *               WKNo_ //派工单号<br>
     *               BackNum_ //返超领数量<br>
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public DataSet importWKToEO(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("领料单号不能为空！", !headIn.hasValue("BANo_"));
        String baNo = headIn.getString("BANo_");
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        // Read once before the loop: when on, each new body row keeps the BOM row's own warehouse
        // instead of the header warehouse.
        boolean cwCtrl = EnableTranDetailCW.isOn(handle);

        try (Transaction tx = new Transaction(handle)) {
            // 查询traneoh 是否存在单号为 @BANo_ 的数据
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, baNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format("超领申请单 %s不存在！", baNo)));

            // 从 traneoh 已存在的 baNo 查 超领申请单 的明细数据
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, where -> where.eq("tb_no_", baNo));
            // 如果当前超领申请单 status_ 不是 0/草稿
            if (!(entityH.get().getStatus_() == 0)) {
                throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", baNo));
            }

            // 处理派工单的数据
            for (dataIn.first(); dataIn.fetch(); ) {
                String workNo = dataIn.getString("WKNo_");
                double backNum = dataIn.getDouble("BackNum_");
                DataValidateException.stopRun("派工单号不允许为空！", "".equals(workNo));
                DataValidateException.stopRun("超领数量不允许为0！", backNum == 0);
                // entityH and entityB are shared across rows, so the header remark accumulates and
                // BOM parts of several work plans on the same order merge into one body row.
                appendWK(handle, entityH, entityB, workNo, procCode, procName, backNum, cwCtrl);
            }
            DataSet dataOut = new DataSet();
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 超领申请单，导入领料单明细数据
     * <p>
     * 首先查表查对应明细数据
     * 给 TranEOB.Entity 赋值
     * sum,update
     * post
     */
    private void appendBA(IHandle handle, EntityMany<TranEOBEntity> entityMany, String tbNo, String it, double backNum, String bano) throws PartNotFindException, DataValidateException {
        // Reads the single picking-list line this import refers to; its part, warehouse, order and
        // work-plan number feed the requisition row.
        MysqlQuery dsPlan = new MysqlQuery(handle);
        dsPlan.add("select OrdNo_,OrdIt_,Num_,WKNo_,PartCode_,CWCode_,Remark_,AxleNum_,SingleWeight_,SingleLength_ from %s", "TranC2B");
        dsPlan.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", tbNo)
                .eq("It_", it)
                .build();
        dsPlan.open();
        // An unknown line stops the import; the message names only the document number, not the
        // line.
        DataValidateException.stopRun("没有找到领料单号：" + tbNo, dsPlan.eof());
        DataSet dataSet = entityMany.dataSet();
        // The part is registered with prepare before lookup, the same prepare-then-lookup order
        // used elsewhere in this class.
        GetPartInfo partInfo = new GetPartInfo(handle);
        partInfo.prepare(dsPlan.getString("PartCode_"));
        String cwCode = dsPlan.getString("CWCode_");// 取领料单身的仓别
        String partCode = dsPlan.getString("PartCode_");

        // 如果当前加载的 traneob 里面已经有当前料号和订单号，此时增加确定的超领的库存
        if (dataSet.locate("part_code_;ord_no_", partCode, dsPlan.getString("OrdNo_"))) {
            // Rows merge on part code plus order number; a match only adds backNum, so
            // description, warehouse and remark stay those of the first import. recNo is 1-based
            // while the entity list is 0-based, hence the -1 below.
            int recNo = dataSet.recNo();
            // 在实体列表里面
            TranEOBEntity tranEOBEntity = entityMany.get(recNo - 1); // 从0开始计数

            // 数量增加
            tranEOBEntity.setNum_(tranEOBEntity.getNum_() + backNum);
            tranEOBEntity.post();
        } else {
            // 否则 traneob 没有的话，新建一套来赋值
            TranEOBEntity entity = entityMany.newEntity();
            // 给实体列表 entity赋值
            entity.setPart_code_(partCode);// 料号
            entity.setCorp_no_(handle.getCorpNo());// 公司编号

            // One past the current row count, which equals the highest it_ as long as it_ runs
            // 1..n the way deleteBody keeps it.
            entity.setIt_(dataSet.size() + 1);// 序号
            entity.setFinal_(false);// 是否生效
            entity.setPart_code_(partCode);// 料号
            entity.setNum_(backNum);// 数量
            entity.setCw_code_(cwCode);// 仓库
            // The requisition number comes in as bano, while src_no_ keeps the picking-list number
            // the line came from.
            entity.setTb_no_(bano);// 来自于外部的单号
            entity.setSrc_no_(tbNo);
            entity.setWk_no_(dsPlan.getString("WKNo_"));
            PartinfoEntity part = partInfo.lookup(partCode);

            entity.setDesc_(part.getDesc_());
            entity.setSpec_(part.getSpec_());
            entity.setUnit_(part.getUnit_());
            // A zero box quantity falls back to 1 so the Num1_ division below uses 1. Example:
            // backNum 12 with BoxNum_ 6 gives Num1_ 2; with BoxNum_ 0 it gives 12.
            entity.setRate1_(part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
            // Stock for the picking line's warehouse is read at import time and stored on the row.
            entity.setCur_stock_(GetStockDetail.getStockNum(handle, partCode, cwCode));

            entity.setOrd_no_(dsPlan.getString("OrdNo_"));
            entity.setOrd_it_(dsPlan.getInt("OrdIt_"));
            // Example: source remark urgent and line number BA001 give urgent/BA001; an empty
            // remark gives just BA001.
            entity.setRemark_(Utils.isEmpty(dsPlan.getString("Remark_")) ? tbNo : dsPlan.getString("Remark_") + "/" + tbNo);
            entity.setNum1_(entity.getNum_() / entity.getRate1_());


            // Axle count, single weight and single length are copied from the picking line only
            // for corp 224023.
            if ("224023".equals(handle.getCorpNo())) {
                entity.setAxle_num_(dsPlan.getDouble("AxleNum_"));
                entity.setSingle_weight_(dsPlan.getDouble("SingleWeight_"));
                entity.setSingle_length_(dsPlan.getDouble("SingleLength_"));
            }
            // 信息整体提交到 实体 entityMany
            entity.post();
        }
    }

    private void appendWK(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB, String workNo, String procCode, String procName, double backNum, boolean cwCtrl) throws PartNotFindException, DataValidateException, ServiceExecuteException {
        // 查询派工单
        MysqlQuery dsPlan = new MysqlQuery(handle);
        // Loads the work plan; its order number and item pick the sales-order line whose product
        // BOM is expanded.
        dsPlan.add("select * from %s", "WorkPlan");
        dsPlan.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", workNo)
                .build();
        dsPlan.open();
        DataValidateException.stopRun("没有找到派工单号：" + workNo, dsPlan.eof());
        // 派工单对应的订单
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");

        // 查询生产bom的表
        MysqlQuery dsMake = new MysqlQuery(handle);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("OrdNo_", ordNo)
                .build();
        dsMake.open();
        // An order without MakeListB rows is refused only for corp 131001; other corps go on to
        // the BOM expansion.
        if (dsMake.eof()) {
            if ("131001".equals(handle.getCorpNo()))
                throw new DataValidateException(String.format("该订单 %s 还未导入BOM表，请先在采购计划中导入！", ordNo));

        }

        // 查询订单信息
        BuildQuery f = new BuildQuery(handle);
        // Only confirmed orders (Final_ = 1) count, and the order line must match exactly one row,
        // otherwise one of the two errors below is thrown.
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.Final_", 1);
        f.byField("b.TBNo_", ordNo);
        f.byField("b.It_", ordIt);
        f.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = f.open();

        if (dsOrdB.eof()) {
            throw new DataValidateException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        } else if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format("订单%s序号%s重复！", ordNo, ordIt));
        }

        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");

        // 按订单产品展开BOM
        DataSet dsDetail = PdmServices.SvrExportBOM.execute
                .callLocal(handle, DataRow.of(
                        "product", dsOrdB.getString("PartCode_"), //产品
                        "makeNum", backNum, //生产数量
                        "cusCode", dsOrdB.getString("CusCode_") //客户
                )).getDataOutElseThrow();

        // The BOM is expanded for backNum units of the ordered product and customer, so each row's
        // Num_ is already the need for the extra quantity; an empty expansion is refused.
        if (dsDetail.size() == 0) {
            throw new DataValidateException(String.format("此产品【%s】BOM表不存在！", descSpec));
        }

        if (!"".equals(procCode)) {
            // 只保留指定工序的物料
            for (dsDetail.first(); !dsDetail.eof(); ) {
                // Rows for other processes are removed; delete leaves the cursor on the following
                // row, so next is called only when a row is kept.
                if (!procCode.equals(dsDetail.getString("ProcCode_")))
                    dsDetail.delete();
                else dsDetail.next();
            }
        }

        // Customer short name goes into the header remark; an unknown code yields the getOrDefault
        // fallback.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));

        // 更新超领申请单主表
        TranEOHEntity tranH = entityH.get();


        // The header remark collects one desc，spec,customer entry per distinct product; an entry
        // already contained is not added again.
        if (!tranH.getRemark_().contains(descSpec + "," + cusName))
            tranH.setRemark_(tranH.getRemark_() + "," + descSpec + "," + cusName);
        // Remarks over 60 characters are cut with Utils.copy from position 1 for 57 characters and
        // given a trailing ... so the result is 60 long.
        if (tranH.getRemark_().length() > 60) {
            tranH.setRemark_(Utils.copy(tranH.getRemark_(), 1, 57) + "...");
        }

        // For these corp codes the header management number follows the order's ManageNo_, each
        // imported work plan overwriting the value set by the previous one.
        if ("184006".equals(handle.getCorpNo()) || "184022".equals(handle.getCorpNo()) || "184009".equals(handle.getCorpNo()) || "194005".equals(handle.getCorpNo()) || "204015".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo()) || "214007".equals(handle.getCorpNo()) || "224026".equals(handle.getCorpNo())) {
            tranH.setManage_no_(manageNo);
        }
        // The header is posted before any BOM row is written.
        tranH.post();

        // Every BOM part is registered first so that each lookup in the loop below finds a
        // prepared part.
        GetPartInfo partInfo = new GetPartInfo(handle);
        // 把所有要检查的料号都加进去
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }

        // 所有的仓库编号 = 超领单的仓库
        String cwCode = tranH.getWh_code_();

        // 循环BOM明细
        for (DataRow rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            // 所需数量
            double num = rs.getDouble("Num_");
            // 部分帐套按整数领料
            if ("204020".equals(handle.getCorpNo()) || "204017".equals(handle.getCorpNo())) {
                // For corps 204020 and 204017 the need is rounded up to a whole number, e.g. 2.3
                // becomes 3.
                num = Utils.ceil(rs.getDouble("Num_"));
            }
            if ("214007".equals(handle.getCorpNo()) && "半成品".equals(dsDetail.getString("Class1_"))) {
                // For corp 214007 the integer cast truncates, e.g. 2.7 becomes 2.
                num = (int) rs.getDouble("Num_");
            }
            DataSet dataSet = entityB.dataSet();
            // 检测 traneob 中是否已有当前料号和订单号
            if (dataSet.locate("part_code_;ord_no_", partCode, dsPlan.getString("OrdNo_"))) {
                // A match on part and the work plan's order number adds the need and refreshes
                // current stock from that row's own warehouse.
                int recNo = dataSet.recNo();
                // 在实体列表里面
                TranEOBEntity tranEOBEntity = entityB.get(recNo - 1); // 从0开始计数
                tranEOBEntity.setNum_(tranEOBEntity.getNum_() + num);
                tranEOBEntity.setCur_stock_(GetStockDetail.getStockNum(handle, partCode, tranEOBEntity.getCw_code_()));
                tranEOBEntity.post();

            } else {
                // 创建新的实体
                TranEOBEntity newEntity = entityB.newEntity();
                newEntity.setCorp_no_(handle.getCorpNo());
                newEntity.setPart_code_(partCode);
                newEntity.setNum_(num);
                newEntity.setTb_no_(entityH.get().getTb_no_());

                // New rows continue numbering after the current row count, as in appendBA.
                newEntity.setIt_(dataSet.size() + 1);
                newEntity.setFinal_(false);
                // cwCtrl picks the BOM row's warehouse; otherwise every new row takes the header
                // warehouse.
                if (cwCtrl) {
                    newEntity.setCw_code_(rs.getString("CWCode_"));
                } else {
                    newEntity.setCw_code_(cwCode);
                }
                PartinfoEntity part = partInfo.lookup(partCode);
                newEntity.setDesc_(part.getDesc_());
                newEntity.setSpec_(part.getSpec_());
                newEntity.setUnit_(part.getUnit_());
                newEntity.setRate1_(part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
                newEntity.setCur_stock_(GetStockDetail.getStockNum(handle, partCode, rs.getString("CWCode_")));
                newEntity.setOrd_no_(dsPlan.getString("OrdNo_"));
                newEntity.setOrd_it_(dsPlan.getInt("OrdIt_"));
                newEntity.setSrc_no_(workNo);
                newEntity.setWk_no_(workNo);
                newEntity.setRemark_(rs.getString("Remark_")); // 备注
                // For corp 194005 the BOM remark is replaced by the product's description and
                // spec.
                if ("194005".equals(handle.getCorpNo())) {
                    newEntity.setRemark_(descSpec);// 备注
                }
                newEntity.setNum1_(newEntity.getNum_() / newEntity.getRate1_());
                // Only for corp 224023 and a non-zero axle count, which also keeps the division by
                // AxleNum_ defined. Example: Num_ 10 over 4 axles gives single weight 2.5.
                if ("224023".equals(handle.getCorpNo()) && rs.getDouble("AxleNum_") != 0) {
                    newEntity.setAxle_num_(rs.getDouble("AxleNum_"));//轴数
                    newEntity.setSingle_weight_(Utils.roundTo((rs.getDouble("Num_") / rs.getDouble("AxleNum_")), -2));
                    if (part.getVolume_() != null && part.getVolume_() != 0) {
                        //截取长度=单重(kg)*1000/线密度(g/m)*1000，向上取整
                        double length = newEntity.getSingle_weight_() * 1000 / part.getVolume_() * 1000;
                        newEntity.setSingle_length_((double) Utils.ceil(length));
                    }

                }

                newEntity.post();
            }
        }
    }


    /**
     * @param handle 会话
     * @param dataIn 入参如下结构 <br>
     *               Head: 记录，含有如下栏位 <br>
     *               tb_no_ //超领申请单号 <br>
     *               DeptCode_ //部门代号 <br>
     *               TBDate_ //申请日期 <br>
     *               WHCode_ //仓别 <br>
     *               enable_ba_ //依领料单生成 <br>
     *               remark_ //备注 <br>
     *               manage_no_ //管理卡编号 <br>
     *               final_ //是否生效 <br>
     *               Body: 记录，含有如下栏位 <br>
     *               it_ //超领申请单单序 <br>
     *               Num_ //申请数量 <br>
     *               Num1_ //申请数量1 <br>
     *               CWCode_ //单身仓别 <br>
     *               remark_ //备注 <br>
     * @return 出参如下结构 <br>
     * Head: 超领申请单主表记录 <br>
     * Body: 超领申请单明细记录 <br>
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Updates header fields and, for body rows matched by it_, only quantity, Num1_, warehouse
        // and remark; request rows with an it_ not in the document are skipped and no rows are
        // added or removed.
        DataRow headIn = dataIn.head();
        // tb_no_ is trimmed before lookup so surrounding spaces do not make the number unknown.
        String tbNo = headIn.getString("tb_no_").trim();
        DataValidateException.stopRun("部门不存在，请重新选择！", Utils.isEmpty(headIn.getString("DeptCode_")));
        // A request flagged final_ is refused before any database work.
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("final_"));

        try (Transaction tx = new Transaction(handle)) {
            TWHControl whs = TWHControl.getWHControl(handle);

            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataValidateException(String.format("超领申请单号 %s 不存在！", tbNo)));
            // Only status 1 is locked here; drafts, in-review and voided documents pass this
            // check.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", entityH.get().getStatus_() == 1);

            // 只修改数据，不更新状态
            entityH.update(item -> {
                item.setDept_code_(headIn.getString("DeptCode_"));
                item.setTb_date_(headIn.getFastDate("TBDate_"));
                item.setWh_code_(headIn.getString("WHCode_"));
                item.setEnable_ba_(headIn.getBoolean("enable_ba_"));
                // Same whcNone rule as in append, applied after the supplied WHCode_ is set.
                if (whs.equals(TWHControl.whcNone))
                    item.setWh_code_("仓库");
                item.setRemark_(headIn.getString("remark_"));
                item.setManage_no_(headIn.getString("manage_no_"));
            });

            TranEOHEntity traneohEntity = entityH.get();
            String whCode = traneohEntity.getWh_code_();
            // Checked after the update so the forced 仓库 value counts; an empty WHCode_ with
            // warehouse control on stops here.
            DataValidateException.stopRun("仓别不允许为空", Utils.isEmpty(whCode));

            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, tbNo);

            DataSet dataB = entityB.dataSet();
            // 如果记录详单的数量大于500
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

            for (dataIn.first(); dataIn.fetch(); ) {


                // With per-line control (whcBody) each row must bring its own CWCode_; otherwise
                // every row takes the header warehouse.
                String tmp = whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : whCode;
                DataValidateException.stopRun("单身仓别不允许为空", Utils.isEmpty(tmp));

                // locate only tests that the item exists; updateAll then walks every body entity
                // and changes the one whose it_ equals the request row, so each request row costs
                // one pass over the body.
                if (dataB.locate("it_", dataIn.getInt("it_"))) {
                    // 只修改数量、仓别和备注
                    entityB.updateAll(item -> {
                        if (dataIn.getInt("it_") == item.getIt_()) {
                            item.setNum_(dataIn.getDouble("Num_"));
                            item.setNum1_(dataIn.getDouble("Num1_"));
                            item.setCw_code_(tmp);
                            item.setRemark_(dataIn.getString("remark_"));
                        }
                    });
                }
            }
            DataSet ds = new DataSet();
            // Returns the header and the full body as saved, not only the rows sent in.
            ds.head().copyValues(entityH.dataSet().current());
            ds.appendDataSet(entityB.dataSet());
            tx.commit();
            return ds.setState(1).disableStorage();
        }

    }

    /**
     * 按料号汇总超领申请单明细，并带出当月库存
     *
     * @param handle 会话
     * @param dataIn 入参如下结构 <br>
     *               Head: 记录，含有如下栏位<br>
     *               <b>TBNo_ //超领申请单号</b>
     * @return 出参如下结构 <br>
     * PartCode_ //料号 <br>
     * Desc_ //品名 <br>
     * Spec_ //规格 <br>
     * Unit_ //单位 <br>
     * Num_ //申请数量 <br>
     * Num1_ //申请数量1 <br>
     * Rate1_ //换算率 <br>
     * Stock_ //库存数量 <br>
     */
    public DataSet searchNumber(IHandle handle, DataRow dataIn) throws ServiceException, DataException {
        // Totals quantity and Num1_ per part over the document's rows and joins this month's stock
        // from StockNum.
        MysqlQuery dsPlan = new MysqlQuery(handle);
        String tbNo = dataIn.getString("TBNo_");

        DataValidateException.stopRun("超领申请单号不能为空", tbNo.isEmpty());

        dsPlan.add("select sum(b.num_) as Num_,sum(b.num1_) as Num1_,b.rate1_ as Rate1_,");
        dsPlan.add("b.part_code_ as PartCode_,b.desc_ as Desc_,b.spec_ as Spec_,b.unit_ as Unit_,s.Stock_");
        dsPlan.add("from %s b", "traneob");
        // The inner join keeps only rows whose part and warehouse have a StockNum row for the
        // current year-month; rows without one drop out of the totals.
        dsPlan.add("inner join %s s on s.CorpNo_=b.corp_no_ and s.PartCode_=b.part_code_ and s.CWCode_=b.cw_code_", "StockNum");
        dsPlan.addWhere()
                .eq("b.corp_no_", handle.getCorpNo())
                .eq("b.tb_no_", tbNo)
                .eq("s.YM_", new Datetime().getYearMonth())
                .build();
        dsPlan.add("group by b.part_code_");
        dsPlan.add("order by b.part_code_");
        dsPlan.open();
        // An empty result, including a document whose parts have no stock row this month, is
        // reported as an unknown number.
        DataValidateException.stopRun("没有找到超领申请单号：" + tbNo, dsPlan.eof());
        return dsPlan.setState(1);
    }

    /**
     * 按料号修改超领申请单明细的数量，按原数量比例分配到各笔明细
     *
     * @param handle 会话
     * @param dataIn 入参如下结构 <br>
     *               Head: 记录，含有如下栏位 <br>
     *               TBNo_ //超领申请单号 <br>
     *               Body <br>
     *               PartCode_ //料号 <br>
     *               Num_ //申请数量 <br>
     * @return <br>
     */
    public DataSet updateNumber(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("超领申请单号不能为空", Utils.isEmpty(tbNo));

        // The distinct part codes limit both the summary query and the entities loaded below.
        List<String> partList = dataIn.records().stream()
                .map(item -> item.getString("PartCode_"))
                .distinct()
                .collect(Collectors.toList());

        MysqlQuery dsPlan = new MysqlQuery(handle);

        // Count_ and Num_ per part are read once before any row changes, so the ratios below use
        // the old quantities.
        dsPlan.add("select part_code_,count(*) as Count_,sum(num_) as Num_ from %s", "traneob");
        dsPlan.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("tb_no_", tbNo)
                .in("part_code_", partList)
                .build();
        dsPlan.add("group by part_code_");
        dsPlan.openReadonly();

        try (Transaction tx = new Transaction(handle)) {
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, where -> {
                where.eq("corp_no_", handle.getCorpNo());
                where.eq("tb_no_", tbNo);
                where.in("part_code_", partList);
            });
            DataSet dataSet = entityB.dataSet();
            for (; dataIn.fetch(); ) {
                String partCode = dataIn.getString("PartCode_"); // 先取出料号
                // 看看有没有找到数据集的对应料号
                DataValidateException.stopRun(String.format("找不到单号为%s 料号%s 的数据", tbNo, partCode), !dsPlan.locate("part_code_", partCode));
                // endNum is what has been handed out so far for this part and num the latest
                // proportional share; both restart for each request row.
                double endNum = 0.0;
                double num = 0.0;
                // count is the 1-based position among the part's rows; it moves on only while rows
                // still take a proportional share.
                int count = 1;

                // dsPlan 是 traneob 按料号汇总的笔数和数量
                for (dataSet.first(); dataSet.fetch(); ) {
                    if (!(partCode.equals(dataSet.getString("part_code_")))) {
                        continue;
                    }
                    // A confirmed row of the part aborts the call, and commit is not reached.
                    if (dataSet.getBoolean("final_")) {
                        throw new DataValidateException(String.format("当前超领申请单 %s 已生效，不允许进行此操作！", tbNo));
                    }
                    TranEOBEntity tranEOBEntity = entityB.get(dataSet.recNo() - 1);
                    // 按当前明细数量占该料号总数量的比例分配新数量，保留两位小数
                    if (dsPlan.getDouble("Num_") != 0) {
                        // With an old total of 0, num stays 0, so for a positive new quantity
                        // every row but the last gets 0 and the last takes all of it.
                        num = Utils.roundTo(tranEOBEntity.getNum_() / dsPlan.getDouble("Num_") * dataIn.getDouble("Num_"), -2);
                    }
                    // 已分配数量累计
                    double cenNum = Utils.roundTo(endNum + num, -4);
                    // 不是最后一笔且累计未超过新数量时，按比例分配
                    if (count < dsPlan.getInt("Count_") && cenNum < dataIn.getDouble("Num_")) {
                        // Example: rows of 3 and 7 (total 10, Count_ 2) with new Num_ 15: the
                        // first gets 3/10*15 = 4.5 and endNum becomes 4.5; the second is the last,
                        // so the branch below gives it 15 - 4.5 = 10.5, and the rows sum to the
                        // new quantity.
                        tranEOBEntity.setNum_(num);
                        endNum = cenNum;
                        count++;
                    } else {
                        // 剩余数量全部分配给当前明细
                        tranEOBEntity.setNum_(dataIn.getDouble("Num_") - endNum);
                        // Also reached early once the running total would reach the new quantity;
                        // that row takes what is left and endNum then equals the target, so any
                        // later rows of the part get 0.
                        endNum = dataIn.getDouble("Num_");

                    }
                    // 数量1 = 数量 / 换算率
                    tranEOBEntity.setNum1_(tranEOBEntity.getNum_() / tranEOBEntity.getRate1_());

                    // Num1_ is recomputed from the new quantity and the row's own rate before
                    // posting.
                    tranEOBEntity.post();
                }
            }

            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 单据状态
     * -1：作废
     * 0：草稿
     * 1：已确认
     *
     * @param handle 会话
     * @param headIn 入参如下结构<br>
     *               Head: 记录，含有如下栏位<br>
     *               TBNo_ //单号<br>
     *               Status_ //新状态<br>
     * @return 出参如下结构<br>
     * Head: 入参的记录，启用审核流程时另含 WorkFlow_<br>
     */
    public DataSet update_status(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // The output echoes the request head; UpdateStatus1 may add WorkFlow_ to it.
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(headIn);

        //事务管理
        try (Transaction tx = new Transaction(handle)) {
            // 要修改的状态
            int status = headIn.getInt("Status_");

            String tbNo = headIn.getString("TBNo_");

            // 打开超领申请单的主表
            EntityOne<TranEOHEntity> entityH = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

            // 打开超领申请单的明细表
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, tbNo);

            boolean result = false;

            // status 有 0/1/-1
            // 表示 草稿/已确认/作废
            switch (status) {
                case -1 -> result = UpdateStatus3(handle, entityH, entityB, tbNo);
                case 0 -> result = UpdateStatus0(handle, entityH, entityB, tbNo, dataOut);
                case 1 -> result = UpdateStatus1(handle, entityH, entityB, tbNo, dataOut);
                default -> throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));

            }

            //提交事务
            if (result) {
                // Commit happens only when the handler returns true; each handler shown either
                // returns true or throws.
                tx.commit();
            }

            return dataOut.setState(1);
        }
    }

    /**
     * UpdateStatus为1时的更新
     */
    private boolean UpdateStatus1(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB,
                                  String tbNo, DataSet dataOut) throws ServiceException, DataException {
        // Confirming needs the finish right on stock.tran.ba.
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun("您没有超领申请单生效权限，不允许生效！", !ps.isFinish());


        // 当前超领申请单主表信息
        TranEOHEntity tranH = entityH.get();

        // 如果单子的日期在本月之后
        if (tranH.getTb_date_().toMonthBof().after(new Datetime().toMonthBof())) {
            // Month starts are compared, so any date in the current or an earlier month passes; a
            // date in the next month is refused.
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", tranH.getTb_date_()));
        }

        // 检查超领申请单头部门是否允许为空
        if (Utils.isEmpty(tranH.getDept_code_())) {
            throw new DataValidateException("部门不允许为空，请选择领料部门！");
        }

        // 取部门的委托标记
        boolean isDepute = isDepute(handle, tranH.getDept_code_());
        // 出现“领料部门不能为三级部门：”错误时，检查是否开启了系统参数(入账使用 -> 入账按扫码方式)
        boolean scanQrCode = EnableScanWPQRCode.isOn(handle);

        // isDepute above throws if the department does not exist. The code-length rule applies
        // only to non-delegated departments with QR scanning on: the code must be 16 characters,
        // or 16 or 20 for corp 224023.
        if (!isDepute) {
            if ("224023".equals(handle.getCorpNo())) {
                if (scanQrCode && tranH.getDept_code_().length() != 16 && tranH.getDept_code_().length() != 20) {
                    throw new DataValidateException("领料部门必须为三级部门或者四级部门！");
                }
            } else if (scanQrCode && tranH.getDept_code_().length() != 16) {
                throw new DataValidateException("领料部门必须为三级部门！");
            }
        }

        // 若超领申请单已经确认，此处直接 语句抛异常
        if ((tranH.getStatus_() == 1)) {
            // Status 1 and -1 are refused, so drafts and in-review documents (2) can be confirmed.
            throw new DataValidateException("不可以重复确认单据！");

        }
        // 若单据已作废，直接抛异常
        if ((tranH.getStatus_() == -1)) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        // 若 子表的超领申请单内容为空
        if (entityB.isEmpty()) {
            throw new DataValidateException(String.format("%s单身记录为空，不允许确认单据！", tbNo));
        }

        // 取这里的tranH 的仓别
        String WHCode = tranH.getWh_code_();
        if ((Utils.isEmpty(WHCode))) {
            throw new DataValidateException("仓别不允许为空");
        }

        // 判断流程是否开启
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(
                handle, DataRow.of("tb", TBType.EO.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        // With a workflow enabled for EO, the configured flow bean decides through check whether
        // this document may skip review.
        if (workFlowEnabled) {
            // 步骤1为获取FlowClass的类名
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.EO);

            // 步骤2为生成该类
            WorkflowImpl obj = Application.getBean(handle, flowClass);

            // 再将单头传入并执行check判断是否符合调用流程的条件
            if (!obj.check(entityH.current())) {
                // 开启审核
                entityH.update(item -> item.setStatus_(2));
                // When check returns false the document enters review: status becomes 2, WorkFlow_
                // tells the caller, final_ stays false and no picking document is created yet.
                dataOut.head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // 依领料单生成时，生成领料单
        if (entityH.get().getEnable_ba_()) {
            // createBA runs before the status change, so an exception there ends the call before
            // the document is confirmed or committed.
            createBA(handle, entityH, entityB);
        }

        // 更新主表的状态和生效
        entityH.update(item -> {
            item.setStatus_(1);
            item.setFinal_(true);
        });

        // 所有单身设为生效
        entityB.updateAll(item -> {
            item.setFinal_(true);
        });

        return true;
    }


    /**
     * UpdateStatus为0时的更新
     */
    private boolean UpdateStatus0(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB,
                                  String tbNo, DataSet dataOut) throws ServiceException, DataException {
        // Reverting needs the cancel right on stock.tran.ba.
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun("您没超领申请单撤销权限，不允许撤销！", !ps.isCancel());
        // 1、已经是草稿状态，不需要执行
        TranEOHEntity tranH = entityH.get();
        if ((tranH.getStatus_() == 0)) {
            throw new DataValidateException("不可以重复撤消单据！");
        }

        if ((tranH.getStatus_() == -1)) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", tranH.getUpdate_time_(), tranH.getUpdate_user_()));
        }
        //2、单据应是超领申请单
        if (!(TBType.EO.name().equals(tranH.getTb_()))) {
            throw new DataValidateException("当前单据对应单别不是超领申请单单，不允许撤销，请重新进入此单据！");
        }

        // 检查是否已生成领料单，如果已生成，不允许撤销
        EntityMany<Tranc2hEntity> tranc2h = EntityMany.open(handle, Tranc2hEntity.class, where -> {
            where.eq("ManageNo_", tranH.getTb_no_());
            where.gt("Status_", -1);
        });
        // 存在未作废的领料单时抛错
        if (tranc2h.isPresent()) {
            // 拿到第一个
            DataSet dataSet = tranc2h.dataSet();
            // 生成领料单链接
            String msg = String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dataSet.getString("TBNo_"), dataSet.getString("TBNo_"));
            // Picking documents made by createBA carry this requisition number in ManageNo_; any
            // with status above -1 blocks the revert, and the error links the first one so it can
            // be opened and voided.
            throw new DataValidateException(String.format("此单据已生成领料单 %s ，请先作废领料单才允许撤销!", msg));
        }

        // Header returns to draft and every body row loses final_, the reverse of UpdateStatus1.
        entityH.update(item -> {
            item.setStatus_(0);
            item.setFinal_(false);
        });
        entityB.updateAll(item -> {
            item.setFinal_(false);
        });

        return true;
    }

    /**
     * UpdateStatus为-1时的更新
     */
    private boolean UpdateStatus3(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB, String tbNo)
            throws ServiceException, DataException {
        // Voiding needs the recycle right on stock.tran.ba.
        PassportRecord ps = new PassportRecord(handle, "stock.tran.ba");
        DataValidateException.stopRun("您没有超领申请单作废权限，不允许作废！", !ps.isRecycle());

        // 1、已经是作废状态，不需要执行
        TranEOHEntity tranH = entityH.get();
        if ((tranH.getStatus_() == -1)) {
            throw new DataValidateException("不可以重复作废单据！");
        }

        // Only unconfirmed documents can be voided directly; a confirmed one has to be reverted to
        // draft first.
        if ((tranH.getFinal_())) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        // Only the header changes; body rows are left as they are.
        entityH.update(item -> {
            item.setStatus_(-1);
            item.setFinal_(false);
        });

        return true;
    }


    // 取部门的委托标记
    private boolean isDepute(IHandle handle, String deptCode) throws DataValidateException {
        // A department code that does not exist throws instead of returning false.
        EntityOne<DeptEntity> open = EntityOne.open(handle, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("部门代码%s不存在", deptCode)));
        return open.get().getDepute_();
    }

    private String createBA(IHandle handle, EntityOne<TranEOHEntity> entityH, EntityMany<TranEOBEntity> entityB)
            throws ServiceException, PartNotFindException, DataValidateException {
        // Builds a draft picking document holding one line per requisition row and books the
        // picked quantities into stock.
        TranEOHEntity tranEOHEntity = entityH.get();
        DataSet dataSet = entityB.dataSet();

        // 创建 单据编号 = BA 的领料单
        String tbNo;
        // Same numbering rule as append, but with the BA sequence.
        String corpCode = ObvoroCommon.getBelongCorpCode(handle);
        if ("".equals(corpCode)) {
            tbNo = BuildTBNo.CreateOfTB(handle, TBType.BA);
        } else {
            tbNo = BuildTBNo.CreateOfTB(handle, TBType.BA, corpCode);
        }

        // 定义主表 实体
        EntityOne<Tranc2hEntity> entityHead = EntityOne.open(handle, Tranc2hEntity.class, tbNo);
        // 如果单据不存在，就插入并赋值
        entityHead.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setStatus_(0); // 0: 草稿
            item.setExRate_(1.0);
            item.setTOriAmount_(0.0);
            item.setCashAmount_(0.0);
            item.setTBDate_(new FastDate());
            item.setManageNo_(tranEOHEntity.getTb_no_());

            item.setRemark_(tranEOHEntity.getRemark_());
            item.setWHCode_(tranEOHEntity.getWh_code_());
            item.setDeptCode_(tranEOHEntity.getDept_code_());
            item.setFinal_(false);
            item.setTax_(0.0);
            item.setPayType_(1);
            item.setPrintTimes_(0);
            item.setTB_(TBType.BA.name());
            item.setTBNo_(tbNo);
            item.setCurrency_("CNY");
            item.setCostCorpNo_(corpCode);
        });


        Tranc2hEntity tranc2hEntity = entityHead.get();

        // 插入库存数量
        UpdateManager um = new UpdateManager(handle);
        // The stock books work on the month of the picking document's date, which is set to today
        // above.
        um.setBookMonth(tranc2hEntity.getTBDate_().getYearMonth());
        um.addBook(new StockTotalBook());// 记录每月商品进销存金额
        // 是否开启启用仓库管理员等级控制
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

        // 主表插入了，就插入单身数据
        EntityMany<Tranc2bEntity> entityBody = EntityMany.open(handle, Tranc2bEntity.class, tbNo);

        // 预加载超领明细的料号信息
        GetPartInfo partInfo = new GetPartInfo(handle);
        for (DataRow rs : dataSet) {
            partInfo.prepare(rs.getString("part_code_"));
        }
        // 循环超领明细
        for (dataSet.first(); dataSet.fetch(); ) {
            // Record n of the requisition dataset maps to entity n-1.
            TranEOBEntity eobEntity = entityB.get(dataSet.recNo() - 1);
            // 领料单的单身
            Tranc2bEntity newEntity = entityBody.newEntity();
            PartinfoEntity part = partInfo.lookup(dataSet.getString("part_code_"));

            // 把超领申请单里面的数据都拷贝过去
            newEntity.setTBNo_(tbNo);
            // Line numbers follow the requisition's row order, starting at 1.
            newEntity.setIt_(dataSet.recNo());// 领料单 序号
            newEntity.setFinal_(false);
            newEntity.setSpareNum_(0D);
            newEntity.setPartCode_(eobEntity.getPart_code_());
            newEntity.setNum_(eobEntity.getNum_());
            newEntity.setCWCode_(eobEntity.getCw_code_());
            newEntity.setDesc_(eobEntity.getDesc_());
            newEntity.setSpec_(eobEntity.getSpec_());
            newEntity.setUnit_(eobEntity.getUnit_());
            newEntity.setRate1_(eobEntity.getRate1_());
            newEntity.setNum1_(eobEntity.getNum1_());
            newEntity.setCurStock_(eobEntity.getCur_stock_());
            newEntity.setCostUP_(part.getCostUP_());
            newEntity.setOriUP_(part.getInUP_());
            // Amount is purchase price times quantity rounded to 2 decimals, e.g. 1.235 × 10 gives
            // 12.35.
            newEntity.setOriAmount_(Utils.roundTo(newEntity.getOriUP_() * newEntity.getNum_(), -2));
            newEntity.setOrdNo_(eobEntity.getOrd_no_());
            newEntity.setOrdIt_(eobEntity.getOrd_it_());
            newEntity.setWKNo_(eobEntity.getWk_no_());// 派工单号
            newEntity.setRemark_(eobEntity.getRemark_());
            newEntity.setAxleNum_(eobEntity.getAxle_num_());//轴数
            newEntity.setSingleLength_(eobEntity.getSingle_length_());
            newEntity.setSingleWeight_(eobEntity.getSingle_weight_());
            newEntity.post();

            // One stock entry per line records the picked quantity for its warehouse and part;
            // none is booked until um.execute after the loop.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(tranc2hEntity.getTBDate_());
            data.setCwCode(newEntity.getCWCode_());
            data.setPartCode(newEntity.getPartCode_());
            data.setPickNum(newEntity.getNum_());
        }
        um.execute();

        // At most one plugin is fetched; when present it runs after the stock entries are executed
        // and gets the new picking number.
        Optional<SvrTranEO_createBAImpl> optional = PluginsFactory.getPluginsOne(handle, SvrTranEO_createBAImpl.class);
        if (optional.isPresent()) {
            optional.get().createBA_attachEffect(handle, tbNo);
        }

        return tbNo;
    }

    /**
     * Plugin hook found through PluginsFactory and called by createBA with the number of the
     * picking document it just created.
     */
    public interface SvrTranEO_createBAImpl extends PluginsImpl {

        void createBA_attachEffect(IHandle handle, String tbNo) throws ServiceExecuteException;
    }

    // 流程撤回时恢复为草稿
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        // The workflow record for the number is updated first; then a document that is not
        // confirmed is set back to draft (status 0), while a confirmed one is refused.
        String tbNo = headIn.getString("tb_no_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<TranEOHEntity> head = EntityOne.open(handle, TranEOHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        if (head.get().getStatus_() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));

        }
        head.update(item -> item.setStatus_(0));
        return true;
    }

    // 将超领申请单明细导入领料单
    public DataSet appendBABody(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Adds the rows of one or more requisitions, one EONo_ per body row, into an existing
        // draft picking document BANo_ and books each row's quantity into stock.
        String BANo = dataIn.head().getString("BANo_");
        DataValidateException.stopRun(String.format("领料单号 %s 不允许为空！", BANo), Utils.isEmpty(BANo));
        EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, BANo)
                .isEmptyThrow(() -> new DataValidateException(String.format("领料单 %s 不存在", BANo)));
        DataSet cdsTranH = entityH.dataSet();
        if (cdsTranH.getInt("Status_") != 0) {
            throw new DataValidateException(String.format("领料单 %s 不是草稿状态，无法导入数据！", BANo));
        }

        //此时可确保 dsTranH 仅有一笔数据
        // 插入库存数量
        UpdateManager um = new UpdateManager(handle);
        // Stock entries use the month of the picking document's own date.
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());// 记录每月商品进销存金额
        // 是否开启启用仓库管理员等级控制
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(handle)));

        // 领料单的单身
        EntityMany<Tranc2bEntity> open = EntityMany.open(handle, Tranc2bEntity.class, BANo);
        DataSet dataSet = open.dataSet();


        // When on, matching also needs the order item, so the same part on different items of one
        // order stays on separate lines.
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);

        for (dataIn.first(); dataIn.fetch(); ) {
            // 超领申请单号
            String EONo = dataIn.getString("EONo_");

            // Each requisition's rows and part info are loaded anew for every input row.
            EntityMany<TranEOBEntity> entityB = EntityMany.open(handle, TranEOBEntity.class, EONo);
            DataSet dataEOB = entityB.dataSet();
            GetPartInfo partInfo = new GetPartInfo(handle);
            for (DataRow rs : dataEOB) {
                partInfo.prepare(rs.getString("part_code_"));
            }
            double num = 0.0;

            for (dataEOB.first(); dataEOB.fetch(); ) {

                // 仅超领导入领料时，存在相同领料单号，领料单单序，不同子件，防止此种情况，此sql需加上料号
                boolean isLocate = enableMakelistbByIt ?
                        dataSet.locate("PartCode_;OrdNo_;OrdIt_",
                                dataEOB.getString("part_code_"), dataEOB.getString("ord_no_"), dataEOB.getInt("ord_it_"))
                        :
                        dataSet.locate("PartCode_;OrdNo_",
                                dataEOB.getString("part_code_"), dataEOB.getString("ord_no_"));
                // An existing picking line with the same key gets this row's quantity added;
                // otherwise a new line copies the row.
                if (isLocate) {
                    // 领料单身已有该料号，累加数量
                    int recNo = dataSet.recNo();
                    Tranc2bEntity tranc2bEntity = open.get(recNo - 1); // 从0开始计数
                    // 数量
                    tranc2bEntity.setNum_(tranc2bEntity.getNum_() + dataEOB.getDouble("num_"));

                    tranc2bEntity.post();

                    // The stock entry below books only this row's quantity, not the merged line
                    // total.
                    num = dataEOB.getDouble("num_");


                } else {
                    // 创建领料单实体，单身的
                    Tranc2bEntity newEntity = open.newEntity();

                    TranEOBEntity eobEntity = entityB.get(dataEOB.recNo() - 1);
                    PartinfoEntity part = partInfo.lookup(dataEOB.getString("part_code_"));

                    // 把超领申请单里面的数据都拷贝过去

                    newEntity.setTBNo_(BANo);
                    // New lines are numbered from the entity list's current size plus one.
                    newEntity.setIt_(open.size() + 1);
                    newEntity.setFinal_(false);

                    newEntity.setSpareNum_(0D);
                    newEntity.setPartCode_(eobEntity.getPart_code_());
                    newEntity.setNum_(eobEntity.getNum_());
                    newEntity.setCWCode_(eobEntity.getCw_code_());
                    newEntity.setDesc_(eobEntity.getDesc_());
                    newEntity.setSpec_(eobEntity.getSpec_());
                    newEntity.setUnit_(eobEntity.getUnit_());
                    newEntity.setRate1_(eobEntity.getRate1_());
                    newEntity.setNum1_(eobEntity.getNum1_());


                    newEntity.setCurStock_(eobEntity.getCur_stock_());

                    newEntity.setCostUP_(part.getCostUP_());
                    newEntity.setOriUP_(part.getInUP_());
                    newEntity.setOriAmount_(Utils.roundTo(newEntity.getOriUP_() * newEntity.getNum_(), -2));
                    newEntity.setOrdNo_(eobEntity.getOrd_no_());
                    newEntity.setOrdIt_(eobEntity.getOrd_it_());
                    newEntity.setWKNo_(eobEntity.getWk_no_());// 派工单号

                    newEntity.setRemark_(eobEntity.getRemark_());

                    newEntity.setAxleNum_(eobEntity.getAxle_num_());//轴数
                    newEntity.setSingleLength_(eobEntity.getSingle_length_());
                    newEntity.setSingleWeight_(eobEntity.getSingle_weight_());

                    newEntity.post();
                    num = newEntity.getNum_();

                }

                // 库存变动
                MrpNumStockData data = um.add(new MrpNumStockData());
                // Booked per requisition row with its own warehouse, dated by the picking
                // document's date.
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(dataEOB.getString("cw_code_"));
                data.setPartCode(dataEOB.getString("part_code_"));
                data.setPickNum(num);
            }
        }


        // All queued stock entries run once, after every requisition has been processed.
        um.execute();

        return new DataSet().setOk();
    }


}
