package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

/**
 * 手机卡片的常用输出
 */
public class SsrTemplateUtils {

    /** 单号链接：单号前两码为单别，链接到该单别的修改页面 */
    public static String getTBlinkField(DataRow row, String field) {
        String tbNo = row.getString(field);
        if (tbNo.length() <= 2)
            return HtmlWriter.escape(tbNo);
        return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", HtmlWriter.escape(tbNo.substring(0, 2)),
                HtmlWriter.escape(tbNo), HtmlWriter.escape(tbNo));
    }
}
