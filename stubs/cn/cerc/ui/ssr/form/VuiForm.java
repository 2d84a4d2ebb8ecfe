// Stand-in for the framework's VuiForm, written from this module's calls: a search form whose
// blocks post back to the form; readAll takes the posted values (and keeps them in the buffer),
// or the buffer's values when nothing is posted. Its id is form1, the form that the page's
// submitForm('form1', ...) buttons submit.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class VuiForm extends UIComponent {
    private final List<ISupplierBlock> blocks = new ArrayList<>();
    private final UIComponent buttons = new UIComponent();
    private String action = "";
    private MemoryBuffer buffer;
    private DataRow dataRow = new DataRow();
    private String submitName = "submit";

    public VuiForm(UIComponent owner) {
        super(owner);
        setId("form1");
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public DataRow current() {
        return dataRow;
    }

    /** Strict forms are checked by the product's script, which is not served. */
    public VuiForm strict(boolean strict) {
        return this;
    }

    /** Form layouts saved by users are not kept by this program. */
    public VuiForm templateId(String templateId) {
        return this;
    }

    /** Form layouts saved by users are not kept by this program. */
    public VuiForm loadConfig(IHandle handle) {
        return this;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public SsrBlock addBlock(ISupplierBlock block) {
        blocks.add(block);
        return block instanceof SsrBlock ? (SsrBlock) block : new SsrBlock("", "text");
    }

    public UIComponent getButtons() {
        return buttons;
    }

    /** Reads the blocks' fields; returns whether one of the submit buttons was pressed. */
    public boolean readAll(HttpServletRequest request, String... submitNames) {
        this.submitName = submitNames[0];
        boolean submit = false;
        for (String name : submitNames)
            submit = submit || request.getParameter(name) != null;
        for (ISupplierBlock block : blocks) {
            for (String field : block.fields()) {
                if (submit) {
                    String value = request.getParameter(field);
                    if (value != null) {
                        dataRow.setValue(field, value);
                        if (buffer != null)
                            buffer.setValue(field, value);
                    }
                } else if (buffer != null && buffer.record().exists(field)) {
                    dataRow.setValue(field, buffer.getString(field));
                }
            }
        }
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\"%s>", HtmlWriter.escape(action), attrs());
        for (ISupplierBlock block : blocks)
            block.output(html, dataRow);
        buttons.output(html);
        html.println("<button type=\"submit\" name=\"%s\" value=\"search\">查询</button>", submitName);
        html.println("</form>");
    }

    /** Columns of the layout are arranged by the product's style, which is not served. */
    public VuiForm addColumn(String... titles) {
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }
}
