// Stand-in for the framework's base of EntityOne and EntityMany, written from this module's calls:
// the records of an entity's table that a query found, each with its entity; writing an entity
// back updates its record (found by UID_ or as the same object) or inserts a new one; fields left
// null keep the record's value (the table's default for a new record).
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityHome<T> {
    protected final IHandle handle;
    protected final EntityHelper<T> helper;
    protected final MysqlQuery query;
    protected final List<T> entities = new ArrayList<>();

    protected EntityHome(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = new EntityHelper<>(clazz);
        this.query = query;
        if (helper.hasField("UID_") && !query.getCommandText().contains("order by"))
            query.add("order by UID_");
        query.open();
        for (DataRow row : query)
            entities.add(attach(helper.toEntity(row)));
    }

    private T attach(T entity) {
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).setEntityHome(this);
        return entity;
    }

    public MysqlQuery dataSet() {
        return query;
    }

    public int findRecNo(Object entity) {
        return entities.indexOf(entity) + 1;
    }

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

    /** Writes the entity to its record: an update when it has one, else an insert. */
    protected void write(T entity) {
        int index = indexOf(entity);
        if (index >= 0) {
            if (entity instanceof CustomEntity)
                ((CustomEntity) entity).onUpdatePost(handle);
            query.setRecNo(index + 1);
            query.edit();
            helper.toRowNotNull(entity, query.current());
            query.post();
            entities.set(index, attach(entity));
        } else {
            String[] keys = helper.keyFields();
            if (helper.corpNo() && keys.length > 0 && helper.getValue(entity, keys[0]) == null)
                helper.setValue(entity, keys[0], handle.getCorpNo());
            if (entity instanceof CustomEntity)
                ((CustomEntity) entity).onInsertPost(handle);
            query.append();
            helper.toRowNotNull(entity, query.current());
            query.post();
            if (helper.hasField("UID_"))
                helper.setValue(entity, "UID_", query.current().getValue("UID_"));
            entities.add(attach(entity));
        }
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
