package site.obvoro.common.admin;

import cn.cerc.db.core.ServerConfig;

/**
 * 本程序对外的网址（设定 app.external，未设定时为空，即相对网址）
 */
public class Original {

    public static String external() {
        return ServerConfig.getProperty("app.external", "");
    }
}
