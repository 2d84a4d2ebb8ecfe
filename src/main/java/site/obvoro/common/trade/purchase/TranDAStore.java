package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TBStore;

/**
 * 采购订单存取：单头 PurH（getQuery(0)）、单身 PurB（getQuery(1)）；保存时回写单头金额
 */
@Component
@Scope("prototype")
public class TranDAStore extends TBStore {
    private MysqlQuery head;
    private MysqlQuery body;

    @Override
    public int open(String tbNo) {
        head = new MysqlQuery(this);
        head.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "PurH", getCorpNo(), Utils.safeString(tbNo));
        head.open();
        body = new MysqlQuery(this);
        body.add("select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_", "PurB", getCorpNo(), Utils.safeString(tbNo));
        body.open();
        addQuery(head).addQuery(body);
        return head.size();
    }

    @Override
    public void save() {
        if (head.eof())
            return;
        double amount = 0;
        for (DataRow row : body)
            amount += row.getDouble("OriAmount_");
        head.edit();
        head.setValue("TOriAmount_", Utils.roundTo(amount, -2));
        head.post();
    }
}
