package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.ParamQuery;

/**
 * 销售订单服务
 */
@Component
public class TAppTranOD implements IService {

    /**
     * 销售订单选择商品：商品资料（Code_）及其库存（Stock_）、默认仓别（CWCode_）
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws DataQueryException {
        String code = headIn.getString("Code_");
        DataSet dataOut = ParamQuery.open(handle, "select p.Code_,p.Desc_,p.Spec_,p.Unit_,p.Unit_ as Unit1_,1 as Rate1_,"
                + "0 as UPControl_,0 as InNum_,coalesce(s.Stock_,0) as Stock_ from PartInfo p left join PartStock s "
                + "on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_ where p.CorpNo_=? and p.Code_=?", handle.getCorpNo(), code);
        if (dataOut.eof())
            throw new DataQueryException("商品编号 %s 不存在", code);
        dataOut.setValue("CWCode_", DefaultCWCode.getString(handle));
        return dataOut.setOk();
    }
}
