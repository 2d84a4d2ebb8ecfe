package site.obvoro.common;

/**
 * MongoDB 集合名称
 */
public class MongoTable {

    /** 客户商品型号 */
    public static String getCusPart() {
        return "cusPart";
    }
}
