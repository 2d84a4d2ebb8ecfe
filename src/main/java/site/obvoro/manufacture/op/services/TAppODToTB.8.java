package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.AllowScanBarcodeToOP;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "王一", name = "王一", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    public boolean Modify() throws DataValidateException, TBNoNotFindException, WorkingException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String key = String.join(".", getCorpNo(), tbNo);
        // The lock key joins corp number and TBNo_, so only saves of the same document wait on
        // each other. The lock and the transaction share one try block: leaving it without
        // commit() releases the lock and discards every change below.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // Waits up to 3000 ms for the lock. Giving up raises WorkingException, so nothing is
            // written.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }
            // 检查是否有报工单的修改权限
            PassportRecord ps = new PassportRecord(this, "make.process.record");
            DataValidateException.stopRun("您没有报工单修改权限，不允许修改单据！", !ps.isModify());

            // 必须传入tbNo
            DataValidateException.stopRun("单据编号不允许为空！", "".equals(tbNo));
            // 打开主附档
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.openTranDetail(cdsTranH, cdsTranB, tbNo);
            DataValidateException.stopRun("不能保存已生效的单据！", cdsTranH.getBoolean("Final_"));
            DataValidateException.stopRun("不能保存已作废的单据！", cdsTranH.getInt("Status_") == -1);

            // Returning fail() here exits the try block before commit(), so no row is written.
            boolean disable = this.getWHCodeDisable(headIn.getString("WHCode_"));
            if (disable) {
                return fail(String.format("当前仓别 %s 已被停用，请您更换仓别后再继续作业！",
                        headIn.getString("WHCode_")));
            }

            if (headIn.getDatetime("TBDate_").isEmpty()) {
                throw new DataValidateException("单据日期不能为空");
            }

            // The header is merged and posted before the TakeDept_ and DeptCode_ checks. Those
            // checks therefore see input values laid over the stored ones, and a failed check
            // still rolls everything back.
            cdsTranH.edit();
            cdsTranH.copyRecord(headIn, cdsTranH.fields());
            boolean ais = headIn.getInt("WorkType_") == 2;
            cdsTranH.setValue("AutoInStock_", ais);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // 设置时间
            if (headIn.getDatetime("StartTime_").isEmpty()) {
                // 设置为日期空值时，会变成空
                cdsTranH.setValue("StartTime_", null);
            }
            if (headIn.getDatetime("EndTime_").isEmpty()) {
                // 设置为日期空值时，会变成空
                cdsTranH.setValue("EndTime_", null);
            }
            cdsTranH.setValue("WorkTime_", headIn.getDouble("WorkTime_"));
            cdsTranH.post();

            // TakeDept_ is required only when WorkType_ is not 2. WorkType_ 2 means the goods go
            // straight into stock.
            if (!ais && "".equals(cdsTranH.getString("TakeDept_"))) {
                throw new DataValidateException("非最终制程状态，转至部门不允许为空！");
            }

            if ("".equals(cdsTranH.getString("DeptCode_"))) {
                throw new DataValidateException("报工部门不允许为空！");
            }

            //单身不能超过指定限制笔数
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);

            //合并体现到单身
            DataSet dataIn = this.dataIn();
            // 不存在的行直接移除
            cdsTranB.first();
            // delete() already moves to the following record, so next() is called only for rows
            // that are kept. Calling it after a delete would skip a row.
            while (!cdsTranB.eof()) {
                // Stored rows are matched to input rows by their old It_. This must happen before
                // the loop below renumbers It_.
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {

                    // A row added by scanning may be dropped only when the header carries
                    // ScanBarcode.
                    if (this.verifyScan(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"), tbNo)
                            && !headIn.hasValue("ScanBarcode")) {
                        throw new DataValidateException("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！");
                    }
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }

            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);
            BatchCache<PartinfoEntity> partInfoBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
            MysqlQuery ds = new MysqlQuery(this);

            // 是否允许扫描条码报工
            boolean allowScan = AllowScanBarcodeToOP.isOn(this);

            // 赋予新的
            dataIn.first();
            while (dataIn.fetch()) {
                //  判断公斤,是否能转换为数字
                if (dataIn.current().hasValue("Kilograms_")) {
                    if (!Utils.isNumeric(dataIn.getString("Kilograms_"))) {
                        throw new DataValidateException("公斤(Kilograms_)输入有误，它只能输入数字");
                    }
                }


                // Input rows whose It_ is not stored yet become new rows. Only new rows take the
                // part's DefaultCW_ when none is supplied.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);

                    if (!dataIn.current().hasValue("DefaultCW_")) {
                        // 未传入默认仓位时，取料品资料的默认仓位
                        partInfoBatch.get(dataIn.getString("PartCode_"))
                                .ifPresent(item -> cdsTranB.setValue("DefaultCW_", item.getDefaultCW_()));
                    }
                }

                String ordNo = dataIn.getString("OrdNo_");
                int ordIt = dataIn.getInt("OrdIt_");
                String deptCode = cdsTranH.getString("DeptCode_");
                String procCode = dataIn.getString("ProcCode_");
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("Num_");
                // Prices are recalculated and the corp-specific checks run only when the quantity
                // differs from the stored row.
                if (cdsTranB.getDouble("Num_") != num) {
                    if ("222019".equals(this.getCorpNo())) {
                        // This may rewrite Num_, OutNum_, Num1_ and Amount_ on the current input
                        // row before those fields are copied at the copyRecord call.
                        this.getMKToOPDetail(dataIn, tbNo, num, partCode, procCode);
                    }

                    if ("224023".equals(this.getCorpNo())) {
                        this.existOPToBA(tbNo);
                    }

                    // 开启供应商报价等级时，重新取委外单价
                    if (SupplyQuotationGrade.isOn(this)) {
                        if (!"131001".equals(this.getCorpNo())) {
                            double aDefault = cdsTranB.getDouble("OriUP_");
                            double oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, aDefault);
                            // A price of 0 means none was found. The input's own OriUP_ and
                            // Amount_ are then kept.
                            if (oriUP != 0) {
                                // These writes go to the current input row. They reach the stored
                                // row only through the copyRecord call further down, so that call
                                // must stay after this block.
                                dataIn().setValue("OriUP_", oriUP);
                                dataIn().setValue("Amount_", oriUP * num);
                            }
                        } else {
                            double oriUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, num, ordNo, ordIt);
                            if (oriUP != 0) {
                                dataIn().setValue("OriUP_", oriUP);
                                dataIn().setValue("Amount_", oriUP * num);
                            }
                        }
                    }
                }
                // It_ is renumbered to the input row order, so gaps left by deleted rows close up.
                cdsTranB.setValue("It_", dataIn.recNo());

                // This is stricter than the delete check: scanned rows may be edited by hand only
                // if AllowScanBarcodeToOP is on or ScanBarcode is set.
                if (this.verifyScan(ordNo, ordIt, tbNo) && !allowScan && !headIn.hasValue("ScanBarcode")) {
                    throw new DataValidateException("该单是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！");
                }

                // 设置了此标识后，添加至报工单的生产单需校验是否已领料
                if (headIn.hasValue("CheckToBA")) {
                    ds.clear();
                    ds.setMaximum(1);
                    ds.add("select * from %s", "WorkPlan");
                    ds.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).build();
                    ds.openReadonly();
                    // With setMaximum(1), eof means no WorkPlan row exists for this order line.
                    if (ds.eof()) {
                        throw new DataQueryException(String.format("订单 %s，序 %s 还未派工，不允许添加到报工单！", ordNo, ordIt));
                    }
                    int toBa = ds.getInt("ToBA_");
                    if (toBa != 1) {
                        throw new DataValidateException(String.format("订单 %s，序 %s 还未领料，不允许添加到报工单！", ordNo, ordIt));
                    }
                }

                cdsTranB.copyRecord(dataIn.current(), new String[]{
                        "OrdNo_", "OrdIt_",
                        "ProcCode_", "PartCode_",
                        "Rate1_", "Num1_", "Num_", "OriUP_", "Amount_",
                        "Remark_", "Final_", "OutNum_", "SrcapNum_"});

                // 质量状态
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                // 合格数
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));
                // 链接生成的OP单号
                if (dataIn.current().hasValue("OPNo_")) {
                    cdsTranB.setValue("OPNo_", dataIn.getString("OPNo_"));
                }
                // 链接生成的OP单行号
                if (dataIn.current().hasValue("OPIt_")) {
                    cdsTranB.setValue("OPIt_", dataIn.getString("OPIt_"));
                }

                // 公斤
                if (dataIn.current().hasValue("Kilograms_")) {
                    cdsTranB.setValue("Kilograms_", dataIn.getDouble("Kilograms_"));
                }

                // Num2_为公斤
                if (dataIn.current().hasValue("Num2_")) {
                    cdsTranB.setValue("Num2_", dataIn.getDouble("Num2_"));
                }
                // 监督员
                cdsTranB.setValue("WatchStaff_", dataIn.getString("WatchStaff_"));
                // 往报工单写入主操作人和副操作人
                if ("224023".equals(this.getCorpNo())) {
                    if (!dataIn.current().hasValue("StaffCodes_")) {
                        cdsTranB.setValue("StaffCodes_", "");
                    } else {
                        cdsTranB.setValue("StaffCodes_", dataIn.current().getString("StaffCodes_"));
                    }

                    // 主操作人
                    cdsTranB.setValue("MachineHead_", dataIn.getString("MachineHead_"));
                }
                // 技术员
                if (dataIn.current().hasValue("Technician_")) {
                    cdsTranB.setValue("Technician_", dataIn.getString("Technician_"));
                }
                // 机台
                cdsTranB.setValue("MachineNo_", dataIn.getString("MachineNo_"));
                // 不良数量
                if (dataIn.current().hasValue("DefectiveNum_")) {
                    cdsTranB.setValue("DefectiveNum_", dataIn.getDouble("DefectiveNum_"));
                }

                // 默认仓位
                if (dataIn.current().hasValue("DefaultCW_")) {
                    cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
                }
                // 取自派工单，逾期天数
                cdsTranB.setValue("OverDays_", dataIn.getInt("OverDays_"));
                // 存在工票
                if (dataIn.current().hasValue("WPNo_")) {
                    cdsTranB.setValue("WPNo_", dataIn.getString("WPNo_"));
                }
                // 返工数据
                if (dataIn.current().hasValue("ReworkNum_")) {
                    cdsTranB.setValue("ReworkNum_", dataIn.getString("ReworkNum_"));
                }
                cdsTranB.post();
            }
            // Runs after all deletes and appends so the body ends in a consistent order.
            setBodyReindex(cdsTranB);

            DataSet dataOut = this.dataOut();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            // The flushes below run after commit, outside the lock. A failure in them does not
            // undo the saved document.
            tx.commit();
        }

        // 重构累计产量
        Application.getBean(OPFinishNum.class).flush(this);

        // 重构委外派单累计数量
        Application.getBean(ProcDeputeWithNum.class).flush(this);

        // 重构派工单存在的日例期
        Application.getBean(ProcDayWithOrder.class).flush(this);

        return true;
    }

    /**
     * Only 224023 uses this. Any linked BA document whose Status_ is above -1 (not voided) blocks
     * a quantity change.
     */
    private void existOPToBA(String tbNo) throws DataValidateException {
        MysqlQuery dsBA = new MysqlQuery(this);
        dsBA.add("select TBNo_ from %s", "TranC2H");
        dsBA.addWhere().eq("CorpNo_", getCorpNo()).eq("ManageNo_", tbNo).eq("TB_", TBType.BA.name()).build();
        dsBA.add("and Status_>-1");
        dsBA.openReadonly();
        DataValidateException.stopRun("此报工单已存在有效的领料单，不允许修改数量，若需要修改请先作废领料单！", !dsBA.eof());
    }

    // 报工数量超出可分配数量时，将超出部分回扣到同料品、同制程的其它生产订单
    private void getMKToOPDetail(DataSet dataIn, String tbNo, double num, String partCode, String procCode) throws WorkingException, DataValidateException, DataQueryException {
        // Worked example: MakeNum 100, FinishNum 60, SrcapNum_ 5 gives outNum 35. For num 50, with
        // 3 already scrapped on final reports, outNum becomes 32 and disTotal is 18. The row is
        // cut to Num_ 37 and OutNum_ 32, and 18 must be spread over other orders.
        double makeNum = dataIn.getDouble("MakeNum");
        double srcapNum = dataIn.getDouble("SrcapNum_");
        // 可分配的数量
        double outNum = makeNum - dataIn.getDouble("FinishNum") - srcapNum;
        // 小于可分配数量，无需任何修改
        if (num > outNum) {
            // 原订单编号
            String mkNo = dataIn.getString("OrdNo_");
            // 已生效报工的报废数量
            MysqlQuery prodayb = new MysqlQuery(this);
            prodayb.add("select sum(SrcapNum_) as SrcapNum_ from %s", "ProDayB");
            prodayb.addWhere()
                    .eq("CorpNo_", getCorpNo())
                    .eq("PartCode_", partCode)
                    .eq("OrdNo_", mkNo)
                    .eq("ProcCode_", procCode)
                    .eq("Final_", 1)
                    .build();
            prodayb.openReadonly();
            // With no matching rows, sum() yields null. That is read here as 0.
            double srcapTotal = prodayb.getDouble("SrcapNum_");
            // 可回扣的数量
            outNum -= srcapTotal;
            // 余留需回扣的数量
            double disTotal = num - outNum;
            dataIn.setValue("Num_", outNum + srcapNum);
            dataIn.setValue("OutNum_", outNum);
            // Rate1_ is the divisor. With a double, a value of 0 gives Infinity rather than an
            // exception.
            dataIn.setValue("Num1_", outNum / dataIn.getDouble("Rate1_"));
            dataIn.setValue("Amount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
            MysqlQuery query3 = new MysqlQuery(this);
            query3.add("select ifnull(sum(pb.Num_),0) as Num_,ob.MakeNum_,");
            query3.add("ifnull(sum(pb.SrcapNum_),0) as SrcapNum_,ob.TBNo_,ob.It_ from %s ob", "OrdB");
            query3.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
            query3.add("inner join %s bb on bb.CorpNo_=ob.CorpNo_ and bb.PartCode_=ob.PartCode_ and bb.Final_=ob.Final_", "BOMB");
            query3.add("inner join %s l2 on l2.CorpNo_=bb.CorpNo_ and l2.TBNo_=bb.TBNo_ and l2.Final_=bb.Final_", "BOML2");
            query3.add("left join ProDayB pb on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_", "ProDayB");
            query3.add("and pb.ProcCode_=l2.ProcCode_ and pb.Final_=ob.Final_");
            query3.addWhere()
                    .eq("ob.CorpNo_", getCorpNo())
                    .eq("ob.PartCode_", partCode)
                    .eq("oh.TB_", "MK")
                    .neq("ob.TBNo_", mkNo)
                    .eq("l2.ProcCode_", procCode)
                    .build();
            // Candidates are final MK orders for the same part and process, excluding this order,
            // oldest TBDate_ first. Each candidate's Num_ and SrcapNum_ are the totals already
            // reported on it.
            query3.add("and ob.Num_<=ob.MakeNum_ and ob.Final_=1");
            query3.add("group by ob.TBNo_ order by oh.TBDate_");
            query3.openReadonly();
            if (query3.eof()) {
                throw new DataQueryException("没有可回扣的生产订单");
            }
            double result = disTotal;
            query3.first();
            while (query3.fetch()) {
                // 该生产订单已领料的子件数量
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select tb.PartCode_, sum(tb.Num_) as num");
                cdsTmp.add("from %s ob", "OrdB");
                cdsTmp.add("inner join %s tb on ob.CorpNo_=tb.CorpNo_ and ob.TBNo_=tb.OrdNo_", "TranC2B");
                cdsTmp.add("and ob.Final_ = tb.Final_ and tb.TBNo_ like 'BA%'");
                cdsTmp.addWhere()
                        .eq("ob.CorpNo_", getCorpNo())
                        .eq("ob.TBNo_", query3.getString("TBNo_"))
                        .eq("ob.Final_", 1)
                        .build();
                cdsTmp.add("group by PartCode_");
                cdsTmp.openReadonly();
                // Every candidate must have had components picked on BA documents. The first one
                // without picks aborts the whole save.
                if (cdsTmp.eof()) {
                    throw new DataQueryException("没有可回扣的生产订单，原因：生产订单未领料");
                }
                // The room on a candidate starts as MakeNum_ minus the quantity already reported.
                // Each picked component can only lower it.
                double deduction = query3.getDouble("MakeNum_") - query3.getDouble("Num_");
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    MysqlQuery boml1 = new MysqlQuery(this);
                    boml1.add("select sum(AssNum_/BaseNum_) as assNum,sum(AssNum_/BaseNum_*LoseRate_) as loseRate,");
                    boml1.add("sum(FixedLoss_) as fixedLoss from %s", "BOML1");
                    boml1.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", cdsTmp.getString("PartCode_")).eq("Final_", 1).build();
                    boml1.openReadonly();
                    double finishNum = query3.getDouble("Num_");
                    // Worked example: assNum 1, loseRate 0.1, so scale is 1.1. With 80 reported
                    // and fixedLoss 2, fnlPick is 90. With 120 picked, the surplus is 30 and
                    // discount is 27.2727. So at most 27.2727 more can be reported against that
                    // component.
                    double scale = boml1.getDouble("assNum") + boml1.getDouble("loseRate");
                    double fnlPick = Utils.roundTo(finishNum * scale + boml1.getDouble("fixedLoss"), -4);
                    double surplus = cdsTmp.getDouble("num") - fnlPick;
                    double discount = Utils.roundTo(surplus / scale, -4);
                    if (discount < deduction) {
                        deduction = discount;
                    }
                }
                // A deduction of exactly 0 aborts. A negative deduction does not reach this check.
                if (deduction == 0) {
                    throw new DataValidateException("没有可回扣的生产订单，原因：生产订单领料不足！");
                }

                String ordNo = query3.getString("TBNo_");
                String ordIt = query3.getString("It_");
                // 已在明细中的订单行不再回扣
                int recNo = dataIn.recNo();
                if (dataIn.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                    dataIn.setRecNo(recNo);
                    continue;
                }
                DataRow dataRow = new DataRow();
                dataRow.setValue("TBNo_", ordNo).setValue("It_", ordIt).setValue("ProcCode_", procCode).setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                // When the remainder fits in this order, only the remainder is assigned and the
                // search stops. Otherwise the order's full room is taken and the next order is
                // tried.
                if (result - deduction <= 0) {
                    this.addMKToOPDetail(dataRow, dataIn, result);
                    result -= deduction;
                    break;
                } else {
                    this.addMKToOPDetail(dataRow, dataIn, deduction);
                    result -= deduction;
                }
            }
            // If the orders run out before the excess is placed, the save aborts and the
            // transaction is rolled back.
            if (result > 0) {
                throw new DataValidateException("可回扣的生产订单不足回扣！");
            }
        }
    }

}
