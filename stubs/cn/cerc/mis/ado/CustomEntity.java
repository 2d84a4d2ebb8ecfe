// Stand-in for the framework's CustomEntity, written from this module's calls: the base of an
// entity, a Java object of one table record, with hooks run before it is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }

    private int recNo;

    /** The 1-based position of the entity among those read with it (EntityMany), 0 when alone. */
    public int findRecNo() {
        return recNo;
    }

    void setRecNo(int recNo) {
        this.recNo = recNo;
    }

    private Runnable poster;

    void setPoster(Runnable poster) {
        this.poster = poster;
    }

    /** Writes the entity back to the record it was read from (EntityOne, EntityMany). */
    public void post() {
        if (poster == null)
            throw new IllegalStateException("entity is not attached to a record");
        poster.run();
    }
}
