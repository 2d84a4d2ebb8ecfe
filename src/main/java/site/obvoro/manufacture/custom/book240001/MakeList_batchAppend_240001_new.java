/*
 * For corp 240001, keeps the material shortage rows in step with one sales order line during batch
 * append. Only raw material parts are handled: an existing shortage row gets the order's quantity,
 * otherwise a new row is inserted. Matching uses part code alone, or part code and order line when
 * per-line mode is on.
 */
package site.obvoro.manufacture.custom.book240001;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.manufacture.ml.services.MakeList_batchAppend;

@Component
public class MakeList_batchAppend_240001_new implements MakeList_batchAppend.MakeList_batchAppend_executeImpl {

    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void execute_attachToMK2(IHandle handle, BatchCache<PartinfoEntity> partList, Ordb item, boolean enableMakelistbByIt, EntityMany<Makelistb> openB) throws DataException {
        // The part must already be in the batch cache; a missing part code stops the whole append
        // with a query exception.
        var partInfo = partList.get(item.getPartCode_()).orElseThrow(() -> new DataQueryException("找不到商品编号：%s", item.getPartCode_()));

        // Any part whose Class1_ is not 原材料 leaves openB unchanged.
        if (!"原材料".equals(partInfo.getClass1_())) {
            return;
        }

        // In per-line mode the lookup needs both PartCode_ and OrdIt_ to match; otherwise any row
        // with the same part code counts as existing.
        if (enableMakelistbByIt ? openB.dataSet().locate("PartCode_;OrdIt_", item.getPartCode_(), item.getIt_()) : openB.dataSet().locate("PartCode_", item.getPartCode_())) { // 物料缺料单记录存在
            // Every loaded entry with this part code (and, in per-line mode, this order line) gets
            // the new order quantity, not just the located row.
            openB.updateAll(entity -> {
                if (item.getPartCode_().equals(entity.getPartCode_())
                        && (!enableMakelistbByIt || entity.getOrdIt_() == (int) item.getIt_())) {
                    entity.setOrdNum_(item.getNum_()); // 订单数量
                }
            });
        } else {
            // A new row starts with zero need, take, request and dull quantities, not final, and
            // the order quantity plus the current stock total read at insert time.
            openB.insert(ob -> {
                ob.setOrdNo_(item.getTBNo_());
                ob.setPartCode_(item.getPartCode_());
                // Outside per-line mode OrdIt_ is always 0, so one row per part code is kept for
                // the order.
                ob.setOrdIt_(enableMakelistbByIt ? item.getIt_() : 0);
                ob.setNeedNum_(0.0);
                ob.setOrdNum_(item.getNum_());
                ob.setTakeNum_(0.0);
                ob.setReqNum_(0.0);
                ob.setCurStock_(GetStockTotal.getStockNum(handle, handle.getCorpNo(), item.getPartCode_()));
                ob.setDullAdd_(0.0);
                ob.setDullDel_(0.0);
                ob.setFinal_(false);
                ob.setRemark_("");
            });
        }
    }
}
