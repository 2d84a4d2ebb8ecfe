package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 产品设置：打印单据页首所示的系统名称
 */
public class MyConfig {
    private static final MyConfig product = new MyConfig();

    public static MyConfig product() {
        return product;
    }

    /** 打印报表页头的系统名称（设置 product.pdfSysName） */
    public String pdfSysName() {
        return ServerConfig.getProperty("product.pdfSysName", "Obvoro ERP");
    }
}
