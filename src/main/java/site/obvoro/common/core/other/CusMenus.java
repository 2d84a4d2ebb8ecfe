package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

/**
 * 帐套是否可使用某菜单：菜单的表单存在于此程序中
 */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String formId) {
        return Application.getContext() != null
                && Application.getContext().containsBean(java.beans.Introspector.decapitalize(formId));
    }
}
