package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiChunkItem;

import java.util.function.Supplier;

/**
 * 手机卡片（VuiChunk）的共用栏位
 */
public class SsrChunkStyleCommon {

    public VuiChunkItem getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new VuiChunkItem(title, row -> String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.get()),
                HtmlWriter.escape(row.getString(field))));
    }

    /** 内容由 supplier 按当前记录写出（HTML） */
    public VuiChunkItem getCustomString(String title, String field, Supplier<String> supplier) {
        return new VuiChunkItem(title, row -> supplier.get());
    }

    public VuiChunkItem getDescSpecField(DataSet dataSet, String field) {
        return new VuiChunkItem("品名规格", row -> HtmlWriter.escape(row.getString("Desc_") + " " + row.getString("Spec_")));
    }

    public VuiChunkItem getPartClassField() {
        return new VuiChunkItem("商品类别", row -> HtmlWriter.escape(String.join("-", row.getString("Class1_"),
                row.getString("Class2_"), row.getString("Class3_"))));
    }
}
