/*
 * Searches work orders for the current company. Each work order is joined to its sales order line
 * and head for product, quantity and management number, and then to part info. Each row also
 * carries BackedNum, the sum of Num_ over AM-numbered TranC2B lines for that work order, and a
 * BackNum_ column fixed at 0. Optional filters are added as bound parameters, and results are
 * ordered by work order number.
 */
package site.obvoro.manufacture.mr.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 派工单查询：按部门、日期、订单、管理编号、商品、领料标记（ToBA_）查派工单，带出商品资料与已退料数量
 */
@Component
public class TAppWorkPlan_search implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) {
        // The inner select flattens WorkPlan with OrdB and OrdH so that every filter below can
        // refer to its column as w.<field>.
        StringBuilder sql = new StringBuilder("select w.*,pi.Desc_,pi.Spec_,pi.Unit_,"
                + "(select ifnull(sum(b.Num_),0) from TranC2B b where b.CorpNo_=w.CorpNo_ and b.WKNo_=w.TBNo_ "
                + "and b.TBNo_ like 'AM%') as BackedNum,0 as BackNum_ from (select p.*,b.PartCode_,b.MakeNum_,h.ManageNo_ "
                + "from WorkPlan p left join OrdB b on b.CorpNo_=p.CorpNo_ and b.TBNo_=p.OrdNo_ and b.It_=p.OrdIt_ "
                + "left join OrdH h on h.CorpNo_=p.CorpNo_ and h.TBNo_=p.OrdNo_) w "
                + "left join PartInfo pi on pi.CorpNo_=w.CorpNo_ and pi.Code_=w.PartCode_ where w.CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // These four fields match exactly as strings, and each is applied only when present in the
        // input.
        for (String field : new String[]{"DeptCode_", "OrdNo_", "ManageNo_", "ToBA_"}) {
            if (headIn.hasValue(field)) {
                sql.append(" and w.").append(field).append("=?");
                params.add(headIn.getString(field));
            }
        }
        // TBDate_To is read whenever TBDate_From is present, and both ends are inclusive.
        if (headIn.hasValue("TBDate_From")) {
            sql.append(" and w.TBDate_ between ? and ?");
            params.add(headIn.getFastDate("TBDate_From").getDate());
            params.add(headIn.getFastDate("TBDate_To").getDate());
        }
        if (headIn.hasValue("PartCode_")) {
            // One search text matches the product code, description or specification as a
            // substring, so the same value is bound three times.
            sql.append(" and (w.PartCode_ like ? or pi.Desc_ like ? or pi.Spec_ like ?)");
            String text = "%" + headIn.getString("PartCode_") + "%";
            params.add(text);
            params.add(text);
            params.add(text);
        }
        sql.append(" order by w.TBNo_");
        return ParamQuery.open(handle, sql.toString(), params.toArray()).setOk();
    }
}
