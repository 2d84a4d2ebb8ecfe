/*
 * Lays out a page from a header, message box, toolbar, content area and footer, attached in that
 * order. Before rendering, output rewires the content tree. Grids are bound to a save-button form,
 * or switched to script rows by footer buttons or editable fields, optionally prefilled from
 * _copy, and moved into a shopping form when the footer has an addShopping button. The finished
 * markup is passed through PageScripts.draw with the form class. Search and document forms built
 * here post back to the last path segment of the request URI.
 */
package site.obvoro.common.ui.page;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;

import java.util.function.Consumer;

import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 表单页面：头部、提示信息、工具栏、内容与底部按钮
 */
public class JspPage extends AbstractPage {
    private final UIHeader header;
    private final UIComponent messageBox;
    private final UIToolbar toolbar;
    private final UIComponent content;
    private final UIFooter footer;

    public JspPage(IForm form) {
        super(form);
        header = new UIHeader(this);
        messageBox = new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                // Writes nothing when the page message is empty.
                if (!getMessage().isEmpty())
                    html.println("<div class=\"message\">%s</div>", getMessage());
            }
        };
        toolbar = new UIToolbar(this);
        content = new UIComponent(this);
        footer = new UIFooter(this);
    }

    @Override
    public String getTitle() {
        return header.getPageTitle();
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar() {
        return toolbar;
    }

    public UIComponent getContent() {
        return content;
    }

    public JspPage getDocument() {
        return this;
    }

    public UIFooter getFooter() {
        return footer;
    }

    /**
     * 取请求参数 key 的值并记入缓存；请求中没有时取缓存中的值
     */
    public String getValue(MemoryBuffer buff, String key) {
        // A request value wins and overwrites the buffer; when the parameter is absent, the last
        // buffered value is returned. For example, page=2 once and then no page parameter still
        // yields 2. buff is used in both branches.
        String value = getForm().getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        return buff.getString(key);
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner, dataSet);
    }

    public void appendContent(Consumer<HtmlWriter> writer) {
        // Anonymous child of content, so the writer runs each time content is output rather than
        // now.
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** 产品脚本（js/...）未提供，页面不依赖脚本 */
    public void addScriptCode(Consumer<HtmlWriter> script) {
    }

    /** 产品脚本（js/...）未提供，页面不依赖脚本 */
    public void addScriptFile(String file) {
    }

    /** 产品样式（css/...）未提供 */
    public void addCssFile(String file) {
    }

    /**
     * Id of the form that grid inputs join; set through setSearchWaitingId, or filled by output
     * from saveFormId when still null.
     */
    private String searchWaitingId;

    /** 查询表单：栏位的值取自请求，无则取自缓存 buff；提交回当前表单方法 */
    public UIFormSearch createSearch(MemoryBuffer buff) {
        UIFormSearch search = new UIFormSearch(content, getForm().getRequest(), buff);
        // A URI of /app/TFrmTranAD.modify gives the action TFrmTranAD.modify; a URI with no slash
        // is kept whole, since lastIndexOf returns -1.
        String uri = getForm().getRequest().getRequestURI();
        search.setAction(uri.substring(uri.lastIndexOf('/') + 1));
        return search;
    }

    public UIFormHorizontal createSearch() {
        // Passes a null buffer; the UIFormSearch is returned under its UIFormHorizontal type.
        return createSearch(null);
    }

    /** 单头表单的 id：页面中单身表格的可编辑栏位随此表单一并提交 */
    public void setSearchWaitingId(String searchWaitingId) {
        this.searchWaitingId = searchWaitingId;
    }

    @Override
    public void output(HtmlWriter html) {
        if (searchWaitingId == null)
            searchWaitingId = saveFormId(content);
        // The grid mode is chosen in this order, and only one applies. A form id binds every
        // grid's inputs to that form. Otherwise a footer URL matching SCRIPT_ROWS turns on script
        // rows for every grid; thanks to the word boundary and the parenthesis, updateData1(
        // matches but updateData2( does not. Otherwise replaceRows looks for grids with a
        // recognised edit handler.
        if (searchWaitingId != null)
            eachGrid(content, grid -> grid.setInputForm(searchWaitingId));
        else if (footer.getButtons().stream().anyMatch(button -> SCRIPT_ROWS.matcher(button[1]).find()))
            eachGrid(content, grid -> grid.setScriptRows(true));
        else
            replaceRows(content);
        // _copy carries two column names, source then target, and each grid row gets the target
        // set to the source as a double. For example, _copy=A_&_copy=B_ copies 12.5 from A_ into
        // B_. A single value makes copy[1] throw ArrayIndexOutOfBoundsException.
        String[] copy = getForm().getRequest().getParameterValues("_copy");
        if (copy != null)
            // 复制链接（copyReqNum）：各行的一栏（建议生产）填入另一栏（转单数量）
            eachGrid(content, grid -> grid.dataSet().records().forEach(row -> row.setValue(copy[1], row.getDouble(copy[0]))));
        // Null unless an addShopping button exists; otherwise it is whatever name
        // setCheckAllTargetId set, which may also be null.
        String checkName = footer.getShoppingCheckName();
        if (checkName != null) {
            // 勾选加入单据：资料表格放入 shopping 表单，提交到表单的 appendShopping
            for (UIComponent item : new java.util.ArrayList<>(content.getComponents())) {
                if (item instanceof DataGrid) {
                    cn.cerc.ui.vcl.UIForm shopping = new cn.cerc.ui.vcl.UIForm(content);
                    shopping.setId("shopping");
                    // For form class TFrmTranAD this posts to TFrmTranAD.appendShopping, with the
                    // check-box name as the hidden checkName.
                    shopping.setAction(getForm().getClass().getSimpleName() + ".appendShopping");
                    shopping.addHidden("checkName", checkName);
                    item.setOwner(shopping);
                }
            }
        }
        // Renders into a separate writer first so PageScripts.draw receives the complete markup
        // before anything reaches html.
        HtmlWriter page = new HtmlWriter();
        super.output(page);
        html.print("%s", site.obvoro.common.ui.PageScripts.draw(page.toString(), getForm().getClass()));
    }

    /** 带“保存”（saveTran）按钮的单头表单的 id，没有时为 null */
    private static String saveFormId(UIComponent owner) {
        // Checks only direct children of owner and returns the first horizontal form with an id
        // that has a ButtonField whose onclick starts with saveTran.
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof UIFormHorizontal && item.getId() != null) {
                for (UIComponent button : ((UIFormHorizontal) item).getButtons().getComponents())
                    if (button instanceof cn.cerc.ui.fields.ButtonField && ((cn.cerc.ui.fields.ButtonField) button).getOnclick() != null
                            && ((cn.cerc.ui.fields.ButtonField) button).getOnclick().startsWith("saveTran"))
                        return item.getId();
            }
        }
        return null;
    }

    /** 页面各表格（含表单中的） */
    private static void eachGrid(UIComponent owner, Consumer<DataGrid> action) {
        // Depth-first over the whole tree; once a grid is found, its own children are not
        // searched.
        for (UIComponent item : owner.getComponents()) {
            if (item instanceof DataGrid)
                action.accept((DataGrid) item);
            else
                eachGrid(item, action);
        }
    }

    /**
     * 底部按钮的页面脚本：updateData（updateData1、lotPost，及 saveData 对话框的 submitData）提交所修改的记录；
     * backBA、appendToAH、splitBA 的对话框确认时，及 appendWorkPlan、appendAllNotWork，各行所填数量记入其勾选值
     */
    private static final java.util.regex.Pattern SCRIPT_ROWS = java.util.regex.Pattern.compile(
            "\\b(updateData1?|lotPost|saveData|backBA|appendToAH|splitBA|appendWorkPlan|appendAllNotWork)\\(");

    /**
     * 表格栏位修改时调用 changeReplaceNum、onGridEdit、onGridEdit1（把替换数量、转单数量、退料数量记入该行的勾选值）：
     * 栏位为输入框，所在表单经此脚本（_script）提交
     */
    private void replaceRows(UIComponent owner) {
        // Iterates over a copy because each match adds a hidden input to owner.
        for (UIComponent item : new java.util.ArrayList<>(owner.getComponents())) {
            // For a grid, takes the first editable master-line field whose update call is exactly
            // changeReplaceNum(), onGridEdit() or onGridEdit1(); anything else yields null and is
            // searched recursively.
            String script = !(item instanceof DataGrid) ? null : ((DataGrid) item).getMasterLine().getFields().stream()
                    .filter(field -> field.isEditable()).map(field -> field.getEditor().getOnUpdate())
                    .filter(call -> call != null && call.matches("(changeReplaceNum|onGridEdit1?)\\(\\)")).findFirst().orElse(null);
            if (script != null) {
                ((DataGrid) item).setScriptRows(true);
                // The hidden _script input naming the call is added to the grid's owner, after the
                // grid.
                new UIComponent(owner) {
                    @Override
                    public void output(HtmlWriter html) {
                        html.println("<input type=\"hidden\" name=\"_script\" value=\"%s\"/>", script);
                    }
                };
            } else {
                replaceRows(item);
            }
        }
    }

    /** 产品脚本（js/...）未提供，页面不依赖脚本 */
    public void addScriptFunction(Consumer<HtmlWriter> script) {
    }

    /** 内容区的单据表单：栏位值取请求参数，提交回当前表单方法 */
    public UIFormVertical createForm() {
        UIFormVertical form = new UIFormVertical(content);
        // Fields are read from the request only, with no buffer.
        form.setRequestBuffer(getForm().getRequest(), null);
        String uri = getForm().getRequest().getRequestURI();
        // The action is taken the same way as in createSearch(MemoryBuffer).
        form.setAction(uri.substring(uri.lastIndexOf('/') + 1));
        return form;
    }
}
