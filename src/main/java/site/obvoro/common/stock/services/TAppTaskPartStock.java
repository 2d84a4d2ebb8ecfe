package site.obvoro.common.stock.services;

import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 库存的后台任务
 */
@Component
@Scope("prototype")
public class TAppTaskPartStock extends CustomService {

    /**
     * MRP 量及可用库存回算：MrpNum_ 为已生效、未完成生产订单的未入库量，ODNum_ 为已生效、未完成销售订单的未出货量，
     * AvaiStock_ = 库存 + MrpNum_ - ODNum_
     */
    public boolean calMrpNum() {
        try (Transaction tx = new Transaction(this)) {
            ParamQuery.exec(this, "update PartStock ps set"
                    + " ps.MrpNum_=(select ifnull(sum(b.MakeNum_-b.InNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                    + " and b.PartCode_=ps.Code_ and b.TBNo_ like 'MK%' and b.Final_=1 and b.Finish_=0),"
                    + " ps.ODNum_=(select ifnull(sum(b.Num_-b.OutNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                    + " and b.PartCode_=ps.Code_ and b.TBNo_ like 'OD%' and b.Final_=1 and b.Finish_=0)"
                    + " where ps.CorpNo_=?", getCorpNo());
            ParamQuery.exec(this, "update PartStock set AvaiStock_=Stock_+MrpNum_-ODNum_ where CorpNo_=?", getCorpNo());
            tx.commit();
        }
        return true;
    }
}
