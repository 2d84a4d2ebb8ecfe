/*
 * Finds the detail lines of final MK-type orders for one customer and management number,
 * optionally narrowed by a date range and three part classes, and tags each line with the purchase
 * documents that point at its order. Filters go into a BuildQuery before the SQL text, and the
 * result is opened read-only. The distinct order numbers then feed one Purh lookup, whose results
 * are grouped by MakeNo_. A final pass over the rows writes the comma-joined purchase numbers into
 * DANos_. Rows with no matching purchase document keep DANos_ unset.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Purh;

/*
	查询合并MK明细
 */
public class MakePlan_searchMergeMKDetails extends Handle {

	public MakePlan_searchMergeMKDetails(IHandle handle) {
		super(handle);
	}

	public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
		DataRow headIn = dataIn.head();
		// Both checks end the call before any query runs, so the later hasValue("ManageNo_") test
		// is always true once execution gets past here.
		DataValidateException.stopRun("请选择客户查询", !headIn.hasValue("CusCode_"));
		DataValidateException.stopRun("请输入管理编号查询", !headIn.hasValue("ManageNo_"));

		BuildQuery buildQuery = new BuildQuery(this);

		buildQuery.byField("h.CorpNo_", this.getCorpNo());
		buildQuery.byBetween("h.TBDate_", headIn.getString("DateFrom_"),
				headIn.getString("DateTo_"));
		buildQuery.byField("h.TB_", TBType.MK.name());
		buildQuery.byField("h.CusCode_", headIn.getString("CusCode_"));

		if (headIn.hasValue("ManageNo_")) {
			// The management number is matched through byLink rather than through byField's exact
			// equality.
			buildQuery.byLink(new String[] {"h.ManageNo_"}, headIn.getString("ManageNo_"));
		}
		buildQuery.byField("h.Final_", true);

		// 商品分类筛选
		if (headIn.hasValue("Class1_")) {
			// Class filters refer to the PartInfo alias "pi", which only exists because of the
			// inner join added below; an order line whose part has no PartInfo row is dropped.
			buildQuery.byField("pi.Class1_", headIn.getString("Class1_"));
		}
		if (headIn.hasValue("Class2_")) {
			buildQuery.byField("pi.Class2_", headIn.getString("Class2_"));
		}
		if (headIn.hasValue("Class3_")) {
			buildQuery.byField("pi.Class3_", headIn.getString("Class3_"));
		}
		buildQuery.add("select h.TBNo_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_");
		buildQuery.add("from %s h", "OrdH");
		buildQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
		buildQuery.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

		MysqlQuery query = buildQuery.openReadonly();
		// The set removes duplicates, so an order with three lines puts its TBNo_ into the IN list
		// once.
		Set<String> tbNos = query.records().stream().map(item -> item.getString("TBNo_"))
				.collect(Collectors.toSet());
		Map<String, List<Purh>> map = new HashMap<>();
		// With no rows there is no Purh query, the map stays empty and the loop below writes
		// nothing.
		if (!Utils.isEmpty(tbNos)) {
			List<Purh> purhs = EntityQuery.findMany(this, Purh.class,
					(SqlWhere sqlWhere) -> sqlWhere.eq("Status_", 1).in("MakeNo_", tbNos));
			// Example: Purh P1 and P2 both with MakeNo_ MK01 give MK01 -> [P1, P2], and every MK01
			// line gets DANos_ "P1,P2".
			map = purhs.stream().collect(Collectors.groupingBy(Purh::getMakeNo_));
		}

		while (query.fetch()) {
			String tbNo = query.getString("TBNo_");
			if (map.containsKey(tbNo)) {
				query.setValue("DANos_",
						map.get(tbNo).stream().map(item -> item.getTBNo_())
								.collect(Collectors.joining(",")));
			}
		}
		return query.setState(1);
	}
}
