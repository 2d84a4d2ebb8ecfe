package site.obvoro.common.ui;

import cn.cerc.ui.core.UrlRecord;

import site.obvoro.common.ui.page.JspPage;

/**
 * 带数量标记的链接：链接名称后显示数量
 */
public class NumBadgeItem extends UrlRecord {
    private final int num;

    public NumBadgeItem(String id, int num) {
        this.num = num;
        setId(id);
    }

    /** 数量标记由产品脚本显示（未提供），此处写入链接名称 */
    public UrlRecord addScriptCode(JspPage page) {
        setName(String.format("%s(%d)", getName(), num));
        return this;
    }
}
