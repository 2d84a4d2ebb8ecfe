// Stand-in for the framework's CustomEntity, written from this module's calls: the base of an
// entity, a Java object of one table record, with hooks run before it is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }
}
