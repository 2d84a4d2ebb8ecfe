package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套的功能设置，存于 options 表，未设置时关闭
 */
public class CorpConfig {

    /** 启用仓库管理员权限控制（帐套参数 CorpConfig），默认关闭 */
    public static boolean enableWHAccess(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, CorpConfig.class, "off"));
    }

    /** 加工报价单同商品重复时提示（代码 CorpConfig.checkProcUPRepeat） */
    public static boolean checkProcUPRepeat(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.checkProcUPRepeat", "off"));
    }

    /** 生产日报显示公斤数、小目、技术员、作业员、线材栏位（代码 CorpConfig.enableOPFields） */
    public static boolean enableOPFields(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.enableOPFields", "off"));
    }
}
