/*
 * Checks material shortage for one production quantity. The product's effective BOM is expanded
 * through the PDM export service. For each material the code reads the part's description, the
 * current stock and the open demand of other orders, and returns one row per material with stock,
 * available, required and remaining quantities and a fulfilment rate. Part code and BOM are both
 * required: if either is missing, DataValidateException stops the run.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * 欠料检测：按产品已生效 BOM 展开生产数量所需材料，对比库存与其它订单未领的需求（MakeListB），
 * 返回各材料的当前库存、可用库存、生产用量、计划用量（可用库存扣除本次用量后的余额）与满足率
 */
@Component
public class TAppBOMDetec implements IService {

    public DataSet detecEnough(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("PartCode_");
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));
        // Each row of the expanded BOM carries the material's PartCode_ and the quantity Num_
        // needed for MakeNum_ units of the product.
        DataSet bom = PdmServices.SvrExportBOM.execute.callLocal(handle,
                DataRow.of("product", partCode, "makeNum", headIn.getDouble("MakeNum_"))).dataOut();
        DataValidateException.stopRun(String.format("商品 %s 没有已生效的BOM，无法检测欠料！", partCode), bom.eof());
        DataSet dataOut = new DataSet();
        for (DataRow row : bom) {
            String code = row.getString("PartCode_");
            DataSet part = ParamQuery.open(handle, "select Desc_,Spec_,Unit_ from PartInfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), code);
            double stock = GetStockTotal.getStockNum(handle, handle.getCorpNo(), code);
            // Open demand is the sum of NeedNum_ minus TakeNum_ over unfinished MakeListB lines of
            // other orders; the order TBNo_ itself is excluded so that its own demand is not
            // counted against it.
            DataSet other = ParamQuery.open(handle, "select ifnull(sum(NeedNum_-TakeNum_),0) as Num_ from MakeListB "
                    + "where CorpNo_=? and PartCode_=? and Finish_=0 and OrdNo_<>?", handle.getCorpNo(), code, tbNo);
            // Example: stock 100 and other demand 30 give UseNum_ 70. With MakeNum_ 50, NeedNum_
            // is 20 and the rate is 1; with MakeNum_ 140, NeedNum_ is -70 and the rate is 0.5.
            double useNum = stock - other.getDouble("Num_");
            double makeNum = row.getDouble("Num_");
            dataOut.append();
            dataOut.setValue("MKCode_", code);
            dataOut.setValue("PartCode_", code);
            dataOut.setValue("Desc_", part.getString("Desc_"));
            dataOut.setValue("Spec_", part.getString("Spec_"));
            dataOut.setValue("Unit_", part.getString("Unit_"));
            dataOut.setValue("StockNum_", stock);
            dataOut.setValue("UseNum_", useNum);
            dataOut.setValue("MakeNum_", makeNum);
            dataOut.setValue("NeedNum_", useNum - makeNum);
            // The rate is clamped to the range 0 to 1, and a zero or negative requirement counts
            // as fully met, which also avoids dividing by zero.
            dataOut.setValue("FulfillRate_", makeNum <= 0 ? 1 : Math.max(0, Math.min(1, useNum / makeNum)));
        }
        return dataOut.setState(1);
    }
}
