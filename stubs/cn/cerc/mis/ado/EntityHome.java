// Stand-in for the framework's base of EntityOne and EntityMany, written from this module's calls:
// the records of an entity's table that a query found, each with its entity; writing an entity
// back updates its record (found as the same object, or by UID_) or inserts a new one. An update
// of the entity read from the record writes every field; an update by another object with the
// record's UID_ writes only the fields that hold a value. A new record takes the session's corp in
// its corp key when unset, and is read back so the table's defaults reach the entity. A @Version
// field starts at 0 and is counted up on each update, which is refused when the stored record has
// another version.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class EntityHome<T> {
    protected final IHandle handle;
    protected final EntityHelper<T> helper;
    protected final MysqlQuery query;
    protected final List<T> entities = new ArrayList<>();
    private final Object[] values;

    protected EntityHome(IHandle handle, Class<T> clazz, MysqlQuery query, Object[] values) {
        this.handle = handle;
        this.values = values;
        this.helper = new EntityHelper<>(clazz);
        this.query = query;
        if (helper.hasField("UID_") && !query.getCommandText().contains("order by"))
            query.add("order by UID_");
        query.open();
        for (DataRow row : query)
            entities.add(attach(helper.toEntity(row)));
        query.first();
    }

    /** Binds the entity to this home: its findRecNo() and post() work through it. */
    protected T attach(T entity) {
        if (entity instanceof CustomEntity) {
            CustomEntity custom = (CustomEntity) entity;
            custom.setEntityHome(this);
            custom.setPoster(() -> write(entity));
        }
        return entity;
    }

    public MysqlQuery dataSet() {
        return query;
    }

    public int findRecNo(Object entity) {
        for (int i = 0; i < entities.size(); i++)
            if (entities.get(i) == entity)
                return i + 1;
        return 0;
    }

    /** A new entity of the table; its post() inserts it. */
    public T newEntity() {
        return attach(helper.newEntity());
    }

    private int indexOf(T entity) {
        for (int i = 0; i < entities.size(); i++)
            if (entities.get(i) == entity)
                return i;
        Object uid = helper.hasField("UID_") ? helper.getValue(entity, "UID_") : null;
        if (uid != null) {
            for (int i = 0; i < query.size(); i++)
                if (uid.toString().equals(query.records().get(i).getString("UID_")))
                    return i;
        }
        return -1;
    }

    /**
     * Adds a record, its key values set from those it was opened by (corp first), then filled by the
     * action; returns the entity as saved.
     */
    protected T insertKeyed(Consumer<T> action) {
        T entity = newEntity();
        String[] keys = helper.keyFields();
        int offset = helper.corpNo() && keys.length > 0 ? 1 : 0;
        if (offset == 1)
            helper.setValue(entity, keys[0], handle.getCorpNo());
        for (int i = 0; i < values.length && i + offset < keys.length; i++)
            helper.setValue(entity, keys[i + offset], values[i]);
        action.accept(entity);
        write(entity);
        return entity;
    }

    /** Writes the entity to its record: an update when it has one, else an insert. */
    protected void write(T entity) {
        int index = indexOf(entity);
        if (index >= 0)
            update(index, entity);
        else
            insert(entity);
    }

    /**
     * Writes the entity to the record at the index: every field when it is the entity read from
     * that record, else only the fields that hold a value.
     */
    protected void update(int index, T entity) {
        boolean same = entities.get(index) == entity;
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onUpdatePost(handle);
        query.setRecNo(index + 1);
        helper.version(query, entity, false);
        query.edit();
        if (same)
            helper.toRow(entity, query.current(), false);
        else
            helper.toRowNotNull(entity, query.current());
        query.post();
        entities.set(index, attach(entity));
    }

    /** Writes the entity as a new record. */
    protected void insert(T entity) {
        helper.fillCorp(handle, entity);
        helper.version(query, entity, true);
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onInsertPost(handle);
        query.append();
        helper.toRowNotNull(entity, query.current());
        query.post();
        helper.reload(handle, query.current());
        helper.copy(helper.toEntity(query.current()), entity);
        entities.add(attach(entity));
    }

    /** Deletes the entity's record. */
    protected void remove(T entity) {
        int index = indexOf(entity);
        if (index < 0)
            return;
        query.setRecNo(index + 1);
        query.delete();
        entities.remove(index);
    }
}
