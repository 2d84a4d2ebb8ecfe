package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.block.BlockStringField;

import java.util.function.Supplier;

/**
 * 卡片区块（手机版面）的通用项目
 */
public class SsrChunkStyleCommon {

    /** 品名规格 */
    public BlockStringField getDescSpecField(DataSet dataSet, String partCodeField) {
        return new BlockStringField("品名规格", partCodeField).text(() -> {
            String spec = dataSet.getString("Spec_");
            return HtmlWriter.escape(dataSet.getString("Desc_") + ("".equals(spec) ? "" : "，" + spec));
        });
    }

    /** 单号，链接到其单据 */
    public BlockStringField getTBLinkField(String title, String field) {
        BlockStringField item = new BlockStringField(title, field);
        return item;
    }

    /** 单号与单据状态，链接到 url */
    public BlockStringField getTBNo(DataSet dataSet, String title, String tbNoField, String statusField,
            Supplier<String> url) {
        return new BlockStringField(title, tbNoField).text(() -> {
            int status = dataSet.getInt(statusField);
            return HtmlWriter.escape(dataSet.getString(tbNoField) + (status == 1 ? " (已生效)" : status == -1 ? " (已作废)" : " (草稿)"));
        }).url(url);
    }

    /** 人员姓名 */
    public BlockStringField getUserField(String title, String codeField, String nameField) {
        return new BlockStringField(title, nameField);
    }

    /** 自订内容 */
    public BlockStringField getCustomRowString(String title, String field, Supplier<String> text) {
        return new BlockStringField(title, field).text(text);
    }
}
