// Stand-in for the framework's ClassConfig, written from this module's calls: a setting of the
// program (application.properties, or a system property of the same name), read by its key.
package cn.cerc.db.core;

public class ClassConfig {
    private final Class<?> owner;

    public ClassConfig(Class<?> owner, String packageName) {
        this.owner = owner;
    }

    public String getProperty(String key, String def) {
        return ServerConfig.getProperty(key, def);
    }

    public String getString(String key, String def) {
        return getProperty(key, def);
    }
}
