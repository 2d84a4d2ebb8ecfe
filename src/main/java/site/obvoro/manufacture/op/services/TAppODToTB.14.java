package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.manufacture.ad.services.TAppTranAD;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.al.TAppTranAL;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {
    public interface TAppODToTB_updateStatus0Impl extends PluginsImpl {
        void updateStatus0_verifyProdayDetail(IHandle handle, MysqlQuery cdsTranH) throws Exception;
    }

    /**
     * Reverses an effective report: it checks permission and status, clears the effective flags,
     * takes back stock and completion quantities, then refreshes the derived totals. It returns
     * true or throws.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        List<TAppODToTB_updateStatus0Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppODToTB_updateStatus0Impl.class);
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun("您没有报工单撤销权限，不允许撤销！", !ps.isCancel());
        double amount = 0;
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // Status 0 means the report has already been cancelled and -1 means it has been voided;
        // only other statuses go on to be cancelled.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(
                    "此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        boolean syncErp = EnableSyncERP.isOn(this);
        // Any request carrying SyncERPToVine skips the ERP lock check, whatever the corp option
        // says.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            if (cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException("此报工单对应ERP中完工入库单此已抛转结账单，不允许撤销！");
            }
        }

        // When plugins are registered, they replace the built-in lot-number outbound check instead
        // of running alongside it.
        if (!pluginsList.isEmpty()) {
            for (TAppODToTB_updateStatus0Impl plugin : pluginsList) {
                plugin.updateStatus0_verifyProdayDetail(this, cdsTranH);
            }
        } else {
            if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                MysqlQuery query = new MysqlQuery(this);
                query.add("select sum(l.OutNum_) as OutNum_ from %s pd", "t_proday_detail");
                query.add("left join %s l on l.CorpNo_=pd.CorpNo_ and l.PartCode_=pd.PartCode_ and l.LotNo_=pd.LotNo_", "t_lotno_total");
                query.add("where pd.CorpNo_='%s' and pd.TBNo_='%s'", escapeText(this.getCorpNo()),
                        escapeText(cdsTranH.getString("TBNo_")));
                query.openReadonly();
                // A null sum, meaning no lot rows were found, reads as 0 and does not block the
                // cancel.
                if (!query.eof() && query.getDouble("OutNum_") > 0) {
                    throw new DataQueryException("分箱数据维护，存在已出库扫描的批号明细，不允许撤销！");
                }
            }

        }

        // The head is posted as cancelled before the detail loop runs, so any exception thrown
        // inside the loop leaves the head already changed unless the caller rolls back.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false); // 让报工单处于“未生效”
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        int workType = cdsTranH.getInt("WorkType_");
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        Set<String> opNoList = new HashSet<>();
        // 取消库存
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false); // 让报工单处于“未生效”
            // For work type 2, ToTF_ is cleared on every detail line before the line 131 check
            // reads it, so that check can only reject lines of other work types.
            if (cdsTranH.getInt("WorkType_") == 2) {
                cdsTranB.setValue("ToTF_", false);
            }
            cdsTranB.post();
            // The amount is summed from the detail lines, but the method never reads the total
            // afterwards.
            amount += cdsTranB.getDouble("Amount_");
            // When QR scanning is on, department stock is reversed only in the work-order branch
            // below and only for work type 2; the general reversal here runs only when scanning is
            // off.
            if (!scanQrcode) {
                // 领料数量
                if (!"".equals(cdsTranH.getString("TakeDept_"))) {
                    UpdateDeptStock upTakeDept = Application.getBean(this, UpdateDeptStock.class);
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upTakeDept.setDeptCode(cdsTranH.getString("TakeDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    // Quantities are negated so that the same stock updater that posted the report
                    // takes it back out; for example OutNum_ 5 is passed as -5.
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                    upTakeDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                    upTakeDept.exec();
                }
                // 完成数量
                UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(cdsTranH.getString("DeptCode_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_") * -1);
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                upDept.exec();
            }
            if (!"".equals(cdsTranB.getString("OPNo_"))) {//处理生产单完工数据
                // Production order numbers are gathered into a set, so an order that appears on
                // several lines is reprocessed only once by updateOPProcess.
                opNoList.add(cdsTranB.getString("OPNo_"));
                updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_") * -1);
            }
            //处理工作单完工数据
            if (scanQrcode && !Utils.isEmpty(cdsTranB.getString("WPNo_"))) {
                if (cdsTranB.getBoolean("ToTF_")) {
                    throw new DataValidateException(String.format("序 %s 已接收生成移转单，不允许撤销！", cdsTranB.getInt("It_")));
                }
                String procCode = cdsTranB.getString("ProcCode_");
                String wpNo = cdsTranB.getString("WPNo_");
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select TBNo_ from %s", "TranC2B");
                ds.add("where CorpNo_='%s' and WKNo_='%s' and ProcCode_='%s' and Final_=1", escapeText(getCorpNo()),
                        escapeText(wpNo), escapeText(procCode));
                ds.openReadonly();
                //判断是否需要改为已领料状态
                WPProcDetailEntity.ProcStatusEnum status = ds.eof() ? WPProcDetailEntity.ProcStatusEnum.已派工 : WPProcDetailEntity.ProcStatusEnum.已领料;
                //修改
                EntityOne.open(this, WPProcDetailEntity.class, new String[]{wpNo, procCode})
                        .update(item -> {
                            item.setStatus_(status);
                            // OutNum_ is read inside the lambda, so the detail cursor must still
                            // be on the current line when update runs.
                            item.setOPNum_(item.getOPNum_() - cdsTranB.getDouble("OutNum_"));
                        });

                if (cdsTranH.getInt("WorkType_") == 2) {
                    UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                    upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                    upProc.setPartCode(cdsTranB.getString("PartCode_"));
                    upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                    upProc.setOutNum(cdsTranB.getDouble("OutNum_") * -1);
                    upProc.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                    upProc.update();

                    UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                    upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    // Only the first 12 characters of the head's department code are used for the
                    // department stock reversal here, while the process stock above uses the full
                    // code; a code shorter than 12 characters throws here.
                    upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
                    upDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upDept.setOutNum(cdsTranB.getDouble("Num_") * -1);
                    upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                    upDept.exec();
                }
            }
        }
        updateOPProcess(opNoList);

        // These two department codes are handled the same way, and both only for this customer.
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011024".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011019".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        if (workType == 2) {
            if ("224023".equals(getCorpNo())) {
                TAppTranAL.DeleteAL(this, tbNo);
            }
            TAppTranAD.DeleteAD(this, tbNo);
        }
        // The flushes run after every detail line has been changed, so the totals they produce
        // reflect the whole cancellation.
        Application.getBean(OPFinishNum.class).flush(this);//生产单完工
        Application.getBean(ProcDeputeWithNum.class).flush(this);//工作单完工
        Application.getBean(ProcDayWithOrder.class).flush(this);//日生产完成量
        String tempStr = String.format("%s 撤消了已生效的报工单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Backslashes are doubled and single quotes are doubled so values fit inside the quoted SQL
     * literals; null becomes an empty string, which makes the query match an empty key.
     */
    private static String escapeText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
