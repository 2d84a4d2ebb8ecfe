// Stand-in for the framework's PluginsImpl, written from this module's calls: a plug-in, a Spring
// bean that serves the corps of its getSupportCorpList().
package cn.cerc.ui.plugins;

import java.util.List;

public interface PluginsImpl {

    List<String> getSupportCorpList();
}
