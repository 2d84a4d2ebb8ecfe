package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套设定
 */
public class CorpConfig {

    /** 启用仓库管理员权限控制（帐套参数 CorpConfig），默认关闭 */
    public static boolean enableWHAccess(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, CorpConfig.class, "off"));
    }
}
