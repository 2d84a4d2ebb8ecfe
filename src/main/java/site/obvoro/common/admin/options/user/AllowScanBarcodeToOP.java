/*
 * Per-user switch keyed by the handle's user code; true only when that user's row holds "on".
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：允许扫码填报生产报工单，默认关闭
 */
public class AllowScanBarcodeToOP {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.user(handle, AllowScanBarcodeToOP.class, "off"));
    }
}
