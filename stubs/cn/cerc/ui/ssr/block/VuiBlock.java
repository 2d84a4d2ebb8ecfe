// Part of the framework's replacement (stubs/): a line of a phone card (VuiChunk) with up to three
// slots, side by side, written for the card's current record; ratio gives the slots' widths, and a
// slot of width 0 is not shown; the VuiBlockNNNN classes name its layouts.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.Map;
import java.util.TreeMap;

public class VuiBlock extends UIComponent {
    private final VuiChunk chunk;
    private final Map<Integer, ISupplierBlock> slots = new TreeMap<>();
    private int[] ratio = new int[0];

    public VuiBlock(VuiChunk chunk) {
        super(chunk);
        this.chunk = chunk;
    }

    protected void slot(int index, ISupplierBlock block) {
        slots.put(index, block);
    }

    public VuiBlock slot0(ISupplierBlock block) {
        slot(0, block);
        return this;
    }

    public VuiBlock slot1(ISupplierBlock block) {
        slot(1, block);
        return this;
    }

    public VuiBlock slot2(ISupplierBlock block) {
        slot(2, block);
        return this;
    }

    /** The widths of the slots; the plain page lays them out in one line, and a slot of width 0 is not shown. */
    public VuiBlock ratio(int... ratio) {
        this.ratio = ratio;
        return this;
    }

    /** Writes the line for the record: its slots side by side. */
    public void outputRow(HtmlWriter html, DataRow row) {
        html.print("<div>");
        for (Map.Entry<Integer, ISupplierBlock> slot : slots.entrySet()) {
            int index = slot.getKey();
            if (slot.getValue() != null && (index >= ratio.length || ratio[index] > 0))
                slot.getValue().output(html, row);
        }
        html.println("</div>");
    }

    @Override
    public void output(HtmlWriter html) {
        outputRow(html, chunk.dataSet().current());
    }
}
