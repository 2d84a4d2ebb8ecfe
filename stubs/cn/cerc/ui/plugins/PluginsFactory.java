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
        for (String name : Application.getContext().getBeanNamesForType(clazz)) {
            T bean = Application.getContext().getBean(name, clazz);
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
        List<T> items = getPluginsList(handle, clazz);
        return items.isEmpty() ? Optional.empty() : Optional.of(items.get(0));
    }
}
