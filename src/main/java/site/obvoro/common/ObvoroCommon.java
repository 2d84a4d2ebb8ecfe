package site.obvoro.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 公用函数
 */
public class ObvoroCommon {

    /**
     * 以逗号、分号或换行分隔的多个编号转为列表；只有一项时（普通查询文字）返回空列表
     */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        if (text == null)
            return items;
        for (String item : text.split("[,，;；\\r\\n]+"))
            if (!item.isBlank())
                items.add(item.trim());
        if (items.size() < 2)
            items.clear();
        return items;
    }
}
