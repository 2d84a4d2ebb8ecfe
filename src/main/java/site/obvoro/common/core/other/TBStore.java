package site.obvoro.common.core.other;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据存取：按单号打开单头与单身（getQuery(0)、getQuery(1)），由子类保存
 */
public abstract class TBStore extends Handle {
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
}
