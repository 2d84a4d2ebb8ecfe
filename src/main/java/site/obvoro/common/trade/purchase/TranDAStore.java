/*
 * Opens one purchase order into two batch-saving queries registered with the TBStore base. save
 * writes both queries and refreshes the header total in one transaction. Prototype scope gives
 * each injection its own instance, which matters because an instance refuses a second open.
 */
package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBStore;

/**
 * 采购订单存取：单头 PurH（getQuery(0)）、单身 PurB（getQuery(1)）；只可打开一次，保存时在一个交易中写回单头与单身，
 * 并回写单头金额
 */
@Description("采购订单")
@Component
@Scope("prototype")
public class TranDAStore extends TBStore {
    private MysqlQuery head;
    private MysqlQuery body;

    @Override
    public int open(String tbNo) {
        if (head != null)
            throw new RuntimeException("不允许打开多次！");
        head = new MysqlQuery(this);
        head.setBatchSave(true);
        head.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", getCorpNo(), Utils.safeString(tbNo));
        head.open();
        body = new MysqlQuery(this);
        body.setBatchSave(true);
        body.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_", "PurB", getCorpNo(), Utils.safeString(tbNo));
        body.open();
        addQuery(head).addQuery(body);
        // An unknown number returns 0, and the queries are still registered.
        return head.size();
    }

    @Override
    public void save() {
        try (Transaction tx = new Transaction(this)) {
            head.save();
            body.save();
            // With no header row the lines are still saved, but no total is written.
            if (!head.eof()) {
                double amount = 0;
                // The total is summed from the lines after they are saved; for example, 10.50 and
                // 2.25 give 12.75.
                for (DataRow row : body)
                    amount += row.getDouble("OriAmount_");
                head.edit();
                head.setValue("TOriAmount_", Utils.roundTo(amount, -2));
                head.post();
            }
            tx.commit();
        }
    }
}
