// Part of the framework's replacement (stubs/): maps an entity class to its table, key fields
// and columns, and copies values between a record and an entity by field name; keeps the count of a
// @Version field.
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

    public boolean hasField(String name) {
        for (Field field : fields)
            if (field.getName().equals(name))
                return true;
        return false;
    }

    public Object getValue(T entity, String name) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                try {
                    return field.get(entity);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    public void setValue(T entity, String name, Object value) {
        for (Field field : fields) {
            if (field.getName().equals(name)) {
                try {
                    field.set(entity, convert(DataRow.of(name, value), name, field.getType()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** The fields of the entity that hold a value, into the record (for a new record). */
    public void toRowNotNull(T entity, DataRow row) {
        for (Field field : fields) {
            try {
                Object value = field.get(entity);
                if (value != null)
                    row.setValue(field.getName(), value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A query over the table whose conditions the consumer adds (in brackets, after the corp's when keyed
     * by corp, so that its "or" does not reach the corp's condition).
     */
    public MysqlQuery query(IHandle handle, java.util.function.Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table());
        cn.cerc.db.core.SqlWhere where = query.addWhere();
        if (corpNo() && keyFields().length > 0)
            where.eq(keyFields()[0], handle.getCorpNo());
        consumer.accept(where.AND());
        where.build();
        return query;
    }

    public Class<T> getEntityClass() {
        return clazz;
    }

    /** Copies the entity to the record; with skipNull, unset fields are left out (the table's defaults apply). */
    public void toRow(T entity, DataRow row, boolean skipNull) {
        for (Field field : fields) {
            try {
                Object value = field.get(entity);
                if (skipNull && value == null)
                    continue;
                row.setValue(field.getName(), value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sets the corp key field of a new entity to the session's corp when it is unset or empty. */
    public void fillCorp(IHandle handle, T entity) {
        String[] keys = keyFields();
        if (!corpNo() || keys.length == 0)
            return;
        for (Field field : fields) {
            if (field.getName().equals(keys[0])) {
                try {
                    Object value = field.get(entity);
                    if (value == null || "".equals(value))
                        field.set(entity, handle.getCorpNo());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Reads an inserted record back by its UID_, so the table's defaults reach the record. */
    public void reload(IHandle handle, DataRow row) {
        if (row.getValue("UID_") == null)
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where UID_=%s", table(), row.getValue("UID_"));
        query.openReadonly();
        if (!query.eof()) {
            for (String field : query.fields().names())
                row.setValue(field, query.current().getValue(field));
        }
    }

    /** Copies every field of one entity to another. */
    public void copy(T source, T target) {
        for (Field field : fields) {
            try {
                field.set(target, field.get(source));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Before the entity is written to the current record of the query: its @Version field is 0 on
     * insert (when unset), and on update is checked against the stored record (refusing to overwrite
     * a record someone changed since it was read) and counted up.
     */
    public void version(MysqlQuery query, T entity, boolean insert) {
        try {
            for (Field field : fields) {
                if (!field.isAnnotationPresent(javax.persistence.Version.class))
                    continue;
                Object value = field.get(entity);
                int version = value == null ? 0 : ((Number) value).intValue();
                if (!insert)
                    checkVersion(query, field.getName(), version);
                field.set(entity, convert(DataRow.of(field.getName(), insert ? version : version + 1), field.getName(),
                        field.getType()));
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
