/*
 * Supports inspecting a document by scanning lots. save seeds one inspection line per document
 * line from TranC2B. update records each scan in t_inspection_lot and adds its quantity to the
 * matching line's CheckNum_. search reads the lines back with part names, and download lists a
 * lot's receipt balances together with the scans already recorded.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 扫码检验：单据的检验明细（t_inspection，每笔单身一行，CheckNum_ 为已扫数量）与扫描记录（t_inspection_lot）
 */
@Component
public class TAppInspection implements IService {

    /** 为单据的各笔单身建立检验明细（已建立者保留其已扫数量） */
    public DataSet save(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        // Lines are read from TranC2B without checking the document's type or status.
        DataSet body = ParamQuery.open(handle, "select It_,PartCode_,Num_ from TranC2B where CorpNo_=? and TBNo_=?",
                handle.getCorpNo(), tbNo);
        DataValidateException.stopRun(String.format("单据 %s 没有单身！", tbNo), body.eof());
        for (DataRow row : body)
            ParamQuery.exec(handle, "insert into t_inspection (CorpNo_,TBNo_,It_,PartCode_,Num_,CheckNum_) select ?,?,?,?,?,0 "
                    + "from dual where not exists (select 1 from t_inspection where CorpNo_=? and TBNo_=? and It_=?)",
                    handle.getCorpNo(), tbNo, row.getInt("It_"), row.getString("PartCode_"), row.getDouble("Num_"),
                    handle.getCorpNo(), tbNo, row.getInt("It_"));
        return new DataSet().setState(1);
    }

    /** 单据的检验明细 */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // The left join keeps lines whose part is missing from PartInfo, with a null name and
        // spec.
        dataOut.appendDataSet(ParamQuery.open(handle, "select i.TBNo_,i.It_,i.PartCode_,i.Num_,i.CheckNum_,pi.Desc_,pi.Spec_ "
                + "from t_inspection i left join PartInfo pi on pi.CorpNo_=i.CorpNo_ and pi.Code_=i.PartCode_ "
                + "where i.CorpNo_=? and i.TBNo_=? order by i.It_", handle.getCorpNo(), headIn.getString("TBNo_")));
        return dataOut.setState(1);
    }

    /**
     * 批号的记录：批号入库单（Type_ 0，Final_ 为已生效，OutNum_ 为余量）与已扫描的记录（Type_ 1，TBNo_ 为检验的单号）
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // Receipt rows are those with an empty SrcNo_, and their balance is Num_ minus UsedNum_;
        // for example, 100 received with 30 used gives 70. Scan rows put their scanned quantity in
        // the same column.
        dataOut.appendDataSet(ParamQuery.open(handle, "select TBNo_,LotNo_,PartCode_,CWCode_,0 as Type_,Status_=1 as Final_,"
                + "Num_-UsedNum_ as OutNum_ from t_lotno_detail where CorpNo_=? and LotNo_=? and SrcNo_='' "
                + "union all select TBNo_,LotNo_,PartCode_,CWCode_,1 as Type_,0 as Final_,CheckNum_ as OutNum_ "
                + "from t_inspection_lot where CorpNo_=? and LotNo_=?", handle.getCorpNo(), headIn.getString("LotNo_"),
                handle.getCorpNo(), headIn.getString("LotNo_")));
        // The SQL comparison yields 1 or 0; this turns it into a boolean, which is always false
        // for scan rows.
        for (DataRow row : dataOut)
            row.setValue("Final_", row.getInt("Final_") == 1);
        return dataOut.setState(1);
    }

    /** 记录一次扫描：单身（SrcNo_ 来源入库单，CheckNum_ 检验数量）计入检验明细 It_ 的已扫数量 */
    public DataSet update(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The header names the inspection line, the lot and the warehouse, and each body row gives
        // one source receipt and its quantity.
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("该批号在此仓别没有可检验的数量！", dataIn.size() == 0);
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                ParamQuery.exec(handle, "insert into t_inspection_lot (CorpNo_,TBNo_,It_,PartCode_,LotNo_,CWCode_,SrcNo_,"
                        + "CheckNum_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(),
                        headIn.getString("TBNo_"), headIn.getInt("It_"), headIn.getString("PartCode_"),
                        headIn.getString("LotNo_"), headIn.getString("CWCode_"), row.getString("SrcNo_"),
                        row.getDouble("CheckNum_"), handle.getUserCode(), new Datetime().toString());
                // Quantities accumulate; for example, rows of 5 and 3 raise CheckNum_ by 8.
                // Nothing caps the total at Num_ or checks that the line exists.
                ParamQuery.exec(handle, "update t_inspection set CheckNum_=CheckNum_+? where CorpNo_=? and TBNo_=? and It_=?",
                        row.getDouble("CheckNum_"), handle.getCorpNo(), headIn.getString("TBNo_"), headIn.getInt("It_"));
            }
            // Scan rows and line totals commit together.
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
