package site.obvoro.common.ui.style;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;

/**
 * 手机版列表（VuiChunk）的常用项目
 */
public class SsrChunkStyleCommon {

    /** 品名规格（取 desc_ 栏位） */
    public SsrBlockStyleDefault.Item getDescSpecField(DataSet dataSet, String partCodeField) {
        return new SsrBlockStyleDefault.Item("", "desc_");
    }

    public SsrBlockStyleDefault.Item getVisibleString(String title, String field) {
        return new SsrBlockStyleDefault.Item(title, field);
    }
}
