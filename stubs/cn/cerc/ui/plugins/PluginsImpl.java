// Stand-in for the framework's PluginsImpl, written from this module's calls: a plug-in of a form
// or service, for the corps it names.
package cn.cerc.ui.plugins;

import java.util.List;

public interface PluginsImpl {

    /** The corps the plug-in serves. */
    List<String> getSupportCorpList();
}
