/*
 * Chooses the product edition from the product setting. Only the exact, case-sensitive value PLC
 * yields Product4PLC, and each call returns a new instance.
 */
package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 产品设置：本程序的产品版本（设置 product 为 PLC 时为连锁版，否则为标准版），以及打印单据页首所示的系统名称
 * （{@link ProductImpl#pdfSysName()}）
 */
public class MyConfig {

    public static ProductImpl product() {
        if ("PLC".equals(ServerConfig.getProperty("product", "")))
            return new Product4PLC();
        return new Product();
    }

    /** 标准版 */
    public static class Product implements ProductImpl {
    }
}
