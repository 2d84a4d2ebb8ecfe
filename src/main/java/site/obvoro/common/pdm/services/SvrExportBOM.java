/*
 * Expands one product's effective BOM into material quantities for a make quantity; headIn
 * supplies product and makeNum. Each first-level BOML1 line becomes one output row, with part data
 * joined from PartInfo, a quantity computed per line and the purchase price passed on as OriUP_.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * BOM 展开：产品（product）生产 makeNum 时各材料的用量。用量 = makeNum × 组成用量 ÷ 底数 × (1 + 损耗率) + 固定损耗，
 * 取自已生效的 BOM（BOMB 单头、BOML1 一阶材料）；仓别取材料行指定的仓别，未指定时取商品资料的仓别；
 * 另给出材料的进价（OriUP_）与包装数量（BoxNum_）。
 */
@Component
public class SvrExportBOM implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        // The left join keeps a material that has no PartInfo row, with null part fields. If the
        // product has more than one effective BOMB header, the lines of each are returned.
        DataSet ds = ParamQuery.open(handle, "select l1.PartCode_,l1.ProcCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,"
                + "l1.FixedLoss_,l1.Remark_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Class1_,pi.InUP_,pi.BoxNum_,"
                + "if(ifnull(l1.CWCode_,'')<>'',l1.CWCode_,pi.CWCode_) as CWCode_ from BOMB b "
                + "inner join BOML1 l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ "
                + "left join PartInfo pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_ "
                + "where b.CorpNo_=? and b.PartCode_=? and b.Final_=1 order by l1.It_", handle.getCorpNo(),
                headIn.getString("product"));
        double makeNum = headIn.getDouble("makeNum");
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            // A zero base is read as 1.
            double baseNum = row.getDouble("BaseNum_") == 0 ? 1 : row.getDouble("BaseNum_");
            // For example, makeNum 100, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05 and FixedLoss_ 3
            // give 100 × 2 ÷ 1 × 1.05 + 3 = 213.
            double num = makeNum * row.getDouble("AssNum_") / baseNum * (1 + row.getDouble("LoseRate_"))
                    + row.getDouble("FixedLoss_");
            dataOut.append();
            // AssNum_ stays the per-BOM figure, while Num_ below carries the total for makeNum.
            dataOut.copyRecord(row, "PartCode_", "ProcCode_", "AssNum_", "Remark_", "Desc_", "Spec_", "Unit_",
                    "Class1_", "CWCode_", "BoxNum_");
            // The part's InUP_ is returned under the name OriUP_.
            dataOut.setValue("OriUP_", row.getDouble("InUP_"));
            dataOut.setValue("Num_", Utils.roundTo(num, -4));
        }
        return dataOut.setOk();
    }
}
