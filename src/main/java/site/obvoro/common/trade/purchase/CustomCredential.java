/*
 * Loads a document header and, optionally, its lines into two queries that are created once per
 * instance and reused on every open. Only type OP is accepted, read from ProDayH and ProDayB.
 * Callers must call open before reading head, getBody or getTbNo.
 */
package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 单据（单头与单身），按单别读取其表
 */
public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    private final MysqlQuery head;
    private final MysqlQuery body;
    private String tbNo;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
        this.head = new MysqlQuery(handle);
        this.body = new MysqlQuery(handle);
    }

    /** 读取单据；单号不存在时抛出 TBNoNotFindException */
    public void open(String tbNo, boolean withBody) throws TBNoNotFindException {
        // Any other type fails immediately, before tbNo is stored.
        if (tb != TBType.OP)
            throw new UnsupportedOperationException(String.format("不支持单别 %s", tb.name()));
        // tbNo is stored before the lookup, so it holds the requested number even when open then
        // throws.
        this.tbNo = tbNo;
        head.clear();
        head.add("select * from ProDayH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        body.clear();
        if (!withBody)
            return;
        body.add("select * from ProDayB");
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines are returned in It_ order.
        body.add("order by It_");
        body.open();
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
