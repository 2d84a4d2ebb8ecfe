package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 订单明细的拆分与合并
 */
@Component
public class TAppTranOD implements IService {

    /**
     * 拆分：所选明细（单头 TBNo_，单身 It_）改为交期 ReceiveDate_。选了订单的全部明细时只变更交期；
     * 否则所选明细移至一张新订单（复制单头，备注为 Remark_），返回新单号 TBNo_
     */
    public DataSet splitMKDetail(IHandle handle, DataSet dataIn) throws DataValidateException, TBNoNotFindException {
        String corpNo = handle.getCorpNo();
        String tbNo = dataIn.head().getString("TBNo_");
        String receiveDate = dataIn.head().getString("ReceiveDate_");
        DataSet head = ParamQuery.open(handle, "select * from OrdH where CorpNo_=? and TBNo_=?", corpNo, tbNo);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet body = ParamQuery.open(handle, "select It_,InNum_,MKFinish_ from OrdB where CorpNo_=? and TBNo_=?", corpNo, tbNo);
        List<Integer> its = new ArrayList<>();
        for (DataRow row : dataIn) {
            if (!body.locate("It_", row.getInt("It_")))
                throw new DataValidateException(String.format("订单 %s 序 %s 不存在！", tbNo, row.getString("It_")));
            DataValidateException.stopRun(String.format("订单 %s 序 %s 已结案，不允许拆分！", tbNo, row.getString("It_")),
                    body.getInt("MKFinish_") == 2);
            its.add(row.getInt("It_"));
        }
        DataSet dataOut = new DataSet();
        if (its.size() == body.size()) {
            ParamQuery.exec(handle, "update OrdH set OutDate_=? where CorpNo_=? and TBNo_=?", receiveDate, corpNo, tbNo);
            for (int it : its)
                ParamQuery.exec(handle, "update OrdB set OutDate_=? where CorpNo_=? and TBNo_=? and It_=?", receiveDate,
                        corpNo, tbNo, it);
            dataOut.head().setValue("TBNo_", "");
            return dataOut.setOk();
        }
        TBType tb = TBType.of(tbNo.substring(0, 2));
        String newNo = BuildTBNo.CreateOfTB(handle, tb);
        DataRow h = new DataRow();
        h.copyValues(head.current());
        h.setValue("TBNo_", newNo);
        h.setValue("OutDate_", receiveDate);
        h.setValue("Remark_", dataIn.head().getString("Remark_"));
        TranODTables.insert(handle, "OrdH", TranODTables.columns(handle, "OrdH"), h);
        int newIt = 0;
        for (int it : its) {
            newIt++;
            ParamQuery.exec(handle, "update OrdB set TBNo_=?,It_=?,OutDate_=? where CorpNo_=? and TBNo_=? and It_=?", newNo,
                    newIt, receiveDate, corpNo, tbNo, it);
        }
        dataOut.head().setValue("TBNo_", newNo);
        return dataOut.setOk();
    }

    /** 合并：所选生产订单明细（TBNo_、It_）中同一订单、同一商品者合并为其第一笔，数量相加；返回合并过的单号 */
    public DataSet mergeDetail(IHandle handle, DataSet dataIn) throws DataValidateException {
        String corpNo = handle.getCorpNo();
        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        for (DataRow row : dataIn) {
            DataSet ds = ParamQuery.open(handle, "select TBNo_,It_,PartCode_,Num_,MakeNum_,InNum_,Final_ from OrdB"
                    + " where CorpNo_=? and TBNo_=? and It_=?", corpNo, row.getString("TBNo_"), row.getInt("It_"));
            if (ds.eof())
                throw new DataValidateException(String.format("订单 %s 序 %s 不存在！", row.getString("TBNo_"), row.getString("It_")));
            DataValidateException.stopRun(String.format("订单 %s 序 %s 已有入库，不允许合并！", row.getString("TBNo_"),
                    row.getString("It_")), ds.getDouble("InNum_") > 0);
            groups.computeIfAbsent(ds.getString("TBNo_") + "`" + ds.getString("PartCode_"), k -> new ArrayList<>())
                    .add(ds.current());
        }
        DataSet dataOut = new DataSet();
        for (List<DataRow> lines : groups.values()) {
            if (lines.size() < 2)
                continue;
            DataRow first = lines.get(0);
            double num = 0, makeNum = 0;
            for (DataRow line : lines) {
                num += line.getDouble("Num_");
                makeNum += line.getDouble("MakeNum_");
            }
            for (DataRow line : lines.subList(1, lines.size()))
                ParamQuery.exec(handle, "delete from OrdB where CorpNo_=? and TBNo_=? and It_=?", corpNo,
                        line.getString("TBNo_"), line.getInt("It_"));
            ParamQuery.exec(handle, "update OrdB set Num_=?,MakeNum_=? where CorpNo_=? and TBNo_=? and It_=?", num, makeNum,
                    corpNo, first.getString("TBNo_"), first.getInt("It_"));
            if (!dataOut.locate("TBNo_", first.getString("TBNo_")))
                dataOut.append().setValue("TBNo_", first.getString("TBNo_"));
        }
        DataValidateException.stopRun("所选明细中没有同一订单、同一商品的明细可合并！", dataOut.size() == 0);
        return dataOut.setOk();
    }
}
