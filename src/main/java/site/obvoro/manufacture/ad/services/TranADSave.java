/*
 * Saves a document into header table TranC2H and body table TranC2B, either as a new record
 * (append) or over an existing one (modify). Both paths first validate the input head, then write
 * the header through saveHead. Input lines go through saveBody, which queues stock postings into
 * an UpdateManager, and execute() applies them after every line is posted. Lines without an order
 * number post their Num_ as a MakeNum change. modify first deletes the stored lines and reverses
 * their postings. Both return the saved header and lines in dataOut.
 */
package site.obvoro.manufacture.ad.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.TWHControl;

/**
 * 完工入库单保存
 */
public class TranADSave extends CustomService {
    /**
     * This warehouse control resolves the header warehouse and each line's warehouse.
     */
    private TWHControl whs;
    /**
     * The input head and lines are captured once in the constructor and shared by every method.
     */
    private DataRow headIn;
    private DataSet dataIn;

    public TranADSave(CustomService owner) {
        // init binds this service to the owner. The fields below read its input, so init must run
        // first.
        super.init(owner, true);
        this.whs = TWHControl.getWHControl(this);
        this.headIn = dataIn().head();
        this.dataIn = dataIn();
    }

    public boolean append() throws ServiceException, DataException {
        // Documents flagged Final_ are rejected, and PayType_ must be 1. modify repeats these
        // checks.
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));

        // 若不是月结，则不允许
        DataValidateException.stopRun("收款方式错误，系统只支持月结收款方式！", headIn.getInt("PayType_") != 1);

        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("部门名称不存在，请检查您的输入或退出系统再试一次！", !existsDept(deptCode));

        // 是否使用系统批量生成产品入库单，如使用其它成本归属单位工号则需指定产品成本归属的货方单位，默认为ERP自身工号
        String corpNo;
        // CostCorpNo_ from the input wins, and otherwise the company's belonging code is used. The
        // choice is stored on the header as CostCorpNo_.
        if (headIn.hasValue("CostCorpNo_")) {
            corpNo = headIn.getString("CostCorpNo_");
        } else {
            // 若成本归属单位为空时，则取默认的ERP自身工号
            corpNo = ObvoroCommon.getBelongCorpCode(this);
        }

        String tbNo = headIn.getString("TBNo_");
        // Callers must leave TBNo_ empty, because a new number is always generated. The cost
        // company is passed in only when corpNo is non-empty.
        DataValidateException.stopRun("系统不支持自定义单号！", !"".equals(tbNo));
        if ("".equals(corpNo))
            // 生成单据号
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AD);
        else
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AD, corpNo);

        // 仓别
        String whCode = this.whs.getHeadWH(headIn);
        DataValidateException.stopRun("仓别不允许为空", "".equals(whCode));

        // 准备查询对像
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 准备表头资料
        cdsTranH.add("select * from %s ", "TranC2H");
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        // This stops the save when the generated number already has a header row for this company.
        DataValidateException.stopRun(String.format("自动生成的单据 %s 已存在，请退出系统！", tbNo), !cdsTranH.eof());

        // 准备单身资料
        cdsTranB.add("select * from %s ", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        // The body query is opened on the new number so that lines can be appended to it.
        cdsTranB.open();
        cdsTranH.append();

        // 保存表头资讯
        cdsTranH.setValue("ID_", Utils.newGuid()); // 主鍵編號
        cdsTranH.setValue("AppUser_", getUserCode()); // 製單員
        cdsTranH.setValue("AppDate_", new Datetime()); // 製單時間
        cdsTranH.setValue("CostCorpNo_", corpNo);

        saveHead(cdsTranH, tbNo, whCode);
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        // Stock postings are grouped by the year-month of the header's TBDate_. StockTotalBook is
        // registered before saveBody adds any MrpNumStockData entries.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        // 保存单身资料
        DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
        // first() rewinds dataIn so that fetch() walks each input line once. Each line becomes one
        // appended and posted body row.
        dataIn.first();
        while (dataIn.fetch()) {
            cdsTranB.append();
            saveBody(um, cdsTranB, tbNo, whCode, cdsTranH.getFastDate("TBDate_"));
            cdsTranB.post();
        }
        // All postings that saveBody collected are applied together after every line is posted.
        um.execute();

        // 返回更新的记录
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    public boolean modify() throws ServiceException, DataException {
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));

        // 若不是月结，则不允许
        DataValidateException.stopRun("收款方式错误，系统只支持月结收款方式！", headIn.getInt("PayType_") != 1);

        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("部门名称不存在，请检查您的输入或退出系统再试一次！", !existsDept(deptCode));

        String tbNo = headIn.getString("TBNo_");
        // Unlike append, modify needs an existing number and rejects confirmed documents (Status_
        // 1). saveHead then resets Status_ to 0.
        DataValidateException.stopRun("完工入库单号不允许为空！", "".equals(tbNo));

        // 仓别
        String whCode = this.whs.getHeadWH(headIn);
        DataValidateException.stopRun("仓别不允许为空", "".equals(whCode));

        // 准备查询对像
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 准备表头资料
        cdsTranH.add("select * from %s ", "TranC2H");
        cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format("传入完工入库单号 %s 不存在！", tbNo), cdsTranH.eof());
        DataValidateException.stopRun("已确认的单据不可以进行修改保存！", cdsTranH.getInt("Status_") == 1);

        // 准备单身资料
        cdsTranB.add("select * from %s ", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();
        cdsTranH.edit();

        // 保存表头资讯
        saveHead(cdsTranH, tbNo, whCode);
        cdsTranH.post();

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());

        // 删除单身资料，退回未完工数
        cdsTranB.first();
        // delete() removes the current row and moves on, so the loop ends once every stored line
        // is gone. Lines without OrdNo_ get a negative MakeNum that cancels their earlier posting.
        // For example, an old line of 5 posts -5, and a new line of 8 later posts +8. The reversal
        // is dated with the header TBDate_ as just saved.
        while (!cdsTranB.eof()) {
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                MrpNumStockData stock = um.add(new MrpNumStockData());
                stock.setDate(cdsTranH.getFastDate("TBDate_"));
                stock.setCwCode(cdsTranB.getString("CWCode_"));
                stock.setPartCode(cdsTranB.getString("PartCode_"));
                stock.setMakeNum(cdsTranB.getDouble("Num_") * -1);
            }
            cdsTranB.delete();
        }

        // 保存单身资料
        DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);

        // The OriAmount_ values of the new lines are summed and overwrite the input TOriAmount_
        // that saveHead copied. For example, lines of 100 and 50.5 store 150.5, while append keeps
        // the input value.
        double toriAmount = 0.00;
        dataIn.first();
        while (dataIn.fetch()) {
            cdsTranB.append();
            saveBody(um, cdsTranB, tbNo, whCode, cdsTranH.getFastDate("TBDate_"));
            cdsTranB.post();
            toriAmount = toriAmount + cdsTranB.getDouble("OriAmount_");// 未稅金額相加
        }
        um.execute();

        // 修改表头里面的未税总金额
        cdsTranH.edit();
        cdsTranH.setValue("TOriAmount_", toriAmount); // 未稅金額
        cdsTranH.post();

        // 返回更新的记录
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * This fills the appended body row from dataIn's current line, so callers must append and
     * fetch first. Lines without an order number also queue a positive MakeNum of Num_ dated
     * tbDate.
     */
    private void saveBody(UpdateManager um, MysqlQuery cdsTranB, String tbNo, String defaultWH, FastDate tbDate) throws DataValidateException {
        String cwCode = this.whs.getBodyWH(dataIn(), defaultWH);
        DataValidateException.stopRun("单身仓别不允许为空", "".equals(cwCode));

        cdsTranB.setValue("CorpNo_", getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);

        // 传入序号为0时，以记录号作为序号
        if (dataIn.getInt("It_") == 0)
            cdsTranB.setValue("It_", dataIn.recNo());
        else
            cdsTranB.setValue("It_", dataIn.getInt("It_"));

        cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
        cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
        cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
        cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
        cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
        cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
        cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
        cdsTranB.setValue("CostUP_", dataIn.getDouble("CostUP_"));
        cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
        cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
        cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
        // 注意此处Final_的值是单身的，不应等于头的
        cdsTranB.setValue("Final_", false);

        // OrdNo_ and OrdIt_ are copied only when the input defines those fields.
        if (dataIn.fields().exists("OrdNo_"))
            cdsTranB.setValue("OrdNo_", dataIn.getString("OrdNo_"));
        if (dataIn.fields().exists("OrdIt_"))
            cdsTranB.setValue("OrdIt_", dataIn.getInt("OrdIt_"));

        // 若转单据时没有转入转换率则转换率赋于1,数量为转入时的数量
        if (dataIn.getDouble("Rate1_") != 0) {
            cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
        } else {
            cdsTranB.setValue("Rate1_", 1.0);
            cdsTranB.setValue("Num1_", dataIn.getDouble("Num_"));
        }

        // 单身仓别
        cdsTranB.setValue("CWCode_", cwCode);
        cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
        cdsTranB.setValue("UpdateKey_", Utils.newGuid()); // 修改防呆用

        // The test reads the OrdNo_ stored on the row, which is the same test modify uses when it
        // reverses a line.
        if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
            MrpNumStockData stock = um.add(new MrpNumStockData());
            stock.setDate(tbDate);
            stock.setCwCode(cdsTranB.getString("CWCode_"));
            stock.setPartCode(cdsTranB.getString("PartCode_"));
            stock.setMakeNum(cdsTranB.getDouble("Num_"));
        }
    }

    private void saveHead(MysqlQuery cdsTranH, String tbNo, String whCode) throws DataValidateException {
        // Header rules for both paths are that TBDate_ is required, Currency_ is exactly CNY and
        // ExRate_ is non-zero.
        DataValidateException.stopRun("单据日期不允许为空", !headIn.hasValue("TBDate_"));
        DataValidateException.stopRun("币别不允许为空，且暂只支持人民币(CNY)币别！",
                !"CNY".equals(headIn.getString("Currency_")));
        DataValidateException.stopRun("汇率不允许为零", headIn.getDouble("ExRate_") == 0);

        cdsTranH.setValue("CorpNo_", getCorpNo());
        // Only the listed input fields are copied. System fields such as Status_, TB_ and TBNo_
        // are set by the service below.
        cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "DeptCode_", "SalesCode_",
                "ManageNo_", "Remark_", "PayType_", "OrdNo_"});
        cdsTranH.setValue("Currency_", headIn.getString("Currency_")); // 幣別
        cdsTranH.setValue("ExRate_", headIn.getDouble("ExRate_")); // 匯率
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_")); // 未稅金額
        cdsTranH.setValue("Tax_", headIn.getDouble("Tax_"));
        // Every save resets Final_ to false and Status_ to 0 and stores the enum name of TBType.AD
        // in TB_.
        cdsTranH.setValue("Final_", false);

        // 表头里面系统环境的赋值
        cdsTranH.setValue("TB_", TBType.AD.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("WHCode_", whCode); // 仓别
        cdsTranH.setValue("Status_", 0); // 审核状态
        cdsTranH.setValue("UpdateUser_", getUserCode()); // 修改人
        cdsTranH.setValue("UpdateDate_", new Datetime()); // 修改时间
        cdsTranH.setValue("UpdateKey_", Utils.newGuid()); // 修改防呆用
    }

    private boolean existsDept(String deptCode) {
        // The result is true when a department entity is found for the code.
        return EntityQuery.findOne(this, DeptEntity.class, deptCode).isPresent();
    }
}
