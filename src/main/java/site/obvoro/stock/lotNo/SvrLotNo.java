package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 批号库存：批号的来源入库明细（LotNoDetail 中以 AB 进货、AD 完工入库单登记的批号）
 */
@Component
public class SvrLotNo implements IService {

    /** 商品在仓别的批号来源单据，先进先出（按日期），含各来源的数量 */
    public static DataSet searchSrcNo(IHandle handle, DataRow headIn) {
        String lotNo = headIn.getString("LotNo_");
        if (lotNo.contains("`"))
            lotNo = lotNo.split("`")[0];
        return ParamQuery.open(handle, "select TBNo_,sum(Num_) as Num_ from LotNoDetail where CorpNo_=? and PartCode_=? "
                + "and LotNo_=? and CWCode_=? and (TBNo_ like 'AB%' or TBNo_ like 'AD%') group by TBNo_ order by min(TBDate_)",
                handle.getCorpNo(), headIn.getString("PartCode_"), lotNo, headIn.getString("CWCode_"));
    }

    /** 批号库存：商品资料与各批号在仓别的库存（Stock） */
    public DataSet importLotNo(IHandle handle, DataRow headIn) {
        String text = "%" + headIn.getString("SearchText_") + "%";
        DataSet ds = ParamQuery.open(handle, "select l.PartCode_,l.PartCode_ as Code_,l.LotNo_,max(l.TBNo_) as TBNo_,"
                + "pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.CostUP_,pi.InUP_,pi.BoxNum_,sum(l.Num_) as Stock "
                + "from LotNoDetail l inner join PartInfo pi on pi.CorpNo_=l.CorpNo_ and pi.Code_=l.PartCode_ "
                + "where l.CorpNo_=? and l.CWCode_=? and (?='' or l.PartCode_=?) and (?='' or l.LotNo_=?) "
                + "and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?) group by l.PartCode_,l.LotNo_",
                handle.getCorpNo(), headIn.getString("CWCode_"), headIn.getString("PartCode_"),
                headIn.getString("PartCode_"), headIn.getString("LotNo"), headIn.getString("LotNo"), text, text, text);
        return ds.setOk();
    }
}
