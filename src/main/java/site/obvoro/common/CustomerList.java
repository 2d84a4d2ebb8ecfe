package site.obvoro.common;

import java.util.List;

/**
 * 定制客户的帐套清单
 */
public class CustomerList {

    public static List<String> langWangCsmCorpNos() {
        return List.of("184006", "184022", "184009");
    }

    public static List<String> CustomerWeiPaiList() {
        return List.of("204015", "204017");
    }

    public static List<String> HengWangList() {
        return List.of("214007");
    }
}
