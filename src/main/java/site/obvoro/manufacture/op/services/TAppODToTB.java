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
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import site.obvoro.common.CustomerList;
import site.obvoro.common.MongoTable;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableWorkPieceToOP;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.AllowScanBarcodeToOP;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Prodayb;
import site.obvoro.common.core.entity.Prodayh;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.entity.Trand2h;
import site.obvoro.common.core.entity.Workplan;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.common.trade.purchase.CustomCredential;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.manufacture.ad.services.TAppTranAD;
import site.obvoro.manufacture.ba.services.CreateBAByOP;
import site.obvoro.manufacture.ba.services.TAppTranBA;
import site.obvoro.manufacture.ba.services.TranBA_batchCreate;
import site.obvoro.manufacture.mk.services.WorkInfo;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.manufacture.op.entity.SalaryCalculateEntity;
import site.obvoro.manufacture.op.queue.QueueSalaryCalculate;
import site.obvoro.manufacture.tf.services.UpdateProcStock;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.al.TAppTranAL;

@Component
@Scope("prototype")
// 生产单查询
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppODToTB extends CustomService {
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TAppODToTB.class);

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

    /**
     * Backslashes are doubled and single quotes are doubled so values fit inside the quoted SQL
     * literals; null becomes an empty string, which makes the query match an empty key.
     */
    private static String escapeText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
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

    // 下载生产单
    public boolean download() throws DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        // 若工单单号为空则退出报错
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }

        // 获取表头信息并进行信息翻译
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("ph.CorpNo_", getCorpNo());
        headQuery.byField("ph.TBNo_", tbNo);
        // Order numbers are looked up within the current company only, and at most one head row is
        // read.
        headQuery.setMaximum(1);
        headQuery.add("select ph.CorpNo_,ph.TB_,ph.TBNo_,ph.TBDate_,ph.DeptCode_,ph.TAmount_,ph.AutoInStock_,ph.SyncStatus_,");
        headQuery.add("ph.PlanNum_,ph.WorkNum_,ph.WorkTime_,ph.Remark_,ph.Status_,ph.Final_,ph.WHCode_,ph.CostCorpNo_,");
        headQuery.add("ph.PrintTimes_,ph.AppUser_,ph.AppDate_,ph.UpdateUser_,ph.UpdateDate_,ph.TakeDept_,ph.WorkType_,");
        headQuery.add("ph.Logistics_,ph.FastMail_,ph.FreightWay_,ph.ManageNo_,ph.StartTime_,ph.EndTime_");
        headQuery.add("from %s ph ", "ProDayH");
        MysqlQuery cdsTranH = headQuery.openReadonly();
        // A number that does not exist fails here, before any body work is done.
        if (cdsTranH.eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", tbNo));
        }
        // 将翻译后的表头信息返回给前端
        DataSet dataOut = this.dataOut();
        DataRow headOut = dataOut.head();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // This loads all HR records into a code-to-name map once, so the per-row staff lookups
        // below do not query again.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        // The head is copied before the names are added, so the translated fields sit alongside
        // the raw codes.
        headOut.copyValues(cdsTranH.current());
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);
        String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("TakeDept_"));
        headOut.setValue("TakeDeptName_", takeDeptName);
        String appUser = cdsTranH.getString("AppUser_");
        headOut.setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));

        // 获取表体数据并将表体信息进行翻译
        BuildQuery bodyQuery = new BuildQuery(this);
        bodyQuery.byField("b.CorpNo_", getCorpNo());
        bodyQuery.byField("b.TBNo_", tbNo);
        bodyQuery.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.Unit_,p.Volume_,b.CorpNo_,b.TBNo_,b.ToBA_,b.Quality_,b.WPNo_,");
        // 指定帐套专用：添加返工数
        if ("224005".equals(getCorpNo())) {
            bodyQuery.add("b.ReworkNum_,");
        }
        bodyQuery.add("b.It_,b.OrdNo_,b.OrdIt_,b.ProcCode_,b.PartCode_,b.Rate1_,b.Num1_,b.Num_,b.OriUP_,b.Technician_,");
        bodyQuery.add("b.Amount_,b.Remark_,b.Final_,b.OutNum_,b.SrcapNum_,b.Kilograms_,b.Num2_,b.WatchStaff_,b.MachineNo_,");
        bodyQuery.add("b.QCRetNum_,b.DefectiveNum_,b.CorpNo_,b.OverDays_,b.StaffCodes_,p.EnDesc_,p.EnSpec_,b.MachineHead_,");
        // 默认仓位字段
        bodyQuery.add("b.DefaultCW_");
        bodyQuery.add("from %s b", "ProDayB");
        bodyQuery.add("inner join %s p on b.PartCode_=p.Code_ and b.CorpNo_=p.CorpNo_", "PartInfo");
        // Body rows are returned in item order. The inner join to PartInfo drops any line whose
        // part code has no part record.
        bodyQuery.setOrderText("order by b.It_");
        MysqlQuery cdsTranB = bodyQuery.openReadonly();

        // 初始化生产数、完工数的查询对象及工序名称缓存
        MakeInfo mi = new MakeInfo(this);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 遍历表体并对表体进行转换
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            String procCode = cdsTranB.getString("ProcCode_");
            int ordIt = cdsTranB.getInt("OrdIt_");

            // 生产数
            cdsTranB.setValue("MakeNum", mi.getMakeNum(ordNo, ordIt));
            // 完工数
            cdsTranB.setValue("FinishNum", finishNum.getOPFinishNum(this, ordNo, ordIt, procCode));
            // 赋予原始金额
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Amount_"));
            // 管理编号
            cdsTranB.setValue("ManageNo", getManageNo(ordNo));

            // 将工序代码转为工序名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            cdsTranB.setValue("ProcName_", procName);

            // 赋值巡检人员名称
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranB.getString("WatchStaff_"));
            cdsTranB.setValue("WatchStaffName_", watchDeptName);

            // 指定帐套专用：将StaffCodes_转为姓名返回
            if ("224023".equals(getCorpNo())) {
                String staffCode = cdsTranB.getString("StaffCodes_");
                if (!Utils.isEmpty(staffCode)) {
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    // Every code but the last gets a trailing comma; the last is appended after
                    // the loop without one, so the joined names never end in a comma. Codes with
                    // no entry in hr are skipped, so "A,B,C" with B unknown gives "NameA,NameC".
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i]) + ",");
                        }
                    }
                    // split always returns at least one element for a non-empty string, so
                    // staffCodes.length - 1 is never negative here.
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                String machineHead = cdsTranB.getString("MachineHead_");
                // A machine head code with no HR record is returned unchanged instead of blank.
                cdsTranB.setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
            }

            // 赋值技术员名称
            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranB.getString("Technician_"));
            cdsTranB.setValue("TechnicianName_", techDeptName);

            // 未转工单数
            cdsTranB.setValue("NoPay_", cdsTranB.getDouble("MakeNum") - cdsTranB.getDouble("FinishNum"));
        }

        // 将遍历表体后的表体信息赋值给后端返回的data
        dataOut.appendDataSet(cdsTranB);

        // 传入Check时，删除本单数量加完工数不超过生产数的记录
        if (headIn.hasValue("Check")) {
            // appendDataSet leaves the cursor on the last row, so it must be reset before fetch
            // walks the whole set again.
            dataOut.first();
            while (dataOut.fetch()) {
                // A row is kept only when this order's quantity plus the finished quantity exceeds
                // the production quantity. For example, Num_ 10, FinishNum 30 and MakeNum 40 gives
                // 0, so the row is deleted; Num_ 15 gives 5, so it is kept.
                if (dataOut.getDouble("Num_") + dataOut.getDouble("FinishNum") - dataOut.getDouble("MakeNum") <= 0) {
                    dataOut.delete();
                }
            }
        }

        return true;
    }

    // 管理编号
    private String getManageNo(String tbNo) {
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", getCorpNo());
        query.byField("TBNo_", tbNo);
        query.add("select ManageNo_ from %s", "OrdH");
        // This returns an empty string when the order header is not found.
        MysqlQuery ds = query.open();
        return ds.eof() ? "" : ds.getString("ManageNo_");
    }

    private double getODNum(String tbNo) {
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", getCorpNo());
        query.byField("TBNo_", tbNo);
        query.add("select sum(Num_) as Num_ from %s", "OrdB");
        MysqlQuery ds = query.open();
        // The sum is 0 when no row comes back, but a SUM with no matching lines returns one row
        // holding NULL, which is then read through getDouble.
        return ds.eof() ? 0 : ds.getDouble("Num_");
    }

    // 生产单请购信息查询
    public boolean SearchODToAD() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        // Only TBDate_From decides whether the date range applies, and TBDate_To is read even if
        // it was not sent.
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_",
                    headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Final_", 1);
        // Only order lines with a positive production quantity are listed.
        query.byParam("b.MakeNum_>0");
        // MKFinish_ is always filtered, so a missing value still constrains the query through
        // getInt's default.
        query.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            query.byField("b.It_", headIn.getString("It_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            query.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        query.add("select h.TBDate_,h.TBNo_,h.WHCode_,h.CusCode_,h.ManageNo_,b.It_,b.PartCode_,b.Desc_,b.Rate1_,b.CWCode_,");
        query.add("b.Spec_,b.Unit_,b.MakeNum_ as Num_,b.OutDate_,b.Remark_,ci.Name_ as CusName_,b.InNum_,b.MakeUP_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = query.openReadonly();
        BatchCache<PartinfoEntity> partInfoBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            this.dataOut().setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            this.dataOut().setValue("TBNo_", cdsTmp.getString("TBNo_"));
            this.dataOut().setValue("It_", cdsTmp.getInt("It_"));
            this.dataOut().setValue("CusName_", cdsTmp.getString("CusName_"));
            this.dataOut().setValue("PartCode_", cdsTmp.getString("PartCode_"));
            this.dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            this.dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            this.dataOut().setValue("Rate1_", cdsTmp.getDouble("Rate1_"));
            this.dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            this.dataOut().setValue("Num_", cdsTmp.getDouble("Num_"));
            this.dataOut().setValue("InNum_", cdsTmp.getDouble("InNum_"));
            this.dataOut().setValue("MakeUP_", cdsTmp.getDouble("MakeUP_"));
            this.dataOut().setValue("OutDate_", cdsTmp.getFastDate("OutDate_"));
            this.dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            this.dataOut().setValue("CWCode_", cdsTmp.getString("CWCode_"));
            this.dataOut().setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            // 根据货品编号获取默认仓位信息
            partInfoBatch.get(this.dataOut().getString("PartCode_")).ifPresent(item -> {
                this.dataOut().setValue("DefaultCW_", item.getDefaultCW_());
            });
        }
        return true;
    }

    // 物料采购信息查询
    public boolean SearchODToBA() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Final_", 1);
        query.byParam("b.MakeNum_>0");
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TB_")) {
            query.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        // Code_ is not a query condition. It is handed to addBARecord separately, and stays empty
        // when absent.
        String partCode = "";
        if (headIn.hasValue("Code_")) {
            partCode = headIn.getString("Code_");
        }
        query.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,");
        query.add("b.Num_,b.OutDate_,ci.ShortName_ as CusName_,b.MakeNum_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery cdsTmp = query.open();
        TranBA_batchCreate batchCreate = new TranBA_batchCreate(this);
        batchCreate.addBARecord(cdsTmp, this.dataOut(), partCode);
        return true;
    }

    // 物料采购信息查询
    public boolean SearchPlanToBA() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        query.byField("h.Final_", 1);
        if (headIn.hasValue("OrdNo_")) {
            // OrdIt_ is applied only together with OrdNo_. An item number sent on its own is
            // ignored.
            query.byField("b.TBNo_", headIn.getString("OrdNo_"));
            query.byField("b.It_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        double planNum = 0;
        if (headIn.hasValue("PlanNum_")) {
            planNum = headIn.getDouble("PlanNum_");
        }
        // The part filter passed to addBARecord is always empty in this path.
        String partCode = "";
        query.add("select h.CorpNo_,h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,");
        // The plan quantity from the request is written into every row as MakeNum_ in place of a
        // stored column, so all matched order lines get the same quantity. It is 0 when PlanNum_
        // is absent.
        query.add("%f as MakeNum_,b.OutDate_,ci.ShortName_ as CusName_", planNum);
        query.add("from %s h", "OrdH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        query.setOrderText("order By b.TBNo_,b.It_");
        MysqlQuery cdsTmp = query.open();
        TranBA_batchCreate batchCreate = new TranBA_batchCreate(this);
        batchCreate.addBARecord(cdsTmp, this.dataOut(), partCode);
        return true;
    }

    // 生产单成本信息查询
    public boolean SearchODToCost() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            query.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        query.byField("h.Final_", 1);
        if (headIn.hasValue("CusCode_")) {
            query.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            query.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("PartCode_")) {
            query.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("It_")) {
            query.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            query.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        query.add("select h.TBDate_,h.ManageNo_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        query.add("b.OriUP_,b.Num_,b.OriAmount_,b.Remark_");
        query.add("from %s h", "OrdH");
        query.add("inner join %s b On h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        query.setOrderText("order By b.TBNo_,b.It_,h.TBDate_");
        query.open();
        MysqlQuery cdsTmp = query.dataSet();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 生產單成本堆疊
    public boolean AppendOrdCost() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s'", "OrdCost", this.getCorpNo());
        ds.open();
        this.dataIn().first();
        while (this.dataIn().fetch()) {
            // OrdCost is loaded once for the whole company, and each input line is matched on
            // order number plus item. Lines that already have a cost row are left untouched, so
            // this only appends and never recalculates.
            if (!ds.locate("OrdNo_;OrdIt_",
                    new Object[]{this.dataIn().getString("TBNo_"), this.dataIn().getInt("It_")})) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("OrdNo_", this.dataIn().getString("TBNo_"));
                ds.setValue("OrdIt_", this.dataIn().getInt("It_"));
                ds.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                ds.setValue("Num_", this.dataIn().getDouble("Num_"));
                // The three cost parts are read back from ds after being set, so CostAmount_ below
                // is the sum of exactly what was stored.
                ds.setValue("MatAmount_", this.getMatAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("LabAmount_", this.getLabAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("MakeAmount_", this.getMakeAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("CostAmount_", ds.getDouble("MatAmount_")
                        + ds.getDouble("LabAmount_") + ds.getDouble("MakeAmount_"));
                ds.setValue("CostUP_", this.getCostUP(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("StdAmount_", this.getStdAmount(ds.getString("OrdNo_"), ds.getInt("OrdIt_")));
                ds.setValue("SaleUP_", this.dataIn().getDouble("OriUP_"));
                ds.setValue("SaleAmount_", this.dataIn().getDouble("OriAmount_"));
                ds.setValue("ProfitAmount_", ds.getDouble("SaleAmount_") - ds.getDouble("CostAmount_"));
                // Without a sale amount the profit rate is left unset instead of dividing by zero.
                if (ds.getDouble("SaleAmount_") != 0) {
                    ds.setValue("ProfitRate_",
                            Utils.roundTo(ds.getDouble("ProfitAmount_") / ds.getDouble("SaleAmount_") * 100, -1));
                }
                ds.setValue("Remark_", this.dataIn().getString("Remark_"));
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

    // 修改工单成本 参数：OrdNo_ 工单号 OrdIt_ 序号
    public boolean ModifyOrdCost() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        // 工单是否存在
        BuildQuery cj_ds = new BuildQuery(this);
        cj_ds.byField("CorpNo_", this.getCorpNo());
        cj_ds.byField("OrdNo_", ordNo);
        cj_ds.byField("OrdIt_", ordIt);
        cj_ds.add("select * from %s", "OrdCost");
        cj_ds.setMaximum(1);
        MysqlQuery ds = cj_ds.open();
        // The OrdCost row must already exist; this method only updates it and never inserts one.
        if (ds.eof())
            throw new DataQueryException(String.format("单号为 %s 单序为 %d 的单不存在！", ordNo, ordIt));

        // Every cost field is overwritten from the input head. A field missing from the input is
        // written as whatever getDouble returns for it, not left unchanged.
        ds.edit();
        ds.setValue("Num_", headIn.getDouble("Num_"));
        ds.setValue("MatAmount_", headIn.getDouble("MatAmount_"));
        ds.setValue("LabAmount_", headIn.getDouble("LabAmount_"));
        ds.setValue("MakeAmount_", headIn.getDouble("MakeAmount_"));
        ds.setValue("CostAmount_", headIn.getDouble("CostAmount_"));

        ds.setValue("CostUP_", headIn.getDouble("CostUP_"));
        ds.setValue("SaleUP_", headIn.getDouble("SaleUP_"));
        ds.setValue("SaleAmount_", headIn.getDouble("SaleAmount_"));
        ds.setValue("ProfitRate_", headIn.getDouble("ProfitRate_"));
        ds.setValue("ProfitAmount_", headIn.getDouble("ProfitAmount_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    // 查找上一制程信息
    public DataSet searchLastDept(IHandle handle, DataRow headIn) throws DataValidateException {
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun("制程名称不允许为空！", "".equals(procCode));

        BuildQuery build = new BuildQuery(this);
        build.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked, and TBDate_To is read along with it.
            build.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("DeptCode_")) {
            // Codes starting with "S" skip the length check. All other codes must have at least 8
            // characters so that the 8-character prefix retry in the loop below is valid.
            if (!deptCode.startsWith("S"))
                DataValidateException.stopRun("部门代码不允许小于8位", deptCode.length() < 8);
            build.byField("h.TakeDept_", headIn.getString("DeptCode_"));
        }
        build.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_"))
            build.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            build.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        if (headIn.hasValue("SearchText_")) {
            build.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            build.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }

        // The requested process code is echoed back as a literal column, so every row carries the
        // same ProcCode_. It is escaped because it is formatted straight into the SQL text.
        build.add("select '%s' as ProcCode_,b.PartCode_,b.OrdNo_,b.OrdIt_,ob.Desc_,ob.Spec_,ob.Unit_,ob.Rate1_,",
                escapeSqlText(procCode));
        build.add("oh.ManageNo_,oh.TBDate_,bp.Name_ as ProcName_,sum(b.OutNum_) as InNum_,ob.MakeNum_,s.ProcUP_,ob.Remark_");
        build.add("from %s h", "ProDayH");
        build.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        build.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        build.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        // 制程加工单价
        build.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
        build.add("left join %s l2 on bb.CorpNo_=l2.CorpNo_", "BOML2");
        // Subquery of process unit prices from final BOMs of this corp only. It is joined on part
        // code and the requested process.
        build.add("and bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s",
                this.getCorpNo());
        build.add("on s.CorpNo_='%s' and ob.CorpNo_=s.CorpNo_ and ob.PartCode_=s.PartCode_ and s.ProcCode_='%s'",
                this.getCorpNo(), escapeSqlText(procCode));
        // 制程
        build.add("left join %s bp on bp.CorpNo_='%s' and s.CorpNo_=bp.CorpNo_ and s.ProcCode_=bp.Code_",
                "BOMProcess", this.getCorpNo());
        // This grouping clause is passed through the order-text slot. InNum_ is the summed OutNum_
        // of the final daily reports for each order item and process.
        build.setOrderText("group by b.OrdNo_,b.OrdIt_,b.ProcCode_");
        MysqlQuery query = build.openReadonly();

        // 注入OP业务字段
        boolean enableOP = CorpConfig.enableOPFields(this);
        OPFinishNum opNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        for (query.first(); query.fetch(); ) {
            String partCode = query.getString("PartCode_");
            double makeNum = query.getDouble("MakeNum_");
            double defUP = query.getDouble("ProcUP_");
            String ordNo = query.getString("OrdNo_");
            int ordIt = query.getInt("OrdIt_");
            // 取得制程委外单价
            double procUP;
            // For corp 131001 the outsourcing price is looked up per order and item. Every other
            // corp looks it up by make quantity, falling back to the BOM process price defUP.
            if (!"131001".equals(this.getCorpNo())) {
                procUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, makeNum, defUP);
            } else {
                procUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, makeNum, ordNo, ordIt);
            }
            // When no price is found for a department not starting with "S", the lookup is retried
            // with the first 8 characters of the code. The check at line 75 guarantees such codes
            // have at least 8 characters, so the substring cannot go out of range. The shortened
            // code is used for this row's price only; later rows and getOutNum keep the full code.
            if (procUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                // 未取到单价时改用上级部门代码（前8位）再取
                String shortDept = deptCode.substring(0, 8);
                if (!"131001".equals(this.getCorpNo())) {
                    procUP = withNum.getProcDeputeUP1(this, shortDept, procCode, partCode, makeNum, defUP);
                } else {
                    procUP = withOrder.getProcDeputeUP2(this, shortDept, procCode, partCode, makeNum, ordNo, ordIt);
                }
            }
            query.setValue("ProcUP_", procUP);

            query.setValue("Num", opNum.getOPNum(this, ordNo, ordIt, procCode));
            query.setValue("OutNum_", this.getOutNum(deptCode, ordNo, ordIt, procCode));
            // 过滤功能：已完成报工不显示
            if (headIn.hasValue("MKFinish_")) {
                // With MKFinish_ set, a row is dropped when its OP finish count reaches the make
                // quantity, or when the quantity already reported at this station reaches the
                // quantity received (InNum_). For example, MakeNum_=100 and Num=100 removes the
                // row.
                if (makeNum <= query.getDouble("Num") || query.getDouble("OutNum_") >= query.getDouble("InNum_"))
                    query.delete();
            }

            // 注入OP专业字段
            if (enableOP) {
                query.setValue("Num2_", procDay.getField(this, procCode, ordNo, ordIt, "Num2_"));
                query.setValue("Technician_", procDay.getField(this, procCode, ordNo, ordIt, "Technician_"));
                // MachineNo_ is read with an empty process code, while Num2_ and Technician_ are
                // filtered by procCode.
                query.setValue("MachineNo_", procDay.getField(this, "", ordNo, ordIt, "MachineNo_"));
            }
            // WatchStaff_ is filled for every row, even when OP fields are disabled.
            query.setValue("WatchStaff_", procDay.getField(this, procCode, ordNo, ordIt, "WatchStaff_"));
        }
        // Row state 1 and disabled storage keep the edits to this readonly result in memory, so
        // nothing is written back to the database.
        return query.setState(1).disableStorage();
    }

    // 取得当站已报成品数量
    public double getOutNum(String deptCode, String ordNo, int ordIt, String procCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(b.OutNum_) as OutNum_ from %s b", "ProDayB");// 报工数量
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");// 报工主表检查
        // Every string value is escaped before formatting, because this query is built by string
        // formatting rather than by BuildQuery field binding.
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_='%s' and b.ProcCode_='%s'", this.getCorpNo(),
                escapeSqlText(ordNo), ordIt, escapeSqlText(procCode));
        ds.add("and h.DeptCode_='%s' and b.Final_=1", escapeSqlText(deptCode));
        ds.open();
        // When no matching reports exist, sum() yields NULL, and the value is read through
        // getDouble.
        return ds.getDouble("OutNum_");
    }

    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled first, then single quotes are doubled. Doing it in the other
        // order would double the backslashes that were added for the quotes. For example, a'b
        // becomes a''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 搜索本部门报工
    public boolean searchDeptOP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery build = new BuildQuery(this);
        String deptCode = headIn.getString("DeptCode_");
        DataValidateException.stopRun("报工部门不允许为空！", "".equals(deptCode));
        build.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            build.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        build.byField("h.DeptCode_", deptCode);
        build.byField("h.Final_", true);
        if (headIn.hasValue("OrdNo_"))
            build.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            build.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        if (headIn.hasValue("ProcCode_"))
            build.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("SearchText_")) {
            build.byLink(new String[]{"b.PartCode_", "ob.Desc_", "ob.Spec_", "oh.Remark_", "ob.Remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            build.byLink(new String[]{"oh.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        build.add("select b.ProcCode_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.It_,b.OriUP_,ob.Unit_,ob.Desc_,ob.Spec_,");
        build.add("h.TBNo_,h.TBDate_,oh.ManageNo_,b.OutNum_,b.OriUP_,b.WatchStaff_,b.Remark_");
        build.add("from %s h", "ProDayH");
        build.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        build.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.OrdNo_=ob.TBNo_ and b.OrdIt_=ob.It_", "OrdB");
        build.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        build.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        build.openReadonly();
        // Rows are copied into dataOut first so that the loop below can add the name columns to
        // each output row.
        this.dataOut().appendDataSet(build.dataSet());

        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (this.dataOut().fetch()) {
            // 制程名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, this.dataOut().getString("ProcCode_"));
            this.dataOut().setValue("ProcName_", procName);
            // 跟单员
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);
        }
        return true;
    }

    // 用于选择对应的组织所推送的委外计划。包含了销售订单上的OP工序、以及加工费的自动抓取
    public DataSet SearchODToOP(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // Rejects ranges longer than 365 days to bound the query. Example: a range from the
            // 1st of one year to the 2nd of the next is 366 days and stops the run.
            DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            f.byBetween("h.TBDate_", dateFrom, dateTo);
            // This filter is applied only when both dates are given: MK orders, or OD orders
            // flagged ToMK_.
            f.byParam("(h.TB_='MK' or (h.TB_='OD' and h.ToMK_=1))");
        }
        if (headIn.hasValue("ShowAll")) {
            f.byParam("b.MakeNum_>0");
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getString("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 已经完全委外的不要显示
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("Barcode_")) {
            f.byLink(new String[]{"pi.Barcode_", "pi.OldBarcode_", "pi.IDCode_", "pi.BoxCode_"}, headIn.getString("Barcode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                // A SearchText_ that parses into a list of codes is matched exactly against part
                // codes. Otherwise it is matched as free text across part, description, remark,
                // brand and class fields.
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("b.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("b.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("OutDate_From")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("WKNo_")) {
            f.byField("wk.TBNo_", headIn.getString("WKNo_"));
        }
        String deptInput = "";
        if (headIn.hasValue("DeptCode_")) {
            // Department codes starting with "S" are exempt from the 8-character minimum. All
            // others need at least 8 characters, because the price fallback takes the first 8.
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                DataValidateException.stopRun("部门代码不允许小于8位", headIn.getString("DeptCode_").length() < 8);
            }
            deptInput = headIn.getString("DeptCode_");
            // 以组织代码为前提，实现只能查询本组织的下属部门委外组织
            if ("131001".equals(this.getCorpNo())) {
                f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
            }
        }
        f.byField("h.Final_", 1);
        f.byField("b.ToMK_", 1);


        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("pi.BoxNum_ as Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_,h.ManageNo_,pi.DeliveryCycle_");
        if (headIn.hasValue("SearchWK")) {
            f.add(",wk.TBDate_ as WKDate_,wk.TBNo_ as WKNo_,wk.Num_ as WKNum_");
        }
        if (!headIn.hasValue("ProcCode_")) {
            f.add(",s.ProcCode_,s.ProcUP_");
        }

        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        if (headIn.hasValue("SearchWK")) {
            f.add("inner join %s wk on wk.CorpNo_=b.CorpNo_ and wk.OrdNo_=b.TBNo_ and wk.OrdIt_=b.It_", "WorkPlan");
        }
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        if (!headIn.hasValue("ProcCode_")) {
            // Each ordered part joins all of its final BOM process rows. A part with several
            // processes therefore shows up once per process.
            f.add("left join (select bb.CorpNo_,bb.partCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
            f.add("left join %s l2 on l2.CorpNo_='%s' and bb.CorpNo_=l2.CorpNo_ and", "BOML2", this.getCorpNo());
            f.add("bb.TBNo_=l2.TBNo_ where bb.CorpNo_='%s' and bb.Final_=1 and l2.Final_=1)s ", this.getCorpNo());
            f.add("on s.CorpNo_='%s' and b.CorpNo_=s.CorpNo_ and b.PartCode_=s.PartCode_", this.getCorpNo());
        }
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery query = f.openReadonly();

        // With ProcCode_ given, the BOM join is left out of the main query and the process is
        // matched here in memory. Rows whose part has no final BOM entry for that process are
        // deleted.
        if (headIn.hasValue("ProcCode_") && !query.eof()) {
            List<Object> list = new ArrayList<>();
            query.first();
            while (query.fetch()) {
                list.add(query.getString("PartCode_"));
            }
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // An empty part list skips the lookup, so cdsTmp stays empty and every row falls
            // through to delete.
            if (!Utils.isEmpty(list)) {
                cdsTmp.add("select bb.CorpNo_,bb.PartCode_,l2.ProcCode_,l2.ProcUP_ from %s bb", "BOMB");
                cdsTmp.add("left join %s l2 on l2.CorpNo_='%s' and bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_",
                        "BOML2", this.getCorpNo());
                cdsTmp.addWhere().eq("bb.CorpNo_", this.getCorpNo())
                        .eq("l2.ProcCode_", headIn.getString("ProcCode_"))
                        .eq("bb.Final_", 1).eq("l2.Final_", 1)
                        .in("bb.PartCode_", list).build();
                cdsTmp.openReadonly();
            }
            // The list was filled by a full pass, so the cursor is rewound before the second pass.
            query.first();
            while (query.fetch()) {
                // locate takes the first matching BOM row. If a part has several final BOMs with
                // this process, the others are ignored.
                if (cdsTmp.locate("PartCode_", query.getString("PartCode_"))) {
                    query.setValue("ProcCode_", cdsTmp.getString("ProcCode_"));
                    query.setValue("ProcUP_", cdsTmp.getDouble("ProcUP_"));
                } else {
                    query.delete();
                }
            }
        }

        BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        boolean enableOP = CorpConfig.enableOPFields(this);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);
        ProcDayWithOrder procDay = Application.getBean(ProcDayWithOrder.class);
        WorkInfo workInfo = new WorkInfo(handle);
        String stepCode = headIn.getString("StepCode_");
        query.first();
        while (query.fetch()) {
            String cusCode = query.getString("CusCode_");
            String procCode = query.getString("ProcCode_");
            String partCode = query.getString("PartCode_");
            String deptCode = query.getString("DeptCode_");
            double makeNum = query.getDouble("MakeNum_");
            String tbNo = query.getString("TBNo_");
            int it = query.getInt("It_");
            query.setValue("CusName", cusBatch.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            query.setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            query.setValue("DeptName", deptBatch.getOrDefault(DeptEntity::getName_, deptCode));
            // MK orders show MakeNum_ as their quantity, not the order line quantity.
            if (TBType.MK.name().equals(query.getString("TB_"))) {
                query.setValue("Num_", query.getDouble("MakeNum_"));
            }
            double oriUP = 0;

            // 其它名录大多用工序依从
            if (!"131001".equals(this.getCorpNo())) {
                oriUP = withNum.getProcDeputeUP1(this, deptInput, procCode, partCode, makeNum, oriUP);
            } else {
                // 以订单号依从
                oriUP = withOrder.getProcDeputeUP2(this, deptInput, procCode, partCode, makeNum, tbNo, it);
            }

            if (oriUP == 0 && !deptInput.startsWith("S") && !"".equals(deptInput)) {
                // Falls back from the full department code to its first 8 characters for this row
                // only. The length check above guarantees at least 8 characters for codes not
                // starting with "S", so substring cannot throw here.
                String shortDept = deptInput.substring(0, 8);

                if (!"131001".equals(this.getCorpNo())) {
                    // In this retry the fallback argument is the BOM process price ProcUP_, not 0,
                    // so the result may already be the BOM price.
                    oriUP = withNum.getProcDeputeUP1(this, shortDept, procCode, partCode, makeNum, query.getDouble("ProcUP_"));
                } else {
                    // 以订单号依从
                    oriUP = withOrder.getProcDeputeUP2(this, shortDept, procCode, partCode, makeNum, tbNo, it);
                }
            }
            // A zero price means no rule matched, so the BOM process price from the join or from
            // the ProcCode_ lookup is shown instead.
            query.setValue("OriUP_", oriUP == 0 ? query.getDouble("ProcUP_") : oriUP);
            query.setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
            // Unpaid quantity is the planned make quantity minus the quantity already finished for
            // this process. Example: 100 - 30 = 70.
            query.setValue("NoPay_", makeNum - query.getDouble("FinishNum"));

            if (enableOP) {
                query.setValue("Num2_", procDay.getField(this, procCode, tbNo, it, "Num2_"));
                query.setValue("Technician_", procDay.getField(this, procCode, tbNo, it, "Technician_"));
                // The machine number is read with an empty process code, unlike the other fields.
                query.setValue("MachineNo_", procDay.getField(this, "", tbNo, it, "MachineNo_"));
            }
            query.setValue("WatchStaff_", procDay.getField(this, procCode, tbNo, it, "WatchStaff_"));

            // 不查询完工的计划（若委外数量将为0，则该条委外计划将不出现）
            if (headIn.hasValue("NotFinish")) {

                // For corp 164003 and process 170012, completion is measured against Num_ instead
                // of MakeNum_.
                if ("164003".equals(this.getCorpNo()) && "170012".equals(procCode)) {
                    if (query.getDouble("FinishNum") >= query.getDouble("Num_")) {
                        // delete moves the cursor to the next row, and the UsedWP check below
                        // still runs on that row. A row can therefore be judged by a later row's
                        // values.
                        query.delete();
                    }
                } else if (query.getDouble("FinishNum") >= query.getDouble("MakeNum_")) {
                    query.delete();
                }

            }
            // 流转卡完工数量已达到生产计划数量的不显示，否则记录生产计划数量
            if (headIn.hasValue("UsedWP")) {
                double wpNum = workInfo.getFinishNum(tbNo, it, stepCode);
                // The planned total sums all work plans for this order line. If there are none the
                // total is 0, so wpNum >= 0 deletes the row.
                double wkNum = EntityQuery.findMany(handle, Workplan.Ix_Workplan.class, new String[]{tbNo, String.valueOf(it)}).stream().mapToDouble(item -> item.getNum_()).sum();
                if (wpNum >= wkNum) {
                    query.delete();
                } else {
                    query.setValue("WKNum_", wkNum);
                }
            }

        }
        // State 1 marks success. Storage is disabled, so the values set and rows deleted here are
        // not written back.
        return query.setState(1).disableStorage();
    }

    @Deprecated
    public DataSet SearchODToOP2(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String deptCode = "";
        String procCode = headIn.getString("ProcCode_");

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        f.byField("h.Final_", 1);
        f.byField("b.ToMK_", 1);


        if (headIn.hasValue("ShowAll")) {
            f.byParam("b.MakeNum_>0");
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getString("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 已经完全委外的不要显示
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("PartCode_")) {
            // The leading character of the generated condition is dropped before it is added as a
            // parameter.
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("OutDate_From")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("DeptCode_")) {
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                DataValidateException.stopRun("部门代码不允许小于8位", headIn.getString("DeptCode_").length() < 8);
            }
            deptCode = headIn.getString("DeptCode_");
        }

        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_");

        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");

        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery query = f.openReadonly();

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        query.first();
        while (query.fetch()) {
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, query.getString("CusCode_"));
            query.setValue("CusName", cusName);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, query.getString("DeptCode_"));
            query.setValue("DeptName", deptName);
            String partCode = query.getString("PartCode_");
            double makeNum = query.getDouble("MakeNum_");
            // 只需要MK类型采购数量按照MakeNum_来
            if (TBType.MK.name().equals(query.getString("TB_"))) {
                query.setValue("Num_", makeNum);
            }
            double oriUP = 0;
            // On a zero price this row is priced again with the 8-character prefix of deptCode.
            oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, partCode, makeNum, oriUP);
            if (oriUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                oriUP = withNum.getProcDeputeUP1(handle, deptCode.substring(0, 8), procCode, partCode, makeNum, oriUP);
            }
            // Unlike SearchODToOP, a zero price here is returned as 0, with no BOM price fallback.
            query.setValue("OriUP_", oriUP);

            String ordNo = query.getString("TBNo_");
            int ordIt = query.getInt("It_");
            query.setValue("FinishNum", finishNum.getOPFinishNum(handle, ordNo, ordIt, procCode));

        }
        return query.setState(1).disableStorage();
    }

    // 根据工序代码、加工数量，取得加工费单价
    public boolean getProcUP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        double oriUP = 0;

        if (headIn.hasValue("ProcCode_")) {
            String deptCode = headIn.getString("DeptCode_");
            String procCode = headIn.getString("ProcCode_");
            String partCode = headIn.getString("PartCode_");
            // Num_ must be numeric text, so stray spaces or symbols stop the run instead of
            // silently becoming 0.
            DataValidateException.stopRun("【数量】传值有误，请检查是否包含了空格或其它符号", Utils.isNotNumeric(headIn.getString("Num_")));
            double num = headIn.getDouble("Num_");
            // The by-order rule uses MakeNum while the by-process rule uses Num_. The two inputs
            // are read separately.
            double makeNum = headIn.getDouble("MakeNum");
            String ordNo = headIn.getString("OrdNo_");
            int ordIt = headIn.getInt("OrdIt_");

            if (!deptCode.startsWith("S")) {
                DataValidateException.stopRun("部门代码不允许小于8位", headIn.getString("DeptCode_").length() < 8);
            }

            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);

            // 其它名录大多用工序依从
            if (!"131001".equals(this.getCorpNo())) {
                oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, oriUP);
            } else {
                // 以订单号依从
                oriUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, makeNum, ordNo, ordIt);
            }

            // This fallback does not check for an empty code. An empty DeptCode_ does not start
            // with "S", so the length check above stops the run first.
            if (oriUP == 0 && !deptCode.startsWith("S")) {
                if (!"131001".equals(this.getCorpNo())) {
                    oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), procCode, partCode, num, oriUP);
                } else {
                    // 以订单号依从
                    oriUP = withOrder.getProcDeputeUP2(this, deptCode.substring(0, 8), procCode, partCode, makeNum, ordNo, ordIt);
                }
            }
        }
        // A single row is always returned. OriUP_ is 0 when ProcCode_ is missing or no rule
        // matched.
        this.dataOut().append().setValue("OriUP_", oriUP);
        return true;
    }

    /**
     * Lists cost lines of finalized orders for the current corporation, joined with part and order
     * header data, then adds department name, customer short name and, when enabled, a part image
     * URL.
     */
    public boolean SearchOrdCost() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("oc.CorpNo_", this.getCorpNo());
        f.byField("oh.Final_", true);
        if (headIn.hasValue("CusCode_"))
            f.byField("oh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("oh.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("oc.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[]{"oc.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("PartCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("oh.ManageNo_", headIn.getString("ManageNo_"));
        // Only TBDate_From switches the date filter on; TBDate_To is read with it, so a lone To
        // value is ignored.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("oh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select oc.CorpNo_,oc.OrdNo_,oc.OrdIt_,oc.PartCode_,oc.MatAmount_,");
        f.add("oc.LabAmount_,oc.MakeAmount_,oc.CostUP_,oc.CostAmount_,oc.SaleUP_,");
        f.add("oc.SaleAmount_,oc.ProfitRate_,oc.ProfitAmount_,oc.Remark_,oc.Num_,");
        f.add("oc.StdAmount_,pi.Desc_,pi.Spec_,oh.CusCode_,oh.DeptCode_,oh.TBDate_,oh.ManageNo_");
        f.add("from %s oc", "OrdCost");
        f.add("inner join %s pi on oc.CorpNo_=pi.CorpNo_ and oc.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s oh on oc.CorpNo_=oh.CorpNo_ and oc.OrdNo_=oh.TBNo_", "OrdH");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Part codes are de-duplicated so the image lookup is built once for all distinct
            // parts in the result.
            List<String> partCodes = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }
        // The cursor is rewound after the records were streamed, so the loop visits every appended
        // row from the start.
        dataOut.first();
        while (dataOut.fetch()) {
            // Names are read through batch caches, and getOrDefault returns a fallback when a
            // department or customer code is not found.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut.getString("CusCode_")));
            // partImage is only created when showPartImage is true, so this guard must stay in
            // step with the one above.
            if (showPartImage) {
                dataOut.setValue("ImgUrl_", partImage.getPartImage(dataOut.getString("PartCode_")));
            }
        }
        return true;
    }

    public boolean DownloadOrdCost() {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.byField("OrdIt_", ordIt);
        f.add("select * from %s", "OrdCost");
        // OrdNo_ and OrdIt_ should identify a single cost line; at most one row is read and its
        // values become the output head.
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // An empty result means no cost line exists for this order and line number, so the call
        // fails with that message.
        if (cdsTmp.eof())
            return this.fail(String.format("单号为 %s 单序为 %d 的单不存在！", ordNo, ordIt));
        this.dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * Lists order lines that still have a quantity to make, with header, part, stock and
     * outsourcing figures, plus per-line date, department and scrap values for rows that have an
     * order number.
     */
    public boolean SearchProPeocessOld() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        // The ManageNo_ filter also limits results to finalized MK orders, so the order type and
        // Final_ conditions apply only when a manage number is given.
        if (headIn.hasValue("ManageNo_")) {
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // Lines with nothing to make are never returned.
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("TBNo_"))
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("OutDate_From"))
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("CusCode_"))
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // A SearchText_ that stringAsList turns into a non-empty list is matched exactly
            // against part codes; otherwise the raw text is matched loosely across code,
            // description, spec, both remarks and manage number.
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // Any Status_ above -2 filters on that exact status; -2 or lower instead keeps every
            // order whose status is above -1.
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("MKFinish_")) {
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,h.ManageNo_,");
        f1.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,pi.OutUP_,h.DeptCode_,b.OutNum_,");
        f1.add("(b.MakeNum_-b.InNum_) as NotFNum,b.PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_,b.CusPurIt_,h.OutDate_,");
        f1.add("b.Finish_");
        f1.add("from %s b", "OrdB");
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f1.open();

        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        MysqlQuery cdsTmp = f1.dataSet();
        while (cdsTmp.fetch()) {
            DataRow item = this.dataOut().append().current();
            item.copyValues(cdsTmp.current());
            item.setValue("CusName_", cusList.getOrDefault(
                    CusInfoEntity::getShortName_,
                    cdsTmp.getString("CusCode_")));
            // Stock is looked up once per output row, so a part that appears on several lines is
            // queried again for each.
            item.setValue("Stock_", GetStockTotal.getStockNum(
                    this,
                    this.getCorpNo(),
                    cdsTmp.getString("PartCode_")));
            // OutUPAmount is the outsource unit price times the quantity not yet received, e.g.
            // OutUP_ 2.5 with MakeNum_ 10 and InNum_ 4 gives 2.5 * 6 = 15.
            item.setValue("OutUPAmount", cdsTmp.getDouble("OutUP_") * cdsTmp.getDouble("NotFNum"));
            // Rows with an empty TBNo_ are still output but get no BADate_, DeptCode_ override,
            // DeptName_ or SrcapNum_, so those fields stay unset for them.
            if (!"".equals(cdsTmp.getString("TBNo_"))) {
                item.setValue("BADate_", this.getBADate(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
                // DeptCode_ is replaced with the result of getDept, which is given the header
                // department as a fallback, so DeptName_ below must be looked up only after this
                // write.
                item.setValue("DeptCode_", this.getDept(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"), cdsTmp.getString("DeptCode_")));
                // reads the department code just written to the output row
                String deptName = deptList.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
                item.setValue("DeptName_", deptName);
                item.setValue("SrcapNum_", this.getTSrcapNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
            }
        }
        return true;
    }

    public DataSet SearchProPeocess(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));

        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        // The date range may span at most 365 days; both ends were already required above.
        DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        BuildQuery f1 = new BuildQuery(this);

        f1.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", dateFrom, dateTo);
        }
        // 查询任务号
        if (headIn.hasValue("ManageNo_")) {
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        // 任务号以空格分隔多个时按 in 查询，否则用 byLink
        if (headIn.hasValue("ManageNo")) {
            // Only for this company, a space-separated ManageNo turns into an exact IN list; a
            // single value, and every other company, uses byLink.
            if ("214021".equals(getCorpNo())) {
                if (headIn.getString("ManageNo").split(" ").length == 1)
                    f1.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
                else {
                    f1.byRange("h.ManageNo_", headIn.getString("ManageNo").split(" "));
                }
            } else
                f1.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
        }
        // 查询单号
        if (headIn.hasValue("TBNo_")) {
            f1.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 查询交货日期
        if (headIn.hasValue("OutDate_From")) {
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"),
                    headIn.getFastDate("OutDate_To"));
        }
        // 业务员对应客户数据集
        final Map<String, CusInfoEntity> cusMap = this.getCusMap(handle);


        // 查询业务员及客户
        if (headIn.hasValue("CusCode_")) {
            // 条件成立，则任务单客户必须与条件完全一致
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        } else {
            // 条件不成立，如果业务员存在权限，且存在客户，则需要限定指定客户
            if (!cusMap.isEmpty() && PdmTools.enableUserAccredit(this)) {
                // With user accreditation on, an empty customer field still limits results to the
                // customers this user may see. If that list is empty, no customer filter is added
                // here, but rows are still dropped later when their customer is not in cusMap.
                f1.byRange("h.CusCode_", cusMap.keySet().toArray(new String[0]));
            }
        }
        // 查询部门
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        // 查询料号关键字
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                String searchText = headIn.getString("SearchText_");
                if (Utils.pos(" ", searchText) > 0) {
                    // 组合表达字串
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%')", "b.Desc_", "b.Spec_",
                            Utils.replace(searchText.replace("\\", "\\\\").replace("'", "''"), " ", "%"));
                    f1.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"},
                            searchText);
                }
            }
        }
        // 查询品名
        if (headIn.hasValue("Desc_")) {
            f1.byParam(String.format("b.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        }
        // 查询规格
        if (headIn.hasValue("Spec_")) {
            f1.byParam(String.format("b.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        }
        // 查询任务单状态
        if (headIn.hasValue("Status_")) {
            // Any value above -2 matches that exact status; -2 or lower means "every status above
            // -1".
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }
        // 查询记录数
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // Row cap: the requested MaxRecord_ is clamped to 50000, and the default is 100 when
            // none is given.
            f1.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        } else {
            f1.setMaximum(100);
        }
        // 模切完成状态
        if (headIn.hasValue("MKFinish_")) {
            if (headIn.getInt("MKFinish_") == 3) {
                // MKFinish_ = 3 is a combined filter meaning 0 or 1; any other value matches
                // exactly.
                f1.byRange("b.MKFinish_", new int[]{0, 1});
            } else {
                f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        // 查询料号预处理
        Map<String, DataRow> partMap = new HashMap<>();
        // PartInfo（料品属性）根据范围直接取出符合的料品编号
        if (headIn.hasValue("Class1_") || headIn.hasValue("Class2_") || headIn.hasValue("Class3_")) {
            // A class filter is resolved to part codes first, so the main query can filter with IN
            // on b.PartCode_.
            this.checkPart(handle, headIn, partMap, ObvoroCommon.stringAsList(headIn.getString("SearchText_")));
            // No part matches the class filter, so no order can match either; return an empty
            // result that is still OK.
            if (partMap.isEmpty()) {
                return new DataSet().setOk();
            }
            f1.byRange("b.PartCode_", partMap.keySet().toArray(new String[0]));
        }

        // 查询完工日期
        if (headIn.hasValue("FinishDate_From")) {
            f1.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"),
                    headIn.getFastDate("FinishDate_To"));
        }

        f1.byField("b.Final_", true);
        f1.byField("h.Final_", true);
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("CaseClosed"))
            f1.byParam("(b.MakeNum_-b.InNum_)<b.MakeNum_*0.2");


        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,");
        f1.add("h.DeptCode_,h.ManageNo_,b.OutNum_,b.CusPurIt_,h.OutDate_,b.PrintTimes_,b.Finish_,");
        f1.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,b.FinishDate_,b.FinishRemark_,");
        f1.add("(b.MakeNum_-b.InNum_) as NotFNum,(b.PlanNum_-b.BackNum_) as PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_");
        f1.add("from %s h", "OrdH");
        f1.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        f1.setOrderText("order by h.OutDate_,h.TBNo_,b.It_");

        var cdsTmp = f1.openReadonly();
        // 无数据则退出
        if (cdsTmp.eof())
            return cdsTmp.setOk();
        // 生产单审核数据
        DataSet query11 = new DataSet();
        Map<String, Double> map = new HashMap<>();
        Map<String, Double> map1 = new HashMap<>();
        //汇总各任务的工序数据
        DataSet proDay = new DataSet();
        //确定线程数量（最大5）
        final int threadCount = Math.min(5, cdsTmp.size());
        //创建新的线程池实例
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            //分组后数据结果
            List<String> groupData = new ArrayList<>();
            //每个线程处理的记录数
            final int chunkSize = Math.max(1, cdsTmp.size() / threadCount);
            //根据生产单数据量进行分组
            for (int i = 0; i < cdsTmp.size(); i += chunkSize) {
                //计算当前块结束时候的索引
                final int endIndex = Math.min(i + chunkSize, cdsTmp.size());
                //循环生成当前分组所需要的sql语句
                final StringBuilder sql = new StringBuilder();
                //拼接where语句 (b.OrdNo_ = ord and b.OrdIt_ = 101)
                cdsTmp.records().subList(i, endIndex).forEach(item -> {
                    String noIt = String.format("(b.OrdNo_='%s' and b.OrdIt_=%s)",
                            item.getString("TBNo_").replace("\\", "\\\\").replace("'", "''"), (item.getInt("It_")));
                    sql.append(noIt).append("or");
                });
                // Drops the trailing "or" left after the last condition, so each chunk is a
                // complete OR expression.
                groupData.add(sql.substring(0, sql.lastIndexOf("or")));
            }
            //存放Future对象的列表
            List<Future<ProProcessTask.ProProcessData>> futures = new ArrayList<>();
            //将每个Callable对象提交给ExecutorService进行异步执行
            for (String item : groupData) {
                //item表示每次迭代的一个元素
                futures.add(executor.submit(new ProProcessTask(this,item)));
            }
            //阻塞以等待所有任务完成
            for (Future<ProProcessTask.ProProcessData> future : futures) {
                // get() blocks until the task ends and rethrows its failure. Any failing chunk
                // makes the whole search fail with the generic message below.
                ProProcessTask.ProProcessData result = future.get();
                query11.appendDataSet(result.baList());
                // Results from all chunks are summed per key, so the same key coming from several
                // chunks adds up instead of being overwritten.
                result.srcapNum().forEach((key, value) -> map.merge(key, value, Double::sum));
                result.reworkNum().forEach((key, value) -> map1.merge(key, value, Double::sum));
                proDay.appendDataSet(result.proDay());
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            throw new DataValidateException("查询有误，请重新查询！");
        } finally {
            //关闭线程池 停止接受任务
            executor.shutdown();
        }

        //查询部门名称
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);

        List<String> partCodes = cdsTmp.records().stream().map(i -> i.getString("PartCode_")).toList();
        if (partMap.isEmpty())
            this.checkPart(handle, new DataRow(), partMap, partCodes);

        PartInfoImage partImage = null;
        if (CorpConfig.showPartImage(this)) {
            partImage = new PartInfoImage(handle, partCodes);
        }

        final MysqlQuery queryStock = new MysqlQuery(handle);
        queryStock.add("select Code_,Stock_ from %s", "PartStock");
        queryStock.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", partCodes).build();
        queryStock.openReadonly();
        //取回数量比例
        double srcapNum = 0;
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cusCode = cdsTmp.getString("CusCode_");
            // A row is kept only if its part was found in PartInfo and its customer is in cusMap
            // (enabled and, with accreditation on, visible to this user). Every other row is
            // deleted.
            if (partMap.containsKey(partCode) && cusMap.containsKey(cdsTmp.getString("CusCode_"))) {

                // 料号品名信息
                cdsTmp.current().copyValues(partMap.get(partCode));

                // 客户简称
                cdsTmp.setValue("CusName_", cusMap.get(cusCode).getShortName_());

                // 读取料品图片
                if (partImage != null) {
                    cdsTmp.setValue("ImgUrl_", partImage.getPartImage(partCode));
                }

                // 获取储存数量
                if (queryStock.locate("Code_", partCode)) {
                    cdsTmp.setValue("Stock_", queryStock.getDouble("Stock_"));
                }
                // Stores the row position at this moment of the loop.
                cdsTmp.setValue("RecNo", cdsTmp.recNo());
                String tbNo = cdsTmp.getString("TBNo_");
                int it = cdsTmp.getInt("It_");
                String deptCode = cdsTmp.getString("DeptCode_");
                if (!"".equals(tbNo)) {
                    String deptName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
                    cdsTmp.setValue("DeptName_", deptName);
                    //取得对应的生产单审核日期
                    if (query11.locate("OrdNo_;OrdIt_", tbNo, it))
                        cdsTmp.setValue("BADate_", query11.getString("TBDate_"));
                    // Same "TBNo;It" key format that the summed maps were built with.
                    String key = tbNo + ";" + it;
                    if (map.containsKey(key))
                        cdsTmp.setValue("SrcapNum_", map.get(key));
                    //取得对应的生产单重工数量
                    if ("224005".equals(handle.getCorpNo()) && map1.containsKey(key))
                        cdsTmp.setValue("ReworkNum_", map1.get(key));
                }
            } else {
                cdsTmp.delete();
            }
        }

        final DataRow headOut = cdsTmp.head();
        // Header fields are taken from the first remaining row's DeptCode_; a code starting with
        // "S" is treated as a supplier code.
        cdsTmp.first();
        // 查询协作厂商采购需要的表头资料
        if (headIn.hasValue("_printMK_") && cdsTmp.getString("DeptCode_").startsWith("S")) {
            final String supCode = cdsTmp.getString("DeptCode_");

            final MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Name_,Fax_,ReportRemark_,Contact_ from %s", "supinfo");
            ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", supCode).build();
            ds.openReadonly();
            if (!ds.eof()) {
                headOut.setValue("SupName_", ds.getString("Name_"));
                headOut.setValue("SupFax_", ds.getString("Fax_"));
                headOut.setValue("SupContact_", ds.getString("Contact_"));
                headOut.setValue("SupReportRemark_", ds.getString("ReportRemark_"));
            }
        }

        // 从数据库查询到每笔工单是否有工艺资料
        // 存放工序代码及名称
        Set<String> set = new LinkedHashSet<>();
        // Sorting by It_ fixes the order in which process codes first enter the LinkedHashSet
        // below.
        proDay.setSort("It_").first();
        while (proDay.fetch()) {
            String tbNo = proDay.getString("OrdNo_");
            int it = proDay.getInt("OrdIt_");
            if (cdsTmp.locate("TBNo_;It_", tbNo, it)) {
                String field = proDay.getString("ProcCode_");
                // The process code itself becomes a column name on the order row, and its
                // quantities are summed across all matching process records.
                double val = cdsTmp.getDouble(field) + proDay.getDouble("Num_");
                cdsTmp.setValue(field, val);
                //取回数量比例
                if (StdCommon.CUSTOMER_HengWang(this) && "180018".equals(field)) {
                    srcapNum += proDay.getDouble("Num_");
                }
                if (!Utils.isEmpty(field))
                    set.add(field + "`" + proDay.getString("Name_"));
            }
        }
        headOut.setValue("set", set);
        //取回数量比例
        headOut.setValue("SrcapNum", srcapNum);
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Fills map with PartInfo rows keyed by Code_, filtered by the class, Desc_ and Spec_ fields
     * in headIn plus either an explicit code list or the search text.
     */
    private void checkPart(IHandle handle, DataRow headIn, Map<String, DataRow> map, List<String> items) {
        String corpNo = handle.getCorpNo();
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_,Volume_,EnDesc_,EnSpec_ from %s", "PartInfo");
        // eq without a value takes its value from headIn; addWhere(headIn) is expected to skip
        // fields that headIn does not hold.
        var where = part.addWhere(headIn).eq("CorpNo_", corpNo).eq("Class1_").eq("Class2_").eq("Class3_");
        if (headIn.hasValue("Desc_"))
            where.like("Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        if (items.size() > 0) {
            where.in("Code_", items);
        } else {
            String searchText = headIn.getString("SearchText_");
            if (Utils.pos(" ", searchText) > 0) {
                // 组合表达字串
                where.AND().like("(concat(Desc_,Spec_)", Utils.replace(searchText, "", "%"), SqlWhere.LinkOptionEnum.All)
                        .or().like("(concat(PYCode_,Spec_)", Utils.replace(searchText, "", "%"), SqlWhere.LinkOptionEnum.All)
                ;
            } else
                where.AND().like("Code_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .or().like("Spec_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        part.openReadonly();
        // Later rows with the same Code_ overwrite earlier ones in map.
        if (!part.eof())
            part.forEach(item -> map.put(item.getString("Code_"), item));
    }

    /**
     * Builds a map of enabled customers keyed by customer code, further limited to accredited
     * object types when user accreditation is on.
     */
    private Map<String, CusInfoEntity> getCusMap(IHandle handle) {
        // 业务员对应客户数据集
        SqlText cusWhere = SqlWhere.create(handle, CusInfoEntity.class)
                .eq("Disable_", 0)
                .build();
        if (PdmTools.enableUserAccredit(this)) {
            // A customer counts as accredited when its ObjType_ starts with one of the user's
            // ObjCode_ values.
            String str = "and exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(cusinfo.ObjType_,length(ObjCode_))=ObjCode_)";
            cusWhere.add(String.format(str, "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        Set<CusInfoEntity> cusMany = EntityQuery.findMany(handle, CusInfoEntity.class, cusWhere);
        // Collectors.toMap throws IllegalStateException if two customers share the same code.
        return cusMany.stream().collect(Collectors.toMap(CusInfoEntity::getCode_, i -> i));
    }

    public interface TAppODToTB_searchProPassRateImpl extends PluginsImpl {
        /*
          参数说明：
          @param query  查询
         */
        void searchProPassRate_attachCondition(BuildQuery query);
    }

	//获取报工单良品率统计报表
	public DataSet searchProPassRate(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {

		//校验时间日期是否合理
		DataValidateException.stopRun("起始日期不允许为空！",!headIn.hasValue("TBDate_From"));
		DataValidateException.stopRun("截止日期不允许为空！",!headIn.hasValue("TBDate_To"));
		FastDate dateFrom = headIn.getFastDate("TBDate_From");
		FastDate dateTo = headIn.getFastDate("TBDate_To");
		DataValidateException.stopRun("时间查询范围不允许超过1年", dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

		List<TAppODToTB_searchProPassRateImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppODToTB_searchProPassRateImpl.class);

		//查询条件
		BuildQuery mainQuery = new BuildQuery(this);
		mainQuery.byField("h.CorpNo_", this.getCorpNo());
		if (headIn.hasValue("TBDate_From")) {
			mainQuery.byBetween("ph.TBDate_", dateFrom, dateTo);
		}
		if(headIn.hasValue("TBNo_")){
			mainQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
		}
		if(headIn.hasValue("CusCode_")){
			mainQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
		}
		if(headIn.hasValue("DeptCode_")){
			mainQuery.byField("ph.DeptCode_", headIn.getString("DeptCode_"));
		}
		if(headIn.hasValue("StaffCode_")){
			//可能有多个，*开头后接工号，*结尾
			mainQuery.byField("pb.StaffCodes_","*"+headIn.getString("StaffCode_")+"*");
		}

		if (headIn.hasValue("SearchText_")) {
			List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
			if (items.size() > 0) {
				mainQuery.byRange("b.PartCode_", items.toArray(new String[]{}));
			} else {
				String searchText = headIn.getString("SearchText_");
				if (Utils.pos(" ", searchText) > 0) {
					// 转义引号与反斜杠，防止拼接SQL被注入
					String safeText = searchText.replace("\\", "\\\\").replace("'", "''");
					String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_",
									Utils.replace(safeText, " ", "%"));
					SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_",
									Utils.replace(safeText, " ", "%"));
					mainQuery.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
				} else {
					mainQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, searchText);
				}
			}
		}
		if (headIn.hasValue("Desc_")) {
			mainQuery.byParam(String.format("b.Desc_ like '%%%s%%'",
					headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
		}
		if (headIn.hasValue("Spec_")) {
			mainQuery.byParam(String.format("b.Spec_ like '%%%s%%'",
					headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
		}
		if (headIn.hasValue("ManageNo")) {
			mainQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));
		}

		if (headIn.hasValue("Status_")) {
			if (headIn.getInt("Status_") > -2) {
				mainQuery.byField("h.Status_", headIn.getInt("Status_"));
			} else {
				mainQuery.byParam("h.Status_>-1");
			}
		}
		if (headIn.hasValue("MaxRecord_")) {
			mainQuery.setMaximum(headIn.getInt("MaxRecord_"));
		} else {
			mainQuery.setMaximum(100);
		}

		if (headIn.hasValue("MKFinish_")) {
			if (headIn.getInt("MKFinish_") == 3) {
				mainQuery.byRange("b.MKFinish_", new int[]{0,1});
			} else {
				mainQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
			}
		}
        
        //类别1、2、3 筛选
        if (headIn.hasValue("Class1_")) {
			mainQuery.byField("pi.Class1_", headIn.getString("Class1_"));
		}
		if (headIn.hasValue("Class2_")) {
			mainQuery.byField("pi.Class2_", headIn.getString("Class2_"));
		}
		if (headIn.hasValue("Class3_")) {
			mainQuery.byField("pi.Class3_", headIn.getString("Class3_"));
		}

		mainQuery.byField("b.Final_", true);
		mainQuery.byField("h.Final_", true);
		mainQuery.byField("ph.Final_", true);
		mainQuery.byField("pb.Final_", true);
		mainQuery.byNull("pb.WPNo_", true);
		pluginsList.forEach(item -> item.searchProPassRate_attachCondition(mainQuery));
		
		//查询字段
		mainQuery.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_ as Num_,");
		mainQuery.add("b.MKFinish_,h.TBDate_,h.ManageNo_,h.CusCode_,pb.WPNo_,pb.ProcCode_,");
		mainQuery.add("pb.StaffCodes_,pb.TBNo_ as PBNo,pb.OutNum_,ph.DeptCode_");
		mainQuery.add("from %s h","OrdH");
		mainQuery.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_","OrdB");
		mainQuery.add("inner join %s pb on b.CorpNo_=pb.CorpNo_ and b.TBNo_=pb.OrdNo_ and b.It_=pb.OrdIt_","ProDayB");
		mainQuery.add("inner join %s ph on pb.CorpNo_=ph.CorpNo_ and pb.TBNo_=ph.TBNo_","ProDayH");
		mainQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_","PartInfo");
		mainQuery.setOrderText("order by h.OutDate_,h.TBNo_,b.It_,pb.TBNo_");

		MysqlQuery cdsTmp = mainQuery.openReadonly();

		//批量获取数据
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
		BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
		BatchCache<BomProcessEntity> bomProList = EntityQuery.findBatch(this, BomProcessEntity.class);
		BatchCache<PhrEntity> hrList = EntityQuery.findBatch(this, PhrEntity.class);
		Set<String> wpnolist = new HashSet<>();
		Set<String> pblist = new HashSet<>();
		for(DataRow row : cdsTmp){
			wpnolist.add(row.getString("WPNo_"));
			pblist.add(row.getString("PBNo"));
		}
		BuildQuery workPlanQuery = new BuildQuery(this);
		workPlanQuery.byField("CorpNo_", this.getCorpNo());
		workPlanQuery.byRange("TBNo_",wpnolist.toArray(new String[wpnolist.size()]));
		workPlanQuery.add("select TBNo_,Num_ from %s","WorkPlan");
		MysqlQuery workplan = workPlanQuery.openReadonly();

		//查询报工中间表数据
		BuildQuery detailQuery = new BuildQuery(this);
        detailQuery.byField("CorpNo_", this.getCorpNo());
        detailQuery.byRange("TBNo_",pblist.toArray(new String[pblist.size()]));
        detailQuery.add("select TBNo_,Reject_,sum(Num_) as num");
        detailQuery.add("from %s", "t_proday_detail");
        detailQuery.setGroup("group by TBNo_,Reject_");
        SqlQuery detailTtmp = detailQuery.openReadonly();
		//按报工单号，不良明细拆分
		Map<String,List<DataRow>> detailMap = detailTtmp.records().stream().collect(Collectors.groupingBy(x -> x.getString("TBNo_")));
		DataRow headOut = cdsTmp.head();
		Set<String> set = new LinkedHashSet<>();
		for(cdsTmp.first(); cdsTmp.fetch();){
			//工序/委外代码
			if(!Utils.isEmpty(cdsTmp.getString("ProcCode_"))){
				String bomProName = bomProList.getOrDefault(BomProcessEntity::getName_, cdsTmp.getString("ProcCode_"));
				cdsTmp.setValue("Name_", bomProName);
			}
			//所属计划工单
			if(workplan.locate("TBNo_",cdsTmp.getString("WPNo_"))){
				cdsTmp.setValue("PlanNum_",workplan.getString("Num_"));
			}
			//报工部门
			if(!Utils.isEmpty(cdsTmp.getString("DeptCode_"))){
				String deptName = deptList.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
				cdsTmp.setValue("DeptName_", deptName);
			}
			//员工工号
			String staffCode = cdsTmp.getString("StaffCodes_");
			if(!Utils.isEmpty(staffCode)){
				String[] staffCodes = staffCode.split(",");
				StringBuffer staffCodeName = new StringBuffer();
				String lname;
				for(int i = 0; i < staffCodes.length-1; i++){
					String name = hrList.getOrDefault(PhrEntity::getName_, staffCodes[i]);
					if(!Utils.isEmpty(name)){
						staffCodeName.append(name).append(",");
					}
				}
				lname = hrList.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length-1]);
				if(!Utils.isEmpty(lname)){
					staffCodeName.append(lname);
				}
				cdsTmp.setValue("StaffCodesName_", staffCodeName.toString());
			}
			//客户名称
			if(!Utils.isEmpty(cdsTmp.getString("CusCode_"))){
				String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
				cdsTmp.setValue("CusName_", cusName);
			}
			//封装头返回字段
			String field = cdsTmp.getString("ProcCode_");
			double val = cdsTmp.getDouble("OutNum_");
			cdsTmp.setValue(field,val);
			if(!Utils.isEmpty(field)){
				set.add(field+"`"+cdsTmp.getString("Name_"));
			}
			if(detailMap.containsKey(cdsTmp.getString("PBNo"))){
				List<DataRow> list = detailMap.get(cdsTmp.getString("PBNo"));
				double total = 0;
				for(DataRow row : list){
					double num = row.getDouble("num");
					total += num;
					cdsTmp.setValue("Reject_"+row.getString("Reject_"),num);
				}
				if(total!=0){
					//良品率
					double result = Utils.roundTo(cdsTmp.getDouble("Reject_1")/total*100,-2);
					cdsTmp.setValue("Passrate",result);
				}
			}
		}
		headOut.setValue("set",set);
		return cdsTmp.setState(1).disableStorage();
	}

    //新增报工单
	public boolean Append() throws DataValidateException, DataQueryException {

		try (Transaction tx = new Transaction(this)) {
			DataRow headIn = this.dataIn().head();
			DataValidateException.stopRun("部门代码层次太深，最多只允许6层", headIn.getString("DeptCode_").length() > 30);
			
			boolean getPrice = headIn.hasValue("GetPrice");
			String deptCode = headIn.getString("DeptCode_");
			String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_") : ObvoroCommon.getBelongCorpCode(this);
			String tbNo;
			if ("".equals(corpCode)) {
				tbNo = BuildTBNo.CreateOfTB(this, TBType.OP);
			}else {
				tbNo = BuildTBNo.CreateOfTB(this, TBType.OP, corpCode);
			}
			
			BuildQuery mainQuery = new BuildQuery(this);
			mainQuery.byField("CorpNo_", this.getCorpNo());
			mainQuery.byField("TBNo_", tbNo);
			mainQuery.setMaximum(1);
			mainQuery.add("select * from %s", "ProDayH");
			mainQuery.open();
			if (!mainQuery.dataSet().eof())
				throw new DataQueryException(String.format("单据编号 %s 已存在，不允许重复添加！", tbNo));

			boolean disable = getWHCodeDisable(headIn.getString("WHCode_"));
			if (disable)
				throw new DataValidateException(
						String.format("当前仓别 %s 已被停用，请您更换仓别后再继续作业！", headIn.getString("WHCode_")));

			if ("".equals(headIn.getString("DeptCode_")))
				throw new DataValidateException("报工部门不允许为空！");

			mainQuery.dataSet().append();
			mainQuery.dataSet().copyRecord(this.dataIn().head(), mainQuery.dataSet().fields());
			boolean autoInStock = headIn.getInt("WorkType_") == 2;
			mainQuery.dataSet().setValue("AutoInStock_", autoInStock);
			mainQuery.dataSet().setValue("TBNo_", tbNo);
			mainQuery.dataSet().setValue("AppUser_", getUserCode());
			mainQuery.dataSet().setValue("AppDate_", new Datetime());
			mainQuery.dataSet().setValue("UpdateUser_", getUserCode());
			mainQuery.dataSet().setValue("UpdateDate_", new Datetime());
			mainQuery.dataSet().setValue("CostCorpNo_", corpCode);
			mainQuery.dataSet().post();

			BuildQuery itemQuery = new BuildQuery(this);
			itemQuery.setMaximum(0);
			itemQuery.byField("CorpNo_", this.getCorpNo());
			itemQuery.add("select * from %s", "ProDayB");
			itemQuery.open();

			if ("164003".equals(this.getCorpNo())) {
				dataIn().setSort("Desc_", "Spec_");
			}

			ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
			MakeInfo makeInfo = new MakeInfo(this);
			DataValidateException.stopRun("单身记录超过500笔，不允许保存，"
					+ "请您分多张单据保存！", this.dataIn().size() > 500);
			for (this.dataIn().first(); this.dataIn().fetch();) {
				itemQuery.dataSet().append();
				itemQuery.dataSet().copyRecord(this.dataIn().current(), itemQuery.dataSet().fields());
				if ("".equals(itemQuery.dataSet().getString("OriUP_")))
					itemQuery.dataSet().setValue("OriUP_", 0);
				itemQuery.dataSet().setValue("TBNo_", tbNo);
				if (getPrice) {
					double oriUP = withNum.getProcDeputeUP1(this, deptCode, this.dataIn().getString("ProcCode_"),
							this.dataIn().getString("PartCode_"),
							makeInfo.getMakeNum(this.dataIn().getString("OrdNo_"), this.dataIn().getInt("OrdIt_")),
							0);
					if (oriUP == 0)
						oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8),
								this.dataIn().getString("ProcCode_"), this.dataIn().getString("PartCode_"),
								makeInfo.getMakeNum(this.dataIn().getString("OrdNo_"), this.dataIn().getInt("OrdIt_")),
								0);
					itemQuery.dataSet().setValue("OriUP_", oriUP);
				}
				itemQuery.dataSet().post();
			}

			dataOut().head().copyValues(mainQuery.dataSet().current());
			dataOut().appendDataSet(itemQuery.dataSet());
			tx.commit();
		}

		Application.getBean(OPFinishNum.class).flush(this);
		Application.getBean(ProcDeputeWithNum.class).flush(this);
		Application.getBean(ProcDayWithOrder.class).flush(this);
		return true;
	}

    public boolean Modify() throws DataValidateException, TBNoNotFindException, WorkingException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String key = String.join(".", getCorpNo(), tbNo);
        // The lock key joins corp number and TBNo_, so only saves of the same document wait on
        // each other. The lock and the transaction share one try block: leaving it without
        // commit() releases the lock and discards every change below.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // Waits up to 3000 ms for the lock. Giving up raises WorkingException, so nothing is
            // written.
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }
            // 检查是否有报工单的修改权限
            PassportRecord ps = new PassportRecord(this, "make.process.record");
            DataValidateException.stopRun("您没有报工单修改权限，不允许修改单据！", !ps.isModify());

            // 必须传入tbNo
            DataValidateException.stopRun("单据编号不允许为空！", "".equals(tbNo));
            // 打开主附档
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.openTranDetail(cdsTranH, cdsTranB, tbNo);
            DataValidateException.stopRun("不能保存已生效的单据！", cdsTranH.getBoolean("Final_"));
            DataValidateException.stopRun("不能保存已作废的单据！", cdsTranH.getInt("Status_") == -1);

            // Returning fail() here exits the try block before commit(), so no row is written.
            boolean disable = this.getWHCodeDisable(headIn.getString("WHCode_"));
            if (disable) {
                return fail(String.format("当前仓别 %s 已被停用，请您更换仓别后再继续作业！",
                        headIn.getString("WHCode_")));
            }

            if (headIn.getDatetime("TBDate_").isEmpty()) {
                throw new DataValidateException("单据日期不能为空");
            }

            // The header is merged and posted before the TakeDept_ and DeptCode_ checks. Those
            // checks therefore see input values laid over the stored ones, and a failed check
            // still rolls everything back.
            cdsTranH.edit();
            cdsTranH.copyRecord(headIn, cdsTranH.fields());
            boolean ais = headIn.getInt("WorkType_") == 2;
            cdsTranH.setValue("AutoInStock_", ais);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // 设置时间
            if (headIn.getDatetime("StartTime_").isEmpty()) {
                // 设置为日期空值时，会变成空
                cdsTranH.setValue("StartTime_", null);
            }
            if (headIn.getDatetime("EndTime_").isEmpty()) {
                // 设置为日期空值时，会变成空
                cdsTranH.setValue("EndTime_", null);
            }
            cdsTranH.setValue("WorkTime_", headIn.getDouble("WorkTime_"));
            cdsTranH.post();

            // TakeDept_ is required only when WorkType_ is not 2. WorkType_ 2 means the goods go
            // straight into stock.
            if (!ais && "".equals(cdsTranH.getString("TakeDept_"))) {
                throw new DataValidateException("非最终制程状态，转至部门不允许为空！");
            }

            if ("".equals(cdsTranH.getString("DeptCode_"))) {
                throw new DataValidateException("报工部门不允许为空！");
            }

            //单身不能超过指定限制笔数
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);

            //合并体现到单身
            DataSet dataIn = this.dataIn();
            // 不存在的行直接移除
            cdsTranB.first();
            // delete() already moves to the following record, so next() is called only for rows
            // that are kept. Calling it after a delete would skip a row.
            while (!cdsTranB.eof()) {
                // Stored rows are matched to input rows by their old It_. This must happen before
                // the loop below renumbers It_.
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {

                    // A row added by scanning may be dropped only when the header carries
                    // ScanBarcode.
                    if (this.verifyScan(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"), tbNo)
                            && !headIn.hasValue("ScanBarcode")) {
                        throw new DataValidateException("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！");
                    }
                    cdsTranB.delete();
                } else {
                    cdsTranB.next();
                }
            }

            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            ProcDeputeWithOrder withOrder = Application.getBean(ProcDeputeWithOrder.class);
            BatchCache<PartinfoEntity> partInfoBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
            MysqlQuery ds = new MysqlQuery(this);

            // 是否允许扫描条码报工
            boolean allowScan = AllowScanBarcodeToOP.isOn(this);

            // 赋予新的
            dataIn.first();
            while (dataIn.fetch()) {
                //  判断公斤,是否能转换为数字
                if (dataIn.current().hasValue("Kilograms_")) {
                    if (!Utils.isNumeric(dataIn.getString("Kilograms_"))) {
                        throw new DataValidateException("公斤(Kilograms_)输入有误，它只能输入数字");
                    }
                }


                // Input rows whose It_ is not stored yet become new rows. Only new rows take the
                // part's DefaultCW_ when none is supplied.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);

                    if (!dataIn.current().hasValue("DefaultCW_")) {
                        // 未传入默认仓位时，取料品资料的默认仓位
                        partInfoBatch.get(dataIn.getString("PartCode_"))
                                .ifPresent(item -> cdsTranB.setValue("DefaultCW_", item.getDefaultCW_()));
                    }
                }

                String ordNo = dataIn.getString("OrdNo_");
                int ordIt = dataIn.getInt("OrdIt_");
                String deptCode = cdsTranH.getString("DeptCode_");
                String procCode = dataIn.getString("ProcCode_");
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("Num_");
                // Prices are recalculated and the corp-specific checks run only when the quantity
                // differs from the stored row.
                if (cdsTranB.getDouble("Num_") != num) {
                    if ("222019".equals(this.getCorpNo())) {
                        // This may rewrite Num_, OutNum_, Num1_ and Amount_ on the current input
                        // row before those fields are copied at the copyRecord call.
                        this.getMKToOPDetail(dataIn, tbNo, num, partCode, procCode);
                    }

                    if ("224023".equals(this.getCorpNo())) {
                        this.existOPToBA(tbNo);
                    }

                    // 开启供应商报价等级时，重新取委外单价
                    if (SupplyQuotationGrade.isOn(this)) {
                        if (!"131001".equals(this.getCorpNo())) {
                            double aDefault = cdsTranB.getDouble("OriUP_");
                            double oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, aDefault);
                            // A price of 0 means none was found. The input's own OriUP_ and
                            // Amount_ are then kept.
                            if (oriUP != 0) {
                                // These writes go to the current input row. They reach the stored
                                // row only through the copyRecord call further down, so that call
                                // must stay after this block.
                                dataIn().setValue("OriUP_", oriUP);
                                dataIn().setValue("Amount_", oriUP * num);
                            }
                        } else {
                            double oriUP = withOrder.getProcDeputeUP2(this, deptCode, procCode, partCode, num, ordNo, ordIt);
                            if (oriUP != 0) {
                                dataIn().setValue("OriUP_", oriUP);
                                dataIn().setValue("Amount_", oriUP * num);
                            }
                        }
                    }
                }
                // It_ is renumbered to the input row order, so gaps left by deleted rows close up.
                cdsTranB.setValue("It_", dataIn.recNo());

                // This is stricter than the delete check: scanned rows may be edited by hand only
                // if AllowScanBarcodeToOP is on or ScanBarcode is set.
                if (this.verifyScan(ordNo, ordIt, tbNo) && !allowScan && !headIn.hasValue("ScanBarcode")) {
                    throw new DataValidateException("该单是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！");
                }

                // 设置了此标识后，添加至报工单的生产单需校验是否已领料
                if (headIn.hasValue("CheckToBA")) {
                    ds.clear();
                    ds.setMaximum(1);
                    ds.add("select * from %s", "WorkPlan");
                    ds.addWhere().eq("CorpNo_", getCorpNo()).eq("OrdNo_", ordNo).eq("OrdIt_", ordIt).build();
                    ds.openReadonly();
                    // With setMaximum(1), eof means no WorkPlan row exists for this order line.
                    if (ds.eof()) {
                        throw new DataQueryException(String.format("订单 %s，序 %s 还未派工，不允许添加到报工单！", ordNo, ordIt));
                    }
                    int toBa = ds.getInt("ToBA_");
                    if (toBa != 1) {
                        throw new DataValidateException(String.format("订单 %s，序 %s 还未领料，不允许添加到报工单！", ordNo, ordIt));
                    }
                }

                cdsTranB.copyRecord(dataIn.current(), new String[]{
                        "OrdNo_", "OrdIt_",
                        "ProcCode_", "PartCode_",
                        "Rate1_", "Num1_", "Num_", "OriUP_", "Amount_",
                        "Remark_", "Final_", "OutNum_", "SrcapNum_"});

                // 质量状态
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                // 合格数
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));
                // 链接生成的OP单号
                if (dataIn.current().hasValue("OPNo_")) {
                    cdsTranB.setValue("OPNo_", dataIn.getString("OPNo_"));
                }
                // 链接生成的OP单行号
                if (dataIn.current().hasValue("OPIt_")) {
                    cdsTranB.setValue("OPIt_", dataIn.getString("OPIt_"));
                }

                // 公斤
                if (dataIn.current().hasValue("Kilograms_")) {
                    cdsTranB.setValue("Kilograms_", dataIn.getDouble("Kilograms_"));
                }

                // Num2_为公斤
                if (dataIn.current().hasValue("Num2_")) {
                    cdsTranB.setValue("Num2_", dataIn.getDouble("Num2_"));
                }
                // 监督员
                cdsTranB.setValue("WatchStaff_", dataIn.getString("WatchStaff_"));
                // 往报工单写入主操作人和副操作人
                if ("224023".equals(this.getCorpNo())) {
                    if (!dataIn.current().hasValue("StaffCodes_")) {
                        cdsTranB.setValue("StaffCodes_", "");
                    } else {
                        cdsTranB.setValue("StaffCodes_", dataIn.current().getString("StaffCodes_"));
                    }

                    // 主操作人
                    cdsTranB.setValue("MachineHead_", dataIn.getString("MachineHead_"));
                }
                // 技术员
                if (dataIn.current().hasValue("Technician_")) {
                    cdsTranB.setValue("Technician_", dataIn.getString("Technician_"));
                }
                // 机台
                cdsTranB.setValue("MachineNo_", dataIn.getString("MachineNo_"));
                // 不良数量
                if (dataIn.current().hasValue("DefectiveNum_")) {
                    cdsTranB.setValue("DefectiveNum_", dataIn.getDouble("DefectiveNum_"));
                }

                // 默认仓位
                if (dataIn.current().hasValue("DefaultCW_")) {
                    cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
                }
                // 取自派工单，逾期天数
                cdsTranB.setValue("OverDays_", dataIn.getInt("OverDays_"));
                // 存在工票
                if (dataIn.current().hasValue("WPNo_")) {
                    cdsTranB.setValue("WPNo_", dataIn.getString("WPNo_"));
                }
                // 返工数据
                if (dataIn.current().hasValue("ReworkNum_")) {
                    cdsTranB.setValue("ReworkNum_", dataIn.getString("ReworkNum_"));
                }
                cdsTranB.post();
            }
            // Runs after all deletes and appends so the body ends in a consistent order.
            setBodyReindex(cdsTranB);

            DataSet dataOut = this.dataOut();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            // The flushes below run after commit, outside the lock. A failure in them does not
            // undo the saved document.
            tx.commit();
        }

        // 重构累计产量
        Application.getBean(OPFinishNum.class).flush(this);

        // 重构委外派单累计数量
        Application.getBean(ProcDeputeWithNum.class).flush(this);

        // 重构派工单存在的日例期
        Application.getBean(ProcDayWithOrder.class).flush(this);

        return true;
    }

    /**
     * Only 224023 uses this. Any linked BA document whose Status_ is above -1 (not voided) blocks
     * a quantity change.
     */
    private void existOPToBA(String tbNo) throws DataValidateException {
        MysqlQuery dsBA = new MysqlQuery(this);
        dsBA.add("select TBNo_ from %s", "TranC2H");
        dsBA.addWhere().eq("CorpNo_", getCorpNo()).eq("ManageNo_", tbNo).eq("TB_", TBType.BA.name()).build();
        dsBA.add("and Status_>-1");
        dsBA.openReadonly();
        DataValidateException.stopRun("此报工单已存在有效的领料单，不允许修改数量，若需要修改请先作废领料单！", !dsBA.eof());
    }

    // 报工数量超出可分配数量时，将超出部分回扣到同料品、同制程的其它生产订单
    private void getMKToOPDetail(DataSet dataIn, String tbNo, double num, String partCode, String procCode) throws WorkingException, DataValidateException, DataQueryException {
        // Worked example: MakeNum 100, FinishNum 60, SrcapNum_ 5 gives outNum 35. For num 50, with
        // 3 already scrapped on final reports, outNum becomes 32 and disTotal is 18. The row is
        // cut to Num_ 37 and OutNum_ 32, and 18 must be spread over other orders.
        double makeNum = dataIn.getDouble("MakeNum");
        double srcapNum = dataIn.getDouble("SrcapNum_");
        // 可分配的数量
        double outNum = makeNum - dataIn.getDouble("FinishNum") - srcapNum;
        // 小于可分配数量，无需任何修改
        if (num > outNum) {
            // 原订单编号
            String mkNo = dataIn.getString("OrdNo_");
            // 已生效报工的报废数量
            MysqlQuery prodayb = new MysqlQuery(this);
            prodayb.add("select sum(SrcapNum_) as SrcapNum_ from %s", "ProDayB");
            prodayb.addWhere()
                    .eq("CorpNo_", getCorpNo())
                    .eq("PartCode_", partCode)
                    .eq("OrdNo_", mkNo)
                    .eq("ProcCode_", procCode)
                    .eq("Final_", 1)
                    .build();
            prodayb.openReadonly();
            // With no matching rows, sum() yields null. That is read here as 0.
            double srcapTotal = prodayb.getDouble("SrcapNum_");
            // 可回扣的数量
            outNum -= srcapTotal;
            // 余留需回扣的数量
            double disTotal = num - outNum;
            dataIn.setValue("Num_", outNum + srcapNum);
            dataIn.setValue("OutNum_", outNum);
            // Rate1_ is the divisor. With a double, a value of 0 gives Infinity rather than an
            // exception.
            dataIn.setValue("Num1_", outNum / dataIn.getDouble("Rate1_"));
            dataIn.setValue("Amount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
            MysqlQuery query3 = new MysqlQuery(this);
            query3.add("select ifnull(sum(pb.Num_),0) as Num_,ob.MakeNum_,");
            query3.add("ifnull(sum(pb.SrcapNum_),0) as SrcapNum_,ob.TBNo_,ob.It_ from %s ob", "OrdB");
            query3.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
            query3.add("inner join %s bb on bb.CorpNo_=ob.CorpNo_ and bb.PartCode_=ob.PartCode_ and bb.Final_=ob.Final_", "BOMB");
            query3.add("inner join %s l2 on l2.CorpNo_=bb.CorpNo_ and l2.TBNo_=bb.TBNo_ and l2.Final_=bb.Final_", "BOML2");
            query3.add("left join ProDayB pb on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_", "ProDayB");
            query3.add("and pb.ProcCode_=l2.ProcCode_ and pb.Final_=ob.Final_");
            query3.addWhere()
                    .eq("ob.CorpNo_", getCorpNo())
                    .eq("ob.PartCode_", partCode)
                    .eq("oh.TB_", "MK")
                    .neq("ob.TBNo_", mkNo)
                    .eq("l2.ProcCode_", procCode)
                    .build();
            // Candidates are final MK orders for the same part and process, excluding this order,
            // oldest TBDate_ first. Each candidate's Num_ and SrcapNum_ are the totals already
            // reported on it.
            query3.add("and ob.Num_<=ob.MakeNum_ and ob.Final_=1");
            query3.add("group by ob.TBNo_ order by oh.TBDate_");
            query3.openReadonly();
            if (query3.eof()) {
                throw new DataQueryException("没有可回扣的生产订单");
            }
            double result = disTotal;
            query3.first();
            while (query3.fetch()) {
                // 该生产订单已领料的子件数量
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select tb.PartCode_, sum(tb.Num_) as num");
                cdsTmp.add("from %s ob", "OrdB");
                cdsTmp.add("inner join %s tb on ob.CorpNo_=tb.CorpNo_ and ob.TBNo_=tb.OrdNo_", "TranC2B");
                cdsTmp.add("and ob.Final_ = tb.Final_ and tb.TBNo_ like 'BA%'");
                cdsTmp.addWhere()
                        .eq("ob.CorpNo_", getCorpNo())
                        .eq("ob.TBNo_", query3.getString("TBNo_"))
                        .eq("ob.Final_", 1)
                        .build();
                cdsTmp.add("group by PartCode_");
                cdsTmp.openReadonly();
                // Every candidate must have had components picked on BA documents. The first one
                // without picks aborts the whole save.
                if (cdsTmp.eof()) {
                    throw new DataQueryException("没有可回扣的生产订单，原因：生产订单未领料");
                }
                // The room on a candidate starts as MakeNum_ minus the quantity already reported.
                // Each picked component can only lower it.
                double deduction = query3.getDouble("MakeNum_") - query3.getDouble("Num_");
                cdsTmp.first();
                while (cdsTmp.fetch()) {
                    MysqlQuery boml1 = new MysqlQuery(this);
                    boml1.add("select sum(AssNum_/BaseNum_) as assNum,sum(AssNum_/BaseNum_*LoseRate_) as loseRate,");
                    boml1.add("sum(FixedLoss_) as fixedLoss from %s", "BOML1");
                    boml1.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", cdsTmp.getString("PartCode_")).eq("Final_", 1).build();
                    boml1.openReadonly();
                    double finishNum = query3.getDouble("Num_");
                    // Worked example: assNum 1, loseRate 0.1, so scale is 1.1. With 80 reported
                    // and fixedLoss 2, fnlPick is 90. With 120 picked, the surplus is 30 and
                    // discount is 27.2727. So at most 27.2727 more can be reported against that
                    // component.
                    double scale = boml1.getDouble("assNum") + boml1.getDouble("loseRate");
                    double fnlPick = Utils.roundTo(finishNum * scale + boml1.getDouble("fixedLoss"), -4);
                    double surplus = cdsTmp.getDouble("num") - fnlPick;
                    double discount = Utils.roundTo(surplus / scale, -4);
                    if (discount < deduction) {
                        deduction = discount;
                    }
                }
                // A deduction of exactly 0 aborts. A negative deduction does not reach this check.
                if (deduction == 0) {
                    throw new DataValidateException("没有可回扣的生产订单，原因：生产订单领料不足！");
                }

                String ordNo = query3.getString("TBNo_");
                String ordIt = query3.getString("It_");
                // 已在明细中的订单行不再回扣
                int recNo = dataIn.recNo();
                if (dataIn.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                    dataIn.setRecNo(recNo);
                    continue;
                }
                DataRow dataRow = new DataRow();
                dataRow.setValue("TBNo_", ordNo).setValue("It_", ordIt).setValue("ProcCode_", procCode).setValue("DeptCode_", dataIn.head().getString("DeptCode_"));
                // When the remainder fits in this order, only the remainder is assigned and the
                // search stops. Otherwise the order's full room is taken and the next order is
                // tried.
                if (result - deduction <= 0) {
                    this.addMKToOPDetail(dataRow, dataIn, result);
                    result -= deduction;
                    break;
                } else {
                    this.addMKToOPDetail(dataRow, dataIn, deduction);
                    result -= deduction;
                }
            }
            // If the orders run out before the excess is placed, the save aborts and the
            // transaction is rolled back.
            if (result > 0) {
                throw new DataValidateException("可回扣的生产订单不足回扣！");
            }
        }
    }

    // 根据订单追加一笔报工明细
    private void addMKToOPDetail(DataRow dataRow, DataSet dataIn, double num) throws DataValidateException, WorkingException {
        DataSet dataSet = this.SearchODToOP(this, dataRow);
        String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_",
                "OriUP_", "Rate1_", "Remark_"};
        String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_",
                "OriUP_", "Rate1_", "Remark_"};
        // OriUP_ and Rate1_ are read from the current row before append. They are the fallbacks
        // for when the copied order row leaves these fields null or zero.
        double oriUp = dataIn.getDouble("OriUP_");
        double rate1 = dataIn.getDouble("Rate1_");
        // The cursor position is saved because append moves it to the new row. It is restored at
        // the end, so the caller's loop over dataIn carries on from the row it was on.
        int recNo = dataIn.recNo();
        dataIn.append();
        dataIn.copyRecord(dataSet.current(), sourceFields, targetFields);
        dataIn.setValue("CorpNo_", this.getCorpNo());
        dataIn.setValue("TBNo_", dataIn.head().getString("TBNo_"));
        dataIn.setValue("TB_", TBType.OP.name());
        // The line number is the new row's position in dataIn, not the max of the existing It_
        // values.
        dataIn.setValue("It_", dataIn.recNo());
        dataIn.setValue("Final_", false);
        dataIn.setValue("FinishNum", dataSet.getDouble("FinishNum")); //已经完工的数量
        dataIn.setValue("MakeNum", dataSet.getDouble("MakeNum_"));    //原来的订单数量
        dataIn.setValue("Num_", num);     //这里设定报工数量
        dataIn.setValue("SrcapNum_", 0);
        if (dataIn.isNull("ProcCode_"))
            dataIn.setValue("ProcCode_", "");
        if (dataIn.isNull("OriUP_"))
            dataIn.setValue("OriUP_", oriUp);
        dataIn.setValue("OutNum_", dataIn.getDouble("Num_"));
        // Example: with OriUP_ 2.5 and OutNum_ 40, Amount_ is 100.
        dataIn.setValue("Amount_", (dataIn.getDouble("OriUP_") * dataIn.getDouble("OutNum_")));
        if (dataIn.getDouble("Rate1_") == 0)
            dataIn.setValue("Rate1_", rate1);
        // Rate1_ is replaced when it is zero, but if the fallback rate is also zero this divides
        // by zero. Example: Num_ 120 with Rate1_ 12 gives Num1_ 10.
        dataIn.setValue("Num1_", (dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_")));
        dataIn.setValue("Num2_", dataSet.getDouble("Num2_"));
        dataIn.setValue("MachineNo_", dataSet.getString("MachineNo_"));
        dataIn.setValue("WatchStaff_", dataSet.getString("WatchStaff_"));
        dataIn.setValue("Technician_", dataSet.getString("Technician_"));
        dataIn.setRecNo(recNo);
    }

    //验证是否存在条码
    private boolean verifyScan(String ordNo, int ordIt, String tbNo) {
        // The barcode check applies only to companies that have ordered the FrmPartBarcode menu.
        // Without it, every line counts as having no barcode.
        if (!CusMenus.isOrderMenu(this, "FrmPartBarcode"))
            return false;

        // An empty order number means no order is linked, so there is nothing to look up.
        if ("".equals(ordNo))
            return false;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", ordNo)
                .eq("It_", ordIt)
                .eq("OPNo_", tbNo)
                .build();
        ds.open();
        // A match needs the order number, the order line and the report form number (OPNo_)
        // together.
        return !ds.eof();
    }

    //根据管理单号查找状态为1的AD单号
    private String searchAD(String tbNo) {
        EntityOne<Tranc2hEntity> entityAD = EntityOne.open(this, Tranc2hEntity.class,
                where -> where
                        .eq("ManageNo_", tbNo)
                        .eq("TB_", TBType.AD.name())
                        .eq("Status_", 1));
        // An empty string means no approved (Status_ 1) AD form carries this management number.
        // The callers rely on "" rather than null.
        return entityAD.isPresent() ? entityAD.get().getTBNo_() : "";
    }

    private String searchAL(String tbNo) {
        EntityOne<Trand2h> entityAL = EntityOne.open(this, Trand2h.class,
                where -> where
                        .eq("ManageNo_", tbNo)
                        .eq("Status_", 1));
        // Unlike searchAD, this does not filter on TB_.
        return entityAL.isPresent() ? entityAL.get().getTBNo_() : "";
    }

    public boolean update_status() throws Exception {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String key = String.join(".", this.getCorpNo(), tbNo);
        int status = headIn.getInt("Status_");
        Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
        // The AD and AL numbers are looked up before the status change only when un-approving. The
        // change itself may alter the rows that searchAD and searchAL match on Status_ 1.
        String adNo = pluginsOne.isPresent() && status == 0 ? this.searchAD(tbNo) : "";
        String alNo = pluginsOne.isPresent() && status == 0 ? this.searchAL(tbNo) : "";
        boolean result;
        // The lock key is the company code plus the form number, so two status changes on the same
        // form cannot run at once. A wait over 3000 ms gives up with an error instead of blocking.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            if (!lock.requestLock("advanceRollback", 3000)) {
                throw new WorkingException("网络异常，请重新操作");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            switch (status) {
                case -1:
                    // 作废TBNo_单据
                    result = updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // 使单据反审核
                    result = updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // The commit happens only when the status handler returns true. Otherwise the
            // transaction closes without a commit, and the salary queue and the U9 sync below are
            // skipped.
            if (result) {
                tx.commit();
            }
        }

        if (result) {
            switch (status) {
                case 0:
                case 1:
                    // Salary recalculation is queued only for approve (1) and un-approve (0), and
                    // only after the transaction has closed, so the queue sees committed data.
                    new QueueSalaryCalculate().appendToLocal(this, new SalaryCalculateEntity().setTbNo(tbNo).setStatus(status));
                    break;
                default:
                    break;
            }

            // 同步到U9
            if (pluginsOne.isPresent() && !this.dataOut().head().getBoolean("WorkFlow_")) {
                // On approval the AD and AL numbers exist only after the transaction commits, so
                // they are looked up again here. For -1 both numbers stay empty and nothing is
                // synced.
                if (status == 1) {
                    adNo = this.searchAD(tbNo);
                    alNo = this.searchAL(tbNo);
                }
                // Only adNo is checked. alNo is passed on even when it is empty.
                if (!Utils.isEmpty(adNo)) {
                    pluginsOne.get().syncToU9(this, adNo, status);
                    pluginsOne.get().syncToU9(this, alNo, status);
                }
            }
        }

        // This returns true even when the handler returned false. The caller learns of a failure
        // only through an exception.
        return true;
    }

    public boolean SearchOPToAD() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        //报工日期
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.Final_", 1);
        // ProcCode_ is always applied, even when it is empty, so the caller must supply a process
        // code.
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        f.add("select b.CorpNo_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.ProcCode_,");
        f.add("b.OriUP_,b.Rate1_,b.Num_,b.Amount_,b.Final_,b.Remark_,h.TBDate_,h.DeptCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.CWCode_,b.DefaultCW_,pi.DefaultCW_ as partDefaultCW,");
        // FinishNum is the quantity on approved AD forms for the same order number and order line.
        // ifnull makes it 0 when there are no such forms, never null.
        f.add("(select ifnull(sum(Num_),0) from %s tb", "TranC2B");
        f.add("inner join %s th on th.CorpNo_=tb.CorpNo_ and th.TBNo_=tb.TBNo_", "TranC2H");
        f.add("where th.CorpNo_='%s' and th.TB_='%s' and th.Final_=1 and tb.CorpNo_=b.CorpNo_",
                this.getCorpNo(), TBType.AD.name());
        f.add("and tb.OrdNo_=b.OrdNo_ and tb.OrdIt_=b.OrdIt_) as FinishNum");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_,b.ProcCode_,b.PartCode_");
        MysqlQuery cdsTmp = f.openReadonly();

        // An empty result stops the service with a message instead of returning an empty set.
        DataValidateException.stopRun("未找到符合查询条件的数据，请重新查询！", cdsTmp.eof());
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        dataOut.first();
        // The department and process names come from batch caches, so repeated codes are looked up
        // once, not once per row.
        while (dataOut.fetch()) {
            // 找部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            // 找工序名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);

            //若b表的仓库为空且产品信息中有默认仓库,则使用产品信息中的默认仓库
            if (!dataOut.current().hasValue("DefaultCW_") && dataOut.current().hasValue("partDefaultCW")) {
                dataOut.setValue("DefaultCW_", dataOut.getString("partDefaultCW"));
            }
        }
        return true;
    }

    public boolean GetReportData() throws ServiceExecuteException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String opNo = headIn.getString("TBNo_");

        // Without a form number, the detail query would have no TBNo_ filter to apply.
        if ("".equals(opNo))
            throw new DataValidateException("生产日报表单号不允许为空!");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.PlanNum_,h.WorkNum_,h.Logistics_,h.FastMail_,");
        cdsTmp.add("h.DeptCode_,h.WorkTime_,h.PrintTimes_,h.Remark_,h.AppUser_,h.TakeDept_,h.WHCode_");
        cdsTmp.add("from %s h", "ProDayH");
        cdsTmp.addWhere().eq("h.CorpNo_", this.getCorpNo()).eq("h.TBNo_", opNo).build();
        cdsTmp.open();
        MysqlQuery query5 = new MysqlQuery(this);
        // When the header is not found, the head stays empty but the detail query below still
        // runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("PlanNum_", cdsTmp.getDouble("PlanNum_"));
            cdsTranH.setValue("WorkNum_", cdsTmp.getDouble("WorkNum_"));
            cdsTranH.setValue("WorkTime_", cdsTmp.getDouble("WorkTime_"));
            cdsTranH.setValue("PrintTimes_", cdsTmp.getInt("PrintTimes_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("PrintUser_", UserList.getName(this.getUserCode()));
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
            cdsTranH.setValue("TakeDeptName_", takeDeptName);
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));

            //截取委外供应商的联系人和手机号
            if ("222019".equals(this.getCorpNo())) {
                query5.clear();
                query5.add("select Contact_,Mobile_ from %s", "supinfo");
                query5.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ShortName_", deptName).build();
                query5.open();
                if (!query5.eof()) {
                    cdsTranH.setValue("Contact_", query5.getString("Contact_"));
                    cdsTranH.setValue("Mobile_", query5.getString("Mobile_"));
                }
            }
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.OrdNo_,b.OrdIt_,b.OriUP_,");
        //该帐套按料号汇总数量
        if ("222019".equals(this.getCorpNo())) cdsTmp.add("sum(b.OutNum_) as Num_,");
        else cdsTmp.add("b.OutNum_ as Num_,");
        cdsTmp.add("b.Num1_,b.Amount_,b.Remark_,pi.Desc_,pi.Spec_,pi.BoxUnit_,pi.Unit_,bp.Name_ as ProcName_,");
        cdsTmp.add("b.SrcapNum_,pi.Remark_ as StContName_,pi.LastSupCode_,od.OutDate_,b.WPNo_,b.StaffCodes_,");
        cdsTmp.add("b.MachineHead_");
        cdsTmp.add("from %s b", "ProDayB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("inner join %s bp on b.CorpNo_=bp.CorpNo_ and b.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("inner join %s od on b.CorpNo_=od.CorpNo_ and b.OrdNo_=od.TBNo_", "OrdH");
        cdsTmp.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", opNo).build();
        if ("222019".equals(this.getCorpNo())) cdsTmp.add("group by b.PartCode_");
        cdsTmp.add("order by b.It_");
        cdsTmp.open();
        // All staff codes and names are loaded once, before the loop, and reused for every line.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        // 遍历数据集数据后往cdsTranB追加拼接需要的字段
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), new String[]{"TBNo_", "It_", "OrdNo_", "OrdIt_", "PartCode_",
                    "BoxUnit_", "Spec_", "Unit_", "OriUP_", "Num_", "Num1_", "Amount_", "Remark_", "ProcName_", "Desc_",
                    "SrcapNum_", "StContName_"});
            //查询工单数和领用数并赋值
            if ("214011".equals(this.getCorpNo())) {
                // ManageNo_ set here is overwritten again a few lines below for every company.
                cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
                cdsTranB.setValue("WPNum_", this.getWorkPlanNum(cdsTmp.getString("Remark_")));
                cdsTranB.setValue("InNum", this.getInNum(cdsTmp.getString("Remark_")));
                // LostRate holds a quantity, not a ratio. Example: WPNum_ 500, Num_ 480 and
                // SrcapNum_ 5 give 15.
                cdsTranB.setValue("LostRate", cdsTranB.getDouble("WPNum_") - cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SrcapNum_"));
            }
            //储存订单出货日期及领用数量
            if ("222019".equals(this.getCorpNo())) {
                cdsTranB.setValue("OutDate_", cdsTmp.getString("OutDate_"));
                cdsTranB.setValue("ODNum_", this.getODNum(cdsTmp.getString("OrdNo_")));
                this.getUsedAndOdNum(cdsTranB);
            }
            //赋值M单号到报工日报单用于打印
            cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
            if ("224023".equals(getCorpNo())) {
                //将人员代码转换为人员名称
                String staffCode = cdsTmp.getString("StaffCodes_");
                if (!Utils.isEmpty(staffCode)) {
                    // Codes with no matching name are skipped. Every name is followed by a comma
                    // except the name of the last code.
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                // 根据工单号及部门生成二维码
                String wpNo = "";
                if (!Utils.isEmpty(cdsTmp.getString("WPNo_"))) {
                    wpNo = cdsTmp.getString("WPNo_");
                } else if (!Utils.isEmpty(cdsTmp.getString("Remark_"))) {
                    wpNo = cdsTmp.getString("Remark_");
                }
                // The QR text prefers WPNo_ and falls back to Remark_. Example: work order W01 and
                // department D2 give "WPNoAndDeptCode=W01_D2".
                cdsTranB.setValue("QrCode", String.format("WPNoAndDeptCode=%s_%s", wpNo, cdsTranH.getString("DeptCode_")));

                //输出MachineHead_对应的人员名称
                String machineHead = cdsTmp.getString("MachineHead_");
                cdsTranB.setValue("MachineHeadName_", hr.get(machineHead));
            }
        }
        return true;
    }

    private void getUsedAndOdNum(DataSet cdsTranB) throws ServiceExecuteException {
        String ordNo = cdsTranB.getString("OrdNo_");
        int ordIt = cdsTranB.getInt("OrdIt_");
        // UseNum and MakeNum start at 0, so a line with no order, or with no matching list remark,
        // prints zeros.
        cdsTranB.setValue("UseNum", 0);
        cdsTranB.setValue("MakeNum", 0);
        if (!Utils.isEmpty(ordNo)) {
            MysqlQuery cdsOD = new MysqlQuery(this);
            cdsOD.add("select h.MakeNo_,h.CusCode_,b.MakeNum_,h.TB_,b.PartCode_ from %s h", "OrdH");
            cdsOD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
            cdsOD.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt).build();
            cdsOD.openReadonly();
            if (!cdsOD.eof()) {
                List<String> makeNo = cdsOD.records().stream().map(item -> item.getString("MakeNo_")).distinct().collect(Collectors.toList());
                MysqlQuery mq = new MysqlQuery(this);
                if (!Utils.isEmpty(makeNo)) {
                    mq = new MysqlQuery(this);
                    mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
                    mq.addWhere().eq("CorpNo_", this.getCorpNo()).in("OrdNo_", makeNo).build();
                    mq.openReadonly();
                }
                // Only the first order row is matched, by its part code and MakeNo_. If makeNo is
                // empty, mq was never opened and locate finds nothing.
                if (mq.locate("PartCode_;OrdNo_", cdsOD.getString("PartCode_"), cdsOD.getString("MakeNo_"))) {
                    if (!Utils.isEmpty(mq.getString("Remark_"))) {
                        // The remark is expected to hold the use quantity and the make quantity
                        // separated by a backtick. A remark with no backtick makes arr[1] throw.
                        String[] arr = mq.getString("Remark_").split("`");
                        String useNum = arr[0];
                        String makeNum = arr[1];
                        cdsTranB.setValue("UseNum", useNum);
                        cdsTranB.setValue("MakeNum", makeNum);
                    }
                }
            }
        }
    }

    /**
     * Only numbers starting with WK are looked up. Any other value, or an empty one, counts as
     * zero.
     */
    private double getInNum(String wkNo) {
        if (!Utils.isEmpty(wkNo) && wkNo.startsWith("WK")) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select sum(OutNum_) as InNum from %s", "ProDayB");
            // Sums the final output of process 210013 whose remark holds the given number.
            ds.add("where CorpNo_='%s' and ProcCode_='210013' and Remark_='%s' and Final_=1", this.getCorpNo(), wkNo);
            ds.openReadonly();
            return ds.getDouble("InNum");
        } else {
            return 0;
        }
    }

    private double getWorkPlanNum(String wkNo) {
        if (!Utils.isEmpty(wkNo) && wkNo.startsWith("WK")) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select Num_-BackNum_ as WPNum_ from %s", "WorkPlan");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), wkNo);
            ds.open();
            // Planned quantity is Num minus BackNum. A missing plan gives zero.
            return ds.eof() ? 0 : ds.getDouble("WPNum_");
        } else {
            return 0;
        }
    }

    /**
     * 按部门、工序、料号取外发单价
     */
    public boolean RepairLabUP() {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
        // The price source is refreshed once before the loop, and each input line then takes its
        // own lookup by the header department.
        withNum.flush(this);
        this.dataIn().first();
        while (!this.dataIn().eof()) {
            this.dataOut().append()
                    .setValue("It_", this.dataIn().getString("It_"))
                    .setValue("OriUP_", withNum.getProcDeputeUP1(this, deptCode,
                            this.dataIn().getString("ProcCode_"), this.dataIn().getString("PartCode_"), 0, 0));
            this.dataIn().next();
        }
        return true;
    }

    public boolean SearchOPProcess() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("ph.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byParam("ph.Final_=1");
        if (headIn.hasValue("ManageNo_")) {
            f.byField("oh.ManageNo_", headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("pb.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("ph.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] {"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            String deptCode = escapeSqlText(headIn.getString("DeptCode_"));
            f.byParam(String.format("ph.DeptCode_='%s' or ph.TakeDept_='%s'", deptCode, deptCode));
        }

        f.add("select pb.OrdNo_,pb.OrdIt_,ph.DeptCode_,ph.TakeDept_,ph.WorkType_,oh.ManageNo_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pb.Num1_,pb.Num_,pb.OutNum_,pb.SrcapNum_,pb.PartCode_,ob.MakeNum_,ob.Remark_,pb.DefectiveNum_,ob.MKFinish_,");
        f.add("pi.EnSpec_,pi.EnDesc_");
        f.add("from %s ph", "ProDayH");
        f.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayB");
        f.add("inner join %s oh on pb.CorpNo_=oh.CorpNo_ and pb.OrdNo_=oh.TBNo_", "OrdH");
        f.add("inner join %s ob on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_ and pb.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pb.ordNo_,pb.OrdIt_,ph.WorkType_,ph.DeptCode_");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        cdsTmp.first();
        // Rows arrive sorted by order, item, work type and department, but each merge goes through
        // locate, so it does not depend on that order.
        while (cdsTmp.fetch()) {
            // 放入部门主键
            if (!dataOut.locate("OrdNo_;OrdIt_;DeptCode_", cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("DeptCode_"))) {
                dataOut.append().current().copyValues(cdsTmp.current());
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", 0.0);
                dataOut.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", cdsTmp.getDouble("DefectiveNum_"));
            } else {
                // 存在明细进行累加
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataOut.getDouble("SrcapNum_") + cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", dataOut.getDouble("DefectiveNum_") + cdsTmp.getDouble("DefectiveNum_"));
            }
            // 放入 TakeDept_ 部门主键
            if (!dataOut.locate("OrdNo_;OrdIt_;DeptCode_", cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("TakeDept_"))) {
                dataOut.append().current().copyValues(cdsTmp.current());
                dataOut.setValue("DeptCode_", cdsTmp.getString("TakeDept_"));
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("OutNum_", 0.0);
                dataOut.setValue("SrcapNum_", 0);
                dataOut.setValue("Num1_", cdsTmp.getDouble("Num1_"));
            } else {
                // 存在累加数量
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("Num1_", dataOut.getDouble("Num1_") + cdsTmp.getDouble("Num1_"));
            }
        }
        dataOut.first();
        while (dataOut.fetch()) {
            double num = dataOut.getDouble("Num_");
            double outNum = dataOut.getDouble("OutNum_");
            double srcapNum = dataOut.getDouble("SrcapNum_");
            // Example: 100 received, 80 issued and 5 scrapped leaves a difference of 15 still in
            // the department.
            dataOut.setValue("DiffNum_", num - outNum - srcapNum);
            // The rates are only set when something was received, which avoids dividing by zero;
            // such rows keep no rate at all.
            if (num != 0) {
                // A scrap of 5 out of 100 gives 5.0, as a percentage rounded to one decimal place.
                dataOut.setValue("SrcapRate_", Utils.roundTo((srcapNum / num) * 100, -1));
                dataOut.setValue("DefectiveRate_", Utils.roundTo((dataOut.getDouble("DefectiveNum_") / num) * 100, -1));
            }
            //删除 指定查询dept并非找dept的生产进度
            if ((headIn.hasValue("DeptCode_")
                    && !headIn.getString("DeptCode_").equals(dataOut.getString("DeptCode_")))
                    || "".equals(dataOut.getString("DeptCode_"))) {
                dataOut.delete();
            }
        }
        return true;
    }

    /**
     * 订单完成度/结案/反结案服务
     */
    public boolean update_finish() throws ServiceException, DataException {
        // The order numbers are collected as a set, so the entity load and the later U9 sync
        // happen once per order even when several of its items are sent.
        Set<String> tbNos = dataIn().records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return this.fail("需要更新结案状态的明细为空！");
        }

        // Saving the order items, posting the stock books and the ERP upload all share this
        // transaction. Any fail() return inside it exits without commit.
        try (Transaction tx = new Transaction(this)) {
            // 更新库存总账
            TStringList objUpdate = new TStringList();
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            // 当前用户权限
            PassportRecord passport = new PassportRecord(this, "make.plan.manage");
            EntityMany<Ordb> entityB = EntityMany.open(this, Ordb.class,
                    (Consumer<SqlWhere>) where -> where.in("TBNo_", tbNos));
            ProDayFinishCheck proDayCheck = new ProDayFinishCheck(this);
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                String finishRemark = dataIn().getString("FinishRemark_");
                FastDate finishDate = dataIn().current().hasValue("FinishDate_") ? dataIn().getFastDate("FinishDate_") : new FastDate();
                objUpdate.add(tbNo);
                if (entityB == null || !entityB.dataSet().locate("TBNo_;It_", tbNo, it)) {
                    String errorMsg = String.format("订单 %s-%s 不存在", tbNo, it);
                    return this.fail(errorMsg);
                }
                // locate has just moved the data set onto the matching row, and recNo is one-based
                // while the entity list is zero-based, so subtracting one picks the same Ordb row.
                Ordb item = entityB.get(entityB.dataSet().recNo() - 1);
                if (!item.getFinal_()) {
                    return this.fail("草稿或作废状态的单据不允许结案");
                }
                // A row already in the requested state is skipped, so it gets no stock adjustment,
                // log entry or repost.
                if (item.getMKFinish_() == finish) {
                    continue;
                }
                item.setMKFinish_(finish);
                item.setFinishRemark_(finishRemark);
                // Value 2 closes the item. Rows that the production-day check flags are skipped
                // after the state is set in memory but before they are posted, and they are
                // reported through outCheckMap.
                if (finish == 2) {
                    if (proDayCheck.check(tbNo, it)) {
                        continue;
                    }
                    item.setFinishDate_(finishDate);
                } else if (finish == 0) {
                    // Reopening an item whose made quantity has already been fully received stores
                    // state 1 instead of 0.
                    if (item.getMakeNum_() <= item.getInNum_()) {
                        item.setMKFinish_(1);
                    }
                    item.setFinishDate_(null);
                }
                item.post();
                String partCode = item.getPartCode_();
                String cwCode = item.getCWCode_();

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // 计算或累加欠数
                double num = (item.getMakeNum_() - item.getInNum_());
                // 结案时，需要将待入库数变为负数
                if (finish == 2) {
                    // 判断当前使用者是否允许结案权限
                    if (!passport.isFinish()) {
                        return this.fail("您没有订单结案的权限");
                    }
                    data.setMakeNum(num * (-1));
                    updateMakeLsitB(um, tbNo, partCode, cwCode, -num, finish);

                    // 记录结案日志
                    String tempStr = String.format("%s 在 %s 结案了订单 %s-%d，结案备注：%s",
                            this.getSession().getUserName(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else if (finish == 0) {// 反结案将之前的结案的状态变为未结案后需要累加欠数
                    // 判断当前使用者是否允许反结案权限
                    if (!passport.isCancel()) {
                        return this.fail("您没有订单反结案的权限");
                    }
                    data.setMakeNum(num);
                    updateMakeLsitB(um, tbNo, partCode, cwCode, num, finish);

                    // 记录反结案日志
                    String tempStr = String.format("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s",
                            this.getSession().getUserName(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    return this.fail(String.format("订单 %s-%s 结案状态 %d 错误!", tbNo, it, finish));
                }
            }
            // Production-day check results are written to the output before the ERP upload.
            proDayCheck.outCheckMap(dataOut());

            SyncERP sync = new SyncERP(this);
            DataSet ds = dataIn();
            // The update user and time are added to every input row so the ERP upload carries who
            // made the change and when.
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishMK", ds);

            // 更新总账
            um.execute();
            tx.commit();
        }

        // 批量逐个主单进行U9同步
        this.dataIn().first();
        for (String tbNo : tbNos) {
            // 状态改变同步至U9
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, dataIn().getInt("Value") == 2 ? 1 : 0);
            }
        }
        return true;
    }

    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            // 判断前端传递单据类型是否一致
            String srcTB = dataIn.getString("srcTB");
            // Both the source and the target must be OP documents.
            DataValidateException.stopRun("暂只支持从OP单复制", !TBType.OP.name().equals(srcTB));
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到OP单", !TBType.OP.name().equals(tarTB));

            CustomCredential source = new CustomCredential(this, TBType.OP);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            CustomCredential target = new CustomCredential(this, TBType.OP);
            target.open(dataIn.getString("targetTBNo"), true);
            // Only an unconfirmed draft target may receive copied lines.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();
            cdsSrcB.first();
            // All part codes are checked before anything is appended, so a duplicate part aborts
            // the copy with the target unchanged.
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.copyRecord(cdsSrcB.current());
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // Line numbers follow the position in the target body, continuing after its
                // existing lines.
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("Final_", false);
                // The amount is recalculated from unit price times quantity instead of being
                // copied.
                cdsTarB.setValue("Amount_", cdsTarB.getDouble("OriUP_") * cdsTarB.getDouble("OutNum_"));
                // A zero conversion rate is reset to 1, with the secondary quantity set equal to
                // the main quantity.
                if (cdsTarB.getDouble("Rate1_") == 0) {
                    cdsTarB.setValue("Rate1_", 1);
                    cdsTarB.setValue("Num1_", cdsTarB.getDouble("Num_"));
                }
                cdsTarB.post();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * [详细报表]部分完工明细表
     */
    public boolean getPartOPDetail() {
        // Partial completion detail: the day-report lines come first, then the reversed transfer
        // lines are appended to the same output.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("DeptCode")) {
            // Backslashes are doubled before quotes because the value is placed inside a MySQL
            // string literal by String.format. "%%" turns into a literal "%", so the code acts as
            // a prefix: "A01" becomes like 'A01%'.
            String deptCode = headIn.getString("DeptCode").replace("\\", "\\\\").replace("'", "''");
            f.byParam(String.format("h.DeptCode_ like '%s%%'", deptCode));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        }
        if (headIn.hasValue("DateFrom_")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        }
        if (headIn.hasValue("OrdNo_")) {
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        }
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "''");
            // The same order number is matched against both Remark_ and WPNo_. The or is written
            // without brackets, so it joins the other conditions only through the grouping
            // BuildQuery applies to byParam.
            f.byParam(String.format("b.Remark_='%s' or b.WPNo_='%s'", tbNo, tbNo));
        }

        f.byField("b.Final_", true);
        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TBDate_,h.StartTime_,h.EndTime_,");
        f.add("h.ManageNo_,h.WorkTime_");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Only processes with Disable_=0 are joined. Lines whose process has been disabled drop
        // out of this report, but the other reports below still show them.
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ and bp.Disable_=0", "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // All staff are loaded into one code-to-name map, so the fetch loop does no lookup per
        // row.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");

        while (dataOut().fetch()) {
            // Only for this one account are the operator names and the machine-head name filled
            // in. Other accounts leave StaffCodesName_ and MachineHeadName_ unset.
            if ("224023".equals(getCorpNo())) {// 该帐套显示所有操作人员的姓名
                String staffCode = this.dataOut().getString("StaffCodes_");// 操作员工
                if (!Utils.isEmpty(staffCode)) {
                    // StaffCodes_ is a comma list. Codes with no name are skipped, and only the
                    // last name has no trailing comma. With "A,B,C" where B is unknown, the result
                    // is "nameA,nameC".
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {
                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    this.dataOut().setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    this.dataOut().setValue("StaffCodesName_", "");
                }
                // 自动取临时机头
                String machineHead = this.dataOut().getString("MachineHead_");
                // When the machine head is not a known staff code, the raw value is shown in its
                // place.
                this.dataOut().setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
            }

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName", deptName);

            // WatchStaff_ and Technician_ are looked up in the department cache, not the staff
            // map, so a name is found only if the code matches a department code.
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("WatchStaff_"));
            this.dataOut().setValue("WatchStaffName_", watchDeptName);

            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("Technician_"));
            this.dataOut().setValue("TechnicianName_", techDeptName);
        }

        //判断半产品返工
        MysqlQuery dsRW = new MysqlQuery(this);
        // Rework from transfers: OutNum_+SrcapNum_ is computed in SQL before the signs are flipped
        // below.
        dsRW.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OutNum_,b.SrcapNum_,b.OutNum_+b.SrcapNum_ as Num_,");
        if (headIn.hasValue("ProcCode_")) {
            // When a process filter is given, that code is echoed as ProcCode_ instead of the
            // header's list, so ProcName_ shows only the requested process.
            dsRW.add("'%s' as ProcCode_,",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "''"));
        } else {
            dsRW.add("h.ProcCode_,");
        }
        dsRW.add("h.TBNo_,h.DeptCode_,b.Remark_");
        dsRW.add("from %s b", "transferb");
        dsRW.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "transferh");

        if (headIn.hasValue("OrdNo_")) {
            // The WorkPlan join is added only when an order is filtered, because the order number
            // lives on the work plan and not on the transfer line.
            dsRW.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.WPNo_", "WorkPlan");
        }
        SqlWhere sqlWhere = dsRW.addWhere();
        sqlWhere.eq("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            sqlWhere.eq("b.WPNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            sqlWhere.eq("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            // The header ProcCode_ can hold several codes, so this is a containment match rather
            // than equality.
            sqlWhere.like("h.ProcCode_", headIn.getString("ProcCode_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("OrdNo_")) {
            sqlWhere.eq("w.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            // OrdIt_ is read here as an int, while the first query compares it as a string.
            sqlWhere.eq("w.OrdIt_", headIn.getInt("OrdIt_"));
        }

        sqlWhere.eq("b.Final_", true);
        sqlWhere.build();
        dsRW.add("order by h.TBDate_");
        dsRW.openReadonly();
        if (!dsRW.eof()) {
            BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(this, BomProcessEntity.class);
            while (dsRW.fetch()) {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsRW.getString("DeptCode_"));
                dsRW.setValue("DeptName", deptName);
                String procName = "";
                // Each code is prefixed with a comma by String.join, and substring(1) drops the
                // leading one. With "P1,P2" the result is ",n1,n2", shown as "n1,n2". Unknown
                // codes keep the raw code.
                String[] split = dsRW.getString("ProcCode_").split(",");
                for (String proc : split) {
                    procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
                }
                dsRW.setValue("ProcName_", procName.substring(1, procName.length()));
                // Rework quantities are negated so that, once appended, they reduce the completed
                // totals in the same list.
                dsRW.setValue("OutNum_", dsRW.getDouble("OutNum_") * -1);
                dsRW.setValue("SrcapNum_", dsRW.getDouble("SrcapNum_") * -1);
                dsRW.setValue("Num_", dsRW.getDouble("Num_") * -1);
            }
            this.dataOut().appendDataSet(dsRW);
        }

        return true;
    }

    /**
     * [详细报表]物料报废明细表
     */
    public boolean getSrcapDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String ordNo = headIn.getString("OrdNo_");

        // Only an empty string is rejected here. Whether a missing OrdNo_ comes back as "" depends
        // on DataRow.getString.
        DataValidateException.stopRun("订单号不允许为空！", "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only lines that actually scrapped something are listed. SrcapAmount is the unit price
        // times the scrapped quantity.
        f.byParam("b.SrcapNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.SrcapNum_ as SrcapAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        // pi的InUP_是 产品的单价
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");

        f.setOrderText("order by h.TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        // When unit prices are hidden for this user, both the price and the derived amount are
        // zeroed after the query. The SQL still computes them.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
                this.dataOut().setValue("SrcapAmount", 0);
            }
        }
        return true;
    }

    /***
     * [详细报表]返工明细表
     */
    public boolean getReworkDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String ordNo = headIn.getString("OrdNo_");

        DataValidateException.stopRun("订单号不允许为空！", "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only lines with a nonzero ReworkNum_ are listed. ReworkAmount is the unit price times
        // the rework quantity.
        f.byParam("b.ReworkNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.ReworkNum_ as ReworkAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        // pi的InUP_是 产品的单价
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");

        f.setOrderText("order by h.TBDate_");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
                this.dataOut().setValue("ReworkAmount", 0);
            }
        }
        return true;
    }

    /***
     * [详细报表]物料报废汇总表
     */
    public boolean getSrcapDetailAll() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f1.byField("b.Final_", true);
        if (headIn.hasValue("ManageNo_")) {
            // When a manage number is given, only finalised MK order headers are searched.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("TBNo_")) {
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("OutDate_From")) {
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("CusCode_")) {
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // If the search text breaks into several items it is treated as a list of part codes.
            // Otherwise it becomes a fuzzy match over the descriptive columns.
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_",
                        "h.ManageNo_"}, headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // A status above -2 is matched exactly. -2 or lower means "any status above -1".
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }

        if (headIn.hasValue("MKFinish_")) {
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }

        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            f1.byField("ob.ProcCode_", headIn.getString("ProcCode_"));
        }

        f1.add("select ob.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*ob.SrcapNum_ as SrcapAmount");
        f1.add("from %s b", "OrdB");
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        if (headIn.hasValue("ProcCode_")) {
            // With a process filter, the day lines are joined on output instead of scrap. The loop
            // then sets SrcapAmount to OutNum_×InUP_, so the amount column holds output value in
            // that case.
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.OutNum_<>0 and ob.Final_=1", "ProDayB");
        } else {
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.SrcapNum_<>0 and ob.Final_=1", "ProDayB");
        }

        f1.add("inner join %s bp on bp.CorpNo_=ob.CorpNo_ and bp.Code_=ob.ProcCode_", "BOMProcess");

        f1.setOrderText("order by ob.TBNo_,ob.It_");
        f1.openReadonly();
        this.dataOut().appendDataSet(f1.dataSet());

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        while (dataOut().fetch()) {
            if (headIn.hasValue("ProcCode_")) {
                this.dataOut().setValue("SrcapAmount", dataOut().getDouble("OutNum_") * dataOut().getDouble("InUP_"));
            }
            // The rate is a percentage rounded to one decimal. For example, 3 scrapped out of 40
            // gives 7.5. Rows with Num_=0 get no rate.
            if (dataOut().getDouble("Num_") != 0) {
                dataOut().setValue("SrcapRate_", Utils.roundTo(dataOut().getDouble("SrcapNum_") / dataOut().getDouble("Num_") * 100, -1));
            }
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
                this.dataOut().setValue("SrcapAmount", 0);
            }
        }
        return true;
    }

    /**
     * [详细报表]单据部门库存表
     */
    public boolean getDeptStockDetail() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.Final_", true);
        if (headIn.hasValue("DeptCode_")) {
            String deptCode = headIn.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''");
            // Lines count for the department either as sender (DeptCode_) or as receiver
            // (TakeDept_).
            f.byParam(String.format("h.DeptCode_='%s' or h.TakeDept_='%s' ", deptCode, deptCode));
        }

        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("ProcCode_"))
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TB_");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_", "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName", deptName);

            // Requires DeptCode_ in the header; without it this comparison throws or matches
            // nothing. As sender, Num_ is shown as output. As receiver, the line's OutNum_ becomes
            // input. Other rows are zeroed.
            if (headIn.getString("DeptCode_").equals(this.dataOut().getString("DeptCode_"))) {
                this.dataOut().setValue("OutNum_", this.dataOut().getDouble("Num_"));
                this.dataOut().setValue("InNum_", 0);
            } else if (headIn.getString("DeptCode_").equals(this.dataOut().getString("TakeDept_"))) {
                this.dataOut().setValue("InNum_", this.dataOut().getDouble("OutNum_"));
                this.dataOut().setValue("OutNum_", 0);
            } else {
                this.dataOut().setValue("OutNum_", 0);
                this.dataOut().setValue("InNum_", 0);
            }
        }

        // 成品入库的数量单独处理
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TB_,b.TBNo_,b.It_,b.ProductCode_ as PartCode_,b.MakeNum_ as InNum_,b.Remark_,");
        cdsTmp.add("pi.Desc_,pi.Spec_,pi.Unit_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2H");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.ProductCode_", "PartInfo");
        // This query reads PartCode_, DateFrom_/DateTo_ and DeptCode_ without hasValue checks, so
        // all of them are expected in the request.
        cdsTmp.add("where b.CorpNo_='%s' and b.ProductCode_='%s' and b.Final_=1", this.getCorpNo(),
                headIn.getString("PartCode_").replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.add("and h.TBDate_ between '%s' and '%s'", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        // Only BA and AM finished-goods receipts for the department are added, as input quantity.
        cdsTmp.add("and h.TB_ in ('%s','%s') and h.DeptCode_='%s'", TBType.BA.name(), TBType.AM.name(),
                headIn.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''"));
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // The appended rows have no process, output or scrap, so those columns are set
            // explicitly to keep the merged rows consistent.
            this.dataOut().append();
            this.dataOut().copyRecord(cdsTmp.current());
            this.dataOut().setValue("ProcName_", "");
            this.dataOut().setValue("OutNum_", 0);
            this.dataOut().setValue("SrcapNum_", 0);
        }
        return true;
    }

    // 按生产日报单号导出明细
    public boolean getExportDetail() throws DataValidateException {
        // Every dataIn row must carry a TBNo_; an empty input stops the call here, so the range
        // filter below never gets an empty list.
        DataValidateException.stopRun("单号不允许为空！", dataIn().eof());
        BuildQuery query = new BuildQuery(this);
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        query.byField("b.CorpNo_", this.getCorpNo());
        // All requested report numbers go into one range filter, so a single query returns the
        // detail lines of every report.
        query.byRange("b.TBNo_", tbNos.toArray(new String[tbNos.size()]));
        query.add("select b.*,oh.ManageNo_,ph.TBDate_,ph.DeptCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Volume_,pi.Class1_,");
        query.add("pi.Class2_,pi.Class3_,oh.CusCode_,ph.Remark_ as headRemark");
        query.add("from %s b", "ProDayB");
        query.add("inner join %s ph on b.CorpNo_=ph.CorpNo_ and ph.TBNo_=b.TBNo_", "ProDayH");
        query.add("inner join %s oh on oh.CorpNo_=b.CorpNo_ and oh.TBNo_=b.OrdNo_", "OrdH");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.open();
        dataOut().appendDataSet(query.dataSet());
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        MakeInfo mi = new MakeInfo(this);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The detail rows are opened before the loops below, so these caches and helpers are
        // shared across all rows instead of being rebuilt per row.
        dataOut().first();
        while (dataOut().fetch()) {
            String tbNo = dataOut().getString("OrdNo_");
            String procCode = dataOut().getString("ProcCode_");
            int it = dataOut().getInt("OrdIt_");
            // OrdNo_ and OrdIt_ on the detail line identify the order line; make and finish
            // quantities are looked up per order line and process.
            dataOut().setValue("MakeNum", mi.getMakeNum(tbNo, it));
            dataOut().setValue("FinishNum", finishNum.getOPFinishNum(this, tbNo, it, procCode));
            // 工序名称
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut().setValue("ProcName_", procName);
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            // 主管名称
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
            dataOut().setValue("WatchStaffName_", watchDeptName);
            // 技术员名称
            String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
            dataOut().setValue("TechnicianName_", techDeptName);
            // 客戶简称
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_"));
            dataOut().setValue("CusName_", cusName);
        }
        return true;
    }

    // 工序派工单打印数据
    public boolean getPrintData() throws ServiceExecuteException, DataQueryException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        String procCode = headIn.getString("ProcCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ordNo),
                escapeSql(ordIt));
        ds.open();
        if (ds.eof())
            throw new DataQueryException(String.format("订单 %s 订序 %s 记录不存在！", ordNo, ordIt));
        // 工序名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        dataOut().head().setValue("ProcName_", procName);
        dataOut().head().setValue("TBNo_", ordNo);
        dataOut().head().setValue("It_", ordIt);
        dataOut().head().setValue("PartCode_", ds.getString("PartCode_"));
        // Drops the last three characters of the current time text before printing it.
        dataOut().head().setValue("PrintTime_", new Datetime().toString().substring(0, new Datetime().toString().length() - 3));
        dataOut().head().setValue("PrintUser", UserList.getName(this.getUserCode()));
        dataOut().head().setValue("FootRemark_", "注：\r\n1、此单作为生产派工单交财务核算工人工资依据，各工序须严格按表格实际填写清楚，并有相关人员交接签字生效\r\n2、若本工序生产完成检验无质量问题，下工序应无条件签字接收转序产品，若交接双方相互推委，影响生产进度, 将按《考核制度》执行考核\r\n\n");

        // Only enabled work steps of the requested process produce print rows; if there are none,
        // the output has no body rows.
        Set<WorkStepEntity> cdsTmp = EntityQuery.findMany(this, WorkStepEntity.class, (SqlWhere where) -> {
            where.eq("ProcCode_", procCode).eq("Disable_", 0);
        });
        for (WorkStepEntity item : cdsTmp) {
            dataOut().append();
            dataOut().setValue("Remark_", ds.getString("Remark_"));
            dataOut().setValue("DescSpec", ds.getString("Desc_"));
            // Spec_ is appended after a comma only when it is not empty, so a part without a spec
            // prints just its description.
            if (!"".equals(ds.getString("Spec_"))) {
                dataOut().setValue("DescSpec", dataOut().getString("DescSpec") + "," + ds.getString("Spec_"));
            }
            // Short step names get extra line breaks so they fill the same print cell height as
            // longer names; head Index 4 uses a slightly shorter padding.
            if (item.getStepName_().length() <= 3) {
                dataOut().setValue("StepName_", "\r\n\r\n\r" + item.getStepName_() + "\n\r\n\r\n\r\n");
                if (headIn.hasValue("Index") && headIn.getInt("Index") == 4)
                    dataOut().setValue("StepName_", "\r\n\r\n" + item.getStepName_() + "\r\n\r\n\r\n");
            } else {
                dataOut().setValue("StepName_", "\r\n\r\n" + item.getStepName_() + "\n\r\n\r\n\r\n");
            }
            dataOut().setValue("MakeNum_", ds.getDouble("MakeNum_"));
            dataOut().setValue("ProcUP", getProcUP(ds.getString("PartCode_"), item.getStepCode_()));
            // Wage is the order line make quantity times the unit price, e.g. 50 × 1.2 = 60.
            dataOut().setValue("Wage", ds.getDouble("MakeNum_") * dataOut().getDouble("ProcUP"));
        }
        dataOut().first();
        // Steps whose unit price is 0 are removed after all rows are built, because ProcUP is only
        // known once each row is filled in.
        while (dataOut().fetch()) {
            // 删掉工序单价为0的行
            if (dataOut().getDouble("ProcUP") == 0)
                dataOut().delete();
        }
        return true;
    }

    // 生产推算分析查询
    public boolean searchMakeListAnalysis() {
        DataRow headIn = dataIn().head();
        BuildQuery headQuery = new BuildQuery(this);
        headQuery.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DateFrom_") && headIn.hasValue("DateTo_")) {
            headQuery.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_").getDate(), headIn.getFastDate("DateTo_").getDate());
        }
        if (headIn.hasValue("TBNo_")) {
            headQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            headQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            headQuery.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        // 只查询已过账的订单
        headQuery.byField("h.Final_", 1);
        // MKFinish_ value 2 is counted as 1, so each order reduces to min/max over 0 and 1: equal
        // values mean all lines share one state, different values mean partly finished.
        headQuery.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.ManageNo_,min(case when b.MKFinish_=2 then 1 else b.MKFinish_ end) as MinFinish,");
        headQuery.add("max(case when b.MKFinish_=2 then 1 else b.MKFinish_ end) as MaxFinish");
        headQuery.add("from %s h", "OrdH");
        headQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        headQuery.setOrderText("group by h.CorpNo_,h.TBNo_,h.TBDate_,h.ManageNo_");
        BuildQuery detailQuery = new BuildQuery(this);
        detailQuery.byField("mb.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            detailQuery.byField("mb.OrdNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            detailQuery.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("OverTake")) {
            if ("1".equals(headIn.getString("OverTake"))) {
                // OverTake 1 keeps lines where more was taken than needed; any other value keeps
                // lines taken within need. Both skip lines whose need is 0.
                detailQuery.byParam("mb.TakeNum_>mb.NeedNum_ and mb.NeedNum_>0");
            } else {
                detailQuery.byParam("mb.TakeNum_<=mb.NeedNum_ and mb.NeedNum_>0");
            }
        }
        detailQuery.add("select mb.OrdNo_,sum(mb.NeedNum_*p.CostUP_) as CostAmount1,sum(mb.TakeNum_*p.CostUP_) as CostAmount2,");
        // OverTake counts the over-taken lines per order; any count above 0 marks the whole order
        // as over-taken.
        detailQuery.add("s.ManageNo_,s.TBDate_,s.MinFinish,s.MaxFinish,sum(case when mb.TakeNum_>mb.NeedNum_ and mb.NeedNum_>0 then 1 else 0 end) as OverTake");
        detailQuery.add("from %s mb inner join (", "MakeListB");
        detailQuery.add(headQuery.getCommandText());
        // The grouped order query is embedded as a subquery with its own filters, so date, manage
        // number and search text limit the material lines through this join.
        detailQuery.add(")s on s.CorpNo_='%s' and s.TBNo_=mb.OrdNo_", this.getCorpNo());
        detailQuery.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        detailQuery.setOrderText("group by mb.OrdNo_");
        detailQuery.openReadonly();
        ReportOptions app = new ReportOptions(this);
        // When unit prices are hidden for this user, every amount is zeroed after the query rather
        // than left out of it.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        dataOut().appendDataSet(detailQuery.dataSet());
        while (dataOut().fetch()) {
            // Unequal min and max means some lines are finished and some are not.
            if (dataOut().getInt("MinFinish") != dataOut().getInt("MaxFinish")) {
                dataOut().setValue("FinishName", "部分完成");
            } else {
                dataOut().setValue("FinishName", dataOut().getInt("MinFinish") == 0 ? "未完成" : "已完成");
            }
            dataOut().setValue("TakeName", dataOut().getInt("OverTake") > 0 ? "已超领" : "未超领");
            if (!showInUP) {
                dataOut().setValue("CostAmount1", 0);
                dataOut().setValue("CostAmount2", 0);
            }
        }
        return true;
    }

    public boolean searchAnalysisDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(ordNo));
        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        // For this one company the query adds order line goods columns and an extra join on OrdB.
        boolean is194005 = "194005".equals(this.getCorpNo());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select mb.PartCode_,p.Desc_,p.Spec_,mb.NeedNum_,mb.TakeNum_,(mb.NeedNum_-mb.TakeNum_) as DiffNum_,");
        ds.add("(mb.NeedNum_*p.CostUP_) as CostAmount_,(mb.TakeNum_*p.CostUP_) as BAAmount_,p.CostUP_,");
        ds.add("((mb.NeedNum_-mb.TakeNum_)*p.CostUP_) as DiffAmount_,mb.OrdIt_");
        // 该帐套额外返回订单商品信息
        if (is194005) {
            ds.add(",ob.Desc_ as PDesc,ob.Spec_ as PSpec,ob.PartCode_ as Code_");
        }
        ds.add("from %s mb", "MakeListB");
        ds.add("inner join %s p on mb.CorpNo_=p.CorpNo_ and mb.PartCode_=p.Code_", "PartInfo");
        if (is194005) {
            ds.add("inner join %s ob on ob.CorpNo_=mb.CorpNo_ and ob.TBNo_=mb.OrdNo_", "OrdB");
        }
        ds.add("where mb.CorpNo_='%s' and mb.OrdNo_='%s'", this.getCorpNo(), escapeSql(ordNo));
        ds.open();

        BatchCache<Partstock> partStock = EntityQuery.findBatch(this, Partstock.class);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current(), new String[0]);
            Optional<Partstock> stock = partStock.get(ds.getString("PartCode_"));
            // A part without a stock record shows stock 0.
            dataOut().setValue("Stock_", stock.isPresent() ? stock.get().getStock_() : 0D);
            if (!showInUP) {
                dataOut().setValue("CostUP_", 0);
                dataOut().setValue("CostAmount_", 0);
                dataOut().setValue("BAAmount_", 0);
                dataOut().setValue("DiffAmount_", 0);
            }
        }
        return true;
    }

    // 领料信息查询
    public boolean takeDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("订单单号不允许为空！", !headIn.hasValue("OrdNo_"));
        DataValidateException.stopRun("料号不允许为空！", !headIn.hasValue("PartCode_"));
        String ordNo = headIn.getString("OrdNo_");
        String partCode = headIn.getString("PartCode_");
        int ordIt = headIn.getInt("OrdIt_");
        BuildQuery query = new BuildQuery(this);
        query.add("select * from %s h", "TranC2H");
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        query.byField("h.CorpNo_", this.getCorpNo());
        // Only posted documents of types BA and AM are counted as taken material.
        query.byParam(String.format("h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name()));
        query.byField("h.Final_", 1);
        query.byField("b.OrdNo_", ordNo);
        query.byField("b.PartCode_", partCode);
        // The order line filter applies only when the option is on and OrdIt_ is not 0; otherwise
        // every line of the order with that part is returned.
        if (EnableMakelistbByIt.isOn(this) && ordIt != 0) {
            query.byField("b.OrdIt_", ordIt);
        }
        query.open();
        dataOut().appendDataSet(query.dataSet());
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    // 生成排产记录
    public boolean createMKByODIt() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("订单单号不允许为空！", "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ManageNo_,h.CusCode_,b.* from %s b", "OrdB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.ToMK_=1", this.getCorpNo(), escapeSql(tbNo));
        ds.open();
        // Only order lines marked ToMK_ = 1 are scheduled; if none are marked, nothing is changed.
        if (ds.eof()) {
            throw new DataQueryException("请先将需要排产的商品排产后再执行此操作！");
        }
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), escapeSql(tbNo));
        dsH.open();
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            // The book month comes from the order date of the first line. All lines share one
            // order head, so they share that date.
            um.setBookMonth(ds.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            ds.first();
            while (ds.fetch()) {
                // Each order line gets its own schedule number, e.g. order OD001 line 3 gives
                // "OD001-3".
                String mkNo = ds.getString("TBNo_") + "-" + ds.getInt("It_");
                // The quantity is negated so the stock book records it as a reduction, e.g.
                // MakeNum_ 100 gives -100, while ODToMKNum_ stores the positive 100.
                double num = -ds.getDouble("MakeNum_");
                // createMK reads the current row before MakeNum_ is cleared below, so it must stay
                // ahead of the edit.
                this.createMK(mkNo, ds.current());
                ds.edit();
                ds.setValue("ToMK_", 2);
                ds.setValue("MakeNum_", 0);
                ds.setValue("MKNos_", mkNo);
                ds.setValue("ODToMKNum_", num * -1);
                ds.post();
                // 更新生产在制量
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(ds.getFastDate("TBDate_"));
                data.setCwCode(ds.getString("CWCode_"));
                data.setPartCode(ds.getString("PartCode_"));
                data.setMakeNum(num);
            }
            // Stock changes are written once after all lines are processed, inside the same
            // transaction as the line updates.
            um.execute();
            // The count runs over the lines just updated. These were selected with ToMK_ = 1 and
            // each one was set to 2, so with this query the head ends at 2.
            CountRecord count = new CountRecord(ds).run(record -> {
                return record.getString("ToMK_");
            });
            dsH.edit();
            // A head status of 0 takes priority over 1, and 1 takes priority over 2.
            if (count.getCount("0") > 0) {
                dsH.setValue("ToMK_", 0);
            } else if (count.getCount("1") > 0) {
                dsH.setValue("ToMK_", 1);
            } else {
                dsH.setValue("ToMK_", 2);
            }
            dsH.post();
            // Line updates, stock book changes and the head status are committed together; an
            // exception before this point leaves none of them saved.
            tx.commit();
        }
        return true;
    }

    // 累加订单明细的打印次数
    public boolean proProcessPrintTimes() throws DataQueryException {
        DataRow headIn = dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        String ordIt = headIn.getString("OrdIt_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), escapeSql(ordNo),
                escapeSql(ordIt));
        ds.open();
        // A missing order line is an error, not a silent no-op.
        if (ds.eof())
            throw new DataQueryException(String.format("订单 %s 订序 %s 记录不存在，更新打印次数失败！", ordNo, ordIt));

        ds.edit();
        // Increases the stored count by one on each call.
        ds.setValue("PrintTimes_", ds.getInt("PrintTimes_") + 1);
        ds.post();

        return true;
    }

    /**
     * Backslashes and single quotes are doubled so the values can be placed inside quoted SQL
     * text; null is returned as null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 复制报工单中指定单序的记录，并插入到该单序之后
     */
    public boolean copyItem() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("报工单号不允许为空", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("单序不允许为空", !headIn.hasValue("It_"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
    
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.add("and It_='%s'", it);
            ds.open();
            DataValidateException.stopRun("记录不存在，无法复制", ds.eof());
    
            // 调整需要复制的那一笔单序的后续笔数单序
            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "ProDayB");
            items.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            items.add("and It_>'%s'", it);
            items.add("order by It_ desc");
            items.open();
    
            // 加序号
            while (items.fetch()) {
                items.edit();
                items.setValue("It_", items.getInt("It_") + 1);
                items.post();
            }
    
            // 将需要复制的那一笔记录进行复制，并将其单序加1放入
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem);
            ds.setValue("It_", it + 1);
            ds.post();
    
            tx.commit();
        }
        return true;
    }

    // 根据报工单生成领料单
    public boolean createBA() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("报工单号不允许为空！", Utils.isEmpty(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // 已存在有效领料单时不允许重复生成
        MysqlQuery dsBA = new MysqlQuery(this);
        dsBA.add("select TBNo_ from %s", "TranC2H");
        dsBA.add("where CorpNo_='%s' and ManageNo_='%s' and TB_='%s' and Status_>-1", getCorpNo(), tbNo,
                TBType.BA.name());
        dsBA.openReadonly();
        DataValidateException.stopRun("此报工单已存在有效的领料单，不允许生成！", !dsBA.eof());

        String deptCode = cdsTranH.getString("DeptCode_");
        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        deptCode = headIn.hasValue("DeptCode_") ? headIn.getString("DeptCode_") : deptCode;
        dataRow.setValue("deptCode", deptCode);
        dataRow.setValue("class1", "");
        dataRow.setValue("toFinal", false);
        dataRow.setValue("tbDate", cdsTranH.getFastDate("TBDate_"));
        String baNo = appendBA(dataRow, cdsTranB);
        dataOut().head().setValue("BANo_", baNo);
        return true;
    }

    // 生成生产单
    private void createMK(String mkNo, DataRow record) throws ServiceException, DataQueryException {
        MysqlQuery dsMK = new MysqlQuery(this);
        dsMK.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", this.getCorpNo(), mkNo);
        dsMK.open();
        if (!dsMK.eof()) {
            throw new DataQueryException(String.format("%s 已存在生产单，不允许重复生成！", mkNo));
        }
        DataSet dataIn = new DataSet();
        createMKH(dataIn, mkNo, record);
        createMKB(dataIn, mkNo, record);
        TradeServices.TAppTranOD_append.execute.callLocal(this, dataIn).isOkElseThrow();
        TradeServices.TAppTranOD_updateStatus1.execute.callLocal(this, DataRow.of("TBNo_", mkNo)).isOkElseThrow();
    }

    // 处理主档数据
    private void createMKH(DataSet dataIn, String mkNo, DataRow record)
            throws CusNotFindException, ServiceExecuteException {
        String whCode = DefaultCWCode.getString(this);

        DataRow head = dataIn.head();
        head.setValue("TBNo_", mkNo);
        head.setValue("TB_", TBType.MK.name());
        head.setValue("ID_", Utils.newGuid());
        head.setValue("WHCode_", whCode);
        head.setValue("PayType_", 1);
        head.setValue("Tax_", 0);
        head.setValue("Status_", 0);
        head.setValue("TBDate_", new FastDate());
        head.setValue("Currency_", "CNY");
        head.setValue("ExRate_", 1);
        head.setValue("Final_", false);
        head.setValue("ManageNo_", record.getString("ManageNo_"));
        head.setValue("CusCode_", record.getString("CusCode_"));
        head.setValue("RecCode_", record.getString("CusCode_"));
        head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());

        // 部门
        DataRow headOut = AdminServices.TAppTBOptions.DeptDefault
                .callLocal(this, DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单")).getHeadOutElseThrow();
        head.setValue("DeptCode_", headOut.getValue("DeptCode_"));
        head.setValue("SalesCode_", getUserCode());

        if (SalesValueByCusInfo.isOn(this)) {
            BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(this, CusInfoEntity.class);
            String code = cus.get(head.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(head.getString("CusCode_"))).getSalesCode_();
            if (!Utils.isEmpty(code)) {
                head.setValue("SalesCode_", code);
            }
        }
    }

    // 处理子表数据
    private void createMKB(DataSet dataIn, String mkNo, DataRow record) {
        final String[] sourceFields = { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_",
                "CWCode_", "CurStock_", "OutDate_", "TBNo_", "It_", "Remark_", "MakeNum_" };
        final String[] targetFields = { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "Rate1_",
                "CWCode_", "CurStock_", "OutDate_", "CusPurNo_", "CusPurIt_", "Remark_", "MakeNum_" };
        dataIn.append();
        dataIn.copyRecord(record, sourceFields, targetFields);
        dataIn.setValue("TBNo_", mkNo);
        dataIn.setValue("SpareNum_", 0);
        dataIn.setValue("Discount_", 1);
        dataIn.setValue("OriAmount_", 0);
        dataIn.setValue("GoodUP_", 0);
        dataIn.setValue("OriUP_", 0);
        dataIn.setValue("InNum_", 0);
        dataIn.setValue("It_", dataIn.recNo());
        dataIn.setValue("Final_", false);
        dataIn.setValue("IsFree_", false);
    }

    // 查找委外加工单价
    private double getProcUP(String partCode, String stepCode) {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(1);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.StepCode_", stepCode);
        f.byField("h.Final_", true);
        f.byField("b.PartCode_", partCode);
        f.byField("b.Disable_", false);
        f.add("select OriUP_ from %s h", "stepdeputeh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.open();
        return f.dataSet().eof() ? 0 : f.dataSet().getDouble("OriUP_");
    }

    protected void validateProcCode(DataSet cdsTranB) throws DataValidateException {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String msg = String.format("序 %d 制程代码不允许为空！", cdsTranB.getInt("It_"));
            DataValidateException.stopRun(msg, cdsTranB.isNull("ProcCode_"));
        }
    }

    // 返回订单对应的已生效领料单的最小日期
    private String getBADate(String ordNo, int ordIt) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select min(h.TBDate_) as TBDate_ from %s b", "TranC2B");
        query.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2H");
        query.add("where h.CorpNo_='%s' and h.TB_='%s'", this.getCorpNo(), TBType.BA.name());
        query.add("and b.OrdNo_='%s' and b.OrdIt_=%d and h.Final_=1", ordNo, ordIt);
        query.openReadonly();
        return query.eof() ? "" : query.getString("TBDate_");
    }

    // 返回该订单报工的累计报废数量
    private double getTSrcapNum(String ordNo, int ordIt) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sum(SrcapNum_) as SrcapNum_ from %s", "ProDayB");
        query.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%s and Final_=1", this.getCorpNo(), ordNo, ordIt);
        query.openReadonly();
        return query.getDouble("SrcapNum_");
    }

    // 清除引用此单据的工件记录的单号与转单标记
    private void updateWorkPiece(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "WorkPiece");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToOP_", 0);
            ds.setValue("OPNo_", "");
            ds.post();
        }
        ds.clear();
        ds.add("select * from %s ", "workpieceb");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToOP_", 0);
            ds.setValue("OPNo_", "");
            ds.post();
        }
    }

    // 更新材料预计领料数
    private void updateMakeLsitB(UpdateManager um, String tbNo, String partCode, String cwCode, double num, int finish)
            throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        if ("".equals(tbNo)) {
            throw new DataValidateException("错误的调用方式：单据编号不允许为空！");
        }
        if ("".equals(partCode)) {
            throw new DataValidateException("错误的调用方式：商品料号不允许为空！");
        }
        // 检查是物料是否存在BOM
        f.byField("a.CorpNo_", this.getCorpNo());
        f.byField("a.PartCode_", partCode);
        f.byParam("b.Final_=1");
        f.add("select b.* from %s a", "BOMB");
        f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        DataSet ds = f.open();
        if (ds.eof()) {
            return;
        }

        EntityMany<Makelistb> makeEntity = EntityMany.open(this, Makelistb.class, tbNo);
        for (Makelistb item : makeEntity) {
            double notFNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
            if (ds.locate("PartCode_", item.getPartCode_()) && notFNum > 0) {
                double needNum = 0;
                if ("224023".equals(this.getCorpNo())) {
                    needNum = finish > 0 ? -1 * notFNum : notFNum;
                } else {
                    // 换算为消耗材料，并考虑耗损率与固定耗损
                    needNum = Utils.roundTo(
                            num * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_"))
                                    + ds.getDouble("FixedLoss_"),
                            -4);
                }
                item.setFinish_(finish);
                item.post();

                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setCwCode(cwCode);
                data.setPartCode(item.getPartCode_());
                data.setPlanNum(needNum);
            }
        }
    }

    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", this.getCorpNo(), tbNo);
        cdsTranB.open();
    }

    // 返回该订单的标准成本
    private double getStdAmount(String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(pi.InUP_*b.Num_) as CostAmount from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("CostAmount");
    }

    // 根据可参考的成本顺序，返回准确的成本单价
    private double getCostUP(String ordNo, int ordIt) {
        double result = 0.0;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.InUP_,pi.CostUP_ from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            result = ds.getDouble("CostUP_");
            if (result == 0) {
                result = ds.getDouble("InUP_");
            }
        }
        return result;
    }

    // 返回订单对应领料单的部门，找不到时返回传入的默认部门
    private String getDept(String ordNo, int ordIt, String def) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.DeptCode_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.add("where h.CorpNo_='%s' and h.TB_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d", this.getCorpNo(),
                TBType.BA.name(), ordNo, ordIt);
        ds.add("and b.Final_=1 and not exists(select h1.TBNo_ from %s h1", "TranC2H");
        ds.add("inner join %s b1 on h1.CorpNo_=b1.CorpNo_ and h1.TBNo_=b1.TBNo_", "TranC2B");
        ds.add("where h1.CorpNo_='%s' and h1.TB_='%s' and b.OrdNo_=b1.OrdNo_ and b.OrdIt_=b1.OrdIt_",
                this.getCorpNo(), TBType.AD.name());
        ds.add("and h.DeptCode_=h1.DeptCode_ and h1.Final_=1)");
        ds.openReadonly();
        return ds.eof() ? def : ds.getString("DeptCode_");
    }

    // 返回该订单的工资金额,根据报工单价和数量进行查询
    private double getLabAmount(String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(OriUP_*Num_),0) as LabAmount from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%d and Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("LabAmount");
    }

    // 返回此订单发生的制程费
    private double getMakeAmount(String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(l2.MakeUP_*b.Num_),0) as MakeAmount from %s b", "OrdB");
        ds.add("inner join %s bb on b.CorpNo_=bb.CorpNo_ and b.PartCode_=bb.PartCode_", "BOMB");
        ds.add("inner join %s l2 on bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_", "BOML2");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d", this.getCorpNo(), ordNo, ordIt);
        ds.add("and b.Final_=1 and bb.Final_=1 and l2.Final_=1");
        ds.open();
        return ds.getDouble("MakeAmount");
    }

    // 返回该订单产生的材料消耗额
    private double getMatAmount(String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(pi.InUP_*b.Num_), 0) as MatAmount from %s b", "TranC2B");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='%s'", "TranC2H",
                TBType.BA.name());
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("MatAmount");
    }

    public interface TAppODToTB_updateStatus0Impl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param query  明细
         */
        void updateStatus0_verifyProdayDetail(IHandle handle, MysqlQuery query) throws Exception;
    }

    /**
     * Reverses an effective report: it checks permission and status, clears the effective flags,
     * takes back stock and completion quantities, then refreshes the derived totals. It returns
     * true or throws.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        List<TAppODToTB_updateStatus0Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppODToTB_updateStatus0Impl.class);
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun("您没有报工单撤销权限，不允许撤销！", !ps.isCancel());
        double amount = 0;
        openTranDetail(cdsTranH, cdsTranB, tbNo);

        // Status 0 means the report has already been cancelled and -1 means it has been voided;
        // only other statuses go on to be cancelled.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(
                    "此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        boolean syncErp = EnableSyncERP.isOn(this);
        // Any request carrying SyncERPToVine skips the ERP lock check, whatever the corp option
        // says.
        if (dataIn().head().exists("SyncERPToVine")) {
            syncErp = false;
        }
        if (syncErp) {
            if (cdsTranH.getBoolean("lock_")) {
                throw new DataValidateException("此报工单对应ERP中完工入库单此已抛转结账单，不允许撤销！");
            }
        }

        // When plugins are registered, they replace the built-in lot-number outbound check instead
        // of running alongside it.
        if (!pluginsList.isEmpty()) {
            for (TAppODToTB_updateStatus0Impl plugin : pluginsList) {
                plugin.updateStatus0_verifyProdayDetail(this, cdsTranH);
            }
        } else {
            if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                MysqlQuery query = new MysqlQuery(this);
                query.add("select sum(l.OutNum_) as OutNum_ from %s pd", "t_proday_detail");
                query.add("left join %s l on l.CorpNo_=pd.CorpNo_ and l.PartCode_=pd.PartCode_ and l.LotNo_=pd.LotNo_", "t_lotno_total");
                query.add("where pd.CorpNo_='%s' and pd.TBNo_='%s'", escapeText(this.getCorpNo()),
                        escapeText(cdsTranH.getString("TBNo_")));
                query.openReadonly();
                // A null sum, meaning no lot rows were found, reads as 0 and does not block the
                // cancel.
                if (!query.eof() && query.getDouble("OutNum_") > 0) {
                    throw new DataQueryException("分箱数据维护，存在已出库扫描的批号明细，不允许撤销！");
                }
            }

        }

        // The head is posted as cancelled before the detail loop runs, so any exception thrown
        // inside the loop leaves the head already changed unless the caller rolls back.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false); // 让报工单处于“未生效”
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        int workType = cdsTranH.getInt("WorkType_");
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        Set<String> opNoList = new HashSet<>();
        // 取消库存
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false); // 让报工单处于“未生效”
            // For work type 2, ToTF_ is cleared on every detail line before the line 131 check
            // reads it, so that check can only reject lines of other work types.
            if (cdsTranH.getInt("WorkType_") == 2) {
                cdsTranB.setValue("ToTF_", false);
            }
            cdsTranB.post();
            // The amount is summed from the detail lines, but the method never reads the total
            // afterwards.
            amount += cdsTranB.getDouble("Amount_");
            // When QR scanning is on, department stock is reversed only in the work-order branch
            // below and only for work type 2; the general reversal here runs only when scanning is
            // off.
            if (!scanQrcode) {
                // 领料数量
                if (!"".equals(cdsTranH.getString("TakeDept_"))) {
                    UpdateDeptStock upTakeDept = Application.getBean(this, UpdateDeptStock.class);
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upTakeDept.setDeptCode(cdsTranH.getString("TakeDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    // Quantities are negated so that the same stock updater that posted the report
                    // takes it back out; for example OutNum_ 5 is passed as -5.
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                    upTakeDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                    upTakeDept.exec();
                }
                // 完成数量
                UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(cdsTranH.getString("DeptCode_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_") * -1);
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                upDept.exec();
            }
            if (!"".equals(cdsTranB.getString("OPNo_"))) {//处理生产单完工数据
                // Production order numbers are gathered into a set, so an order that appears on
                // several lines is reprocessed only once by updateOPProcess.
                opNoList.add(cdsTranB.getString("OPNo_"));
                updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_") * -1);
            }
            //处理工作单完工数据
            if (scanQrcode && !Utils.isEmpty(cdsTranB.getString("WPNo_"))) {
                if (cdsTranB.getBoolean("ToTF_")) {
                    throw new DataValidateException(String.format("序 %s 已接收生成移转单，不允许撤销！", cdsTranB.getInt("It_")));
                }
                String procCode = cdsTranB.getString("ProcCode_");
                String wpNo = cdsTranB.getString("WPNo_");
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select TBNo_ from %s", "TranC2B");
                ds.add("where CorpNo_='%s' and WKNo_='%s' and ProcCode_='%s' and Final_=1", escapeText(getCorpNo()),
                        escapeText(wpNo), escapeText(procCode));
                ds.openReadonly();
                //判断是否需要改为已领料状态
                WPProcDetailEntity.ProcStatusEnum status = ds.eof() ? WPProcDetailEntity.ProcStatusEnum.已派工 : WPProcDetailEntity.ProcStatusEnum.已领料;
                //修改
                EntityOne.open(this, WPProcDetailEntity.class, new String[]{wpNo, procCode})
                        .update(item -> {
                            item.setStatus_(status);
                            // OutNum_ is read inside the lambda, so the detail cursor must still
                            // be on the current line when update runs.
                            item.setOPNum_(item.getOPNum_() - cdsTranB.getDouble("OutNum_"));
                        });

                if (cdsTranH.getInt("WorkType_") == 2) {
                    UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                    upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                    upProc.setPartCode(cdsTranB.getString("PartCode_"));
                    upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                    upProc.setOutNum(cdsTranB.getDouble("OutNum_") * -1);
                    upProc.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                    upProc.update();

                    UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                    upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    // Only the first 12 characters of the head's department code are used for the
                    // department stock reversal here, while the process stock above uses the full
                    // code; a code shorter than 12 characters throws here.
                    upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
                    upDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upDept.setOutNum(cdsTranB.getDouble("Num_") * -1);
                    upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                    upDept.exec();
                }
            }
        }
        updateOPProcess(opNoList);

        // These two department codes are handled the same way, and both only for this customer.
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011024".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011019".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        if (workType == 2) {
            if ("224023".equals(getCorpNo())) {
                TAppTranAL.DeleteAL(this, tbNo);
            }
            TAppTranAD.DeleteAD(this, tbNo);
        }
        // The flushes run after every detail line has been changed, so the totals they produce
        // reflect the whole cancellation.
        Application.getBean(OPFinishNum.class).flush(this);//生产单完工
        Application.getBean(ProcDeputeWithNum.class).flush(this);//工作单完工
        Application.getBean(ProcDayWithOrder.class).flush(this);//日生产完成量
        String tempStr = String.format("%s 撤消了已生效的报工单 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    public interface TAppODToTB_updateStatus1Impl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param tbNo  检查需要生效的业务单号
         */
        void updateStatus1_verifyProdayDetail(IHandle handle, String tbNo) throws Exception;

        void updateStatus1_afterPost(IHandle session, String tbNo);
    }

    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun("您没有报工单生效权限，不允许生效单据！", !ps.isFinish());
        List<TAppODToTB_updateStatus1Impl> pluginsList = PluginsFactory.getPluginsList(this, TAppODToTB_updateStatus1Impl.class);
        double amount = 0.0;
        // 打开单据
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复生效单据！");
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        // 扫码起始化相关信息
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        if (scanQrcode) {
            // 检查报工部门与转至部门是否正确
            if ("224023".equals(getCorpNo()) || "231185".equals(getCorpNo())) {
                if (cdsTranH.getString("DeptCode_").length() != 16
                        && cdsTranH.getString("DeptCode_").length() != 20)
                    throw new DataValidateException("报工部门必须为三级部门或者四级部门！");
                if (!Utils.isEmpty(cdsTranH.getString("TakeDept_"))
                        && cdsTranH.getString("TakeDept_").length() != 16
                        && cdsTranH.getString("TakeDept_").length() != 20)
                    throw new DataValidateException("转至部门必须为三级部门或者四级部门！");
            } else {
                if (cdsTranH.getString("DeptCode_").length() != 16)
                    throw new DataValidateException("报工部门必须为三级部门！");
                if (!Utils.isEmpty(cdsTranH.getString("TakeDept_"))
                        && cdsTranH.getString("TakeDept_").length() != 16)
                    throw new DataValidateException("转至部门必须为三级部门！");
            }
        }
        // 工作流检查
        if ("2".equals(cdsTranH.getString("WorkType_"))) {
            // 判断是否开启工作流
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OP.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                MakeInfo mi = new MakeInfo(this);
                OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
                MysqlQuery cdsPartInfo = new MysqlQuery(this);
                while (cdsTranB.fetch()) {
                    cdsPartInfo.clear();
                    cdsPartInfo.add("select Code_,OverScale_ from %s", "PartInfo");
                    cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), cdsTranB.getString("PartCode_"));
                    cdsPartInfo.openReadonly();
                    double makeNum = mi.getMakeNum(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    BigDecimal mDecimal = new BigDecimal(makeNum);
                    double opFinishNum = finishNum.getOPFinishNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"), cdsTranB.getString("ProcCode_"));
                    BigDecimal opDecimal = new BigDecimal(opFinishNum);
                    //根据超量标准判断是否超过
                    if (opDecimal.compareTo(mDecimal.add(mDecimal.multiply(cdsPartInfo.getBigDecimal("OverScale_")))) > 0) {
                        String flowClass = WorkflowConfig.getFlowClass(this, TBType.OP);
                        WorkflowImpl obj = Application.getBean(this, flowClass);
                        if (!obj.check(cdsTranH.current())) {
                            //通知前端调用工作流程
                            cdsTranH.edit();
                            cdsTranH.setValue("Status_", 2);                    //工作中状态
                            cdsTranH.setValue("UpdateDate_", new Datetime());
                            cdsTranH.setValue("UpdateUser_", getUserCode());
                            cdsTranH.post();
                            dataOut().head().setValue("WorkFlow_", true);
                            return true;
                        }
                    }
                }
            }
        }
        // 扩展插件或者对其它单据进行某些检查
        if (!pluginsList.isEmpty()) {
            for (TAppODToTB_updateStatus1Impl plugin : pluginsList) {
                plugin.updateStatus1_verifyProdayDetail(this, tbNo);
            }
        } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
            checkReject(this, tbNo);
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select OrdNo_,OrdIt_,sum(OutNum_) as OutNum_ from %s", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.add("group by OrdNo_,OrdIt_");
            ds.openReadonly();
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();
            while (ds1.fetch()) {
                if (ds.locate("OrdNo_;OrdIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))) {
                    double outNum = ds.getDouble("OutNum_");
                    if (outNum != ds1.getDouble("Num_"))
                        throw new DataValidateException(String.format("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！", ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                }
            }
        }
        if (StdCommon.CUSTOMER_HengWang(this)) {
            if (cdsTranH.getString("AppUser_").equals(getUserCode()))
                throw new DataValidateException("不允许生效自己登记的报工单！");
        }
        DataValidateException.stopRun("部门代码层次太深，最多只允许6层", cdsTranH.getString("DeptCode_").length() > 30);
        validateProcCode(cdsTranB);
        int workType = cdsTranH.getInt("WorkType_");
        if (workType == 2) {
            if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                checkOrdMKFinish(cdsTranB);
            }
        }
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);    //已确认状态
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0); //未同步
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmPartBarcode");
        //update detail
        Set<String> ordNoList = new HashSet<>();
        Set<String> partList = new HashSet<>();
        Set<String> opNoList = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            // 将报工数量加上报废数量
            cdsTranB.setValue("Num_", cdsTranB.getDouble("OutNum_") + cdsTranB.getDouble("SrcapNum_"));
            cdsTranB.setValue("Amount_", cdsTranB.getDouble("OutNum_") * cdsTranB.getDouble("OriUP_"));
            if (workType == 2) {
                cdsTranB.setValue("ToTF_", true);
            }
            cdsTranB.post();

            ordNoList.add(cdsTranB.getString("OrdNo_"));
            partList.add(cdsTranB.getString("PartCode_"));

            if (isOrderMenu) {
                checkScanBarcode(tbNo, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), cdsTranB.getString("ProcCode_"), cdsTranB.getDouble("OutNum_"));
            }

            // 统计单据金额
            amount += cdsTranB.getDouble("Amount_");

            // 增加部门或者业务组的发料量
            if (!scanQrcode) {
                if (!"".equals(cdsTranH.getString("TakeDept_"))) {
                    UpdateDeptStock upTakeDept = Application.getBean(this, UpdateDeptStock.class);
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upTakeDept.setDeptCode(cdsTranH.getString("TakeDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_"));
                    upTakeDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                    upTakeDept.exec();
                }

                UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(cdsTranH.getString("DeptCode_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_"));
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                upDept.exec();
            }
            if (!"".equals(cdsTranB.getString("OPNo_"))) {
                opNoList.add(cdsTranB.getString("OPNo_"));
                //增加外订的发料量计算
                updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_"));
            }
            //更新制令作业单的状态 
            if (scanQrcode && !Utils.isEmpty(cdsTranB.getString("WPNo_"))) {
                String wpNo = cdsTranB.getString("WPNo_");
                String procCode = cdsTranB.getString("ProcCode_");
                WPProcDetailEntity.ProcStatusEnum procStatus = WPProcDetailEntity.ProcStatusEnum.已报工;
                // check来料报工
                if (workType == 2) {
                    UpdateProcStock upProc = Application.getBean(this, UpdateProcStock.class);
                    upProc.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upProc.setDetpCode(cdsTranH.getString("DeptCode_"));
                    upProc.setPartCode(cdsTranB.getString("PartCode_"));
                    upProc.setProcCode(cdsTranB.getString("ProcCode_"));
                    upProc.setOutNum(cdsTranB.getDouble("OutNum_"));
                    upProc.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                    upProc.update();

                    UpdateDeptStock upDept = Application.getBean(this, UpdateDeptStock.class);
                    upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upDept.setDeptCode(cdsTranH.getString("DeptCode_").substring(0, 12));
                    upDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upDept.setOutNum(cdsTranB.getDouble("Num_"));
                    upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                    upDept.exec();
                    procStatus = WPProcDetailEntity.ProcStatusEnum.已完成;
                }
                // 变更制令作业单的状态 
                WPProcDetailEntity.ProcStatusEnum status = procStatus;
                EntityOne.open(this, WPProcDetailEntity.class, new String[]{wpNo, procCode})
                        .update(item -> {
                            item.setStatus_(status);
                            item.setOPNum_(item.getOPNum_() + cdsTranB.getDouble("OutNum_"));
                        });
            }
        }
        updateStatusBA(cdsTranB, partList, ordNoList);
        // 更新外订状态
        updateOPProcess(opNoList);

        cdsTranH.edit();
        cdsTranH.setValue("TAmount_", amount);
        cdsTranH.post();
        // 产生生产入库单
        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        dataRow.setValue("deptCode", cdsTranH.getString("DeptCode_"));
        dataRow.setValue("toFinal", true);
        if (StdCommon.CUSTOMER_HengWang(this)) {
            if ("100500011024".equals(cdsTranH.getString("DeptCode_"))) {
                dataRow.setValue("class1", "配节类");
                appendBA(dataRow, cdsTranB);
            }
            if ("100500011019".equals(cdsTranH.getString("DeptCode_"))) {
                dataRow.setValue("class1", "");
                appendBA(dataRow, cdsTranB);
            }
        }
        if (workType == 2) {
            if (CorpConfig.effectOPValidateBA(this)) {
                validateBA(cdsTranB);
            }
            // 生成AD单据
            String adNo = TAppTranAD.AppendTranAD(this, cdsTranH, cdsTranB);
            // 外协后，生成领料单据
            if ("224023".equals(getCorpNo())) {
                TAppTranAL.AppendTranAL(this, cdsTranH, adNo);
            }
        }
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format("%s 确认了草稿状态的报工单 %s", this.getSession().getUserName(), tbNo);
        // 记录操作日志
        HistoryLevel.Year1.append(this, tempStr);
        pluginsList.forEach(plugin -> plugin.updateStatus1_afterPost(this, tbNo));
        return true;
    }

    private void checkReject(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select * from %s", "t_proday_detail");
        mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        mq.open();
        mq.first();
        while (mq.fetch()) {
            if ((mq.getInt("Reject_") == 2 || mq.getInt("Reject_") == 3) && Utils.isEmpty(mq.getString("Cause_")))
                throw new DataValidateException("分箱数据维护B等和C等异常原因不能为空");
        }
    }

    private void checkScanBarcode(String tbNo, String ordNo, String ordIt, String procCode, double num) throws DataValidateException {
        if ("".equals(ordNo))
            return;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s and ProcCode_='%s' and OPNo_='%s'", getCorpNo(), ordNo, ordIt, procCode, tbNo);
        ds.openReadonly();
        if (ds.eof())
            //如果没有扫码数据则不抛出异常
            return;
        double size = ds.size();
        if (size != num)
            throw new DataValidateException(String.format("订单 %s 序 %s 制程 %s 已扫描数量 %s，报工数量 %s，二者不一致，不允许生效！", ordNo, ordIt, procCode, size, num));
    }

    private void checkOrdMKFinish(MysqlQuery cdsTranB) throws DataException {
        StringBuilder build = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            ds.clear();
            ds.add("select MKFinish_ from %s", "OrdB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
            ds.openReadonly();
            if (ds.eof())
                throw new DataQueryException(String.format("订单 %s-%s 不存在", ordNo, ordIt));
            if (ds.getInt("MKFinish_") != 0) {
                build.append(cdsTranB.getString("It_")).append("，");
            }
        }
        if (!Utils.isEmpty(build.toString()))
            throw new DataValidateException(String.format("序 %s 对应产品已完成或已结案，不允许再报工入库！", build.toString()));
    }

    // 添加生产入库单
    private String appendBA(DataRow dataRow, MysqlQuery cdsTranB) throws ServiceException, DataException {

        String tbNo = dataRow.getString("tbNo");
        String deptCode = dataRow.getString("deptCode");
        String class1 = dataRow.getString("class1");
        boolean toFinal = dataRow.getBoolean("toFinal");

        CreateBAByOP obj = new CreateBAByOP();
        obj.init(this);
        obj.setOpNo(tbNo);
        obj.setDeptCode(deptCode);
        obj.setClass1(class1);
        obj.setDsOP(cdsTranB);
        obj.setToFinal(toFinal);
        obj.setProcCode(dataIn().head().getString("ProcCode_"));

        if ("224023".equals(getCorpNo())) {
            obj.setTbDate(dataRow.getFastDate("tbDate"));
            obj.createBA_224023();
        } else {
            obj.createBA();
        }
        return obj.getBaNo();
    }

    // 冲销已生效的生产入库单
    private void deleteBA(String tbNo) throws ServiceException, DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        ds.add("where CorpNo_='%s' and TB_='BA' and ManageNo_='%s' and Final_=1", getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            String baNo = ds.getString("TBNo_");
            TAppTranBA.cancelTranBA(this, baNo);
        }
    }

    private void updateOPProcess(Set<String> opNoList) {
        if (opNoList.size() == 0) {
            return;
        }
        for (String opNo : opNoList) {
            int process = getProcess(opNo);
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set Process_=%d where CorpNo_='%s' and TBNo_='%s' and Process_<>%d",
                    "ProDayH", process, this.getCorpNo(), opNo, process);
            bs.exec();
        }
    }

    private int getProcess(String opNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Count_,");
        ds.add("sum(OutNum_) as Num_,");
        ds.add("sum(case Finish_ when false then 0 else 1 end) as Total_,");
        ds.add("sum(QCRetNum_) as OutNum_");
        ds.add("from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", this.getCorpNo(), opNo);
        ds.open();
        int result = 0;
        if (ds.getInt("Count_") > 0) {
            if (ds.getInt("Total_") == ds.getInt("Count_") || ds.getDouble("Num_") == ds.getDouble("OutNum_"))
                result = 2;
            else if (ds.getDouble("OutNum_") > 0)
                result = 1;
        } else
            result = 2;
        return result;
    }

    private void updateOPNo(String opNo, int opIt, double outNum) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), opNo, opIt);
        ds.open();
        if (ds.eof())
            return;
        double num = ds.getDouble("QCRetNum_");
        if ((outNum + num) > ds.getDouble("OutNum_")) {
            throw new DataValidateException(String.format("商品 %s 本次报工数量不允许大于转出数量", ds.getString("PartCode_")));
        }
        ds.edit();
        ds.setValue("QCRetNum_", num + outNum);
        ds.setValue("Finish_", ds.getDouble("QCRetNum_") >= ds.getDouble("OutNum_"));
        ds.post();
    }

    /**
     * 校验订单的制程BOM表是否存在以及是否已领料
     */
    private void validateBA(MysqlQuery cdsTranB) throws DataValidateException, ServiceExecuteException {
        OPFinishNum opFinishNum = Application.getBean(OPFinishNum.class);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            if ("".equals(ordNo)) {
                continue;
            }
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = cdsTranB.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

            // 查找订单成品商品以及客订号
            double finishNum = opFinishNum.getOPFinishNum(this, ordNo, ordIt, procCode);
            MysqlQuery dsMK = new MysqlQuery(this);
            dsMK.add("select b.PartCode_,h.CusCode_ from %s b", "OrdB");
            dsMK.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            dsMK.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s' and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
            dsMK.open();
            if (dsMK.eof()) {
                continue;
            }
            // 先判断BOM表是否存在
            DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this,
                    DataRow.of("product", dsMK.getString("PartCode_"),
                            "makeNum", finishNum,
                            "cusCode", dsMK.getString("CusCode_"))).getDataOutElseThrow();
            if (dsDetail.eof()) {
                continue;
            }
            // 验证选择的制程的工艺路线BOM是否存在，不存在不允许生效
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                }
            }
            dsDetail.first();
            if (dsDetail.eof()) {
                throw new DataValidateException(String.format("订单 %s 序 %s 制程 %s BOM表不存在，不允许生效！", ordNo, ordIt, procName));
            }

            // 判断是否有领料
            MysqlQuery dsBA = new MysqlQuery(this);
            dsBA.add("select b.TBNo_ from %s b", "TranC2B");
            dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            dsBA.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
            dsBA.open();
            if (dsBA.eof()) {
                throw new DataValidateException(String.format("订单 %s 序 %s 还未领料，不允许生效！", ordNo, ordIt));
            }
        }
    }

    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, TBNoNotFindException {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun("您没有报工单作废权限，不允许作废单据！", !ps.isRecycle());

        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");

        // 已生效的单据，不允许作废
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 工作件同步
        if (EnableWorkPieceToOP.isOn(this)) {
            updateWorkPiece(tbNo);
        }

        // 删除TranBarCode单据
        if (CusMenus.isOrderMenu(this, "FrmPartBarcode")) {
            deleteTranBarcode(tbNo);
        }
        // 指定帐套删除辅助报工数据
        if ("224023".equals(this.getCorpNo())) {
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'",
                    "t_proday_detail", this.getCorpNo(), tbNo);
            bs.exec();
        }

        // 刷新《订单制程完成量》等缓存
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format("%s 作废了草稿状态的报工单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    private void deleteTranBarcode(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    private void updateStatusBA(MysqlQuery cdsTranB, Set<String> partList, Set<String> ordNoList) throws DataValidateException {
        if (partList.size() == 0 || ordNoList.size() == 0) {
            return;
        }
        // 指定帐套校验订单是否已领料
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byRange("OrdNo_", ordNoList.toArray(new String[0]));
            f2.byField("Finish_", 0);
            f2.add("select OrdNo_ from %s", "MakeListB");
            MysqlQuery ds2 = f2.openReadonly();
            StringBuilder str = new StringBuilder();
            while (ds2.fetch()) {
                str.append(ds2.getString("OrdNo_")).append("，");
            }
            if (!Utils.isEmpty(str.toString())) {
                throw new DataValidateException("订单" + str.toString() + "还未领料！");
            }
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("bb.CorpNo_", this.getCorpNo());
        f1.byField("bb.Final_", true);    //  被订单的半成品BOM表是否生效
        f1.byRange("bb.PartCode_", partList.toArray(new String[0]));    //  半成品零件代码过滤范围
        f1.add("select bb.PartCode_,group_concat(bl.PartCode_) as PartList from %s bb", "BOMB");
        f1.add("inner join %s bl on bl.CorpNo_=bb.CorpNo_ and bb.TBNo_=bl.TBNo_", "BOML1");
        f1.setOrderText("group by bb.PartCode_");
        MysqlQuery ds1 = f1.openReadonly();

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byRange("OrdNo_", ordNoList.toArray(new String[0]));    //  被订单单号过滤范围
        f2.add("select * from %s", "MakeListB");
        MysqlQuery ds2 = f2.openReadonly();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // BA备案 : 如果备案的是最基层也就是用到的是原材料，那就只要领料就可以生效
            //       如果备案的是半成品，那只有被领了后才能生效
            if (ds1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                String[] items = ds1.getString("PartList").split(",");
                for (String partCode : items) {
                    if (ds2.locate("PartCode_", partCode)) {
                        if (ds2.getDouble("TakeNum_") > 0) {
                            cdsTranB.edit();
                            cdsTranB.setValue("ToBA_", 1);
                            cdsTranB.post();
                            break;
                        }
                    }
                }
            }
        }
    }

    private boolean getWHCodeDisable(String whCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("CWCode_", whCode);
        f.add("select Disable_ from %s", "stockcwlist");
        MysqlQuery ds = f.open();
        if (!ds.eof())
            return ds.getBoolean("Disable_");
        return false;
    }

    /**
     * 设置表身序号
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        if ("164003".equals(this.getCorpNo())) {
            cdsTranB.setSort(new String[]{"Desc_", "Spec_"});
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
        }
    }

    /**
     * 获取报工单据的打印数据
     *
     * @return 回传数据
     * @throws DataException               数据异常
     * @throws ServiceExecuteException     服务执行异常
     */
    public boolean getProcTaskData() throws DataException, ServiceExecuteException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入单号为空，无法获取打印数据！", dataIn.eof());
        DataSet dataOut = this.dataOut();
        dataOut.head().setValue("UserName_", UserList.getName(getUserCode()));
        while (dataIn.fetch()){
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");
            BuildQuery f = new BuildQuery(this);
            f.byField("b.CorpNo_", this.getCorpNo());
            f.byField("b.TBNo_", tbNo);
            f.byField("b.It_", it);
            f.add("select h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,p.PartType_,b.Remark_,p.EnDesc_,");
            f.add("p.Class1_,p.Class2_,p.Class3_");
            f.add("from %s b", "OrdB");
            f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            MysqlQuery ds = f.openReadonly();
            if (ds.eof()) {
                throw new DataQueryException(String.format("订单%s-%s不存在！", tbNo, it));
            }
            String partCode = ds.getString("PartCode_");
            if (!dataOut.locate("PartCode_", partCode)) {
                dataOut.append();
                dataOut.copyRecord(ds.current(), new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "PartType_", "Remark_", "EnDesc_"});
                dataOut.setValue("TBDate_", ds.getFastDate("TBDate_").format("MM-dd"));
                dataOut.setValue("MakeNum_", ds.getDouble("MakeNum_"));
                dataOut.setValue("InNum_", ds.getDouble("InNum_"));
                dataOut.setValue("ZeroShowNull",true);
                //使用材料以及色粉色号
                setBomL1(dataOut, ds, partCode);
            } else {
                dataOut.setValue("MakeNum_", dataOut.getDouble("MakeNum_") + ds.getDouble("MakeNum_"));
                dataOut.setValue("InNum_", dataOut.getDouble("InNum_") + ds.getDouble("InNum_"));
            }
        }
        dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("RecNo",dataOut.recNo());

        }
        return true;
    }

    /**
     * 增加使用材料以及色粉色号
     */
    private void setBomL1(DataSet dataOut, MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add("select p.Class2_,p.Desc_,p.Spec_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), partCode);
        ds.add("and p.Class1_='原材料类' and p.Class2_ in('原料','色粉')");
        ds.openReadonly();
        StringBuffer tempSpec = new StringBuffer();
        while (ds.fetch()) {
            if ("色粉".equals(ds.getString("Class2_"))) {
                tempSpec.append(ds.getString("Spec_") + ",");
            } else {
                dataOut.setValue("UseMaterial", ds.getString("Desc_"));
            }
        }
        if (tempSpec.length() > 0) {
            tempSpec.deleteCharAt(tempSpec.length() - 1);
            dataOut.setValue("TonerNo", String.valueOf(tempSpec));
        }
    }

    // 查询订单跟踪表
    public boolean searchODTrack() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.TB_", TBType.OD.name());
        if (headIn.hasValue("OutDate_From")) {
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_" }, searchText);
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        f.byField("b.Final_", true);
        f.byField("h.Final_", true);
        f.byParam("b.MakeNum_<>0");
        f.add("select h.TBNo_,b.It_,h.CusCode_,h.ManageNo_,b.PartCode_,h.OutDate_,h.CusCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,");
        f.add("(b.MakeNum_-b.InNum_) as NotFNum,h.TBDate_,b.MKFinish_,pi.BomLevel_,h.ToDA_,h.ToWK_,wp.TBDate_ as WPDate");
        f.add("from %s h", "OrdH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s wp on wp.CorpNo_=b.CorpNo_ and wp.OrdNo_=b.TBNo_ and wp.OrdIt_=b.It_", "WorkPlan");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // The rows are read one at a time and written back in place. CusName_ falls back to
        // CusCode_ when no customer short name is cached.
        var dataOut = this.dataOut().appendDataSet(f.dataSet());
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            dataOut.setValue("HasBOM", dataOut.getInt("BomLevel_") > 0);
            // 预计完工
            if (!Utils.isEmpty(dataOut.getString("WPDate"))) {
                // Estimated finish days are MakeNum_/1500 rounded up and added to the work plan
                // date, e.g. 3200 units gives ceil(2.13)=3 days after WPDate. Rows with no work
                // plan get no FinishDate.
                int day = Utils.ceil(dataOut.getDouble("MakeNum_") / 1500);
                dataOut.setValue("FinishDate", dataOut.getFastDate("WPDate").inc(Datetime.DateType.Day, day).getDate());
            }
            // 入库日期
            if (dataOut.getInt("MKFinish_") != 0) {
                dataOut.setValue("InDate", getInDate(cdsTmp, dataOut.getString("TBNo_"), dataOut.getString("It_")));
            }
            // 采购状态
            dataOut.setValue("Pur", getPurStatus(cdsTmp, dataOut.getString("ManageNo_")));
        }

        // 各生产部门对应订单的完工状态
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("h.CorpNo_", this.getCorpNo());
        f2.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.byField("h.TB_", TBType.MK.name());
        if (headIn.hasValue("CusCode_")) {
            f2.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f2.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        f2.byField("b.Final_", true);
        f2.byField("h.Final_", true);
        f2.add("select distinct h.ManageNo_,h.DeptCode_,dt.Name_");
        f2.add("from %s h", "OrdH");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        f2.add("inner join %s dt on dt.CorpNo_=h.CorpNo_ and dt.Code_=h.DeptCode_", "dept");
        f2.openReadonly();
        Set<String> set = new LinkedHashSet<>();
        DataSet ds = f2.dataSet();
        while (ds.fetch()) {
            String manageNo = ds.getString("ManageNo_");
            // Only managing numbers that already appear in the order rows get a department column.
            // locate moves the current row, and the value is written to the first matching row.
            if (dataOut.locate("ManageNo_", manageNo)) {
                String field = ds.getString("DeptCode_");
                String val = getVal(cdsTmp, field, manageNo);
                // The dynamic column name is ManageNo`DeptCode, and the head "set" keeps
                // DeptCode`Name in first-seen order with no duplicates so the caller can build one
                // column per department.
                dataOut.setValue(manageNo + "`" + field, val);
                set.add(field + "`" + ds.getString("Name_"));
            }
        }
        dataOut.head().setValue("set", set);
        return true;
    }

    // 采购状态
    private String getPurStatus(MysqlQuery cdsTmp, String manageNo) {
        // cdsTmp is shared by getPurStatus, getVal and getInDate, so every call clears the
        // previous SQL first. The values read from it must be used before the next helper runs.
        cdsTmp.clear();
        cdsTmp.add("select min(b.Finish_) as Finish_ from %s h", "PurH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s'", getCorpNo(), Utils.safeString(manageNo));
        cdsTmp.add("and h.Final_=1 and b.Final_=1");
        cdsTmp.openReadonly();
        // min(Finish_) is "OK" only when every final purchase line under this managing number is
        // finished. With no matching lines the min is null, which reads as 0 and returns "".
        return cdsTmp.getInt("Finish_") == 0 ? "" : "OK";
    }

    // 指定部门下对应订单的完工状态
    private String getVal(MysqlQuery cdsTmp, String deptCode, String manageNo) {
        cdsTmp.clear();
        cdsTmp.add("select min(b.MKFinish_) as MKFinish_ from %s h", "OrdH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.DeptCode_='%s' and h.TB_='%s' and h.Final_=1", getCorpNo(), Utils.safeString(manageNo), Utils.safeString(deptCode), TBType.MK.name());
        cdsTmp.openReadonly();
        // "OK" means every final MK line of this department and managing number has MKFinish_ not
        // equal to 0. A single unfinished line, or no lines at all, returns "".
        return cdsTmp.getInt("MKFinish_") == 0 ? "" : "OK";
    }

    // 入库日期
    private String getInDate(MysqlQuery cdsTmp, String tbNo, String it) {
        cdsTmp.clear();
        cdsTmp.add("select h.TBDate_ from %s h", "TranC2H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        // Takes the latest AD receipt date for this order line. eof means nothing has been
        // received yet and returns "".
        cdsTmp.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and h.TB_='AD'", getCorpNo(), tbNo, it);
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.setMaximum(1);
        cdsTmp.openReadonly();
        return cdsTmp.eof() ? "" : cdsTmp.getFastDate("TBDate_").getDate();
    }

    // 查询生产计划
    public boolean searchWorkPlan() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        // The department is required because both the plan query and the daily report subquery
        // filter on it.
        DataValidateException.stopRun("请选择生产部门查询！", Utils.isEmpty(deptCode));
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("wp.CorpNo_", this.getCorpNo());
        f1.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f1.byField("wp.DeptCode_", deptCode);
        f1.add("select wp.CorpNo_,pb.OutNum_,pb.SrcapNum_,pb.OverDays_,wp.TBNo_,ph.TBDate_");
        f1.add("from %s wp", "WorkPlan");
        // ProDayB rows link to the work plan through Remark_ holding the WorkPlan TBNo_. Only
        // final rows in the chosen department's daily report are joined.
        f1.add("inner join %s pb on pb.CorpNo_=wp.CorpNo_ and pb.Remark_=wp.TBNo_ and pb.Final_=1", "ProDayB");
        f1.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and pb.TBNo_=ph.TBNo_ and ph.DeptCode_='%s'", "ProDayH", Utils.safeString(deptCode));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("wp.CorpNo_", this.getCorpNo());
        f2.byBetween("wp.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.byField("wp.DeptCode_", deptCode);
        if (headIn.hasValue("ManageNo_")) {
            f2.byLink(new String[] { "oh.ManageNo_" }, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Desc_")) {
            f2.byParam(String.format("ob.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f2.byParam(String.format("ob.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("MKFinish_")) {
            f2.byField("ob.MKFinish_", headIn.getInt("MKFinish_"));

        }

        f2.add("select wp.TBDate_,wp.TBNo_,wp.DeptCode_,oh.ManageNo_,wp.OrdNo_,wp.OrdIt_,ob.PartCode_,ob.Desc_,ob.Spec_,");
        f2.add("wp.Num_,wp.BackNum_,p.DeliveryCycle_,ob.MKFinish_,p.DeliveryCycle_,s.TBDate_ as OPDate,");
        f2.add("ifnull(s.OutNum_,0) as OutNum_,ifnull(s.SrcapNum_,0) as SrcapNum_,ifnull(s.OverDays_,0) as OverDays_");
        f2.add("from %s wp", "WorkPlan");
        f2.add("inner join %s ob on wp.CorpNo_=ob.CorpNo_ and wp.OrdNo_=ob.TBNo_ and wp.OrdIt_=ob.It_", "OrdB");
        f2.add("inner join %s oh on ob.CorpNo_=oh.CorpNo_ and ob.TBNo_=oh.TBNo_", "OrdH");
        f2.add("inner join %s p on p.CorpNo_=ob.CorpNo_ and p.Code_=ob.PartCode_", "PartInfo");
        f2.add("left join (");
        f2.add(f1.getCommandText());
        // The left join keeps plans that have no daily report, and the ifnull calls turn their
        // output, scrap and overdue numbers into 0.
        f2.add(")s on s.CorpNo_='%s' and s.TBNo_=wp.TBNo_", getCorpNo());
        f2.setOrderText("order by wp.TBDate_,wp.TBNo_");
        f2.openReadonly();
        this.dataOut().appendDataSet(f2.dataSet());
        // 按交货周期计算接收日期，期间的星期日顺延
        while (dataOut().fetch()) {
            int produceDay = dataOut().getInt("DeliveryCycle_");
            int sunDayCount = 0;
            // Counts every Sunday from day 1 through day produceDay after TBDate_, e.g. TBDate_ on
            // a Friday with DeliveryCycle_ 3 covers Sat, Sun and Mon, finds one Sunday, and gives
            // ReceiveDate as TBDate_ plus 4. Sundays reached only through the added days are not
            // counted again.
            for (int i = 1; i <= produceDay; i++) {
                String day = getWeekOfDate(dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, i).asBaseDate());
                if ("星期日".equals(day)) {
                    sunDayCount++;
                }
            }
            // Uses the same TBDate_ as the loop, so ReceiveDate moves forward by the whole cycle
            // plus one day for each Sunday counted. A DeliveryCycle_ of 0 or less skips the loop
            // and leaves ReceiveDate equal to TBDate_.
            dataOut().setValue("ReceiveDate", dataOut().getFastDate("TBDate_").inc(Datetime.DateType.Day, sunDayCount + produceDay).getDate());
        }
        return true;
    }

    private String getWeekOfDate(Date date) {
        String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
        // indexes 0 to 6 into weekDays, and index 0 is Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

    // 计件汇总
    public boolean getPieceworkSummary() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        BuildQuery f1 = new BuildQuery(this);

        DataValidateException.stopRun("起始日期不允许为空！", !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun("截止日期不允许为空！", !headIn.hasValue("TBDate_To"));
        // The date range may span at most 365 days, and both ends must be given before this
        // difference is taken.
        DataValidateException.stopRun("时间查询范围不允许超过1年", headIn.getFastDate("TBDate_To").subtract(Datetime.DateType.Day, headIn.getFastDate("TBDate_From")) > 365);

        f1.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.hasValue("ManageNo_")) {
            // When a managing number is given, the search is narrowed to MK documents. Without
            // one, every document type in OrdH is included.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }

        if (headIn.hasValue("TBNo_")) {
            f1.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("OutDate_From")) {
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }

        if (headIn.hasValue("CusCode_")) {
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("SearchText_")) {
            // A list-style search text is matched exactly against part codes. Otherwise, text with
            // spaces becomes a like pattern, with the spaces replaced by %.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                String searchText = headIn.getString("SearchText_");
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_", Utils.replace(Utils.safeString(searchText), " ", "%"));
                    SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_", Utils.replace(Utils.safeString(searchText), " ", "%"));
                    // The clause is passed on without its first character.
                    f1.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    f1.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_" },
                            headIn.getString("SearchText_"));
                }
            }
        }

        if (headIn.hasValue("Desc_")) {
            f1.byParam(String.format("b.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }

        if (headIn.hasValue("Spec_")) {
            f1.byParam(String.format("b.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }

        if (headIn.hasValue("ManageNo")) {
            f1.byLink(new String[] { "h.ManageNo_" }, headIn.getString("ManageNo"));
        }

        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 filters on that exact value, while -2 or below selects every
            // status greater than -1.
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }

        if (headIn.hasValue("MaxRecord_")) {
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        }

        if (headIn.hasValue("MKFinish_")) {
            if (headIn.getInt("MKFinish_") == 3) {
                // MKFinish_ 3 in the request means both 0 and 1.
                f1.byRange("b.MKFinish_", new int[] { 0, 1 });
            } else {
                f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
            }
        }

        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("FinishDate_From")) {
            f1.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"),
                    headIn.getFastDate("FinishDate_To"));
        }

        if (PdmTools.enableUserAccredit(this)) {
            // When user accreditation is enabled, only customers whose ObjType_ begins with an
            // ObjCode_ granted to the current user are returned.
            f1.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        f1.byField("b.Final_", true);
        f1.byField("h.Final_", true);
        f1.byParam("b.MakeNum_<>0");

        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.MakeNum_) as Num_,h.OutDate_,pi.EnDesc_");
        f1.add("from %s h", new Object[]{"OrdH"});
        f1.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", new Object[]{"OrdB"});
        f1.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", new Object[]{"cusinfo"});
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", new Object[]{"PartInfo"});
        // Rows are grouped by part code, so Num_ is the total MakeNum_ per part. The other columns
        // come from whichever row MySQL picks for that part.
        f1.setOrderText("group by b.PartCode_ order by h.OutDate_,h.TBNo_,b.It_");
        f1.openReadonly();
        MysqlQuery cdsTmp = f1.dataSet();
        dataOut.appendDataSet(cdsTmp);

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("b.CorpNo_", getCorpNo());
        f2.byField("b.Final_", 1);
        f2.byField("b.Disable_", false);
        f2.add("select distinct b.PartCode_,b.OriUP_,h.StepCode_");
        f2.add("from %s h", "stepdeputeh");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f2.add("inner join (select max(c.UID_) as UID_ from %s a", "stepdeputeh");
        f2.add("inner join %s c on a.CorpNo_=c.CorpNo_ and a.TBNo_=c.TBNo_", "stepdeputeb");
        // The inner select keeps the highest UID_ for each part and step, so each part/step pair
        // has one unit price: its latest enabled delegation line.
        f2.add("where c.CorpNo_='%s' and c.Final_=1 and c.Disable_=0 group by c.Partcode_,a.StepCode_) s on s.UID_=b.UID_", getCorpNo());
        f2.setOrderText("order by h.TBDate_ desc,b.PartCode_");
        DataSet stepDataSet = f2.openReadonly();
        while (stepDataSet.fetch()) {
            String partCode = stepDataSet.getString("PartCode_");
            if (dataOut.locate("PartCode_", partCode)) {
                // Each step code becomes a column on the part's row, and its value is the unit
                // price.
                dataOut.setValue(stepDataSet.getString("StepCode_"), stepDataSet.getString("OriUP_"));
            }
        }

        DataRow headOut = dataOut.head();
        List<String> list = new ArrayList<>();
        
        BuildQuery f3=new BuildQuery(this);
        f3.byField("CorpNo_",getCorpNo());
        f3.byField("Disable_",false);
        f3.add("select ProcCode_,StepCode_,StepName_,StepWage_,Remark_,Disable_");
        f3.add("from %s","WorkStep");
        f3.setOrderText("order by Remark_");
        DataSet dataSet = f3.openReadonly();

        // first() followed by fetch() is meant to go through all work steps in Remark_ order. Each
        // step is listed as StepCode`StepName in the head "list" to match the step columns above.
        dataSet.first();
        while (dataSet.fetch()) {
            list.add(dataSet.getString("StepCode_") + "`" + dataSet.getString("StepName_"));
        }
        headOut.setValue("list", list);
        return true;
    }

    /**
     * 客户定制的分箱数据查询
     */
    public interface TAppODToTB_searchProdayDetailImpl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param headIn  查询条件
         */
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    /**
     * 根据扫码数据，返回该分箱数据
     */
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("报工单号不允许为空！", "".equals(tbNo));

        Optional<TAppODToTB_searchProdayDetailImpl> cusSearch = PluginsFactory.getPluginsOne(handle,
                TAppODToTB_searchProdayDetailImpl.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        }

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        dsH.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        cdsTmp.open();

        if (cdsTmp.eof() && dsH.getInt("Status_") == -1) {
            return new DataSet().setState(1);
        }

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.PartCode_,b.OrdNo_,b.OrdIt_,b.OutNum_,p.BoxNum_,p.EnDesc_,oh.CusCode_");
        dsB.add("from %s b", "ProDayB");
        dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsB.add("inner join %s oh on b.CorpNo_=oh.CorpNo_ and b.OrdNo_=oh.TBNo_", "OrdH");
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), tbNo);
        dsB.openReadonly();

        String remark = "";
        if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
            DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_")).
                    orElseThrow(() -> new DataQueryException("部门代码不存在！"));
            remark = entity.getRemark_();
            int index = remark.indexOf("~");
            if (index != -1) {
                remark = remark.substring(0, index);
            }
        }

        // 获取同部门下批号的顺序号
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), remark);
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();

        // 生成最大顺序号
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String no = "000";
        String date = new Datetime().format("yyMMdd");

        MongoQuery mongoQuery = new MongoQuery(handle);
        mongoQuery.add("select * from %s where corpNo_='%s'", MongoTable.getCusPart(), handle.getCorpNo());
        mongoQuery.open();

        while (dsB.fetch()) {
            if (!cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("OrdNo_"), dsB.getString("OrdIt_"))) {
                int size = (int) (dsB.getDouble("OutNum_") / dsB.getDouble("BoxNum_"));
                double remainder = Utils.roundTo(dsB.getDouble("OutNum_") % dsB.getDouble("BoxNum_"), -2);
                if (remainder > 0) {
                    size++;
                }
                if (size >= 100) {
                    throw new DataValidateException(String.format("商品编号 %s " +
                            "生成的分箱数据超过100笔明细，请检查包装量是否有误！", dsB.getString("PartCode_")));
                }
                for (int i = 1; i <= size; i++) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                    cdsTmp.setValue("TBNo_", tbNo);
                    cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                    cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                    if (mongoQuery.locate("cusCode_;partCode_", dsB.getString("CusCode_"), dsB.getString("PartCode_"))) {
                        cdsTmp.setValue("EnDesc_", mongoQuery.getString("cusModel_"));
                        cdsTmp.setValue("Remark_", mongoQuery.getString("remark_"));
                    }
                    cdsTmp.setValue("OrdNo_", dsB.getString("OrdNo_"));
                    cdsTmp.setValue("OrdIt_", dsB.getString("OrdIt_"));
                    lastNo++;
                    String newBoxNo = no + lastNo;
                    cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                    cdsTmp.setValue("LotNo_", remark + date + cdsTmp.getString("BoxNo_"));
                    if (i == size && remainder > 0) {
                        cdsTmp.setValue("Num_", remainder);
                    } else {
                        cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                    }
                    cdsTmp.setValue("CompensateNum_", 0);
                    cdsTmp.setValue("Reject_", 1);
                    cdsTmp.setValue("AppDate_", new Datetime());
                    cdsTmp.setValue("AppUser_", handle.getUserCode());
                    cdsTmp.setValue("UpdateDate_", new Datetime());
                    cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                    cdsTmp.post();
                }
            }
        }

        // 数据返回
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,");
        query.add("d.FAW_,d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Reject_,d.Remark_,");
        query.add("d.CompensateNum_,d.RealityPartCode_,p1.Desc_ as PDesc_,p1.Spec_ as PSpec_,d.QCNo_,d.Cause_,");
        query.add("d.Balance_,d.Worker_");
        query.add("from %s d", "t_proday_detail");
        query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query.add("left join %s p1 on d.CorpNo_=p1.CorpNo_ and d.RealityPartCode_=p1.Code_", "PartInfo");
        query.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), tbNo);
        query.add("order by d.PartCode_,d.BoxNo_");
        query.open();

        while (query.fetch()) {
            query.setValue("RealityPartCode_Name_", query.getString("PDesc_"));
            if (!Utils.isEmpty(query.getString("PSpec_"))) {
                query.setValue("RealityPartCode_Name_", query.getString("PDesc_") + "," + query.getString("PSpec_"));
            }

            if (query.current().hasValue("Reject_")) {
                ProdayDetailEntity.RejectEnum reject = query.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class);
                if (reject != ProdayDetailEntity.RejectEnum.全部) {
                    query.setValue("Reject_name_", reject.name());
                }
            }
        }

        return query.setState(1).disableStorage();
    }

    /**
     * 根据批号返显整个数据
     */
    public DataSet selectProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String lotNo = headIn.getString("LotNo_");

        DataValidateException.stopRun("批号不允许为空！", Utils.isEmpty(lotNo));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.TBNo_,h.Status_ from %s d", "t_proday_detail");
        ds.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "ProDayH");
        ds.add("where d.CorpNo_='%s' and d.LotNo_='%s'", handle.getCorpNo(), lotNo);
        ds.openReadonly();

        DataValidateException.stopRun("批号不存在！", ds.eof());
        DataValidateException.stopRun(String.format("报工单 %s 已生效！", ds.getString("TBNo_")),
                ds.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format("报工单 %s 已作废！", ds.getString("TBNo_")),
                ds.getInt("Status_") == -1);

        return ds.setState(1);
    }

    /**
     * 根据扫码数据，返回该分箱保存数据
     */
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

            DataRow dataRow = new DataRow();
            if (tbNo.startsWith(TBType.AB.name())) {
                EntityOne<Trana2h> entity = EntityOne.open(handle, Trana2h.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                dataRow = entity.dataSet().current();
            } else {
                EntityOne<Prodayh> entity = EntityOne.open(handle, Prodayh.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                dataRow = entity.dataSet().current();
            }

            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format("报工单 %s 已生效！,不允许修改数据", tbNo),
                        dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("报工单 %s 已作废！,不允许修改数据", tbNo),
                        dataRow.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format("进货单 %s 已生效！,不允许修改数据", tbNo),
                        dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("进货单 %s 已作废！,不允许修改数据", tbNo),
                        dataRow.getInt("Status_") == -1);
            }

            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                String realityPartCode = dataIn.getString("RealityPartCode_");
                EntityOne<ProdayDetailEntity> entityOne = EntityOne.open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid)).
                        isEmptyThrow(() -> new DataQueryException("分箱数据维护明细不存在！无法修改！"));

                DataValidateException.stopRun("【补偿数量】只能是数值类型", !Utils.isEmpty(dataIn.getString("CompensateNum_")) && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));
                String enDesc = dataIn.getString("EnDesc_");
                if (!Utils.isEmpty(realityPartCode)) {
                    EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, realityPartCode).
                            isEmptyThrow(() -> new DataQueryException(String.format("实际产品 %s 不存在", dataIn.getString("RealityPartCode_Name_"))));

                    if (Utils.isEmpty(entityOne.get().getRealityPartCode_()) || !entityOne.get().getRealityPartCode_().equals(realityPartCode)) {
                        enDesc = entityPart.get().getEnDesc_();
                    }
                }

                String finalEnDesc = enDesc;
                entityOne.update(item -> {
                    item.setRC_(dataIn.getString("RC_"));
                    item.setFK_(dataIn.getString("FK_"));
                    item.setFAW_(dataIn.getString("FAW_"));
                    item.setJTS_(dataIn.getString("JTS_").trim());
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setGrossWeight_(dataIn.getDouble("GrossWeight_"));
                    item.setNetWeight_(dataIn.getDouble("NetWeight_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setCompensateNum_(dataIn.getDouble("CompensateNum_"));
                    item.setEnDesc_(finalEnDesc);
                    if (Utils.isEmpty(dataIn.getString("RealityPartCode_Name_"))) {
                        item.setRealityPartCode_("");
                    } else {
                        item.setRealityPartCode_(dataIn.getString("RealityPartCode_"));
                    }
                    if (dataIn.current().hasValue("QCNo_")) {
                        item.setQCNo_(dataIn.getString("QCNo_"));
                    }
                    if (dataIn.current().hasValue("Cause_")) {
                        item.setCause_(dataIn.getString("Cause_"));
                    }
                    if (dataIn.current().hasValue("Balance_")) {
                        item.setBalance_(dataIn.getDouble("Balance_"));
                    }
                    if (dataIn.current().hasValue("Worker_")) {
                        item.setWorker_(dataIn.getString("Worker_"));
                    }
                    if (dataIn.current().hasValue("LotNo_")) {
                        item.setLotNo_(dataIn.getString("LotNo_"));
                    }
                });
            }
            updateProdayB(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 复制拆箱数据时的插件扩展点
     */
    public interface TAppODToTB_copyProdayDetailImpl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param dateSet  查询
         */
        void copyProdayDetail_attachProdayDetail(IHandle handle, MysqlQuery dateSet);
    }

    private void updateProdayB(IHandle ih, String tbNo) throws WorkingException, DataValidateException {
        // 按订单项汇总拆箱明细数量
        MysqlQuery ds = new MysqlQuery(ih);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();

        String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2B" : "ProDayB";
        MysqlQuery cdsTmp = new MysqlQuery(ih);
        cdsTmp.add("select * from %s", table);
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
        cdsTmp.open();

        MysqlQuery cdsTranH = new MysqlQuery(ih);
        if (tbNo.startsWith(TBType.AB.name())) {
            cdsTranH.add("select * from %s", "TranA2H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
            cdsTranH.open();
        }
        // 菜单是否使用折本含税与汇率
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 进货单累加原币金额
        double toriAmount = 0;
        // 进货单累加原币箱金额
        double tboxAmount = 0;
        // 开始计算
        while (cdsTmp.fetch()) {
            //进货单编号为AB开头
            if (tbNo.startsWith(TBType.AB.name())) {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("PurNo_"), cdsTmp.getString("PurIt_"))) {
                    cdsTmp.edit();
                    cdsTmp.setValue("Num_", ds.getDouble("Num_"));//法定数量
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));//件数 法定数量/单位计量换算
                    if (cdsTmp.getDouble("SpareNum_") > 0) {
                        // 赠品没有金额
                        cdsTmp.setValue("SpareNum_", ds.getDouble("Num_"));
                        cdsTmp.setValue("OriAmount_", 0);//原币金额
                        cdsTmp.setValue("BoxOriAmount_", 0);//原币箱金额
                    } else {
                        cdsTmp.setValue("SpareNum_", 0);
                        // 启用折本含税与汇率时按币别格式化金额，否则保留四位小数
                        if (isOrderMenu) {
                            cdsTmp.setValue("OriAmount_", currencyRate.formatAmount(ih, cdsTranH.getString("Currency_"),
                                    cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("Num_")));
                            cdsTmp.setValue("BoxOriAmount_", currencyRate.formatAmount(ih, cdsTranH.getString("Currency_"),
                                    cdsTmp.getDouble("BoxOriUP_") * cdsTmp.getDouble("Num1_")));
                        } else {
                            cdsTmp.setValue("OriAmount_", Utils.roundTo(cdsTmp.getDouble("Num_") * cdsTmp.getDouble("OriUP_"), -4));//原币金额 数量*单价
                            cdsTmp.setValue("BoxOriAmount_", Utils.roundTo(cdsTmp.getDouble("Num1_") * cdsTmp.getDouble("BoxOriUP_"), -4));//原币箱金额 箱数量*箱单价
                        }
                    }
                    cdsTmp.post();
                    toriAmount += cdsTmp.getDouble("OriAmount_");
                    tboxAmount += cdsTmp.getDouble("BoxOriAmount_");
                }
            } else {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"))) {
                    double num = cdsTmp.getDouble("SrcapNum_") + ds.getDouble("Num_");
                    if (tbNo.startsWith(TBType.OP.name())) {
                        if (cdsTmp.getDouble("Num_") != num) {
                            existOPToBA(tbNo);
                        }
                    }
                    cdsTmp.edit();
                    cdsTmp.setValue("OutNum_", ds.getDouble("Num_"));//领料实发
                    cdsTmp.setValue("Num_", num);//法定数量
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));//件数 法定数量/单位计量换算
                    cdsTmp.setValue("Amount_", cdsTmp.getDouble("OriUP_") * ds.getDouble("Num_"));//金额 单价*实发
                    cdsTmp.post();
                }
            }
        }
        if (tbNo.startsWith(TBType.AB.name())) {
            cdsTranH.edit();
            // 在没有启用折本含税与汇率的情况下本位币=原币
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);//本位币金额
                cdsTranH.setValue("TOriAmount_", toriAmount);//原币金额
            } else {
                cdsTranH.setValue("Amount_",
                        currencyRate.formatAmount(ih, cdsTranH.getString("Currency_"), toriAmount));// 本币金额
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(ih, currencyRate.getDefaultCurrency(ih),
                        (toriAmount * cdsTranH.getDouble("ExRate_"))));// 本位金额
            }
            cdsTranH.setValue("BoxAmount_", tboxAmount);//原币箱金额

            Double taxRate = cdsTranH.getDouble("TaxRate_");//税率
            String tax = Utils.formatFloat("0.##", (cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate));//税额
            cdsTranH.setValue("Tax_", tax);
            cdsTranH.post();
        }
    }

    /**
     * 复制拆箱数据
     */
    public DataSet copyProdayDetail(IHandle ih, DataRow headIn)
            throws DataValidateException, WorkingException {
        List<TAppODToTB_copyProdayDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TAppODToTB_copyProdayDetailImpl.class);

        try (Transaction tx = new Transaction(ih)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
            MysqlQuery query = new MysqlQuery(ih);
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and UID_='%s'", ih.getCorpNo(), uid);
            query.open();
            DataValidateException.stopRun("记录不存在，无法复制", query.eof());
            String tbNo = query.getString("TBNo_");
            String remark = "";//部门备注
            String manageNo = "";
            // 按单据类型读取单头并取当天最大箱号
            MysqlQuery dsH = new MysqlQuery(ih);
            MysqlQuery max = new MysqlQuery(ih);
            if (tbNo.startsWith(TBType.OP.name())) {
                dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
                dsH.openReadonly();
                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException("报工单已生效，不允许复制，请重新进入此页面！");
                }
                if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
                    DeptEntity deptEntity = EntityQuery
                            .findOne(ih, DeptEntity.class, dsH.getString("DeptCode_"))
                            .orElseThrow(() -> new DataValidateException("部门代码不存在！"));
                    remark = deptEntity.getRemark_();//备注
                    int index = remark.indexOf("~");
                    if (index != -1) {
                        remark = remark.substring(0, index);
                    }
                }
                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", ih.getCorpNo(), new FastDate(), remark);
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();
            } else {
                dsH.add("select ManageNo_,Status_ from %s", "TranA2H");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
                dsH.openReadonly();
                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException("进货单已生效，不允许复制，请重新进入此页面！");
                }
                if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                    manageNo = dsH.getString("ManageNo_");
                } else {
                    manageNo = new Datetime().format("yyMMdd");
                }
                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%'", ih.getCorpNo(), new FastDate());
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();
            }
            MysqlQuery cdsTmp = new MysqlQuery(ih);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
            cdsTmp.add("order by BoxNo_");
            cdsTmp.open();

            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "000";
            String date = new Datetime().format("yyMMdd");

            cdsTmp.append();
            cdsTmp.copyRecord(query.current(), new String[]{});

            String newBoxNo = no + lastNo;
            String lotNo = "";

            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));

            if (tbNo.startsWith(TBType.AB.name())) {
                lotNo = manageNo + cdsTmp.getString("BoxNo_");
            } else {
                lotNo = remark + date + cdsTmp.getString("BoxNo_");
            }
            cdsTmp.setValue("LotNo_", lotNo);
            // 插件钩子入口
            pluginsList.forEach(item -> item.copyProdayDetail_attachProdayDetail(this, cdsTmp));
            // 通用处理区域
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.post();
            updateProdayB(ih, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 删除拆箱数据
     */
    public DataSet deleteProdayDetail(IHandle ih, DataRow headIn)
            throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(ih)) {
            String uid = headIn.getString("UID_");
            // 记录号不允许为空
            DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
            MysqlQuery query = new MysqlQuery(ih);
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and UID_='%s'", ih.getCorpNo(), uid);
            query.open();
            // 记录不存在，无法删除
            DataValidateException.stopRun("记录不存在，无法删除", query.eof());

            String tbNo = query.getString("TBNo_");
            String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2H" : "ProDayH";
            MysqlQuery mq = new MysqlQuery(ih);
            mq.add("select Status_ from %s", table);
            mq.add("where CorpNo_='%s' and TBNo_='%s'", ih.getCorpNo(), tbNo);
            mq.openReadonly();
            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format("报工单 %s 不存在！", tbNo), mq.eof());
                DataValidateException.stopRun(String.format("报工单 %s 已生效！,不允许删除数据", tbNo), mq.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("报工单 %s 已作废！,不允许删除数据", tbNo), mq.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format("进货单 %s 不存在！", tbNo), mq.eof());
                DataValidateException.stopRun(String.format("进货单 %s 已生效！,不允许删除数据", tbNo), mq.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("进货单 %s 已作废！,不允许删除数据", tbNo), mq.getInt("Status_") == -1);
            }
            query.delete();
            updateProdayB(ih, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 获取单据的拆箱明细（不含拒收）
     */
    public DataSet transferOrder(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        // 单据编号
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select d.PartCode_,d.LotNo_,d.Num_,d.Reject_,p.Desc_,p.Spec_,p.Unit_");
        query.add("from %s d", "t_proday_detail");
        query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        query.add("where d.CorpNo_='%s' and d.TBNo_='%s' and d.Reject_<>1",handle.getCorpNo(), tbNo);
        query.add("order by d.Reject_,d.PartCode_");
        query.openReadonly();
        return query.setState(1);
    }

    /**
     * 获取拆箱数据信息
     */
    public DataSet getProdayDetailData(IHandle ih, DataRow headIn)
            throws DataValidateException, TBNoNotFindException, PartNotFindException, CusNotFindException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));
        MysqlQuery query = new MysqlQuery(ih);
        query.add("select d.TBNo_,d.PartCode_,d.OrdNo_,d.OrdIt_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.Worker_,");
        query.add("d.FAW_,d.JTS_,d.GrossWeight_,d.NetWeight_,d.EnDesc_,d.Remark_,d.RealityPartCode_");
        query.add("from %s d", "t_proday_detail");
        query.add("where d.CorpNo_='%s' and d.UID_='%s'", ih.getCorpNo(), uid);
        query.open();
        DataValidateException.stopRun("记录不存在，无法获取打印数据", query.eof());

        DataSet dataOut = new DataSet();

        String tbNo = query.getString("TBNo_");
        //如果编号为AB就获取进货单表
        String table = tbNo.startsWith(TBType.AB.name()) ? "TranA2H"
                : tbNo.startsWith(TBType.AO.name()) ? "TranC2H" : "ProDayH";
        MysqlQuery dsH = new MysqlQuery(ih);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", table, getCorpNo(), tbNo);
        dsH.openReadonly();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        MysqlQuery dsB = null;
        //单号以OP开头时查询报工单身
        if (tbNo.startsWith(TBType.OP.name())) {
            dsB = new MysqlQuery(ih);
            //StaffCodes_全部拼接代号
            dsB.add("select WPNo_,StaffCodes_ from %s", "ProDayB");
            dsB.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", getCorpNo(), tbNo, query.getString("PartCode_"));
            dsB.openReadonly();
            DataValidateException.stopRun("记录不存在，无法获取打印数据", dsB.eof());
            //获取部门名称
            BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(ih, DeptEntity.class);
            String deptName = deptBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
            dataOut.head().setValue("DeptName_", deptName);
        }
        dataOut.head().setValue("TBNo_", tbNo);
        dataOut.head().setValue("TBDate_", dsH.getFastDate("TBDate_"));

        String partCode = query.getString("PartCode_");
        if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {
            partCode = query.getString("RealityPartCode_");
        }
        String partCode1 = partCode;
        PartinfoEntity partinfoEntity = EntityQuery
                .findOne(ih, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode1));
        dataOut.append();
        dataOut.copyRecord(query.current(), new String[]{"LotNo_", "Num_", "RC_", "FK_", "FAW_", "JTS_", "Worker_", "GrossWeight_", "NetWeight_", "Remark_", "EnDesc_"});
        dataOut.setValue("PartCode_", partCode);
        dataOut.setValue("Desc_", partinfoEntity.getDesc_())
                .setValue("Spec_", partinfoEntity.getSpec_());
        dataOut.setValue("EnSpec_", partinfoEntity.getEnSpec_());
        dataOut.setValue("PRemark", partinfoEntity.getRemark_());
        dataOut.setValue("OldBarcode_", partinfoEntity.getOldBarcode_());
        //获取订单号
        String ordNo = query.getString("OrdNo_");
        //表单连接编号为AB就搜索PUR表不然就搜索ord表
        String ordTable = tbNo.startsWith(TBType.AB.name()) ? "PurH" : "OrdH";
        if (!tbNo.startsWith(TBType.AO.name())) {
            MysqlQuery dsOrdH = new MysqlQuery(ih);
            dsOrdH.add("select ManageNo_");
            if (ordTable.equals("OrdH")) {
                dsOrdH.add(",CusCode_");
            }
            dsOrdH.add("from %s where CorpNo_='%s' and TBNo_='%s'", ordTable, getCorpNo(), ordNo);
            dsOrdH.openReadonly();
            //ManageNo_管理号
            dataOut.setValue("ManageNo_", dsOrdH.eof() ? "" : dsOrdH.getString("ManageNo_"));
            //如果是订单号就获取客户编号
            if (ordTable.equals("OrdH")) {
                String cusCode = dsOrdH.getString("CusCode_");
                CusInfoEntity cusInfoEntity = EntityQuery
                        .findOne(ih, CusInfoEntity.class, cusCode)
                        .orElseThrow(() -> new CusNotFindException(cusCode));
                dataOut.setValue("CusType_", cusInfoEntity.getCusType_());
            }
        }

        // 生成二维码链接
        String host = Original.external();
        dataOut.setValue("QrCode", String.format("%s/%s/lotNoInfo?lotNo=%s", host, ih.getCorpNo(), query.getString("LotNo_")));

        if (dsB != null) {
            dataOut.setValue("WPNo_", dsB.getString("WPNo_"));
            //StaffName_报工工人名称
            //StaffCodes_报工工人工号
            BatchCache<PhrEntity> findhrBatch = EntityQuery.findBatch(ih, PhrEntity.class);
            if (dsB.current().hasValue("StaffCodes_")
            ) {
                String staffCodes = dsB.getString("StaffCodes_");
                String[] arr = staffCodes.split(",");
                StringBuffer staffCodeName = new StringBuffer();
                for (String staffCode : arr) {
                    String staffName = findhrBatch.getOrDefault(PhrEntity::getName_, staffCode);
                    staffCodeName.append(staffName).append(",");

                }
                dataOut.setValue("StaffName_",
                        staffCodeName.deleteCharAt(staffCodeName.length() - 1).toString());
            } else {
                dataOut.setValue("StaffName_",
                        "");
            }
        }

        return dataOut.setState(1);
    }

    //======================================以下为批号信息相关的service===============================//
    /**
     * @param headIn LotNo_
     * @return 返回批号相关的信息
     * @throws DataValidateException 异常
     */
    public DataSet lotNoInfo(IHandle handle, DataRow headIn) throws DataValidateException {
        String lotNo = headIn.getString("LotNo_");
        DataValidateException.stopRun("批号不允许为空！", Utils.isEmpty(lotNo));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select p.Code_ as PartCode_,d.LotNo_,d.Num_,d.FK_,p.Unit_,p.WarrantyDay_,");
        query.add("d.JTS_,p.Desc_,p.Spec_,d.Remark_,h.TBDate_,d.TBNo_,");
        query.add("d.Worker_,p.Brand_,p.OldBarcode_,p.Code_ as PartCode_,");
        query.add("p.Class1_,p.Class2_,p.Class3_");
        query.add("from %s d", "t_proday_detail");
        query.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "ProDayH");
        query.add("inner join %s p on d.CorpNo_=p.CorpNo_ and", "PartInfo");
        query.add("if(d.RealityPartCode_ is null or d.RealityPartCode_='',d.PartCode_,d.RealityPartCode_)=p.Code_");
        query.add("where d.CorpNo_='%s' and d.LotNo_='%s'", handle.getCorpNo(), lotNo);
        query.openReadonly();
        DataValidateException.stopRun("批号不存在！", query.eof());
        return query.setState(1);
    }

    /**
     * 修改等级
     *
     * @param dataIn LotNo_,Reject_,Cause_
     * @throws DataValidateException 异常
     */
    public DataSet updateReject(IHandle handle, DataSet dataIn) throws DataValidateException {
        int reject = dataIn.head().getInt("Reject_");
        String cause = dataIn.head().getString("Cause_");
        boolean choose = dataIn.head().getBoolean("choose");
        while (dataIn.fetch()) {
            String uid = dataIn.getString("UID_");
            String lotNo = dataIn.getString("LotNo_");
            String partCode = dataIn.getString("PartCode_");
            if (choose) {
                DataValidateException.stopRun("批号不允许为空！", Utils.isEmpty(lotNo));
                DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
            } else {
                DataValidateException.stopRun("记录号不允许为空！", Utils.isEmpty(uid));
            }

            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_proday_detail");
            if (choose) {
                query.add("where CorpNo_='%s' and LotNo_='%s' and PartCode_='%s'", handle.getCorpNo(), lotNo, partCode);
            } else {
                query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), uid);
            }
            query.open();
            DataValidateException.stopRun("记录不存在,无法修改！", query.eof());
            while (query.fetch()) {
                int oldReject = query.getInt("Reject_");
                if (oldReject == reject) {
                    continue;
                }
                query.edit();
                if (reject > oldReject) {
                    if (reject == 2 || reject == 3) {
                        DataValidateException.stopRun("异常原因不允许为空！", Utils.isEmpty(cause));
                        query.setValue("Cause_", cause);
                    }
                }

                query.setValue("Reject_", reject);
                query.post();

                if (choose) {
                    Map<Integer, String> rejectName = new HashMap<>();
                    rejectName.put(1, "合格");
                    rejectName.put(2, "让步接收");
                    rejectName.put(3, "不合格");
                    rejectName.put(4, "废品");
                    String tempStr = String.format("%s 在商品批号查询页面变更了批号 %s 料号 %s 的等级，从 %s 变更为 %s", getSession().getUserName(), lotNo, partCode,
                            rejectName.get(oldReject), rejectName.get(reject));
                    HistoryLevel.Year1.append(this, tempStr);
                }
            }
        }
        return new DataSet().setState(1);
    }

    //======================================以上为批号信息相关的service===============================//


    public boolean updateFlowH_B()
            throws TBNoNotFindException, DataValidateException, WorkingException {
        DataRow headIn = this.<DataSet>dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        WorkflowConfig.updateFlowH_B(this, tbNo);

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "ProDayH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();

        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    //报工单扫描批号，将该批号已有的报工明细追加到当前报工单
    public boolean appendLotNoDetail(IHandle handle, DataSet dataSet) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataSet.head();
            var tbNo = headIn.getString("TBNo_"); //报工单
            var lotNo = headIn.getString("LotNo_");
            DataValidateException.stopRun("报工单号不能为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("批号不能为空！", Utils.isEmpty(lotNo));

            //取主表信息，判断状态
            var cdsTranH = EntityQuery.findOne(handle, Prodayh.class, tbNo);
            DataValidateException.stopRun("报工单号不存在！", cdsTranH.isEmpty());
            var prodayh = cdsTranH.get();
            if (prodayh.getStatus_() != 0)
                throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", tbNo));
            //取明细信息
            EntityMany<Prodayb> cdsTranB = EntityMany.open(handle, Prodayb.class, tbNo);
            Map<String, Prodayb> prodaybData = cdsTranB.stream().collect(Collectors.toMap(
                    item -> String.join("-", item.getPartCode_(), item.getOrdNo_(), item.getOrdIt_() + ""),
                    item -> item));

            //取批号明细
            EntityMany<ProdayDetailEntity> prodayDetailMany = EntityMany.open(handle, ProdayDetailEntity.class, where -> {
                where.eq("TBNo_", tbNo)
                        .eq("LotNo_", lotNo);
            });
            Map<String, ProdayDetailEntity> prodayDetailData = prodayDetailMany.map(ProdayDetailEntity::getLotNo_);

            //取该批号已有的报工明细
            Set<ProdayDetailEntity> oldProdayDetailSet = EntityQuery.findMany(handle, ProdayDetailEntity.class, where -> {
                where.eq("LotNo_", lotNo);
            });

            if (oldProdayDetailSet.isEmpty()) {
                throw new DataQueryException("该批号信息不存在，请先手动添加");
            } else {
                ProdayDetailEntity oldProdayDetail = oldProdayDetailSet.stream().findFirst().get();
                var partCode = oldProdayDetail.getPartCode_();
                var ordNo = oldProdayDetail.getOrdNo_();
                var ordIt = oldProdayDetail.getOrdIt_();
                var oldTBNo = oldProdayDetail.getTBNo_();
                Prodayb prodayb = null;
                String key = String.join("-", partCode, ordNo, ordIt + "");

                var oldProdaybSet = EntityQuery.findMany(handle, Prodayb.class, where -> {
                    where.eq("TBNo_", oldTBNo)
                            .eq("PartCode_", partCode)
                            .eq("OrdNo_", ordNo)
                            .eq("OrdIt_", ordIt);
                });
                if (oldProdaybSet.isEmpty()) {
                    throw new DataQueryException("该批号信息不存在，请先手动添加");
                }
                var oldProdayb = oldProdaybSet.stream().findFirst().get();
                boolean isAppend = false;
                double num = 0;
                ProdayDetailEntity prodayDetail = null;
                //已扫描过则不允许重复扫描
                if (prodayDetailData.containsKey(lotNo)) {
                    throw new DataQueryException("已扫描该批号，不允许重复扫描");
                } else {
                    //单据明细没有这个批号,则新增这个批号
                    prodayDetail = oldProdayDetail;
                    prodayDetail.setUID_(null);
                    prodayDetail.setTBNo_(tbNo);
                    num = prodayDetail.getNum_();
                    isAppend = true;
                }
                prodayDetailMany.post(prodayDetail);

                //单据明细已存在则累加数量，不存在则自动增加
                if (prodaybData.containsKey(key)) {
                    prodayb = prodaybData.get(key);
                    if (isAppend) {
                        prodayb.setOutNum_(prodayb.getOutNum_() + num);
                        prodayb.setNum_(prodayb.getNum_() + num);
                        prodayb.setNum1_(prodayb.getNum1_() + num);
                        prodayb.setAmount_(prodayb.getOutNum_() * prodayb.getOriUP_());
                    }
                } else {
                    prodayb = oldProdayb;
                    prodayb.setUID_(null);
                    prodayb.setFinal_(false);
                    prodayb.setTBNo_(tbNo);
                    prodayb.setIt_(cdsTranB.size() + 1);
                    prodayb.setOutNum_(num);
                    prodayb.setNum_(num);
                    prodayb.setNum1_(num);

                    if (headIn.hasValue("ProcCode_")) {
                        prodayb.setProcCode_(headIn.getString("ProcCode_"));
                    } else {
                        //默认制程
                        ServiceSign svr = AdminServices.SvrUserOption.getOptionValue.callRemote(new CenterToken(handle),
                                DataRow.of("UserCode_", handle.getUserCode(), "Code_", BAOPDefaultProcCode.class.getSimpleName()));
                        if (svr.isFail()) {
                            throw new WorkingException(svr.dataOut().message());
                        }
                        DataSet ds = svr.dataOut();
                        if (ds.eof() || Utils.isEmpty(ds.getString("Value_"))) {
                            throw new DataQueryException("个人喜好未设置默认制程，不允许添加");
                        }
                        prodayb.setProcCode_(ds.getString("Value_"));
                    }
                }
                cdsTranB.post(prodayb);
            }
            tx.commit();
        }
        return true;
    }

    public boolean saveLotNoNum(IHandle handle, DataSet dataIn) throws DataException, WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
            DataRow dataRow = new DataRow();
            if (tbNo.startsWith(TBType.AB.name())) {
                //进货单
                EntityOne<Trana2h> entity = EntityOne.open(handle, Trana2h.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
                dataRow = entity.dataSet().current();
            } else {
                //报工单
                EntityOne<Prodayh> entity = EntityOne.open(handle, Prodayh.class, tbNo)
                        .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
                dataRow = entity.dataSet().current();
            }

            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format("报工单 %s 已生效！,不允许修改数据", tbNo), dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("报工单 %s 已作废！,不允许修改数据", tbNo), dataRow.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format("进货单 %s 已生效！,不允许修改数据", tbNo), dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format("进货单 %s 已作废！,不允许修改数据", tbNo), dataRow.getInt("Status_") == -1);
            }
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                //分箱数据维护明细
                EntityOne<ProdayDetailEntity> entityOne = EntityOne
                        .open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid))
                        .isEmptyThrow(() -> new DataQueryException("分箱数据维护明细不存在！无法修改！"));
                DataValidateException.stopRun("【补偿数量】只能是数值类型", !Utils.isEmpty(dataIn.getString("CompensateNum_")) && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));
                entityOne.update(item -> {
                    item.setNum_(dataIn.getDouble("Num_"));
                });
            }
            //同步ProdayB数量
            updateProdayB(handle, tbNo);
            tx.commit();
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")
    })
    public DataSet downloadBody(IHandle handle, DataRow headIn) throws DataException {
        //获取参数信息
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        Optional<Prodayb> optional = EntityQuery.findOne(handle, Prodayb.class, tbNo, it);
        if (optional.isEmpty()) {
            throw new DataQueryException("找不到单据编号：%s-%s", tbNo, it);
        }
        DataSet dataOut = new DataSet();
        Prodayb prodayb = optional.get();
        dataOut.head().loadFromEntity(prodayb);

        //设置人员名称
        BatchCache<PhrEntity> phrList = EntityQuery.findBatch(handle, PhrEntity.class);
        setStaffCodeName(dataOut.head(), phrList);
        //设置 MachineHead_ 对应的人员名称
        String machineHead = prodayb.getMachineHead_();
        dataOut.head().setValue("MachineHeadName_", phrList.getOrDefault(PhrEntity::getName_, machineHead));
        return dataOut.setOk();
    }

    private void setStaffCodeName(DataRow dataRow, BatchCache<PhrEntity> phrList) {
        String staffCode = dataRow.getString("StaffCodes_");
        if (!Utils.isEmpty(staffCode)) {
            //设置人员名称
            String[] staffCodes = staffCode.split(",");
            StringBuffer staffCodeName = new StringBuffer();
            for (int i = 0; i < staffCodes.length - 1; i++) {
                staffCodeName.append(phrList.getOrDefault(PhrEntity::getName_, staffCodes[i])).append(",");
            }
            staffCodeName.append(phrList.getOrDefault(PhrEntity::getName_, staffCodes[staffCodes.length - 1]));
            dataRow.setValue("StaffCodesName_", staffCodeName.toString());
        } else {
            dataRow.setValue("StaffCodesName_", "");
        }
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")
    })
    public boolean modifyWorker(IHandle handle, DataRow headIn) throws DataException {
        //获取参数信息
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        //更新操作
        EntityOne.open(handle, Prodayb.class, tbNo, it)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo, it)).update(item -> {
                    item.setMachineHead_(headIn.getString("MachineHead_"));
                    item.setStaffCodes_(headIn.getString("StaffCodes_"));
                });
        return true;
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppODToTB.class);
    }

}
