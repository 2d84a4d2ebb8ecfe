package site.obvoro.common.admin;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

/**
 * 调用中心服务的令牌：本程序即中心服务，沿用当前会话
 */
public class CenterToken extends Handle {

    public CenterToken(IHandle owner) {
        super(owner);
    }
}
