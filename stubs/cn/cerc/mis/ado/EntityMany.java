// Stand-in for the framework's EntityMany, written from this module's calls: the records of an
// entity's table found by key fields or by conditions, read as entities, added to and written back.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class EntityMany<T> implements Iterable<T> {
    private final EntityHelper<T> helper;
    private final MysqlQuery query;

    private EntityMany(EntityHelper<T> helper, MysqlQuery query) {
        this.helper = helper;
        this.query = query;
        query.open();
    }

    /** By key fields: the corp's (when keyed by corp), then the values. */
    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        return new EntityMany<>(helper, helper.query(handle, (Object[]) values));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> where) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere sqlWhere = query.addWhere();
        where.accept(sqlWhere);
        sqlWhere.build();
        return new EntityMany<>(helper, query);
    }

    public boolean isEmpty() {
        return query.eof();
    }

    public int size() {
        return query.size();
    }

    public DataSet dataSet() {
        return query;
    }

    /** Adds a record made by the action. */
    public T insert(Consumer<T> action) {
        T entity = helper.newEntity();
        action.accept(entity);
        if (entity instanceof CustomEntity)
            ((CustomEntity) entity).onInsertPost(query.getHandle());
        query.append();
        helper.toRow(entity, query.current());
        query.current().items().values().removeIf(java.util.Objects::isNull);
        query.post();
        return entity;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < query.size(); i++) {
            DataRow row = query.records().get(i);
            T entity = helper.toEntity(row);
            if (entity instanceof CustomEntity) {
                int recNo = i + 1;
                ((CustomEntity) entity).setSaver(() -> {
                    query.setRecNo(recNo);
                    query.edit();
                    helper.toRow(entity, query.current());
                    query.post();
                });
            }
            items.add(entity);
        }
        return items.iterator();
    }
}
