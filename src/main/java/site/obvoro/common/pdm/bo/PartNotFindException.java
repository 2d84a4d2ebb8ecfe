package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.DataException;

public class PartNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String partCode) {
        super(String.format("商品料号 %s 不存在", partCode));
    }
}
