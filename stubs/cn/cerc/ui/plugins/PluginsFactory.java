// Stand-in for the framework's PluginsFactory, written from this module's calls: the Spring beans
// implementing a plug-in interface; a PluginsImpl bean only when its getSupportCorpList() holds the
// session's corp.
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
            if (bean instanceof PluginsImpl) {
                List<String> corps = ((PluginsImpl) bean).getSupportCorpList();
                if (corps == null || !corps.contains(handle.getCorpNo()))
                    continue;
            }
            if (bean instanceof IHandle)
                ((IHandle) bean).setSession(handle.getSession());
            items.add(bean);
        }
        return items;
    }

    public static <T> Optional<T> getPluginsOne(IHandle handle, Class<T> clazz) {
        return getPluginsList(handle, clazz).stream().findFirst();
    }

    /** The plug-in for the corp of the caller, when the caller is a handle; else none. */
    public static <T> Optional<T> getPluginsOne(Object owner, Class<T> clazz) {
        return owner instanceof IHandle ? getPluginsOne((IHandle) owner, clazz) : Optional.empty();
    }
}
