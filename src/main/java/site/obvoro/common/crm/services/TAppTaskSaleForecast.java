/*
 * Applies the line quantities of a completed-receipt document to the available quantity of
 * unfinished forecast lines for the same part. It adds them or subtracts them depending on the
 * status.
 */
package site.obvoro.common.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 预售备货：完工入库单生效（Status_ 1）时，其商品数量加入备货单的实际可用数量，撤销（Status_ 0）时扣回
 */
@Component
@Scope("prototype")
public class TAppTaskSaleForecast extends CustomService {

    public boolean updateAvailableNum() {
        DataRow headIn = dataIn().head();
        // Only Status_ 1 adds; any other status subtracts, so Num_ 5 with Status_ 0 applies -5.
        int sign = headIn.getInt("Status_") == 1 ? 1 : -1;
        DataSet lines = ParamQuery.open(this, "select PartCode_,Num_ from TranC2B where CorpNo_=? and TBNo_=?",
                getCorpNo(), headIn.getString("TBNo_"));
        // Every SaleForecastB row of that part with Finish_=0 receives the full quantity, not a
        // share of it.
        for (DataRow line : lines)
            ParamQuery.exec(this, "update SaleForecastB set AvailableNum_=AvailableNum_+? where CorpNo_=? and PartCode_=? "
                    + "and Finish_=0", sign * line.getDouble("Num_"), getCorpNo(), line.getString("PartCode_"));
        return true;
    }
}
