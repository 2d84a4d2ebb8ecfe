// Stand-in for the framework's RadioField, written from this module's calls: a field whose integer
// value picks one of its texts (0 the first, 1 the second, ...).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.List;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        this.items.addAll(List.of(items));
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        int index = row.getInt(getField());
        return HtmlWriter.escape(index >= 0 && index < items.size() ? items.get(index) : row.getString(getField()));
    }
}
