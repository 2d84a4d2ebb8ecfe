package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 替代料（PartReplace：料号 PartCode_ 可由 RePartCode_ 替代）
 */
@Component
public class SvrMaterialReplace implements IService {

    /** 订单用料的可替代材料，带品名规格、单位与库存 */
    public DataSet searchReplacePart(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("料号不允许为空！", !headIn.hasValue("PartCode_"));
        return ParamQuery.open(handle, "select r.RePartCode_,p.Desc_,p.Spec_,p.Unit_,ifnull(ps.Stock_,0) as Stock_ "
                + "from PartReplace r inner join PartInfo p on p.CorpNo_=r.CorpNo_ and p.Code_=r.RePartCode_ "
                + "left join PartStock ps on ps.CorpNo_=r.CorpNo_ and ps.Code_=r.RePartCode_ "
                + "where r.CorpNo_=? and r.PartCode_=? order by r.RePartCode_", handle.getCorpNo(), headIn.getString("PartCode_"))
                .setOk();
    }
}
