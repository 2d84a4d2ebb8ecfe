package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 新增订单（订单或生产订单）：单头写入 OrdH，单身写入 OrdB；单号已存在时不允许
 */
@Component
public class TAppTranOD_append implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws TBNoNotFindException {
        DataRow head = dataIn.head();
        String tbNo = head.getString("TBNo_");
        if ("".equals(tbNo))
            throw new TBNoNotFindException(tbNo);
        if (!TranODTables.open(handle, "select TBNo_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo).eof())
            throw new IllegalArgumentException(String.format("单号 %s 已存在，不允许重复新增！", tbNo));
        DataRow h = new DataRow();
        h.copyValues(head);
        h.setValue("CorpNo_", handle.getCorpNo());
        h.setValue("AppUser_", handle.getUserCode());
        h.setValue("AppDate_", new Datetime().toString());
        h.setValue("UpdateUser_", handle.getUserCode());
        h.setValue("UpdateDate_", new Datetime().toString());
        TranODTables.insert(handle, "OrdH", TranODTables.columns(handle, "OrdH"), h);
        List<String> columns = TranODTables.columns(handle, "OrdB");
        for (DataRow row : dataIn) {
            DataRow b = new DataRow();
            b.copyValues(row);
            b.setValue("CorpNo_", handle.getCorpNo());
            b.setValue("TBNo_", tbNo);
            if (!b.hasValue("Num_"))
                b.setValue("Num_", row.getDouble("MakeNum_"));
            TranODTables.insert(handle, "OrdB", columns, b);
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo);
        return dataOut.setOk();
    }
}
