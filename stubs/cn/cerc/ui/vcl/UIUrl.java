// Stand-in for the framework's UIUrl, written from this module's calls: a link to a form (site)
// or form method with its parameters and target; getHref gives its address, e.g. FrmX.detail?code=A1.
// It is written as an <a> element with its text, or as plain text when it has no site.
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String text = "";

    public UIUrl() {
        super();
    }

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl setSite(String format, Object... args) {
        url.setSite(format, args);
        return this;
    }

    public UIUrl putParam(String key, Object value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setTarget(String target) {
        url.setTarget(target);
        return this;
    }

    public String getTarget() {
        return url.getTarget();
    }

    public String getText() {
        return text;
    }

    /** The site with its parameters. */
    public String getHref() {
        return url.getUrl();
    }

    @Override
    public void output(HtmlWriter html) {
        if (url.getSite() == null) {
            html.print(HtmlWriter.escape(text));
            return;
        }
        html.print("<a href=\"%s\"%s%s>%s</a>", HtmlWriter.escape(getHref()), attrs(),
                getTarget() == null ? "" : " target=\"" + HtmlWriter.escape(getTarget()) + "\"", HtmlWriter.escape(text));
    }
}
