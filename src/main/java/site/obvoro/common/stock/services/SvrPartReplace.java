package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 替代料（PartReplace：料号与其可替换料号）：查询、选择商品、新增替代料，以及把订单用料（MakeListB）替换为替代料
 */
@Component
public class SvrPartReplace implements IService {

    /** 料号的替代料及其库存；Disable_ 为真时只列启用的 */
    public DataSet search(IHandle handle, DataRow headIn) {
        return ParamQuery.open(handle, "select r.RePartCode_,pi.Desc_ as ReDesc_,pi.Spec_ as ReSpec_,pi.Unit_ as ReUnit_,"
                + "pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,ifnull(ps.Stock_,0) as Stock_,0 as ReplaceNum_ from PartReplace r "
                + "inner join PartInfo pi on pi.CorpNo_=r.CorpNo_ and pi.Code_=r.RePartCode_ "
                + "left join PartStock ps on ps.CorpNo_=r.CorpNo_ and ps.Code_=r.RePartCode_ "
                + "where r.CorpNo_=? and r.PartCode_=? and (?=0 or r.Disable_=0) order by r.UID_",
                handle.getCorpNo(), headIn.getString("PartCode_"), headIn.getBoolean("Disable_") ? 1 : 0).setState(1);
    }

    /** 可选为替代料的商品：关键字（料号、品名、规格）与类别 */
    public DataSet searchPartinfo(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,"
                + "pi.Class2_,pi.Class3_,ifnull(ps.Stock_,0) as Stock_ from PartInfo pi left join PartStock ps "
                + "on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ where pi.CorpNo_=? and pi.Used_<2");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            for (int i = 0; i < 3; i++)
                params.add("%" + headIn.getString("SearchText_") + "%");
        }
        String[] classes = headIn.getString("partClass").split("->");
        for (int i = 0; i < classes.length && i < 3; i++) {
            if (!classes[i].isEmpty()) {
                sql.append(" and pi.Class").append(i + 1).append("_=?");
                params.add(classes[i]);
            }
        }
        sql.append(" order by pi.Code_ limit ?");
        params.add(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setState(1);
    }

    public DataSet appendReplacePartCode(IHandle handle, DataSet dataIn) throws DataValidateException {
        String partCode = dataIn.head().getString("PartCode_");
        DataValidateException.stopRun("料号不允许为空！", "".equals(partCode));
        for (DataRow row : dataIn) {
            String rePartCode = row.getString("RePartCode_");
            DataValidateException.stopRun("替代料不允许与原料号相同！", partCode.equals(rePartCode));
            if (ParamQuery.open(handle, "select UID_ from PartReplace where CorpNo_=? and PartCode_=? and RePartCode_=?",
                    handle.getCorpNo(), partCode, rePartCode).eof())
                ParamQuery.exec(handle, "insert into PartReplace (CorpNo_,PartCode_,RePartCode_,Disable_) values (?,?,?,0)",
                        handle.getCorpNo(), partCode, rePartCode);
        }
        return new DataSet().setState(1);
    }

    /**
     * 订单（OrdNo_、OrdIt_）用料 PartCode_ 以替代料替换：替代料按数量加入用料，原用料扣减替换总量（IsDelete_ 且扣完时删除）
     */
    public DataSet replacePart(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow head = dataIn.head();
        DataSet src = ParamQuery.open(handle, "select * from MakeListB where CorpNo_=? and OrdNo_=? and OrdIt_=? and PartCode_=?",
                handle.getCorpNo(), head.getString("OrdNo_"), head.getInt("OrdIt_"), head.getString("PartCode_"));
        DataValidateException.stopRun(String.format("订单 %s 没有用料 %s", head.getString("OrdNo_"), head.getString("PartCode_")),
                src.eof());
        double total = head.getDouble("ReplaceNum_");
        DataValidateException.stopRun("替换数量必须大于0！", total <= 0);
        DataValidateException.stopRun("替换数量不能大于需求数量！", total > src.getDouble("NeedNum_"));
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                if (row.getDouble("ReplaceNum_") <= 0)
                    continue;
                ParamQuery.exec(handle, "insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_,Finish_) "
                        + "values (?,?,?,?,?,0,0)", handle.getCorpNo(), head.getString("OrdNo_"), head.getInt("OrdIt_"),
                        row.getString("RePartCode_"), row.getDouble("ReplaceNum_"));
            }
            double left = src.getDouble("NeedNum_") - total;
            if (left <= 0 && head.getBoolean("IsDelete_"))
                ParamQuery.exec(handle, "delete from MakeListB where UID_=?", src.getInt("UID_"));
            else
                ParamQuery.exec(handle, "update MakeListB set NeedNum_=? where UID_=?", left, src.getInt("UID_"));
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
