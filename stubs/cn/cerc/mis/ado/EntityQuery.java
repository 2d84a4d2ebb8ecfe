// Stand-in for the framework's EntityQuery, written from this module's calls: reads entities by
// their key fields.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.Optional;

public class EntityQuery {

    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, Object... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = helper.query(handle, values);
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? Optional.empty() : Optional.of(helper.toEntity(query.current()));
    }

    /**
     * The entities of the rows that the command reads. The callers take them as a list or as a set,
     * so they come as a collection that is both, in the order read.
     */
    @SuppressWarnings("unchecked")
    public static <T, R extends java.util.Collection<T>> R findMany(IHandle handle, Class<T> clazz, cn.cerc.db.core.SqlText sqlText) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sqlText.text());
        query.openReadonly();
        EntityList<T> result = new EntityList<>();
        for (cn.cerc.db.core.DataRow row : query)
            result.add(helper.toEntity(row));
        return (R) result;
    }

    /** The entities that the conditions find (the corp's, when keyed by corp). */
    @SuppressWarnings("unchecked")
    public static <T extends CustomEntity, R extends java.util.Collection<T>> R findMany(IHandle handle, Class<T> clazz,
            java.util.function.Consumer<cn.cerc.db.core.SqlWhere> consumer) {
        EntityList<T> result = new EntityList<>();
        EntityMany.open(handle, clazz, consumer).forEach(result::add);
        return (R) result;
    }

    /** The entities by their key fields (the corp's first, when keyed by corp), then the values. */
    @SuppressWarnings("unchecked")
    public static <T, R extends java.util.Collection<T>> R findMany(IHandle handle, Class<T> clazz, String... values) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = helper.query(handle, (Object[]) values);
        query.openReadonly();
        EntityList<T> result = new EntityList<>();
        for (cn.cerc.db.core.DataRow row : query)
            result.add(helper.toEntity(row));
        return (R) result;
    }

    /** Entities read in order, usable as a list and as a set. */
    public static class EntityList<T> extends java.util.ArrayList<T> implements java.util.Set<T> {
        private static final long serialVersionUID = 1L;

        @Override
        public java.util.Spliterator<T> spliterator() {
            return super.spliterator();
        }
    }
}
