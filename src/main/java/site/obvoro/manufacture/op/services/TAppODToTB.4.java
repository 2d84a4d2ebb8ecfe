package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Workplan;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.manufacture.mk.services.WorkInfo;

@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    // 用于选择对应的组织所推送的委外计划。包含了销售订单上的OP工序、以及加工费的自动抓取
    public DataSet SearchODToOP(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // Rejects ranges longer than 365 days to bound the query. Example: a range from the
            // 1st of one year to the 2nd of the next is 366 days and stops the run.
            DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            f.byBetween("h.TBDate_", dateFrom, dateTo);
            // This filter is applied only when both dates are given: MK orders, or OD orders
            // flagged ToMK_.
            f.byParam("(h.TB_='MK' or (h.TB_='OD' and h.ToMK_=1))");
        }
        if (headIn.hasValue("ShowAll")) {
            f.byParam("b.MakeNum_>0");
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getString("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 已经完全委外的不要显示
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("Barcode_")) {
            f.byLink(new String[]{"pi.Barcode_", "pi.OldBarcode_", "pi.IDCode_", "pi.BoxCode_"}, headIn.getString("Barcode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                // A SearchText_ that parses into a list of codes is matched exactly against part
                // codes. Otherwise it is matched as free text across part, description, remark,
                // brand and class fields.
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("b.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("b.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("OutDate_From")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("WKNo_")) {
            f.byField("wk.TBNo_", headIn.getString("WKNo_"));
        }
        String deptInput = "";
        if (headIn.hasValue("DeptCode_")) {
            // Department codes starting with "S" are exempt from the 8-character minimum. All
            // others need at least 8 characters, because the price fallback takes the first 8.
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                DataValidateException.stopRun("部门代码不允许小于8位", headIn.getString("DeptCode_").length() < 8);
            }
            deptInput = headIn.getString("DeptCode_");
            // 以组织代码为前提，实现只能查询本组织的下属部门委外组织
            if ("131001".equals(this.getCorpNo())) {
                f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
            }
        }
        f.byField("h.Final_", 1);
        f.byField("b.ToMK_", 1);


        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("pi.BoxNum_ as Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_,h.ManageNo_,pi.DeliveryCycle_");
        if (headIn.hasValue("SearchWK")) {
            f.add(",wk.TBDate_ as WKDate_,wk.TBNo_ as WKNo_,wk.Num_ as WKNum_");
        }
        if (!headIn.hasValue("ProcCode_")) {
            f.add(",s.ProcCode_,s.ProcUP_");
        }

        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        if (headIn.hasValue("SearchWK")) {
            f.add("inner join %s wk on wk.CorpNo_=b.CorpNo_ and wk.OrdNo_=b.TBNo_ and wk.OrdIt_=b.It_", "WorkPlan");
        }
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        if (!headIn.hasValue("ProcCode_")) {
            // Each ordered part joins all of its final BOM process rows. A part with several
            // processes therefore shows up once per process.
            f.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
            f.add("left join %s l2 on l2.CorpNo_='%s' and bb.CorpNo_=l2.CorpNo_ and", "BOML2", this.getCorpNo());
            f.add("bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s ", this.getCorpNo());
            f.add("on s.CorpNo_='%s' and b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_", this.getCorpNo());
        }
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery query = f.openReadonly();

        // With ProcCode_ given, the BOM join is left out of the main query and the process is
        // matched here in memory. Rows whose part has no final BOM entry for that process are
        // deleted.
        if (headIn.hasValue("ProcCode_") && !query.eof()) {
            List<Object> list = new ArrayList<>();
            query.first();
            while (query.fetch()) {
                list.add(query.getString("PartCode_"));
            }
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // An empty part list skips the lookup, so cdsTmp stays empty and every row falls
            // through to delete.
            if (!Utils.isEmpty(list)) {
                cdsTmp.add("select bb.CorpNo_,bb.PartCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
                cdsTmp.add("left join %s l2 on l2.CorpNo_='%s' and bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_",
                        "BOML2", this.getCorpNo());
                cdsTmp.addWhere().eq("bb.CorpNo_", this.getCorpNo())
                        .eq("l2.ProcCode_", headIn.getString("ProcCode_"))
                        .eq("bb.Final_", 1).eq("l2.Final_", 1)
                        .in("bb.PartCode_", list).build();
                cdsTmp.openReadonly();
            }
            // The list was filled by a full pass, so the cursor is rewound before the second pass.
            query.first();
            while (query.fetch()) {
                // locate takes the first matching BOM row. If a part has several final BOMs with
                // this process, the others are ignored.
                if (cdsTmp.locate("PartCode_", query.getString("PartCode_"))) {
                    query.setValue("ProcCode_", cdsTmp.getString("ProcCode_"));
                    query.setValue("ProcUP_", cdsTmp.getDouble("ProcUP_"));
                } else {
                    query.delete();
                }
            }
        }

        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        boolean enableOP = CorpConfig.enableOPFields(this);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        WorkInfo workInfo = new WorkInfo(handle);
        String stepCode = headIn.getString("StepCode_");
        query.first();
        while (query.fetch()) {
            String cusCode = query.getString("CusCode_");
            String procCode = query.getString("ProcCode_");
            String partCode = query.getString("PartCode_");
            String deptCode = query.getString("DeptCode_");
            double makeNum = query.getDouble("MakeNum_");
            String tbNo = query.getString("TBNo_");
            int it = query.getInt("It_");
            query.setValue("CusName", cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            query.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            query.setValue("DeptName", deptBatch.getOrDefault(DeptEntity::getName_, deptCode));
            // MK orders show MakeNum_ as their quantity, not the order line quantity.
            if (TBType.MK.name().equals(query.getString("TB_"))) {
                query.setValue("Num_", query.getDouble("MakeNum_"));
            }
            double oriUP = 0;

            // 其它名录大多用工序依从
            if (!"131001".equals(this.getCorpNo())) {
                oriUP = withNum.getProcDeputeUP1(this, deptInput, procCode, partCode, makeNum, oriUP);
            } else {
                // 以订单号依从
                oriUP = withOrder.getProcDeputeUP2(this, deptInput, procCode, partCode, makeNum, tbNo, it);
            }

            // After this fallback deptInput stays truncated for every later row, so only the first
            // zero-price row sees the full department code.
            if (oriUP == 0 && !deptInput.startsWith("S") && !"".equals(deptInput)) {
                // Falls back from the full department code to its first 8 characters. The length
                // check above guarantees at least 8 characters for codes not starting with "S", so
                // substring cannot throw here.
                deptInput = deptInput.substring(0, 8);

                if (!"131001".equals(this.getCorpNo())) {
                    // In this retry the fallback argument is the BOM process price ProcUP_, not 0,
                    // so the result may already be the BOM price.
                    oriUP = withNum.getProcDeputeUP1(this, deptInput, procCode, partCode, makeNum, query.getDouble("ProcUP_"));
                } else {
                    // 以订单号依从
                    oriUP = withOrder.getProcDeputeUP2(this, deptInput, procCode, partCode, makeNum, tbNo, it);
                }
            }
            // A zero price means no rule matched, so the BOM process price from the join or from
            // the ProcCode_ lookup is shown instead.
            query.setValue("OriUP_", oriUP == 0 ? query.getDouble("ProcUP_") : oriUP);
            query.setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
            // Unpaid quantity is the planned make quantity minus the quantity already finished for
            // this process. Example: 100 - 30 = 70.
            query.setValue("NoPay_", makeNum - query.getDouble("FinishNum"));

            if (enableOP) {
                query.setValue("Num2_", procDay.getField(this, procCode, tbNo, it, "Num2_"));
                query.setValue("Technician_", procDay.getField(this, procCode, tbNo, it, "Technician_"));
                // The machine number is read with an empty process code, unlike the other fields.
                query.setValue("MachineNo_", procDay.getField(this, "", tbNo, it, "MachineNo_"));
            }
            query.setValue("WatchStaff_", procDay.getField(this, procCode, tbNo, it, "WatchStaff_"));

            // 不查询完工的计划（若委外数量将为0，则该条委外计划将不出现）
            if (headIn.hasValue("NotFinish")) {

                // For corp 164003 and process 170012, completion is measured against Num_ instead
                // of MakeNum_.
                if ("164003".equals(this.getCorpNo()) && "170012".equals(procCode)) {
                    if (query.getDouble("FinishNum") >= query.getDouble("Num_")) {
                        // delete moves the cursor to the next row, and the UsedWP check below
                        // still runs on that row. A row can therefore be judged by a later row's
                        // values.
                        query.delete();
                    }
                } else if (query.getDouble("FinishNum") >= query.getDouble("MakeNum_")) {
                    query.delete();
                }

            }
            // 流转卡完工数量已达到生产计划数量的不显示，否则记录生产计划数量
            if (headIn.hasValue("UsedWP")) {
                double wpNum = workInfo.getFinishNum(tbNo, it, stepCode);
                // The planned total sums all work plans for this order line. If there are none the
                // total is 0, so wpNum >= 0 deletes the row.
                double wkNum = EntityQuery.findMany(handle, Workplan.Ix_Workplan.class, new String[]{tbNo, String.valueOf(it)}).stream().mapToDouble(item -> item.getNum_()).sum();
                if (wpNum >= wkNum) {
                    query.delete();
                } else {
                    query.setValue("WKNum_", wkNum);
                }
            }

        }
        // State 1 marks success. Storage is disabled, so the values set and rows deleted here are
        // not written back.
        return query.setState(1).disableStorage();
    }

    @Deprecated
    public DataSet SearchODToOP2(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String deptCode = "";
        String procCode = headIn.getString("ProcCode_");

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        f.byField("h.Final_", 1);
        f.byField("b.ToMK_", 1);


        if (headIn.hasValue("ShowAll")) {
            f.byParam("b.MakeNum_>0");
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getString("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 已经完全委外的不要显示
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("PartCode_")) {
            // The leading character of the generated condition is dropped before it is added as a
            // parameter.
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("OutDate_From")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("DeptCode_")) {
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                DataValidateException.stopRun("部门代码不允许小于8位", headIn.getString("DeptCode_").length() < 8);
            }
            deptCode = headIn.getString("DeptCode_");
        }

        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_");

        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery query = f.openReadonly();

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        query.first();
        while (query.fetch()) {
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_"));
            query.setValue("CusName", cusName);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_"));
            query.setValue("DeptName", deptName);
            String partCode = query.getString("PartCode_");
            double makeNum = query.getDouble("MakeNum_");
            // 只需要MK类型采购数量按照MakeNum_来
            if (TBType.MK.name().equals(query.getString("TB_"))) {
                query.setValue("Num_", makeNum);
            }
            double oriUP = 0;
            // Here deptCode is overwritten with its 8-character prefix on the first zero price and
            // stays that way for later rows.
            oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, partCode, makeNum, oriUP);
            if (oriUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                deptCode = deptCode.substring(0, 8);
                oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, partCode, makeNum, oriUP);
            }
            // Unlike SearchODToOP, a zero price here is returned as 0, with no BOM price fallback.
            query.setValue("OriUP_", oriUP);

            String ordNo = query.getString("TBNo_");
            int ordIt = query.getInt("It_");
            query.setValue("FinishNum", finishNum.getOPFinishNum(handle, ordNo, ordIt, procCode));

        }
        return query.setState(1).disableStorage();
    }

    // 根据工序代码、加工数量，取得加工费单价
    public boolean getProcUP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        double oriUP = 0;

        if (headIn.hasValue("ProcCode_")) {
            String deptCode = headIn.getString("DeptCode_");
            String procCode = headIn.getString("ProcCode_");
            String partCode = headIn.getString("PartCode_");
            // Num_ must be numeric text, so stray spaces or symbols stop the run instead of
            // silently becoming 0.
            DataValidateException.stopRun("【数量】传值有误，请检查是否包含了空格或其它符号", Utils.isNotNumeric(headIn.getString("Num_")));
            double num = headIn.getDouble("Num_");
            // The by-order rule uses MakeNum while the by-process rule uses Num_. The two inputs
            // are read separately.
            double makeNum = headIn.getDouble("MakeNum");
            String ordNo = headIn.getString("OrdNo_");
            int ordIt = headIn.getInt("OrdIt_");

            if (!deptCode.startsWith("S")) {
                DataValidateException.stopRun("部门代码不允许小于8位", headIn.getString("DeptCode_").length() < 8);
            }

            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);

            // 其它名录大多用工序依从
            if (!"131001".equals(this.getCorpNo())) {
                oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, oriUP);
            } else {
                // 以订单号依从
                oriUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, makeNum, ordNo, ordIt);
            }

            // This fallback does not check for an empty code. An empty DeptCode_ does not start
            // with "S", so the length check above stops the run first.
            if (oriUP == 0 && !deptCode.startsWith("S")) {
                if (!"131001".equals(this.getCorpNo())) {
                    oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), procCode, partCode, num, oriUP);
                } else {
                    // 以订单号依从
                    oriUP = withOrder.getProcDeputeUP2(this, deptCode.substring(0, 8), procCode, partCode, makeNum, ordNo, ordIt);
                }
            }
        }
        // A single row is always returned. OriUP_ is 0 when ProcCode_ is missing or no rule
        // matched.
        this.dataOut().append().setValue("OriUP_", oriUP);
        return true;
    }

}
