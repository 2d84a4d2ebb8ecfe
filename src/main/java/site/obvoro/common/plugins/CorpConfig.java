package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套的功能设置，存于 options 表，未设置时关闭：仓别权限检查、撤销领料单时校验报工单、加工报价单重复提示、
 * 生产日报的附加栏位
 */
public class CorpConfig {

    /** 启用仓别权限检查（帐套参数 EnableWHAccess），默认关闭 */
    public static boolean enableWHAccess(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWHAccess.class, "off"));
    }

    /** 撤销领料单时校验报工单（帐套参数 CancelBAValidateOP），默认关闭 */
    public static boolean cancelBAValidateOP(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, CancelBAValidateOP.class, "off"));
    }

    /** 加工报价单同商品重复时提示（代码 CorpConfig.checkProcUPRepeat） */
    public static boolean checkProcUPRepeat(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.checkProcUPRepeat", "off"));
    }

    /** 生产日报显示公斤数、小目、技术员、作业员、线材栏位（代码 CorpConfig.enableOPFields） */
    public static boolean enableOPFields(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, "CorpConfig.enableOPFields", "off"));
    }

    /** 参数名 */
    public static class EnableWHAccess {
    }

    /** 参数名 */
    public static class CancelBAValidateOP {
    }
}
