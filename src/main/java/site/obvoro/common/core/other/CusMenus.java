package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐套订购的菜单（cusmenus）
 */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return !ParamQuery.open(handle, "select Code_ from cusmenus where CorpNo_=? and Code_=?", handle.getCorpNo(),
                menuCode).eof();
    }
}
