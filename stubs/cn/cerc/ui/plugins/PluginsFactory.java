// Stand-in for the framework's PluginsFactory, written from this module's calls: the Spring beans
// that implement a plug-in interface and support the session's corp.
package cn.cerc.ui.plugins;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.ArrayList;
import java.util.List;

public class PluginsFactory {

    public static <T extends PluginsImpl> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (T bean : Application.getContext().getBeansOfType(clazz).values())
            if (bean.getSupportCorpList().contains(handle.getCorpNo()))
                result.add(bean);
        return result;
    }
}
