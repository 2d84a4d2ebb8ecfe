// Stand-in for the framework's MongoQuery, written from this module's calls. MongoDB is another
// program that this one does not run: no MongoDB is configured, so open() finds no documents and
// the callers go on with their defaults.
package cn.cerc.db.mongo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;

public class MongoQuery extends DataSet {
    private final SqlText sql = new SqlText();

    public MongoQuery(IHandle handle) {
    }

    public MongoQuery add(String format, Object... args) {
        sql.add(format, args);
        return this;
    }

    /** No MongoDB is configured: the query finds nothing. */
    public MongoQuery open() {
        records().clear();
        first();
        return this;
    }
}
