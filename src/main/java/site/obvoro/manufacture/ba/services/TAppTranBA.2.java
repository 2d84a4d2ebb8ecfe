package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.manufacture.ml.services.UpdateMakeList;
import site.obvoro.manufacture.op.services.UpdateDeptStock;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BA;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "张明", name = "张明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料单撤销权限，不允许撤销！", !ps.isCancel());

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        ITransferAcc accBean = ITransferAcc.getBean(TBType.BA);
        if (accBean != null) {
            if (accBean.isToAccAP(this, tbNo)) {
                throw new DataValidateException("此单已抛转至财务不允许撤销！");
            }
        }

        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if(u8.isPresent()){
            u8.get().isSyncToU8(this, tbNo, List.of("materialout"));
        }


        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException("不可以重复撤消单据！");
        else if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        if (!TBType.BA.name().equals(cdsTranH.getString("TB_")))
            throw new DataValidateException("当前单据对应单别不是领料单，不允许撤销，请重新进入此单据！");

        //检查此领料单是否由报工单自动生成
        if (!"".equals(cdsTranH.getString("ManageNo_"))) {
            String msg = String.format("此单据由报工单自动生成，不允许直接撤销领料单，如有需要请撤销对应的报工单 %s ", cdsTranH.getString("ManageNo_"));
            //如果存在对应的报工单，提示不允许撤销
            DataValidateException.stopRun(msg, this.existsOPToBA(cdsTranH.getString("ManageNo_")));
        }
        //启用工作流时，撤销时同步更新流程状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.BA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled){
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        // 处理序列号
        LotNo_BA bean = Application.getBean(this, LotNo_BA.class);
        Set<String> items = new HashSet<>();

        // 校验工单
        boolean validateOP = CorpConfig.cancelBAValidateOP(this);

        //计划工单：根据行号更新备料欠数
        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            //处理序列号
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                items.add(cdsTranB.getString("PartCode_"));
            }
            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");

            //产品库存表 -1
            StockData stockData = (StockData) um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setOutNum(num * -1).setOutAmount((num - spareNum) * oriUP * -1);

            stockLog.append(this, cdsTranH.getString("TBNo_"),
                    cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"),
                    cdsTranB.getString("CWCode_"), num, 0);

            // 需备料件备料欠数
            MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_"));
            data.setPlanNum(cdsTranB.getDouble("Num_"));

            if (!"".equals(cdsTranB.getString("OrdNo_"))) {
                // 回写计划工单备领料欠数
                UpdateMakeList uml = new UpdateMakeList(this);
                uml.setOrdNo(cdsTranB.getString("OrdNo_"));
                if(enableMakelistbByIt){
                    uml.update(cdsTranB.getInt("OrdIt_"), cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                }else{
                    uml.update(cdsTranB.getString("PartCode_"), -cdsTranB.getDouble("Num_"));
                }
                //校验工单
                if(validateOP){
                    this.validateOP(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"));
                }
            }

            // 如果是自动合领单则需更新生产部门的在制库存
            if (!"".equals(cdsTranB.getString("ProductCode_"))) {
                UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(!scanQrCode ? cdsTranH.getString("DeptCode_")
                        : cdsTranH.getString("DeptCode_").substring(0, 12));
                upDept.setPartCode(cdsTranB.getString("ProductCode_"));
                upDept.setInNum(cdsTranB.getDouble("MakeNum_") * -1);
                upDept.exec();
            }

            // 如果是启用二维码工单，需更新工序在制库存
            if (scanQrCode && !"".equals(cdsTranB.getString("ProductCode_"))
                    && !"".equals(cdsTranB.getString("ProcCode_"))) {
                UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                upProc.setPartCode(cdsTranB.getString("ProductCode_"));
                upProc.setInNum(cdsTranB.getDouble("MakeNum_") * -1);
                upProc.update();
            }
        }
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        UpdateAmount(cdsTranH.getString("DeptCode_"), -1 * cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        //同步至ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBA", ds);

        // 执行更新库存
        um.execute();

        // 跨月撤销时异步回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.
                    dataIn().head().
                    setValue("TBNo_", tbNo);
            svr.setSubject("生产领料单跨月撤销库存回算" + tbNo);
            svr.exec();
        }
        String tempStr = String.format("%s 撤消了已生效的生产领料单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    // 单据是否存在已生效的报工单，只处理单号前缀为OP
    public boolean existsOPToBA(String tbNo) {
        // 如果单号不是报工单，则不检查
        if (!tbNo.startsWith("OP")) {
            return false;
        }

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "ProDayH", getCorpNo(), tbNo);
        cdsTmp.open();
        return !cdsTmp.eof();
    }


    /**
     * 校验报工单，如果存在已生效的最终制程报工单时，不允许撤销领料单
     *
     * @param ordNo 工单号
     * @param ordIt 工单行号
     * @throws DataQueryException 抛出异常
     */
    private void validateOP(String ordNo, int ordIt) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select * from %s b", "ProDayB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.WorkType_=2", "ProDayH");
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.Final_=1", getCorpNo(), ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            throw new DataQueryException(String.format("订单 %s 序 %s 已存在最终制程报工单，不允许撤销！", ordNo, ordIt));
        }
    }
}
