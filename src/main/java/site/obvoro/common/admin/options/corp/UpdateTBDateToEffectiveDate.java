/*
 * Looked up on each call under the corp with an empty user code; true only for the exact value
 * "on".
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：单据生效时更新单据日期为生效日期，默认关闭
 */
public class UpdateTBDateToEffectiveDate {

    public static boolean isOn(IHandle handle) {
        return "on".equals(OptionReader.corp(handle, UpdateTBDateToEffectiveDate.class, "off"));
    }
}
