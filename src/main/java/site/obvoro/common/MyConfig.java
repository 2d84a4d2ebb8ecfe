package site.obvoro.common;

/**
 * 产品设置：打印单据页首所示的系统名称
 */
public class MyConfig {
    private static final MyConfig product = new MyConfig();

    public static MyConfig product() {
        return product;
    }

    public String pdfSysName() {
        return "Obvoro ERP";
    }
}
