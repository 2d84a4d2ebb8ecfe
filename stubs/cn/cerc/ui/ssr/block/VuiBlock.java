// Part of the framework's replacement (stubs/): a line of a phone chunk, holding items in slots
// (the VuiBlockNNNN classes differ only in how many).
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.Map;
import java.util.TreeMap;

public class VuiBlock extends UIComponent {
    private final Map<Integer, SsrBlockStyleDefault.Item> slots = new TreeMap<>();

    public VuiBlock(UIComponent owner) {
        super(owner);
    }

    protected VuiBlock slot(int index, SsrBlockStyleDefault.Item item) {
        slots.put(index, item);
        return this;
    }

    public void output(HtmlWriter html, DataSet dataSet) {
        html.print("<div>");
        for (SsrBlockStyleDefault.Item item : slots.values())
            item.output(html, dataSet);
        html.print("</div>");
    }

    @Override
    public void output(HtmlWriter html) {
    }
}
