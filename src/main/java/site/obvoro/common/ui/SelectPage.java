/*
 * Builds a product-picking dialog for a document form. A search box posts SearchText_ back to the
 * same action, and the product service fills a grid whose rows carry partCode check boxes that a
 * footer button submits. When the request already carries partCode values, they go to the form's
 * appendBody. On success the message is parked in a user-form buffer keyed by the owner page and
 * the browser is redirected there; otherwise the message is shown above a fresh search. Conditions
 * passed to exec(Object...) accumulate in params and are merged into each service query.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.page.JspPageDialog;

/**
 * 商品选择页面：查询商品，勾选后加入单据（由单据表单的 appendBody 处理），成功后回到单据修改页面
 */
public class SelectPage {
    /**
     * Cast to ShoppingForm in exec when codes are posted; SelectPageFactory only creates pages for
     * such forms.
     */
    private final CustomForm form;
    /**
     * Must contain a dot: getOwnerPage takes the text before the first dot as the owning form, and
     * with no dot substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    private final String action;

    public SelectPage(CustomForm form, String action) {
        this.form = form;
        this.action = action;
    }

    /** 所属单据的修改页面，如 FrmStepDepute.modify；表单没有 modify 时取其 modify 开头的页面，如 TFrmPurPlan.modifyPur */
    public String getOwnerPage() {
        String page = null;
        // Scans public methods, inherited ones included, for parameterless names starting with
        // modify that CustomForm does not declare. An exact "modify" always replaces an earlier
        // pick. Among several other modify* names, the pick follows getMethods order, which the
        // JVM leaves unspecified.
        for (java.lang.reflect.Method method : form.getClass().getMethods())
            if (method.getName().startsWith("modify") && method.getParameterCount() == 0
                    && method.getDeclaringClass() != CustomForm.class && (page == null || method.getName().equals("modify")))
                page = method.getName();
        // Example: action "TFrmPurPlan.select" with only modifyPur found gives
        // "TFrmPurPlan.modifyPur"; with nothing found it gives "TFrmPurPlan.modify".
        return action.substring(0, action.indexOf('.')) + "." + (page == null ? "modify" : page);
    }

    public IPage exec() {
        JspPageDialog page = new JspPageDialog(form);
        page.getHeader().addLeftMenu(getOwnerPage(), "返回单据");
        page.getHeader().setPageTitle("选择商品");
        // All grid check boxes share the name partCode, so this returns every checked code, or
        // null when none was posted.
        String[] codes = form.getRequest().getParameterValues("partCode");
        if (codes != null && codes.length > 0) {
            List<ShopRecord> list = new ArrayList<>();
            // Each checked code becomes a ShopRecord with 1 as its second argument; repeated codes
            // stay as separate records.
            for (String code : codes)
                list.add(new ShopRecord(code, 1));
            ShoppingHandle sh = new ShoppingHandle();
            // An IOException is turned into a handle message instead of propagating, so the
            // outcome still depends on sh.isResult().
            try {
                ((ShoppingForm) form).appendBody(page, sh, list);
            } catch (IOException e) {
                sh.addMessage(e.getMessage());
            }
            if (sh.isResult()) {
                // The message is stored under msg in a buffer keyed by the user code and the owner
                // page address; try-with-resources closes the buffer before the redirect is
                // returned.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getOwnerPage())) {
                    buff.setValue("msg", sh.getMessage());
                }
                return new RedirectPage(form, getOwnerPage());
            }
            page.setMessage(sh.getMessage());
        }

        // Null on first open; it is escaped before being echoed into the value attribute and sent
        // to the service as an empty string.
        String searchText = form.getRequest().getParameter("SearchText_");
        UIForm search = new UIForm(page.getContent());
        search.setAction(action);
        new UIText(search).setText(String.format("<div><label>查询条件</label> <input name=\"SearchText_\" value=\"%s\"/>"
                + " <button type=\"submit\">查询</button></div>", HtmlWriter.escape(searchText)));

        // Conditions collected by exec(Object...) are added to the query row next to the search
        // text.
        DataRow headIn = DataRow.of("SearchText_", searchText == null ? "" : searchText).copyValues(params);
        ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(form, headIn);
        // On failure only the search form and the message are rendered, with no grid and no add
        // button.
        if (svr.isFail()) {
            page.setMessage(svr.message());
            return page;
        }
        UIForm select = new UIForm(page.getContent());
        select.setAction(action);
        select.setId("selectForm");
        DataGrid grid = page.createGrid(select, svr.dataOut());
        AbstractField check = new StringField(grid, "选择", "Code_", 2);
        // Each row's box carries its escaped product code, which exec reads back as partCode on
        // the next request.
        check.createText((row, html) -> html.print("<input type=\"checkbox\" name=\"partCode\" value=\"%s\"/>",
                HtmlWriter.escape(row.getString("Code_"))));
        new StringField(grid, "商品编号", "Code_", 4);
        new DescSpecField(grid, "品名规格", "Code_");
        new StringField(grid, "单位", "Unit_", 2);
        // Submits selectForm through the page script, posting the checked codes back to this same
        // action.
        page.getFooter().addButton("加入单据", "javascript:submitForm('selectForm')");
        return page;
    }

    /**
     * Filled by exec(Object...) and never cleared, so conditions stay in effect for later calls on
     * the same instance.
     */
    private final DataRow params = new DataRow();

    /** 以 name, value, ... 为商品查询的附加条件 */
    public IPage exec(Object... args) {
        // Arguments are read as name, value pairs; an odd trailing argument is ignored, e.g.
        // ("Type_", 1, "x") sets only Type_.
        for (int i = 0; i + 1 < args.length; i += 2)
            params.setValue(args[i].toString(), args[i + 1]);
        return exec();
    }
}
