// Stand-in for the framework's UIDiv, written from this module's calls: a <div> of its parts.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {

    public UIDiv(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div%s>", attrs());
        super.output(html);
        html.println("</div>");
    }
}
