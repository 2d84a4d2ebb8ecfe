package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：本地默认入库仓别，默认为空
 */
@Component
public class LocalDefaultWHIn {

    public String getValue(IHandle handle) {
        return OptionReader.user(handle, LocalDefaultWHIn.class, "");
    }

    public String getValue(IHandle handle, String userCode) {
        return getValue(handle);
    }
}
