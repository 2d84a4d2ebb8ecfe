/*
 * The stored days are parsed and always written into days. "30" gives 30 and true; "0" or a
 * negative number gives false. Non-numeric text throws.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：查询时隐藏多少天之前的历史单据，默认 0（不隐藏）
 */
public class HideHistory {

    /** 设置了天数时返回 true，并将天数填入 days */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        int value = Integer.parseInt(OptionReader.user(handle, HideHistory.class, "0"));
        days.setValue(value);
        return value > 0;
    }
}
