package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.manufacture.ad.services.TAppTranAD;
import site.obvoro.manufacture.ba.services.CreateBAByOP;
import site.obvoro.manufacture.ba.services.TAppTranBA;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.al.TAppTranAL;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    public interface TAppODToTB_updateStatus1Impl extends PluginsImpl {
        void updateStatus1_verifyProdayDetail(IHandle session, String tbNo) throws Exception;

        void updateStatus1_afterPost(IHandle session, String tbNo);
    }

    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun("您没有报工单生效权限，不允许生效单据！", !ps.isFinish());
        List<TAppODToTB_updateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppODToTB_updateStatus1Impl.class);
        double amount = 0.0;
        // 打开单据
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复生效单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        // 扫码起始化相关信息
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        if (scanQrcode) {
            // 检查报工部门与转至部门是否正确
            if ("224023".equals(getCorpNo()) || "231185".equals(getCorpNo())) {
                if (cdsTranH.getString("DeptCode_").length() != 16
                        && cdsTranH.getString("DeptCode_").length() != 20)
                    throw new DataValidateException("报工部门必须为三级部门或者四级部门！");
                if (!Utils.isEmpty(cdsTranH.getString("TakeDept_"))
                        && cdsTranH.getString("TakeDept_").length() != 16
                        && cdsTranH.getString("TakeDept_").length() != 20)
                    throw new DataValidateException("转至部门必须为三级部门或者四级部门！");
            } else {
                if (cdsTranH.getString("DeptCode_").length() != 16)
                    throw new DataValidateException("报工部门必须为三级部门！");
                if (!Utils.isEmpty(cdsTranH.getString("TakeDept_"))
                        && cdsTranH.getString("TakeDept_").length() != 16)
                    throw new DataValidateException("转至部门必须为三级部门！");
            }
        }
        // 工作流检查
        if ("2".equals(cdsTranH.getString("WorkType_"))) {
            // 判断是否开启工作流
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OP.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                MakeInfo mi = new MakeInfo(this);
                OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
                MysqlQuery cdsPartInfo = new MysqlQuery(this);
                while (cdsTranB.fetch()) {
                    cdsPartInfo.clear();
                    cdsPartInfo.add("select Code_,OverScale_ from %s", "PartInfo");
                    cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), cdsTranB.getString("PartCode_"));
                    cdsPartInfo.openReadonly();
                    double makeNum = mi.getMakeNum(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    BigDecimal mDecimal = new BigDecimal(makeNum);
                    double opFinishNum = finishNum.getOPFinishNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"), cdsTranB.getString("ProcCode_"));
                    BigDecimal opDecimal = new BigDecimal(opFinishNum);
                    //根据超量标准判断是否超过
                    if (opDecimal.compareTo(mDecimal.add(mDecimal.multiply(cdsPartInfo.getBigDecimal("OverScale_")))) > 0) {
                        String flowClass = WorkflowConfig.getFlowClass(this, TBType.OP);
                        WorkflowImpl obj = Application.getBean(this, flowClass);
                        if (!obj.check(cdsTranH.current())) {
                            //通知前端调用工作流程
                            cdsTranH.edit();
                            cdsTranH.setValue("Status_", 2);                    //工作中状态
                            cdsTranH.setValue("UpdateDate_", new Datetime());
                            cdsTranH.setValue("UpdateUser_", getUserCode());
                            cdsTranH.post();
                            dataOut().head().setValue("WorkFlow_", true);
                            return true;
                        }
                    }
                }
            }
        }
        // 扩展插件或者对其它单据进行某些检查
        if (!pluginsList.isEmpty()) {
            for (TAppODToTB_updateStatus1Impl plugin : pluginsList) {
                plugin.updateStatus1_verifyProdayDetail(this, tbNo);
            }
        } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
            checkReject(this, tbNo);
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select OrdNo_,OrdIt_,sum(OutNum_) as OutNum_ from %s", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.add("group by OrdNo_,OrdIt_");
            ds.openReadonly();
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();
            while (ds1.fetch()) {
                if (ds.locate("OrdNo_;OrdIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))) {
                    double outNum = ds.getDouble("OutNum_");
                    if (outNum != ds1.getDouble("Num_"))
                        throw new DataValidateException(String.format("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！", ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                }
            }
        }
        if (StdCommon.CUSTOMER_HengWang(this)) {
            if (cdsTranH.getString("AppUser_").equals(getUserCode()))
                throw new DataValidateException("不允许生效自己登记的报工单！");
        }
        DataValidateException.stopRun("部门代码层次太深，最多只允许6层", cdsTranH.getString("DeptCode_").length() > 30);
        validateProcCode(cdsTranB);
        int workType = cdsTranH.getInt("WorkType_");
        if (workType == 2) {
            if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                checkOrdMKFinish(cdsTranB);
            }
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);    //已确认状态
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0); //未同步
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmPartBarcode");
        //update detail
        Set<String> ordNoList = new HashSet<>();
        Set<String> partList = new HashSet<>();
        Set<String> opNoList = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            // 将报工数量加上报废数量
            cdsTranB.setValue("Num_", cdsTranB.getDouble("OutNum_") + cdsTranB.getDouble("SrcapNum_"));
            cdsTranB.setValue("Amount_", cdsTranB.getDouble("OutNum_") * cdsTranB.getDouble("OriUP_"));
            if (workType == 2) {
                cdsTranB.setValue("ToTF_", true);
            }
            cdsTranB.post();

            ordNoList.add(cdsTranB.getString("OrdNo_"));
            partList.add(cdsTranB.getString("PartCode_"));

            if (isOrderMenu) {
                checkScanBarcode(tbNo, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), cdsTranB.getString("ProcCode_"), cdsTranB.getDouble("OutNum_"));
            }

            // 统计单据金额
            amount += cdsTranB.getDouble("Amount_");

            // 增加部门或者业务组的发料量
            if (!scanQrcode) {
                if (!"".equals(cdsTranH.getString("TakeDept_"))) {
                    UpdateDeptStock upTakeDept = Application.getBean(this, UpdateDeptStock.class);
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upTakeDept.setDeptCode(cdsTranH.getString("TakeDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_"));
                    upTakeDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                    upTakeDept.exec();
                }

                UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(cdsTranH.getString("DeptCode_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_"));
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                upDept.exec();
            }
            if (!"".equals(cdsTranB.getString("OPNo_"))) {
                opNoList.add(cdsTranB.getString("OPNo_"));
                //增加外订的发料量计算
                updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_"));
            }
            //更新制令作业单的状态 
            if (scanQrcode && !Utils.isEmpty(cdsTranB.getString("WPNo_"))) {
                String wpNo = cdsTranB.getString("WPNo_");
                String procCode = cdsTranB.getString("ProcCode_");
                WPProcDetailEntity.ProcStatusEnum procStatus = WPProcDetailEntity.ProcStatusEnum.已报工;
                // check来料报工
                if (workType == 2) {
                    UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                    upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                    upProc.setPartCode(cdsTranB.getString("PartCode_"));
                    upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                    upProc.setOutNum(cdsTranB.getDouble("OutNum_"));
                    upProc.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                    upProc.update();

                    UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                    upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
                    upDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upDept.setOutNum(cdsTranB.getDouble("Num_"));
                    upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                    upDept.exec();
                    procStatus = WPProcDetailEntity.ProcStatusEnum.已完成;
                }
                // 变更制令作业单的状态 
                WPProcDetailEntity.ProcStatusEnum status = procStatus;
                EntityOne.open(this, WPProcDetailEntity.class, new String[]{wpNo, procCode})
                        .update(item -> {
                            item.setStatus_(status);
                            item.setOPNum_(item.getOPNum_() + cdsTranB.getDouble("OutNum_"));
                        });
            }
        }
        updateStatusBA(cdsTranB, partList, ordNoList);
        // 更新外订状态
        updateOPProcess(opNoList);

        cdsTranH.edit();
        cdsTranH.setValue("TAmount_", amount);
        cdsTranH.post();
        // 产生生产入库单
        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        dataRow.setValue("deptCode", cdsTranH.getString("DeptCode_"));
        dataRow.setValue("toFinal", true);
        if (StdCommon.CUSTOMER_HengWang(this)) {
            if ("100500011024".equals(cdsTranH.getString("DeptCode_"))) {
                dataRow.setValue("class1", "配节类");
                appendBA(dataRow, cdsTranB);
            }
            if ("100500011019".equals(cdsTranH.getString("DeptCode_"))) {
                dataRow.setValue("class1", "");
                appendBA(dataRow, cdsTranB);
            }
        }
        if (workType == 2) {
            if (CorpConfig.effectOPValidateBA(this)) {
                validateBA(cdsTranB);
            }
            // 生成AD单据
            String adNo = TAppTranAD.AppendTranAD(this, cdsTranH, cdsTranB);
            // 外协后，生成领料单据
            if ("224023".equals(getCorpNo())) {
                TAppTranAL.AppendTranAL(this, cdsTranH, adNo);
            }
        }
        ((OPFinishNum) Application.getBean(OPFinishNum.class)).flush(this);
        ((ProcDeputeWithNum) Application.getBean(ProcDeputeWithNum.class)).flush(this);
        ((ProcDayWithOrder) Application.getBean(ProcDayWithOrder.class)).flush(this);

        String tempStr = String.format("%s 确认了草稿状态的报工单 %s", this.getSession().getUserName(), tbNo);
        // 记录操作日志
        HistoryLevel.Year1.append(this, tempStr);
        pluginsList.forEach(plugin -> plugin.updateStatus1_afterPost(this, tbNo));
        return true;
    }

    private void checkReject(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select * from %s", "t_proday_detail");
        mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        mq.open();
        mq.first();
        while (mq.fetch()) {
            if ((mq.getInt("Reject_") == 2 || mq.getInt("Reject_") == 3) && Utils.isEmpty(mq.getString("Cause_")))
                throw new DataValidateException("分箱数据维护B等和C等异常原因不能为空");
        }
    }

    private void checkScanBarcode(String tbNo, String ordNo, String ordIt, String procCode, double num) throws DataValidateException {
        if ("".equals(ordNo))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s and ProcCode_='%s' and OPNo_='%s'", getCorpNo(), ordNo, ordIt, procCode, tbNo);
        ds.openReadonly();
        if (ds.eof())
            //如果没有扫码数据则不抛出异常
            return;
        double size = ds.size();
        if (size != num)
            throw new DataValidateException(String.format("订单 %s 序 %s 制程 %s 已扫描数量 %s，报工数量 %s，二者不一致，不允许生效！", ordNo, ordIt, procCode, size, num));
    }

    private void checkOrdMKFinish(MysqlQuery cdsTranB) throws DataException {
        StringBuilder build = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            ds.clear();
            ds.add("select MKFinish_ from %s", "OrdB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
            ds.openReadonly();
            if (ds.eof())
                throw new DataQueryException(String.format("订单 %s-%s 不存在", ordNo, ordIt));
            if (ds.getInt("MKFinish_") != 0) {
                build.append(cdsTranB.getString("It_")).append("，");
            }
        }
        if (!Utils.isEmpty(build.toString()))
            throw new DataValidateException(String.format("序 %s 对应产品已完成或已结案，不允许再报工入库！", build.toString()));
    }

    // 添加生产入库单
    private String appendBA(DataRow dataRow, MysqlQuery cdsTranB) throws ServiceException, DataException {

        String tbNo = dataRow.getString("tbNo");
        String deptCode = dataRow.getString("deptCode");
        String class1 = dataRow.getString("class1");
        boolean toFinal = dataRow.getBoolean("toFinal");

        CreateBAByOP obj = new CreateBAByOP();
        obj.init(this);
        obj.setOpNo(tbNo);
        obj.setDeptCode(deptCode);
        obj.setClass1(class1);
        obj.setDsOP(cdsTranB);
        obj.setToFinal(toFinal);
        obj.setProcCode(dataIn().head().getString("ProcCode_"));

        if ("224023".equals(getCorpNo())) {
            obj.setTbDate(dataRow.getFastDate("tbDate"));
            obj.createBA_224023();
        } else {
            obj.createBA();
        }
        return obj.getBaNo();
    }

    // 冲销已生效的生产入库单
    private void deleteBA(String tbNo) throws ServiceException, DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        ds.add("where CorpNo_='%s' and TB_='BA' and ManageNo_='%s' and Final_=1", getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            String baNo = ds.getString("TBNo_");
            TAppTranBA.cancelTranBA(this, baNo);
        }
    }
}
