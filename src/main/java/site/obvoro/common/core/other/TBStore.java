/*
 * Base for document stores that keep their queries in a list indexed by the order of addQuery
 * calls. open fills those queries by document number, and save writes them back.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据存取：open 按单号打开单据的各个查询（单头 getQuery(0)、单身 getQuery(1)），修改后由 save 一并写回
 */
public abstract class TBStore extends CustomService {
    /**
     * getQueries returns this list itself, so callers who change it also change what getQuery
     * returns.
     */
    private final List<MysqlQuery> queries = new ArrayList<>();

    public abstract int open(String tbNo);

    public abstract void save();

    public TBStore addQuery(MysqlQuery query) {
        queries.add(query);
        return this;
    }

    public MysqlQuery getQuery(int index) {
        return queries.get(index);
    }

    public List<MysqlQuery> getQueries() {
        return queries;
    }
}
