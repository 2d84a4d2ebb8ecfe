// Part of the framework's replacement (stubs/): maps an entity class to its table, key fields
// and columns, and copies values between a record and an entity by field name.
package cn.cerc.mis.ado;

import cn.cerc.db.core.BuildWhere;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Table;

public class EntityHelper<T> {
    private final Class<T> clazz;
    private final List<Field> fields = new ArrayList<>();

    public EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(javax.persistence.Transient.class))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    public String table() {
        Table table = clazz.getAnnotation(Table.class);
        return table != null && !table.name().isEmpty() ? table.name() : clazz.getSimpleName();
    }

    public String[] keyFields() {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        return key == null ? new String[0] : key.fields();
    }

    public boolean corpNo() {
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        return key != null && key.corpNo();
    }

    /** A query over the table, by its key fields: the corp's (when keyed by corp), then values. */
    public MysqlQuery query(IHandle handle, Object... values) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table());
        BuildWhere where = new BuildWhere();
        String[] keys = keyFields();
        int offset = 0;
        if (corpNo() && keys.length > 0) {
            where.eq(keys[0], handle.getCorpNo());
            offset = 1;
        }
        for (int i = 0; i < values.length && i + offset < keys.length; i++)
            where.eq(keys[i + offset], values[i]);
        query.add(where.text());
        return query;
    }

    public T newEntity() {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public T toEntity(DataRow row) {
        T entity = newEntity();
        for (Field field : fields) {
            if (!row.exists(field.getName()))
                continue;
            try {
                field.set(entity, convert(row, field.getName(), field.getType()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return entity;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(DataRow row, String name, Class<?> type) {
        if (row.getValue(name) == null)
            return type.isPrimitive() ? convert(DataRow.of(name, 0), name, type) : null;
        if (type == String.class)
            return row.getString(name);
        if (type == Integer.class || type == int.class)
            return row.getInt(name);
        if (type == Long.class || type == long.class)
            return row.getLong(name);
        if (type == Double.class || type == double.class)
            return row.getDouble(name);
        if (type == Float.class || type == float.class)
            return (float) row.getDouble(name);
        if (type == Boolean.class || type == boolean.class)
            return row.getBoolean(name);
        if (type == FastDate.class)
            return row.getFastDate(name);
        if (type == Datetime.class)
            return row.getDatetime(name);
        if (type.isEnum())
            return row.getEnum(name, (Class) type);
        return row.getValue(name);
    }

    public void toRow(T entity, DataRow row) {
        for (Field field : fields) {
            try {
                row.setValue(field.getName(), field.get(entity));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes the entity to the current record of the query (a new one when insert) and posts it:
     * runs its onInsertPost / onUpdatePost first, leaves unset (null) fields to the table's
     * defaults on insert, counts up its @Version field on update, and reads back a generated UID_.
     */
    public void write(IHandle handle, MysqlQuery query, T entity, boolean insert) {
        if (entity instanceof CustomEntity) {
            if (insert)
                ((CustomEntity) entity).onInsertPost(handle);
            else
                ((CustomEntity) entity).onUpdatePost(handle);
        }
        if (insert)
            query.append();
        else
            query.edit();
        try {
            for (Field field : fields) {
                Object value = field.get(entity);
                if (field.isAnnotationPresent(javax.persistence.Version.class)) {
                    int version = value == null ? 0 : ((Number) value).intValue();
                    if (!insert)
                        checkVersion(query, field.getName(), version);
                    value = insert ? version : version + 1;
                    field.set(entity, value);
                }
                if (insert && value == null)
                    continue;
                query.setValue(field.getName(), value);
            }
            query.post();
            for (Field field : fields) {
                if (field.isAnnotationPresent(javax.persistence.Id.class) && field.get(entity) == null
                        && query.current().getValue(field.getName()) != null)
                    field.set(entity, convert(query.current(), field.getName(), field.getType()));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Refuses to overwrite a record that someone changed since it was read. */
    private void checkVersion(MysqlQuery query, String field, int version) {
        Object uid = query.current().getValue("UID_");
        if (uid == null)
            return;
        MysqlQuery check = new MysqlQuery(query.getHandle());
        check.add("select %s from %s where UID_=%s", field, table(), BuildWhere.quote(uid));
        check.openReadonly();
        if (!check.eof() && check.getInt(field) != version)
            throw new RuntimeException(String.format("%s 的记录已被他人修改，请重新读取后再保存", table()));
    }
}
