// Stand-in for the framework's CustomEntity, written from this module's calls: the base of an
// entity, a Java object of one table record, with hooks run before it is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

import javax.persistence.Transient;

public abstract class CustomEntity {

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }

    // set by EntityOne / EntityMany when the entity is read through them
    @Transient
    private Runnable poster;
    @Transient
    private int recNo;

    void attach(Runnable poster, int recNo) {
        this.poster = poster;
        this.recNo = recNo;
    }

    /** Writes the changed entity back to its record (an entity read by EntityOne or EntityMany). */
    public void post() {
        if (poster == null)
            throw new RuntimeException(getClass().getSimpleName() + " was not opened for writing");
        poster.run();
    }

    /** The position (from 1) of the entity among those EntityMany read. */
    public int findRecNo() {
        return recNo;
    }
}
