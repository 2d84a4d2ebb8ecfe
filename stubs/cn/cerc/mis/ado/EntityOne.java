// Stand-in for the framework's EntityOne, written from this module's calls: one entity read by its
// key fields, which may be missing.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Supplier;

public class EntityOne<T> {
    private final MysqlQuery query;

    private EntityOne(MysqlQuery query) {
        this.query = query;
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        MysqlQuery query = new EntityHelper<>(clazz).query(handle, values);
        query.setMaximum(1);
        query.open();
        return new EntityOne<>(query);
    }

    public boolean isEmpty() {
        return query.eof();
    }

    /** Throws the supplied exception when the entity is missing. */
    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (query.eof())
            throw supplier.get();
        return this;
    }
}
