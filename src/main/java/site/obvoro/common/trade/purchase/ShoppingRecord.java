/*
 * Immutable value holding a document type, its number and a count, all fixed at construction.
 */
package site.obvoro.common.trade.purchase;

/**
 * 购物车中的一张草稿单据：单别、单号、笔数
 */
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;
    private final int num;

    public ShoppingRecord(String tb, String tbNo, int num) {
        this.tb = tb;
        this.tbNo = tbNo;
        this.num = num;
    }

    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getNum() {
        return num;
    }
}
