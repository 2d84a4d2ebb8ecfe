/*
 * Link-list section: callers register UrlRecord entries, and output prints them after a bold
 * caption. Each entry appears either as the markup returned by PageScripts.submitForm or as an
 * escaped anchor built from its url and name.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.ui.PageScripts;

/**
 * 工具栏区块：相关操作链接；javascript:submitForm(...) 的链接为提交其表单的按钮（PageScripts.submitForm）
 */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption = "相关操作";

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    /**
     * Returns the new record so the caller can fill in name and url afterwards; the record is
     * stored in the list before it is filled.
     */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // With no links the whole section, caption included, is omitted.
        if (urls.isEmpty())
            return;
        html.print("<div class=\"links\"><b>%s</b>", HtmlWriter.escape(caption));
        for (UrlRecord url : urls) {
            // A non-null result from submitForm is printed as given, in place of the anchor.
            String submit = PageScripts.submitForm(url.getName(), url.getUrl());
            if (submit != null)
                html.print(" %s", submit);
            else
                html.print(" <a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(url.getName()));
        }
        html.println("</div>");
    }

    /**
     * Adds an existing record, keeping one insertion order together with records created by the
     * no-argument overload.
     */
    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }
}
