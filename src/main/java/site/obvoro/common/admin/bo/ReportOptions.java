package site.obvoro.common.admin.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.OptionReader;

/**
 * 报表输出设定：公司名称（帐套参数 CorpName，未设时为帐套代码）、用户的进货单价权限（用户参数
 * ShowInUP，未设时可修改）
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public String getCorpName() {
        return OptionReader.corp(handle, "CorpName", handle.getCorpNo());
    }

    public int getShowInUP() {
        return Integer.parseInt(OptionReader.user(handle, ShowInUP.class, String.valueOf(TUserUPControl.upReadWrite)));
    }

    private static class ShowInUP {
    }
}
