/*
 * Case-sensitive match against "on", so "On" stays off; the code looked up is EnableScanWPQRCode.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：启用扫描派工单二维码报工，默认关闭
 */
public class EnableScanWPQRCode {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, EnableScanWPQRCode.class, "off"));
    }
}
