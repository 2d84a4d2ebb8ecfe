/*
 * For corp 240001, adds an order quantity column bound to MlOrdNum to the purchase plan modify
 * grid and contributes nothing to the footer.
 */
package site.obvoro.manufacture.custom.book240001;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.grid.DataGrid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.manufacture.mr.forms.TFrmPurPlan;

@Component
public class TFrmPurPlan_240001_new implements TFrmPurPlan.TFrmPurPlan_modifyPurImpl {
    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    /**
     * Left empty, so this implementation adds nothing to the footer.
     */
    @Override
    public void modifyPur_attachFooter(IHandle handle, UIFooter footer, DataSet dataOut) {
    }

    @Override
    public void modifyPur_attachGrid(DataGrid grid, boolean isPhone, ArrayList<AbstractField> otherFields) {
        DoubleField ordNumField = new DoubleField(grid, "订单数量", "MlOrdNum", 4);

        // On phones the field also needs its own line to be shown.
        if (isPhone) {
            grid.addLine().addItem(ordNumField);
        }

        // When the caller supplies a list, the field is added to it, so the caller can reach this
        // extra column.
        if (otherFields != null) {
            otherFields.add(ordNumField);
        }
    }
}
