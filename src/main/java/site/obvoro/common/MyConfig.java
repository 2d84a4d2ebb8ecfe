package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 产品设置
 */
public class MyConfig {

    public static Product product() {
        return new Product();
    }

    public static class Product {

        /** 打印在 PDF 页首的系统名称（设置 product.pdfSysName） */
        public String pdfSysName() {
            return ServerConfig.getProperty("product.pdfSysName", "Obvoro ERP");
        }
    }
}
