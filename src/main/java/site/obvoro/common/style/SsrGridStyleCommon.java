/*
 * Builds a titled grid column whose cell content is whatever the supplier returns, evaluated for
 * each rendered row.
 */
package site.obvoro.common.style;

import cn.cerc.ui.ssr.grid.GridColumn;

import java.util.function.Supplier;

/**
 * 表格（VuiGrid）的共用栏位
 */
public class SsrGridStyleCommon {

    /** 内容由 supplier 按当前记录写出（HTML） */
    public GridColumn getCustomString(String title, String field, Supplier<String> supplier, int width) {
        return new GridColumn(title, row -> supplier.get());
    }
}
