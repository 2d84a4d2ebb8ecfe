package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 产品模组工具：是否启用用户商品授权（帐套参数 EnableUserAccredit，默认关闭）
 */
public class PdmTools {

    public static boolean enableUserAccredit(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableUserAccredit.class, "off"));
    }

    /** 参数名 */
    public static class EnableUserAccredit {
    }
}
