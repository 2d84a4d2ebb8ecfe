package site.obvoro.common;

import java.util.Set;

/**
 * 客户群组的帐套列表。各群组的帐套由产品的客户设定，本程序没有设定，故为空
 */
public class CustomerList {

    /** 朗旺客户的帐套 */
    public static Set<String> langWangCsmCorpNos() {
        return Set.of();
    }
}
