package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 指定客户名单：名单的帐套代码取自设置（以逗号分隔），未设置时为空
 */
public class CustomerList {

    /** 防伪码需额外补充、二维码网址固定的客户帐套 */
    public static List<String> langWangCsmCorpNos() {
        List<String> items = new ArrayList<>();
        for (String item : ServerConfig.getProperty("customer.langWangCsm", "").split(","))
            if (!item.isBlank())
                items.add(item.trim());
        return items;
    }
}
