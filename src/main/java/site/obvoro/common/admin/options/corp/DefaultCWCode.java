/*
 * Static read; with no row it yields the built-in warehouse name instead of an empty string.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：默认仓别，默认为“仓库”
 */
public class DefaultCWCode {

    public static String getString(IHandle handle) {
        return OptionReader.corp(handle, DefaultCWCode.class, "仓库");
    }
}
