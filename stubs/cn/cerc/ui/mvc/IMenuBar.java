// Stand-in for the framework's IMenuBar, written from this module's calls: the menu bar of the
// pages, rebuilt (as HTML) when a form changes what it shows, such as the shopping cart.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

public interface IMenuBar {

    String buildMenusBar(IForm form);
}
