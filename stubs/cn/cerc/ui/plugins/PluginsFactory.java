// Stand-in for the framework's PluginsFactory, written from this module's calls: the Spring beans
// implementing a plug-in interface whose corp list holds the session's corp.
package cn.cerc.ui.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class PluginsFactory {

    public static <T> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        if (Application.getContext() == null)
            return items;
        for (T bean : Application.getContext().getBeansOfType(clazz).values()) {
            if (bean instanceof PluginsImpl && !((PluginsImpl) bean).getSupportCorpList().contains(handle.getCorpNo()))
                continue;
            if (bean instanceof IHandle)
                ((IHandle) bean).setSession(handle.getSession());
            items.add(bean);
        }
        return items;
    }

    public static <T> Optional<T> getPluginsOne(IHandle handle, Class<T> clazz) {
        return getPluginsList(handle, clazz).stream().findFirst();
    }
}
