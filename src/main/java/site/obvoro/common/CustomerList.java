package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

import java.util.Arrays;
import java.util.List;

/**
 * 定制客户的帐套清单；完工入库取订单单价与订单仓别的帐套名单可由设置 corp.langWangCsm（以逗号分隔）改写
 */
public class CustomerList {

    /** 完工入库取订单单价与订单仓别的帐套（设置 corp.langWangCsm，未设时为 184006、184022、184009） */
    public static List<String> langWangCsmCorpNos() {
        String value = ServerConfig.getProperty("corp.langWangCsm", "184006,184022,184009");
        return value.isBlank() ? List.of() : Arrays.asList(value.trim().split("\\s*,\\s*"));
    }

    public static List<String> CustomerWeiPaiList() {
        return List.of("204015", "204017");
    }

    public static List<String> HengWangList() {
        return List.of("214007");
    }
}
