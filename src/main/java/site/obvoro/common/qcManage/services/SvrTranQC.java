/*
 * A service that, for each comma-separated source number in input order, appends copies of that
 * number's non-voided registrations to one output set.
 */
package site.obvoro.common.qcManage.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 品检单：按来源单号（src_nos_，逗号分隔）查询未作废的品检登记
 */
@Component
public class SvrTranQC implements IService {

    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        for (String srcNo : headIn.getString("src_nos_").split(",")) {
            // Empty pieces, such as the middle of "A,,B", are skipped; other pieces are not
            // trimmed, and a repeated number returns its rows twice.
            if (srcNo.isEmpty())
                continue;
            var ds = ParamQuery.open(handle, "select * from qc_check_register_h where corp_no_=? and src_no_=? and status_<>-1",
                    handle.getCorpNo(), srcNo);
            for (DataRow row : ds.records())
                dataOut.append().current().copyValues(row);
        }
        return dataOut.setOk();
    }
}
