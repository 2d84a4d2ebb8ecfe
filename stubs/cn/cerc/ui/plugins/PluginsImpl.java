// Stand-in for the framework's PluginsImpl, written from this module's calls: a plug-in, a Spring
// bean that serves the corps of its getSupportCorpList() (none unless it names them).
package cn.cerc.ui.plugins;

import java.util.List;

public interface PluginsImpl {

    /** The corps the plug-in serves; none by default. */
    default List<String> getSupportCorpList() {
        return List.of();
    }
}
