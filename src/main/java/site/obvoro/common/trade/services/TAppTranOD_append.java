package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.RowInsert;
import site.obvoro.common.core.TBType;

/**
 * 新增订单（OrdH 单头、OrdB 单身）：单别取单头 TB_（OD 销售订单、MK 生产订单），生成单号，返回单头 TBNo_
 */
@Component
public class TAppTranOD_append implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow head = dataIn.head();
        DataValidateException.stopRun("订单单身不允许为空！", dataIn.eof());
        TBType tb = TBType.of(head.hasValue("TB_") ? head.getString("TB_") : TBType.OD.name());
        String tbNo = BuildTBNo.CreateOfTB(handle, tb);
        try (Transaction tx = new Transaction(handle)) {
            DataRow h = new DataRow();
            h.copyValues(head);
            h.setValue("CorpNo_", handle.getCorpNo());
            h.setValue("TB_", tb.name());
            h.setValue("TBNo_", tbNo);
            h.setValue("AppUser_", handle.getUserCode());
            h.setValue("AppDate_", new Datetime());
            double amount = 0;
            int it = 0;
            for (DataRow row : dataIn) {
                DataRow b = new DataRow();
                b.copyValues(row);
                b.setValue("CorpNo_", handle.getCorpNo());
                b.setValue("TBNo_", tbNo);
                b.setValue("It_", ++it);
                if (!row.hasValue("Num_"))
                    b.setValue("Num_", row.getDouble("MakeNum_"));
                RowInsert.insert(handle, "OrdB", b);
                amount += row.getDouble("OriAmount_");
            }
            h.setValue("TOriAmount_", amount);
            RowInsert.insert(handle, "OrdH", h);
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setState(1);
    }
}
