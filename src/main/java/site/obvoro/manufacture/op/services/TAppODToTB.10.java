package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.mis.other.HistoryLevel;

@LastModified(main = "王明", name = "王明", date = "2024-04-24")
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted SQL string
     * literal. Null becomes an empty string.
     */
    private static String escapeSqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Only numbers starting with WK are looked up. Any other value, or an empty one, counts as
     * zero.
     */
    private double getInNum(String wkNo) {
        if (!Utils.isEmpty(wkNo) && wkNo.startsWith("WK")) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select sum(OutNum_) as InNum from %s", "ProDayB");
            // Sums the final output of process 210013 whose remark holds the given number.
            ds.add("where CorpNo_='%s' and ProcCode_='210013' and Remark_='%s' and Final_=1", this.getCorpNo(), wkNo);
            ds.openReadonly();
            return ds.getDouble("InNum");
        } else {
            return 0;
        }
    }

    private double getWorkPlanNum(String wkNo) {
        if (!Utils.isEmpty(wkNo) && wkNo.startsWith("WK")) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Num_-BackNum_ as WPNum_ from %s", "WorkPlan");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), wkNo);
            ds.open();
            // Planned quantity is Num minus BackNum. A missing plan gives zero.
            return ds.eof() ? 0 : ds.getDouble("WPNum_");
        } else {
            return 0;
        }
    }

    /**
     * 按部门、工序、料号取外发单价
     */
    public boolean RepairLabUP() {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        // The price source is refreshed once before the loop, and each input line then takes its
        // own lookup by the header department.
        withNum.flush(this);
        this.dataIn().first();
        while (!this.dataIn().eof()) {
            this.dataOut().append()
                    .setValue("It_", this.dataIn().getString("It_"))
                    .setValue("OriUP_", withNum.getProcDeputeUP1(this, deptCode,
                            this.dataIn().getString("ProcCode_"), this.dataIn().getString("PartCode_"), 0, 0));
            this.dataIn().next();
        }
        return true;
    }

    public boolean SearchOPProcess() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ph.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byParam("ph.Final_=1");
        if (headIn.hasValue("ManageNo_")) {
            f.byField("oh.ManageNo_", headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("pb.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("ph.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] {"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            String deptCode = escapeSqlText(headIn.getString("DeptCode_"));
            f.byParam(String.format("ph.DeptCode_='%s' or ph.TakeDept_='%s'", deptCode, deptCode));
        }

        f.add("select pb.OrdNo_,pb.OrdIt_,ph.DeptCode_,ph.TakeDept_,ph.WorkType_,oh.ManageNo_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pb.Num1_,pb.Num_,pb.OutNum_,pb.SrcapNum_,pb.PartCode_,ob.MakeNum_,ob.Remark_,pb.DefectiveNum_,ob.MKFinish_,");
        f.add("pi.EnSpec_,pi.EnDesc_");
        f.add("from %s ph", "ProDayH");
        f.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayB");
        f.add("inner join %s oh on pb.CorpNo_=oh.CorpNo_ and pb.OrdNo_=oh.TBNo_", "OrdH");
        f.add("inner join %s ob on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_ and pb.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pb.ordNo_,pb.OrdIt_,ph.WorkType_,ph.DeptCode_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        cdsTmp.first();
        // Rows arrive sorted by order, item, work type and department, but each merge goes through
        // locate, so it does not depend on that order.
        while (cdsTmp.fetch()) {
            // 放入部门主键
            if (!dataOut.locate("OrdNo_;OrdIt_;DeptCode_", cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("DeptCode_"))) {
                dataOut.append().current().copyValues(cdsTmp.current());
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", 0.0);
                dataOut.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", cdsTmp.getDouble("DefectiveNum_"));
            } else {
                // 存在明细进行累加
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataOut.getDouble("SrcapNum_") + cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", dataOut.getDouble("DefectiveNum_") + cdsTmp.getDouble("DefectiveNum_"));
            }
            // 放入 TakeDept_ 部门主键
            if (!dataOut.locate("OrdNo_;OrdIt_;DeptCode_", cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("TakeDept_"))) {
                dataOut.append().current().copyValues(cdsTmp.current());
                dataOut.setValue("DeptCode_", cdsTmp.getString("TakeDept_"));
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("OutNum_", 0.0);
                dataOut.setValue("SrcapNum_", 0);
                dataOut.setValue("Num1_", cdsTmp.getDouble("Num1_"));
            } else {
                // 存在累加数量
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("Num1_", dataOut.getDouble("Num1_") + cdsTmp.getDouble("Num1_"));
            }
        }
        dataOut.first();
        while (dataOut.fetch()) {
            double num = dataOut.getDouble("Num_");
            double outNum = dataOut.getDouble("OutNum_");
            double srcapNum = dataOut.getDouble("SrcapNum_");
            // Example: 100 received, 80 issued and 5 scrapped leaves a difference of 15 still in
            // the department.
            dataOut.setValue("DiffNum_", num - outNum - srcapNum);
            // The rates are only set when something was received, which avoids dividing by zero;
            // such rows keep no rate at all.
            if (num != 0) {
                // A scrap of 5 out of 100 gives 5.0, as a percentage rounded to one decimal place.
                dataOut.setValue("SrcapRate_", Utils.roundTo((srcapNum / num) * 100, -1));
                dataOut.setValue("DefectiveRate_", Utils.roundTo((dataOut.getDouble("DefectiveNum_") / num) * 100, -1));
            }
            //删除 指定查询dept并非找dept的生产进度
            if ((headIn.hasValue("DeptCode_")
                    && !headIn.getString("DeptCode_").equals(dataOut.getString("DeptCode_")))
                    || "".equals(dataOut.getString("DeptCode_"))) {
                dataOut.delete();
            }
        }
        return true;
    }

    /**
     * 订单完成度/结案/反结案服务
     */
    public boolean update_finish() throws ServiceException, DataException {
        // The order numbers are collected as a set, so the entity load and the later U9 sync
        // happen once per order even when several of its items are sent.
        Set<String> tbNos = dataIn().records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return this.fail("需要更新结案状态的明细为空！");
        }

        // Saving the order items, posting the stock books and the ERP upload all share this
        // transaction. Any fail() return inside it exits without commit.
        try (Transaction tx = new Transaction(this)) {
            // 更新库存总账
            TStringList objUpdate = new TStringList();
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            // 当前用户权限
            PassportRecord passport = new PassportRecord(this, "make.plan.manage");
            EntityMany<Ordb> entityB = EntityMany.open(this, Ordb.class,
                    (Consumer<SqlWhere>) where -> where.in("TBNo_", tbNos));
            ProDayFinishCheck proDayCheck = new ProDayFinishCheck(this);
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                String finishRemark = dataIn().getString("FinishRemark_");
                FastDate finishDate = dataIn().current().hasValue("FinishDate_") ? dataIn().getFastDate("FinishDate_") : new FastDate();
                objUpdate.add(tbNo);
                if (entityB == null || !entityB.dataSet().locate("TBNo_;It_", tbNo, it)) {
                    String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                    return this.fail(errorMsg);
                }
                // locate has just moved the data set onto the matching row, and recNo is one-based
                // while the entity list is zero-based, so subtracting one picks the same Ordb row.
                Ordb item = entityB.get(entityB.dataSet().recNo() - 1);
                if (!item.getFinal_()) {
                    return this.fail("草稿或作废状态的单据不允许结案");
                }
                // A row already in the requested state is skipped, so it gets no stock adjustment,
                // log entry or repost.
                if (item.getMKFinish_() == finish) {
                    continue;
                }
                item.setMKFinish_(finish);
                item.setFinishRemark_(finishRemark);
                // Value 2 closes the item. Rows that the production-day check flags are skipped
                // after the state is set in memory but before they are posted, and they are
                // reported through outCheckMap.
                if (finish == 2) {
                    if (proDayCheck.check(tbNo, it)) {
                        continue;
                    }
                    item.setFinishDate_(finishDate);
                } else if (finish == 0) {
                    // Reopening an item whose made quantity has already been fully received stores
                    // state 1 instead of 0.
                    if (item.getMakeNum_() <= item.getInNum_()) {
                        item.setMKFinish_(1);
                    }
                    item.setFinishDate_(null);
                }
                item.post();
                String partCode = item.getPartCode_();
                String cwCode = item.getCWCode_();

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // 计算或累加欠数
                double num = (item.getMakeNum_() - item.getInNum_());
                // 结案时，需要将待入库数变为负数
                if (finish == 2) {
                    // 判断当前使用者是否允许结案权限
                    if (!passport.isFinish()) {
                        return this.fail("您没有订单结案的权限");
                    }
                    data.setMakeNum(num * (-1));
                    updateMakeLsitB(um, tbNo, partCode, cwCode, -num, finish);

                    // 记录结案日志
                    String tempStr = String.format("%s 在 %s 结案了订单 %s-%d，结案备注：%s",
                            this.getSession().getUserName(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else if (finish == 0) {// 反结案将之前的结案的状态变为未结案后需要累加欠数
                    // 判断当前使用者是否允许反结案权限
                    if (!passport.isCancel()) {
                        return this.fail("您没有订单反结案的权限");
                    }
                    data.setMakeNum(num);
                    updateMakeLsitB(um, tbNo, partCode, cwCode, num, finish);

                    // 记录反结案日志
                    String tempStr = String.format("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s",
                            this.getSession().getUserName(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    return this.fail(String.format("订单 %s-%s 结案状态 %d 错误!", tbNo, it, finish));
                }
            }
            // Production-day check results are written to the output before the ERP upload.
            proDayCheck.outCheckMap(dataOut());

            SyncERP sync = new SyncERP(this);
            DataSet ds = dataIn();
            // The update user and time are added to every input row so the ERP upload carries who
            // made the change and when.
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishMK", ds);

            // 更新总账
            um.execute();
            tx.commit();
        }

        // 批量逐个主单进行U9同步
        this.dataIn().first();
        for (String tbNo : tbNos) {
            // 状态改变同步至U9
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, dataIn().getInt("Value") == 2 ? 1 : 0);
            }
        }
        return true;
    }

    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            // 判断前端传递单据类型是否一致
            String srcTB = dataIn.getString("srcTB");
            // Both the source and the target must be OP documents.
            DataValidateException.stopRun("暂只支持从OP单复制", !TBType.OP.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到OP单", !TBType.OP.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.OP);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.OP);
            target.open(dataIn.getString("targetTBNo"), true);
            // Only an unconfirmed draft target may receive copied lines.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();
            cdsSrcB.first();
            // All part codes are checked before anything is appended, so a duplicate part aborts
            // the copy with the target unchanged.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.copyRecord(cdsSrcB.current());
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // Line numbers follow the position in the target body, continuing after its
                // existing lines.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("Final_", false);
                // The amount is recalculated from unit price times quantity instead of being
                // copied.
                cdsTarB.setValue("Amount_", cdsTarB.getDouble("OriUP_") * cdsTarB.getDouble("OutNum_"));
                // A zero conversion rate is reset to 1, with the secondary quantity set equal to
                // the main quantity.
                if (cdsTarB.getDouble("Rate1_") == 0) {
                    cdsTarB.setValue("Rate1_", 1);
                    cdsTarB.setValue("Num1_", cdsTarB.getDouble("Num_"));
                }
                cdsTarB.post();
            }
            tx.commit();
            return true;
        }
    }
}
