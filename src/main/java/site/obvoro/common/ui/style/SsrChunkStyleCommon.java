package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.function.Supplier;

/**
 * 手机列表的常用区块：单号、人员、有内容才显示的文字
 */
public class SsrChunkStyleCommon {

    public SsrBlock getTBNo(DataSet dataSet, String title, String field, String statusField, Supplier<String> url) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getUserField(String title, String field, String nameField) {
        return new SsrBlock(title, "text", nameField);
    }

    public SsrBlock getVisibleString(String title, String field) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getDescSpecField(DataSet dataSet, String field) {
        return new SsrBlock("品名规格", "text", "Desc_", "Spec_");
    }

    public SsrBlock getCustomString(String title, String field, Supplier<String> text) {
        return new SsrBlock(title, "text", field);
    }

    public SsrBlock getPartClassField() {
        return new SsrBlock("商品类别", "text", "Class1_");
    }
}
