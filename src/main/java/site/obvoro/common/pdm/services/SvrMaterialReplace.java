package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单用料的可替换材料：料号的启用替代料（PartReplace），附库存与该订单用料的需求数量
 */
@Component
public class SvrMaterialReplace implements IService {

    public DataSet searchReplacePart(IHandle handle, DataRow headIn) {
        DataSet need = ParamQuery.open(handle, "select ifnull(sum(NeedNum_-TakeNum_),0) as Num_ from MakeListB "
                + "where CorpNo_=? and OrdNo_=? and OrdIt_=? and PartCode_=?", handle.getCorpNo(), headIn.getString("OrdNo_"),
                headIn.getInt("OrdIt_"), headIn.getString("PartCode_"));
        DataSet dataOut = ParamQuery.open(handle, "select r.RePartCode_,pi.Desc_ as ReDesc_,pi.Spec_ as ReSpec_,"
                + "pi.Unit_ as ReUnit_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,ifnull(ps.Stock_,0) as Stock_,0 as ReplaceNum_ "
                + "from PartReplace r inner join PartInfo pi on pi.CorpNo_=r.CorpNo_ and pi.Code_=r.RePartCode_ "
                + "left join PartStock ps on ps.CorpNo_=r.CorpNo_ and ps.Code_=r.RePartCode_ "
                + "where r.CorpNo_=? and r.PartCode_=? and r.Disable_=0 order by r.UID_", handle.getCorpNo(),
                headIn.getString("PartCode_"));
        dataOut.head().setValue("NeedNum_", need.getDouble("Num_"));
        return dataOut.setState(1);
    }
}
