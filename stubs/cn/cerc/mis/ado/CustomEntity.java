// Stand-in for the framework's CustomEntity, written from this module's calls: the base of an
// entity, a Java object of one table record, with hooks run before it is written; post() writes it
// back and findRecNo() gives its position, through the EntityOne or EntityMany that read it.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

import javax.persistence.Transient;

public abstract class CustomEntity {

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }

    @javax.persistence.Transient
    private EntityHome<?> entityHome;

    /** The EntityOne or EntityMany that reads and writes this entity. */
    public void setEntityHome(EntityHome<?> entityHome) {
        this.entityHome = entityHome;
    }

    /** The position (from 1) of this entity among those of its home, 0 when it has none. */
    public int findRecNo() {
        return entityHome == null ? 0 : entityHome.findRecNo(this);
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
