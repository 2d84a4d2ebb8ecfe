// Stand-in for the framework's RadioField, written from this module's calls: a number field of a
// record shown as the caption of that index (0 the first caption).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }

    @Override
    public String getText(DataRow row) {
        int index = row == null ? -1 : row.getInt(getField());
        return index >= 0 && index < items.size() ? HtmlWriter.escape(items.get(index)) : super.getText(row);
    }
}
