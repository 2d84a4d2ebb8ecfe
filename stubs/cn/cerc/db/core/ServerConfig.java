// Stand-in for the framework's ServerConfig, written from this module's calls: the settings of
// src/main/resources/application.properties (a system property of the same name overrides one).
package cn.cerc.db.core;

import java.io.InputStream;
import java.util.Properties;

public class ServerConfig {
    private static Properties properties;

    public static synchronized String getProperty(String key, String def) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
                if (in != null)
                    properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        return System.getProperty(key, properties.getProperty(key, def));
    }

    public static String getProperty(String key) {
        return getProperty(key, "");
    }

    /** This program is never the beta server. */
    public static boolean isServerBeta() {
        return false;
    }
}
