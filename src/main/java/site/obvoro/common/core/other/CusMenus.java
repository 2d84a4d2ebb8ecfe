package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐套已订购（购买）的菜单，记录于 CusMenus 表
 */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        return !ParamQuery.open(handle, "select MenuCode_ from CusMenus where CorpNo_=? and MenuCode_=?",
                handle.getCorpNo(), menuCode).eof();
    }
}
