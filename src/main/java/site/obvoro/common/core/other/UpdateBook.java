package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

/**
 * 帐本：UpdateManager 执行时，把登记的每笔资料记入帐本
 */
public interface UpdateBook {

    void update(IHandle handle, String bookMonth, Object data);
}
