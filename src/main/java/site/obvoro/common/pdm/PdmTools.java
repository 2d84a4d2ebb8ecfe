package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 商品管理的帐套设定
 */
public class PdmTools {

    /** 启用用户授权客户（代码 PdmTools.enableUserAccredit），默认关闭 */
    public static boolean enableUserAccredit(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "PdmTools.enableUserAccredit", "off"));
    }
}
