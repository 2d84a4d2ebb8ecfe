package site.obvoro.common;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.db.core.DataSet;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.page.JspPage;

/**
 * 共用的帐套与页面辅助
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

    /**
     * 单位的小数位数（UnitInfo 表），未设置时为 4 位
     */
    public static int getPoint(IHandle handle, String unit) {
        DataSet ds = ParamQuery.open(handle, "select Point_ from UnitInfo where CorpNo_=? and Name_=?",
                handle.getCorpNo(), unit);
        return ds.eof() ? 4 : ds.getInt("Point_");
    }

    /**
     * 签核后的提示页面：签核流程由另一程序提供（未配置），故只清除签核标记，返回 null 继续显示原页面
     */
    public static IPage workFlowAltert(JspPage page, MemoryBuffer buff) {
        if (buff.getBoolean("work_flow_"))
            buff.setValue("work_flow_", false);
        return null;
    }
}
