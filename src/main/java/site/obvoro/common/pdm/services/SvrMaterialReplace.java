/*
 * Looks up the enabled substitute parts for one part on an order's material line and puts that
 * line's still-untaken demand into the result head. The two queries run independently: the demand
 * total comes from MakeListB, and the substitute list comes from PartReplace joined to PartInfo
 * for descriptions and to PartStock for stock.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单用料的可替换材料：料号的启用替代料（PartReplace：料号 PartCode_ 可由 RePartCode_ 替代），附品名规格、单位、
 * 库存与该订单用料的需求数量
 */
@Component
public class SvrMaterialReplace implements IService {

    /**
     * 替代料的品名规格与单位（Desc_、Spec_、Unit_，亦以 ReDesc_、ReSpec_、ReUnit_ 给出）、品牌类别、库存；
     * 单头 NeedNum_ 为该订单用料（OrdNo_、OrdIt_）未领的需求数量
     */
    public DataSet searchReplacePart(IHandle handle, DataRow headIn) throws DataValidateException {
        // Only PartCode_ is required. A missing OrdNo_ or OrdIt_ simply matches no MakeListB rows,
        // so NeedNum_ comes out as 0.
        DataValidateException.stopRun("料号不允许为空！", !headIn.hasValue("PartCode_"));
        // Sums NeedNum_ minus TakeNum_ over the matching lines, and ifnull turns an empty match
        // into 0 rather than null. For example, lines with 10 needed and 4 taken and 5 needed and
        // 5 taken give 6.
        DataSet need = ParamQuery.open(handle, "select ifnull(sum(NeedNum_-TakeNum_),0) as Num_ from MakeListB "
                + "where CorpNo_=? and OrdNo_=? and OrdIt_=? and PartCode_=?", handle.getCorpNo(), headIn.getString("OrdNo_"),
                headIn.getInt("OrdIt_"), headIn.getString("PartCode_"));
        // The inner join drops substitutes that have no PartInfo row. The left join keeps those
        // with no stock row and reports their stock as 0. ReplaceNum_ starts at 0 in every row.
        DataSet dataOut = ParamQuery.open(handle, "select r.RePartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Desc_ as ReDesc_,"
                + "pi.Spec_ as ReSpec_,pi.Unit_ as ReUnit_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,"
                + "ifnull(ps.Stock_,0) as Stock_,0 as ReplaceNum_ "
                + "from PartReplace r inner join PartInfo pi on pi.CorpNo_=r.CorpNo_ and pi.Code_=r.RePartCode_ "
                + "left join PartStock ps on ps.CorpNo_=r.CorpNo_ and ps.Code_=r.RePartCode_ "
                + "where r.CorpNo_=? and r.PartCode_=? and r.Disable_=0 order by r.UID_", handle.getCorpNo(),
                headIn.getString("PartCode_"));
        // The demand goes in the head, not in each row, because it belongs to the order line and
        // not to any one substitute.
        dataOut.head().setValue("NeedNum_", need.getDouble("Num_"));
        return dataOut.setOk();
    }
}
