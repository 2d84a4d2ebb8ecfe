// Stand-in for the framework's PluginsFactory, written from this module's calls: the plug-ins of a
// kind (the Spring beans implementing it) that serve the session's corp.
package cn.cerc.ui.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.ArrayList;
import java.util.List;

public class PluginsFactory {

    public static <T extends PluginsImpl> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (T item : Application.getContext().getBeansOfType(clazz).values()) {
            List<String> corps = item.getSupportCorpList();
            if (corps != null && corps.contains(handle.getCorpNo())) {
                if (item instanceof IHandle)
                    ((IHandle) item).setSession(handle.getSession());
                result.add(item);
            }
        }
        return result;
    }
}
