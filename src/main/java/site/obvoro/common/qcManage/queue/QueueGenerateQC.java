/*
 * Applies a batch of source rows to qc_check_register_h at once, inside this process. With status
 * -1 it voids every registration of each source number. Otherwise it inserts one registration per
 * source, or replaces the quantity on the existing live one.
 */
package site.obvoro.common.qcManage.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.qcManage.data.GenerateQCData;

/**
 * 生成品检登记（qc_check_register_h）的队列，在本程序内即时处理：状态 0 按来源单号登记（已有则更新数量），-1 作废该来源单号的登记
 */
public class QueueGenerateQC {

    public void appendToLocal(IHandle handle, GenerateQCData data) {
        for (DataRow row : data.getDataIn()) {
            String srcNo = row.getString("src_no_");
            if (data.getStatus() == -1) {
                // Voids all rows of this source, including rows already voided, and moves on
                // without inserting.
                ParamQuery.exec(handle, "update qc_check_register_h set status_=-1 where corp_no_=? and src_no_=?",
                        handle.getCorpNo(), srcNo);
                continue;
            }
            // Only non-voided rows count here, so a source whose registration was voided gets a
            // fresh row.
            var ds = ParamQuery.open(handle, "select UID_ from qc_check_register_h where corp_no_=? and src_no_=? and status_<>-1",
                    handle.getCorpNo(), srcNo);
            // When several live rows exist, only the first one returned has its check_num_
            // replaced; the quantity is overwritten, not added to.
            if (ds.eof())
                ParamQuery.exec(handle, "insert into qc_check_register_h (corp_no_,type_,tb_,src_no_,part_code_,obj_code_,check_num_,status_) values (?,?,?,?,?,?,?,0)",
                        handle.getCorpNo(), data.getType().ordinal(), row.getString("tb_"), srcNo, row.getString("part_code_"),
                        row.getString("obj_code_"), row.getDouble("check_num_"));
            else
                ParamQuery.exec(handle, "update qc_check_register_h set check_num_=? where UID_=?", row.getDouble("check_num_"),
                        ds.getInt("UID_"));
        }
    }
}
