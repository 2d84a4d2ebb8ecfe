package site.obvoro.manufacture.op.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {
	
    public interface TAppODToTB_searchProPassRateImpl extends PluginsImpl {
        void searchProPassRate_attachCondition(BuildQuery buildQuery);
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
    
}
