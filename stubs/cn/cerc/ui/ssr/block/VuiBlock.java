// Part of the framework's replacement (stubs/): a line of a phone card with its slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.Map;
import java.util.TreeMap;

public class VuiBlock {
    private final Map<Integer, ISupplierBlock> slots = new TreeMap<>();

    public VuiBlock(VuiChunk chunk) {
        chunk.blocks.add(this);
    }

    protected void slot(int index, ISupplierBlock block) {
        slots.put(index, block);
    }

    public void slot0(ISupplierBlock block) {
        slot(0, block);
    }

    public void slot1(ISupplierBlock block) {
        slot(1, block);
    }

    public void slot2(ISupplierBlock block) {
        slot(2, block);
    }

    void output(HtmlWriter html, DataRow row) {
        html.print("<div>");
        slots.values().forEach(item -> item.output(html, row));
        html.print("</div>");
    }
}
