// Stand-in for the framework's PluginsFactory, written from this module's calls: the Spring beans
// implementing a plug-in interface whose getSupportCorpList() holds the session's corp.
package cn.cerc.ui.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class PluginsFactory {

    public static <T extends PluginsImpl> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (Application.getContext() == null)
            return result;
        for (T bean : Application.getContext().getBeansOfType(clazz).values()) {
            List<String> corps = bean.getSupportCorpList();
            if (corps != null && corps.contains(handle.getCorpNo())) {
                if (bean instanceof IHandle)
                    ((IHandle) bean).setSession(handle.getSession());
                result.add(bean);
            }
        }
        return result;
    }

    public static <T extends PluginsImpl> Optional<T> getPluginsOne(IHandle handle, Class<T> clazz) {
        return getPluginsList(handle, clazz).stream().findFirst();
    }

    /** The plug-in for the corp of the caller, when the caller is a handle; else none. */
    public static <T extends PluginsImpl> Optional<T> getPluginsOne(Object owner, Class<T> clazz) {
        return owner instanceof IHandle ? getPluginsOne((IHandle) owner, clazz) : Optional.empty();
    }
}
