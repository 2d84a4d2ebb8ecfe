// Stand-in for the framework's IMenuBar, written from this module's calls: builds the menu bar of a
// form (the product's menus are not kept here, so the bar holds the form's own link).
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

public interface IMenuBar {

    String buildMenusBar(IForm form);
}
