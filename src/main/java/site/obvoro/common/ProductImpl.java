/*
 * Both editions shown inherit this default, which reads product.pdfSysName on each call.
 */
package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/**
 * 产品版本
 */
public interface ProductImpl {

    /** 打印在 PDF 页首的系统名称（设置 product.pdfSysName） */
    default String pdfSysName() {
        return ServerConfig.getProperty("product.pdfSysName", "Obvoro ERP");
    }
}
