/*
 * Wraps search-form SsrBlocks: one helper appends a maximum-record field after an existing block,
 * and the other builds tab options followed by a text condition. Both return anonymous SsrBlock
 * subclasses that delegate output to inner blocks in a fixed order.
 */
package site.obvoro.common.ui.style;

import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.core.SsrBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询表单的扩展区块
 */
public class SsrFormStyleExtends {

    /**
     * 查询栏位加上“最大记录数”栏位
     */
    public ISupplierBlock getCustomSearchButton(SsrBlock block, String maxRecordField) {
        // The wrapper copies the original block's title and fields. Its fields() reports the
        // original list plus the max-record field, so callers asking for fields see both.
        return new SsrBlock(block.title(), "text", block.fields().toArray(new String[0])) {
            private final SsrBlock maxRecord = new SsrBlock("最大记录数", "text", maxRecordField);

            @Override
            public List<String> fields() {
                // A fresh list is built on each call, so adding the extra field never changes the
                // original block's list.
                List<String> items = new ArrayList<>(block.fields());
                items.add(maxRecordField);
                return items;
            }

            @Override
            public void output(cn.cerc.mis.core.HtmlWriter html, cn.cerc.db.core.DataRow row) {
                // Writes the original inputs first, then the max-record input.
                block.output(html, row);
                maxRecord.output(html, row);
            }
        };
    }

    /**
     * 查询栏位加上“最大记录数”栏位（MaxRecord_）
     */
    public ISupplierBlock getCustomSearchButton(SsrBlock block) {
        return getCustomSearchButton(block, "MaxRecord_");
    }

    /**
     * 页签（tabField 的选项，由 toMap 加入）与查询文字栏位 textField
     */
    public SsrBlock getSearchTabs(String tabField, String textField) {
        return new SsrBlock("", "text", tabField, textField) {
            private final SsrBlock text = new SsrBlock("查询条件", "text", textField);

            @Override
            public void output(cn.cerc.mis.core.HtmlWriter html, cn.cerc.db.core.DataRow row) {
                // The tab block is rebuilt on every output from this block's current options, so
                // options added through toMap on the returned block after construction still
                // appear.
                SsrBlock tabs = new SsrBlock("页签", "text", tabField);
                tabs.toMap(options());
                tabs.output(html, row);
                text.output(html, row);
            }
        };
    }
}
