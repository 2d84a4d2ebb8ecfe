/*
 * Spring bean returning the current user's stored warehouse code as text, or an empty string when
 * there is no row.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：本机默认出货仓别，默认为空（取帐套默认仓别）
 */
@Component
public class LocalDefaultWHOut {

    public String getValue(IHandle handle) {
        return OptionReader.user(handle, LocalDefaultWHOut.class, "");
    }
}
