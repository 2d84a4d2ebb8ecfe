// Stand-in for the framework's UIImage, written from this module's calls: an <img> element.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;

public class UIImage {
    private String src = "";
    private String width;
    private String height;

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

    public void output(HtmlWriter html) {
        html.print("<img src=\"%s\"%s%s/>", HtmlWriter.escape(src), width == null ? "" : " width=\"" + width + "\"",
                height == null ? "" : " height=\"" + height + "\"");
    }
}
