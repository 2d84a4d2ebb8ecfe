package site.obvoro.common.ui.mvc;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.mvc.IMenuBar;

import org.springframework.stereotype.Component;

/**
 * 菜单条：用户菜单不在此保存（见 README），故只给出当前表单的链接
 */
@Component
public class MenuBarDefault implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        String name = form.getClass().getSimpleName();
        return String.format("<a href=\"%s\">%s</a>", name, name);
    }
}
