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

    /** 委外领料不管控库存（帐套参数 SkipDeputeInventoryControl），默认关闭 */
    public static boolean skipDeputeInventoryControl(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, SkipDeputeInventoryControl.class, "off"));
    }

    /** 列表显示商品图片（帐套参数 ShowPartImage），默认关闭 */
    public static boolean showPartImage(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, ShowPartImage.class, "off"));
    }

    private static class SkipDeputeInventoryControl {
    }

    private static class ShowPartImage {
    }
}
