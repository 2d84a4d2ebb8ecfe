package site.obvoro.common.admin.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 报表参数：用户的单价权限（用户参数 ReportOptions，0 隐藏、1 只读、2 可读写，默认可读写），进货与出货单价同用；
 * 打印的公司名称（OurInfo 表）
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public TUserUPControl getShowInUP() {
        String value = OptionReader.user(handle, ReportOptions.class, String.valueOf(TUserUPControl.upReadWrite.ordinal()));
        return TUserUPControl.values()[Integer.parseInt(value)];
    }

    public TUserUPControl getShowOutUP() {
        return getShowInUP();
    }

    /** 帐套的公司名称（OurInfo），未登记时为帐套代码 */
    public String getCorpName() {
        DataSet ds = ParamQuery.open(handle, "select Name_ from OurInfo where CorpNo_=?", handle.getCorpNo());
        return ds.eof() ? handle.getCorpNo() : ds.getString("Name_");
    }
}
