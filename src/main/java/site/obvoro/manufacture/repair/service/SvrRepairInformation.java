/*
 * Serves repair orders. Each order is a header row with cost fields plus numbered process-detail
 * lines keyed by the repair number. Callers create a header with append, which can number it
 * through getReNo, and add blank lines with appendBody. They then edit the header and lines
 * together through modify, sending back the old_re_no_ that download returns. modify and
 * deleteBody both end with updateAmount, which rewrites the header's labour cost from the line
 * amounts and recomputes its total. updateStatus moves an order between 0, 1 and -1 and sets the
 * final_ flag on header and lines to match, while the search methods read headers or joined lines
 * for listing.
 */
package site.obvoro.manufacture.repair.service;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.Workpiece;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.common.utils.EntityUtils;
import site.obvoro.manufacture.repair.entity.ProcessDetailsEntity;
import site.obvoro.manufacture.repair.entity.RepairInformationEntity;

/**
 * 类名称：返修单信息表
 */
@Component
@LastModified(name = "张三", date = "2024-01-18")
public class SvrRepairInformation implements IService {

    /**
     * Lists repair headers that match the caller's filters. At least one of re_no_, start_date_ or
     * end_date_ must be present, or the call stops before any query runs. Each other condition is
     * added only when its field has a value, and the loaded rows are then sorted by re_no_
     * descending.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataException {
        DataValidateException.stopRun("没有返工单号或者日期条件传入",
                !(headIn.hasValue("re_no_") || headIn.hasValue("start_date_") || headIn.hasValue("end_date_")));
        DataSet ds = EntityQuery.findDataSet(handle, RepairInformationEntity.class, (Consumer<SqlWhere>) where -> {
            // A repair number takes precedence; the dates are only applied when no number is
            // given, and a missing one leaves that end of the range open.
            if (headIn.hasValue("re_no_")) {
                where.like("re_no_", headIn.getString("re_no_"), LinkOptionEnum.All);
            } else {
                // Dates are widened to whole days, so equal start and end dates cover that full
                // day.
                if (headIn.hasValue("start_date_"))
                    where.gte("tb_date_", headIn.getDatetime("start_date_").toDayStart());
                if (headIn.hasValue("end_date_"))
                    where.lte("tb_date_", headIn.getDatetime("end_date_").toDayEnd());
            }
            // The part code must match exactly, while the lot number may match anywhere within the
            // stored value.
            if (headIn.hasValue("part_code_")) {
                where.eq("part_code_", headIn.getString("part_code_"));
            }
            if (headIn.hasValue("lot_no_")) {
                where.like("lot_no_", headIn.getString("lot_no_"), LinkOptionEnum.All);
            }
            // A status_ above -2 is matched exactly, so -1 returns only voided orders. A value of
            // -2 or lower instead keeps every order whose status is greater than -1, for example 0
            // and 1 together.
            if(headIn.hasValue("status_")) {
                if(headIn.getInt("status_") > -2)
                    where.eq("status_", headIn.getInt("status_"));
                else
                    where.gt("status_", -1);
            }
            // The search text is ORed across number, description, spec, lot and colour, and the
            // whole group is ANDed with the other conditions. So A1 matches any row that has A1 in
            // one of those five fields.
            if (headIn.hasValue("search_text_")) {
                where.AND().or().like("re_no_", headIn.getString("search_text_"), LinkOptionEnum.All)
                        .like("desc_", headIn.getString("search_text_"), LinkOptionEnum.All)
                        .like("spec_", headIn.getString("search_text_"), LinkOptionEnum.All)
                        .like("lot_no_", headIn.getString("search_text_"), LinkOptionEnum.All)
                        .like("color_", headIn.getString("search_text_"), LinkOptionEnum.All);
            }
        }).disableStorage();
        ds.setSort("re_no_ desc");
        return ds.setOk();
    }

    /**
     * Creates a new repair header and returns its number in the head of the result. A supplied
     * re_no_ is used as is; otherwise getReNo numbers it. An existing order with that number
     * raises an error instead of being overwritten. Costs and amount_ are stored exactly as sent,
     * and nothing here derives the total from its parts.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        String reNo;
        if (headIn.hasValue("re_no_"))
            reNo = headIn.getString("re_no_");
        else
            reNo = this.getReNo(handle);
        // Rejects a remark longer than the entity's declared column length before any lookup or
        // insert happens.
        EntityUtils.validateEntityFieldLength(RepairInformationEntity.class, "remark_", headIn.getString("remark_").length());
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        EntityOne.open(handle, RepairInformationEntity.class, reNo)
                .isPresentThrow(() -> new DataQueryException("返修单号 %s 已存在", reNo))
                .orElseInsert(item -> {
                    item.setRe_no_(reNo);
                    item.setTb_date_(new FastDate());
                    String partCode = headIn.getString("part_code_");
                    item.setPart_code_(headIn.getString("part_code_"));
                    var partInfo = partList.get(partCode);
                    // When the part code is found in the part cache, its description and spec are
                    // copied. An unknown code is stored as the description itself and spec is left
                    // unset, so a free-text part still shows a name.
                    if (partInfo.isPresent()) {
                        var entity = partInfo.get();
                        item.setDesc_(entity.getDesc_());
                        item.setSpec_(entity.getSpec_());
                    } else {
                        item.setDesc_(partCode);
                    }
                    item.setLot_no_(headIn.getString("lot_no_"));
                    item.setColor_(headIn.getString("color_"));
                    item.setNum_(headIn.getDouble("num_"));
                    item.setMaterial_cost_(headIn.getDouble("material_cost_"));
                    item.setLab_cost_(headIn.getDouble("lab_cost_"));
                    item.setFreight_cost_(headIn.getDouble("freight_cost_"));
                    item.setAmount_(headIn.getDouble("amount_"));
                    // New orders start unconfirmed, with status 0 and final_ false, which is the
                    // state updateStatus1 expects before confirming.
                    item.setFinal_(false);
                    item.setRemark_(headIn.getString("remark_"));
                    item.setStatus_(0);
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("re_no_", reNo);
        return dataOut.setOk();
    }

    /**
     * Builds the next number for today as yyMMdd followed by a three-digit counter. It reads the
     * highest nine-character number that this corporation created today and that matches today's
     * yyMMdd text in a LIKE. It takes the digits after the six-character date and adds one; with
     * no such order the counter starts at 1. For example, if today's highest number ends in 007,
     * the result ends in 008.
     */
    public String getReNo(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(re_no_) max from %s", "t_repair_information");
        FastDate date = new FastDate();
        query.addWhere().eq("corp_no_", handle.getCorpNo()).between("create_time_", date.toDayStart(), date.toDayEnd())
                .eq("length(re_no_)", 9)
                .like("re_no_", date.format("yyMMdd"), LinkOptionEnum.Right).build();
        query.open();
        String max = query.getString("max");
        int reNo = 1;
        if (!Utils.isEmpty(max)) {
            reNo = Integer.parseInt(max.substring(6)) + 1;
        }
        // %03d zero-pads the counter, so 5 becomes 005 and the number stays nine characters for
        // counters up to 999.
        return String.format("%s%03d", date.format("yyMMdd"), reNo);
    }

    /**
     * Rewrites an order, possibly under a new number. old_re_no_ locates the stored header, and
     * re_no_ becomes its number and is also written into every matched line. The head of dataIn
     * carries header fields, while its rows carry line edits matched by it_. Rows whose it_ is not
     * among the stored lines are skipped, and stored lines absent from dataIn are left unchanged.
     */
    @DataValidates({
            @DataValidate(value = "re_no_", name = "返修单号"),
            @DataValidate(value = "old_re_no_", name = "原返修单号")
    })
    public boolean modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String reNo = headIn.getString("re_no_");
        String oldReNo = headIn.getString("old_re_no_");
        EntityUtils.validateEntityFieldLength(RepairInformationEntity.class, "remark_", headIn.getString("remark_").length());
        // 获取物料列表
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        EntityOne<RepairInformationEntity> head = EntityOne.open(handle, RepairInformationEntity.class, oldReNo)
                .isEmptyThrow(() -> new DataQueryException("找不到返修单号:%s", oldReNo));
        head.update(item -> {
            item.setRe_no_(reNo);
            // tb_date_ is taken from the input here, whereas append stamps the current date.
            item.setTb_date_(headIn.getFastDate("tb_date_"));
            String partCode = headIn.getString("part_code_");
            item.setPart_code_(partCode);
            var partInfo = partList.get(partCode);
            if (partInfo.isPresent()) {
                var entity = partInfo.get();
                item.setDesc_(entity.getDesc_());
                item.setSpec_(entity.getSpec_());
            } else {
                item.setDesc_(partCode);
            }
            item.setLot_no_(headIn.getString("lot_no_"));
            item.setColor_(headIn.getString("color_"));
            item.setNum_(headIn.getDouble("num_"));
            item.setMaterial_cost_(headIn.getDouble("material_cost_"));
            item.setLab_cost_(headIn.getDouble("lab_cost_"));
            item.setFreight_cost_(headIn.getDouble("freight_cost_"));
            item.setAmount_(headIn.getDouble("amount_"));
            item.setRemark_(headIn.getString("remark_"));
        });
        EntityMany<ProcessDetailsEntity> many = EntityMany.open(handle, ProcessDetailsEntity.class, oldReNo);
        // Lines are indexed by it_ as text so they can be matched against the string it_ of each
        // incoming row.
        LinkedHashMap<String, ProcessDetailsEntity> map = many.map(item -> String.valueOf(item.getIt_()));
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String it = dataIn.getString("it_");
                if (map.containsKey(it)) {
                    ProcessDetailsEntity entity = map.get(it);
                    entity.setRe_no_(reNo);
                    entity.setWork_code_(dataIn.getString("work_code_"));
                    entity.setWork_name_(dataIn.getString("work_name_"));
                    entity.setOperator_(dataIn.getString("operator_"));
                    entity.setNum_(dataIn.getDouble("num_"));
                    entity.setOri_up_(dataIn.getDouble("ori_up_"));
                    entity.setAmount_(dataIn.getDouble("amount_"));
                    entity.setRemark_(dataIn.getString("remark_"));
                    entity.setAssignee_(dataIn.getString("assignee_"));
                    many.post(entity);
                }
            }
            // Runs after all line posts so the header reflects the new line amounts.
            updateAmount(head, many);
            tx.commit();
        }
        return true;
    }

    /**
     * Sets the header's lab_cost_ to the sum of all line amounts in many, then sets amount_ to
     * material plus that labour plus freight. For example, lines of 10 and 15 with material 100
     * and freight 5 give a lab_cost_ of 25 and an amount_ of 130. Any lab_cost_ the caller sent is
     * therefore replaced whenever this runs.
     */
    private void updateAmount(EntityOne<RepairInformationEntity> head, EntityMany<ProcessDetailsEntity> many) {
        double bodyAmount = many.stream().mapToDouble(item -> item.getAmount_()).sum();
        head.update(item -> {
            item.setLab_cost_(bodyAmount);
            item.setAmount_(item.getMaterial_cost_() + item.getLab_cost_() + item.getFreight_cost_());
        });
    }

    /**
     * Returns one order for editing: the header in the head with display names added, and one row
     * per line with looked-up names. old_re_no_ is filled with the current number so the caller
     * can send it back unchanged to modify.
     */
    @DataValidate(value = "re_no_", name = "返修单号")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        String reNo = headIn.getString("re_no_");
        Optional<RepairInformationEntity> head = EntityQuery.findOne(handle, RepairInformationEntity.class, reNo);
        if (head.isEmpty()) {
            throw new DataQueryException("找不到返工单号：%s", reNo);
        }
        RepairInformationEntity entity = head.get();
        DataSet dataOut = new DataSet();
        //用entity导入dataRow
        dataOut.head().loadFromEntity(entity);
        String desc = entity.getDesc_();
        String spec = entity.getSpec_();
        // part_name_ joins description and spec with a comma, so Bolt and M8 become Bolt,M8;
        // without a spec only the description is used.
        if (!Utils.isEmpty(spec))
            dataOut.head().setValue("part_name_", String.join(",", desc, spec));
        else
            dataOut.head().setValue("part_name_", desc);
        // 通过user代码获取用户名
        String createUser = entity.getCreate_user_();
        dataOut.head().setValue("create_name_", UserList.getName(createUser));
        String updateUser = entity.getUpdate_user_();
        dataOut.head().setValue("update_name_", UserList.getName(updateUser));
        dataOut.head().setValue("old_re_no_", entity.getRe_no_());
        // 获取子项数据
        var many = EntityQuery.findMany(handle, ProcessDetailsEntity.class, reNo);
        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(handle, WorkStepEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        for (var item : many) {
            dataOut.createDataRow().loadFromEntity(item);
            String workCode = item.getWork_code_();
            // A line's work code leads to its process code through the work-step cache, and that
            // code leads to the process name through the BOM process cache.
            String procCode = stepList.getOrDefault(WorkStepEntity::getProcCode_, workCode);
            dataOut.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
            // Assignee and operator codes are both resolved against the same personnel cache.
            String assignee = phrList.getOrDefault(PhrEntity::getName_, item.getAssignee_());
            dataOut.setValue("assignee_name_", assignee);
            String operator = phrList.getOrDefault(PhrEntity::getName_, item.getOperator_());
            dataOut.setValue("operator_name_", operator);
        }
        return dataOut.setOk();
    }

    /**
     * Adds an empty line to an existing order and copies the header's description and spec into
     * part_name_, in the same format as download. The order must already exist. Amounts start at
     * zero, so the header total stays the same until a later modify or deleteBody.
     */
    @DataValidate(value = "re_no_", name = "返修单号")
    public boolean appendBody(IHandle handle, DataRow headIn) throws DataException {
        String reNo = headIn.getString("re_no_");
        Optional<RepairInformationEntity> option = EntityQuery.findOne(handle, RepairInformationEntity.class, reNo);
        if (option.isEmpty()) {
            throw new DataQueryException("找不到返工单号：%s", reNo);
        }
        RepairInformationEntity entity = option.get();
        String desc = entity.getDesc_();
        String spec = entity.getSpec_();
        String descSpec;
        if (!Utils.isEmpty(spec))
            descSpec = String.join(",", desc, spec);
        else
            descSpec = desc;
        EntityMany<ProcessDetailsEntity> many = EntityMany.open(handle, ProcessDetailsEntity.class, reNo);
        many.insert(item -> {
            item.setRe_no_(reNo);
            // The sequence comes from the count of lines already loaded. It therefore relies on
            // it_ values running 1..n without gaps, which deleteBody restores by renumbering.
            item.setIt_(many.size() + 1);
            item.setPart_name_(descSpec);
            item.setWork_code_("");
            item.setWork_name_("");
            item.setOperator_("");
            item.setNum_(0D);
            item.setOri_up_(0D);
            item.setAmount_(0D);
        });
        return true;
    }

    /**
     * Deletes one line by order number and it_, renumbers the remaining lines and recomputes the
     * header costs, all in one transaction.
     */
    @DataValidates({
            @DataValidate(value = "re_no_", name = "返修单号"),
            @DataValidate(value = "it_", name = "单序")
    })
    public boolean deleteBody(IHandle handle, DataRow headIn) {
        try (Transaction tx = new Transaction(handle)) {
            EntityOne.open(handle, ProcessDetailsEntity.class, headIn.getString("re_no_"), headIn.getString("it_")).delete();
            EntityMany<ProcessDetailsEntity> many = EntityMany.open(handle, ProcessDetailsEntity.class, headIn.getString("re_no_"));
            many.updateAll(item -> item.setIt_(item.findRecNo()));
            updateAmount(EntityOne.open(handle, RepairInformationEntity.class, headIn.getString("re_no_")), many);
            tx.commit();
        }
        return true;
    }

    /**
     * Dispatches on the requested status: 0 reverts a confirmed order, 1 confirms it and -1 voids
     * it. Any other value raises IllegalArgumentException.
     */
    @DataValidates({
            @DataValidate(name = "返工单号", value = "re_no_"),
            @DataValidate(name = "生效否", value = "status_")
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws DataException {
        String reNo = headIn.getString("re_no_");
        int status = headIn.getInt("status_");
        var set = switch (status) {
            case 0 -> updateStatus0(handle, reNo);
            case 1 -> updateStatus1(handle, reNo);
            case -1 -> updateStatus3(handle, reNo);
            default -> throw new IllegalArgumentException("Unexpected value: " + status);
        };
        return set;
    }

    /**
     * Voids an order. Only status 0 may be voided: an order that is already voided is refused, and
     * so is a confirmed one, which needs updateStatus0 first. Only the header changes, so the
     * lines are not touched and no transaction is opened.
     */
    private DataSet updateStatus3(IHandle handle, String reNo) throws DataException {
        DataSet dataOut = new DataSet();
        EntityOne<RepairInformationEntity> head = EntityOne.open(handle, RepairInformationEntity.class, reNo)
                .isEmptyThrow(() -> new DataQueryException("找不到返工单号：%s", reNo));
        RepairInformationEntity entity = head.get();
        if (entity.getStatus_() == -1) {
            throw new DataValidateException("该单据已作废");
        } else if (entity.getStatus_() == 1) {
            throw new DataValidateException("该单据已生效，请先撤销后再作废");
        }
        head.update(item -> item.setStatus_(-1));
        return dataOut.setOk();
    }

    /**
     * Confirms an order. It refuses an order that is already confirmed or voided or that has an
     * empty remark, then sets status 1 and final_ true on the header and every line. The check for
     * lines runs after the header update but inside the transaction, and it throws before commit
     * is reached.
     */
    private DataSet updateStatus1(IHandle handle, String reNo) throws DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<RepairInformationEntity> head = EntityOne.open(handle, RepairInformationEntity.class, reNo).isEmptyThrow(() -> new DataQueryException("找不到返工单号：%s", reNo));
            RepairInformationEntity entity = head.get();
            if (entity.getStatus_() == 1) {
                throw new DataValidateException("该单据已生效，不允许重复生效");
            } else if (entity.getStatus_() == -1) {
                throw new DataValidateException("该单据已作废，不允许生效");
            } else if (Utils.isEmpty(entity.getRemark_())) {
                throw new DataValidateException("返修原因不能为空");
            }
            head.update(item -> {
                item.setStatus_(1);
                item.setFinal_(true);
            });
            EntityMany.open(handle, ProcessDetailsEntity.class, reNo)
                    .isEmptyThrow(() -> new DataQueryException("单身不能为空"))
                    .updateAll(item -> item.setFinal_(true));
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Reverts a confirmed order to status 0 and clears final_ on the header and lines. It refuses
     * a draft or voided order, and also one that already has a Workpiece row whose TBNo_ equals
     * this number.
     */
    private DataSet updateStatus0(IHandle handle, String reNo) throws DataException {
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<RepairInformationEntity> head = EntityOne.open(handle, RepairInformationEntity.class, reNo).isEmptyThrow(() -> new DataQueryException("找不到返工单号：%s", reNo));
            RepairInformationEntity entity = head.get();
            if (entity.getStatus_() == 0) {
                throw new DataValidateException("不允许重复撤销");
            } else if (entity.getStatus_() == -1) {
                throw new DataValidateException("该单据已作废");
            }
            EntityMany.open(handle, Workpiece.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", reNo))
                    .isPresentThrow(() -> new DataQueryException("该返工单已经生成员工计件录入，禁止撤销"));
            head.update(item -> {
                item.setStatus_(0);
                item.setFinal_(false);
            });
            EntityMany.open(handle, ProcessDetailsEntity.class, reNo)
                    .updateAll(item -> item.setFinal_(false));
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Returns an order with its lines flattened for output. Each line row also carries the
     * header's total and its three cost fields, plus operator and assignee names from the
     * personnel cache. An order without lines yields only the head.
     */
    @DataValidate(value = "re_no_", name = "返工单号")
    public DataSet searchAll(IHandle handle, DataRow headIn) throws DataException {
        String reNo = headIn.getString("re_no_");
        var optional = EntityQuery.findOne(handle, RepairInformationEntity.class, reNo);
        if (optional.isEmpty())
            throw new DataQueryException("找不到返工单号：%s", reNo);
        DataSet dataOut = new DataSet();
        RepairInformationEntity head = optional.get();
        dataOut.head().loadFromEntity(head);
        dataOut.head().setValue("create_name_", UserList.getName(head.getCreate_user_()));
        Set<ProcessDetailsEntity> processSet = EntityQuery.findMany(handle, ProcessDetailsEntity.class, reNo);
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        for (ProcessDetailsEntity entity : processSet) {
            dataOut.append();
            dataOut.current().loadFromEntity(entity);
            dataOut.setValue("total_amount_", head.getAmount_());
            dataOut.setValue("material_cost_", head.getMaterial_cost_());
            dataOut.setValue("lab_cost_", head.getLab_cost_());
            dataOut.setValue("freight_cost_", head.getFreight_cost_());
            String operator = phrList.getOrDefault(PhrEntity::getName_, entity.getOperator_());
            dataOut.setValue("operator_name_", operator);
            String assignee = phrList.getOrDefault(PhrEntity::getName_, entity.getAssignee_());
            dataOut.setValue("assignee_name_", assignee);
        }
        return dataOut.setOk();
    }

    /**
     * Lists lines from orders whose header tb_date_ falls between the start of start_date_ and the
     * end of end_date_, and both dates are required. Each line is joined with any piece-work row,
     * its work step and its operator record, and DISTINCT collapses identical rows that the joins
     * produce.
     */
    @DataValidates({
            @DataValidate(value = "start_date_", name = "起始日期"),
            @DataValidate(value = "end_date_", name = "截止日期")
    })
    public DataSet searchBody(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select distinct h.tb_date_,b.*,w.TBNo_,p.Name_ as operator_name_");
        ds.add("from %s h", "t_repair_information");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.re_no_=b.re_no_", "t_process_details");
        ds.add("left join %s w on b.corp_no_=w.CorpNo_ and b.re_no_=w.TBNo_ and b.it_=w.It_", "WorkPiece");
        ds.add("left join %s s on b.corp_no_=s.CorpNo_ and b.work_code_=s.StepCode_", "WorkStep");
        ds.add("left join %s p on b.corp_no_=p.CorpNo_ and b.operator_=p.Code_", "p_hr");
        SqlWhere where = ds.addWhere();
        where.eq("h.corp_no_", handle.getCorpNo());
        where.between("h.tb_date_", headIn.getDatetime("start_date_").toDayStart(),
                headIn.getDatetime("end_date_").toDayEnd());
        if (headIn.hasValue("stepCode")) {
            where.eq("work_code_", headIn.getString("stepCode"));
        }
        if (headIn.hasValue("workCode")) {
            where.eq("operator_", headIn.getString("workCode"));
        }
        if (headIn.hasValue("final_")) {
            where.eq("b.final_", headIn.getBoolean("final_"));
        }
        // When show_ is true, only lines without a matching piece-work row are kept, because the
        // left join leaves w.TBNo_ null for them.
        if (headIn.getBoolean("show_")) {
            where.isNull("w.TBNo_", true);
        }
        if (headIn.hasValue("ProcCode_")) {
            where.eq("s.ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("search_text_")) {
            where.AND().or().like("b.re_no_", headIn.getString("search_text_"), LinkOptionEnum.All)
                    .like("b.part_name_", headIn.getString("search_text_"), LinkOptionEnum.All)
                    .like("b.remark_", headIn.getString("search_text_"), LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by re_no_,it_");
        ds.openReadonly();
        while (ds.fetch()) {
            String reNo = ds.getString("re_no_");
            String it = ds.getString("it_");
            ds.setValue("re_it_", String.join("-", reNo, it));
        }
        return ds.setOk();
    }


    /**
     * Separate from the service calls; it only hands this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrRepairInformation.class);
    }
}
