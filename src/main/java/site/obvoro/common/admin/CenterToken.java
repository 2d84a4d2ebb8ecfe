/*
 * Thin Handle subclass with no state of its own; its constructor only hands owner to Handle.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

/**
 * 调用中心服务（帐套与用户资料）时所用的身份：沿用当前登录的会话
 */
public class CenterToken extends Handle {

    public CenterToken(IHandle owner) {
        super(owner);
    }
}
