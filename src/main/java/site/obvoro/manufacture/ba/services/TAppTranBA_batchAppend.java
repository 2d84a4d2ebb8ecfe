/*
 * Creates material requisition documents in a batch, one per input work order, inside a single
 * transaction. execute reads the warehouse, process and remark from the input head and calls
 * createBA for each input row. createBA rejects work orders that were already requisitioned and
 * exports the product's BOM scaled to the work quantity. It then filters that BOM to the process,
 * shifts quantities to replacement parts and writes the document head and body through the BA
 * store. It also sets the work order's ToBA_ flag and, with QR scanning on, the process status,
 * which the duplicate checks read on later calls.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-12-15")
public class TAppTranBA_batchAppend implements IService, IHandle {
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String cwCode = headIn.getString("CWCode_");
        // A blank warehouse falls back to the corporation's default option, and the run stops only
        // if that is blank too.
        cwCode = "".equals(cwCode) ? DefaultCWCode.getString(this) : cwCode;
        DataValidateException.stopRun("仓别不允许为空！", "".equals(cwCode));
        String procCode = headIn.getString("ProcCode_");
        String procName = headIn.getString("ProcName_");
        String remark = headIn.getString("Remark_");
        // The three options are read once before the loop, so every work order in the batch uses
        // the same settings.
        boolean cwCtrl = EnableTranDetailCW.isOn(this);
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // 开启事务管理
        try (Transaction tx = new Transaction(this)) {
            StringBuilder msg = new StringBuilder();
            //出参
            dataIn.first();
            DataSet dataOut = new DataSet();
            while (dataIn.fetch()) {
                String workNo = dataIn.getString("WKNo_");
                DataValidateException.stopRun("派工单号不允许为空！", "".equals(workNo));
                try {
                    String tbNo = createBA(workNo, cwCode, remark, procCode, procName,
                            cwCtrl, scanQrcode, enableMakelistbByIt);
                    // createBA returns an empty number when some corporations have no matching
                    // material; that work order adds no output row but is not counted as a
                    // failure.
                    if (!Utils.isEmpty(tbNo)) {
                        dataOut.append();
                        dataOut.setValue("TBNo_", tbNo);
                    }
                } catch (Exception e) {
                    // A failing work order does not stop the loop, so the messages of all failed
                    // orders are gathered and shown together, separated by <br/>.
                    msg.append(e.getMessage()).append("<br/>");
                }
            }
            // This throws before commit whenever any work order failed, so no document from the
            // batch is committed unless every order succeeded.
            DataValidateException.stopRun(msg.toString(), !"".equals(msg.toString()));
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Builds one requisition for a work order and returns its number, or an empty string when the
     * listed corporations have no material to requisition.
     */
    private String createBA(String wpNo, String cwCode, String remark, String procCode, String procName,
                            boolean cwCtrl, boolean scanQrcode, boolean enableMakelistbByIt) throws PartNotFindException, DataValidateException, ServiceExecuteException {
        BuildQuery planBuild = new BuildQuery(this);
        planBuild.byField("CorpNo_", getCorpNo());
        planBuild.byField("TBNo_", wpNo);
        planBuild.add("select * from %s", "WorkPlan");
        MysqlQuery dsPlan = planBuild.open();
        // The work order must exist for this corporation; its row supplies the order number, line,
        // quantity, department and remark.
        DataValidateException.stopRun("没有找到派工单号：" + wpNo, dsPlan.eof());

        // Without QR scanning, the ToBA_ flag written further down blocks a second requisition.
        // With scanning and a process, the block comes from that process row's status. With
        // scanning and no process, the ToBA_ flag applies again.
        if (!scanQrcode) {
            DataValidateException.stopRun(String.format("派工单号：%s 已生成领料单，不允许重复生成领料单。", wpNo),
                    dsPlan.getInt("ToBA_") == 1);
        } else if (!"".equals(procCode)) {
            // Process rows are keyed by work order number plus process code.
            EntityOne<WPProcDetailEntity> entity = EntityOne.open(this, WPProcDetailEntity.class, new String[]{
                    wpNo, procCode });
            if (entity.isPresent() && entity.get().getStatus_() == WPProcDetailEntity.ProcStatusEnum.已领料) {
                throw new DataValidateException(String.format("派工单号：%s，制程 %s 已生成领料单，不允许重复生成领料单。", wpNo, procName));
            }
        } else {
            DataValidateException.stopRun(String.format("派工单号：%s 已生成领料单，不允许重复生成领料单。", wpNo),
                    dsPlan.getInt("ToBA_") == 1);
        }
        //生产耗用表
        String ordNo = dsPlan.getString("OrdNo_");
        int ordIt = dsPlan.getInt("OrdIt_");
        // The work quantity becomes makeNum for the BOM export, so material quantities scale with
        // it.
        double workNum = dsPlan.getDouble("Num_");

        // The order's material list is loaded here for the empty check just below and for the
        // zero-need filter further down.
        MysqlQuery dsMake = new MysqlQuery(this);
        dsMake.add("select * from %s ", "MakeListB");
        dsMake.add("where CorpNo_='%s' and OrdNo_='%s' ", getCorpNo(), ordNo);
        dsMake.open();
        if (CustomerList.langWangCsmCorpNos().contains(getCorpNo()) && dsMake.eof()) {
            throw new DataValidateException(String.format("该订单 %s 还未导入BOM表，请先在采购计划中导入！", ordNo));
        }
        // 订单资料
        BuildQuery ordBuild = new BuildQuery(this);
        ordBuild.byField("h.CorpNo_", getCorpNo());
        ordBuild.byField("h.Final_", 1);
        ordBuild.byField("b.TBNo_", ordNo);
        ordBuild.byField("b.It_", ordIt);
        ordBuild.add("select h.CorpNo_,h.TBDate_,h.CusCode_,h.ManageNo_,"
                + "b.Desc_,b.Spec_,b.TBNo_,b.It_,b.PartCode_,b.OutDate_ ");
        ordBuild.add("from %s h", "OrdH");
        ordBuild.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "OrdB");
        MysqlQuery dsOrdB = ordBuild.open();
        if (dsOrdB.eof())
            throw new DataValidateException(String.format("没有找到指定的订单号: %s-%s", ordNo, ordIt));
        // The join can return several rows for one order line, and that is treated as a data error
        // rather than picking one.
        if (dsOrdB.size() > 1) {
            throw new DataValidateException(String.format("订单%s序号%s重复！", ordNo, ordIt));
        }
        //替代日志
        MysqlQuery dsLog = new MysqlQuery(this);
        // Replacement quantities are summed per original and replacement part pair, counting only
        // purchase-type entries.
        dsLog.add("select PartCode_,RePartCode_,sum(Num_) as Num_");
        dsLog.add("from %s", "t_part_replace_log");
        dsLog.add("where CorpNo_='%s' and OrdNo_='%s'", getCorpNo(), ordNo);
        dsLog.add("and ReplaceType_=%s", PartreplaceLogEntity.ReplaceType.采购.ordinal());
        // With this option on, only replacements logged against this order line count; otherwise
        // the whole order's log applies.
        if (enableMakelistbByIt) {
            dsLog.add("and OrdIt_=%s", ordIt);
        }
        dsLog.add("group by PartCode_,RePartCode_");
        dsLog.open();
        //查询订单批次商品描述和规格
        String descSpec = dsOrdB.getString("Desc_") + "，" + dsOrdB.getString("Spec_");
        String manageNo = dsOrdB.getString("ManageNo_");
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, dsOrdB.getString("CusCode_"));
        //生产耗用
        Optional<String> supCode = ObvoroCommon.checkDBSupCode(this, ordNo, dsOrdB.getString("PartCode_"));
        // A supplier code found for the order and product replaces the customer code passed to the
        // BOM export.
        String cusCode = supCode.isEmpty() ? dsOrdB.getString("CusCode_") : supCode.get();
        // 按产品导出BOM用料明细
        DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this,
                DataRow.of("product", dsOrdB.getString("PartCode_"),
                        "makeNum", workNum,
                        "cusCode", cusCode)
        ).getDataOutElseThrow();

        //查询不到BOM领料跳出
        if (dsDetail.size() == 0 && !"184022".equals(getCorpNo())) {
            // An empty BOM stops the work order, except for one corporation that falls back to the
            // order material list below.
            String msg = String.format("单号 %s 产品 【%s】 BOM表不存在，不允许自动生成领料单草稿单，待BOM完成后手工开立！", ordNo, descSpec);
            throw new DataValidateException(msg);
        }
        //有制程领料按制程，否则按产品
        if (!"".equals(procCode)) {
            dsDetail.first();
            // Rows of other processes are removed. next is called only for kept rows, because
            // delete leaves the cursor on the row that followed.
            while (!dsDetail.eof()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                    continue;
                }
                dsDetail.next();
            }
            dsDetail.first();
            // 指定帐套不报错
            if (dsDetail.size() == 0 && !"184022".equals(getCorpNo()) && !"204017".equals(getCorpNo())
                    && !"214021".equals(getCorpNo()) && !"224023".equals(getCorpNo())) {
                // Some corporations skip this error; three of them then return an empty number
                // below.
                String msg = String.format("单号 %s 产品【%s】BOM表材料中不存在相应制程 %s，请您重新选择制程！", ordNo, descSpec, procName);
                throw new DataValidateException(msg);
            }
        }
        if (dsDetail.size() == 0 && ("204017".equals(getCorpNo()) || "214021".equals(getCorpNo())
                || "224023".equals(getCorpNo()))) {
            // No head is created and ToBA_ stays unset, so the work order can be processed again
            // later.
            return "";
        }
        if (dsDetail.size() == 0 && "184022".equals(getCorpNo())) {
            // The order material list serves as the detail, with NeedNum_ as the quantity.
            dsDetail = getMakelistB(ordNo);
            if (dsDetail.size() == 0) {
                throw new DataValidateException(String.format("单号 %s 产品 【%s】 不存在订单用料表，不允许自动生成领料单草稿单！", ordNo, descSpec));
            }
        }
        //不下料，产生替代附合条件物料领料时自动领替代物料
        if (!dsLog.eof()) {
            while (dsLog.fetch()) {
                String rePartCode = dsLog.getString("RePartCode_"); //替代料
                String partCode = dsLog.getString("PartCode_");
                // A log entry whose original part is not in the detail is ignored.
                if (dsDetail.locate("PartCode_", partCode)) {
                    // These values are read before the next locate moves the cursor, so a new
                    // replacement row copies the original's process, warehouse and remark.
                    String reprocCode = dsDetail.getString("ProcCode_");
                    String cwCode_ = dsDetail.getString("CWCode_");
                    String remark_ = dsDetail.getString("Remark_");
                    double detailNum = dsDetail.getDouble("Num_");
                    double logNum = dsLog.getDouble("Num_");
                    // The original keeps whatever the log leaves, floored at zero; e.g. detail 5
                    // and log 2 leave 3 on the original and move 2 to the replacement.
                    if (detailNum - logNum <= 0) {
                        dsDetail.setValue("Num_", 0);
                    } else {
                        dsDetail.setValue("Num_", detailNum - logNum);
                    }
                    // The replacement part gets at most the original's quantity, added to its row
                    // when it is already in the detail; e.g. detail 3 and log 4 adds 3.
                    if (dsDetail.locate("PartCode_", rePartCode)) {
                        dsDetail.setValue("Num_", dsDetail.getDouble("Num_") + (detailNum > logNum ? logNum : detailNum));
                    } else {
                        dsDetail.append();
                        dsDetail.setValue("PartCode_", rePartCode);
                        dsDetail.setValue("Num_", detailNum > logNum ? logNum : detailNum);
                        dsDetail.setValue("ProcCode_", reprocCode);
                        dsDetail.setValue("CWCode_", cwCode_);
                        dsDetail.setValue("Remark_", remark_);
                    }
                }
            }
        }
        // For one corporation, parts whose order material row has a need of zero are dropped from
        // the requisition.
        if (!dsMake.eof() && "224023".equals(getCorpNo())) {
            // 订单用料存在但需求量为零的物料不领料
            dsMake.first();
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (dsMake.locate("PartCode_", dsDetail.getString("PartCode_")) && dsMake.getDouble("NeedNum_") == 0) {
                    dsDetail.delete();
                }
            }
        }
        // 新生成领料需求单
        TranBAStore store = TBFactory.getBean(this, TBType.BA);
        // appendHead creates the head and returns the new document number; query 0 holds the head
        // and query 1 the body.
        String tbNo = store.appendHead();
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);
        //初始化领料单头
        cdsTranH.edit();
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("ManageNo_", ordNo);// 管理编号默认为订单号
        // 指定帐套的领料单管理号取订单的管理编号
        if ("184006".equals(getCorpNo()) || "184022".equals(getCorpNo()) || "184009".equals(getCorpNo())
                || "194005".equals(getCorpNo())
                || "204015".equals(getCorpNo()) || "204017".equals(getCorpNo())
                || "214007".equals(getCorpNo())
                || ("224026".equals(getCorpNo())) || "240001".equals(getCorpNo())) {
            // For the listed corporations the order's own management number replaces the order
            // number.
            cdsTranH.setValue("ManageNo_", manageNo);
        }
        cdsTranH.setValue("DeptCode_", dsPlan.getString("DeptCode_")); //部门
        StringBuilder sb = new StringBuilder(dsPlan.getString("Remark_"));
        if (!"".equals(remark)) {
            sb.append(",").append(remark);
        }
        // The remark joins the work order remark, the input remark, the product description and
        // spec, and the customer's short name. Its first part is cut to 50 characters.
        cdsTranH.setValue("Remark_", Utils.copy(sb.toString(), 1, 50) + "," + descSpec + "," + cusName);
        //限定领料单头备注最大长度为60
        if (cdsTranH.getString("Remark_").length() > 60) {
            // 57 characters plus "..." keeps the remark at exactly 60.
            cdsTranH.setValue("Remark_", Utils.copy(cdsTranH.getString("Remark_"), 1, 57) + "...");
        }
        cdsTranH.setValue("WHCode_", cwCode);
        cdsTranH.post();
        //回写派工单批量标识
        dsPlan.edit();
        // This flag is what the non-scan duplicate checks above test on later calls.
        dsPlan.setValue("ToBA_", 1);
        dsPlan.post();
        //初始化领料单身
        GetPartInfo partInfo = new GetPartInfo(this);
        for (DataRow rs : dsDetail) {
            partInfo.prepare(rs.getString("PartCode_"));
        }
        for (DataRow rs : dsDetail) {
            String partCode = rs.getString("PartCode_");
            PartinfoEntity part = partInfo.lookup(partCode);
            int point = ObvoroCommon.getPoint(this, part.getUnit_());
            // The quantity is rounded according to the unit's point value from getPoint.
            double num = Utils.roundTo(rs.getDouble("Num_"), -point);
            // For these corporations, rounding up to a whole number replaces the unit-based
            // rounding.
            if ("204020".equals(getCorpNo()) || "204017".equals(getCorpNo()) || "222019".equals(getCorpNo())) {
                // 数量向上取整
                num = Utils.ceil(rs.getDouble("Num_"));
            }

            if ("214007".equals(getCorpNo()) && "半成品".equals(rs.getString("Class1_"))) {
                // The cast truncates; e.g. 2.7 becomes 2.
                num = (int) rs.getDouble("Num_");// 半成品仅取整
            }
            // appendBody adds the new body row, which edit then fills.
            store.appendBody();
            cdsTranB.edit();
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Num_", num); // 实际数量
            //仓库判断，增加是否使用物料仓别,取用料表里的仓别
            if (cwCtrl) {
                cdsTranB.setValue("CWCode_", rs.getString("CWCode_"));
            } else {
                cdsTranB.setValue("CWCode_", cwCode);
            }
            cdsTranB.setValue("Desc_", part.getDesc_());
            cdsTranB.setValue("Spec_", part.getSpec_());
            cdsTranB.setValue("Unit_", part.getUnit_());
            // A box count of zero becomes 1, so Num1_ never divides by zero; e.g. Num_ 24 with box
            // count 12 gives Num1_ 2.
            cdsTranB.setValue("Rate1_", part.getBoxNum_() == 0 ? 1 : part.getBoxNum_());
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            cdsTranB.setValue("CostUP_", part.getCostUP_());
            cdsTranB.setValue("OriUP_", part.getInUP_());
            // Stock is read for the warehouse just set on this line, so this must come after the
            // warehouse choice.
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
            // Amount is the purchase price times quantity, rounded with -2; e.g. 1.5 times 3 gives
            // 4.5.
            cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
            cdsTranB.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            cdsTranB.setValue("WKNo_", wpNo);
            cdsTranB.setValue("ProcCode_", rs.getString("ProcCode_")); // 制程
            cdsTranB.setValue("Remark_", rs.getString("Remark_"));
            // 领料单身备注标识产品
            if ("194005".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", descSpec);
            }
            if ("224023".equals(getCorpNo())) {
                // 领料自动携带单轴数
                cdsTranB.setValue("AxleNum_", rs.getDouble("AxleNum_"));
                // The zero check guards the division; e.g. quantity 100 over axle count 4 gives
                // single weight 25.
                if (rs.getDouble("AxleNum_") != 0) {
                    // 自动计算单支重
                    cdsTranB.setValue("SingleWeight_", Utils.roundTo(
                            cdsTranB.getDouble("Num_") / rs.getDouble("AxleNum_"),
                            -2));

                    // Single length is the ceiling of weight times 1000 divided by volume times
                    // 1000; e.g. weight 25 and volume 50 give 500000.
                    if (part.getVolume_() != null && part.getVolume_() != 0) {
                        // 根据单支重自动计算需求单支长
                        cdsTranB.setValue("SingleLength_",
                                Utils.ceil(cdsTranB.getDouble("SingleWeight_") * 1000
                                        / part.getVolume_() * 1000));
                    }
                }
            }
            cdsTranB.post();
        }
        // Head and body are written together here, before the process status update.
        store.save();
        if (scanQrcode) {
            // 派工单开启领料扫码时，用料单生成后状态自动转已领料
            SqlWhere where = SqlWhere.create(this, WPProcDetailEntity.class, wpNo);
            if (!Utils.isEmpty(procCode)) {
                where.eq("ProcCode_", procCode);
            }
            SqlText sql = where.build();
            EntityMany.open(this, WPProcDetailEntity.class, sql).updateAll(item -> {
                // This status is what the scan-mode duplicate check above reads.
                item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已领料);
            });
        }
        return tbNo;
    }

    /**
     * Builds a substitute detail from the order material list joined with part info, using
     * NeedNum_ as the quantity. It has no process, warehouse or remark columns.
     */
    private DataSet getMakelistB(String ordNo) {
        DataSet dataSet = new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ml.PartCode_,ml.NeedNum_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_ from %s ml", "MakeListB");
        ds.add("inner join %s pi on pi.CorpNo_=ml.CorpNo_ and pi.Code_=ml.PartCode_", "PartInfo");
        ds.add("where ml.CorpNo_='%s' and ml.OrdNo_='%s'", getCorpNo(), ordNo);
        ds.open();
        while (ds.fetch()) {
            dataSet.append();
            dataSet.setValue("PartCode_", ds.getString("PartCode_"));
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("OriUP_", ds.getDouble("InUP_"));
            dataSet.setValue("Num_", ds.getDouble("NeedNum_"));
        }
        return dataSet;
    }
}
