/*
 * A data exception whose message names the supplier code that was not found.
 */
package site.obvoro.common.scm.bo;

import cn.cerc.db.core.DataException;

public class SupNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        super(String.format("没有找到厂商 %s", supCode));
    }
}
