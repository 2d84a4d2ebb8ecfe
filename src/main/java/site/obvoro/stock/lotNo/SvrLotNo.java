package site.obvoro.stock.lotNo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 批号库存：批号入库记录（t_lotno_detail 中 SrcNo_ 为空者）的数量减去已使用数量
 */
@Component
public class SvrLotNo implements IService {

    /**
     * 商品在某仓别、某批号尚有余量的入库单据：TBNo_ 与余量 Num_，按入库日期先后
     */
    public static DataSet searchSrcNo(IHandle handle, DataRow row) {
        DataSet ds = ParamQuery.open(handle, "select TBNo_,Num_-UsedNum_ as Num_ from t_lotno_detail "
                + "where CorpNo_=? and PartCode_=? and LotNo_=? and CWCode_=? and SrcNo_='' and Num_-UsedNum_>0 "
                + "order by TBDate_,UID_", handle.getCorpNo(), row.getString("PartCode_"), row.getString("LotNo_"),
                row.getString("CWCode_"));
        ds.first();
        return ds;
    }

    /**
     * 仓别的批号库存，可按批号、品名、规格、商品类别查询；Stock 为真时只列出库存不为零的批号
     */
    public DataSet importLotNo(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select l.PartCode_,l.LotNo_,l.CWCode_,pi.Desc_,pi.Spec_,pi.Unit_,"
                + "sum(l.Num_-l.UsedNum_) as Stock_ from t_lotno_detail l "
                + "inner join PartInfo pi on pi.CorpNo_=l.CorpNo_ and pi.Code_=l.PartCode_ "
                + "where l.CorpNo_=? and l.CWCode_=? and l.SrcNo_=''");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        params.add(headIn.getString("CWCode_"));
        for (String[] item : new String[][] { { "LotNo_", "l.LotNo_" }, { "Desc_", "pi.Desc_" },
                { "Spec_", "pi.Spec_" }, { "PartCode_", "l.PartCode_" }, { "PartClass_", "pi.Class1_" } }) {
            if (headIn.hasValue(item[0])) {
                sql.append(" and ").append(item[1]).append(" like ?");
                params.add("%" + headIn.getString(item[0]) + "%");
            }
        }
        sql.append(" group by l.PartCode_,l.LotNo_,l.CWCode_,pi.Desc_,pi.Spec_,pi.Unit_");
        if (headIn.getBoolean("Stock"))
            sql.append(" having sum(l.Num_-l.UsedNum_)<>0");
        sql.append(" order by l.PartCode_,l.LotNo_");
        DataSet ds = ParamQuery.open(handle, sql.toString(), params.toArray());
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ds);
        for (DataRow row : dataOut)
            row.setValue("Stock", row.getDouble("Stock_"));
        return dataOut.setState(1);
    }
}
