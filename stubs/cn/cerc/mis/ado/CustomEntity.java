// Stand-in for the framework's CustomEntity, written from this module's calls: the base of an
// entity, a Java object of one table record, with hooks run before it is written.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {

    public void onInsertPost(IHandle handle) {
    }

    public void onUpdatePost(IHandle handle) {
    }

    /** Where post() writes the entity back: set when an EntityMany loads it. */
    @javax.persistence.Transient
    private Runnable saver;

    public void setSaver(Runnable saver) {
        this.saver = saver;
    }

    /** Writes the changed entity back to its record. */
    public void post() {
        if (saver == null)
            throw new RuntimeException(getClass().getSimpleName() + " is not loaded from a table");
        saver.run();
    }
}
