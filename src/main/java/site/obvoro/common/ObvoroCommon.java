package site.obvoro.common;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.page.JspPage;

/**
 * 共用的帐套与页面辅助
 */
public class ObvoroCommon {

    /** 成本归属单位（帐套参数 BelongCorpCode），默认为空，即帐套自身 */
    public static String getBelongCorpCode(IHandle handle) {
        return OptionReader.corp(handle, BelongCorpCode.class, "");
    }

    /**
     * 签核后的提示：签核动作在缓存中留下 work_flow_ 时，显示一次签核完成的消息并清除；页面照常输出（返回 null）。
     * 签核流程由另一程序提供（本程序未配置），通常没有此标记
     */
    public static IPage workFlowAltert(JspPage page, MemoryBuffer buff) {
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

    /**
     * 单位的小数位数（UnitInfo 表），未设置时为 4 位
     */
    public static int getPoint(IHandle handle, String unit) {
        DataSet ds = ParamQuery.open(handle, "select Point_ from UnitInfo where CorpNo_=? and Name_=?",
                handle.getCorpNo(), unit);
        return ds.eof() ? 4 : ds.getInt("Point_");
    }

    private static class BelongCorpCode {
    }
}
