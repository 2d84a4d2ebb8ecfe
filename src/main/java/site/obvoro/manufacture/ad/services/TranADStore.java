/*
 * Loads one document's header rows from TranC2H and its detail rows from TranC2B, filtered by the
 * current corporation and the given document number, and writes both back together. open must run
 * exactly once before save or the getters are used. It builds two batch-saving queries and
 * registers them with the inherited store. save then writes both inside one transaction. Asking
 * this store for a save or status operation object throws a runtime exception.
 */
package site.obvoro.manufacture.ad.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBSaveOperate;
import site.obvoro.common.core.other.TBStatusOperate;
import site.obvoro.common.core.other.TBStore;

@Description("完工入库单")
@Component
@Scope("prototype")
public class TranADStore extends TBStore {

    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        // The queries are held in fields and registered with the base store, so a second open is
        // refused rather than replacing them.
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        this.cdsTranH = new MysqlQuery(this);
        // Batch save lets save() write all pending row changes of the header query in one pass;
        // the detail query gets the same setting.
        this.cdsTranH.setBatchSave(true);
        this.cdsTranB = new MysqlQuery(this);
        this.cdsTranB.setBatchSave(true);

        // 打开主档资料
        this.cdsTranH.add("select * from %s ", "TranC2H");
        this.cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", getCorpNo(), tbNo);
        this.cdsTranH.open();
        // 打开明细资料
        this.cdsTranB.add("select * from %s ", "TranC2B");
        this.cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        this.cdsTranB.open();
        addQuery(cdsTranH).addQuery(cdsTranB);

        // The header row count is the result, so 0 tells the caller no document with this number
        // exists for the corporation.
        return cdsTranH.size();
    }

    @Override
    public void save() {
        // The header is saved before the details. If either save throws, commit is never reached.
        try (Transaction tx = new Transaction(this)) {
            this.cdsTranH.save();
            this.cdsTranB.save();
            tx.commit();
        }
    }

    public TBSaveOperate getSaveOperate(CustomService cs) {
        throw new RuntimeException("暂不支持此操作");
    }

    public TBStatusOperate getStatusOperate() {
        throw new RuntimeException("暂不支持此操作");
    }

    /**
     * Null until open has run; the same holds for getTranB.
     */
    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }

}
