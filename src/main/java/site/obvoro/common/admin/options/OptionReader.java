/*
 * Every option lookup goes through read, which runs one query on options by corp, user code and
 * option code. Corp options use an empty user code and user options use the handle's user. The
 * Class overloads key by getSimpleName, so nested classes and same-named classes in other packages
 * share a code.
 */
package site.obvoro.common.admin.options;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 读取帐套参数与用户参数：参数存于 options 表，用户参数以 UserCode_ 区分，帐套参数的 UserCode_ 为空；
 * 未设置时取参数自身的默认值。
 */
public class OptionReader {

    public static String corp(IHandle handle, Class<?> option, String def) {
        return read(handle, option.getSimpleName(), "", def);
    }

    public static String user(IHandle handle, Class<?> option, String def) {
        return read(handle, option.getSimpleName(), handle.getUserCode(), def);
    }

    /** 以参数代码读取帐套参数 */
    public static String corp(IHandle handle, String code, String def) {
        return read(handle, code, "", def);
    }

    private static String read(IHandle handle, String code, String userCode, String def) {
        DataSet ds = ParamQuery.open(handle, "select Value_ from options where CorpNo_=? and UserCode_=? and Code_=?",
                handle.getCorpNo(), userCode, code);
        return ds.eof() ? def : ds.getString("Value_");
    }
}
