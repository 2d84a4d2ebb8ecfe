package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

  @Autowired
  public CurrencyRate currencyRate;

  public boolean Search() throws DataValidateException, ServiceExecuteException {
    DataRow headIn = this.dataIn().head();

    BuildQuery f = new BuildQuery(this);
    BuildQuery f1 = new BuildQuery(this);
    f.byField("ph.CorpNo_", this.getCorpNo());
    DataValidateException.stopRun("起始时间不允许为空", !headIn.hasValue("TBDate_From"));
    DataValidateException.stopRun("截止时间不允许为空", !headIn.hasValue("TBDate_To"));
    FastDate dateFrom = headIn.getFastDate("TBDate_From"), dateTo = headIn.getFastDate("TBDate_To");
    DataValidateException.stopRun("时间查询范围不允许超过1年",
        dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
    f.byBetween("ph.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

    if (headIn.hasValue("DeptCode_"))
      f.byField("ph.DeptCode_", headIn.getString("DeptCode_"));
    if (headIn.hasValue("TBNo_"))
      f.byField("ph.TBNo_", headIn.getString("TBNo_"));
    if (headIn.hasValue("TakeDept_"))
      f.byField("ph.TakeDept_", headIn.getString("TakeDept_"));
    if (headIn.hasValue("TakeDept")) {
      // escape quotes and backslashes before embedding into raw SQL
      String takeDept = headIn.getString("TakeDept").replace("\\", "\\\\").replace("'", "''");
      f.byParam(String.format("ph.DeptCode_='%1$s' or ph.TakeDept_='%1$s'", takeDept));
    }

    if (ShowAllCus.isOn(this))
      f.byField("ph.AppUser_", headIn.getString("AppUser_"));
    else
      f.byField("ph.AppUser_", this.getUserCode());

    if (headIn.hasValue("UpdateUser_"))
      f.byField("ph.UpdateUser_", headIn.getString("UpdateUser_"));

    if (headIn.hasValue("Status_")) {
      if (headIn.getInt("Status_") > -2)
        f.byField("ph.Status_", headIn.getInt("Status_"));
      else
        f.byParam("ph.Status_>-1");
    }

    if (headIn.hasValue("MaxRecord_"))
      f.setMaximum(headIn.getInt("MaxRecord_"));

    if (headIn.hasValue("SearchText_"))
      f1.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Brand_", "pi.PYCode_",
          "ph.Logistics_", "ph.FastMail_", "ph.FreightWay_", "pb.Remark_"}, headIn.getString("SearchText_"));

    f1.add("select pi.Code_ from %s pb ", "ProDayB");
    f1.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_",
        "PartInfo");
    f1.add("and pb.CorpNo_='%s'", this.getCorpNo());
    f1.byParam("pb.TBNo_=ph.TBNo_");

    if (headIn.hasValue("SearchText_"))
      f.byParam(String.format("exists(%s)", f1.getCommandText()));

    f.add("select ph.CorpNo_,ph.TB_,ph.TBNo_,ph.TBDate_,ph.DeptCode_,ph.TakeDept_,ph.PlanNum_,");
    f.add("ph.WorkNum_,ph.WorkTime_,ph.Remark_,ph.Status_,ph.Final_,ph.PrintTimes_,ph.WorkType_,");
    f.add("ph.AppUser_,ph.AppDate_,ph.UpdateUser_,ph.UpdateDate_,ph.WHCode_,ph.AutoInStock_");
    f.add("from %s ph", "ProDayH");
    f.setOrderText("order by ph.TBDate_,ph.TBNo_");
    MysqlQuery cdsTmp = f.openReadonly();

    DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
    BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
    dataOut.first();
    while (dataOut.fetch()) {
      String appUser = dataOut.getString("AppUser_");
      dataOut.setValue("AppName", UserList.getName(appUser));
      String updateUser = dataOut.getString("UpdateUser_");
      dataOut.setValue("UpdateName", UserList.getName(updateUser));
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
      dataOut.setValue("DeptName", deptName);
      String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("TakeDept_"));
      dataOut.setValue("TakeDeptName", takeDeptName);
      if (StdCommon.CUSTOMER_HengWang(this)) {
        dataOut.setValue("Products", this.getProducts(dataOut.getString("TBNo_")));
      }
      /* 状态为 2 的单据附上审核记录 */
      if (dataOut.getInt("Status_") == 2) {
        String tbNo = dataOut.getString("TBNo_");
        String result = TradeServices.SvrMyWorkFlow.getAuditRecord
            .callLocal(this, DataRow.of("TBNo_", tbNo, "data", "")).getHeadOutElseThrow().getString("result");
        dataOut.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
      }
    }
    return true;
  }

  private String getProducts(String tbNo) {
    StringBuilder result = new StringBuilder();
    BuildQuery f = new BuildQuery(this);
    f.setMaximum(3);
    f.byField("b.CorpNo_", this.getCorpNo());
    f.byField("b.TBNo_", tbNo);
    f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
    f.add("from %s b", "ProDayB");
    f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
    f.open();
    while (!f.dataSet().eof()) {
      String str = buildDescSpec(f.dataSet());
      result.append(str).append(";");
      f.dataSet().next();
    }
    // drop the trailing separator, then cap the text at 50 characters
    if (!"".equals(result.toString())) {
      result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
    }
    if (result.length() > 50) {
      result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
    }

    return result.toString();
  }

  private String buildDescSpec(MysqlQuery dataSet) {
    if (!"".equals(dataSet.getString("Spec_"))) {
      return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
    } else {
      return dataSet.getString("Desc_");
    }
  }

  public boolean SearchDetail() {
    DataRow headIn = this.dataIn().head();
    String tbNo = headIn.getString("TBNo_");
    String tb = headIn.getString("TB_");
    Integer it = headIn.getInt("It_");

    String tBNoStr = "";
    if (TBType.BA.name().equals(tb)) {
      tBNoStr = String.format("and h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name());
    } else {
      tBNoStr = String.format("and h.TB_='%s'", tb.replace("\\", "\\\\").replace("'", "''"));
    }

    String partCode = headIn.getString("PartCode_");
    boolean isPartDetail = !Utils.isBlank(partCode);
    MysqlQuery cdsTmp = new MysqlQuery(this);
    cdsTmp.add(
        "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,h.DeptCode_,h.TBDate_,h.AppUser_,h.UpdateUser_");
    if (TBType.BA.name().equals(tb)) {
      cdsTmp.add(",m.NeedNum_,h.TBDate_");
    }
    cdsTmp.add("from %s b", "TranC2B");
    cdsTmp.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
    if (TBType.BA.name().equals(tb)) {
      cdsTmp.add("inner join %s m on b.CorpNo_=m.CorpNo_", "MakeListB");
      cdsTmp.add("and b.OrdNo_=m.OrdNo_ and m.PartCode_=b.PartCode_");
    }
    cdsTmp.add("where h.CorpNo_='%s'", this.getCorpNo());
    cdsTmp.add(tBNoStr);
    cdsTmp.add("and b.OrdNo_='%s' and b.OrdIt_=%d and h.Final_=1", escapeText(tbNo), it);
    if (TBType.BA.name().equals(tb) && isPartDetail) {
      cdsTmp.add("and b.PartCode_='%s'", escapeText(partCode));
    }

    cdsTmp.open();

    DataSet dataOut = this.dataOut();
    BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
    if (TBType.AD.name().equals(tb)) {
      dataOut().appendDataSet(cdsTmp);
      MysqlQuery mq = new MysqlQuery(this);
      mq.add("select ab.TBNo_,ab.It_,ab.PartCode_,ab.Desc_,ab.Spec_,ab.Unit_,ah.SupCode_ as DeptCode_,");
      mq.add("(case when left(ab.TBNo_,1)='A' then ab.Num_ else -ab.Num_ end) as Num_");
      mq.add("from %s b", "PurB");
      mq.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "PurH");
      mq.add("inner join %s ab on ab.CorpNo_=b.CorpNo_ and ab.PurNo_=b.TBNo_ and ab.PurIt_=b.It_",
          "TranA2B");
      mq.add("inner join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_", "TranA2H");
      mq.add("where b.CorpNo_='%s' and h.Status_=1 and ah.Status_=1", this.getCorpNo());
      mq.add("and b.ODNo_='%s' and b.ODIt_='%s'", escapeText(tbNo), it);
      mq.openReadonly();
      dataOut = dataOut().appendDataSet(mq);

      dataOut.first();
      while (dataOut.fetch()) {
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
        dataOut.setValue("DeptName_", deptName);
      }
      return true;
    }

    cdsTmp.first();
    while (cdsTmp.fetch()) {
      String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
      if (cdsTmp.getString("TBNo_").startsWith(TBType.AM.name())) {
        cdsTmp.setValue("Num_", -cdsTmp.getDouble("Num_"));
      }
      if (TBType.BA.name().equals(tb)) {
        String part = cdsTmp.getString("PartCode_");

        double outstripNum = cdsTmp.getString("TBNo_").startsWith(TBType.AM.name()) ? 0
            : Math.max(cdsTmp.getDouble("Num_") - cdsTmp.getDouble("NeedNum_"), 0);
        String appUser = cdsTmp.getString("AppUser_");
        String updateUser = cdsTmp.getString("UpdateUser_");

        if (dataOut.locate("PartCode_", part) && !isPartDetail) {
          dataOut.edit();
          dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsTmp.getDouble("Num_"));
          Double outNum = Math.max(dataOut.getDouble("Num_") - dataOut.getDouble("NeedNum_"), 0);
          dataOut.setValue("OutstripNum", outNum);
        } else {
          dataOut.append();
          dataOut.setValue("It_", dataOut.recNo());
          dataOut.setValue("PartCode_", part);
          dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
          dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
          dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));
          dataOut.setValue("NeedNum_", cdsTmp.getDouble("NeedNum_"));
          dataOut.setValue("Num_", cdsTmp.getDouble("Num_"));
          dataOut.setValue("OutstripNum", outstripNum);
        }
        if (Utils.isBlank(partCode)) {
          dataOut.setValue("TBNo_", "");
          dataOut.setValue("IsPartCode_", part);
        } else {
          dataOut.setValue("It_", cdsTmp.getString("It_"));
          dataOut.setValue("TBNo_", cdsTmp.getString("TBNo_"));
          dataOut.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
          dataOut.setValue("DeptName_", deptName);
          dataOut.setValue("AppName_", UserList.getName(appUser));
          dataOut.setValue("UpdateName_", UserList.getName(updateUser));
          dataOut.setValue("TBDate_", cdsTmp.getString("TBDate_"));
        }
      }
    }
    return true;
  }

  private String escapeText(String value) {
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
  }

  public boolean getDetailPlan() throws DataValidateException {
    DataRow headIn = this.dataIn().head();
    String ordNo = headIn.getString("OrdNo_");
    int ordIt = headIn.getInt("OrdIt_");

    DataValidateException.stopRun("订单单号不允许为空！", "", ordNo);

    BuildQuery f = new BuildQuery(this);
    f.byField("p.CorpNo_", this.getCorpNo());
    f.byField("p.OrdNo_", ordNo);
    f.byField("p.OrdIt_", ordIt);
    f.add(
        "select p.TBNo_,p.OrdNo_,p.OrdIt_,p.It_,p.Num_,b.Desc_,b.Spec_,b.Unit_,b.PartCode_,b.BackNum_,p.Num_-b.BackNum_ as RealNum_");
    f.add("from %s p", "WorkPlan");
    f.add("inner join %s b on p.CorpNo_=b.CorpNo_ and p.OrdNo_=b.TBNo_ and p.OrdIt_=b.It_",
        "OrdB");
    f.open();

    this.dataOut().appendDataSet(f.dataSet());
    return true;
  }

  public boolean getDetailOut() throws DataValidateException {
    DataRow headIn = this.dataIn().head();
    String ordNo = headIn.getString("OrdNo_");
    int ordIt = headIn.getInt("OrdIt_");

    DataValidateException.stopRun("订单单号不允许为空！", Utils.isEmpty(ordNo));

    BuildQuery f = new BuildQuery(this);
    f.byField("t.CorpNo_", this.getCorpNo());
    f.byField("t.OrdNo_", ordNo);
    if (headIn.hasValue("OrdIt_"))
      f.byField("t.OrdIt_", ordIt);
    f.byField("t.Final_", true);
    f.add(
        "select t.TBNo_,t.It_,t.Desc_,t.Spec_,t.PartCode_,t.Num_,t.Unit_,t.OriUP_,t.OriAmount_,t.ManageNo_,");
    f.add("o.Num_ as ODNum_,t.Remark_,h.TBDate_ from %s t", "TranB1B");
    f.add("inner join %s h on t.CorpNo_=h.CorpNo_ and t.TBNo_=h.TBNo_", "TranB1H");
    f.add("inner join %s o", "OrdB");
    f.add("on t.CorpNo_=o.CorpNo_ and t.OrdNo_=o.TBNo_ and t.OrdIt_=o.It_");
    f.open();

    MysqlQuery query9 = new MysqlQuery(this);
    query9.add(
        "select d.TBNo_,d.It_,d.Desc_,d.Spec_,d.PartCode_,-d.Num_ as Num_,d.Unit_,d.OriUP_,");
    query9.add("-d.OriAmount_ as OriAmount_,d.ManageNo_,o.Num_ as ODNum_,d.Remark_,h.TBDate_");
    query9.add("from %s d", "TranB2B");
    query9.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "TranB2H");
    query9.add("inner join %s bcd on d.CorpNo_=bcd.CorpNo_ and d.BCNo_=bcd.TBNo_ and d.BCIt_=bcd.It_",
        "TranB1B");
    query9.add("inner join %s o on bcd.CorpNo_=o.CorpNo_ and bcd.OrdNo_=o.TBNo_ and bcd.OrdIt_=o.It_",
        "OrdB");
    SqlWhere where = query9.addWhere();
    where.eq("h.CorpNo_", this.getCorpNo()).eq("bcd.OrdNo_", ordNo);
    if (headIn.hasValue("OrdIt_"))
      where.eq("bcd.OrdIt_", ordIt);
    where.eq("d.Final_", true).build();
    query9.openReadonly();

    this.dataOut().appendDataSet(f.dataSet());
    this.dataOut().appendDataSet(query9);
    return true;
  }

}
