package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐套订购的菜单（CusMenus 表）
 */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return !ParamQuery.open(handle, "select Code_ from CusMenus where CorpNo_=? and Code_=?", handle.getCorpNo(), menuCode).eof();
    }
}
