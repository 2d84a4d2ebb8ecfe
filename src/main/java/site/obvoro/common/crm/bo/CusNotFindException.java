package site.obvoro.common.crm.bo;

import cn.cerc.db.core.ServiceException;

public class CusNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        super(String.format("客户代码 %s 不存在", cusCode));
    }
}
