/*
 * Lists work plans that match optional filters, joined with their production order lines, and adds
 * to each row the department name and a linked material requisition number. A second query over
 * all returned plan numbers finds the requisitions, and a third reads the order header into the
 * result head. The result is returned with state 1 and storage disabled.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;

@Component
@Scope("prototype")
public class WorkPlan_search extends Handle {

    public WorkPlan_search() {
    }

    public WorkPlan_search(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) {
        // 输入栏位存在性检查
        DataRow headIn = dataIn.head();

        // 创建查询生成器
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("p.CorpNo_", this.getCorpNo());
        // DateFrom_ alone switches on the range, and DateTo_ is read as its upper bound whether or
        // not it was sent.
        if (headIn.hasValue("DateFrom_"))
            f1.byBetween("p.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        if (headIn.hasValue("DeptCode_"))
            f1.byField("p.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f1.byField("p.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("OrdNo_"))
            f1.byField("p.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));

        f1.add("select p.OrdNo_,p.OrdIt_,p.Num_,p.TBNo_,p.TBNo_ as WKNo_,p.TBDate_,p.ToBA_,p.DeptCode_,p.It_, ");
        f1.add("b.MakeNum_,b.PlanNum_,b.PartCode_,b.Desc_,b.Spec_,p.Remark_ as WPRemark,b.OutDate_,p.PrintTimes_ ");
        f1.add("from %s p", "WorkPlan");
        // The left join keeps plans whose order line is missing, with the order columns left
        // empty.
        f1.add("left join %s b on b.CorpNo_='%s' and b.CorpNo_=p.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_",
                "OrdB", this.getCorpNo());
        f1.setOrderText("order by p.OrdNo_,p.OrdIt_,p.TBDate_");
        MysqlQuery ds = f1.open();

        // Department names are resolved by DeptCode_ through a batch cache, with the cache's
        // default used for codes it cannot resolve.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String tbNos = "";
        for (DataRow rs : ds) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, rs.getString("DeptCode_"));
            rs.setValue("DeptName", deptName);

            // Builds a comma list of plan numbers, for example W1 then W2 gives "W1,W2", which is
            // later split back into a range filter.
            if ("".equals(tbNos))
                tbNos = rs.getString("TBNo_");
            else
                tbNos = tbNos + "," + rs.getString("TBNo_");
        }

        // Skipped when no plans were found, so no query runs with an empty range.
        if (!"".equals(tbNos)) {
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("b.CorpNo_", this.getCorpNo());
            f3.byParam("h.Status_<>-1");
            f3.byRange("b.WKNo_", tbNos.split(","));
            f3.add("select distinct b.TBNo_,b.WKNo_ from %s b", "TranC2B");
            // Only requisitions whose header type is BA and whose status is not -1 count.
            f3.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'",
                    "TranC2H");
            DataSet ds3 = f3.open();

            for (DataRow rs : ds) {
                // locate stops at the first match, so a plan with several requisitions shows only
                // one of them.
                if (ds3.locate("WKNo_", rs.getString("TBNo_")))
                    rs.setValue("BANo_", ds3.getString("TBNo_"));
            }
        }

        BuildQuery f2 = new BuildQuery(this);
        f2.add("select MakeDate_,ManageNo_ from %s", "OrdH");
        // Reads the header for the OrdNo_ filter even when none was given; if no header row
        // matches, these head fields are left unset.
        f2.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), headIn.getString("OrdNo_"));
        MysqlQuery ds2 = f2.open();
        if (!ds2.eof()) {
            ds.head().setValue("MakeDate_", ds2.getFastDate("MakeDate_"));
            // BAFastMail_ and ManageNo_ both carry the header's ManageNo_ value.
            ds.head().setValue("BAFastMail_", ds2.getString("ManageNo_"));
            ds.head().setValue("ManageNo_", ds2.getString("ManageNo_"));
        }

        // 关闭数据缓存处理
        return ds.setState(1).disableStorage();
    }
}
