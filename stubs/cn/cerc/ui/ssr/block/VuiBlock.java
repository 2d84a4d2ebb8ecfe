// Part of the framework's replacement (stubs/): a line of a phone card (VuiChunk) with its slots.
package cn.cerc.ui.ssr.block;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.Map;
import java.util.TreeMap;

public class VuiBlock extends UIComponent {
    private final Map<Integer, SsrBlockStyleDefault.Item> slots = new TreeMap<>();

    public VuiBlock(UIComponent owner) {
        super(owner);
    }

    protected void slot(int index, SsrBlockStyleDefault.Item item) {
        slots.put(index, item);
    }

    public void slot0(SsrBlockStyleDefault.Item item) {
        slot(0, item);
    }

    public void slot1(SsrBlockStyleDefault.Item item) {
        slot(1, item);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div>");
        for (SsrBlockStyleDefault.Item item : slots.values())
            item.output(html, ((VuiChunk) getOwner()).dataSet());
        html.println("</div>");
    }
}
