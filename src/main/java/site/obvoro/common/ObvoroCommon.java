package site.obvoro.common;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.ui.UICustomPage;

/**
 * 共用的帐套与页面辅助
 */
public class ObvoroCommon {

    /** 成本归属公司代码（帐套参数 BelongCorpCode），未设定时为空：单号不带公司代码 */
    public static String getBelongCorpCode(IHandle handle) {
        return OptionReader.corp(handle, ObvoroCommon.class, "");
    }

    /**
     * 签核后的提示：签核动作在缓存中留下 work_flow_ 时，显示一次签核完成的消息并清除；页面照常输出（返回 null）
     */
    public static IPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        if (buff.getBoolean("work_flow_")) {
            buff.setValue("work_flow_", false);
            page.setMessage("签核完成！");
        }
        return null;
    }

    /** 以逗号、分号或换行分隔的多个代码，如 "A001,A002"；只有一个词时为空列表 */
    public static java.util.List<String> stringAsList(String text) {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (String item : text.split("[,;，；\\r\\n]+"))
            if (!item.trim().isEmpty())
                items.add(item.trim());
        return items.size() > 1 ? items : new java.util.ArrayList<>();
    }
}
