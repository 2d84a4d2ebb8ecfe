package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;

import java.util.function.Supplier;

/**
 * 手机卡片（VuiChunk）的常用项目
 */
public class SsrChunkStyleCommon {

    /** 品名规格 */
    public SsrBlockStyleDefault.Item getDescSpecField(DataSet dataSet, String partCodeField) {
        return new SsrBlockStyleDefault.Item("品名规格", ds -> {
            String spec = ds.getString("Spec_");
            return HtmlWriter.escape(ds.getString("Desc_") + ("".equals(spec) ? "" : "，" + spec));
        });
    }

    /** 单号-单序 */
    public SsrBlockStyleDefault.Item getTBLinkField(String title, String field, String itField) {
        return new SsrBlockStyleDefault.Item(title,
                ds -> HtmlWriter.escape(ds.getString(field) + "-" + ds.getString(itField)));
    }

    /** 单号链接 */
    public SsrBlockStyleDefault.Item getTBNo(DataSet dataSet, String title, String field, String statusField,
            Supplier<String> url) {
        return new SsrBlockStyleDefault.Item(title, ds -> String.format("<a href=\"%s\">%s</a>",
                HtmlWriter.escape(url.get()), HtmlWriter.escape(ds.getString(field))));
    }

    /** 人员姓名 */
    public SsrBlockStyleDefault.Item getUserField(String title, String codeField, String nameField) {
        return new SsrBlockStyleDefault.Item(title, ds -> HtmlWriter.escape(ds.getString(nameField)));
    }
}
