/*
 * The stored text is parsed to a TUserUPControl ordinal; non-numeric values make parseInt throw.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：进货单价显示方式（TUserUPControl 的序号），默认 1（显示）
 */
public class ShowInUP {

    public static int val(IHandle handle) {
        return Integer.parseInt(OptionReader.user(handle, ShowInUP.class, "1"));
    }
}
