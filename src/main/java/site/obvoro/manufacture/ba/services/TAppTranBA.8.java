package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.stock.ah.TAppTranAH;

@Component
@Scope("prototype")
@Description(value = "领料单")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

	/*
	 * 根据当前行的料号，从BOM中取得注塑原料的名称与用量，以及色粉的名称与规格
	 */
	private void setBomL1(MysqlQuery dsBA, DataRow dataCurrent) {
		String partCode = dataCurrent.getString("PartCode_");
		// 先查找原材料的名称、数量
		dsBA.clear();
		dsBA.add("select p.Desc_,l1.AssNum_ from %s b", "BOMB");
		dsBA.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
		dsBA.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='注塑原料'",
				getCorpNo(), partCode);
		dsBA.openReadonly();
		if (!dsBA.eof()) {
			dataCurrent.setValue("MaterialDesc", dsBA.getString("Desc_"));
			dataCurrent.setValue("MaterialWeight", dsBA.getDouble("AssNum_"));
		}
		// 再查找色粉的名称
		dsBA.clear();
		dsBA.add("select p.Desc_,p.Spec_ from %s b", "BOMB");
		dsBA.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
		dsBA.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and p.Class1_='原材料' and p.Class2_='色粉编号'",
				getCorpNo(), partCode);
		dsBA.openReadonly();
		if (!dsBA.eof()) {
			dataCurrent.setValue("TonerNo", dsBA.getString("Desc_") + "," + dsBA.getString("Spec_"));
		}
	}

	// 根据BOM表计算领料单明细的品名规格与数量
	private void setProductInfo(DataSet dsTranBDetail, String partCode, String tbNo, int it, MysqlQuery dsBA,
			double tdNum) throws DataQueryException {
		dsBA.clear();
		dsBA.add("select pi.Desc_,pi.Spec_,pi.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_");
		dsBA.add("from %s l1", "BOML1");
		dsBA.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
		dsBA.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
		dsBA.add("inner join %s pi on ob.CorpNo_=pi.CorpNo_ and ob.PartCode_=pi.Code_", "PartInfo");
		dsBA.add("where l1.CorpNo_='%s' and l1.PartCode_='%s'", getCorpNo(), partCode);
		dsBA.add("and ob.TBNo_='%s' and ob.It_=%s", tbNo, it);
		dsBA.open();
		if (dsBA.eof()) {
			throw new DataQueryException(
					String.format("订单 %s 序 %s 对应BOM表不存在材料 %s", tbNo, it, partCode));
		}
		dsTranBDetail.setValue("Desc_", dsBA.getString("Desc_"));
		dsTranBDetail.setValue("Spec_", dsBA.getString("Spec_"));
		dsTranBDetail.setValue("Unit_", dsBA.getString("Unit_"));
		double AssNum = dsBA.getDouble("AssNum_");// 用量
		double BaseNum = dsBA.getDouble("BaseNum_");// 基准
		double LoseRate = dsBA.getDouble("LoseRate_");// 损耗率
		double num = Math.floor(
				tdNum * BaseNum / AssNum / (1 + LoseRate));
		dsTranBDetail.setValue("Num_", num);
	}

	// 取得并返回指定的材料料号的已领取数量
	private double getTakeNum(String partCode, String tbNo, MysqlQuery dsBA) {
		dsBA.clear();
		dsBA.add("select sum(b.Num_) as Num_ from %s b", "TranC2B");
		dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.OrdNo_='%s' and b.Final_=1", getCorpNo(), partCode,
				tbNo);
		dsBA.openReadonly();
		return dsBA.getDouble("Num_");
	}

	// 取得并返回指定的产品料号的下级材料资料
	private DataSet expendBom(String partCode, double num, DataRow dataIn, MysqlQuery dsBA) {
		dsBA.clear();
		dsBA.add(
				"select pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,pi.CWCode_,pi.InUP_,pi.CostUP_,pi.BoxNum_,");
		dsBA.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_");
		dsBA.add("from %s b", "BOMB");
		dsBA.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
		dsBA.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
		dsBA.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
		dsBA.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", getCorpNo(), partCode);
		if (dataIn.hasValue("ProcCode_")) {
			dsBA.add("and l1.ProcCode_='%s'", dataIn.getString("ProcCode_"));
		}
		if (dataIn.hasValue("Class1_")) {
			dsBA.add("and pi.Class1_='%s'", dataIn.getString("Class1_"));
		}
		if (dataIn.hasValue("Class2_")) {
			dsBA.add("and pi.Class2_='%s'", dataIn.getString("Class2_"));
		}
		if (dataIn.hasValue("Class3_")) {
			dsBA.add("and pi.Class3_='%s'", dataIn.getString("Class3_"));
		}
		if (dataIn.hasValue("SearchText_")) {
			dsBA.add("and (pi.Desc_ like '%%%s%%' or pi.Spec_ like '%%%s%%' or pi.Code_ like '%%%s%%')",
					dataIn.getString("SearchText_"),
					dataIn.getString("SearchText_"),
					dataIn.getString("SearchText_"));
		}
		dsBA.openReadonly();
		DataSet ds_ = new DataSet();
		while (dsBA.fetch()) {
			double useNum = Utils.roundTo(num * dsBA.getDouble("AssNum_")
					/ dsBA.getDouble("BaseNum_") * (1 + dsBA.getDouble("LoseRate_")) + dsBA.getDouble("FixedLoss_"), -4);
			ds_.append();
			ds_.setValue("PartCode_", dsBA.getString("PartCode_"));
			ds_.setValue("ProcCode_", dsBA.getString("ProcCode_"));
			ds_.setValue("Desc_", dsBA.getString("Desc_"));
			ds_.setValue("Spec_", dsBA.getString("Spec_"));
			ds_.setValue("Unit_", dsBA.getString("Unit_"));
			ds_.setValue("Remark_", dsBA.getString("Remark_"));
			ds_.setValue("Num_", useNum);
			ds_.setValue("Stock_", dsBA.getDouble("Stock_"));
			ds_.setValue("CWCode_", dsBA.getString("CWCode_"));
		}
		return ds_;
	}

	private String getProducts(String tbNo) {
		StringBuilder sb = new StringBuilder();
		BuildQuery f = new BuildQuery(this);
		f.setMaximum(3);
		f.byField("b.CorpNo_", getCorpNo());
		f.byField("pi.CorpNo_", getCorpNo());
		f.byField("b.TBNo_", tbNo);
		f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
		f.add("from %s b", "OrdB");
		f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
		f.openReadonly();
		while (!f.dataSet().eof()) {
			String datc = buildDescSpec(f.dataSet());
			sb.append(datc).append(";");
			f.dataSet().next();
		}
		if (!"".equals(sb.toString())) {
			sb = new StringBuilder(Utils.copy(sb.toString(), 1, sb.length() - 1));
		}
		if (sb.length() > 50) {
			sb = new StringBuilder(Utils.copy(sb.toString(), 1, 47) + "...");
		}
		return sb.toString();

	}

	private String buildDescSpec(MysqlQuery dataSet) {
		if (!"".equals(dataSet.getString("Spec_"))) {
			return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
		}
		return dataSet.getString("Desc_");
	}

	// 得到当前订单序中制品料号的描述与规格
	private void setProductInfo(DataSet dataOut, String tbNo, String it) throws DataQueryException {
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select Desc_,Spec_,Remark_ from %s", "OrdB");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", getCorpNo(), tbNo, it);
		ds.open();
		if (ds.eof()) {
			throw new DataQueryException(String.format("订单号 %s 订序 %s 不存在！", tbNo, it));
		}
		dataOut.head().setValue("RemarkB", ds.getString("Remark_"));
		dataOut.head().setValue("DescSpec", ds.getString("Desc_") + "," + ds.getString("Spec_"));
	}

	// 根据材料料号,返回此材料的物性分类
	private void setPartClass(DataSet tranBHelpDs, String partCode) {
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select Class1_,Class2_,Class3_,Desc_,Spec_ from %s ", "PartInfo");
		ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), partCode);
		ds.open();
		if (!ds.eof()) {
			tranBHelpDs.setValue("Class1_", ds.getString("Class1_"));
			tranBHelpDs.setValue("Class2_", ds.getString("Class2_"));
			tranBHelpDs.setValue("Class3_", ds.getString("Class3_"));
		}
	}

	// 根据制程代码,返回此制程名称
	private String getProcName(String procCode) throws DataQueryException {
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select Name_ from %s ", "BOMProcess");
		ds.add("where CorpNo_='%s' and Code_='%s' ", getCorpNo(), procCode);
		ds.open();
		if (ds.eof()) {
			throw new DataQueryException(String.format("制程代码 %s 不存在！", procCode));
		}
		return ds.getString("Name_");
	}

	public boolean createAH() throws DataException, PartNotFindException, TBNoNotFindException {
		DataRow dataIn = dataIn().head();
		String srcCWCode = dataIn.getString("SrcWHCode_");
		DataValidateException.stopRun("调出仓为空，无法创建调拨单", Utils.isEmpty(srcCWCode));
		String tarCWCode = dataIn.getString("TarWHCode_");
		DataValidateException.stopRun("调入仓为空，无法创建调拨单", Utils.isEmpty(tarCWCode));
		DataSet dataIn_DetailData = dataIn();
		// 生成调拨单主档
		DataRow head = new DataRow();
		head.setValue("Status_", 0);
		head.setValue("SrcWHCode_", srcCWCode);
		head.setValue("TarWHCode_", tarCWCode);
		head.setValue("Remark_", dataIn.getString("Remark_"));
		head.setValue("Final_", false);
		head.setValue("TBDate_", new FastDate());
		// 生成调拨单明细档
		DataSet dataOut = new DataSet();
		GetPartInfo partInfo = new GetPartInfo(this);
		while (dataIn_DetailData.fetch()) {
			String partCode = dataIn_DetailData.getString("PartCode_");
			String lotNo = dataIn_DetailData.getString("LotNo_");
			PartinfoEntity partEntity = partInfo.lookup(partCode);
			double num = dataIn_DetailData.getDouble("Num_");
			if (dataOut.locate("PartCode_", partCode) && Utils.isEmpty(lotNo)) {
				// 有条件的合并相同料号
				dataOut.setValue("Num_", dataOut.getDouble("Num_") + num);
			} else {
				dataOut.append();
				dataOut.setValue("CorpNo_", getCorpNo());
				dataOut.setValue("PartCode_", partCode);
				dataOut.setValue("It_", dataOut.recNo());
				dataOut.setValue("Desc_", partEntity.getDesc_());
				dataOut.setValue("Spec_", partEntity.getSpec_());
				dataOut.setValue("Unit_", partEntity.getUnit_());
				dataOut.setValue("Unit1_", partEntity.getBoxUnit_());
				dataOut.setValue("Rate1_", partEntity.getBoxNum_());
				dataOut.setValue("SrcCWCode_", srcCWCode);
				dataOut.setValue("TarCWCode_", tarCWCode);
				dataOut.setValue("Remark_", "");
				dataOut.setValue("Final_", false);
				// 数量与调出仓库存
				dataOut.setValue("Num_", num);
				dataOut.setValue("Stock_", GetStockDetail.getStockNum(this, partCode, srcCWCode));
				// 如果有批号，就获取完工入库单
				if (!Utils.isEmpty(lotNo)) {
					MysqlQuery ds = new MysqlQuery(this);
					ds.add("select TBNo_ from %s", "TranC2H");
					ds.add("where CorpNo_='%s' and TB_='%s' ", getCorpNo(), TBType.AD.name());
					ds.add("and ManageNo_='%s' and Status_=1 and Final_=1", dataIn.getString("Remark_"));
					ds.openReadonly();
					DataValidateException.stopRun("请先生效报工单，自动生成完工入库单后进行生成调拨单", ds.eof());
					dataOut.setValue("PostCode_", ds.getString("TBNo_"));
					dataOut.setValue("LotNo_", dataIn_DetailData.getString("LotNo_"));
				}

			}
			// 换算率为0时按1处理
			if (dataOut.getDouble("Rate1_") == 0) {
				dataOut.setValue("Rate1_", 1);
			}
			dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
		}
		// 提交调拨单
		TAppTranAH tranAH = Application.getBean(this, TAppTranAH.class);
		tranAH.dataIn().head().copyValues(head);
		tranAH.dataIn().appendDataSet(dataOut);
		tranAH.append();
		String TBNo_ = tranAH.dataOut().head().getString("TBNo_");
		dataOut().head().setValue("TBNo_", TBNo_);
		return true;
	}

	/**
	 * 领料退料单生成
	 */
	public DataSet BAToBackBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
		DataRow head = dataIn.head();
		DataValidateException.stopRun("领料单号不能为空！", !head.hasValue("BANo_"));
		String baNo = head.getString("BANo_");
		try (Transaction tx = new Transaction(this)) {
			TranBAStore store = (TranBAStore) TBFactory.getBean(this, TBType.BA);
			store.open(baNo);
			if (store.getQuery(0).getInt("Status_") != 0) {
				throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", baNo));
			}
			boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
			UpdateManager um = new UpdateManager(this);
			um.setBookMonth(store.getQuery(0).getFastDate("TBDate_").getYearMonth());
			um.addBook(new StockTotalBook());
			um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));

			dataIn.first();
			while (dataIn.fetch()) {
				String tbNo = dataIn.getString("TBNo_");
				String it = dataIn.getString("It_");
				double backNum = dataIn.getDouble("BackNum_");
				DataValidateException.stopRun("已生效的领料单号不允许为空！", "".equals(tbNo));
				DataValidateException.stopRun("退料数量不允许为0！", backNum == 0);
				this.appendBA(store, um, tbNo, it, backNum, enableMakelistbByIt);
			}
			DataSet dataOut = new DataSet();
			um.execute();
			store.save();
			tx.commit();
			return dataOut.setState(1);
		}
	}
}
