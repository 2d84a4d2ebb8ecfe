// Stand-in for the framework's RadioField, written from this module's calls: a field whose number
// is shown as the name of the choice at that position.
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

    public RadioField add(Enum<?>[] values) {
        for (Enum<?> value : values)
            items.add(value.name());
        return this;
    }

    @Override
    public String getText(DataRow row) {
        if (row == null)
            return "";
        String value = row.getString(getField());
        for (String item : items)
            if (item.equals(value))
                return HtmlWriter.escape(item);
        int index = row.getInt(getField());
        return index >= 0 && index < items.size() ? HtmlWriter.escape(items.get(index)) : HtmlWriter.escape(value);
    }

    /** The captions of the values 0, 1, 2, ... of the field. */
    public RadioField add(String... items) {
        this.items.addAll(Arrays.asList(items));
        return this;
    }
}
