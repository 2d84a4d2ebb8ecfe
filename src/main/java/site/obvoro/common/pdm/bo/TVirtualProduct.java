/*
 * Treats part codes that start with "*" as virtual; null is not virtual.
 */
package site.obvoro.common.pdm.bo;

/**
 * 虚拟商品：商品编号以 "*" 开头者（如运费、服务费），不出现在领料打印中
 */
public class TVirtualProduct {

    public boolean IsVirtual(String partCode) {
        return partCode != null && partCode.startsWith("*");
    }
}
