/*
 * Query exception for an unknown user code, with the code placed in its message.
 */
package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataQueryException;

/**
 * 用户代码不存在
 */
public class UserNotFindException extends DataQueryException {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format("用户 %s 不存在！", userCode));
    }
}
