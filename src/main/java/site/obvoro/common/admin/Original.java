/*
 * Looks up app.external on each call rather than holding it in a field.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.ServerConfig;

/**
 * 本系统对外的网址（设定 app.external，默认为空，即使用相对地址）
 */
public class Original {

    public static String external() {
        return ServerConfig.getProperty("app.external", "");
    }
}
