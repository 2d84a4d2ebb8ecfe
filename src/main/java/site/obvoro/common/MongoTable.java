/*
 * Holds collection names as methods, each returning a fixed string literal.
 */
package site.obvoro.common;

/**
 * MongoDB 中的集合名称
 */
public class MongoTable {

    /** 客户商品对照（客户型号、备注） */
    public static String getCusPart() {
        return "t_cus_part";
    }
}
