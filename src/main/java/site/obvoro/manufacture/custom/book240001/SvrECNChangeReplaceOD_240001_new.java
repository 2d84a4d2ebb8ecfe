/*
 * For corp 240001, copies a confirmed sales order line's quantity into its material shortage row.
 * Each missing record or unmet condition ends the method quietly, without error. The row is
 * matched by order number and part code, plus order line when per-line mode is on.
 */
package site.obvoro.manufacture.custom.book240001;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.manufacture.ecn.services.SvrECNChangeReplaceOD;

@Component
public class SvrECNChangeReplaceOD_240001_new implements SvrECNChangeReplaceOD.SvrECNChangeReplaceOD_processImpl {

    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void execute_ordNum(IHandle handle, String ordNo, int ordIt) {
        // The order line is opened by its key, order number and line number as text.
        var ord = EntityOne.open(handle, Ordb.class, new String[]{ordNo, String.valueOf(ordIt)});
        if (ord.isEmpty()) {
            return;
        }

        var ob = ord.get();
        // Only confirmed lines with ToMK_ equal to 2 continue.
        if (!ob.getFinal_()) {
            return;
        }

        if (ob.getToMK_() != 2) {
            return;
        }

        var partinfoBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);

        var partinfo = partinfoBatch.get(ob.getPartCode_());
        if (partinfo.isEmpty()) {
            return;
        }

        // Parts whose Class1_ is not 原材料 have no shortage row to update here, matching the
        // batch-append rule.
        if (!partinfo.get().getClass1_().equals("原材料")) {
            return;
        }

        boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(handle);
        // The filter follows the same per-line setting as batch append, so it finds the row that
        // append created or updated.
        var makelistb = EntityOne.open(handle, Makelistb.class, entity -> {
            entity.eq("OrdNo_", ordNo);
            entity.eq("PartCode_", ob.getPartCode_());
            if (enableMakelistbByIt) {
                entity.eq("OrdIt_", ordIt);
            }
        });

        if (makelistb.isEmpty()) {
            return;
        }

        // OrdNum_ takes the order line's current Num_.
        makelistb.update(entity -> entity.setOrdNum_(ob.getNum_()));
    }
}
