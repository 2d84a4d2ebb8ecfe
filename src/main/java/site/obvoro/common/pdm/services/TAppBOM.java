package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 产品的 BOM 材料清单（已生效的 BOM），含材料资料与可用库存
 */
@Component
public class TAppBOM implements IService {

    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        DataSet ds = ParamQuery.open(handle, "select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.BoxUnit_,pi.BoxNum_,"
                + "l1.AssNum_,l1.ProcCode_,ifnull(ps.Stock_,0) as Stock_ from BOMB b "
                + "inner join BOML1 l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ "
                + "inner join PartInfo pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_ "
                + "left join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ "
                + "where b.CorpNo_=? and b.PartCode_=? and b.Final_=1 order by l1.It_", handle.getCorpNo(),
                headIn.getString("part_code_"));
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ds);
        return dataOut.setState(1);
    }
}
