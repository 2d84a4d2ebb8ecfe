/*
 * Read-only grid field that shows a row's description and spec as one escaped text joined by a
 * full-width comma. The source field names default to Desc_ and Spec_, and the chained setters can
 * change them.
 */
package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/**
 * 品名规格栏位：品名与规格（Desc_、Spec_）合并显示
 */
public class DescSpecField extends AbstractField {

    public DescSpecField(UIComponent owner, String name, String partCodeField) {
        super(owner, name, partCodeField, 8);
        setReadonly(true);
    }

    @Override
    public String getText(DataRow row) {
        // An empty spec drops the separator. For example, Desc_ bolt with Spec_ M6 shows bolt，M6,
        // while an empty Spec_ shows just bolt. Escaping is applied to the joined text.
        String spec = row.getString(specField);
        return HtmlWriter.escape(row.getString(descField) + ("".equals(spec) ? "" : "，" + spec));
    }

    /**
     * These names are read on every getText call, so a setter affects all rows drawn after it.
     */
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }
}
