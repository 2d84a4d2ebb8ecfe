/*
 * Builds print data for a set of work plan documents whose numbers arrive comma-separated in head
 * field WKNos_. Their rows for the current corporation are joined to order lines and order heads
 * for description, spec, unit and management number, with an original amount computed in SQL. Head
 * fields for department name, printing user and company name are then filled. A loop numbers every
 * row, and the set is returned with state 1 and storage disabled.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;

public class WorkPlan_PrintData extends Handle {

    public WorkPlan_PrintData(IHandle handle) {
        super(handle);
    }

    public DataSet execute(DataSet dataIn) throws DataValidateException, ServiceExecuteException {
        DataRow headIn = dataIn.head();

        String tbNos = headIn.getString("WKNos_");
        DataValidateException.stopRun("派工单号不允许为空！", "".equals(tbNos));
        String[] items = tbNos.split(",");
        List<String> tbNo = new ArrayList<>(Arrays.asList(items));

        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byRange("p.TBNo_", tbNo.toArray(new String[] {}));
        // OriAmount_ is Num_ times OriUP_; for example, 5 at 2.4 gives 12.
        f.add("select p.*,p.Num_*p.OriUP_ as OriAmount_,b.Desc_,b.Spec_,b.Unit_,h.ManageNo_ from %s p",
                "WorkPlan");

        // Inner joins leave out any plan row whose order line or order head is not found.
        f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_", "OrdB");

        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");

        // Corporation 214011 is sorted by description and spec, and all others by plan date, order
        // number and order line.
        if("214011".equals(this.getCorpNo())) {
        	f.setOrderText("order by b.Desc_,b.Spec_");
        } else {         
        	f.setOrderText("order by p.TBDate_,p.OrdNo_,p.OrdIt_");
        }
        f.openReadonly();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Read right after opening, this is the first row's department, so the head shows that
        // single department's name.
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, f.dataSet().getString("DeptCode_"));
        f.dataSet().head().setValue("DeptName_", deptName);

        // 取公司名称
        ReportOptions app = new ReportOptions(this);
        f.dataSet().head().setValue("PrintUser_", UserList.getName(this.getUserCode()));
        f.dataSet().head().setValue("CorpName_", app.getCorpName());

        // 序号
        while (f.dataSet().fetch()) {
            // Each row's It is set to its record number, giving a running sequence.
            f.dataSet().setValue("It", f.dataSet().recNo());
            if("194015".equals(this.getCorpNo())) {
            	// For corporation 194015, TBDate_ is moved three days later in the returned rows
            	// only.
            	f.dataSet().setValue("TBDate_", f.dataSet().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
            }        	
        }
        return f.dataSet().setState(1).disableStorage();
    }
}
