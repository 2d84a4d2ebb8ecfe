// Stand-in for the framework's EntityMany, written from this module's calls: the entities of a
// table (of the session's corp when keyed by corp) that meet the conditions given.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.function.Consumer;

public class EntityMany<T> {
    private final MysqlQuery query;

    private EntityMany(MysqlQuery query) {
        this.query = query;
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> conditions) {
        EntityHelper<T> helper = new EntityHelper<>(clazz);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", helper.table());
        SqlWhere where = query.addWhere();
        if (helper.corpNo() && helper.keyFields().length > 0)
            where.eq(helper.keyFields()[0], handle.getCorpNo());
        conditions.accept(where);
        where.build();
        query.openReadonly();
        return new EntityMany<>(query);
    }

    public DataSet dataSet() {
        return query;
    }
}
