/*
 * Factory methods that build BlockStringField items for mobile card layouts. Each returns a new
 * item configured with a title, a source field, a text supplier or an overridden valueText. The
 * nested DescSpecBlock combines name, specification and an optional part code into one escaped
 * string, and its setters return itself so calls can chain. Items built on valueText read the row
 * handed to them, while the supplier-based getTBNo reads the current row of the DataSet captured
 * when the item was built.
 */
package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.BlockStringField;

import java.util.function.Supplier;

/**
 * 卡片区块（手机版面）的通用项目：单号（链接，附状态）、单号-单序、品名规格、商品类别、人员、自定义文字、
 * 有内容才显示的文字
 */
public class SsrChunkStyleCommon {

    /** 品名规格：品名、规格默认取 Desc_、Spec_（没有时取小写的 desc_、spec_），可另设栏位、标题与商品编号栏位 */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String partCodeField) {
        // Starts with the title 品名规格 and the fields Desc_ and Spec_; the caller can chain
        // descField, specField and title to change them.
        return new DescSpecBlock(partCodeField);
    }

    /** 品名规格（Desc_、Spec_），标题为 title（空时不显示标题），设了商品编号栏位时附上商品编号 */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        DescSpecBlock item = new DescSpecBlock(partCodeField).title(title);
        // A null or empty title hides the heading rather than printing an empty one.
        if (title == null || title.isEmpty())
            item.hideTitle();
        return item;
    }

    /** 商品类别：大类-中类-小类 */
    public BlockStringField getPartClassField() {
        return new BlockStringField("商品类别", null) {
            @Override
            protected String valueText(DataRow row) {
                // Joins the three class levels with hyphens, e.g. A, B and C give A-B-C; a null
                // row yields an empty string.
                return row == null ? "" : HtmlWriter.escape(String.join("-", row.getString("Class1_"),
                        row.getString("Class2_"), row.getString("Class3_")));
            }
        };
    }

    /** 单号：链接到该单别的修改页面（单号前两码为单别，如 OP 单号链接 TFrmTranOP.modify） */
    public BlockStringField getTBLinkField(String title, String field) {
        return new BlockStringField(title, field) {
            @Override
            protected String valueText(DataRow row) {
                String tbNo = row == null ? "" : row.getString(field);
                // Numbers of two characters or fewer are shown without a link. Longer numbers use
                // their first two characters to pick the form, e.g. OP0001 links to
                // TFrmTranOP.modify with tbNo URL-encoded in UTF-8.
                if (tbNo.length() <= 2)
                    return HtmlWriter.escape(tbNo);
                return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tbNo.substring(0, 2),
                        java.net.URLEncoder.encode(tbNo, java.nio.charset.StandardCharsets.UTF_8), HtmlWriter.escape(tbNo));
            }
        };
    }

    /** 单号-单序 */
    public BlockStringField getTBLinkField(String title, String field, String itField) {
        return new BlockStringField(title, field) {
            @Override
            protected String valueText(DataRow row) {
                // Shows the number and the line joined by a hyphen, e.g. OP0001 and 3 give
                // OP0001-3, with no link.
                return row == null ? "" : HtmlWriter.escape(row.getString(field) + "-" + row.getString(itField));
            }
        };
    }

    /** 单号与单据状态，链接到 url */
    public BlockStringField getTBNo(DataSet dataSet, String title, String tbNoField, String statusField,
            Supplier<String> url) {
        return new BlockStringField(title, tbNoField).text(() -> {
            // Read from the DataSet's current row each time the text is produced, not from a row
            // passed to the item. Status 1 adds 已生效, -1 adds 已作废, and any other value adds 草稿.
            int status = dataSet.getInt(statusField);
            return HtmlWriter.escape(dataSet.getString(tbNoField) + (status == 1 ? " (已生效)" : status == -1 ? " (已作废)" : " (草稿)"));
        }).url(url);
    }

    /** 人员：显示其姓名栏位 nameField */
    public BlockStringField getUserField(String title, String codeField, String nameField) {
        // Shows the name column as plain field text.
        return new BlockStringField(title, nameField);
    }

    /** 自订内容：由 text 按当前记录写出（HTML） */
    public BlockStringField getCustomRowString(String title, String field, Supplier<String> text) {
        // The supplier's string becomes the item's text; the doc comments treat it as HTML, so any
        // escaping is up to the supplier.
        return new BlockStringField(title, field).text(text);
    }

    /** 自订内容：由 supplier 按当前记录写出（HTML） */
    public BlockStringField getCustomString(String title, String field, Supplier<String> supplier) {
        return new BlockStringField(title, field).text(supplier);
    }

    /** 栏位的文字 */
    public BlockStringField getVisibleString(String title, String field) {
        return new BlockStringField(title, field);
    }

    /**
     * 品名规格项目：标题默认“品名规格”，品名、规格取自所设栏位；设了商品编号栏位时附上商品编号
     */
    public static class DescSpecBlock extends BlockStringField {
        /**
         * Name of the part-code field; when it is null no code is appended.
         */
        private String partCode;
        private String descField = "Desc_";
        private String specField = "Spec_";

        public DescSpecBlock(String partCodeField) {
            super("品名规格", null);
            this.partCode = partCodeField;
        }

        @Override
        public DescSpecBlock title(String title) {
            super.title(title);
            return this;
        }

        public DescSpecBlock partCode(String partCode) {
            this.partCode = partCode;
            return this;
        }

        public DescSpecBlock descField(String descField) {
            this.descField = descField;
            return this;
        }

        public DescSpecBlock specField(String specField) {
            this.specField = specField;
            return this;
        }

        @Override
        public DescSpecBlock hideTitle() {
            super.hideTitle();
            return this;
        }

        @Override
        public DescSpecBlock row() {
            // Returns this without calling the parent's row(), keeping DescSpecBlock as the
            // chained type.
            return this;
        }

        @Override
        protected String valueText(DataRow row) {
            if (row == null)
                return "";
            // Falls back to lowercase names only when the configured desc field is absent and its
            // lowercase form exists. The spec field follows the same choice, so both columns must
            // share one naming style.
            boolean lower = !row.exists(descField) && row.exists(descField.toLowerCase());
            String desc = row.getString(lower ? descField.toLowerCase() : descField);
            String spec = row.getString(lower ? specField.toLowerCase() : specField);
            // Example: desc 螺丝, spec M3 and part code P01 give 螺丝，M3 (P01). An empty spec drops
            // the comma, and a part code with no value is left out.
            String text = desc + (spec.isEmpty() ? "" : "，" + spec);
            if (partCode != null && row.hasValue(partCode))
                text += " (" + row.getString(partCode) + ")";
            return HtmlWriter.escape(text);
        }
    }
}
