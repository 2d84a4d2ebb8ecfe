// Stand-in for the framework's UIGroupBox, written from this module's calls: a box that groups its
// parts.
package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<fieldset%s>", attrs());
        super.output(html);
        html.println("</fieldset>");
    }
}
