/*
 * Reads report settings through one handle: the corp title from ourinfo, and two price-visibility
 * levels. toControl decodes each level from a numeric option into TUserUPControl and falls back to
 * a per-option default when the number is out of range.
 */
package site.obvoro.common.admin.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.core.ParamQuery;

/**
 * 报表选项：报表抬头的公司名称（帐套资料 ourinfo），用户的进货单价显示方式（用户参数 ShowInUP），
 * 用户的出货单价权限（用户参数 ReportOptions，默认可修改）
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public String getCorpName() {
        DataSet ds = ParamQuery.open(handle, "select ShortName_,Name_ from ourinfo where CorpNo_=?", handle.getCorpNo());
        if (ds.eof())
            return handle.getCorpNo();
        // ShortName_ wins; Name_ is used only when ShortName_ has no value.
        return ds.hasValue("ShortName_") ? ds.getString("ShortName_") : ds.getString("Name_");
    }

    public TUserUPControl getShowInUP() {
        return toControl(ShowInUP.val(handle), TUserUPControl.upReadonly);
    }

    public TUserUPControl getShowOutUP() {
        // The option code is ReportOptions itself, and the default is the upReadWrite ordinal,
        // "2".
        String value = OptionReader.user(handle, ReportOptions.class, String.valueOf(TUserUPControl.upReadWrite.ordinal()));
        return toControl(Integer.parseInt(value), TUserUPControl.upReadWrite);
    }

    private static TUserUPControl toControl(int value, TUserUPControl def) {
        TUserUPControl[] items = TUserUPControl.values();
        // Example: 1 gives upReadonly; 5 or -1 gives def.
        return value >= 0 && value < items.length ? items[value] : def;
    }
}
