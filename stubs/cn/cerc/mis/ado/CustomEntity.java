// Stand-in for the framework's CustomEntity, written from this module's calls: the base of an
// entity, a Java object of one table record, with hooks run before it is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }

    @javax.persistence.Transient
    private Runnable poster;

    /** Set by EntityOne / EntityMany: how post() writes this entity back to its table. */
    public void setPoster(Runnable poster) {
        this.poster = poster;
    }

    /** Writes this entity to its table (insert when new, else update). */
    public void post() {
        if (poster == null)
            throw new IllegalStateException("entity not opened by EntityOne or EntityMany: " + getClass().getSimpleName());
        poster.run();
    }
}
