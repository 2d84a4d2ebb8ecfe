/*
 * Moves one production order from draft to effective. It reads the OrdH status and refuses a
 * missing or non-draft order. It then marks the header effective and flags every OrdB line of that
 * number as final and scheduled.
 */
package site.obvoro.common.manufacture.make;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 生产订单生效：草稿（Status_=0）的 OrdH 及其 OrdB 置为已生效（Status_=1，Final_=1），各明细的生产数量记入待生产
 * （ToMK_=1 已排产）；CalMRP 要求的请购演算由 TAppTranOD.autoMRP 另行执行。亦为服务 TAppTranMK_updateStatus1.execute
 */
@Component
public class TAppTranMK_updateStatus1 extends Handle implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        // An empty TBNo_ is refused before any query runs.
        DataValidateException.stopRun("生产订单单号不允许为空！", "".equals(tbNo));
        var ds = ParamQuery.open(handle, "select Status_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        DataValidateException.stopRun(String.format("生产订单 %s 不存在！", tbNo), ds.eof());
        // Only Status_ 0 may go on, so a second call for the same order fails here.
        DataValidateException.stopRun(String.format("生产订单 %s 不是草稿状态，不允许生效！", tbNo), ds.getInt("Status_") != 0);
        ParamQuery.exec(handle, "update OrdH set Status_=1,Final_=1,UpdateUser_=?,UpdateDate_=? where CorpNo_=? and TBNo_=?",
                handle.getUserCode(), new Datetime().toString(), handle.getCorpNo(), tbNo);
        // The lines are updated after the header and matched by TBNo_ alone, so every line of the
        // order changes.
        ParamQuery.exec(handle, "update OrdB set Final_=1,ToMK_=1 where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        return new DataSet().setOk();
    }
}
