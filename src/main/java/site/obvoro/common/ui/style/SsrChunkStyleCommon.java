package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiChunkItem;

import java.util.function.Supplier;

/**
 * 手机卡片的常用项目：单号（链接，附状态）、品名规格、商品类别、人员、自定义文字、有内容才显示的文字
 */
public class SsrChunkStyleCommon {

    public VuiChunkItem getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new VuiChunkItem(title, row -> {
            int status = row.getInt(statusField);
            String text = row.getString(field) + (status == 1 ? " (已生效)" : status == -1 ? " (已作废)" : " (草稿)");
            return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), HtmlWriter.escape(text));
        });
    }

    /** 内容由 supplier 按当前记录写出（HTML） */
    public VuiChunkItem getCustomString(String title, String field, Supplier<String> supplier) {
        return new VuiChunkItem(title, row -> supplier.get());
    }

    /** 品名规格：品名、规格默认取 Desc_、Spec_，可另设栏位、标题与商品编号栏位 */
    public DescSpecBlock getDescSpecField(DataSet dataSet, String partCodeField) {
        return new DescSpecBlock(partCodeField);
    }

    public VuiChunkItem getPartClassField() {
        return new VuiChunkItem("商品类别", row -> HtmlWriter.escape(String.join("-", row.getString("Class1_"),
                row.getString("Class2_"), row.getString("Class3_"))));
    }

    public VuiChunkItem getCustomRowString(String title, String field, Supplier<String> text) {
        return new VuiChunkItem(title, row -> HtmlWriter.escape(text.get()));
    }

    /** 人员：显示其姓名栏位 nameField */
    public VuiChunkItem getUserField(String title, String field, String nameField) {
        return new VuiChunkItem(title, row -> HtmlWriter.escape(row.getString(nameField)));
    }

    public VuiChunkItem getVisibleString(String title, String field) {
        return new VuiChunkItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    /**
     * 品名规格项目：标题默认“品名规格”，品名、规格取自所设栏位；设了商品编号栏位时附上商品编号
     */
    public static class DescSpecBlock extends VuiChunkItem {
        private String partCode;
        private String descField = "Desc_";
        private String specField = "Spec_";

        public DescSpecBlock(String partCodeField) {
            super("品名规格", null);
            this.partCode = partCodeField;
        }

        public DescSpecBlock title(String title) {
            text(title);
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
            return this;
        }

        @Override
        protected String getText(DataRow row) {
            String text = row.getString(descField);
            if (!row.getString(specField).isEmpty())
                text += "，" + row.getString(specField);
            if (partCode != null && row.hasValue(partCode))
                text += " (" + row.getString(partCode) + ")";
            return HtmlWriter.escape(text);
        }
    }
}
