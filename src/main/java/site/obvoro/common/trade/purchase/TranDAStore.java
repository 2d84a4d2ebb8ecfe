package site.obvoro.common.trade.purchase;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBStore;

@Description("采购订单")
@Component
@Scope("prototype")
public class TranDAStore extends TBStore {

    private MysqlQuery cdsPurH;
    private MysqlQuery cdsPurB;

    @Override
    public int open(String tbNo) {
        if (this.cdsPurH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        this.cdsPurH = new MysqlQuery(this);
        this.cdsPurH.setBatchSave(true);
        this.cdsPurB = new MysqlQuery(this);
        this.cdsPurB.setBatchSave(true);
        this.cdsPurH.add("select * from %s", "PurH");
        this.cdsPurH.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        this.cdsPurH.open();
        this.cdsPurB.add("select * from %s", "PurB");
        this.cdsPurB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        this.cdsPurB.add("order by It_");
        this.cdsPurB.open();
        addQuery(cdsPurH).addQuery(cdsPurB);
        return cdsPurH.size();
    }

    @Override
    public void save() {
        try (Transaction tx = new Transaction(this)) {
            this.cdsPurH.save();
            this.cdsPurB.save();
            tx.commit();
        }
    }
}
