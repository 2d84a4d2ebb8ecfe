package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 有个别做法的客户帐套名单（完工入库的见设置 corp.langWangCsm，以逗号分隔）
 */
public class CustomerList {

    /** 完工入库取订单单价与订单仓别的帐套 */
    public static List<String> langWangCsmCorpNos() {
        String value = ServerConfig.getProperty("corp.langWangCsm", "");
        return value.isBlank() ? new ArrayList<>() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    public static List<String> CustomerWeiPaiList() {
        return List.of("204015", "204017");
    }
}
