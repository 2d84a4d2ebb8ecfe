/*
 * Receives the queued changes from UpdateManager.execute, one call per change and book.
 */
package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataValidateException;

/**
 * 帐本：UpdateManager 执行时，把每一笔异动数据交给各帐本记帐（不认识的数据略过）
 */
public interface IBook {

    void update(UpdateManager manager, Object data) throws DataValidateException;
}
