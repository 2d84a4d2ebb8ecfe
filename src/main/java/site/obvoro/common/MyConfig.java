package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 产品设置
 */
public class MyConfig {

    public static MyConfig product() {
        return new MyConfig();
    }

    /** 打印报表页头的系统名称 */
    public String pdfSysName() {
        return ServerConfig.getProperty("product.pdfSysName", "ERP");
    }
}
