package site.obvoro.common.admin.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 报表参数：帐套名称（OurInfo 表）、用户的出货单价权限（用户参数 ReportOptions，默认可修改）
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public String getCorpName() {
        DataSet ds = ParamQuery.open(handle, "select Name_ from OurInfo where CorpNo_=?", handle.getCorpNo());
        return ds.eof() ? handle.getCorpNo() : ds.getString("Name_");
    }

    public int getShowOutUP() {
        return Integer.parseInt(OptionReader.user(handle, ReportOptions.class, String.valueOf(TUserUPControl.upAllow)));
    }
}
