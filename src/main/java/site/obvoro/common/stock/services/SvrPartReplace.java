package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;

/**
 * 订单用料替换：订单用料（MakeListB）中原材料的需求量减去替换量，替代料各加一笔需求，并记入替换记录（t_part_replace_log）
 */
@Component
public class SvrPartReplace implements IService {

    public DataSet replacePart(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        String partCode = headIn.getString("PartCode_");
        double replaceNum = headIn.getDouble("ReplaceNum_");
        DataValidateException.stopRun("替换数量必须大于0！", replaceNum <= 0);
        DataSet line = ParamQuery.open(handle, "select * from MakeListB where CorpNo_=? and OrdNo_=? and OrdIt_=? and PartCode_=?",
                handle.getCorpNo(), ordNo, ordIt, partCode);
        DataValidateException.stopRun(String.format("订单 %s-%s 没有用料 %s！", ordNo, ordIt, partCode), line.eof());
        DataValidateException.stopRun(String.format("用料 %s 已转采购，不允许替换！", partCode), line.getInt("PurStatus_") == 1);
        double needNum = line.getDouble("NeedNum_");
        DataValidateException.stopRun(String.format("替换数量 %s 大于需求数量 %s！", replaceNum, needNum), replaceNum > needNum);
        try (Transaction tx = new Transaction(handle)) {
            double remain = needNum - replaceNum;
            if (headIn.getBoolean("IsDelete_") && remain <= 0)
                ParamQuery.exec(handle, "delete from MakeListB where UID_=?", line.getInt("UID_"));
            else
                ParamQuery.exec(handle, "update MakeListB set NeedNum_=? where UID_=?", remain, line.getInt("UID_"));
            for (DataRow row : dataIn.records()) {
                if (row.getDouble("ReplaceNum_") <= 0)
                    continue;
                ParamQuery.exec(handle, "insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,PurStatus_,Remark_,"
                        + "AppUser_,AppDate_) values (?,?,?,?,?,0,?,?,?)", handle.getCorpNo(), ordNo, ordIt,
                        row.getString("RePartCode_"), row.getDouble("ReplaceNum_"), "替换 " + partCode, handle.getUserCode(),
                        new Datetime().toString());
                ParamQuery.exec(handle, "insert into t_part_replace_log (CorpNo_,TBNo_,OrdIt_,PartCode_,NewPartCode_,ReplaceType_,"
                        + "ReplaceNum_,AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), ordNo, ordIt, partCode,
                        row.getString("RePartCode_"), PartreplaceLogEntity.ReplaceType.生产.ordinal(), row.getDouble("ReplaceNum_"),
                        handle.getUserCode(), new Datetime().toString());
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
