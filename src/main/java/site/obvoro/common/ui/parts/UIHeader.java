/*
 * Renders a page header as a breadcrumb of parent-menu links followed by the page title. It also
 * resolves a session for the header by walking up its owner chain to the enclosing page.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面头部：上级菜单路径与页面标题
 */
public class UIHeader extends UIComponent implements cn.cerc.db.core.IHandle {
    /**
     * Each entry is a two-element array of url then display name, kept in insertion order for the
     * breadcrumb.
     */
    private final List<String[]> leftMenus = new ArrayList<>();
    private String pageTitle = "";

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    public void addLeftMenu(String url, String name) {
        leftMenus.add(new String[]{url, name});
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"header\">");
        // Every menu link is followed by a '>' separator, so the title always comes after the last
        // link; url and name are both HTML-escaped.
        for (String[] menu : leftMenus)
            html.print("<a href=\"%s\">%s</a> &gt; ", HtmlWriter.escape(menu[0]), HtmlWriter.escape(menu[1]));
        html.println("<h1>%s</h1></div>", HtmlWriter.escape(pageTitle));
    }

    /** 页面所属表单的会话 */
    @Override
    public cn.cerc.db.core.ISession getSession() {
        // Climbs owners until the first AbstractPage; with no such ancestor the result is null
        // rather than an exception.
        UIComponent owner = getOwner();
        while (owner != null && !(owner instanceof cn.cerc.ui.mvc.AbstractPage))
            owner = owner.getOwner();
        return owner == null ? null : ((cn.cerc.ui.mvc.AbstractPage) owner).getForm().getSession();
    }

    @Override
    public void setSession(cn.cerc.db.core.ISession session) {
    }
}
