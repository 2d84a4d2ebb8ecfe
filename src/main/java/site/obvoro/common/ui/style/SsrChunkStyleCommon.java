package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiChunkItem;

import java.util.function.Supplier;

/**
 * 手机卡片的常用项目：单号（链接，附状态）、单号-单序、品名规格、商品类别、人员、自定义文字、有内容才显示的文字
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

    public VuiChunkItem getDescSpecField(DataSet dataSet, String partCodeField) {
        return new VuiChunkItem("品名规格", row -> {
            String spec = row.getString("Spec_");
            return HtmlWriter.escape(row.getString("Desc_") + ("".equals(spec) ? "" : "，" + spec));
        });
    }

    /** 单号-单序 */
    public VuiChunkItem getTBLinkField(String title, String field, String itField) {
        return new VuiChunkItem(title, row -> HtmlWriter.escape(row.getString(field) + "-" + row.getString(itField)));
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

    /** 单号：链接到该单别的修改页面（单号前两码为单别，如 OP 单号链接 TFrmTranOP.modify） */
    public VuiChunkItem getTBLinkField(String title, String field) {
        return new VuiChunkItem(title, row -> {
            String tbNo = row.getString(field);
            if (tbNo.length() <= 2)
                return HtmlWriter.escape(tbNo);
            return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tbNo.substring(0, 2),
                    java.net.URLEncoder.encode(tbNo, java.nio.charset.StandardCharsets.UTF_8), HtmlWriter.escape(tbNo));
        });
    }

    /** 品名规格（Desc_、Spec_），标题为 title（空时不显示标题） */
    public VuiChunkItem getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        return new VuiChunkItem(title, row -> {
            String spec = row.getString("Spec_");
            return HtmlWriter.escape(row.getString("Desc_") + ("".equals(spec) ? "" : "，" + spec));
        });
    }
}
