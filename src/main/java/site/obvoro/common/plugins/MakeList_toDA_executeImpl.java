package site.obvoro.common.plugins;

import cn.cerc.ui.plugins.PluginsImpl;

/**
 * 插件：生成采购单时在单身备注中带出订单的生产提醒
 */
public interface MakeList_toDA_executeImpl extends PluginsImpl {
}
