package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制客户的帐套清单；防伪码名单的帐套代码可由设置指定（以逗号分隔）
 */
public class CustomerList {

    /** 防伪码需额外补充、二维码网址固定的客户帐套（设置 customer.langWangCsm，未设置时为默认名单） */
    public static List<String> langWangCsmCorpNos() {
        List<String> items = new ArrayList<>();
        for (String item : ServerConfig.getProperty("customer.langWangCsm", "184006,184022,184009").split(","))
            if (!item.isBlank())
                items.add(item.trim());
        return items;
    }

    public static List<String> CustomerWeiPaiList() {
        return List.of("204015", "204017");
    }

    public static List<String> HengWangList() {
        return List.of("214007");
    }
}
