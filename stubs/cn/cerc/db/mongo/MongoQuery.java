// Stand-in for the framework's MongoQuery, written from this module's calls: a query of documents
// kept in MongoDB (customers' own part models). MongoDB is another program that this one does not
// run, so the query opens with no documents.
package cn.cerc.db.mongo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public class MongoQuery extends DataSet {

    public MongoQuery(IHandle handle) {
    }

    public MongoQuery add(String format, Object... args) {
        return this;
    }

    public MongoQuery open() {
        return this;
    }
}
