/*
 * PartStock's planning columns and its available stock are recomputed from OrdB, either for one
 * part or for every part of the corp. All updates run in one Transaction.
 */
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
     * MRP 量及可用库存回算（给了 PartCode_ 时只算该商品）：MakeNum_ 为在制待入数量（已生效、未结案订单的生产数量 -
     * 已入库数量），MrpNum_ 为已生效、未完成生产订单的未入库量，ODNum_ 为已生效、未完成销售订单的未出货量，
     * AvaiStock_ = 库存 + MrpNum_ - ODNum_
     */
    public boolean calMrpNum() {
        String partCode = dataIn().head().getString("PartCode_");
        // An empty PartCode_ selects all parts of the corp.
        boolean one = !"".equals(partCode);
        try (Transaction tx = new Transaction(this)) {
            // A PartStock row is created for the single part if none exists, so the update below
            // always has a row to change. On a duplicate key the existing row is left as it is.
            if (one)
                ParamQuery.exec(this, "insert into PartStock (CorpNo_,Code_,AppDate_) values (?,?,now()) "
                        + "on duplicate key update Code_=Code_", getCorpNo(), partCode);
            // The params and the where clause are chosen together. Both updates use them, so their
            // placeholders must match.
            Object[] params = one ? new Object[] { getCorpNo(), partCode } : new Object[] { getCorpNo() };
            String where = one ? " where ps.CorpNo_=? and ps.Code_=?" : " where ps.CorpNo_=?";
            // MakeNum_ counts any order type with MKFinish_ 0 and only positive remainders.
            // MrpNum_ counts MK orders with Finish_ 0 and has no such positive filter.
            ParamQuery.exec(this, "update PartStock ps set"
                    + " ps.MakeNum_=(select ifnull(sum(b.MakeNum_-b.InNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                    + " and b.PartCode_=ps.Code_ and b.Final_=1 and b.MKFinish_=0 and b.MakeNum_>b.InNum_),"
                    + " ps.MrpNum_=(select ifnull(sum(b.MakeNum_-b.InNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                    + " and b.PartCode_=ps.Code_ and b.TBNo_ like 'MK%' and b.Final_=1 and b.Finish_=0),"
                    + " ps.ODNum_=(select ifnull(sum(b.Num_-b.OutNum_),0) from OrdB b where b.CorpNo_=ps.CorpNo_"
                    + " and b.PartCode_=ps.Code_ and b.TBNo_ like 'OD%' and b.Final_=1 and b.Finish_=0)" + where, params);
            // This runs as a second statement so that it reads the MrpNum_ and ODNum_ just
            // written. For example, Stock_ 100, MrpNum_ 30 and ODNum_ 50 give 80.
            ParamQuery.exec(this, "update PartStock ps set ps.AvaiStock_=ps.Stock_+ps.MrpNum_-ps.ODNum_" + where, params);
            tx.commit();
        }
        return true;
    }
}
