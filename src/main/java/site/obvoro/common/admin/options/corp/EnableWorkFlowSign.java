/*
 * Reads the corp row with an empty user code; only the literal "on" returns true.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用工作流签核（签核需手写签名），默认关闭
 */
public class EnableWorkFlowSign {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWorkFlowSign.class, "off"));
    }
}
