/*
 * Tests the stored value for equality with "on", so extra whitespace or a different case leaves it
 * off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：员工计件可生成报工单，默认关闭
 */
public class EnableWorkPieceToOP {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableWorkPieceToOP.class, "off"));
    }
}
