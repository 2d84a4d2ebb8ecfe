package site.obvoro.common.stock.services;

import cn.cerc.db.core.DataSet;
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

    /** MRP 回算：商品 PartCode_ 的在制待入数量 = 未结案订单的生产数量 - 已入库数量 */
    public boolean calMrpNum() {
        String partCode = dataIn().head().getString("PartCode_");
        DataSet ds = ParamQuery.open(this, "select sum(MakeNum_-InNum_) as Num_ from OrdB where CorpNo_=? and PartCode_=? "
                + "and Final_=1 and MKFinish_=0 and MakeNum_>InNum_", getCorpNo(), partCode);
        ParamQuery.exec(this, "insert into PartStock (CorpNo_,Code_,MakeNum_) values (?,?,?) "
                + "on duplicate key update MakeNum_=values(MakeNum_)", getCorpNo(), partCode, ds.getDouble("Num_"));
        return true;
    }
}
