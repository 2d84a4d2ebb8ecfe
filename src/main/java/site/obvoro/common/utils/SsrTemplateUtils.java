/*
 * Builds the escaped HTML link for a transaction number shown in mobile card templates.
 */
package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;

/**
 * 手机卡片模板的共用文字
 */
public class SsrTemplateUtils {

    /** 单号链接：链接到单别（单号前两码）的修改页面，有单序栏位时显示为“单号-单序” */
    public static String getTBlinkField(DataRow row, String tbNoField, String... itField) {
        String tbNo = row.getString(tbNoField);
        String text = itField.length > 0 ? tbNo + "-" + row.getString(itField[0]) : tbNo;
        // Empty or one-character numbers have no two-letter type prefix and are returned as plain
        // text; a two-character number links using its whole value as the type.
        if (tbNo.length() < 2)
            return HtmlWriter.escape(text);
        String url = new UrlRecord().setSite(String.format("TFrmTran%s.modify", tbNo.substring(0, 2)))
                .putParam("tbNo", tbNo).getUrl();
        return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url), HtmlWriter.escape(text));
    }
}
