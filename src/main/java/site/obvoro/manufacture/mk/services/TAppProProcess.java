/*
 * Edits order lines for production progress. updateRemark writes Remark_ on each matching OrdB row
 * from the request data. updateFinishDate sets one closing date, taken from the head, on every
 * listed order line inside a single transaction.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Ordb;

@Description("生产进度")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2023-11-13")
public class TAppProProcess extends CustomService {

    // 更新订单明细备注信息
    public boolean updateRemark() throws DataValidateException {
        // Rows with no matching order line are skipped, and true is returned once all rows are
        // processed.
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("更新数据不允许为空", dataIn.eof());
        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");
            cdsTmp.add("select * from %s", "OrdB");
            cdsTmp.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }
        return true;
    }


    public DataSet updateFinishDate(IHandle handle, DataSet dataIn) throws DataValidateException, DataQueryException {
        // The head must carry FinishDate_, which every listed line receives.
        DataValidateException.stopRun("结案日期不允许为空！", !dataIn.head().hasValue("FinishDate_"));
        FastDate finishDate = dataIn.head().getFastDate("FinishDate_");
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String it = dataIn.getString("It_");
                // A missing order line throws, so commit is never reached and the transaction
                // closes without committing the earlier updates.
                EntityOne<Ordb> entity = EntityOne.open(handle, Ordb.class, new String[]{tbNo, it})
                        .isEmptyThrow(() -> new DataQueryException(
                                String.format("找不到 %s-%s 的单据明细！", tbNo, it)));
                entity.update(item -> item.setFinishDate_(finishDate));
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
