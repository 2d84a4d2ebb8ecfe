/*
 * Saves edits to an existing pick document whose header row is in TranC2H and whose line rows are
 * in TranC2B, all inside one transaction. execute() checks the input header, rejects confirmed
 * documents, overwrites the header, then compares the stored lines with the input lines: every
 * stored line queues a stock reversal, lines still present queue their new quantities, lines
 * absent from the input are deleted, and new lines queue additions. saveBody then edits or appends
 * the rows, and the queued stock changes are applied before commit. setSession must run before
 * execute, because it caches the company, the user and the warehouse-control mode that both save
 * helpers read.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;

@Component
@Scope("prototype")
public class TAppTranBA_modify implements IService, IHandle {
    /**
     * Session injected by the container; the cached fields below are derived from it in
     * setSession.
     */
    private ISession session;
    // 快取 corpNo
    private String corpNo;
    private String userCode;
    // 仓库控制模式
    private TWHControl whs;
    // 快取表头资料
    private DataRow headIn;
    // 快取表单资料
    private DataSet dataIn;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;

        // These three lookups run once per session, so saveHead, saveBody and the warehouse
        // choices in execute all read the same company, user and control mode.
        this.corpNo = this.getCorpNo();
        this.userCode = this.getUserCode();
        this.whs = TWHControl.getWHControl(this);
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Keeps the request on the instance so saveHead and saveBody can read headIn and the
        // current input row without extra parameters.
        this.dataIn = dataIn;
        headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_").trim();

        // 只允许月结收款
        DataValidateException.stopRun("收款方式错误，系统只支持月结收款方式！", headIn.getInt("PayType_") != 1);
        // The department code must resolve to a DeptEntity through EntityQuery.findOne, otherwise
        // the save stops before any query runs.
        DataValidateException.stopRun("部门名称不存在，请检查您的输入或退出系统再试一次！", !existsDeptCode(headIn.getString("DeptCode_")));
        DataValidateException.stopRun("领料单号不允许为空", tbNo, "");
        // An input header flagged Final_ is refused outright, before the stored document is even
        // read.
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));
        DataValidateException.stopRun(String.format("领料单号 %s 不允许为空！", tbNo), tbNo, "");

        try (Transaction tx = new Transaction(this)) {
            // 判断本次传入之领料单号是否存在该表
            MysqlQuery cdsTranH = new MysqlQuery(this);
            // Backslashes and single quotes in the number are doubled before it is formatted into
            // the SQL text.
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranC2H", corpNo,
                    tbNo.replace("\\", "\\\\").replace("'", "''"));
            cdsTranH.open();
            // An empty result means the number does not exist for this company, so nothing is
            // edited.
            DataValidateException.stopRun(String.format("传入之领料单号 %s 不存在！", tbNo), cdsTranH.eof());

            // 不允许修改已确认的单！
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", cdsTranH.getInt("Status_"), 1);

            // 开始修改领料单表头资料
            cdsTranH.edit();
            // The header is overwritten before the lines are processed, so the warehouse and date
            // read below already reflect this request.
            saveHead(cdsTranH, tbNo);
            cdsTranH.post();

            // 仓别处理
            String WHCode = cdsTranH.getString("WHCode_");
            // The saved header warehouse is the fallback location for every line when lines do not
            // carry their own warehouse.
            DataValidateException.stopRun("仓别不允许为空", WHCode, "");

            // 开始处理领料单单身
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", corpNo,
                    tbNo.replace("\\", "\\\\").replace("'", "''"));
            cdsTranB.open();

            // 开始更新库存数量
            UpdateManager um = new UpdateManager(this);
            // Stock postings go to the month of the saved document date; a document moved to
            // another month posts there.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            // The detail book checks warehouse access only when CorpConfig enables it for this
            // company.
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // 回滚库存
            cdsTranB.first();
            // First pass over stored lines: each one gets a negative pick entry that cancels its
            // earlier posting, so changes are made as reverse-then-reapply rather than as
            // differences.
            while (cdsTranB.fetch()) {
                MrpNumStockData oldData = um.add(new MrpNumStockData());
                oldData.setDate(cdsTranH.getFastDate("TBDate_"));
                oldData.setCwCode(cdsTranB.getString("CWCode_"));
                oldData.setPartCode(cdsTranB.getString("PartCode_"));
                oldData.setPickNum(cdsTranB.getDouble("Num_") * -1);

                // Plan quantity is reversed only for lines with no order number, matching the rule
                // used when the new quantities are queued.
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                    oldData.setPlanNum(cdsTranB.getDouble("Num_") * -1);
                }

                // 找到后才编辑，否则删除
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    MrpNumStockData newData = um.add(new MrpNumStockData());
                    newData.setDate(cdsTranH.getFastDate("TBDate_"));
                    // With line-level warehouse control the line's own CWCode_ is used, otherwise
                    // the header warehouse; the same rule is applied in the additions loop and in
                    // saveBody.
                    newData.setCwCode(whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : WHCode);
                    newData.setPartCode(dataIn.getString("PartCode_"));
                    newData.setPickNum(dataIn.getDouble("Num_"));

                    // An input line that omits OrdNo_ keeps the stored order number, the same way
                    // saveBody leaves OrdNo_ untouched when it is absent.
                    String newOrdNo = dataIn.current().hasValue("OrdNo_") ? dataIn.getString("OrdNo_")
                            : cdsTranB.getString("OrdNo_");
                    if (newOrdNo == null || "".equals(newOrdNo)) {
                        newData.setPlanNum(dataIn.getDouble("Num_"));
                    }
                } else {
                    // A stored line that the input no longer contains is removed; its stock was
                    // already reversed above.
                    cdsTranB.delete();
                }
            }

            dataIn.first();
            while (dataIn.fetch()) {
                // Second pass over input lines: lines already matched to stored rows were queued
                // in the first pass and are skipped here.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    continue;
                }

                MrpNumStockData addData = um.add(new MrpNumStockData());
                addData.setDate(cdsTranH.getFastDate("TBDate_"));
                addData.setPartCode(dataIn.getString("PartCode_"));
                addData.setCwCode(whs == TWHControl.whcBody ? dataIn.getString("CWCode_").trim() : WHCode);
                addData.setPickNum(dataIn.getDouble("Num_"));

                if (dataIn.getString("OrdNo_") == null || "".equals(dataIn.getString("OrdNo_"))) {
                    addData.setPlanNum(dataIn.getDouble("Num_"));
                }
            }
            // Only for the one company code shown is the 500-line limit skipped; the check throws
            // before tx.commit(), so nothing is committed.
            if (!"214021".equals(this.getCorpNo())) {
                DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            }

            // 处理领料单单身
            dataIn.first();
            while (dataIn.fetch()) {
                // 判断领料单单身中是否有本条资料
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                }

                saveBody(cdsTranB, tbNo, WHCode);

                cdsTranB.post();
            }

            // 更新库存
            um.execute();

            // Copies the saved header into the result's head so the caller gets the header and the
            // lines in one DataSet.
            cdsTranB.head().copyValues(cdsTranH.current());
            tx.commit();
            return cdsTranB.setState(1).disableStorage();
        }
    }

    private boolean existsDeptCode(String deptCode) {
        return EntityQuery.findOne(this, DeptEntity.class, deptCode).isPresent();
    }

    /**
     * Copies the editable header fields from the request, then sets the keys and the audit fields
     * from the session.
     */
    private void saveHead(MysqlQuery cdsTranH, String TBNo) {
        cdsTranH.copyRecord(headIn, new String[]{"ID_", "TBDate_", "SalesCode_", "ManageNo_", "DeptCode_", "Remark_", "Status_", "Currency_", "ExRate_", "TOriAmount_", "Final_", "Tax_", "PayType_", "CashAmount_", "OrdNo_"});
        cdsTranH.setValue("CorpNo_", corpNo);
        // The document type is the first two characters of the number, e.g. a number starting with
        // BA gives TB_ = BA.
        cdsTranH.setValue("TB_", Utils.copy(TBNo, 1, 2));
        cdsTranH.setValue("TBNo_", TBNo);
        if (headIn.exists("WHCode_")) {
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
        }

        // 未启用仓库控制时，表头使用固定仓别
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", "仓库");
        }

        cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
        cdsTranH.setValue("ItemCode_", headIn.getString("ItemCode_"));
        cdsTranH.setValue("UpdateUser_", userCode);
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // A fresh GUID is stored on every save.
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * Writes the current input line into the current row of cdsTranB, which the caller has already
     * put into edit or append state.
     */
    private void saveBody(MysqlQuery cdsTranB, String TBNo, String WHCode) throws DataValidateException {
        cdsTranB.setValue("CorpNo_", corpNo);
        cdsTranB.setValue("TBNo_", TBNo);
        cdsTranB.copyRecord(dataIn.current(), new String[]{"It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "CostUP_", "OriUP_", "OriAmount_", "CurStock_", "Remark_", "Final_"});
        // The optional fields below overwrite the row only when the input carries a value, so on
        // edit an omitted field keeps its stored value.
        if (dataIn.current().hasValue("LotNo_")) {
            cdsTranB.setValue("LotNo_", dataIn.getString("LotNo_"));
        }
        if (dataIn.current().hasValue("OrdNo_")) {
            cdsTranB.setValue("OrdNo_", dataIn.getString("OrdNo_"));
        }
        if (dataIn.current().hasValue("OrdIt_")) {
            cdsTranB.setValue("OrdIt_", dataIn.getInt("OrdIt_"));
        }
        if (dataIn.current().hasValue("AxleNum_")) {
            cdsTranB.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
        }
        if (dataIn.current().hasValue("SingleWeight_")) {
            cdsTranB.setValue("SingleWeight_", dataIn.getDouble("SingleWeight_"));
        }
        if (dataIn.current().hasValue("SingleLength_")) {
            cdsTranB.setValue("SingleLength_", dataIn.getInt("SingleLength_"));
        }
        if (dataIn.current().hasValue("WKNo_")) {
            cdsTranB.setValue("WKNo_", dataIn.getString("WKNo_"));
        }
        // A zero Rate1_ falls back to a rate of 1 with Num1_ equal to Num_, e.g. Rate1_ 0 and Num_
        // 12 store Rate1_ 1.0 and Num1_ 12.
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }

        // 若系统启用单身仓别，则以单身资料优先，否则以表头仓别优先
        String tmp = (whs == TWHControl.whcBody) ? dataIn.getString("CWCode_").trim() : WHCode;
        // The resolved warehouse must not be empty whichever mode picked it.
        DataValidateException.stopRun("单身仓别不允许为空", tmp, "");

        // 仓别变更时重新取得当前库存
        if (!cdsTranB.getString("CWCode_").equals(tmp)) {
            String partCode = cdsTranB.getString("PartCode_");
            double stockNum = 0;

            if (EnableWHManage.isOn(this)) {
                // 若启用仓库控制
                stockNum = GetStockDetail.getStockNum(this, partCode, tmp);
            } else {
                // 若未启用仓库控制
                stockNum = GetStockTotal.getStockNum(this, corpNo, partCode);
            }

            cdsTranB.setValue("CurStock_", stockNum);
            cdsTranB.setValue("CWCode_", tmp);
        }
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }
}
