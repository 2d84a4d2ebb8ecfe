/*
 * Data exception for a document number that was not found, with the number placed in its message.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;

public class TBNoNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String tbNo) {
        super(String.format("没有找到单号 %s", tbNo));
    }
}
