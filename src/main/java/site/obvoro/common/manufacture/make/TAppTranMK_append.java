/*
 * Creates a draft production order from one request: the header of dataIn becomes a new OrdH row,
 * and each record of dataIn becomes an OrdB line under a generated number. The input is checked
 * first, then the number is built, then the lines are posted before the header inside one
 * Transaction that commits only after both are written. A request with no records still yields a
 * header. The reply echoes the input header plus the new TBNo_.
 */
package site.obvoro.common.manufacture.make;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;

/**
 * 新增生产订单（草稿，单别 MK）：单头写入 OrdH（取 dataIn 单头），明细写入 OrdB（取 dataIn 各行，可先只建单头；订单数量
 * 即生产数量，TOriAmount_ 为明细金额合计），单号由系统生成（不支持自定义），返回单头（含 TBNo_）；在调用者的交易中
 * 执行（无交易时自成一笔）。亦为服务 TAppTranMK_append.execute
 */
@Component
public class TAppTranMK_append extends Handle implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // Any supplied TBNo_ stops the call, because the number always comes from BuildTBNo below.
        DataValidateException.stopRun("生产订单单号暂不支持自定义！", headIn.hasValue("TBNo_"));
        // The dept lookup runs only when DeptCode_ has a value; an empty DeptCode_ passes and is
        // not copied to the header.
        DataValidateException.stopRun("部门名称不存在，请检查您的输入或退出系统再试一次！", headIn.hasValue("DeptCode_")
                && ParamQuery.open(handle, "select Code_ from dept where CorpNo_=? and Code_=?", handle.getCorpNo(),
                        headIn.getString("DeptCode_")).eof());
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.MK);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", handle.getCorpNo(), tbNo);
            cdsTranH.open();
            // Stops when the generated number already has a header row in this corp; nothing has
            // been written yet at this point.
            DataValidateException.stopRun(String.format("生成的生产订单单号 %s 已经存在！", tbNo), !cdsTranH.eof());

            MysqlQuery cdsTranB = new MysqlQuery(handle);
            cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdB", handle.getCorpNo(), tbNo);
            cdsTranB.open();
            // Sum of each input line's OriAmount_, stored as the header's TOriAmount_; for
            // example, lines of 100 and 50.5 give 150.5.
            double amount = 0;
            int it = 0;
            for (DataRow row : dataIn.records()) {
                // Each line needs a MakeNum_ above zero. A failing line stops the call before the
                // header is posted, and the Transaction closes without commit.
                DataValidateException.stopRun(String.format("商品 %s 的数量必须大于0！", row.getString("PartCode_")),
                        row.getDouble("MakeNum_") <= 0);
                cdsTranB.append();
                cdsTranB.current().copyValues(row, "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "MakeNum_",
                        "OutDate_", "Remark_");
                // These optional fields are copied only when the input row has a value, so absent
                // ones keep the new OrdB row's own defaults.
                for (String field : new String[] { "Unit1_", "Rate1_", "UPControl_", "SpareNum_", "Discount_", "CurStock_",
                        "OriUP_", "OriAmount_", "CusPurNo_", "CusPurIt_" }) {
                    if (row.hasValue(field))
                        cdsTranB.setValue(field, row.getValue(field));
                }
                cdsTranB.setValue("CorpNo_", handle.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", ++it);
                cdsTranB.setValue("Num_", row.getDouble("MakeNum_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                // Added even when OriAmount_ was not copied above, because it reads the input row
                // directly.
                amount += row.getDouble("OriAmount_");
            }

            cdsTranH.append();
            for (String field : new String[] { "CusCode_", "RecCode_", "DeptCode_", "SalesCode_", "WHCode_", "OutDate_",
                    "ManageNo_", "Remark_", "ID_", "PayType_", "ExRate_", "Tax_", "Currency_", "AutoMRP_" }) {
                if (headIn.hasValue(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            }
            cdsTranH.setValue("CorpNo_", handle.getCorpNo());
            cdsTranH.setValue("TB_", TBType.MK.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // Without TBDate_ in the input, the order is dated with a new FastDate.
            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("MakeToMK_", false);
            cdsTranH.setValue("PrintTimes_", 0);
            cdsTranH.setValue("TOriAmount_", amount);
            cdsTranH.setValue("AppUser_", handle.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", handle.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // Commit comes only after both tables are posted; an exception above leaves the
            // try-with-resources block without commit.
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // The reply holds the input header values, not the values set on OrdH such as a default
        // TBDate_ or TOriAmount_.
        dataOut.head().copyValues(headIn);
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
