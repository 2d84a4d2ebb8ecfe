/*
 * Writes one operation-log row to the history table, and the constant used stores its own name as
 * the level.
 */
package site.obvoro.mis.other;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 操作日志：按保存期限分级记入 history 表
 */
public enum HistoryLevel {
    Month3, Year1;

    public void append(IHandle handle, String content) {
        // Level_ gets the constant's name, "Month3" or "Year1", and AppDate_ is the current time
        // as a SQL timestamp.
        ParamQuery.exec(handle, "insert into history (CorpNo_,UserCode_,Level_,Content_,AppDate_) values (?,?,?,?,?)",
                handle.getCorpNo(), handle.getUserCode(), name(), content,
                java.sql.Timestamp.valueOf(new Datetime().asLocalDateTime()));
    }
}
