/*
 * A queue of process-detail requests. insert and append check each row and push it to the local
 * queue. execute later handles each queued row by creating a WPProcDetailEntity for the work plan
 * number and process code only if none exists. A new record gets status 已派工 and zero OPNum_ and
 * TFNum_, and an existing record is left as it is.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.queue.AbstractDataRowQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;

@Component
public class QueueWPProcDetail extends AbstractDataRowQueue {
    private final static Logger log = LoggerFactory.getLogger(QueueWPProcDetail.class);

    public void insert(IHandle handle, DataSet data) {
        // A set with no body rows is rejected before anything is queued.
        if (data.eof()) {
            throw new RuntimeException("data is null");
        }
        while (data.fetch()) {
            DataRow dataRow = new DataRow();
            // WPNo_ comes from the head, so every queued row pairs the same work plan number with
            // one body ProcCode_.
            dataRow.setValue("WPNo_", data.head().getString("WPNo_"));
            dataRow.setValue("ProcCode_", data.getString("ProcCode_"));
            this.append(handle, dataRow);
        }
    }

    /**
     * A row missing either key throws here and never reaches the queue, so execute can rely on
     * both fields.
     */
    public String append(IHandle handle, DataRow data) {
        if (!data.hasValue("ProcCode_")) {
            throw new RuntimeException("ProcCode_ is null");
        }
        if (!data.hasValue("WPNo_")) {
            throw new RuntimeException("WPNo_ is null");
        }
        return super.pushToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, DataRow data) {
        try {
            String procCode = data.getString("ProcCode_");
            String wpNo = data.getString("WPNo_");
            // The key order, wpNo then procCode, matches the TBNo_ and ProcCode_ set in the insert
            // callback; orElseInsert runs only when no record exists, so redelivering a row
            // creates no duplicate.
            EntityOne.open(handle, WPProcDetailEntity.class, new String[]{wpNo, procCode})
                    .orElseInsert(item -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setTBNo_(wpNo);
                        item.setProcCode_(procCode);
                        item.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工);
                        item.setOPNum_(0.0);
                        item.setTFNum_(0.0);
                    });
            return true;
        } catch (Exception e) {
            log.error("队列 {}，参数：{}， 业务执行报错: {}", this.getTopic(), data.json(), e.getMessage());
        }
        return false;
    }
}
