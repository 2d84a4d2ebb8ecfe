/*
 * Stateless static helpers. They provide a splitter for pasted lists of codes and corp-scoped
 * lookups in OrdH, partunit/UnitInfo and ourinfo, which fall back to settings or fixed defaults
 * rather than fail. They also read a one-shot MemoryBuffer flag that turns a sign-off marker into
 * a page message.
 */
package site.obvoro.common;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPage;

/**
 * 公用函数：多个编号的拆分、调拨订单的供应商、计量单位的小数位数、帐套所属公司代码、签核后的页面提示
 */
public class ObvoroCommon {

    /**
     * 以逗号、分号或换行分隔的多个编号转为列表；只有一项时（普通查询文字）返回空列表
     */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        // Null gives an empty list, not an exception.
        if (text == null)
            return items;
        // ASCII and full-width commas and semicolons, plus CR and LF, all split the text, and a
        // run of them counts as one separator: "A1，A2;;A3" gives [A1, A2, A3].
        for (String item : text.split("[,，;；\\r\\n]+"))
            if (!item.isBlank())
                items.add(item.trim());
        // One item is plain search text, so "A1" gives []. Duplicates stay, so "A1,A1" still
        // yields two items.
        if (items.size() < 2)
            items.clear();
        return items;
    }

    /** 订单为调拨（DB）订单时，返回其供应商代码 */
    public static Optional<String> checkDBSupCode(IHandle handle, String ordNo, String partCode) {
        // Only rows with TB_ = 'DB' match, so an order of any other type gives an empty result.
        DataSet ds = ParamQuery.open(handle, "select SupCode_ from OrdH where CorpNo_=? and TBNo_=? and TB_='DB'",
                handle.getCorpNo(), ordNo);
        if (ds.eof() || !ds.hasValue("SupCode_"))
            return Optional.empty();
        return Optional.of(ds.getString("SupCode_"));
    }

    /** 计量单位的小数位数（计量单位资料 partunit，没有时取 UnitInfo 表），未设置时为 4 位 */
    public static int getPoint(IHandle handle, String unit) {
        DataSet ds = ParamQuery.open(handle, "select Point_ from partunit where CorpNo_=? and Name_=?",
                handle.getCorpNo(), unit);
        // UnitInfo is queried only when partunit has no row, so a partunit row wins over UnitInfo.
        if (ds.eof())
            ds = ParamQuery.open(handle, "select Point_ from UnitInfo where CorpNo_=? and Name_=?", handle.getCorpNo(),
                    unit);
        // A unit found in neither table gets 4 decimal places.
        return ds.eof() ? 4 : ds.getInt("Point_");
    }

    /**
     * 帐套所属的成本公司代码：帐套资料 ourinfo.BelongCorp_，未设置时取帐套参数 BelongCorpCode；都未设置时为空
     * （即帐套自身：单号不带公司代码）
     */
    public static String getBelongCorpCode(IHandle handle) {
        DataSet ds = ParamQuery.open(handle, "select BelongCorp_ from ourinfo where CorpNo_=?", handle.getCorpNo());
        if (!ds.eof() && ds.hasValue("BelongCorp_"))
            return ds.getString("BelongCorp_");
        // The option code is the nested class's simple name, BelongCorpCode.
        return OptionReader.corp(handle, BelongCorpCode.class, "");
    }

    /**
     * 签核后的提示：签核动作在缓存中留下 work_flow_ 时，显示一次签核完成的消息并清除；页面照常输出（返回 null）
     */
    public static IPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        if (buff.getBoolean("work_flow_")) {
            // Clearing the flag before setting the message makes the notice show once per
            // sign-off; later renders with the same buffer see false.
            buff.setValue("work_flow_", false);
            page.setMessage("签核完成！");
        }
        return null;
    }

    /**
     * 签核后的提示：签核动作在缓存中留下 work_flow_ 时，显示一次签核完成的消息并清除；页面照常输出（返回 null）。
     * 签核流程由另一程序提供（本程序未配置），通常没有此标记
     */
    public static IPage workFlowAltert(JspPage page, MemoryBuffer buff) {
        // Same one-shot logic as the UICustomPage overload.
        if (buff.getBoolean("work_flow_")) {
            buff.setValue("work_flow_", false);
            page.setMessage("签核完成！");
        }
        return null;
    }

    /** 帐套参数 BelongCorpCode 的代码 */
    private static class BelongCorpCode {
    }
}
