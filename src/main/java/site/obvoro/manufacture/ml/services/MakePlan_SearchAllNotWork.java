/*
 * Lists sales-order lines that are still waiting for production scheduling. One read-only query
 * joins order header, order body, part stock and part info, and optional fields in the input head
 * narrow it. After the query opens, the distinct part codes in the result feed a second query that
 * reads the stock of the parts on each code's approved BOM. Each row then gets its department name
 * from a batch cache. For two corporation numbers, each row also gets that BOM stock as
 * MainMaterialStock, and one of them gets a recomputed WorkNum_. The query's own dataset is
 * returned with state 1.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;

import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import site.obvoro.common.admin.entity.DeptEntity;

public class MakePlan_SearchAllNotWork extends Handle {

    public MakePlan_SearchAllNotWork(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // Both dates are read up front, but the range filter applies only when both values are
        // present; a single bound is ignored.
        Datetime fromDate = headIn.getFastDate("TBDate_From");
        Datetime toDate = headIn.getFastDate("TBDate_To");
        BuildQuery bq = new BuildQuery(this);
        bq.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To"))
            bq.byBetween("h.TBDate_", fromDate, toDate);
        // 已审核的订单
        bq.byField("h.Final_", 1);
        // 订单需要排产
        bq.byField("b.ToMK_", 1);
        // For this corporation number, orders whose ToDA_ is zero are left out.
        if ("224023".equals(this.getCorpNo())) {
            bq.byParam("h.ToDA_<>0");
        }
        // The pending-quantity filter is dropped only for corporation 214011 when ShowAll is
        // false. For example, MakeNum_ 10, PlanNum_ 12 and BackNum_ 0 give -2, which is excluded
        // everywhere else.
        if (headIn.getBoolean("ShowAll") || !"214011".equals(this.getCorpNo())) {
            // 待排产数量大于0
            bq.byParam("(b.MakeNum_-b.PlanNum_+b.BackNum_) > 0");
        }
        // 未结案
        bq.byField("b.MKFinish_", 0);
        if (headIn.hasValue("TBNo_"))
            bq.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            bq.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ManageNo_")) {
            // A comma list becomes a regexp alternation: "A,B" builds "A|B|", and the trailing bar
            // is cut to give "A|B". Backslashes and single quotes are doubled before the text goes
            // into the SQL literal.
            if (headIn.getString("ManageNo_").contains(",")) {
                StringBuilder build = new StringBuilder();
                for (String value : headIn.getString("ManageNo_").split(","))
                    build.append(value).append("|");
                bq.byParam(String.format("h.ManageNo_ regexp '%s'",
                        build.toString().substring(0, build.toString().length() - 1).replace("\\", "\\\\").replace("'", "''")));
            } else
                bq.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_"))
            bq.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        // In the format string "%%" yields a literal percent sign, so Desc_ and Spec_ match
        // anywhere in the column.
        if (headIn.hasValue("Desc_"))
            bq.byParam(String.format("b.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            bq.byParam(String.format("b.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("AppUser_"))
            bq.byField("h.AppUser_", headIn.getString("AppUser_"));
        // MaxRecord_ caps how many rows the query returns.
        if (headIn.hasValue("MaxRecord_"))
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("DeptCode_"))
            bq.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("Class1_")) {
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_"))
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            bq.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartType_"))
            bq.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        // The SQL WorkNum_ uses the same expression as the pending filter above.
        bq.add("select b.TBNo_ as OrdNo_,b.It_ as OrdIt_,b.ToMK_,b.Desc_,b.Spec_,b.Unit_,b.Final_,");
        bq.add("b.PartCode_,h.ManageNo_,h.DeptCode_,ps.Stock_,pi.PartType_,b.BackNum_,h.OutDate_,");
        bq.add("b.MakeNum_,b.PlanNum_,(b.MakeNum_-b.PlanNum_+b.BackNum_) as WorkNum_");
        bq.add("from %s h", "OrdH");
        bq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Because these are inner joins, order lines with no PartStock or PartInfo row never
        // appear.
        bq.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        bq.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Only this corporation gets an explicit ordering by ManageNo_.
        if ("214021".equals(this.getCorpNo())) {
            bq.setOrderText("order by h.ManageNo_");
        }
        bq.openReadonly();

        boolean is204006 = "204006".equals(this.getCorpNo());
        boolean is214011 = "214011".equals(this.getCorpNo());
        // 优化，避免循环查询数据
        BatchCache<DeptEntity> dataset = EntityQuery.findBatch(this, DeptEntity.class);

        // The part codes are collected once before the row loop, so the BOM stock comes from a
        // single query instead of one per row.
        List<String> partCodes = bq.dataSet().records().stream().map(record -> record.getString("PartCode_")).distinct().collect(Collectors.toList());
        DataSet tempDataSet = getMainMaterialStock(partCodes);

        while (bq.dataSet().fetch()) {
            // The department name is resolved from the cache by each row's DeptCode_.
            String deptName = dataset.getOrDefault(DeptEntity::getName_, bq.dataSet().getString("DeptCode_"));
            bq.dataSet().setValue("DeptName_", deptName);
            if (is204006 || is214011) {
                // The temporary dataset is scanned for every row, and only the first matching BOM
                // row's stock is used. With no match the stock is 0, which also happens when the
                // part list was empty.
                OptionalDouble doublePresent = tempDataSet.records().stream().filter(record -> bq.dataSet().getString("PartCode_").equals(record.getString("PartCode_"))).mapToDouble(record -> record.getDouble("Stock_")).findFirst();
                bq.dataSet().setValue("MainMaterialStock", !doublePresent.isPresent() ? 0 : doublePresent.getAsDouble());
            }
            if (is214011) {
                // For 214011 WorkNum_ ignores BackNum_ and is formatted with the "#" pattern; a
                // negative result is reset to 0. For example, MakeNum_ 5 and PlanNum_ 7 give -2,
                // which becomes 0.
                bq.dataSet().setValue("WorkNum_", Utils.formatFloat("#", bq.dataSet().getDouble("MakeNum_") - bq.dataSet().getDouble("PlanNum_")));
                if (bq.dataSet().getDouble("WorkNum_") < 0) {
                    bq.dataSet().setValue("WorkNum_", 0);
                }
            }
        }
        return bq.dataSet().setState(1);
    }

    private DataSet getMainMaterialStock(List<String> partCode) {
        // An empty list returns an empty dataset, so the IN condition is never built without
        // values.
        if (Utils.isEmpty(partCode)) {
            return new DataSet();
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ps.Stock_,b.PartCode_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s ps on l1.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
        // Only approved BOMs (Final_ = 1) of the current corporation are read.
        ds.addWhere().eq("b.CorpNo_", ds.getCorpNo()).in("b.PartCode_", partCode).eq("b.Final_", 1).build();
        ds.open();
        return ds.setState(1);
    }
}
