/*
 * A Spring bean named after the menu grants it without a query; otherwise a cusmenus row for the
 * company and menu code must exist.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import site.obvoro.common.core.ParamQuery;

/**
 * 帐套是否可使用某菜单：帐套订购了该菜单（cusmenus），或菜单的表单存在于此程序中
 */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        // Bean names follow Introspector.decapitalize: FrmCus is looked up as frmCus, while
        // TFrmCus stays TFrmCus because its first two letters are capitals.
        if (Application.getContext() != null
                && Application.getContext().containsBean(java.beans.Introspector.decapitalize(menuCode)))
            return true;
        return !ParamQuery.open(handle, "select Code_ from cusmenus where CorpNo_=? and Code_=?", handle.getCorpNo(),
                menuCode).eof();
    }
}
