package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套的个别设置（帐套参数，默认均为关闭）
 */
public class CorpConfig {

    /** 报工单生成完工入库单时，按订单客户自动生成送货单 */
    public static boolean opToADAutoCreateBC(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, OpToADAutoCreateBC.class, "off"));
    }

    /** 启用仓别权限：只能进出已登记的仓别 */
    public static boolean enableWHAccess(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWHAccess.class, "off"));
    }

    /** 入库数量达到生产数量时，订单自动结案 */
    public static boolean mkAutoFinish(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, MKAutoFinish.class, "off"));
    }

    private static class OpToADAutoCreateBC {
    }

    private static class EnableWHAccess {
    }

    private static class MKAutoFinish {
    }
}
