// Stand-in for the framework's VuiChunk, written from this module's calls: the phone layout of a
// list, each record written as its blocks of "caption value" items. This program serves desktop
// pages, so the forms reach it only on a phone.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiChunk extends UIComponent {
    private DataSet dataSet = new DataSet();

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public VuiChunk strict(boolean strict) {
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    @Override
    public void output(HtmlWriter html) {
        int saved = dataSet.recNo();
        for (int i = 1; i <= dataSet.size(); i++) {
            dataSet.setRecNo(i);
            html.print("<div class=\"chunk\">");
            for (UIComponent child : getComponents())
                if (child instanceof VuiBlock)
                    ((VuiBlock) child).output(html, dataSet);
            html.println("</div>");
        }
        dataSet.setRecNo(saved);
    }
}
