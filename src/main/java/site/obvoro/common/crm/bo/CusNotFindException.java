/*
 * Data exception for a missing customer, with the customer code placed in its message.
 */
package site.obvoro.common.crm.bo;

import cn.cerc.db.core.DataException;

/**
 * 找不到客户资料
 */
public class CusNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        super(String.format("没有找到客户 %s", cusCode));
    }
}
