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

    /** 自定义内容（已是 HTML，如链接） */
    public RowItem getCustomString(String title, String field, Supplier<String> html) {
        return new RowItem(title, row -> html.get());
    }

    /** 单号：链接到该单别的修改页面 */
    public RowItem getTBLinkField(String title, String field) {
        return new RowItem(title, row -> site.obvoro.common.utils.SsrTemplateUtils.getTBlinkField(row, field));
    }
}
