package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 本程序的产品版本：设置 product 为 PLC 时为连锁版，否则为标准版
 */
public class MyConfig {

    public static ProductImpl product() {
        if ("PLC".equals(ServerConfig.getProperty("product", "")))
            return new Product4PLC();
        return new ProductImpl() {
        };
    }
}
