package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 销售订单
 */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {

    /** 订单转送货单：读取订单 TBNo_ 的单头资料 */
    public boolean ODCopyToBC_1() {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet ds = ParamQuery.open(this, "select * from OrdH where CorpNo_=? and TBNo_=?", getCorpNo(), tbNo);
        if (ds.eof())
            return fail(String.format("订单 %s 不存在", tbNo));
        dataOut().head().copyValues(ds.current());
        return true;
    }
}
