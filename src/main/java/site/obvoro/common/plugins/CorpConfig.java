package site.obvoro.common.plugins;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.AppSession;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 帐套的个别设定，存于 options 表（帐套参数），默认关闭
 */
public class CorpConfig {

    /** 报工单启用机台、技术员、副数量等栏位 */
    public static boolean enableOPFields(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableOPFields.class, "off"));
    }

    /** PDF 报表的备注以红色显示 */
    public static boolean pdfRemarkShowRed(String corpNo) {
        // 报表每格都会问一次，读取结果保留一分钟
        long[] cached = remarkRed.get(corpNo == null ? "" : corpNo);
        if (cached != null && System.currentTimeMillis() - cached[1] < 60000)
            return cached[0] == 1;
        boolean result = readRemarkRed(corpNo);
        remarkRed.put(corpNo == null ? "" : corpNo, new long[]{result ? 1 : 0, System.currentTimeMillis()});
        return result;
    }

    private static final java.util.Map<String, long[]> remarkRed = new java.util.concurrent.ConcurrentHashMap<>();

    private static boolean readRemarkRed(String corpNo) {
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new cn.cerc.db.core.Handle(session),
                    "select Value_ from options where CorpNo_=? and UserCode_='' and Code_=?", corpNo,
                    PdfRemarkShowRed.class.getSimpleName());
            return !ds.eof() && "on".equals(ds.getString("Value_"));
        }
    }

    /** 参数代码 */
    public static class EnableOPFields {
    }

    /** 参数代码 */
    public static class PdfRemarkShowRed {
    }
}
