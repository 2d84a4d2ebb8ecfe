// Stand-in for the framework's UIUrl, written from this module's calls: a link (UrlRecord) with its
// text, written as an <a> element, or as plain text when it has no site.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UrlRecord {
    private String text = "";

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public String getHref() {
        return getUrl();
    }

    @Override
    public String toString() {
        if (getSite() == null)
            return HtmlWriter.escape(text);
        return String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(getUrl()),
                getTarget() == null ? "" : " target=\"" + HtmlWriter.escape(getTarget()) + "\"", HtmlWriter.escape(text));
    }
}
