package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;

/**
 * 手机版区块的常用内容
 */
public class SsrTemplateUtils {

    /** 单号链接到该单别的修改页面（单号前两码为单别） */
    public static String getTBlinkField(DataRow row, String field) {
        String tbNo = row.getString(field);
        if (tbNo.length() <= 2)
            return tbNo;
        return String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tbNo.substring(0, 2), tbNo, tbNo);
    }
}
