/*
 * Holds the kanban cache lifetime and looks up which accounts enable a given kanban service by
 * querying account-wide rows of the options table.
 */
package site.obvoro.kanban;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * 看板设置：启用看板的帐套，记于 options 表（帐套参数 KanbanConfig.<看板服务名> 为 on）；看板数据的缓存时间
 */
public class KanbanConfig {
    /** 看板数据缓存的有效时间（秒）：每 15 分钟刷新一次，错过一次仍可显示 */
    public static final int time_out = 1800;

    /** 启用该看板的帐套代码 */
    public static List<String> load(String service) {
        List<String> result = new ArrayList<>();
        // Opens its own session for the query and closes it when done, so the lookup does not
        // depend on a caller's session.
        try (AppSession session = new AppSession()) {
            // UserCode_='' limits the match to account-wide settings; the result is sorted by
            // account code and is empty when no account has the setting on.
            for (DataRow row : ParamQuery.open(new Handle(session),
                    "select CorpNo_ from options where UserCode_='' and Code_=? and Value_='on' order by CorpNo_",
                    "KanbanConfig." + service))
                result.add(row.getString("CorpNo_"));
        }
        return result;
    }
}
