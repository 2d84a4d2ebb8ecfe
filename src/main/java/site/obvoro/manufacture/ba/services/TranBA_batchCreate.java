/*
 * Expands order lines into material requirements. For each order row it queries the lines of every
 * effective BOM (Final_=1) for that product, joined to part info. It appends one row per material
 * to dataOut, carrying the order's number, line, dates and customer. The handle supplies the
 * company and the database access, and it is the only state kept.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 由订单明细展开已生效 BOM 的用料，得出应领料明细
 */
public class TranBA_batchCreate {
    private final IHandle handle;

    public TranBA_batchCreate(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 每笔订单明细（TBNo_、It_、PartCode_、MakeNum_）按其 BOM 用料写入 dataOut：OrdNo_、OrdIt_、
     * ProductCode_、PartCode_（用料）、Desc_、Spec_、Unit_、ProcCode_、CWCode_、Num_（生产数 * 用量 / 底数 * (1 + 损耗率)），
     * 并带出订单的 TBDate_、CusCode_、CusName_、OutDate_
     *
     * @param partCode 不为空时只列此用料
     */
    public void addBARecord(DataSet orders, DataSet dataOut, String partCode) {
        for (DataRow order : orders) {
            // One query runs per order row. A product with no effective BOM adds no rows. When
            // several effective BOM heads exist for the same product, the lines of all of them are
            // returned and each adds a row.
            DataSet materials = ParamQuery.open(handle, "select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,"
                    + "l1.ProcCode_,l1.CWCode_,pi.Desc_,pi.Spec_,pi.Unit_ from BOMB bb"
                    + " inner join BOML1 l1 on l1.CorpNo_=bb.CorpNo_ and l1.TBNo_=bb.TBNo_"
                    + " left join PartInfo pi on pi.CorpNo_=l1.CorpNo_ and pi.Code_=l1.PartCode_"
                    + " where bb.CorpNo_=? and bb.PartCode_=? and bb.Final_=1 order by l1.It_",
                    handle.getCorpNo(), order.getString("PartCode_"));
            for (DataRow material : materials) {
                // An empty partCode keeps every material; any other value keeps only the matching
                // one. partCode must not be null.
                if (!"".equals(partCode) && !partCode.equals(material.getString("PartCode_")))
                    continue;
                // A zero base quantity is treated as 1, so the division below never divides by
                // zero.
                double baseNum = material.getDouble("BaseNum_") == 0 ? 1 : material.getDouble("BaseNum_");
                // Example: MakeNum_ 100, AssNum_ 2, BaseNum_ 4 and LoseRate_ 0.05 give 100 * 2 / 4
                // * 1.05 = 52.5. The formula treats LoseRate_ as a fraction, not a percent.
                double num = order.getDouble("MakeNum_") * material.getDouble("AssNum_") / baseNum
                        * (1 + material.getDouble("LoseRate_"));
                // append makes the new row current, so each setValue below writes into it.
                DataRow row = dataOut.append().current();
                row.setValue("OrdNo_", order.getString("TBNo_"));
                row.setValue("OrdIt_", order.getInt("It_"));
                row.setValue("TBDate_", order.getValue("TBDate_"));
                row.setValue("CusCode_", order.getString("CusCode_"));
                row.setValue("CusName_", order.getString("CusName_"));
                row.setValue("OutDate_", order.getValue("OutDate_"));
                row.setValue("ProductCode_", order.getString("PartCode_"));
                row.setValue("MakeNum_", order.getDouble("MakeNum_"));
                row.setValue("PartCode_", material.getString("PartCode_"));
                row.setValue("Desc_", material.getString("Desc_"));
                row.setValue("Spec_", material.getString("Spec_"));
                row.setValue("Unit_", material.getString("Unit_"));
                row.setValue("ProcCode_", material.getString("ProcCode_"));
                row.setValue("CWCode_", material.getString("CWCode_"));
                row.setValue("Num_", num);
            }
        }
    }
}
