/*
 * Reads the corp option that limits salespeople to the customer classes they are authorised for.
 */
package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 商品管理工具（商品管理的帐套设定）
 */
public class PdmTools {

    /**
     * 帐套参数：启用用户授权（业务人员只看被授权的客户类别），默认关闭；参数代码 EnableUserAccredit（或
     * PdmTools.enableUserAccredit）
     */
    public static boolean enableUserAccredit(IHandle handle) {
        // Either key set to "on" enables the option; both default to "off" when unset, so only an
        // explicit "on" counts.
        return "on".equals(OptionReader.corp(handle, EnableUserAccredit.class, "off"))
                || "on".equals(OptionReader.corp(handle, "PdmTools.enableUserAccredit", "off"));
    }

    /** 参数代码 */
    public static class EnableUserAccredit {
    }
}
