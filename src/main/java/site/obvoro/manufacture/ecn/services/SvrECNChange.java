/*
 * Manages ECN change orders for a finished part. Each order has a header, an optional supplier or
 * customer object code, a body of material rows and a list of linked order lines. Body rows come
 * from appendMeterial or copyECN, are edited through save and deleteBody, and order links come
 * from selectOrder and saveOrder. update_status voids or confirms an order in one transaction.
 * Confirming may stop at workflow approval (status 2); otherwise it rewrites the BOM lines and
 * each linked order's material plan plus stock plan quantities, then queues an ECN-MRP job whose
 * output searchECNMrp and exportECNMrp read. Body order matters: a 原始数据 row sits directly before
 * the change row that refers to it.
 */
package site.obvoro.manufacture.ecn.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.core.entity.Bomh;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.ecn.entity.ECNChangeBEntity;
import site.obvoro.common.ecn.entity.ECNChangeHEntity;
import site.obvoro.common.ecn.entity.ECNChangeMRPDetailEntity;
import site.obvoro.common.ecn.entity.ECNChangeMRPEntity;
import site.obvoro.common.ecn.entity.ECNChangeOrdEntity;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.queue.QueueECNChangeMRP;
import site.obvoro.common.queue.data.ECNChangeMRPData;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.MakeListBSecondaryEntity;
import site.obvoro.common.utils.EntityUtils;

//ECN变更
@Component
@LastModified(main = "王五", name = "赵六", date = "2024-03-29")
public class SvrECNChange implements IService {

    /**
     * Lists change headers of the current company joined to PartInfo for desc and spec, limited to
     * the TBDate_From to TBDate_To range. Each result row is then decorated: obj_name_ comes from
     * the supplier or customer short-name cache, and rows waiting for approval get their audit
     * record. The optional filters are combined before the single read-only open.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_,h.tb_date_,h.part_code_,h.manage_no_,h.remark_,h.status_,h.subject_,h.obj_code_,");
        query.add("p.Desc_,p.Spec_,h.change_bom_,h.change_need_");
        query.add("from %s h", "t_ecn_change_h");
        query.add("inner join %s p on h.corp_no_=p.CorpNo_ and h.part_code_=p.Code_", "PartInfo");

        SqlWhere where = query.addWhere(headIn);

        where.eq("h.corp_no_", handle.getCorpNo())
                .between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        where.eq("h.tb_no_");
        // Status -2 acts as a wildcard for every non-voided order, because it becomes status_ > -1
        // and so covers the 0, 1 and 2 values this class writes. Any other value, such as 1,
        // matches exactly. Without status_ there is no status filter at all.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") == -2)
                where.gt("h.status_", -1);
            else
                where.eq("h.status_", headIn.getInt("status_"));
        }

        // The part and keyword conditions go into one nested group whose terms are ORed. A keyword
        // that hits any single column therefore selects the row, while the company, date and
        // status conditions above still apply to it.
        var whereSearch = where.AND();
        if (headIn.hasValue("part_code_")) {
            whereSearch.like("h.part_code_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("part_code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchText_")) {
            // The keyword is trimmed so stray spaces typed by the user do not become part of every
            // LIKE pattern in the OR group below.
            String searchText = headIn.getString("SearchText_").trim();
            whereSearch.like("h.manage_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.tb_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.part_code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // MaxRecord_ caps the row count. Without it the query returns every match.
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();

        // Both name caches are fetched once before the loop, so each row resolves its object name
        // by lookup instead of issuing a query of its own.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            var objCode = query.getString("obj_code_");
            if (!Utils.isEmpty(objCode)) {
                // A code starting with S is looked up as a supplier, and any other non-empty code
                // as a customer. An empty code leaves obj_name_ unset. searchBOMPart, download,
                // copyECNSearch and getPrintData apply the same rule.
                if (objCode.startsWith("S"))
                    query.setValue("obj_name_", supList.getOrDefault(SupInfoEntity::getShortName_, objCode));
                else
                    query.setValue("obj_name_", cusList.getOrDefault(CusInfoEntity::getShortName_, objCode));
            }

            // 查询单据已审核的记录
            if (query.getInt("status_") == 2) {
                // Status 2 is the in-approval state that updateStatus1 sets when the workflow
                // check does not pass. Only those rows cost an extra service call, made once per
                // row.
                var tbNo = query.getString("tb_no_");
                var svr = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", tbNo));
                // A failed audit-record call aborts the whole search with the service's message
                // instead of returning a partial list.
                DataValidateException.stopRun(svr.message(), svr.isFail());
                var result = svr.dataOut().head().getString("result");
                // The HTML line breaks in the audit text become non-breaking spaces, so the record
                // renders on a single line in the list cell.
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return query.setOk();
    }

    /**
     * Lists finished parts that appear in a final BOM (BOMB.Final_), with unit, brand, classes and
     * the BOM head's CusCode_, for picking the part of a new change order. Desc_ and Spec_ are
     * separate fuzzy filters. SearchText_ forms one ORed group over part code, desc, spec and
     * PYCode_.
     */
    public DataSet searchBOMPart(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select p.Desc_,p.Spec_,b.PartCode_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,h.CusCode_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        query.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");

        SqlWhere where = query.addWhere(headIn);
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.Final_", true);
        where.eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("Desc_")) {
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("b.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();

        // CusCode_ is resolved to ObjName with the same S-prefix rule as search: suppliers for S
        // codes, customers otherwise, nothing for empty codes.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (query.fetch()) {
            if (!Utils.isEmpty(query.getString("CusCode_"))) {
                if (query.getString("CusCode_").startsWith("S"))
                    query.setValue("ObjName", supList.getOrDefault(SupInfoEntity::getShortName_, query.getString("CusCode_")));
                else
                    query.setValue("ObjName", cusList.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_")));
            }
        }

        return query.setOk();
    }

    /**
     * Creates a draft header under a freshly generated CN number and returns only that number in
     * the head, so the caller can open the new order. If the number already exists, a
     * DataQueryException asks the user to retry instead of overwriting. copyECN calls this once
     * for each part it copies to.
     */
    @DataValidate(value = "part_code_", message = "商品编号不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException {
        String partCode = headIn.getString("part_code_");
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.CN);
        EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException("变更单号已存在，请重新尝试新增"))
                .orElseInsert(item -> {
                    item.setTb_date_(new FastDate());
                    item.setTb_no_(tbNo);
                    item.setPart_code_(partCode);
                    if (headIn.hasValue("obj_code_"))
                        item.setObj_code_(headIn.getString("obj_code_"));
                    // Status 0 is the draft state. save and saveOrder accept it, and update_status
                    // refuses to set it again.
                    item.setStatus_(0);
                    item.setFinal_(false);
                    // change_bom_ defaults to on so that a fresh order already satisfies
                    // updateStatus1's rule that change_bom_ or change_need_ be set.
                    item.setChange_bom_(true);
                    item.setChange_need_(false);
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * Returns the whole order for editing. The head row, extended with part desc and spec, creator
     * and updater names and obj_name_, becomes the output head. The body rows, ordered by it_ and
     * carrying part desc, spec and process name, become the records.
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");

        // 查询变更单
        DataRow dsH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo))
                .dataSet().disableStorage().current();
        String partCode = dsH.getString("part_code_");
        // A header whose part code has no PartInfo entry stops the download with a message instead
        // of returning blank part fields.
        PartinfoEntity partinfoEntity = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new DataQueryException("商品编号 %s 不存在", partCode));
        dsH.setValue("Desc_", partinfoEntity.getDesc_()).setValue("Spec_", partinfoEntity.getSpec_());
        // Creator and updater codes are turned into user names from the user cache for display.
        dsH.setValue("update_name_", UserList.getName(dsH.getString("update_user_")));
        dsH.setValue("app_name_", UserList.getName(dsH.getString("app_user_")));
        String objCode = dsH.getString("obj_code_");
        if (!Utils.isEmpty(objCode)) {
            if (objCode.startsWith("S"))
                dsH.setValue("obj_name_",
                        EntityQuery.findBatch(handle, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, objCode));
            else
                dsH.setValue("obj_name_",
                        EntityQuery.findBatch(handle, CusInfoEntity.class).getOrDefault(CusInfoEntity::getShortName_, objCode));
        }

        // 查询变更单身
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.tb_no_,b.it_,b.part_code_,b.proc_code_,b.ass_num_,b.base_num_,b.lose_rate_,b.fixed_loss_,");
        dsB.add("b.opera_type_,p.Desc_,p.Spec_,b.remark_,b.select_");
        dsB.add("from %s b", "t_ecn_change_b");
        dsB.add("inner join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        // The body is restricted to the company and the order number. The inner join also drops
        // body rows whose part has no PartInfo entry.
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        dsB.add("order by b.it_");
        dsB.open();

        // Process names are resolved from a single batch cache of BOM processes, keyed by each
        // row's proc_code_.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (dsB.fetch()) {
            dsB.setValue("proc_name_", procBatch.getOrDefault(BomProcessEntity::getName_, dsB.getString("proc_code_")));
        }
        // Every head field, the display ones included, is copied into the body set's head, so one
        // DataSet carries both the header and the rows.
        dsB.head().copyValues(dsH);
        return dsB.setOk().disableStorage();
    }

    // 获取主料信息
    @DataValidate(value = "part_code_", message = "成品编号不允许为空")
    public DataSet searchMeterial(IHandle handle, DataRow headIn) {
        // Lists the lines (BOML1) of the finished part's final BOM with desc, spec and process
        // name, so the user can choose which materials to change. BOMH is joined only when
        // obj_code_ is given, and then restricts the result to BOMs whose CusCode_ equals it.
        // Otherwise lines from every final BOM of the part are listed.
        String partCode = headIn.getString("part_code_");
        String objCode = headIn.getString("obj_code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l.PartCode_,l.ProcCode_,l.AssNum_,l.BaseNum_,l.LoseRate_,l.FixedLoss_,l.Remark_,l.Select_,");
        query.add("p.Desc_,p.Spec_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        query.add("inner join %s p on p.CorpNo_=l.CorpNo_ and p.Code_=l.PartCode_", "PartInfo");
        if (!Utils.isEmpty(objCode))
            query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");

        SqlWhere where = query.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", true);
        if (!Utils.isEmpty(objCode))
            where.eq("h.CusCode_", objCode);
        // The keyword group is ORed over material code, desc, spec and PYCode_. It is ANDed with
        // the company, part and final-BOM conditions.
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("l.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (query.fetch()) {
            query.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, query.getString("ProcCode_")));
        }
        return query.setOk();
    }

    // 将勾选的主料加到ECN变更单身
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public boolean appendMeterial(IHandle handle, DataSet dataIn) throws DataException {
        // Adds the chosen materials to the body of tb_no_. dataIn records carry Code_, and
        // ReplaceCode_ for replacements. For 新增材料 each code becomes one row with zero quantities.
        // For any other type, each code found in the finished part's BOM becomes a pair: a 原始数据
        // row copying the BOM line, followed by the change row. All rows are numbered on from the
        // last stored it_ and inserted together at the end.
        String tbNo = dataIn.head().getString("tb_no_");
        String partCode = dataIn.head().getString("part_code_");
        ECNChangeBEntity.OperaTypeEnum operaType = dataIn.head().getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class);

        // 查询单身数据
        EntityMany<ECNChangeBEntity> entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        // The existing body serves both the duplicate checks and the next free it_.
        DataSet data = entityMany.dataSet();

        // 校验勾选明细不允许重复添加
        while (dataIn.fetch()) {
            // 校验
            if (data.locate("part_code_", dataIn.getString("Code_")))
                throw new DataQueryException("材料编号 %s 已添加到变更单中，不允许重复添加！", dataIn.getString("Code_"));
            // For replacements, the replacement code must not already be the part of another 替换材料
            // row. The locate key pairs the stored ordinal of the type with the part code.
            if (operaType == ECNChangeBEntity.OperaTypeEnum.替换材料 &&
                    data.locate("opera_type_;part_code_", ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal(), dataIn.getString("ReplaceCode_")))
                throw new DataQueryException("替换材料 %s 已添加到变更单中，不允许重复添加！", dataIn.getString("ReplaceCode_"));
        }
        // Numbering continues after the last stored row. If the last row has it_ 4 and two BOM
        // materials are picked, the pairs get 5/6 and 7/8. An empty body starts at 1.
        int it = 1;
        if (!data.eof()) {
            data.last();
            it = data.getInt("it_") + 1;
        }

        // 插入数据
        List<ECNChangeBEntity> items = new ArrayList<>();
        // The check loop above consumed dataIn, so its cursor is reset before the insert loop
        // reads the same records again.
        dataIn.first();
        if (operaType == ECNChangeBEntity.OperaTypeEnum.新增材料) {
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                var item = new ECNChangeBEntity();
                item.setTb_no_(tbNo);
                item.setIt_(it);
                item.setOpera_type_(operaType);
                item.setPart_code_(code);
                // New-material rows start with an empty process and zero quantities. updateStatus1
                // later refuses a change row whose ass_num_ is 0, and saveBody refuses a base_num_
                // of 0 or less, so the user has to fill these in before the order can take effect.
                item.setProc_code_("");
                item.setAss_num_(0D);
                item.setBase_num_(0);
                item.setLose_rate_(0D);
                item.setFixed_loss_(0D);
                item.setSelect_(false);
                item.setFinal_(false);
                item.setRemark_("");
                items.add(item);
                it++;
            }
        } else {
            // 查询成品对应的BOM
            DataValidateException.stopRun("成品料号不允许为空！", Utils.isEmpty(partCode));
            // The BOM lines come from exportBOM, narrowed by the header's obj_code_ when one is
            // given.
            var query = exportBOM(handle, dataIn.head().getString("obj_code_"), partCode);
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                // A code not found on any line of that BOM is skipped without an error, so fewer
                // pairs than picked codes can result. locate also positions the query on the
                // matched line for the reads below.
                if (query.locate("PartCode_", code)) {
                    var item = new ECNChangeBEntity();
                    item.setTb_no_(tbNo);
                    item.setIt_(it);
                    item.setOpera_type_(ECNChangeBEntity.OperaTypeEnum.原始数据);
                    item.setPart_code_(code);
                    item.setProc_code_(query.getString("ProcCode_"));
                    item.setAss_num_(query.getDouble("AssNum_"));
                    item.setBase_num_(query.getInt("BaseNum_"));
                    item.setLose_rate_(query.getDouble("LoseRate_"));
                    item.setFixed_loss_(query.getDouble("FixedLoss_"));
                    item.setSelect_(query.getBoolean("Select_"));
                    item.setRemark_(query.getString("Remark_"));
                    item.setFinal_(false);
                    items.add(item);

                    // The change row starts as a copy of the original BOM line, so its values are
                    // the baseline the user edits. For 替换材料 only the part code differs, taken from
                    // ReplaceCode_. updateBom and updateMakelistb pair each change row with the
                    // 原始数据 row just before it.
                    var item2 = new ECNChangeBEntity();
                    item2.setTb_no_(tbNo);
                    it++;
                    item2.setIt_(it);
                    item2.setOpera_type_(operaType);
                    if (operaType == ECNChangeBEntity.OperaTypeEnum.替换材料)
                        item2.setPart_code_(dataIn.getString("ReplaceCode_"));
                    else
                        item2.setPart_code_(code);
                    item2.setProc_code_(query.getString("ProcCode_"));
                    item2.setAss_num_(query.getDouble("AssNum_"));
                    item2.setBase_num_(query.getInt("BaseNum_"));
                    item2.setLose_rate_(query.getDouble("LoseRate_"));
                    item2.setFixed_loss_(query.getDouble("FixedLoss_"));
                    item2.setSelect_(query.getBoolean("Select_"));
                    item2.setRemark_(query.getString("Remark_"));
                    item2.setFinal_(false);
                    items.add(item2);
                    it++;
                }
            }
        }
        // Nothing is written until every selected code has passed the duplicate checks and all
        // rows are built. The whole batch is then inserted in one call.
        entityMany.insert(items);
        return true;
    }

    // 导出BOM数据
    private MysqlQuery exportBOM(IHandle handle, String objCode, String partCode) {
        // Opens, read-only, every BOML1 line (part, process, quantities, loss, select flag,
        // remark) of the BOMs whose BOMB part is partCode. BOMH is joined only to match a
        // non-empty objCode against CusCode_. Callers position the result with locate and read the
        // matched line's values.
        var query = new MysqlQuery(handle);
        query.add("select l.PartCode_,l.ProcCode_,l.AssNum_,l.BaseNum_,l.LoseRate_,l.FixedLoss_,l.Remark_,l.Select_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        if (!Utils.isEmpty(objCode))
            query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");

        SqlWhere where = query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode);
        if (!Utils.isEmpty(objCode))
            where.eq("h.CusCode_", objCode);
        where.build();
        query.openReadonly();
        return query;
    }

    /**
     * Entry point for status changes. -1 voids the order, 1 confirms it, 0 is refused because an
     * order is never reverted, and any other value raises IllegalArgumentException. The chosen
     * helper runs inside one transaction, which is committed only when its result reports state 1.
     * Only then is an ECN-MRP job queued for tbNo, also after voiding and after routing to
     * workflow.
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "变更单号不允许为空！"),
            @DataValidate(value = "status_", message = "变更状态不允许为空！")
    })
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");

        try (Transaction tx = new Transaction(handle)) {
            var result = switch (status) {
                case -1 -> updateStatus3(handle, tbNo);
                case 0 ->
                        throw new DataValidateException("ECN变更单不允许撤销，请重新变更");
                case 1 -> updateStatus1(handle, tbNo);
                default -> throw new IllegalArgumentException("Unexpected value: " + status);
            };

            // The queue entry is added only after tx.commit, so a job is queued only for a change
            // whose writes were committed.
            if (result.state() == 1) {
                tx.commit();
                var queue = new QueueECNChangeMRP();
                queue.appendToLocal(handle, new ECNChangeMRPData().setEcn_no_(tbNo));
            }
            return result;
        }
    }

    // 作废操作
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // 判断是否有来源作废权限
        PassportRecord ps = new PassportRecord(handle, "make.base.data");
        // Voiding needs the recycle right on make.base.data. Only an order that is neither voided
        // nor final can be voided, so an effective order is refused while a draft or in-approval
        // order passes. Body rows are marked final and the head gets status -1. The head's Final_
        // flag is left untouched.
        DataValidateException.stopRun("您没有ECN变更单作废权限，不允许作废！", !ps.isRecycle());

        var entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo));
        var dsH = entityH.get();

        if (dsH.getStatus_() == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (dsH.getFinal_())
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        // 作废单身
        EntityMany.open(handle, ECNChangeBEntity.class, tbNo).updateAll(item -> item.setFinal_(true));

        // 作废单头
        entityH.update(item -> item.setStatus_(-1));
        return new DataSet().setOk();
    }

    // 生效ECN变更单
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException, ServiceException {
        // 判断是否有来源生效权限
        PassportRecord ps = new PassportRecord(handle, "make.base.data");
        // Confirming needs the finish right on make.base.data. Every check runs before anything is
        // written. The status must not already be 1 or -1. One of change_bom_ or change_need_ must
        // be set. A BOM must exist for the part. change_need_ requires linked order lines. The
        // body must not be empty, and no change row may have zero usage.
        DataValidateException.stopRun("您没有ECN变更单生效权限，不允许生效！", !ps.isFinish());

        // 校验
        var entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo));
        var dsH = entityH.get();
        if (dsH.getStatus_() == 1)
            throw new DataValidateException("不可以重复生效单据！");
        else if (dsH.getStatus_() == -1)
            throw new DataValidateException("不可以确认已作废单据！");

        // With both flags off, confirming would change neither the BOM nor any order, so the order
        // is refused.
        if (!dsH.getChange_bom_() && !dsH.getChange_need_())
            throw new DataValidateException("变更BOM以及变更需求必须勾选一个！");
        String objCode = dsH.getObj_code_();
        String partCode = dsH.getPart_code_();
        // verifyBOM also supplies the BOM number that updateBom rewrites. It runs even when
        // change_bom_ is off, so a part without a matching non-voided BOM cannot be confirmed in
        // either mode.
        String bomNo = verifyBOM(handle, objCode, partCode);  // 校验是否存在BOM

        var entityOrd = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo);
        // change_need_ needs at least one order link saved through saveOrder. Otherwise there is
        // no order plan for updateMakelistb to change.
        if (dsH.getChange_need_() && entityOrd.isEmpty())
            throw new DataQueryException("勾选变更需求，需添加需要变更的订单明细，请先添加成品的订单明细！");

        // 检验无误才保存更新
        var entityB = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        if (entityB.isEmpty())
            throw new DataValidateException("单身不允许为空！");

        // Every row other than 原始数据 must have non-zero usage. For example, a 新增材料 row still at its
        // initial ass_num_ of 0 stops the whole confirmation, and the message names its it_.
        for (var item : entityB)
            if (item.getOpera_type_() != ECNChangeBEntity.OperaTypeEnum.原始数据)
                if (item.getOpera_type_() != ECNChangeBEntity.OperaTypeEnum.原始数据)
                    if (item.getAss_num_() == 0D)
                        throw new DataValidateException(String.format("单序 %s 用量为0", item.getIt_()));

        // 当前单据如果需要审核，则先判断审核
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle, DataRow.of("tb", TBType.CN.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When workflow is enabled for the CN document type, the configured flow bean checks the
        // head. If the check does not pass, the order only moves to status 2 and WorkFlow_ true is
        // returned; the BOM and the orders stay unchanged until a later confirmation. Without
        // workflow, obj stays null and reaches notifyUsers as null.
        WorkflowImpl obj = null;
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.CN);
            obj = Application.getBean(handle, flowClass);
            if (!obj.check(entityH.current())) {
                // 不审核，把单据状态更新为审核中
                entityH.update(item -> item.setStatus_(2));
                DataSet dataOut = new DataSet();
                dataOut.head().setValue("WorkFlow_", true);
                return dataOut.setOk();
            }
        }
        // 更新BOM
        if (dsH.getChange_bom_())
            updateBom(handle, bomNo, entityB);

        // 更新生产订单
        if (dsH.getChange_need_()) {
            // 修改订单的采购计划
            String cwCode = DefaultCWCode.getString(handle);
            // The plan-quantity deltas of all linked order lines are collected in one
            // UpdateManager, booked to the current year-month against StockTotalBook. They are
            // applied together by execute, after every line has passed its checks. cwCode, read
            // from DefaultCWCode, goes with each delta.
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            for (var item : entityOrd)
                updateMakelistb(handle, item.getOrd_no_(), item.getOrd_it_(), entityB, cwCode, um);
            // execute runs only after every linked line was processed. An exception from any line
            // therefore skips it and no deltas are applied.
            um.execute();
        }

        // 更新单头数据
        entityH.update(item -> {
            // Status 1 together with Final_ true marks the order effective. save and saveOrder
            // then refuse further edits, and updateStatus3 refuses voiding.
            item.setStatus_(1);
            item.setFinal_(true);
        });

        // 更新单身数据
        entityB.updateAll(item -> item.setFinal_(true));

        // 通知审核人员
        WorkflowConfig.notifyUsers(obj, tbNo, handle.getUserCode());
        return new DataSet().setOk();
    }

    // 更新Makelistb数据
    private void updateMakelistb(IHandle handle, String ordNo, Integer ordIt, EntityMany<ECNChangeBEntity> entityB, String cwCode,
                                 UpdateManager um) throws DataException {
        // 查询生产订单数量
        Ordb ordb = EntityOne.open(handle, Ordb.class, ordNo, String.valueOf(ordIt))
                .isEmptyThrow(() -> new DataQueryException("订单%s-%s不存在，无法回写", ordNo, ordIt)).get();
        // Applies the body to one linked order line's material plan, the Makelistb rows of ordNo
        // indexed by part code. makeNum is the line's production quantity. Body rows are walked in
        // order, and each 原始数据 row is remembered in oldEntity as the baseline for the 数据变更 or 替换材料
        // row after it. Every quantity change also adds a plan-quantity delta to um.
        double makeNum = ordb.getMakeNum_();

        // 查询采购总计划
        ECNChangeBEntity oldEntity = null;
        EntityMany<Makelistb> entityML = EntityMany.open(handle, Makelistb.class, ordNo);
        // The map covers the plan rows of the whole order ordNo, across all its lines, keyed only
        // by part code.
        var map = entityML.map(Makelistb::getPartCode_);
        for (var entityOne : entityB) {
            String partCode = entityOne.getPart_code_();
            // The part's unit determines the rounding precision used for demand below. A body part
            // without a PartInfo entry ends in NoSuchElementException from Optional.get.
            String unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();
            int point = ObvoroCommon.getPoint(handle, unit);
            switch (entityOne.getOpera_type_()) {
                case 数据变更 -> {
                    // A data change needs an existing plan row with Finish_ 0, plus the 原始数据 row
                    // directly before it as the baseline. Otherwise the whole confirmation stops.
                    if (!map.containsKey(partCode))
                        throw new DataQueryException("订单 %s 采购计划中不存在料号 %s，不允许执行变更作业", ordNo, partCode);
                    Makelistb makelistb = map.get(partCode);
                    if (makelistb.getFinish_() != 0)
                        throw new DataQueryException("订单 %s 采购计划中此料号 %s 已结案，不允许执行变更作业", ordNo, partCode);
                    if (oldEntity == null || oldEntity.getOpera_type_() != ECNChangeBEntity.OperaTypeEnum.原始数据)
                        throw new DataQueryException("数据变更未找到原始数据，无法变更");
                    // 需求数量=成品数量*用量/底数*(1+损耗率)+固定损耗
                    double newNeedNum = entityOne.isSelect_() ? 0D : Utils.roundTo(makeNum * entityOne.getAss_num_() / entityOne.getBase_num_() * (1 + entityOne.getLose_rate_()) + entityOne.getFixed_loss_(), -point);
                    double oldNeedNum = oldEntity.isSelect_() ? 0D : Utils.roundTo(makeNum * oldEntity.getAss_num_() / oldEntity.getBase_num_() * (1 + oldEntity.getLose_rate_()) + oldEntity.getFixed_loss_(), -point);
                    // 只更新需求数量
                    double num = makelistb.getNeedNum_() - (oldNeedNum - newNeedNum);
                    if (num < 0D)
                        throw new DataQueryException("料号 %s 变更后的需求不允许小于0", partCode);
                    if (num < makelistb.getTakeNum_())
                        throw new DataQueryException("料号 %s 变更后的需求不允许小于已领数量", partCode);
                    // 更新需求数量
                    double diffNum = num - makelistb.getNeedNum_();
                    makelistb.setNeedNum_(num);
                    // When the new need equals what has already been taken, nothing remains and
                    // the plan row is closed with Finish_ 1.
                    if (makelistb.getTakeNum_() == num)
                        makelistb.setFinish_(1);
                    entityML.post(makelistb);
                    // 更新计划量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    data.setPlanNum(diffNum);
                }
                // The part must not be planned for this order yet. A new 待转采购 plan row gets the
                // full demand, zero taken and requested quantities, and a stock snapshot from
                // GetStockTotal. Its OrdIt_ is the order line only when EnableMakelistbByIt is on,
                // and 0 otherwise.
                case 新增材料 -> {
                    // 需求数量=成品数量*用量/底数*(1+损耗率)+固定损耗
                    double newNeedNum = entityOne.isSelect_() ? 0D : Utils.roundTo(makeNum * entityOne.getAss_num_() / entityOne.getBase_num_() * (1 + entityOne.getLose_rate_()) + entityOne.getFixed_loss_(), -point);
                    // 没有则新增
                    if (map.containsKey(partCode))
                        throw new DataQueryException("订单 %s 采购计划中已存在料号 %s，不允许重复新增", ordNo, partCode);
                    var item = new Makelistb();
                    item.setOrdNo_(ordNo);
                    item.setOrdIt_(EnableMakelistbByIt.isOn(handle) ? ordIt : 0);
                    item.setPurStatus_(Makelistb.PurStatusEnum.待转采购);
                    item.setPartCode_(partCode);
                    item.setNeedNum_(newNeedNum);
                    item.setTakeNum_(0D);
                    item.setReqNum_(0D);
                    item.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
                    item.setDullAdd_(0D);
                    item.setDullDel_(0D);
                    item.setFinal_(false);
                    entityML.post(item);
                    // A MakeListBSecondaryEntity keyed by order, line and part keeps the BOM
                    // quantities used for this line. It is inserted only when missing, so repeated
                    // runs keep the first record.
                    EntityOne.open(handle, MakeListBSecondaryEntity.class, ordNo, String.valueOf(ordIt), partCode)
                            .orElseInsert(obj -> {
                                obj.setTb_no_(ordNo);
                                obj.setIt_(ordIt);
                                obj.setPart_code_(partCode);
                                obj.setProc_code_(entityOne.getProc_code_());
                                obj.setAss_num_(entityOne.getAss_num_());
                                obj.setBase_num_(entityOne.getBase_num_());
                                obj.setLose_rate_(entityOne.getLose_rate_());
                                obj.setFixed_loss_(entityOne.getFixed_loss_());
                            });
                    // 更新计划量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    // The whole new demand is booked as an increase in plan quantity, because the
                    // part had no plan before.
                    data.setPlanNum(newNeedNum);
                }
                case 删除材料 -> {
                    // Deleting needs an existing plan row. The row is only marked with Finish_ 2,
                    // and the untaken remainder is booked negatively: need 213 with 50 taken gives
                    // −163. A row already at 2 is skipped, so a second delete adds no further
                    // delta.
                    if (!map.containsKey(partCode))
                        throw new DataQueryException("订单 %s 采购计划中不存在料号 %s，不允许执行删除作业", ordNo, partCode);
                    Makelistb makelistb = map.get(partCode);
                    if (makelistb.getFinish_() != 2) {
                        // 设置后等定时任务将采购计划删除
                        makelistb.setFinish_(2);
                        entityML.post(makelistb);
                        // 修改计划量
                        MrpNumStockData data = um.add(new MrpNumStockData());
                        data.setDate(new FastDate());
                        data.setPartCode(partCode);
                        data.setCwCode(cwCode);
                        data.setPlanNum((makelistb.getNeedNum_() - makelistb.getTakeNum_()) * -1);
                    }
                }
                case 替换材料 -> {
                    // The 原始数据 row just before gives the part being replaced. That part's plan row
                    // must exist with Finish_ 0. Both the new and old demand use the same formula
                    // as 数据变更.
                    if (oldEntity == null || oldEntity.getOpera_type_() != ECNChangeBEntity.OperaTypeEnum.原始数据)
                        throw new DataQueryException("替换材料未找到原始数据，无法变更");
                    // 需求数量=成品数量*用量/底数*(1+损耗率)+固定损耗
                    String oldPartCode = oldEntity.getPart_code_();
                    // 查询原始料号的采购计划
                    if (!map.containsKey(oldPartCode))
                        throw new DataQueryException("订单 %s 采购计划中不存在原始料号 %s，不允许执行替换作业", ordNo, oldPartCode);
                    Makelistb oldMakelistb = map.get(oldPartCode);
                    if (oldMakelistb.getFinish_() != 0)
                        throw new DataQueryException("订单 %s 采购计划中原始料号 %s 已结案，不允许执行替换作业", ordNo, oldPartCode);
                    double newNeedNum = entityOne.isSelect_() ? 0D : Utils.roundTo(makeNum * entityOne.getAss_num_() / entityOne.getBase_num_() * (1 + entityOne.getLose_rate_()) + entityOne.getFixed_loss_(), -point);
                    double oldNeedNum = oldEntity.isSelect_() ? 0D : Utils.roundTo(makeNum * oldEntity.getAss_num_() / oldEntity.getBase_num_() * (1 + oldEntity.getLose_rate_()) + oldEntity.getFixed_loss_(), -point);
                    // 更新原始料号数量,原始料号需求量=原始需求量-新需求量，若替换材料数量大于原始需求量,则原始料号的需求量=原始料号已领数量
                    double remainNum = oldMakelistb.getNeedNum_() - oldMakelistb.getTakeNum_();
                    // num becomes the old part's new need. If the old demand exceeds the untaken
                    // remainder, need falls back to the quantity taken; otherwise it drops by the
                    // old demand. With need 213 and 50 taken, remainder 163 < 213 gives num 50 and
                    // diffNum −163. With need 500 and 50 taken, 450 − 213 + 50 gives num 287 and
                    // diffNum −213.
                    double num = oldNeedNum > remainNum ? oldMakelistb.getTakeNum_() : remainNum - oldNeedNum + oldMakelistb.getTakeNum_();

                    // 更新原始料号的需求量和计划量
                    double diffNum = num - oldMakelistb.getNeedNum_();
                    oldMakelistb.setNeedNum_(num);
                    // Once the need is at or below what has been taken, the old part's plan row is
                    // closed with Finish_ 1.
                    if (num <= oldMakelistb.getTakeNum_())
                        oldMakelistb.setFinish_(1);
                    entityML.post(oldMakelistb);
                    // 更新计划量
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(oldPartCode);
                    data.setCwCode(cwCode);
                    data.setPlanNum(diffNum);
                    // 判断是否系统已存在替换料号的采购计划
                    Makelistb newMakelistb;
                    // The replacement part's need rises by newNeedNum + num, and the same amount
                    // is booked. With newNeedNum 150 and num 50 that is 200. It is added to an
                    // existing plan row, which closes when taken reaches need, or it opens a new
                    // 待转采购 row with its secondary record.
                    if (map.containsKey(partCode)) {
                        newMakelistb = map.get(partCode);
                        newMakelistb.setNeedNum_(newMakelistb.getNeedNum_() + newNeedNum + num);
                        if (newMakelistb.getTakeNum_() >= newMakelistb.getNeedNum_())   // 如果领用数量大于等于需求数量，则结案
                            newMakelistb.setFinish_(1);
                        // 更新计划量
                        MrpNumStockData data2 = um.add(new MrpNumStockData());
                        data2.setDate(new FastDate());
                        data2.setPartCode(partCode);
                        data2.setCwCode(cwCode);
                        data2.setPlanNum(newNeedNum + num);
                    } else {
                        newMakelistb = new Makelistb();
                        newMakelistb.setOrdNo_(ordNo);
                        newMakelistb.setPurStatus_(Makelistb.PurStatusEnum.待转采购);
                        newMakelistb.setPartCode_(partCode);
                        newMakelistb.setNeedNum_(newNeedNum + num);
                        newMakelistb.setTakeNum_(0D);
                        newMakelistb.setReqNum_(0D);
                        newMakelistb.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode));
                        newMakelistb.setDullAdd_(0D);
                        newMakelistb.setDullDel_(0D);
                        newMakelistb.setFinal_(false);
                        entityML.post(newMakelistb);
                        EntityOne.open(handle, MakeListBSecondaryEntity.class, ordNo, String.valueOf(ordIt), partCode)
                                .orElseInsert(obj -> {
                                    obj.setTb_no_(ordNo);
                                    obj.setIt_(ordIt);
                                    obj.setPart_code_(partCode);
                                    obj.setProc_code_(entityOne.getProc_code_());
                                    obj.setAss_num_(entityOne.getAss_num_());
                                    obj.setBase_num_(entityOne.getBase_num_());
                                    obj.setLose_rate_(entityOne.getLose_rate_());
                                    obj.setFixed_loss_(entityOne.getFixed_loss_());
                                });
                        // 更新计划量
                        MrpNumStockData data2 = um.add(new MrpNumStockData());
                        data2.setDate(new FastDate());
                        data2.setPartCode(partCode);
                        data2.setCwCode(cwCode);
                        data2.setPlanNum(newNeedNum + num);
                    }
                    entityML.post(newMakelistb);
                }
                // Any other type, 原始数据 included, changes nothing in the plan. It only becomes the
                // baseline for the next paired row.
                default -> {
                    // 记录原始数据，供后续变更行使用
                    oldEntity = entityOne;
                }
            }
        }
    }

    // 更新BOM数据
    private void updateBom(IHandle handle, String bomNo, EntityMany<ECNChangeBEntity> entityB) throws DataQueryException, DataValidateException {
        // 查询BOMB表旧数据
        EntityMany<BomL1Entity> entityBomL1 = EntityMany.open(handle, BomL1Entity.class, bomNo);
        // Rewrites the lines of BOM bomNo from the body, in body order, using a map of the lines
        // by part code built once at the start. A 数据变更 row edits quantities, 新增材料 appends a line,
        // 删除材料 removes one, and 替换材料 renames the line of the preceding 原始数据 part. Only add, delete
        // and replace flag the BOM for level recalculation.
        var map = entityBomL1.map(BomL1Entity::getPartCode_);

        // 是否变更
        boolean updateBomLevel = false;

        // 记录操作类型
        int operaType = -1;
        // operaType and oldPartCode hold the last row handled by the default branch, for the 替换材料
        // row that follows it. An operaType of -1 means no such row has been seen yet.
        String oldPartCode = "";

        for (var entityOne : entityB) {
            String partCode = entityOne.getPart_code_();
            // The written remark is the body remark followed directly by the change order number,
            // with no separator. Each branch that writes it first checks its length against the
            // Remark_ column.
            String remark = entityOne.getRemark_() + entityOne.getTb_no_();

            switch (entityOne.getOpera_type_()) {
                case 数据变更 -> {
                    // A data change needs the material on an existing line of this BOM. The line
                    // keeps its It_ and part, and only process, quantities, loss, select flag and
                    // remark change.
                    if (!map.containsKey(partCode))
                        throw new DataQueryException("在成品对应BOM %s 中，找不到材料 %s，无法更改", bomNo, partCode);
                    EntityUtils.validateEntityFieldLength(BomL1Entity.class, "Remark_", remark.length());
                    BomL1Entity entity = map.get(partCode);
                    entity.setProcCode_(entityOne.getProc_code_());
                    entity.setAssNum_(entityOne.getAss_num_());
                    entity.setBaseNum_(entityOne.getBase_num_());
                    entity.setLoseRate_(entityOne.getLose_rate_());
                    entity.setFixedLoss_(entityOne.getFixed_loss_());
                    entity.setSelect_(entityOne.isSelect_());
                    entity.setRemark_(remark);
                    entityBomL1.post(entity);
                }
                case 新增材料 -> {
                    if (map.containsKey(partCode))
                        throw new DataQueryException("在成品对应BOM %s 中，已存在材料 %s，不允许重复增加", bomNo, partCode);

                    int it = entityBomL1.stream().mapToInt(BomL1Entity::getIt_).max().orElse(0) + 1;
                    // 查询商品资料的单位
                    String unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();
                    EntityUtils.validateEntityFieldLength(BomL1Entity.class, "Remark_", remark.length());
                    var entity = new BomL1Entity();
                    entity.setCorpNo_(handle.getCorpNo());
                    entity.setTBNo_(bomNo);
                    entity.setIt_(it);
                    entity.setPartCode_(partCode);
                    entity.setUnit_(unit);
                    entity.setProcCode_(entityOne.getProc_code_());
                    entity.setAssNum_(entityOne.getAss_num_());
                    entity.setBaseNum_(entityOne.getBase_num_());
                    entity.setLoseRate_(entityOne.getLose_rate_());
                    entity.setFixedLoss_(entityOne.getFixed_loss_());
                    entity.setSelect_(entityOne.isSelect_());
                    entity.setRemark_(remark);
                    entity.setFinal_(true);
                    entity.setMainMaterial_(false);  // 默认值
                    entity.setAxleNum_(0D);          // 默认值
                    entity.setAppUser_(handle.getUserCode());
                    entity.setAppDate_(new Datetime());
                    entity.setUpdateUser_(handle.getUserCode());
                    entity.setUpdateDate_(new Datetime());
                    entityBomL1.post(entity);
                    updateBomLevel = true;
                }
                case 删除材料 -> {
                    // The material must be on the BOM. Only its single matching line is deleted.
                    if (!map.containsKey(partCode))
                        throw new DataQueryException("在成品对应BOM %s 中，找不到材料 %s，无法删除", bomNo, partCode);
                    var entity = map.get(partCode);
                    var items = new ArrayList<BomL1Entity>();
                    items.add(entity);
                    entityBomL1.deleteAll(items);
                    updateBomLevel = true;
                }
                case 替换材料 -> {
                    // 先将原始数据替换成变更数据
                    if (operaType != ECNChangeBEntity.OperaTypeEnum.原始数据.ordinal())
                        throw new DataQueryException("替换材料找不到原始数据，无法执行替换");
                    if (!map.containsKey(oldPartCode))
                        throw new DataQueryException("在成品对应BOM %s 中，找不到材料 %s，无法更改", bomNo, partCode);
                    if (map.containsKey(partCode))
                        throw new DataQueryException("在成品对应BOM %s 中，已存在材料 %s，无法替换", bomNo, partCode);

                    // 查询商品资料的单位
                    String unit = EntityQuery.findOne(handle, PartinfoEntity.class, partCode).get().getUnit_();
                    EntityUtils.validateEntityFieldLength(BomL1Entity.class, "Remark_", remark.length());
                    BomL1Entity entity = map.get(oldPartCode);
                    entity.setPartCode_(partCode);
                    entity.setUnit_(unit);
                    entity.setProcCode_(entityOne.getProc_code_());
                    entity.setAssNum_(entityOne.getAss_num_());
                    entity.setBaseNum_(entityOne.getBase_num_());
                    entity.setLoseRate_(entityOne.getLose_rate_());
                    entity.setFixedLoss_(entityOne.getFixed_loss_());
                    entity.setSelect_(entityOne.isSelect_());
                    entity.setRemark_(remark);
                    entityBomL1.post(entity);
                    updateBomLevel = true;
                }
                default -> {
                    // Rows handled here, such as 原始数据, write nothing to the BOM. They only set the
                    // baseline that a following 替换材料 row checks.
                    operaType = entityOne.getOpera_type_().ordinal();
                    oldPartCode = partCode;
                }
            }
        }
        // 更新BOM阶数
        if (updateBomLevel) {
            // Level recalculation runs only when the BOM head's UpdatePartLevel_ flag is set.
            // ManufactureTools.updateBomLevel receives the part codes now on the lines and the
            // part codes listed in BOMB for this BOM.
            Boolean updatePartLevel = EntityOne.open(handle, Bomh.class, bomNo).get().getUpdatePartLevel_();
            if (updatePartLevel) {
                List<String> partCodes = EntityMany.open(handle, Bomb.class, bomNo).stream().map(Bomb::getPartCode_).toList();
                List<String> codes = entityBomL1.stream().map(BomL1Entity::getPartCode_).toList();
                ManufactureTools.updateBomLevel(handle, codes, partCodes);
            }
        }
    }

    // 校验成品BOM
    private String verifyBOM(IHandle handle, String objCode, String partCode) throws DataQueryException {
        // Finds a BOM that lists partCode in BOMB and whose head is not voided (Status_ > -1),
        // narrowed to CusCode_ = objCode when objCode is given. With no match it throws, and the
        // message differs when an object code was set. Otherwise it returns the TBNo_ of the first
        // result row, without a defined order when several BOMs match.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_ from %s h", "BOMH");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");

        SqlWhere where = query.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).gt("h.Status_", -1);
        if (!Utils.isEmpty(objCode))
            where.eq("h.CusCode_", objCode);
        where.build();

        query.openReadonly();
        if (query.eof()) {
            String msg = "当前变更单的成品，不存在有效的BOM，无法执行变更！";
            if (!Utils.isEmpty(objCode))
                msg = String.format("当前变更单的成品，不存在已选择适用对象的BOM，无法执行变更！");
            throw new DataQueryException(msg);
        }
        return query.getString("TBNo_");
    }

    // 删除单身明细
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        // Deletes one body row together with its pair, then renumbers. A 原始数据 row takes the next
        // row with it. A 数据变更, 替换材料 or 删除材料 row takes the previous row. A 新增材料 row goes alone. For
        // example, with rows 1 原始数据, 2 替换材料 and 3 新增材料, deleting 2 removes 1 and 2.
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));
        int it = headIn.getInt("it_");
        DataValidateException.stopRun("需要删除的序号不允许为空！", !headIn.hasValue("it_"));

        try (Transaction tx = new Transaction(handle)) {
            var manyB = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
            var map = manyB.map(ECNChangeBEntity::getIt_);
            // The requested it_ must exist in the current body. Otherwise the user is told to
            // refresh, since the list shown may be out of date.
            DataValidateException.stopRun(String.format("单序 %d 的数据不存在，请刷新后重试！", it), !map.containsKey(it));

            // 删除该行数据时，同时删除与其成对的另一行数据
            var encB = map.get(it);
            var operaType = encB.getOpera_type_();
            List<Integer> deleteIt = new ArrayList<>();
            deleteIt.add(it);
            //第一种情况：如果操作类型为原始数据，则同时删除下一行的变更数据
            if (operaType == ECNChangeBEntity.OperaTypeEnum.原始数据)
                deleteIt.add(it + 1);

            // 第二种情况：如果操作类型为数据变更、替换材料、删除材料，则同时删除上一行对应的原始数据
            if (operaType == ECNChangeBEntity.OperaTypeEnum.数据变更 || operaType == ECNChangeBEntity.OperaTypeEnum.替换材料 || operaType == ECNChangeBEntity.OperaTypeEnum.删除材料)
                deleteIt.add(it - 1);

            // Rows are removed by it_ membership. updateAll then renumbers each remaining row from
            // findRecNo, so the body keeps the row order that pair deletion depends on.
            manyB.deleteIf(item -> deleteIt.contains(item.getIt_()));
            // 重新排列序号
            manyB.updateAll(item -> item.setIt_(item.findRecNo()));

            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Saves edits to the head and, when dataIn has records, to the body, all in one transaction. A
     * final (effective) order is refused. After the body the head is posted, and the output head
     * echoes the saved head values while the records hold the full body set returned by saveBody.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun("变更单号不允许为空！", Utils.isEmpty(tbNo));

        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            var oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号%s", tbNo));
            DataValidateException.stopRun("变更单已生效！保存失败！", oneH.get().getFinal_());

            FieldDefs fields = oneH.dataSet().fields();
            // headIn is copied onto a row built from the entity's own field definitions, so input
            // fields the entity lacks are dropped before conversion.
            var drH = new DataRow(fields).copyValues(headIn, fields);
            var entityH = drH.asEntity(ECNChangeHEntity.class);
            entityH.setEntityHome(oneH);
            entityH.setUID_(entityH.getUID_() == 0 ? null : entityH.getUID_());
            // A save that changes only the head leaves the body untouched, because saveBody runs
            // only when dataIn carries records.
            if (!dataIn.eof()) {
                var df = saveBody(handle, entityH, dataIn);
                dataOut.appendDataSet(df);
            }
            oneH.post(entityH);
            dataOut.head().copyValues(drH);
            tx.commit();
        }
        return dataOut.setOk();
    }

    // 保存单身明细
    private DataSet saveBody(IHandle handle, ECNChangeHEntity oneH, DataSet dataIn) throws DataValidateException {
        // Upserts body rows by it_. An existing row is loaded and then overwritten with the input
        // fields; an unknown it_ starts a new entity. Every input field name must exist on the
        // body entity, otherwise the save stops before any row is written.
        var manyB = EntityMany.open(handle, ECNChangeBEntity.class, oneH.getTb_no_());
        var map = manyB.map(ECNChangeBEntity::getIt_);

        // 校验字段是否与实体中的字段对应，避免因修改页面表格字段而导致保存出现错误
        if (!manyB.dataSet().fields().names().containsAll(dataIn.fields().names()))
            throw new DataValidateException("传递的数据字段必须与实体中的字段对应，否则不要使用此方法！");

        while (dataIn.fetch()) {
            int it = dataIn.getInt("it_");
            // Remark length is checked only when the entity declares a length for remark_. With a
            // limit of 50, a 51-character remark stops the save, and the message names the order
            // and it_.
            var fieldLength = EntityUtils.getEntityFieldLength(ECNChangeBEntity.class, "remark_");
            if (fieldLength.isPresent())
                DataValidateException.stopRun(String.format("%s-%s 的备注目前只支持%s个字符，请勿超出长度！", oneH.getTb_no_(), it, fieldLength.get()), fieldLength.get() < dataIn.getString("remark_").length());
            var entityB = map.containsKey(it) ? map.get(it) : manyB.newEntity();
            var drB = new DataRow().loadFromEntity(entityB);
            drB.copyValues(dataIn.current());
            entityB = drB.asEntity(ECNChangeBEntity.class);
            entityB.setUID_(entityB.getUID_() == 0 ? null : entityB.getUID_());

            // base_num_ must be positive because updateMakelistb divides by it when computing
            // demand. A 新增材料 row still holding its initial 0 cannot be saved until base_num_ is
            // set.
            if (entityB.getBase_num_() <= 0)
                throw new DataValidateException(String.format("序 %s 底数不允许小于等于0！", entityB.getIt_()));
            entityB.setEntityHome(manyB);
            manyB.post(entityB);
        }
        return manyB.dataSet();
    }

    // 查询变更订单明细
    public DataSet selectOrder(IHandle handle, DataRow headIn) throws DataException {
        // Lists order lines (OrdB) for the change order's finished part that are final and flagged
        // ToMK_, for linking through saveOrder. When no_finish_ is true only MKFinish_ 0
        // qualifies; when false, 1 does too, so the clause reads in (0) or in (0,1). Each line's
        // TBNo_;It_ key is compared with the existing links to set checkBoxName.
        String tbNo = headIn.getString("tbNo");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));

        // 查询ECN变更单
        var oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo));
        var partCode = oneH.get().getPart_code_();
        var status = oneH.get().getStatus_();

        // 查询出订单与明细的关系
        var map = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo)
                .map(i -> String.format("%s;%s", i.getOrd_no_(), i.getOrd_it_()));

        boolean onFinish = headIn.getBoolean("no_finish_");
        MysqlQuery dsOrd = new MysqlQuery(handle);
        dsOrd.add("select TBNo_,It_,PartCode_,InNum_,MakeNum_,MkFinish_ from %s", "OrdB");
        dsOrd.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
        dsOrd.add("and Final_=1 and ToMK_=1 and MKFinish_ in (0%s)", onFinish ? "" : ",1");
        //判断订单是否已经在采购计划中存在了，存在的情况，需要打勾
        dsOrd.open().disableStorage();

        // The loop runs only when links exist. With none, no line is marked and none is removed.
        // For a non-draft order (status not 0), unlinked lines are deleted from the result, so
        // only the linked lines show.
        while (!map.isEmpty() && dsOrd.fetch()) {
            String locate = String.join(";", dsOrd.getString("TBNo_"), dsOrd.getString("It_"));
            boolean containsKey = map.containsKey(locate);
            dsOrd.setValue("checkBoxName", containsKey);
            // 如果是已生效单据，并且，不存在当前订单的明细中，则删除当前明细
            if (status != 0 && !containsKey)
                dsOrd.delete();
        }
        // The head's status_ tells the page whether the order is still a draft and its links may
        // be edited.
        dsOrd.head().setValue("status_", oneH.get().getStatus_());
        return dsOrd.disableStorage().setOk();
    }

    // 保存订单明细
    public DataSet saveOrder(IHandle handle, DataSet dataIn) throws DataException {
        // Replaces all order links of a non-final order. Existing links are deleted first, then
        // each dataIn record (TBNo_, It_) is inserted with it_ taken from the number of links
        // already present plus one. Empty input simply clears the links, and updateStatus1 then
        // refuses an order that has change_need_ set.
        String tbNo = dataIn.head().getString("tb_no_");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));

        // 查询ECN单头
        var oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo));
        DataValidateException.stopRun("变更单已生效！保存失败！", oneH.get().getFinal_());

        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // 先删除掉原来的计划订单
            var manyOrd = EntityMany.open(handle, ECNChangeOrdEntity.class, tbNo);
            manyOrd.deleteAll();

            while (dataIn.fetch()) {
                // 计划订单与ECN变更单的关系
                manyOrd.insert(item -> {
                    item.setTb_no_(tbNo);
                    item.setIt_(manyOrd.size() + 1);
                    item.setOrd_no_(dataIn.getString("TBNo_"));
                    item.setOrd_it_(dataIn.getInt("It_"));
                });
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    // 变更流程中的状态
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException, WorkingException {
        // Takes an order back out of workflow. WorkflowConfig.updateFlowH_B runs first for the
        // document. The head then returns to draft status 0, unless it is already effective
        // (status 1), in which case a DataValidateException is raised.
        String tbNo = headIn.getString("tb_no_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        var oneH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo));
        int status = oneH.get().getStatus_();
        if (status == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        oneH.update(item -> item.setStatus_(0));
        return true;
    }

    //查询成品变更明细
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public DataSet copyECNSearch(IHandle handle, DataRow headIn) throws DataQueryException {
        // Finds other finished parts whose final BOM contains at least one of this order's 原始数据
        // materials, as targets for copyECN. The current part is excluded, and the usual brand,
        // class and keyword filters apply. With no 原始数据 rows the material filter is dropped, so
        // every other part with a final BOM qualifies. The join runs through BOML1, so a part can
        // appear once per matching line.
        String tbNo = headIn.getString("tb_no_");

        //查询当前变更单的成品料号
        var entityH = EntityOne.open(handle, ECNChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("ECN变更单 %s 不存在！", tbNo)).get();
        var partCode = entityH.getPart_code_();

        //先查询出当前变更单所有的请求数据，用于和其他的成品对比，选择出哪些成品可以是拷贝
        var entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        var list = entityMany.stream()
                .filter(item -> item.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据)
                .map(ECNChangeBEntity::getPart_code_).toList();

        //查询全部的成品列表
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.PartCode_,h.CusCode_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");

        SqlWhere where = ds.addWhere(headIn);
        where.eq("b.CorpNo_", handle.getCorpNo()).neq("b.PartCode_", partCode);

        // 过滤出哪些成品是包含当前变更单的原始数据的
        if (!list.isEmpty())
            where.in("l.PartCode_", list);

        where.eq("b.Final_", true).eq("p.Brand_").eq("p.Class1_").eq("p.Class2_").eq("p.Class3_");
        if (headIn.hasValue("SearchText_")) {
            where.AND().like("b.PartCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.PYCode_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.openReadonly();

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(handle, SupInfoEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        while (ds.fetch()) {
            if (!Utils.isEmpty(ds.getString("CusCode_"))) {
                if (ds.getString("CusCode_").startsWith("S"))
                    ds.setValue("ObjName", supList.getOrDefault(SupInfoEntity::getShortName_, ds.getString("CusCode_")));
                else
                    ds.setValue("ObjName", cusList.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            }
        }
        return ds.setOk();
    }

    // 复制明细到当前成品
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public boolean copyECN(IHandle handle, DataSet dataIn) throws DataQueryException {
        // For each selected part (part_code_, obj_code_), creates a new draft via append and fills
        // its body from this order's body. Where the target BOM has the material, current
        // quantities come from that BOM. All new orders are written in one transaction committed
        // after the last part. Copied rows keep their source it_, so skipped rows leave gaps in
        // the numbering.
        String tbNo = dataIn.head().getString("tb_no_");
        boolean onlyChangePartCode = dataIn.head().getBoolean("OnlyCopyPartCode");
        var entityMany = EntityMany.open(handle, ECNChangeBEntity.class, tbNo);
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                // 再遍历选择的成品
                var partCode = dataIn.getString("part_code_");
                var objCode = dataIn.getString("obj_code_");
                // 为成品新建ECN变更单
                DataSet dataSet = this.append(handle, DataRow.of("part_code_", partCode, "obj_code_", objCode));
                var newTBNo = dataSet.head().getString("tb_no_");
                var newMany = EntityMany.open(handle, ECNChangeBEntity.class, newTBNo);

                // 如果当前成品无当前料号，则跳过
                MysqlQuery bom = exportBOM(handle, objCode, partCode);
                List<ECNChangeBEntity> lists = new ArrayList<>();
                ECNChangeBEntity oldEntity = null;
                for (var entity : entityMany) {
                    // 如果当前为原始数据，则先判断当前数据是否是结构明细，不是则跳过
                    if (entity.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        // oldEntity is reset at every 原始数据 row and set only when that material is
                        // on the target BOM. A later 替换材料 row therefore finds it null when its
                        // baseline was skipped.
                        oldEntity = null;
                        // 判断当前原始数据是否符合当前成品结构，符合才新增
                        if (bom.locate("PartCode_", entity.getPart_code_())) {
                            var obj = new ECNChangeBEntity();
                            obj.setTb_no_(newTBNo);
                            obj.setIt_(entity.getIt_());
                            obj.setOpera_type_(ECNChangeBEntity.OperaTypeEnum.原始数据);
                            obj.setPart_code_(entity.getPart_code_());
                            obj.setProc_code_(bom.getString("ProcCode_"));
                            obj.setAss_num_(bom.getDouble("AssNum_"));
                            obj.setBase_num_(bom.getInt("BaseNum_"));
                            obj.setLose_rate_(bom.getDouble("LoseRate_"));
                            obj.setFixed_loss_(bom.getDouble("FixedLoss_"));
                            obj.setRemark_(bom.getString("Remark_"));
                            obj.setFinal_(false);
                            lists.add(obj);
                            oldEntity = entity;
                        }
                        continue;
                    }
                    // 变更作业-替换材料
                    if (entity.getOpera_type_() == ECNChangeBEntity.OperaTypeEnum.替换材料) {
                        // With OnlyCopyPartCode, a 替换材料 row is copied only when its own part is on
                        // the target BOM, using that BOM's quantities. Without it, the row written
                        // in its place copies the source baseline row: type 原始数据 with the source
                        // values, at the replacement row's it_.
                        if (onlyChangePartCode) {
                            if (bom.locate("PartCode_", entity.getPart_code_())) {
                                var obj = new ECNChangeBEntity();
                                obj.setTb_no_(newTBNo);
                                obj.setIt_(entity.getIt_());
                                obj.setOpera_type_(entity.getOpera_type_());
                                obj.setPart_code_(entity.getPart_code_());
                                obj.setProc_code_(bom.getString("ProcCode_"));
                                obj.setAss_num_(bom.getDouble("AssNum_"));
                                obj.setBase_num_(bom.getInt("BaseNum_"));
                                obj.setLose_rate_(bom.getDouble("LoseRate_"));
                                obj.setFixed_loss_(bom.getDouble("FixedLoss_"));
                                obj.setRemark_(bom.getString("Remark_"));
                                obj.setFinal_(false);
                                lists.add(obj);
                                oldEntity = entity;
                            }
                            continue;
                        }
                        if (oldEntity == null)
                            continue;
                        var obj = new ECNChangeBEntity();
                        obj.setTb_no_(newTBNo);
                        obj.setIt_(entity.getIt_());
                        obj.setOpera_type_(oldEntity.getOpera_type_());
                        obj.setPart_code_(oldEntity.getPart_code_());
                        obj.setProc_code_(oldEntity.getProc_code_());
                        obj.setAss_num_(oldEntity.getAss_num_());
                        obj.setBase_num_(oldEntity.getBase_num_());
                        obj.setLose_rate_(oldEntity.getLose_rate_());
                        obj.setFixed_loss_(oldEntity.getFixed_loss_());
                        obj.setRemark_(oldEntity.getRemark_());
                        obj.setFinal_(false);
                        lists.add(obj);

                    } else {
                        // 其他的明细数据全部保存到新增的ECN变更单中
                        var obj = new ECNChangeBEntity();
                        // All remaining types (数据变更, 新增材料, 删除材料) are copied with the source values
                        // unchanged, whether or not their baseline was copied.
                        obj.setTb_no_(newTBNo);
                        obj.setIt_(entity.getIt_());
                        obj.setOpera_type_(entity.getOpera_type_());
                        obj.setPart_code_(entity.getPart_code_());
                        obj.setProc_code_(entity.getProc_code_());
                        obj.setAss_num_(entity.getAss_num_());
                        obj.setBase_num_(entity.getBase_num_());
                        obj.setLose_rate_(entity.getLose_rate_());
                        obj.setFixed_loss_(entity.getFixed_loss_());
                        obj.setRemark_(entity.getRemark_());
                        obj.setFinal_(false);
                        lists.add(obj);
                    }
                }
                // 保存到新的变更单
                newMany.insert(lists);
            }
            // The commit covers the new headers that append created and all their bodies, so an
            // exception on any part keeps the whole batch from being committed.
            tx.commit();
        }
        return true;
    }

    // ECN-MRP数据查询
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public DataSet searchECNMrp(IHandle handle, DataRow headIn) throws DataException {
        // Reads the ECN-MRP results that the queued job wrote for this order. Each part's row
        // becomes an HTML Description_ plus a JSON MrpDetail of its detail lines with action
        // links. The operation name shown for a part is the enum name of the largest stored
        // opera_type_ among that part's body rows.
        String tbNo = headIn.getString("tb_no_");
        MysqlQuery data = new MysqlQuery(handle);  // 查询单身的操作类型，通过料号查询
        // Grouping by part with max(opera_type_) leaves one operation per part even though a pair
        // holds two rows for it, such as 原始数据 together with its change row.
        data.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        data.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        data.add("group by part_code_");
        data.add("order by UID_");
        data.openReadonly();

        // 查询ECN-MRP
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select part_code_,desc_,spec_,unit_,cur_stock_,warn_num_,max_stock_,pur_num_,ord_num_,make_num_,");
        query.add("plan_num_,balance_num_,suggest_back_,suggest_pur_,update_date_,update_user_,bom_level_");
        query.add("from %s", "t_ecn_change_mrp");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        query.openReadonly();

        // 查询ECN-MRPDetail
        DataSet dataSet = EntityMany.open(handle, ECNChangeMRPDetailEntity.class, tbNo).dataSet().disableStorage();
        // All detail rows of the order are loaded once and rescanned from the start for each MRP
        // row below. Purchase receipts are cached by number for the link decisions.
        final BatchCache<Purh> purhList = EntityQuery.findBatch(handle, Purh.class);
        while (query.fetch()) {
            query.setValue("tb_no_", headIn.getString("tb_no_"));

            String operaName = "";
            if (data.locate("part_code_", query.getString("part_code_")))
                operaName = data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class).name();

            // 商品资料超链接
            UrlRecord url = new UrlRecord();
            url.setSite("PartInfo");
            url.putParam("code", query.getString("part_code_"));
            StringBuilder str = new StringBuilder();
            str.append(String.format("操作类型：<strong>%s</strong>；", operaName));
            str.append(String.format("料品编号：%s；", query.getString("part_code_")));
            str.append(String.format("品名规格：<a href=\"%s\">%s</a> %s；", url.getUrl(), query.getString("desc_"), query.getString("spec_")));
            str.append(String.format("单位：%s；", query.getString("unit_")));
            str.append(String.format("库存：%s；", Utils.formatFloat("#.####", query.getDouble("cur_stock_"))));
            str.append(String.format("安全库存下限：%s；", Utils.formatFloat("#.####", query.getDouble("warn_num_"))));
            str.append(String.format("安全库存上限：%s；", Utils.formatFloat("#.####", query.getDouble("max_stock_"))));
            str.append(String.format("待进货量：%s；", Utils.formatFloat("#.####", query.getDouble("pur_num_"))));
            str.append(String.format("待出货量：%s；", Utils.formatFloat("#.####", query.getDouble("ord_num_"))));
            str.append(String.format("待生产量：%s；", Utils.formatFloat("#.####", query.getDouble("make_num_"))));
            str.append(String.format("待领料量：%s；", Utils.formatFloat("#.####", query.getDouble("plan_num_"))));
            str.append(String.format("平衡量：<strong style='color:black'>%s</strong>；", Utils.formatFloat("#.####", query.getDouble("balance_num_"))));
            // A bom_level_ above 0 marks a produced part and switches the labels from return and
            // purchase to stop-production and produce. A positive suggestion is shown in bold red.
            str.append(String.format("<span style=\"%s\">%s：%s</span>；",
                    query.getDouble("suggest_back_") > 0 ? "color:red;font-weight: bold" : "", query.getInt("bom_level_") > 0 ? "建议停产" : "建议退货", Utils.formatFloat("#.####", query.getDouble("suggest_back_"))));
            str.append(String.format("<span style=\"%s\">%s：%s</span>；",
                    query.getDouble("suggest_pur_") > 0 ? "color:red;font-weight: bold" : "", query.getInt("bom_level_") > 0 ? "建议生产" : "建议采购", Utils.formatFloat("#.####", query.getDouble("suggest_pur_"))));
            // A non-zero suggested quantity adds a link to FrmECNChange.createTB that carries the
            // order, the part and the quantity.
            if (query.getDouble("suggest_pur_") != 0)
                str.append(String.format("（<a href=\"FrmECNChange.createTB?tbNo=%s&partCode=%s&reqNum=%s\">%s</a>）", tbNo, query.getString("part_code_"), query.getDouble("suggest_pur_"), query.getInt("bom_level_") > 0 ? "转生产订单" : "转采购订单"));

            query.setValue("Description_", str.toString());
            DataSet dataDetail = new DataSet();
            // 根据料号查询ECN-MRP明细
            dataSet.first();
            while (dataSet.fetch()) {
                if (dataSet.getString("part_code_").equals(query.getString("part_code_"))) {
                    dataDetail.append().copyRecord(dataSet.current());
                    var srcType = dataDetail.getEnum("src_type_", ECNChangeMRPDetailEntity.SrcTypeEnum.class);
                    var objNo = dataDetail.getString("src_no_");
                    var objIt = dataDetail.getInt("src_it_");
                    var partCode = query.getString("part_code_");

                    // 操作类型是原始数据(数据变更），只有待进货量来源是DA的采购收货单，才可以删除
                    if ("原始数据".equals(operaName) && srcType == ECNChangeMRPDetailEntity.SrcTypeEnum.待进货量 && objNo.startsWith(TBType.DA.name())) {
                        Optional<Purh> option = purhList.get(objNo);
                        if (option.isPresent()) {
                            var purh = option.get();
                            // 如果已确认，则提供结案操作
                            if (purh.getStatus_() == 1)
                                dataDetail.setValue("opera", String.format("<a href='javascript:updateFinish(\"%s\",\"%s\",2)'>结案</a>", objNo, objIt));
                            else {  // 单据类型为DA表示是采购收货单，有操作需求，才可以删除
                                if (objIt > 0)
                                    dataDetail.setValue("opera", String.format("<a href='javascript:alertDeleteDA(\"%s\",\"%s\")'>删除</a>", objNo, objIt));
                            }
                        }
                        continue;
                    }

                    //  操作类型为替换材料或新增材料，待领料， 根据料号查询采购计划的状态，只有待转采购可以提供转申购单
                    if (("替换材料".equals(operaName) || "新增材料".equals(operaName)) && srcType == ECNChangeMRPDetailEntity.SrcTypeEnum.待领料量) {
                        var one = EntityOne.open(handle, Makelistb.class, where -> where.eq("OrdNo_", objNo).eq("PartCode_", partCode).eq("OrdIt_", objIt));
                        if (one.isPresent()) {
                            var makelistb = one.get();
                            if (makelistb.getPurStatus_() == Makelistb.PurStatusEnum.待转采购) {
                                // 单独判断创建单号
                                if ("164003".equals(handle.getCorpNo()) || "184022".equals(handle.getCorpNo())) {// 特定帐套特殊创建单号
                                    dataDetail.setValue("opera", String.format("<a href='javascript:createDA(\"%s\",\"%s\",\"%s\",\"%s\")'>%s</a>",
                                            objNo, objIt, partCode, dataDetail.getDouble("remain_num_"), query.getInt("bom_level_") > 0 ? "转生产订单" : "转采购订单"));
                                } else {// 其它Go正常流程
                                    dataDetail.setValue("opera", String.format("<a href='javascript:submitDA(\"%s\",\"%s\",\"%s\",\"%s\")'>%s</a>",
                                            objNo, objIt, partCode, dataDetail.getDouble("remain_num_"), query.getInt("bom_level_") > 0 ? "转生产订单" : "转采购订单"));
                                }
                            }
                            // 存在订单量，则将订单量从待领料量中剔除,成品用不上
                            if (query.getInt("bom_level_") == 0) {
                                dataDetail.setValue("ordNum", makelistb.getOrdNum_());
                            }
                        }
                    }
                }
            }
            // MrpDetail holds only this part's detail rows, serialized as JSON, so the page can
            // expand each part on its own.
            query.setValue("MrpDetail", dataDetail.json());
        }
        return query.setOk();
    }

    // 导出ECN-MRP表数据
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "变更单号不允许为空！"),
            @DataValidate(value = "part_code_", message = "料品编号不允许为空！"),
    })
    public DataSet exportECNMrp(IHandle handle, DataRow headIn) {
        // Returns the detail lines of one part's ECN-MRP result with a plain-text Description_ in
        // the head, for export. When the order and part have no MRP row, an empty DataSet is
        // returned. src_type_ is rewritten from its stored form to the enum name, so the export
        // shows readable source types.
        String tbNo = headIn.getString("tb_no_");
        String partCode = headIn.getString("part_code_");

        // 查询单身的操作类型，通过料号查询
        MysqlQuery data = new MysqlQuery(handle);
        data.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        data.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        data.add("group by part_code_");
        data.openReadonly();
        DataSet dataSet = new DataSet();

        // The MRP row is keyed by both order and part, so at most one row describes this part.
        var ecnOne = EntityOne.open(handle, ECNChangeMRPEntity.class, tbNo, partCode);
        if (ecnOne.isPresent()) {
            // 查询ECN-MRP
            DataRow query = ecnOne.dataSet().current();

            // 查询ECN-MRPDetail
            dataSet = EntityMany.open(handle, ECNChangeMRPDetailEntity.class, tbNo, partCode).dataSet().disableStorage();
            // 根据查询类型设置对应的描述
            if (headIn.hasValue("part_code_")) {
                StringBuilder str1 = new StringBuilder();
                String operaName = "";
                if (data.locate("part_code_", query.getString("part_code_")))
                    operaName = data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class).name();
                str1.append(String.format("品名规格：%s %s；", query.getString("part_code_"), query.getString("desc_"), query.getString("spec_")));
                str1.append(String.format("单位：%s；", query.getString("unit_")));
                str1.append(String.format("库存：%s；", Utils.formatFloat("#.####", query.getDouble("cur_stock_"))));
                str1.append(String.format("安全库存下限：%s；", Utils.formatFloat("#.####", query.getDouble("warn_num_"))));
                str1.append(String.format("安全库存上限：%s；", Utils.formatFloat("#.####", query.getDouble("max_stock_"))));
                str1.append(String.format("待进货量：%s；", Utils.formatFloat("#.####", query.getDouble("pur_num_"))));
                str1.append(String.format("待出货量：%s；", Utils.formatFloat("#.####", query.getDouble("ord_num_"))));
                str1.append(String.format("待生产量：%s；", Utils.formatFloat("#.####", query.getDouble("make_num_"))));
                str1.append(String.format("待领料量：%s；", Utils.formatFloat("#.####", query.getDouble("plan_num_"))));
                str1.append(String.format("平衡量：%s；", Utils.formatFloat("#.####", query.getDouble("balance_num_"))));
                str1.append(String.format("%s：%s；", query.getInt("bom_level_") > 0 ? "建议停产" : "建议退货", Utils.formatFloat("#.####", query.getDouble("suggest_back_"))));
                str1.append(String.format("%s：%s；", query.getInt("bom_level_") > 0 ? "建议生产" : "建议采购", Utils.formatFloat("#.####", query.getDouble("suggest_pur_"))));
                dataSet.head().setValue("Description_", operaName + "；" + str1.toString());
            }
            while (dataSet.fetch()) {
                dataSet.setValue("src_type_", dataSet.getEnum("src_type_", ECNChangeMRPDetailEntity.SrcTypeEnum.class).name());
            }
        }
        return dataSet.setOk();
    }

    /**
     * Assembles print data. The head holds the header entity's fields, part desc, spec and unit,
     * obj_name_, creator and updater names, and the company name from ReportOptions. There is then
     * one record per body row with part info, the operation type name, the process name and user
     * names.
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tb_no_");
        //查询单头信息
        Optional<ECNChangeHEntity> headOption = EntityQuery.findOne(handle, ECNChangeHEntity.class, tbNo);
        if (headOption.isEmpty()) {
            throw new DataQueryException("找不到单据编号 %s", tbNo);
        }
        ECNChangeHEntity headEntity = headOption.get();
        DataSet dataOut = new DataSet();
        dataOut.head().loadFromEntity(headEntity);

        //商品信息
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        partList.get(headEntity.getPart_code_()).ifPresent(item -> {
            dataOut.head().setValue("Desc_", item.getDesc_());
            dataOut.head().setValue("Spec_", item.getSpec_());
            dataOut.head().setValue("Unit_", item.getUnit_());
        });

        //查询适用对象对应的品名
        String objCode = headEntity.getObj_code_();
        if (!Utils.isEmpty(objCode)) {
            if (objCode.startsWith("S"))
                dataOut.head().setValue("obj_name_",
                        EntityQuery.findBatch(handle, SupInfoEntity.class).getOrDefault(SupInfoEntity::getShortName_, objCode));
            else
                dataOut.head().setValue("obj_name_",
                        EntityQuery.findBatch(handle, CusInfoEntity.class).getOrDefault(CusInfoEntity::getShortName_, objCode));
        }

        dataOut.head().setValue("app_name_", UserList.getName(headEntity.getApp_user_()));
        dataOut.head().setValue("update_name_", UserList.getName(headEntity.getUpdate_user_()));
        ReportOptions app = new ReportOptions(handle);
        dataOut.head().setValue("CorpName", app.getCorpName());

        //查询单身信息
        Set<ECNChangeBEntity> bodySet = EntityQuery.findMany(handle, ECNChangeBEntity.class, tbNo);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // The body comes from findMany as a Set, so records appear in that set's iteration order
        // rather than by it_.
        for (ECNChangeBEntity entity : bodySet) {
            dataOut.createDataRow().loadFromEntity(entity);

            partList.get(entity.getPart_code_()).ifPresent(item -> {
                dataOut.setValue("Desc_", item.getDesc_());
                dataOut.setValue("Spec_", item.getSpec_());
                dataOut.setValue("Unit_", item.getUnit_());
            });
            dataOut.setValue("opera_type_", entity.getOpera_type_().name());

            String procName = processList.getOrDefault(BomProcessEntity::getName_, entity.getProc_code_());
            dataOut.setValue("proc_name_", procName);
            dataOut.setValue("app_name_", UserList.getName(entity.getApp_user_()));
            dataOut.setValue("update_name_", UserList.getName(entity.getUpdate_user_()));
        }
        return dataOut.setOk();
    }

    /**
     * Running the class standalone calls ServiceSign.buildSourceCode on it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrECNChange.class);
    }
}
