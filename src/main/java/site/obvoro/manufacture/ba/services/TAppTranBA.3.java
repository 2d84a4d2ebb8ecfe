package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.manufacture.ml.services.UpdateMakeList;
import site.obvoro.manufacture.op.services.UpdateDeptStock;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BA;
import site.obvoro.stock.lotNo.SvrLotNo;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "张明", name = "张明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

    public interface TAppTranBA_UpdateStatus1Impl extends PluginsImpl {
        // 启用流程时，生效前对单身进行附件校验
        void UpdateStatus1_attachValidate(IHandle handle, MysqlQuery tranB) throws DataException;
    }

    // 生效
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {

        // 生效验证权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料单生效权限，不允许生效！", !ps.isFinish());

        List<TAppTranBA_UpdateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppTranBA_UpdateStatus1Impl.class);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        TWHControl whs = TWHControl.getWHControl(this);
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())){
            throw new DataValidateException(
                    String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }
        if (Utils.isEmpty(cdsTranH.getString("DeptCode_"))){
            throw new DataValidateException("部门不允许为空，请选择领料部门！");
        }
        boolean isDepute = isDepute(cdsTranH.getString("DeptCode_"));
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        if (!isDepute) {
            if ("224023".equals(getCorpNo()) || "231185".equals(this.getCorpNo())){
                // 这些公司允许部门为四级或者末级
                String deptCode = cdsTranH.getString("DeptCode_");
                boolean hasSubDept = deptCode.length() != 16 && deptCode.length() != 20;
                if (hasSubDept){
                    // 查询部门是否有子部门
                    SqlWhere where = SqlWhere.create(this, DeptEntity.class);
                    SqlText sqlText = where.eq("CorpNo_", getCorpNo()).eq("Disable_", 0).build();
                    sqlText.add("and Code_ like '%s____'", deptCode);
                    hasSubDept = EntityQuery.findMany(this, DeptEntity.class, sqlText).size() > 0;
                }
                if (scanQrCode && hasSubDept){
                    throw new DataQueryException("领料部门必须为三级部门或者四级部门或者末级部门！");
                }
            } else {
                if (scanQrCode && cdsTranH.getString("DeptCode_").length() != 16){
                    throw new DataValidateException("领料部门必须为三级部门！");
                }
            }
        }
        if (!TBType.BA.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException("当前单据对应单别不是领料单，不允许生效，请重新进入此单据！");
        // 是否存在启用中的流程
        boolean WorkFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.BA.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        if (WorkFlowEnabled){
            // 看当前单据是否带有附件，用插件方式提供
            for(TAppTranBA_UpdateStatus1Impl plugin : pluginsList){
                plugin.UpdateStatus1_attachValidate(this,cdsTranB);
            }
            WorkflowImpl obj = null;
            // 查询配置的流程
            String FlowClass=WorkflowConfig.getFlowClass(this,TBType.BA);
            obj=(WorkflowImpl) Application.getBean(this, FlowClass);
            //调用接口判定
            if (!obj.check(cdsTranH.current())){
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);  //待审核
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }
        writeBackProductCode(cdsTranB,tbNo);

        // 检查单据所在月份是否已经结账
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");

        // 管理编号为OP单时，回写单号到其备注中
        String manageNo = cdsTranH.getString("ManageNo_");
        if (!Utils.isEmpty(manageNo) && manageNo.startsWith(TBType.OP.name())){
            writeBackTBNoToOPRemark(manageNo,tbNo);
        }
        cdsTranH.edit();
        if (UpdateTBDateToEffectiveDate.isOn(this))
            cdsTranH.setValue("TBDate_", new FastDate());
        if (whs.equals(TWHControl.whcNone))
            cdsTranH.setValue("WHCode_", "仓库");
        cdsTranH.post();
        // 检验单身数据
        if (cdsTranB.eof())
            throw new DataQueryException(String.format("%s单身记录为空，不允许确认单据！", tbNo));
        // 检查仓别
        String WHCode = cdsTranH.getString("WHCode_");
        if ("".equals(WHCode))
            throw new DataValidateException("仓别不允许为空");
        double fOriAmount = 0;
        // 合计--出库
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook().setUpdateLastDate(true));
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
        // 出库明细
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BA bean = (LotNo_BA) Application.getBean(this, LotNo_BA.class);
        Map<String,Double> items = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (cdsTranB.getDouble("Num_") < 0){
                throw new DataValidateException("领料数量不允许为负数，退料请做生产领料退回单！");
            }
            cdsTranB.edit();
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", WHCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("仓别不允许为空");
                    break;
            }
            double costUP = GetCostUP(cdsTranB.getString("PartCode_"));
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", costUP);
            cdsTranB.setValue("OriUP_", costUP);
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();

            // 进行仓库权限检查
            CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BA");

            fOriAmount = fOriAmount + cdsTranB.getDouble("OriAmount_");
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            //更新库存--总库存--出库
            StockData stockData = (StockData) um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);
            //更新库存-台帐
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            //更新临时库存--已领数量
            MrpNumStockData data1 = (MrpNumStockData) um.add(new MrpNumStockData());
            data1.setDate(cdsTranH.getFastDate("TBDate_"));
            data1.setPartCode(cdsTranB.getString("PartCode_"));
            data1.setCwCode(cdsTranB.getString("CWCode_"));
            data1.setPickNum(num);
            data1.setPlanNum(num);
            // 更新领料情况表（mrpb）
            if (cdsTranB.getString("OrdNo_") != null && !"".equals(cdsTranB.getString("OrdNo_"))) {
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                // 根据控制参数更新制令单领料情况表--已领料数量按总需求或者父件取数取值
                if (enableMakelistbByIt){
                    uml.update(cdsTranB.getInt("OrdIt_"),cdsTranB.getString("PartCode_"),cdsTranB.getDouble("Num_"));
                } else {
                    uml.update(cdsTranB.getString("PartCode_"),cdsTranB.getDouble("Num_"));
                }
            }
            // 更新部门在制品库存
            // 如果填写商品号，则需要更新部门库存--生产领料更新入库
            if (!"".equals(cdsTranB.getString("ProductCode_"))){
                UpdateDeptStock upDept =  (UpdateDeptStock) Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(scanQrCode && cdsTranH.getString("DeptCode_").length() > 12 ? cdsTranH.getString("DeptCode_").substring(0, 12) : cdsTranH.getString("DeptCode_"));
                upDept.setPartCode(cdsTranB.getString("ProductCode_"));
                upDept.setInNum(cdsTranB.getDouble("MakeNum_"));
                upDept.exec();
            }

            // 更新工序在制品表
            if (scanQrCode && !"".equals(cdsTranB.getString("ProductCode_")) && !"".equals(cdsTranB.getString("ProcCode_"))){
                UpdateProcStock upProc =  (UpdateProcStock) Application.getBean(this, UpdateProcStock.class);
                upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                upProc.setPartCode( cdsTranB.getString("ProductCode_"));
                upProc.setInNum(cdsTranB.getDouble("MakeNum_"));
                upProc.update();
            }
            // 添加批号记账
            if (bean.isUseLotNo(this,cdsTranB.getString("PartCode_"))){
                String lotNo = cdsTranB.getString("LotNo_");
                if (Utils.isEmpty(lotNo)){
                    throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                }
                if (lotNo.contains("`")){   //因为复制后lotNo为'XXX-1`' ,使用``分开
                    String[] arr = lotNo.split("`");
                    lotNo=arr[0];   //获取前面部分
                }
                // 先查有没有这个商品这个单号的批次明细
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this,
                        LotNoDetailEntity.class,
                        where -> where.eq("PartCode_", cdsTranB.getString("PartCode_"))
                                .eq("TBNo_", tbNo));
                if (entityMany.isEmpty()){
                    DataSet data = SvrLotNo.searchSrcNo(this,cdsTranB.current());
                    double total = cdsTranB.getDouble("Num_");
                    while (data.fetch()){
                        if (data.getDouble("Num_") >= total){
                            // 如果当前这笔数量大于领料数量，则直接支付
                            bean.save(tbNo,lotNo,cdsTranH.getFastDate("TBDate_"),cdsTranB.getString("PartCode_"),total,cdsTranB.getString("CWCode_"),data.getString("TBNo_"));
                            break;
                        }else {
                            // 如果当前批次记录小于领料数量，则表示要全部领完并且进行下一批次的领料
                            bean.save(tbNo,lotNo,cdsTranH.getFastDate("TBDate_"),cdsTranB.getString("PartCode_"), data.getDouble("Num_"),cdsTranB.getString("CWCode_"),data.getString("TBNo_"));
                            total = Utils.roundTo(total - data.getDouble("Num_"),-4);
                        }
                    }
                }
                // 如果当前商品在集合里面 则进行合计，如果不存在则先添加
                if (items.containsKey(cdsTranB.getString("PartCode_"))){
                    items.put(cdsTranB.getString("PartCode_"), (items.get(cdsTranB.getString("PartCode_"))) + cdsTranB.getDouble("Num_"));
                }else {
                    items.put(cdsTranB.getString("PartCode_"),cdsTranB.getDouble("Num_"));
                }
            }
        }
        // 如果当前单据启用了批号检查是否已经领足了
        for (String partCode : items.keySet()){
            // 判断领料是否多了
            if (bean.checkLotNo(this,tbNo, partCode, items.get(partCode))){
               // 更新检查标识
                bean.updateNum_Status(tbNo,partCode,1);
            }
        }
        //执行批量更新
        um.execute();

        SumRecord sum = new SumRecord(cdsTranB);
        sum.addField("Num_");
        sum.run();
        // 更新当前单据情况
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TNum_", sum.getDouble("Num_"));
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        UpdateAmount(cdsTranH.getString("DeptCode_"), fOriAmount);
        cdsTranH.post();
        // 生产领料单确认
        // 传送到ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(),"TranBA", ds);

        //是否需要重新计算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("生产领料单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 确认了草稿状态的生产领料单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }
    private boolean isDepute(String deptCode) throws DataQueryException {
        // 判断当前部门是否为代工部门
        DeptEntity dept = EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(()->new DataQueryException(String.format("部门代码%s不存在", deptCode)))
                .get();
        return dept.getDepute_();
    }
    private void writeBackTBNoToOPRemark(String manageNo, String tbNo) {
        // 回写生产领料单号到工单备注字段，并以逗号分开
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), manageNo);
        ds.open();
        if (ds.eof()){
            return;
        }
        ds.edit();
        if (Utils.isEmpty(ds.getString("Remark_"))){
            ds.setValue("Remark_",tbNo);
        }else {
            ds.setValue("Remark_",ds.getString("Remark_")+","+tbNo);
        }
        ds.post();
    }
    private void writeBackProductCode(MysqlQuery cdsTranB, String tbNo) throws DataQueryException {
        // 回写商品编号
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select OrdNo_,OrdIt_ from %s", "TranC2B");
        ds.add("where CorpNo_='%s' and TBNo_='%s'",this.getCorpNo(),tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();
        ds.first();
        while (ds.fetch()){
            process(cdsTranB, ds.getString("OrdNo_"), ds.getString("OrdIt_"));
        }
    }
}
