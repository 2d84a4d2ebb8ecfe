/*
 * Holds one production material-issue document. open loads its head from TranC2H and its lines
 * from TranC2B into two batch-save queries registered with the TBStore base, and save writes both
 * back in one transaction. appendHead draws a new number, opens it and posts a draft head;
 * appendBody then adds lines after the highest It_. An instance can be opened only once, so it
 * serves a single document, and save needs open or appendHead to have run first.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBStore;

@Description("生产领料单")
@Component
@Scope("prototype")
public class TranBAStore extends TBStore {

    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;

    @Override
    public int open(String tbNo) {
        // A second open on the same instance throws here, and so does appendHead called after
        // open.
        if (this.cdsTranH != null) {
            throw new RuntimeException("不允许打开多次！");
        }
        this.cdsTranH = new MysqlQuery(this);
        this.cdsTranH.setBatchSave(true);
        this.cdsTranB = new MysqlQuery(this);
        this.cdsTranB.setBatchSave(true);

        // 打开主档资料
        this.cdsTranH.add("select * from %s ", "TranC2H");
        this.cdsTranH.add("where CorpNo_=N'%s' and TBNo_='%s'", getCorpNo(), tbNo);
        this.cdsTranH.open();
        // 打开明细资料
        this.cdsTranB.add("select * from %s ", "TranC2B");
        this.cdsTranB.add("where CorpNo_='%s' and TBNo_='%s' order by It_", getCorpNo(), tbNo);
        this.cdsTranB.open();
        addQuery(cdsTranH).addQuery(cdsTranB);

        // The result is the number of head rows found: 0 for an unknown number, such as one just
        // generated.
        return cdsTranH.size();
    }

    /**
     * 新增领料单单头（草稿），返回新单号
     */
    public String appendHead() {
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.BA);
        open(tbNo);
        cdsTranH.append();
        cdsTranH.setValue("CorpNo_", getCorpNo());
        cdsTranH.setValue("TB_", TBType.BA.name());
        cdsTranH.setValue("TBNo_", tbNo);
        cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("TNum_", 0);
        cdsTranH.setValue("TOriAmount_", 0);
        cdsTranH.setValue("AppUser_", getUserCode());
        cdsTranH.setValue("AppDate_", new Datetime());
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("UpdateKey_", Utils.newGuid());
        cdsTranH.post();
        return tbNo;
    }

    /**
     * 新增一笔单身，单序接续最大单序
     */
    public void appendBody() {
        int it = 0;
        for (int i = 0; i < cdsTranB.size(); i++)
            it = Math.max(it, cdsTranB.records().get(i).getInt("It_"));
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", getCorpNo());
        // The line's TBNo_ is copied from the current head row, so a head must already be open.
        cdsTranB.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        cdsTranB.setValue("It_", it + 1);
        cdsTranB.setValue("Num_", 0);
        cdsTranB.setValue("Final_", false);
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        cdsTranB.post();
    }

    @Override
    public void save() {
        try (Transaction tx = new Transaction(this)) {
            // If either save throws, the transaction closes without reaching commit.
            this.cdsTranH.save();
            this.cdsTranB.save();
            tx.commit();
        }
    }

    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }

}
