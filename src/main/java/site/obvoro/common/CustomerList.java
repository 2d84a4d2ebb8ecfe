/*
 * Corp-number lists that switch on customer-specific code; only langWangCsmCorpNos can be changed
 * by configuration.
 */
package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制客户的帐套清单；防伪码需额外补充、完工入库取订单单价与订单仓别的帐套名单可由设置指定（以逗号分隔）
 */
public class CustomerList {

    /**
     * 防伪码需额外补充、二维码网址固定，完工入库取订单单价与订单仓别的客户帐套（设置 customer.langWangCsm 或
     * corp.langWangCsm，未设置时为 184006、184022、184009）
     */
    public static List<String> langWangCsmCorpNos() {
        // customer.langWangCsm wins over corp.langWangCsm, which wins over the built-in list; the
        // setting is read afresh on each call.
        String value = ServerConfig.getProperty("customer.langWangCsm",
                ServerConfig.getProperty("corp.langWangCsm", "184006,184022,184009"));
        List<String> items = new ArrayList<>();
        // Blanks are skipped and items trimmed, so "184006, ,184022 " gives [184006, 184022].
        for (String item : value.split(","))
            if (!item.isBlank())
                items.add(item.trim());
        return items;
    }

    public static List<String> CustomerWeiPaiList() {
        // Fixed in code: List.of returns an immutable list that no setting can extend.
        return List.of("204015", "204017");
    }

    public static List<String> HengWangList() {
        return List.of("214007");
    }
}
