package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.function.Supplier;

/**
 * 手机卡片的常用区块：单号（含状态与链接）、人员姓名、自定义内容、品名规格
 */
public class SsrChunkStyleCommon {

    public SsrBlock getTBNo(DataSet dataSet, String title, String tbNoField, String statusField, Supplier<String> url) {
        return SsrBlockStyleDefault.textSlot(title, tbNoField, row -> {
            int status = row.getInt(statusField);
            String text = status == 1 ? "已生效" : status == -1 ? "已作废" : "草稿";
            return String.format("<a href=\"%s\">%s</a> (%s)", HtmlWriter.escape(url.get()),
                    HtmlWriter.escape(row.getString(tbNoField)), text);
        });
    }

    public SsrBlock getUserField(String title, String codeField, String nameField) {
        return SsrBlockStyleDefault.textSlot(title, codeField, row -> HtmlWriter.escape(row.getString(nameField)));
    }

    /** 内容由 supplier 给出（已是 HTML） */
    public SsrBlock getCustomString(String title, String field, Supplier<String> supplier) {
        return SsrBlockStyleDefault.textSlot(title, field, row -> supplier.get());
    }

    public DescSpecBlock getDescSpecField(DataSet dataSet, String partCodeField) {
        return new DescSpecBlock(partCodeField);
    }

    /**
     * 品名规格区块：品名、规格取自所设栏位
     */
    public static class DescSpecBlock extends SsrBlock {
        private String title = "";
        private String partCode;
        private String descField = "Desc_";
        private String specField = "Spec_";

        public DescSpecBlock(String partCodeField) {
            super("", "text", partCodeField);
            this.partCode = partCodeField;
        }

        public DescSpecBlock title(String title) {
            this.title = title;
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

        public DescSpecBlock row() {
            return this;
        }

        @Override
        public void output(HtmlWriter html, DataRow row) {
            String text = row.getString(descField);
            if (!row.getString(specField).isEmpty())
                text += "，" + row.getString(specField);
            html.print("<span><label>%s：</label>%s (%s)</span> ", HtmlWriter.escape(title), HtmlWriter.escape(text),
                    HtmlWriter.escape(row.getString(partCode)));
        }
    }
}
