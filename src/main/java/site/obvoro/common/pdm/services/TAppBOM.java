/*
 * Returns process master data with optional filters, and the material lines of a product's
 * finalized BOM. Both read the account from the handle. The BOM query walks from BOMB heads to
 * BOML1 lines to PartInfo, with stock left-joined so that materials without stock still appear.
 */
package site.obvoro.common.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.ParamQuery;

/**
 * 产品资料：制程，及产品的 BOM 材料清单（已生效的 BOM，含材料资料与可用库存）
 */
@Component
public class TAppBOM implements IService {

    /** 制程资料（BOMProcess），可按停用否（Disable_）与查询条件（代码、名称）过滤 */
    public DataSet SearchBOMProcess(IHandle handle, DataRow headIn) {
        StringBuilder sql = new StringBuilder("select It_,Code_,Name_,ProcUP_,MakeUP_,Remark_,Disable_ from BOMProcess where CorpNo_=?");
        List<Object> params = new ArrayList<>();
        params.add(handle.getCorpNo());
        // Filters only when Disable_ has a value, so a request without it lists enabled and
        // disabled processes alike.
        if (headIn.hasValue("Disable_")) {
            sql.append(" and Disable_=?");
            params.add(headIn.getBoolean("Disable_"));
        }
        // The same pattern is bound twice, once for Code_ and once for Name_, so the order of
        // params must follow the two placeholders. For example, SearchText_ A1 matches any code or
        // name containing A1.
        if (headIn.hasValue("SearchText_")) {
            sql.append(" and (Code_ like ? or Name_ like ?)");
            params.add("%" + headIn.getString("SearchText_") + "%");
            params.add("%" + headIn.getString("SearchText_") + "%");
        }
        sql.append(" order by It_,Code_");
        DataSet dataOut = ParamQuery.open(handle, sql.toString(), params.toArray());
        return dataOut.setOk();
    }

    /** 产品（part_code_）已生效 BOM 的材料：材料资料、用量、制程与可用库存 */
    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        // Only BOM heads with Final_=1 count, so a product without a finalized BOM yields no rows.
        // Materials missing from PartInfo are dropped by the inner join, and missing stock shows
        // as 0. Rows come out in BOML1 It_ order. The head key here is the lower-case part_code_.
        DataSet ds = ParamQuery.open(handle, "select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.BoxUnit_,pi.BoxNum_,"
                + "l1.AssNum_,l1.ProcCode_,ifnull(ps.Stock_,0) as Stock_ from BOMB b "
                + "inner join BOML1 l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ "
                + "inner join PartInfo pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_ "
                + "left join PartStock ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ "
                + "where b.CorpNo_=? and b.PartCode_=? and b.Final_=1 order by l1.It_", handle.getCorpNo(),
                headIn.getString("part_code_"));
        // The rows are copied into a fresh DataSet, which is returned with state 1 instead of
        // through setOk.
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ds);
        return dataOut.setState(1);
    }
}
