/*
 * Reads lot stock from t_lotno_detail. Rows with an empty SrcNo_ are receipt rows, and Num_ minus
 * UsedNum_ is the quantity they still hold. searchSrcNo lists the receipts of one part, lot and
 * warehouse that still hold stock, oldest first, so a caller can draw from them in order.
 * importLotNo builds a filtered list of receipt rows for one warehouse, joined with their PartInfo
 * details.
 */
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
     * 商品在某仓别、某批号（“批号`...”时取 ` 之前）尚有余量的入库单据：TBNo_ 与余量 Num_，按入库日期先后（先进先出）
     */
    public static DataSet searchSrcNo(IHandle handle, DataRow row) {
        String lotNo = row.getString("LotNo_");
        // A lot value may carry a suffix after a backtick, and only the part before it is matched,
        // so 'LE1`2' looks up lot 'LE1'.
        if (lotNo.contains("`"))
            lotNo = lotNo.split("`")[0];
        DataSet ds = ParamQuery.open(handle, "select TBNo_,Num_-UsedNum_ as Num_ from t_lotno_detail "
                + "where CorpNo_=? and PartCode_=? and LotNo_=? and CWCode_=? and SrcNo_='' and Num_-UsedNum_>0 "
                + "order by TBDate_,UID_", handle.getCorpNo(), row.getString("PartCode_"), lotNo,
                row.getString("CWCode_"));
        // Leaves the cursor on the first, oldest row, so a caller can read it without moving.
        ds.first();
        return ds;
    }

    /**
     * 仓别的批号库存（每笔入库单一行，TBNo_ 为入库单号，Stock 为余量），可按商品、批号（LotNo_ 或 LotNo）、品名、规格、
     * 品牌、商品类别、查询文字（SearchText_：商品编号、品名或规格）查询；Stock 为真时只列出余量不为零的批号
     */
    public DataSet importLotNo(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select l.PartCode_,l.PartCode_ as Code_,l.LotNo_,l.CWCode_,l.TBNo_,"
                + "l.Num_-l.UsedNum_ as Stock_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.InUP_,pi.CostUP_,pi.BoxNum_,"
                + "pi.UPControl_,'' as Remark_ from t_lotno_detail l "
                + "inner join PartInfo pi on pi.CorpNo_=l.CorpNo_ and pi.Code_=l.PartCode_ "
                + "where l.CorpNo_=? and l.CWCode_=? and l.SrcNo_=''");
        // Parameters are added in the same order as their placeholders are appended, so any new
        // filter must add both in step.
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        params.add(headIn.getString("CWCode_"));
        if (headIn.hasValue("PartCode_")) {
            sql.append(" and l.PartCode_=?");
            params.add(headIn.getString("PartCode_"));
        }
        // LotNo matches a lot exactly, while LotNo_ in the loop below matches any lot that
        // contains the text.
        if (headIn.hasValue("LotNo")) {
            sql.append(" and l.LotNo_=?");
            params.add(headIn.getString("LotNo"));
        }
        for (String[] item : new String[][] { { "LotNo_", "l.LotNo_" }, { "Desc_", "pi.Desc_" }, { "Spec_", "pi.Spec_" },
                { "Brand_", "pi.Brand_" }, { "PartClass_", "pi.Class1_" } }) {
            if (headIn.hasValue(item[0])) {
                sql.append(" and ").append(item[1]).append(" like ?");
                params.add("%" + headIn.getString(item[0]) + "%");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            String text = "%" + headIn.getString("SearchText_") + "%";
            params.add(text);
            params.add(text);
            params.add(text);
        }
        // Without the Stock flag, fully used receipt rows are listed too, with Stock_ 0.
        if (headIn.getBoolean("Stock"))
            sql.append(" and l.Num_-l.UsedNum_<>0");
        sql.append(" order by l.PartCode_,l.LotNo_,l.TBDate_");
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ParamQuery.open(handle, sql.toString(), params.toArray()));
        // Copies Stock_ into a Stock field as a double, so callers can read the remaining quantity
        // under either name.
        for (DataRow row : dataOut)
            row.setValue("Stock", row.getDouble("Stock_"));
        return dataOut.setOk();
    }
}
