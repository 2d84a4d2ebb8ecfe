// Stand-in for the framework's BooleanField, written from this module's calls: a yes/no field,
// shown with its two texts.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    @Override
    public String getText(DataRow row) {
        return row != null && row.getBoolean(getField()) ? trueText : falseText;
    }
}
