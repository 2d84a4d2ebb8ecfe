// Stand-in for the framework's Application, written from this module's calls: the Spring context
// of the running program, where forms, services and helpers are found.
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

import org.springframework.context.ApplicationContext;

public class Application {
    private static ApplicationContext context;

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = context.getBean(clazz);
        if (bean instanceof IHandle && handle != null)
            ((IHandle) bean).setSession(handle.getSession());
        return bean;
    }

    /** The bean of the class whose simple name is given, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String simpleName) {
        String beanId = java.beans.Introspector.decapitalize(simpleName);
        if (!context.containsBean(beanId))
            return null;
        Object bean = context.getBean(beanId);
        if (bean instanceof IHandle && handle != null)
            ((IHandle) bean).setSession(handle.getSession());
        return (T) bean;
    }
}
