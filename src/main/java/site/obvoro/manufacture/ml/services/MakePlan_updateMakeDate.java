/*
 * Changes the production and purchase delivery dates on one final order header. It checks the
 * three inputs, loads the OrdH row by company and order number, and rejects an order that is
 * missing or not final. It then writes both dates in a single edit and post, and returns an empty
 * set with state 1.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.tools.DataUpdateException;

/*
 *  修订交期
 */
public class MakePlan_updateMakeDate extends Handle {

	public MakePlan_updateMakeDate(IHandle handle) {
		super(handle);
	}

	public DataSet execute(DataSet dataIn) throws DataValidateException, DataUpdateException {
		DataRow headIn = dataIn.head();
		DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("TBNo_"));
		DataValidateException.stopRun("生产交期不允许为空！", !headIn.hasValue("MakeDate_"));
		DataValidateException.stopRun("采购交期不允许为空！", !headIn.hasValue("PurDate_"));
		String ordNo = headIn.getString("TBNo_");
		String makeDate = headIn.getString("MakeDate_");
		String purDate = headIn.getString("PurDate_");
		// 取得工单数据
		MysqlQuery cdsTranH = new MysqlQuery(this);
		cdsTranH.add("select * from %s", "OrdH");
		cdsTranH.add("where CorpNo_='%s'", this.getCorpNo());
		// The order number is passed through safeString before it goes into the SQL text.
		cdsTranH.add("and TBNo_='%s'", Utils.safeString(ordNo));
		cdsTranH.open();
		// eof right after open means no row matched; this check must come before getBoolean, which
		// reads the current row.
		DataValidateException.stopRun(String.format("订单 %s 没有找到！", ordNo), cdsTranH.eof());
		DataValidateException.stopRun(String.format("订单 %s 未生效！", ordNo),
				!cdsTranH.getBoolean("Final_"));

		// 修订工单交期
		cdsTranH.edit();
		cdsTranH.setValue("MakeDate_", makeDate);
		cdsTranH.setValue("PurDate_", purDate);
		cdsTranH.post();
		return new DataSet().setState(1);
	}
}
