// Stand-in for the framework's UIImage, written from this module's calls: an img element.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {
    private String src = "";
    private String width;
    private String height;

    public UIImage() {
        super();
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setWidth(String width) {
        this.width = width;
        return this;
    }

    public UIImage setHeight(String height) {
        this.height = height;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img src=\"%s\"", HtmlWriter.escape(src));
        if (width != null)
            html.print(" width=\"%s\"", width);
        if (height != null)
            html.print(" height=\"%s\"", height);
        html.print("/>");
    }
}
