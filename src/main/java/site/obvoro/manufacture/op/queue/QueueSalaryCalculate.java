/*
 * Computes piece-rate pay for one production daily report named in a queue message, then writes
 * per-person pay rows and monthly pay totals. execute loads the report head and lines and groups
 * the report's detail quantities by product and order. For each line that lists staff it builds a
 * DataRow, which process turns into a weighted quantity, a quota rate and a line total. process
 * then splits that total among the listed staff by position coefficient, and appendToPieceSalary
 * writes or removes each person's detail row and adjusts that person's current-month total.
 * Registered plugins can attach data and replace the quantity, quota, coefficient and per-person
 * pay steps.
 */
package site.obvoro.manufacture.op.queue;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.QueueServiceEnum;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.PieceSalaryDetail;
import site.obvoro.common.core.entity.PieceSalaryTotal;
import site.obvoro.common.core.entity.Procdeputeb;
import site.obvoro.common.core.entity.Procdeputeh;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Prodayb;
import site.obvoro.common.core.entity.Prodayh;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.hr.entity.PhrPositionEntity;
import site.obvoro.manufacture.op.entity.SalaryCalculateEntity;

@Component
@LastModified(name = "张伟", date = "2023-11-28")
@Description("计件薪资计算队列")
public class QueueSalaryCalculate extends AbstractObjectQueue<SalaryCalculateEntity> {
    private static final Logger log = LoggerFactory.getLogger(QueueSalaryCalculate.class);


    /**
     * Gives the queue base class the type that each message body is turned into before execute is
     * called.
     */
    public Class<SalaryCalculateEntity> getClazz() {
        return SalaryCalculateEntity.class;
    }

    /**
     * Messages for this queue go through the Sqlmq queue service.
     */
    public QueueSalaryCalculate() {
        setService(QueueServiceEnum.Sqlmq);
    }

    @Override
    public boolean execute(IHandle handle, SalaryCalculateEntity entity) {
        // 薪资计算插件
        List<QueueSalaryCalculate_executeImpl> pluginsList = PluginsFactory.getPluginsList(handle,
                QueueSalaryCalculate_executeImpl.class);

        // 生产日报主表
        Optional<Prodayh> prodayHead = EntityQuery.findOne(handle, Prodayh.class, entity.getTbNo());
        // Head and lines are both looked up by the message's TbNo, so they belong to the same
        // report.
        Set<Prodayb> prodayBody = EntityQuery.findMany(handle, Prodayb.class, entity.getTbNo());

        // With no lines or no head there is nothing to pay; returning true lets the message be
        // treated as done rather than retried.
        if (Utils.isEmpty(prodayBody)) {
            return true;
        }
        if (prodayHead.isEmpty()) {
            return true;
        }

        // 获取生产日报明细数据
        MysqlQuery query = new MysqlQuery(handle);
        // Quantities are summed per product, order and quality type, so each group holds at most
        // one row per Reject_ value.
        query.add("select PartCode_,OrdNo_,Reject_,sum(Num_) as Num_,sum(Balance_) as Balance_");
        query.add("from %s", "t_proday_detail");
        // Rows are limited to the current company and this report's TBNo_.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", entity.getTbNo()).build();
        query.add("group by PartCode_,OrdNo_,Reject_");
        query.openReadonly();

        // query：按产品和订单分组的明细数据
        Map<String, List<DataRow>> map = query.records().stream()
                .collect(Collectors.groupingBy(item -> String.join("-",
                        item.getString("PartCode_"),
                        item.getString("OrdNo_"))));
        // A DataException stops the remaining lines and returns false, so the message is not taken as done.
        try {
            // 核心：计件计算薪资
            for (Prodayb prodayb : prodayBody) {
                // A line with no staff codes produces no pay rows.
                if (Utils.isEmpty(prodayb.getStaffCodes_())) {
                    continue;
                }
                // 将当前产品的不同质量类型的数量构成一个map
                HashMap<ProdayDetailEntity.RejectEnum, Double> typeMap = new HashMap<>();
                // All three quality types start at 0, so later sums never read a missing key, and
                // the default branch in process always sees three entries.
                typeMap.put(ProdayDetailEntity.RejectEnum.合格, 0D);
                typeMap.put(ProdayDetailEntity.RejectEnum.让步接受, 0D);
                typeMap.put(ProdayDetailEntity.RejectEnum.不合格, 0D);
                // The key is built the same way as the grouping key above, so a line finds the
                // detail groups of its own product and order.
                String mapKey = String.join("-", prodayb.getPartCode_(), prodayb.getOrdNo_());
                if (map.containsKey(mapKey)) {
                    for (DataRow row : map.get(mapKey)) {
                        ProdayDetailEntity.RejectEnum reject = row.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class);
                        // Only the three seeded quality types are counted; any other value read
                        // from Reject_ is ignored.
                        if (typeMap.containsKey(reject)) {
                            // Each quality type counts Num_ plus Balance_. For example, rows for
                            // 合格 with Num_ 40, Balance_ 5 add 45 to the entry.
                            typeMap.put(reject, typeMap.get(reject) + row.getDouble("Num_") + row.getDouble("Balance_"));
                        }
                    }
                } else {
                    //没明细的就默认合格数
                    typeMap.put(ProdayDetailEntity.RejectEnum.合格, prodayb.getOutNum_());
                }

                // 计件核心
                DataRow dataRow = new DataRow();
                // These fields are read back by name in process: department and process for the
                // quota lookup, product for the quota lines, the comma-separated staff list and
                // status_ for the sign of the pay row.
                dataRow.setValue("dept_code_", prodayHead.get().getDeptCode_());
                dataRow.setValue("part_code_", prodayb.getPartCode_());
                dataRow.setValue("proc_code_", prodayb.getProcCode_());
                // 如果存在多个员工，先放到一起，然后最后按岗位系数分摊
                dataRow.setValue("staff_code_", prodayb.getStaffCodes_());
                // status_ decides later whether a pay row is written, and with which sign: 0 gives
                // a negative row, 1 a positive row.
                dataRow.setValue("status_", entity.getStatus());

                // Plugins may add more fields to the row before it reaches process.
                pluginsList.forEach(item -> {
                    item.execute_attachDataRow(dataRow, prodayb);
                });

                // 核心处理
                process(handle, dataRow, typeMap, prodayb, pluginsList);
            }

        } catch (DataException e) {
            // The error is logged with its stack trace before the message is reported as failed.
            log.info(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * 自定义计算插件
     */
    public interface QueueSalaryCalculate_executeImpl extends PluginsImpl {

        // 质量数量
        void execute_attachQualityNum(IHandle handle, DataRow row, HashMap<ProdayDetailEntity.RejectEnum, Double> typeMap);

        // 定额费用
        Double execute_attachOriUp(IHandle handle, DataRow row) throws DataException;

        // 是否符合使用条件
        boolean execute_attachFilter(IHandle handle, DataRow row);

        // 岗位薪资系数(这里处理岗位系数的列表)
        void execute_attachPostCoefficient(IHandle handle, Prodayb prodayb, DataRow row, List<position> positionList);

        // 人员薪资
        double execute_attachSalary(double totalSalary, Double postCoefficient);

        //为dataRow附加数据
        void execute_attachDataRow(DataRow row, Prodayb prodayb);
    }


    /**
     * One person's share entry for a line: the staff code, the position read from the person
     * record, and the coefficient that weights the person's share of the line total.
     */
    public record position(String staffCode, String position, Double postCoefficient) {
    }

    /**
     * 核心计算
     *
     * @param handle
     * @param headIn   ->dataRow
     * @param typeMap  ->key数量
     * @param prodayb  ->当前产品，用于在编辑计件流水表使用
     * @param pluginsList
     * @throws DataException
     */
    private void process(IHandle handle, DataRow headIn, HashMap<ProdayDetailEntity.RejectEnum, Double> typeMap, Prodayb prodayb, List<QueueSalaryCalculate_executeImpl> pluginsList) throws DataException {
        // 查询是否有定额可以计算，向上递归查询
        String deptCode = headIn.getString("dept_code_");
        String procCode = headIn.getString("proc_code_");

        // The quota head must match company, department, process and Final_ = true; the
        // department-level fallback follows.
        SqlText sqlText = SqlWhere.create(Procdeputeh.class).eq("CorpNo_", handle.getCorpNo()).eq("DeptCode_", deptCode).eq("ProcCode_", procCode).eq("Final_", true).build();
        Set<Procdeputeh> procdeputeHead = EntityQuery.findMany(handle, Procdeputeh.class, sqlText);
        if (Utils.isEmpty(procdeputeHead) && deptCode.length() >= 4) {
            // Parent department code is this code with its last 4 characters dropped; at most two
            // levels up are tried (e.g. "100120013001" -> "10012001" -> "1001"), as far as the code
            // has 4 characters to drop.
            String upDeptCode = deptCode.substring(0, deptCode.length() - 4);
            sqlText = SqlWhere.create(Procdeputeh.class).eq("CorpNo_", handle.getCorpNo()).eq("DeptCode_", upDeptCode).eq("ProcCode_", procCode).eq("Final_", true).build();
            procdeputeHead = EntityQuery.findMany(handle, Procdeputeh.class, sqlText);
            if (Utils.isEmpty(procdeputeHead) && upDeptCode.length() >= 4) {
                upDeptCode = upDeptCode.substring(0, upDeptCode.length() - 4);
                sqlText = SqlWhere.create(Procdeputeh.class).eq("CorpNo_", handle.getCorpNo()).eq("DeptCode_", upDeptCode).eq("ProcCode_", procCode).eq("Final_", true).build();
                procdeputeHead = EntityQuery.findMany(handle, Procdeputeh.class, sqlText);
            }
        }

        // 附加定额明细，附加-按照流量数扩展
        Set<String> tbNos = procdeputeHead.stream().map(
                item -> item.getTBNo_())
                .collect(Collectors.toSet());
        // With no head found, a freshly generated GUID keeps the in() list non-empty; it is not
        // expected to match any stored TBNo_, so the line query then returns nothing.
        if (Utils.isEmpty(tbNos)) {
            tbNos.add(Utils.getGuid());
        }
        String partCode = headIn.getString("part_code_");
        sqlText = SqlWhere.create(Procdeputeb.class)
                .eq("CorpNo_", handle.getCorpNo())
                .in("TBNo_", tbNos)
                .eq("PartCode_", partCode).build();
        sqlText.add("order by TBNo_ desc");
        // The lines are ordered by TBNo_ descending, and the line picked below is taken as the
        // first element of this set.
        Set<Procdeputeb> procdeputeBody = EntityQuery.findMany(handle, Procdeputeb.class, sqlText);
        if (procdeputeBody.isEmpty()) {
            // An unfilled entity is added so that the findFirst().get() below always has an
            // element; the quality factors and tier values then come from that empty entity.
            procdeputeBody.add(new Procdeputeb());
        }

        // 取出来最新更改的定额
        Procdeputeb procdeputeB = procdeputeBody.stream().findFirst().get();
        // Only quota lines with this same TBNo_ are considered when the quantity tier is matched
        // below.
        String tbNo = procdeputeB.getTBNo_();


        double sumNum = 0;  //流量数
        double totalNum = 0; //折算数
        // 是否有自定义计算插件
        boolean isCustom = pluginsList.stream().anyMatch(item -> item.execute_attachFilter(handle, DataRow.of("part_code_", partCode)));
        if (isCustom) {
            // Each plugin writes into the same row, so a later plugin can overwrite sumNum or
            // totalNum set by an earlier one.
            DataRow row = new DataRow();
            pluginsList.forEach(item -> {
                // 质量数量
                item.execute_attachQualityNum(handle, row, typeMap);
            });
            // 个性化选择
            sumNum = row.getDouble("sumNum");
            totalNum = row.getDouble("totalNum");
        } else {
            // statusNum，不同质量类型累计数量
            for (Map.Entry<ProdayDetailEntity.RejectEnum, Double> map : typeMap.entrySet()) {
                Double num = map.getValue();
                // sumNum is the plain count and totalNum the count weighted per quality type. For
                // example, 80 合格, 10 让步接受 and 10 不合格 with factors 1, 0.5 and 0 give sumNum 100 and
                // totalNum 85.
                sumNum += num;
                switch (map.getKey()) {
                    case 合格:
                        totalNum += num * procdeputeB.getQualityA_();
                        break;
                    case 让步接受:
                        totalNum += num * procdeputeB.getQualityB_();
                        break;
                    case 不合格:
                        totalNum += num * procdeputeB.getQualityC_();
                        break;
                }
            }
        }

        // 根据加工数量找到符合区间的定额
        double sum = sumNum;
        // sum is a final copy of sumNum for the lambda. The tier bounds are inclusive at both
        // ends, so with tiers 0–100 and 101–200 a count of 100 falls into the first tier; with no
        // match, an empty entity is used.
        Procdeputeb procdeputeb = procdeputeBody.stream().filter(item ->
                Objects.equals(item.getTBNo_(), tbNo) && sum >= item.getFlowStart_() && sum <= item.getFlowEnd_()
        ).findFirst().orElse(new Procdeputeb());

        // 定额分摊费用
        Double quota = null;

        // On the custom path the quota comes from the first plugin in the list, even when a
        // different plugin's filter matched.
        if (isCustom) {
            //个性化选择
            quota = pluginsList.get(0).execute_attachOriUp(handle, DataRow.of("part_code_", partCode));
        } else {
            // Without plugins, the rate is the matched tier's OriUP_, and it is multiplied by that
            // tier's FlowCapacity_ next.
            quota = procdeputeb.getOriUP_();
        }

        // 核心：定额费用，表中的分摊定额*流量数
        Double oriUP = quota * procdeputeb.getFlowCapacity_();

        // 计算该产品所有员工的计件总费用
        double totalSalary = totalNum * oriUP;

        // 员工
        Set<String> staffCodes = List.of(headIn.getString("staff_code_").split(",")).stream().collect(Collectors.toSet());

        // split drops trailing empty strings, so a value made only of commas yields an empty set
        // and nothing is written. Repeated codes collapse to one share.
        if (Utils.isEmpty(staffCodes)) {
            return;
        }

        // 人员批量
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        // 岗位批量
        BatchCache<PhrPositionEntity> phrPositionList = EntityQuery.findBatch(handle, PhrPositionEntity.class);

        List<position> positionList = new ArrayList<>();
        // 总岗位系数
        double postCoefficientSum = 0;
        // 通过员工获取岗位及系数
        for (String staffCode : staffCodes) {
            // A code with no person record is skipped, so it gets no share and adds nothing to the
            // coefficient sum.
            Optional<PhrEntity> phr = phrList.get(staffCode);
            if (phr.isEmpty()) {
                continue;
            }
            // Without plugins, each share uses the coefficient of the person's position. For
            // example, coefficients 1.2 and 0.8 give a sum of 2 and shares of 60% and 40% of the
            // total.
            if (pluginsList.isEmpty()) {
                Optional<PhrPositionEntity> phrPosition = phrPositionList.get(phr.get().getPosition_());
                // A person with no position record also takes the default coefficient of 1.
                double postCoefficient = phrPosition.map(PhrPositionEntity::getPostCoefficient_).orElse(1D);
                positionList.add(new position(staffCode, phr.get().getPosition_(), postCoefficient));
                postCoefficientSum += postCoefficient;
            } else {
                // With plugins, positionList and the coefficient sum are built only by the
                // plugins. The running sum is passed in as sum_ and read back after every plugin
                // has run.
                DataRow dataRow = new DataRow();

                //什么都不需要改动，别的插件可以修改，通过对positionList集合的元素的相关props即可得到特定的结果
                dataRow.setValue("sum_", postCoefficientSum);
                dataRow.setValue("staff_code_", staffCode);
                // 岗位及系数
                pluginsList.forEach(item -> {
                    item.execute_attachPostCoefficient(handle, prodayb, dataRow, positionList);
                });
                // 接收更改后的总岗位系数
                postCoefficientSum = dataRow.getDouble("sum_");
            }
        }

        // 分摊工价
        try (Transaction tx = new Transaction(handle)) {
            // All pay writes for this line's staff are committed together at the end of the loop.
            for (position position : positionList) {
                String staffCode = position.staffCode;
                // 每位员工计件工资 （总费用 * 员工岗位系数 / 总岗位系数）
                Double staffSalary = totalSalary * position.postCoefficient / postCoefficientSum;

                // Each plugin's result replaces staffSalary, so when plugins exist the last
                // plugin's value is used instead of the proportional share.
                for (QueueSalaryCalculate_executeImpl item : pluginsList) {
                    staffSalary = item.execute_attachSalary(totalSalary, position.postCoefficient);
                }

                DataRow dataRow = new DataRow();
                dataRow.setValue("staff_code_", staffCode);
                dataRow.setValue("part_code_", partCode);
                // 如果没定额的话费用放的是零，个性化改变这里
                dataRow.setValue("ori_up_", quota);
                dataRow.setValue("post_coefficient_", position.postCoefficient);
                // The quality factors come from the first quota line picked earlier, while
                // flow_capacity_ below comes from the tier-matched line; the two can be different
                // entities.
                dataRow.setValue("qualitya_", procdeputeB.getQualityA_());
                dataRow.setValue("qualityb_", procdeputeB.getQualityB_());
                dataRow.setValue("qualityc_", procdeputeB.getQualityC_());
                dataRow.setValue("flow_capacity_", procdeputeb.getFlowCapacity_());
                dataRow.setValue("dept_code_", deptCode);
                // num_ stores the plain count sumNum, not the weighted totalNum.
                dataRow.setValue("num_", sumNum);

                // 生成流水表（写到计件流水表中）
                switch (headIn.getInt("status_")) {
                    // Status 0 writes the rounded share with a negative sign, which removes an
                    // existing detail row and lowers the monthly total.
                    case 0:
                        // 生成计算流水（负数）
                        appendToPieceSalary(handle, dataRow, prodayb, -Utils.roundTo(staffSalary, -2));
                        break;
                    case 1:
                        // 生成计算流水（正数）
                        appendToPieceSalary(handle, dataRow, prodayb, Utils.roundTo(staffSalary, -2));
                        break;
                    // Any other status writes nothing for this person.
                    default:
                        break;
                }
            }
            tx.commit();
        }
    }

    /**
     * 审核：生成计件薪资流水和合计
     *
     * @param handle
     * @param headIn     ->dataRow
     * @param prodayb    ->当前产品，用于在编辑计件流水表使用
     * @param staffSalary 人均工资
     */
    private void appendToPieceSalary(IHandle handle, DataRow headIn, Prodayb prodayb, Double staffSalary) {
        // 员工
        String staffCode = headIn.getString("staff_code_");
        // 产品
        String partCode = headIn.getString("part_code_");

        // 如果重复执行遵循幂等，先删除原有的薪资流水
        EntityOne<PieceSalaryDetail> one = EntityOne.open(handle, PieceSalaryDetail.class, prodayb.getTBNo_(), prodayb.getIt_().toString(), staffCode);
        // A detail row already present for this line and person is removed on a reversal; a rerun
        // with a positive amount leaves the row and the monthly total as they are; a new row is
        // written only for a positive amount.
        if (one.isPresent()) {
            if (staffSalary > 0) {
                return;
            }
            one.delete();
        } else {
            if (staffSalary > 0) {
                // 生成计件薪资流水表
                one.orElseInsert(item -> {
                    // The detail row is dated with the day of processing, not with a date taken
                    // from the report.
                    item.setDate_(new FastDate());
                    item.setTb_no_(prodayb.getTBNo_());
                    item.setIt_(prodayb.getIt_());
                    item.setNum_(headIn.getDouble("num_"));
                    item.setOri_up_(headIn.getDouble("ori_up_"));
                    item.setPart_code_(partCode);
                    item.setStaff_code_(staffCode);
                    item.setSalary_(staffSalary);
                    item.setPost_coefficient_(headIn.getDouble("post_coefficient_"));
                    item.setQualitya_(headIn.getDouble("qualitya_"));
                    item.setQualityb_(headIn.getDouble("qualityb_"));
                    item.setQualityc_(headIn.getDouble("qualityc_"));
                    item.setDept_code_(headIn.getString("dept_code_"));
                    item.setFlow_capacity_(headIn.getDouble("flow_capacity_"));
                });
            }
        }

        // 生成员工薪资合计表
        EntityOne.open(handle, PieceSalaryTotal.class, new FastDate().getYearMonth(), staffCode).update(item -> {
            double salary = item.getSalary_() + staffSalary;
            item.setSalary_(salary < 0 ? 0 : salary);
        }).orElseInsert(item -> {
            // The month key is stored as an integer parsed from the year-month text.
            item.setYm_(Integer.parseInt(new Datetime().getYearMonth()));
            item.setStaff_code_(staffCode);
            // A new total takes the amount unchanged, so a reversal that finds no total inserts a
            // negative value without the floor at 0.
            item.setSalary_(staffSalary);
        });
    }
}
