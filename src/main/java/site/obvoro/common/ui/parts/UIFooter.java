/*
 * Collects caption and URL pairs and renders each as one control chosen by matching the URL. An
 * addShopping URL submits the shopping form JspPage builds, appendOP becomes a post form to
 * createOP, and scanWorkPlan becomes a get form asking for wpNo. A URL PageScripts.submitForm
 * understands uses its markup, and anything else is a plain link. Child components, such as the
 * operation area, render after the buttons inside the same footer div. JspPage reads getButtons
 * and getShoppingCheckName before rendering to decide how grids are wired.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import site.obvoro.common.ui.PageScripts;

/**
 * 页面底部操作按钮：链接到表单方法；javascript:submitForm(...) 的按钮提交其表单（PageScripts.submitForm）
 */
public class UIFooter extends UIComponent {
    /**
     * Each entry is {caption, url}; getButtons returns this same list.
     */
    private final List<String[]> buttons = new ArrayList<>();

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public void addButton(String caption, String url) {
        buttons.add(new String[]{caption, url});
    }

    /** 全选的勾选框由产品脚本实现（未提供）；勾选框的名称用于加入单据（addShopping） */
    public void setCheckAllTargetId(String targetId) {
        this.checkAllTargetId = targetId;
    }

    @Override
    public void output(HtmlWriter html) {
        // With no buttons and no child components, the footer emits nothing at all.
        if (buttons.isEmpty() && getComponents().isEmpty())
            return;
        html.print("<div class=\"footer\">");
        for (String[] button : buttons) {
            // Computed for every button but used only when no earlier pattern matches.
            String submit = PageScripts.submitForm(button[0], button[1]);
            Matcher shop = SHOPPING.matcher(button[1]);
            // For example, javascript:appendOP('WK001') on a TFrmWorkPlan page posts tbNo=WK001 to
            // TFrmWorkPlan.createOP.
            Matcher op = APPEND_OP.matcher(button[1]);
            // The first matching branch wins, checked in the order shopping, appendOP,
            // scanWorkPlan, submitForm, then plain link.
            if (shop.find())
                html.print("<button type=\"submit\" form=\"shopping\">%s</button> ", HtmlWriter.escape(button[0]));
            else if (op.find())
                html.print("<form method=\"post\" action=\"%s.createOP\"><input type=\"hidden\" name=\"tbNo\" value=\"%s\"/>"
                        + "制程：<input name=\"procCode\" placeholder=\"制程代码\"/> <button type=\"submit\">%s</button></form> ",
                        HtmlWriter.escape(formId()), HtmlWriter.escape(op.group(1)), HtmlWriter.escape(button[0]));
            else if (button[1].matches("javascript:\\s*scanWorkPlan\\(\\);?"))
                // 扫描派工单二维码（产品脚本）：派工单号手动输入，以 wpNo 重新打开当前页面
                html.print("<form method=\"get\">派工单号：<input name=\"wpNo\" placeholder=\"派工单号\"/> "
                        + "<button type=\"submit\">%s</button></form> ", HtmlWriter.escape(button[0]));
            else if (submit != null)
                html.print("%s ", submit);
            else
                html.print("<a class=\"button\" href=\"%s\">%s</a> ", HtmlWriter.escape(button[1]),
                        HtmlWriter.escape(button[0]));
        }
        super.output(html);
        html.println("</div>");
    }

    private UIComponent operation;

    /** 按钮旁的操作区 */
    public UIComponent getOperation() {
        // Created lazily, so the footer has no operation child until first asked; once created, it
        // stops the footer from being skipped as empty.
        if (operation == null)
            operation = new UIComponent(this);
        return operation;
    }

    /** 已加入的按钮（标题、链接） */
    public List<String[]> getButtons() {
        return buttons;
    }

    private static final Pattern SHOPPING = Pattern.compile("javascript:addShopping\\('([^']*)'\\)");
    private static final Pattern APPEND_OP = Pattern.compile("javascript:appendOP\\('([^']*)'\\)");
    private String checkAllTargetId;

    /**
     * 勾选后“加入”单据的按钮（javascript:addShopping('单别')）所提交的勾选框名称，没有此按钮时为 null；
     * 页面将资料表格放入 id 为 shopping 的表单，提交到表单的 appendShopping
     */
    public String getShoppingCheckName() {
        // Returns checkAllTargetId as soon as any button matches, so the result is null both
        // without such a button and when no target id was set.
        for (String[] button : buttons)
            if (SHOPPING.matcher(button[1]).find())
                return checkAllTargetId;
        return null;
    }

    private String formId() {
        UIComponent page = getOwner();
        // Walks up the owners to the enclosing page; outside a page the form id is empty, giving
        // the action ".createOP".
        while (page != null && !(page instanceof cn.cerc.ui.mvc.AbstractPage))
            page = page.getOwner();
        return page == null ? "" : ((cn.cerc.ui.mvc.AbstractPage) page).getForm().getClass().getSimpleName();
    }
}
