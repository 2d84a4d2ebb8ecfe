package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.RowInsert;
import site.obvoro.common.core.TBType;

/**
 * 新增生产订单（单别 MK 的订单，草稿）：单头存于 OrdH、明细存于 OrdB（可先只建单头），单号由系统生成，
 * 单头单身的栏位凡属该表者皆写入，返回单头（含 TBNo_）
 */
@Component
@Scope("prototype")
public class TAppTranMK_append implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("生产订单单号暂不支持自定义！", headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("部门名称不存在，请检查您的输入或退出系统再试一次！", headIn.hasValue("DeptCode_")
                && ParamQuery.open(handle, "select Code_ from dept where CorpNo_=? and Code_=?", handle.getCorpNo(),
                        headIn.getString("DeptCode_")).eof());
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.MK);
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            DataValidateException.stopRun(String.format("生成的生产订单单号 %s 已经存在！", tbNo),
                    !ParamQuery.open(handle, "select TBNo_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(),
                            tbNo).eof());
            DataRow head = new DataRow();
            head.copyValues(headIn);
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TB_", TBType.MK.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);
            head.setValue("PrintTimes_", 0);
            head.setValue("AppUser_", handle.getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.setValue("UpdateUser_", handle.getUserCode());
            head.setValue("UpdateDate_", new Datetime());

            double amount = 0;
            int it = 0;
            dataIn.first();
            while (dataIn.fetch()) {
                DataValidateException.stopRun(String.format("商品 %s 的数量必须大于0！", dataIn.getString("PartCode_")),
                        dataIn.getDouble("MakeNum_") <= 0);
                DataRow body = new DataRow();
                body.copyValues(dataIn.current());
                body.setValue("CorpNo_", handle.getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.setValue("It_", ++it);
                if (!dataIn.current().hasValue("Num_"))
                    body.setValue("Num_", dataIn.getDouble("MakeNum_"));
                body.setValue("Final_", false);
                RowInsert.insert(handle, "OrdB", body);
                amount += dataIn.getDouble("OriAmount_");
            }
            head.setValue("TOriAmount_", amount);
            RowInsert.insert(handle, "OrdH", head);
            tx.commit();
        }
        dataOut.head().copyValues(headIn);
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
