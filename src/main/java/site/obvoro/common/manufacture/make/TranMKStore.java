/*
 * Loads one production order, its OrdH header and its OrdB lines for the corp, into two batch-save
 * queries registered with the store. save writes both back in one transaction. open must be called
 * once before save.
 */
package site.obvoro.common.manufacture.make;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBStore;

@Description("生产订单")
@Component
@Scope("prototype")
public class TranMKStore extends TBStore {

    private MysqlQuery cdsOrdH;
    private MysqlQuery cdsOrdB;

    @Override
    public int open(String tbNo) {
        // A second open on the same instance throws; the prototype scope gives each lookup a fresh
        // store.
        if (this.cdsOrdH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        this.cdsOrdH = new MysqlQuery(this);
        this.cdsOrdH.setBatchSave(true);
        this.cdsOrdB = new MysqlQuery(this);
        this.cdsOrdB.setBatchSave(true);
        this.cdsOrdH.add("select * from %s", "OrdH");
        this.cdsOrdH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        this.cdsOrdH.open();
        this.cdsOrdB.add("select * from %s", "OrdB");
        this.cdsOrdB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines come back sorted by It_.
        this.cdsOrdB.add("order by It_");
        this.cdsOrdB.open();
        addQuery(cdsOrdH).addQuery(cdsOrdB);
        // Returns the number of header rows found, which is 0 when the number does not exist.
        return cdsOrdH.size();
    }

    @Override
    public void save() {
        try (Transaction tx = new Transaction(this)) {
            // The header is saved before the lines, and both are committed together.
            this.cdsOrdH.save();
            this.cdsOrdB.save();
            tx.commit();
        }
    }
}
