/*
 * Totals the material lines (MakeListB) of the orders checked in dataIn, by part. It returns
 * summed NeedNum_ and TakeNum_ together with part classes and the PartStock figures, which default
 * to 0 when a part has no stock row. The company and each TBNo_ are bound parameters, and the IN
 * list is sized to the selection.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * 排产计划：勾选订单（各行 TBNo_）的订单用料（MakeListB）按料号汇总需求与已领数量，带商品类别、库存与安全库存
 */
@Component
public class MakePlan_searchTotalMake implements IService {

    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        for (DataRow row : dataIn.records())
            params.add(row.getString("TBNo_"));
        // params starts with the company, so a size of 1 means no order was checked.
        DataValidateException.stopRun("请先勾选订单！", params.size() == 1);
        // One ? per order: three checked orders give "?,?,?". A repeated number adds another
        // placeholder, but IN still matches it once.
        String marks = String.join(",", java.util.Collections.nCopies(params.size() - 1, "?"));
        // The stock columns come from one PartStock row per part, so grouping by them does not
        // split a part into several rows.
        return ParamQuery.open(handle, "select m.PartCode_,p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.Class2_,p.Class3_,"
                + "ifnull(ps.Stock_,0) as Stock_,ifnull(ps.PlanNum_,0) as PlanNum_,ifnull(ps.PurNum_,0) as PurNum_,"
                + "ifnull(ps.MaxStock_,0) as MaxStock_,ifnull(ps.WarnNum_,0) as WarnNum_,"
                + "sum(m.NeedNum_) as NeedNum_,sum(m.TakeNum_) as TakeNum_ from MakeListB m "
                + "left join PartInfo p on p.CorpNo_=m.CorpNo_ and p.Code_=m.PartCode_ "
                + "left join PartStock ps on ps.CorpNo_=m.CorpNo_ and ps.Code_=m.PartCode_ "
                + "where m.CorpNo_=? and m.OrdNo_ in (" + marks + ") "
                + "group by m.PartCode_,p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.Class2_,p.Class3_,ps.Stock_,ps.PlanNum_,"
                + "ps.PurNum_,ps.MaxStock_,ps.WarnNum_ order by p.Class1_,m.PartCode_", params.toArray()).setOk();
    }
}
