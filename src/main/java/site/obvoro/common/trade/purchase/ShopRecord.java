/*
 * Immutable pair of part code and quantity; ShoppingForm.appendBody takes a list of these.
 */
package site.obvoro.common.trade.purchase;

/**
 * 选择加入单据的一笔商品
 */
public class ShopRecord {
    private final String partCode;
    private final double num;

    public ShopRecord(String partCode, double num) {
        this.partCode = partCode;
        this.num = num;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }
}
