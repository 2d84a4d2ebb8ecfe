package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Trand2h;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.manufacture.op.entity.SalaryCalculateEntity;
import site.obvoro.manufacture.op.queue.QueueSalaryCalculate;

@Component
@Scope("prototype")
@LastModified(main = "王伟", name = "王伟", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    // 根据订单追加一笔报工明细
    private void addMKToOPDetail(DataRow dataRow, DataSet dataIn, double num) throws DataValidateException, WorkingException {
        DataSet dataSet = this.SearchODToOP(this, dataRow);
        String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_",
                "OriUP_", "Rate1_", "Remark_"};
        String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_",
                "OriUP_", "Rate1_", "Remark_"};
        // OriUP_ and Rate1_ are read from the current row before append. They are the fallbacks
        // for when the copied order row leaves these fields null or zero.
        double oriUp = dataIn.getDouble("OriUP_");
        double rate1 = dataIn.getDouble("Rate1_");
        // The cursor position is saved because append moves it to the new row. It is restored at
        // the end, so the caller's loop over dataIn carries on from the row it was on.
        int recNo = dataIn.recNo();
        dataIn.append();
        dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
        dataIn.setValue("CorpNo_", this.getCorpNo());
        dataIn.setValue("TBNo_", dataIn.head().getString("TBNo_"));
        dataIn.setValue("TB_", TBType.OP.name());
        // The line number is the new row's position in dataIn, not the max of the existing It_
        // values.
        dataIn.setValue("It_", dataIn.recNo());
        dataIn.setValue("Final_", false);
        dataIn.setValue("FinishNum", dataSet.getDouble("FinishNum")); //已经完工的数量
        dataIn.setValue("MakeNum", dataSet.getDouble("MakeNum_"));    //原来的订单数量
        dataIn.setValue("Num_", num);     //这里设定报工数量
        dataIn.setValue("SrcapNum_", 0);
        if (dataIn.isNull("ProcCode_"))
            dataIn.setValue("ProcCode_", "");
        if (dataIn.isNull("OriUP_"))
            dataIn.setValue("OriUP_", oriUp);
        dataIn.setValue("OutNum_", dataIn.getDouble("Num_"));
        // Example: with OriUP_ 2.5 and OutNum_ 40, Amount_ is 100.
        dataIn.setValue("Amount_", (dataIn.getDouble("OriUP_") * dataIn.getDouble("OutNum_")));
        if (dataIn.getDouble("Rate1_") == 0)
            dataIn.setValue("Rate1_", rate1);
        // Rate1_ is replaced when it is zero, but if the fallback rate is also zero this divides
        // by zero. Example: Num_ 120 with Rate1_ 12 gives Num1_ 10.
        dataIn.setValue("Num1_", (dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_")));
        dataIn.setValue("Num2_", dataSet.getDouble("Num2_"));
        dataIn.setValue("MachineNo_", dataSet.getString("MachineNo_"));
        dataIn.setValue("WatchStaff_", dataSet.getString("WatchStaff_"));
        dataIn.setValue("Technician_", dataSet.getString("Technician_"));
        dataIn.setRecNo(recNo);
    }

    //验证是否存在条码
    private boolean verifyScan(String ordNo, int ordIt, String tbNo) {
        // The barcode check applies only to companies that have ordered the FrmPartBarcode menu.
        // Without it, every line counts as having no barcode.
        if (!CusMenus.isOrderMenu(this, "FrmPartBarcode"))
            return false;

        // An empty order number means no order is linked, so there is nothing to look up.
        if ("".equals(ordNo))
            return false;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", ordNo)
                .eq("It_", ordIt)
                .eq("OPNo_", tbNo)
                .build();
        ds.open();
        // A match needs the order number, the order line and the report form number (OPNo_)
        // together.
        return !ds.eof();
    }

    //根据管理单号查找状态为1的AD单号
    private String searchAD(String tbNo) {
        EntityOne<Tranc2hEntity> entityAD = EntityOne.open(this, Tranc2hEntity.class,
                where -> where
                        .eq("ManageNo_", tbNo)
                        .eq("TB_", TBType.AD.name())
                        .eq("Status_", 1));
        // An empty string means no approved (Status_ 1) AD form carries this management number.
        // The callers rely on "" rather than null.
        return entityAD.isPresent() ? entityAD.get().getTBNo_() : "";
    }

    private String searchAL(String tbNo) {
        EntityOne<Trand2h> entityAL = EntityOne.open(this, Trand2h.class,
                where -> where
                        .eq("ManageNo_", tbNo)
                        .eq("Status_", 1));
        // Unlike searchAD, this does not filter on TB_.
        return entityAL.isPresent() ? entityAL.get().getTBNo_() : "";
    }


    public boolean update_status() throws Exception {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String key = String.join(".", this.getCorpNo(), tbNo);
        int status = headIn.getInt("Status_");
        Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
        // The AD and AL numbers are looked up before the status change only when un-approving. The
        // change itself may alter the rows that searchAD and searchAL match on Status_ 1.
        String adNo = pluginsOne.isPresent() && status == 0 ? this.searchAD(tbNo) : "";
        String alNo = pluginsOne.isPresent() && status == 0 ? this.searchAL(tbNo) : "";
        boolean result;
        // The lock key is the company code plus the form number, so two status changes on the same
        // form cannot run at once. A wait over 3000 ms gives up with an error instead of blocking.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            switch (status) {
                case -1:
                    // 作废TBNo_单据
                    result = updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // 使单据反审核
                    result = updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // The commit happens only when the status handler returns true. Otherwise the
            // transaction closes without a commit, and the salary queue and the U9 sync below are
            // skipped.
            if (result) {
                tx.commit();
            }
        }

        if (result) {
            switch (status) {
                case 0:
                case 1:
                    // Salary recalculation is queued only for approve (1) and un-approve (0), and
                    // only after the transaction has closed, so the queue sees committed data.
                    new QueueSalaryCalculate().appendToLocal(this, new SalaryCalculateEntity().setTbNo(tbNo).setStatus(status));
                    break;
                default:
                    break;
            }

            // 同步到U9
            if (pluginsOne.isPresent() && !this.dataOut().head().getBoolean("WorkFlow_")) {
                // On approval the AD and AL numbers exist only after the transaction commits, so
                // they are looked up again here. For -1 both numbers stay empty and nothing is
                // synced.
                if (status == 1) {
                    adNo = this.searchAD(tbNo);
                    alNo = this.searchAL(tbNo);
                }
                // Only adNo is checked. alNo is passed on even when it is empty.
                if (!Utils.isEmpty(adNo)) {
                    pluginsOne.get().syncToU9(this, adNo, status);
                    pluginsOne.get().syncToU9(this, alNo, status);
                }
            }
        }

        // This returns true even when the handler returned false. The caller learns of a failure
        // only through an exception.
        return true;
    }

    public boolean SearchOPToAD() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        //报工日期
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.Final_", 1);
        // ProcCode_ is always applied, even when it is empty, so the caller must supply a process
        // code.
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        f.add("select b.CorpNo_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.ProcCode_,");
        f.add("b.OriUP_,b.Rate1_,b.Num_,b.Amount_,b.Final_,b.Remark_,h.TBDate_,h.DeptCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.CWCode_,b.DefaultCW_,pi.DefaultCW_ as partDefaultCW,");
        // FinishNum is the quantity on approved AD forms for the same order number and order line.
        // ifnull makes it 0 when there are no such forms, never null.
        f.add("(select ifnull(sum(Num_),0) from %s tb", "TranC2B");
        f.add("inner join %s th on th.CorpNo_=tb.CorpNo_ and th.TBNo_=tb.TBNo_", "TranC2H");
        f.add("where th.CorpNo_='%s' and th.TB_='%s' and th.Final_=1 and tb.CorpNo_=b.CorpNo_",
                this.getCorpNo(), TBType.AD.name());
        f.add("and tb.OrdNo_=b.OrdNo_ and tb.OrdIt_=b.OrdIt_) as FinishNum");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_,b.ProcCode_,b.PartCode_");
        MysqlQuery cdsTmp = f.openReadonly();

        // An empty result stops the service with a message instead of returning an empty set.
        DataValidateException.stopRun("未找到符合查询条件的数据，请重新查询！", cdsTmp.eof());
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        dataOut.first();
        // The department and process names come from batch caches, so repeated codes are looked up
        // once, not once per row.
        while (dataOut.fetch()) {
            // 找部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            // 找工序名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);

            //若b表的仓库为空且产品信息中有默认仓库,则使用产品信息中的默认仓库
            if (!dataOut.current().hasValue("DefaultCW_") && dataOut.current().hasValue("partDefaultCW")) {
                dataOut.setValue("DefaultCW_", dataOut.getString("partDefaultCW"));
            }
        }
        return true;
    }

    public boolean GetReportData() throws ServiceExecuteException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String opNo = headIn.getString("TBNo_");

        // Without a form number, the detail query would have no TBNo_ filter to apply.
        if ("".equals(opNo))
            throw new DataValidateException("生产日报表单号不允许为空!");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.PlanNum_,h.WorkNum_,h.Logistics_,h.FastMail_,");
        cdsTmp.add("h.DeptCode_,h.WorkTime_,h.PrintTimes_,h.Remark_,h.AppUser_,h.TakeDept_,h.WHCode_");
        cdsTmp.add("from %s h", "ProDayH");
        cdsTmp.addWhere().eq("h.CorpNo_", this.getCorpNo()).eq("h.TBNo_", opNo).build();
        cdsTmp.open();
        MysqlQuery query5 = new MysqlQuery(this);
        // When the header is not found, the head stays empty but the detail query below still
        // runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("PlanNum_", cdsTmp.getDouble("PlanNum_"));
            cdsTranH.setValue("WorkNum_", cdsTmp.getDouble("WorkNum_"));
            cdsTranH.setValue("WorkTime_", cdsTmp.getDouble("WorkTime_"));
            cdsTranH.setValue("PrintTimes_", cdsTmp.getInt("PrintTimes_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("PrintUser_", UserList.getName(this.getUserCode()));
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
            cdsTranH.setValue("TakeDeptName_", takeDeptName);
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            //截取委外供应商的联系人和手机号
            if ("222019".equals(this.getCorpNo())) {
                query5.clear();
                query5.add("select Contact_,Mobile_ from %s", "supinfo");
                query5.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ShortName_", deptName).build();
                query5.open();
                if (!query5.eof()) {
                    cdsTranH.setValue("Contact_", query5.getString("Contact_"));
                    cdsTranH.setValue("Mobile_", query5.getString("Mobile_"));
                }
            }
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.OrdNo_,b.OrdIt_,b.OriUP_,");
        //该帐套按料号汇总数量
        if ("222019".equals(this.getCorpNo())) cdsTmp.add("sum(b.OutNum_) as Num_,");
        else cdsTmp.add("b.OutNum_ as Num_,");
        cdsTmp.add("b.Num1_,b.Amount_,b.Remark_,pi.Desc_,pi.Spec_,pi.BoxUnit_,pi.Unit_,bp.Name_ as ProcName_,");
        cdsTmp.add("b.SrcapNum_,pi.Remark_ as StContName_,pi.LastSupCode_,od.OutDate_,b.WPNo_,b.StaffCodes_,");
        cdsTmp.add("b.MachineHead_");
        cdsTmp.add("from %s b", "ProDayB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("inner join %s bp on b.CorpNo_=bp.CorpNo_ and b.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("inner join %s od on b.CorpNo_=od.CorpNo_ and b.OrdNo_=od.TBNo_", "OrdH");
        cdsTmp.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", opNo).build();
        if ("222019".equals(this.getCorpNo())) cdsTmp.add("group by b.PartCode_");
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        // All staff codes and names are loaded once, before the loop, and reused for every line.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        // 遍历数据集数据后往cdsTranB追加拼接需要的字段
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "OrdNo_", "OrdIt_", "PartCode_",
                    "BoxUnit_", "Spec_", "Unit_", "OriUP_", "Num_", "Num1_", "Amount_", "Remark_", "ProcName_", "Desc_",
                    "SrcapNum_", "StContName_"});
            //查询工单数和领用数并赋值
            if ("214011".equals(this.getCorpNo())) {
                // ManageNo_ set here is overwritten again a few lines below for every company.
                cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
                cdsTranB.setValue("WPNum_", this.getWorkPlanNum(cdsTmp.getString("Remark_")));
                cdsTranB.setValue("InNum", this.getInNum(cdsTmp.getString("Remark_")));
                // LostRate holds a quantity, not a ratio. Example: WPNum_ 500, Num_ 480 and
                // SrcapNum_ 5 give 15.
                cdsTranB.setValue("LostRate", cdsTranB.getDouble("WPNum_") - cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SrcapNum_"));
            }
            //储存订单出货日期及领用数量
            if ("222019".equals(this.getCorpNo())) {
                cdsTranB.setValue("OutDate_", cdsTmp.getString("OutDate_"));
                cdsTranB.setValue("ODNum_", this.getODNum(cdsTmp.getString("OrdNo_")));
                this.getUsedAndOdNum(cdsTranB);
            }
            //赋值M单号到报工日报单用于打印
            cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
            if ("224023".equals(getCorpNo())) {
                //将人员代码转换为人员名称
                String staffCode = cdsTmp.getString("StaffCodes_");
                if (!Utils.isEmpty(staffCode)) {
                    // Codes with no matching name are skipped. Every name is followed by a comma
                    // except the name of the last code.
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                // 根据工单号及部门生成二维码
                String wpNo = "";
                if (!Utils.isEmpty(cdsTmp.getString("WPNo_"))) {
                    wpNo = cdsTmp.getString("WPNo_");
                } else if (!Utils.isEmpty(cdsTmp.getString("Remark_"))) {
                    wpNo = cdsTmp.getString("Remark_");
                }
                // The QR text prefers WPNo_ and falls back to Remark_. Example: work order W01 and
                // department D2 give "WPNoAndDeptCode=W01_D2".
                cdsTranB.setValue("QrCode", String.format("WPNoAndDeptCode=%s_%s", wpNo, cdsTranH.getString("DeptCode_")));

                //输出MachineHead_对应的人员名称
                String machineHead = cdsTmp.getString("MachineHead_");
                cdsTranB.setValue("MachineHeadName_", hr.get(machineHead));
            }
        }
        return true;
    }

    private void getUsedAndOdNum(DataSet cdsTranB) throws ServiceExecuteException {
        String ordNo = cdsTranB.getString("OrdNo_");
        int ordIt = cdsTranB.getInt("OrdIt_");
        // UseNum and MakeNum start at 0, so a line with no order, or with no matching list remark,
        // prints zeros.
        cdsTranB.setValue("UseNum", 0);
        cdsTranB.setValue("MakeNum", 0);
        if (!Utils.isEmpty(ordNo)) {
            MysqlQuery cdsOD = new MysqlQuery(this);
            cdsOD.add("select h.MakeNo_,h.CusCode_,b.MakeNum_,h.TB_,b.PartCode_ from %s h", "OrdH");
            cdsOD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
            cdsOD.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt).build();
            cdsOD.openReadonly();
            if (!cdsOD.eof()) {
                List<String> makeNo = cdsOD.records().stream().map(item -> item.getString("MakeNo_")).distinct().collect(Collectors.toList());
                MysqlQuery mq = new MysqlQuery(this);
                if (!Utils.isEmpty(makeNo)) {
                    mq = new MysqlQuery(this);
                    mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
                    mq.addWhere().eq("CorpNo_", this.getCorpNo()).in("OrdNo_", makeNo).build();
                    mq.openReadonly();
                }
                // Only the first order row is matched, by its part code and MakeNo_. If makeNo is
                // empty, mq was never opened and locate finds nothing.
                if (mq.locate("PartCode_;OrdNo_", cdsOD.getString("PartCode_"), cdsOD.getString("MakeNo_"))) {
                    if (!Utils.isEmpty(mq.getString("Remark_"))) {
                        // The remark is expected to hold the use quantity and the make quantity
                        // separated by a backtick. A remark with no backtick makes arr[1] throw.
                        String[] arr = mq.getString("Remark_").split("`");
                        String useNum = arr[0];
                        String makeNum = arr[1];
                        cdsTranB.setValue("UseNum", useNum);
                        cdsTranB.setValue("MakeNum", makeNum);
                    }
                }
            }
        }
    }


}
