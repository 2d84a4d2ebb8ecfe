package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.core.ISupplierBlock;

import java.util.function.Supplier;

/**
 * 手机卡片的公用栏位：单号（含状态，链接至单据）、品名规格
 */
public class SsrChunkStyleCommon {

    public ISupplierBlock getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return SsrBlockStyleDefault.of((html, row) -> {
            int status = row.getInt(statusField);
            String text = String.format("%s (%s)", row.getString(field), status == 1 ? "已生效" : status == -1 ? "已作废" : "草稿");
            html.print("<a href=\"%s\">%s</a> ", HtmlWriter.escape(url.get()), HtmlWriter.escape(text));
        });
    }

    public ISupplierBlock getDescSpecField(DataSet dataSet, String title, String field, String partCodeField) {
        return SsrBlockStyleDefault.of((html, row) -> {
            String text = row.getString("Desc_");
            if (!"".equals(row.getString("Spec_")))
                text += "，" + row.getString("Spec_");
            html.print("<span>%s</span> ", HtmlWriter.escape(text));
        });
    }
}
