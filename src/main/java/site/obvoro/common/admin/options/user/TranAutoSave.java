/*
 * Returns the seconds as unparsed text, "0" when the user has no row.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：单据自动保存的间隔秒数，默认 0（不自动保存）
 */
public class TranAutoSave {

    public static String getSecond(IHandle handle) {
        return OptionReader.user(handle, TranAutoSave.class, "0");
    }
}
