package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：隐藏多少天以前的历史单据，默认 0（不隐藏）
 */
public class HideHistory {

    /** 启用时返回 true，并在 days 中给出天数 */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        int value = Integer.parseInt(OptionReader.user(handle, HideHistory.class, "0"));
        days.setData(value);
        return value > 0;
    }
}
