package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.trade.TradeServices;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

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

}
