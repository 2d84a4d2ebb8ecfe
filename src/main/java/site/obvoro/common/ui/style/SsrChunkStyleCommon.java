package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault.RowItem;

import java.util.function.Supplier;

/**
 * 手机卡片的常用项目：单号（链接，附状态）、品名规格、人员、自定义文字、有内容才显示的文字
 */
public class SsrChunkStyleCommon {

    public RowItem getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new RowItem(title, row -> {
            int status = row.getInt(statusField);
            String text = row.getString(field) + (status == 1 ? " (已生效)" : status == -1 ? " (已作废)" : " (草稿)");
            return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()), HtmlWriter.escape(text));
        });
    }

    public RowItem getDescSpecField(DataSet dataSet, String partCodeField) {
        return new RowItem("品名规格", row -> {
            String spec = row.getString("Spec_");
            return HtmlWriter.escape(row.getString("Desc_") + ("".equals(spec) ? "" : "，" + spec));
        });
    }

    public RowItem getCustomRowString(String title, String field, Supplier<String> text) {
        return new RowItem(title, row -> HtmlWriter.escape(text.get()));
    }

    /** 人员：显示其姓名栏位 nameField */
    public RowItem getUserField(String title, String field, String nameField) {
        return new RowItem(title, row -> HtmlWriter.escape(row.getString(nameField)));
    }

    public RowItem getVisibleString(String title, String field) {
        return new RowItem(title, row -> HtmlWriter.escape(row.getString(field)));
    }

    /** 单号：链接到该单别的修改页面（单号前两码为单别，如 OP 单号链接 TFrmTranOP.modify） */
    public RowItem getTBLinkField(String title, String field) {
        return new RowItem(title, row -> {
            String tbNo = row.getString(field);
            if (tbNo.length() <= 2)
                return HtmlWriter.escape(tbNo);
            return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tbNo.substring(0, 2),
                    java.net.URLEncoder.encode(tbNo, java.nio.charset.StandardCharsets.UTF_8), HtmlWriter.escape(tbNo));
        });
    }

    /** 品名规格（Desc_、Spec_），标题为 title */
    public RowItem getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        return new RowItem(title, row -> {
            String spec = row.getString("Spec_");
            return HtmlWriter.escape(row.getString("Desc_") + ("".equals(spec) ? "" : "，" + spec));
        });
    }
}
