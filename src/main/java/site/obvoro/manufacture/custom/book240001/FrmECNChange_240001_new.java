/*
 * For corp 240001, adds an order quantity column to the ECN change part-analysis grid, printed
 * only for rows whose src_type_ equals the ordinal of 待领料量 and blank for other rows.
 */
package site.obvoro.manufacture.custom.book240001;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.text.DecimalFormat;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ecn.entity.ECNChangeMRPDetailEntity;
import site.obvoro.manufacture.ecn.forms.FrmECNChange;

@Component
public class FrmECNChange_240001_new implements FrmECNChange.FrmECNChangeImpl {

    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void partAnalysis_dataGrid(IHandle handle, DataGrid grid, boolean isPhone) {
        StringField numField = new StringField(grid, "订单数量", "ordNum", 4);
        numField.createText((record, html) -> {
            if (record.getInt("src_type_") == ECNChangeMRPDetailEntity.SrcTypeEnum.待领料量.ordinal()) {
                // "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 prints 12.5,
                // 3.0 prints 3 and 1.236 prints 1.24.
                html.println(new DecimalFormat("#.##").format(record.getDouble("ordNum")));
            } else {
                html.println("");
            }
        }).setAlign("right");
        // On phones the field is added to a line of its own as a table cell.
        if (isPhone) {
            grid.addLine().addItem(numField).setTable(true);
        }
    }
}
