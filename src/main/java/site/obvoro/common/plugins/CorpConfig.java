package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套设置：仓别权限检查、撤销领料单时校验报工单、报工生成完工入库单时自动生成条码
 */
public class CorpConfig {

    public static boolean enableWHAccess(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWHAccess.class, "off"));
    }

    public static boolean cancelBAValidateOP(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, CancelBAValidateOP.class, "off"));
    }

    /** 参数名 */
    public static class EnableWHAccess {
    }

    /** 参数名 */
    public static class CancelBAValidateOP {
    }
}
