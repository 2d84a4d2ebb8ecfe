/*
 * Resolves a user code to a display name, opening and closing a session of its own on each call.
 */
package site.obvoro.common.cache;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import site.obvoro.common.core.ParamQuery;

/**
 * 用户姓名查询（userinfo 表），找不到时返回用户代码
 */
public class UserList {

    public static String getName(String userCode) {
        // Null or empty input returns an empty string without touching the database.
        if (userCode == null || userCode.isEmpty())
            return "";
        try (AppSession session = new AppSession()) {
            DataSet ds = ParamQuery.open(new Handle(session), "select Name_ from userinfo where Code_=?", userCode);
            // An unknown code returns the code itself, so callers always get printable text.
            return ds.eof() ? userCode : ds.getString("Name_");
        }
    }
}
