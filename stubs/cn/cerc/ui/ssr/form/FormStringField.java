// Stand-in for the framework's FormStringField, written from this module's calls: an input block of
// a search form (text, code, date range, check box, hidden).
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrBlock;

public class FormStringField extends SsrBlock {

    public FormStringField(String title, String type, String... fields) {
        super(title, type, fields);
    }

    @Override
    public FormStringField placeholder(String placeholder) {
        super.placeholder(placeholder);
        return this;
    }

    @Override
    public FormStringField readonly(boolean readonly) {
        super.readonly(readonly);
        return this;
    }

    @Override
    public FormStringField required(boolean required) {
        super.required(required);
        return this;
    }

    @Override
    public FormStringField toMap(String key, String value) {
        super.toMap(key, value);
        return this;
    }

    /** A date pattern for the script that checks input, which is not served. */
    public FormStringField patten(String patten) {
        return this;
    }

    /** Focus on load is done by the product's script, which is not served. */
    public FormStringField autofocus(boolean autofocus) {
        return this;
    }

    /** The selection dialog is opened by the product's script, which is not served. */
    public FormStringField dialog(String... dialog) {
        return this;
    }

    /**
     * The fields the block posts, in place of its first one: the one given, or several separated by commas
     * (a code and its name); its others (as maxRecord) stay.
     */
    public FormStringField field(String field) {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (String item : field.split(","))
            if (!item.isBlank() && !items.contains(item.trim()))
                items.add(item.trim());
        if (!fields().isEmpty())
            fields().remove(0);
        fields().removeAll(items);
        fields().addAll(0, items);
        return this;
    }

    /** The block also posts the maximum number of records, in the field given. */
    public FormStringField maxRecord(String field) {
        if (!fields().contains(field))
            fields().add(field);
        return this;
    }

    /** A date pattern for the script that checks input, which is not served. */
    public FormStringField pattern(String pattern) {
        return this;
    }

    /** The hint of the input. */
    public FormStringField title(String title) {
        return placeholder(title);
    }

    /** The kind of date the block takes (its pattern says the format). */
    public FormStringField setKind(DatetimeKindEnum kind) {
        return this;
    }
}
