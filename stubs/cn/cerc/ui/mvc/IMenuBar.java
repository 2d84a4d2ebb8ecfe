// Stand-in for the framework's IMenuBar, written from this module's calls: builds the menu bar
// data that a page sends back after it changed what the bar shows.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

public interface IMenuBar {

    Object buildMenusBar(IForm form);
}
