// Stand-in for the framework's AbstractField, written from this module's calls: one field of a
// record, shown as a grid cell (text or link) or as a form input. Its name and its text (the record's
// value, a value set on it, what its builders give) are HTML, written as they are; what goes into an
// attribute (an input's value, an address) is escaped.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.function.BiConsumer;

public class AbstractField extends UIComponent {
    private String name;
    private String field;
    private int width;
    private String shortName;
    private Boolean readonly;
    private boolean hidden;
    private boolean required;
    private boolean autofocus;
    private String align;
    private String dialog;
    private String placeholder;
    private String pattern;
    private String oninput;
    private String onclick;
    private String value;
    private String inputType = "text";
    private BiConsumer<DataRow, UrlRecord> urlBuilder;
    private BiConsumer<DataRow, HtmlWriter> textBuilder;
    private final Editor editor = new Editor();

    /** The script hooks of an editable cell; kept for the product's scripts, which are not served. */
    public static class Editor {
        private String onUpdate;

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }

        public String getOnUpdate() {
            return onUpdate;
        }

        private final java.util.List<String> dataField = new java.util.ArrayList<>();

        /** The fields of the record passed to the update script (kept for the product's scripts). */
        public java.util.List<String> getDataField() {
            return dataField;
        }
    }

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(null);
        this.name = name;
        this.field = field;
        this.width = width;
        this.fieldOwner = owner;
        if (owner instanceof FieldOwner)
            ((FieldOwner) owner).addField(this);
        else if (owner != null)
            setOwner(owner);
    }

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    /** A part that lays out the fields created in it (a grid, a grid line, a form). */
    public interface FieldOwner {
        void addField(AbstractField field);

        /** The record a form shows and reads its fields into (none for a grid). */
        default DataRow current() {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getShortName() {
        return shortName != null ? shortName : name;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public boolean isReadonly() {
        return Boolean.TRUE.equals(readonly);
    }

    /** A grid cell is edited only where the field was set not readonly. */
    public boolean isEditable() {
        return Boolean.FALSE.equals(readonly);
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public String getAlign() {
        return align;
    }

    public AbstractField setDialog(String... dialog) {
        this.dialog = String.join(",", dialog);
        return this;
    }

    public String getDialog() {
        return dialog;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    protected AbstractField setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public Editor getEditor() {
        return editor;
    }

    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        this.textBuilder = textBuilder;
        return this;
    }

    /** The text of the field in the record. */
    public String getText(DataRow row) {
        if (textBuilder != null) {
            HtmlWriter html = new HtmlWriter();
            textBuilder.accept(row, html);
            return html.toString();
        }
        if (value != null && (field == null || row == null || !row.exists(field)))
            return value;
        return row == null || field == null ? "" : row.getString(field);
    }

    /** A grid cell: a link when the field builds one, else its text (read after the link is built). */
    public void outputCell(HtmlWriter html, DataRow row) {
        UrlRecord url = new UrlRecord();
        if (urlBuilder != null) {
            urlBuilder.accept(row, url);
            scriptLink(url);
        }
        String text = getText(row);
        if (url.getSite() != null) {
            // a link's script (onclick) is given the record of its row (data-row), the row that it reads as its own
            html.print("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url.getUrl()), url.getOnclick() == null ? "" : String.format(
                    " onclick=\"%s\" data-row=\"%s\"", HtmlWriter.escape(url.getOnclick()), HtmlWriter.escape(row.json())),
                    url.getName() != null ? url.getName() : text);
            return;
        }
        html.print(text);
    }

    /** A form row: its caption and an input named after the field. */
    public void outputInput(HtmlWriter html, DataRow row) {
        String text = row == null || field == null ? (value == null ? "" : value) : row.getString(field);
        if (hidden) {
            html.println("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", field, HtmlWriter.escape(text));
            return;
        }
        html.print("<div><label for=\"%s\">%s</label> ", field, name);
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", inputType, field, field, HtmlWriter.escape(text));
        if (isReadonly())
            html.print(" readonly");
        if (required)
            html.print(" required");
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
        html.println("/></div>");
    }

    @Override
    public void output(HtmlWriter html) {
        outputInput(html, null);
    }

    private final UIComponent fieldOwner;

    private java.util.function.Supplier<DataRow> record;

    /** The form that holds the field gives the record its value is read from. */
    public AbstractField setRecord(java.util.function.Supplier<DataRow> record) {
        this.record = record;
        return this;
    }

    /**
     * The value of the field in the record of its form (the record set by the form, else its owner's),
     * as read from the request; when the record has none, the field's own value.
     */
    public String getString() {
        DataRow row = record != null ? record.get()
                : fieldOwner instanceof FieldOwner ? ((FieldOwner) fieldOwner).current() : null;
        if (row != null && field != null && row.exists(field))
            return row.getString(field);
        return value == null ? "" : value;
    }

    /** The type of the field's input (text, number...). */
    public AbstractField setHtmType(String htmType) {
        return setInputType(htmType);
    }

    public int getInt(int def) {
        return cn.cerc.db.core.Utils.strToIntDef(getString(), def);
    }

    private static final java.util.regex.Pattern DELETE_ALTER = java.util.regex.Pattern
            .compile("^javascript:delete(?:Row)?Alter\\('([^']+)',\\s*'?([^,')]*)'?");

    /**
     * The product's script deleteAlter(url, it, ...) (or deleteRowAlter) asks and then calls url?it=..;
     * without the script it is a link.
     */
    private static void scriptLink(UrlRecord url) {
        java.util.regex.Matcher m = url.getSite() == null ? null : DELETE_ALTER.matcher(url.getSite());
        if (m != null && m.find())
            url.setSite(m.group(1)).putParam("it", m.group(2));
    }

    public String getOnclick() {
        return onclick;
    }
}
