package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 用户参数：本地默认入库仓别，默认为空（取帐套默认仓别）
 */
@Component
public class LocalDefaultWHIn {

    public String getValue(IHandle handle) {
        return OptionReader.user(handle, LocalDefaultWHIn.class, "");
    }

    /** 参数代码 */
    public String getKey() {
        return LocalDefaultWHIn.class.getSimpleName();
    }
}
