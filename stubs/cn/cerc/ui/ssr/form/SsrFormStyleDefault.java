// Stand-in for the framework's SsrFormStyleDefault, written from this module's calls: makes the
// input blocks of a search form.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, "text", field);
    }

    public FormStringField getCodeName(String title, String field, String... dialog) {
        return new FormStringField(title, "text", field);
    }

    public FormStringField getDateRange(String title, String fieldFrom, String fieldTo) {
        return new FormStringField(title, "text", fieldFrom, fieldTo);
    }

    public FormStringField getBoolean(String title, String field) {
        return new FormStringField(title, "checkbox", field);
    }

    public FormStringField getHiddenField(String title, String field) {
        return new FormStringField(title, "hidden", field);
    }

    public FormStringField getSearchTextButton() {
        return new FormStringField("查询条件", "text", "SearchText_");
    }

    public FormStringField getDatetime(String title, String field) {
        return new FormStringField(title, "text", field);
    }

    public FormStringField getDate(String title, String field) {
        return new FormStringField(title, "text", field);
    }

    public FormStringField getNumber(String title, String field) {
        return new FormStringField(title, "number", field);
    }

    /** The form's 查询 button: VuiForm writes it itself, so this block writes nothing. */
    public FormStringField getSubmitButton() {
        return new FormStringField("", "submit") {
            @Override
            public void output(cn.cerc.mis.core.HtmlWriter html, cn.cerc.db.core.DataRow row) {
            }
        };
    }
}
