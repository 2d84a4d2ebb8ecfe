/*
 * Corp-wide switch that is true only for the literal "on"; a missing row yields the "off" default
 * and so false.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用预售商品团队模式（完工入库后更新备货单可用量），默认关闭
 */
public class EnableForecastTeamMode {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableForecastTeamMode.class, "off"));
    }
}
