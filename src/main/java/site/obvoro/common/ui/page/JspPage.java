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
                if (!getMessage().isEmpty())
                    html.println("<div class=\"message\">%s</div>", HtmlWriter.escape(getMessage()));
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

    /** 查询表单：栏位的值取自请求，无则取自缓存 buff；提交回当前表单方法 */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal search = new UIFormHorizontal(content, getForm().getRequest(), buff);
        String uri = getForm().getRequest().getRequestURI();
        search.setAction(uri.substring(uri.lastIndexOf('/') + 1));
        return search;
    }

    /** 查询等待提示由产品脚本实现（未提供） */
    public void setSearchWaitingId(String id) {
    }
}
