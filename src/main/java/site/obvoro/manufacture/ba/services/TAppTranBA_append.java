/*
 * Creates a new draft material bill from a client head and body: it checks the head, generates a
 * fresh bill number, inserts one TranC2H header and one TranC2B row per input row, and queues a
 * positive pick quantity per row in an UpdateManager. setSession caches company, user and
 * warehouse-control mode, and execute stores the input in fields that saveHead and saveBody read,
 * so those helpers only work during execute. All writes share one transaction committed at the
 * end, and the saved body is returned with the header copied into its head.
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

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;

@Component
@Scope("prototype")
public class TAppTranBA_append implements IService, IHandle {

    private ISession session;
    private String corpNo;
    private String userCode;
    /**
     * Warehouse-control mode: whcNone forces a fixed header warehouse, and whcBody takes each
     * line's own CWCode_.
     */
    private TWHControl whs;
    /**
     * Set at the start of execute and read by saveHead and saveBody.
     */
    private DataRow headIn;
    private DataSet dataIn;

    @Override
    public ISession getSession() {
        return this.session;
    }

    /**
     * Must run before execute because the company, user and warehouse mode are read here only
     * once.
     */
    public void setSession(ISession session) {
        this.session = session;
        this.corpNo = this.getCorpNo();
        this.userCode = this.getUserCode();
        this.whs = TWHControl.getWHControl(this);
    }

    /**
     * The head must not be Final_, must use PayType_ 1, must leave TBNo_ blank and must name an
     * existing department; these checks run before the transaction opens.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        this.dataIn = dataIn;
        this.headIn = this.dataIn.head();
        String tbNo = this.headIn.getString("TBNo_").trim();
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", this.headIn.getBoolean("Final_"));
        DataValidateException.stopRun("收款方式错误，系统只支持月结收款方式！",
                this.headIn.getInt("PayType_") != 1);
        // Any non-empty TBNo_ is refused; the number is always generated below.
        DataValidateException.stopRun("领料单号暂不支持自定义！", !"".equals(tbNo));
        DataValidateException.stopRun("部门名称不存在，请检查您的输入或退出系统再试一次！",
                !this.existsDeptCode(this.headIn.getString("DeptCode_")));
        try (Transaction tx = new Transaction(this)) {
            // With no belonging company code the number is built from the bill type alone,
            // otherwise also from that code.
            String corpCode = ObvoroCommon.getBelongCorpCode(this);
            if ("".equals(corpCode))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.BA);
            else
                tbNo = BuildTBNo.CreateOfTB(this, TBType.BA, corpCode);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranC2H", this.corpNo, tbNo);
            cdsTranH.open();
            // A generated number that already exists in TranC2H stops the request instead of
            // overwriting it.
            DataValidateException.stopRun(String.format("生成的领料单号 %s 已经存在！", tbNo), !cdsTranH.eof());
            cdsTranH.append();
            cdsTranH.setValue("CostCorpNo_", corpCode);
            cdsTranH.setValue("AppUser_",
                    this.headIn.hasValue("AppUser_") ? this.headIn.getString("AppUser_")
                            : this.userCode);
            cdsTranH.setValue("AppDate_", new Datetime());
            // saveHead fills company, number, warehouse and update fields before the header is
            // posted.
            this.saveHead(cdsTranH, tbNo);

            cdsTranH.post();

            // Read after saveHead so it reflects the input or the fixed whcNone value; an empty
            // warehouse stops the save.
            String whCode = cdsTranH.getString("WHCode_");
            DataValidateException.stopRun("仓别不允许为空", whCode, "");

            // The body query is opened with setMaximum(0) and used only for appending new rows.
            cdsTranB.setMaximum(0);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.open();

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

            // More than 500 body rows is refused; because this is inside the transaction, the
            // posted header is not committed either.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！",
                    dataIn.size() > 500);
            for (dataIn.first(); dataIn.fetch(); ) {
                cdsTranB.append();
                this.saveBody(cdsTranB, tbNo, whCode);

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(cdsTranH.getFastDate("TBDate_"));
                data.setCwCode(cdsTranB.getString("CWCode_"));
                data.setPartCode(cdsTranB.getString("PartCode_"));
                // New bills queue the quantity as a positive pick, unlike returns which queue a
                // negative one.
                data.setPickNum(cdsTranB.getDouble("Num_"));

                // Rows not tied to an order, with OrdNo_ null or empty, also record the quantity
                // as a plan number.
                if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                    data.setPlanNum(cdsTranB.getDouble("Num_"));
                }
                cdsTranB.post();
            }
            um.execute();

            // The returned body dataset carries the saved header values in its head.
            cdsTranB.head().copyValues(cdsTranH.current());
            tx.commit();
            return cdsTranB.setState(1).disableStorage();
        }
    }

    /**
     * True only when a department entity exists for the given code.
     */
    private boolean existsDeptCode(String deptCode) {
        return EntityQuery.findOne(this, DeptEntity.class, deptCode).isPresent();
    }

    /**
     * Copies the listed head fields, then overrides company, type and number so input cannot
     * change them.
     */
    private void saveHead(MysqlQuery cdsTranH, String TBNo) {
        cdsTranH.copyRecord(headIn, new String[]{"ID_", "TBDate_", "SalesCode_",
                "ManageNo_", "DeptCode_", "Remark_", "Status_", "Currency_",
                "ExRate_", "TOriAmount_", "Final_", "Tax_", "PayType_",
                "CashAmount_", "OrdNo_"});
        cdsTranH.setValue("CorpNo_", this.corpNo);
        cdsTranH.setValue("TB_", TBType.BA.name());
        cdsTranH.setValue("TBNo_", TBNo);
        if (this.headIn.hasValue("WHCode_"))
            cdsTranH.setValue("WHCode_", this.headIn.getString("WHCode_"));
        // In whcNone mode the warehouse is always the fixed value, even when the input supplied
        // WHCode_.
        if (this.whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", "仓库");
        }
        // 更新
        cdsTranH.setValue("UpdateUser_", this.headIn.hasValue("UpdateUser_")
                ? this.headIn.getString("UpdateUser_")
                : this.userCode);
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // Each save gets a new GUID UpdateKey_.
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
    }

    /**
     * Fills the current body row from the current input row; OrdNo_ and OrdIt_ are copied only
     * when the input has those fields.
     */
    private void saveBody(MysqlQuery cdsTranB, String TBNo, String WHCode)
            throws DataValidateException {
        cdsTranB.setValue("CorpNo_", this.corpNo);
        cdsTranB.setValue("TBNo_", TBNo);
        cdsTranB.copyRecord(this.dataIn.current(), new String[]{"It_", "PartCode_",
                "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "CostUP_", "OriUP_",
                "OriAmount_", "CurStock_", "Remark_", "Final_"});
        if (this.dataIn.fields().exists("OrdNo_"))
            cdsTranB.setValue("OrdNo_", this.dataIn.getString("OrdNo_"));
        if (this.dataIn.fields().exists("OrdIt_"))
            cdsTranB.setValue("OrdIt_", this.dataIn.getInt("OrdIt_"));
        // 单位换算
        if (this.dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", this.dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", this.dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0D);
            cdsTranB.setValue("Num1_", this.dataIn.getDouble("Num_"));
        }
        // 单身仓别处理
        var cwCodeBody = this.whs == TWHControl.whcBody ? this.dataIn.getString("CWCode_").trim() : WHCode;
        DataValidateException.stopRun("单身仓别不允许为空", cwCodeBody, "");
        cdsTranB.setValue("CWCode_", cwCodeBody);
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
    }
}
