package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套的功能设定（options 表），未设定时关闭
 */
public class CorpConfig {

    /** 报工单显示技术员等栏位 */
    public static boolean enableOPFields(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableOPFields.class, "off"));
    }

    /** 参数代码 */
    public static class EnableOPFields {
    }
}
