package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.manufacture.mr.entity.WPProcDetailEntity;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BA;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppTranBA extends CustomService {

    /**
     * 自动根据特定规则匹配母项
     *
     * @param cdsTranB 明细表
     * @param tbNo     订单编号
     * @param it       订序
     */
    private void process(MysqlQuery cdsTranB, String tbNo, String it) throws DataQueryException {
        if ("".equals(tbNo) || "".equals(it) || "0".equals(it)) {
            return;
        }

        // 根据 OrdB 中 TBNo_ It_ 看看有没有匹配数据
        MysqlQuery cdsOrd = new MysqlQuery(this);
        cdsOrd.add("select PartCode_ from %s ", "OrdB");
        cdsOrd.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' ", getCorpNo(), tbNo, it);
        cdsOrd.open();
        if (cdsOrd.eof()) {
            throw new DataQueryException(String.format("订单 %s，订序 %s，不存在！", tbNo, it));
        }
        String partCode = cdsOrd.getString("PartCode_");

        // 查询母件已生效 BOM 中的主料
        MysqlQuery cdsBOM = new MysqlQuery(this);
        cdsBOM.add("select l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_ from %s b ", "BOMB");
        cdsBOM.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_ ", "BOML1");
        cdsBOM.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 ", this.getCorpNo(), partCode);
        cdsBOM.add("and l1.MainMaterial_=1 ");
        cdsBOM.open();
        // 找到主料且明细中有对应订单行时，按用量反算生产数量
        if (!cdsBOM.eof() && cdsTranB.locate("PartCode_;OrdNo_;OrdIt_",
                new Object[]{cdsBOM.getString("PartCode_"), tbNo, it})) {
            double num = cdsTranB.getDouble("Num_");
            double assNum = cdsBOM.getDouble("AssNum_");
            double baseNum = cdsBOM.getDouble("BaseNum_");
            double loseRate = cdsBOM.getDouble("LoseRate_");

            double makeNum = 0;
            if (assNum != 0) {
                makeNum = (num * baseNum / assNum) / (1 + loseRate);
            }

            cdsTranB.edit();
            cdsTranB.setValue("ProductCode_", partCode);
            cdsTranB.setValue("MakeNum_", Utils.roundTo(makeNum, 0));
            cdsTranB.post();
        }
    }

    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        DataValidateException.stopRun("您没有生产领料单作废权限，不允许作废！", !ps.isRecycle());

        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }

        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getFastDate("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // 涉及的工单号
        Set<String> wkNos = new HashSet<>();
        // 工单号+ procCode 集合
        Set<String> procCodes = new HashSet<>();
        while (cdsTranB.fetch()) {
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(cdsTranH.getFastDate("TBDate_"));
            data.setPartCode(cdsTranB.getString("PartCode_"));
            data.setCwCode(cdsTranB.getString("CWCode_"));
            data.setPickNum(cdsTranB.getDouble("Num_") * -1);
            if (cdsTranB.getString("OrdNo_") == null || "".equals(cdsTranB.getString("OrdNo_"))) {
                data.setPlanNum(cdsTranB.getDouble("Num_") * -1);
            }
            if (!"".equals(cdsTranB.getString("WKNo_"))) {
                wkNos.add(cdsTranB.getString("WKNo_"));
            }
            //配工单号+ procCode 返回 保持状态一致
            if ((!"".equals(cdsTranB.getString("WKNo_")) && !"".equals(cdsTranB.getString("ProcCode_")))) {
                procCodes.add(cdsTranB.getString("WKNo_") + "`" + cdsTranB.getString("ProcCode_"));
            }
        }

        //启用工单二维码管理 且有工单工序信息 - 返回 -> 已派工
        boolean scanQrCode = EnableScanWPQRCode.isOn(this);
        if (procCodes.size() > 0 && scanQrCode) {
            for (String item : procCodes) {
                String[] arr = item.split("`");
                EntityOne.open(this, WPProcDetailEntity.class,
                                new String[]{arr[0], arr[1]})
                        .update(obj -> obj.setStatus_(WPProcDetailEntity.ProcStatusEnum.已派工));
            }
        }
        um.execute();

        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        //反写派工信息
        if (wkNos.size() > 0) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select h.* from %s h", "TranC2H");
            query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            query.addWhere().eq("h.CorpNo_", this.getCorpNo()).
                    in("b.WKNo_", wkNos).gt("h.Status_", -1).build();
            query.add("group by h.tbno_");
            query.open();
            if (query.eof()) {
                BuildQuery f = new BuildQuery(this);
                f.byField("CorpNo_", this.getCorpNo());
                f.byRange("TBNo_", wkNos.toArray(new String[0]));
                f.add("select * from %s", "WorkPlan");
                MysqlQuery work = f.open();
                while (work.fetch()) {
                    work.edit();
                    work.setValue("ToBA_", 0);
                    work.post();
                }
            }

        }
        Application.getBean(this, LotNo_BA.class).delete(this, tbNo);
        String tempStr = String.format("%s 作废了草稿状态的生产领料单 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 更新生产领料单据状态
     */
    public boolean update_status() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        boolean result;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    // 修改生产领料单据
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    // 修改生产领料单据
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }

        // 同步生产领料单到U9系统
        if (result && !this.dataOut().head().getBoolean("WorkFlow_")) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9BA(this, tbNo, status, cdsTranB);
            }
        }

        return true;
    }

    /**
     * 取生产领料单数据
     */
    public boolean getDetailData1() throws ServiceExecuteException {
        DataRow headIn = dataIn().head();
        String baNo = headIn.getString("TBNo_");
        if ("194005".equals(getCorpNo()) && "".equals(baNo)) {
            // 该帐套没有申领单,默认返回
            return true;
        }

        // TranC2H表头信息
        DataRow cdsTranH = this.dataOut().head();
        // TranC2B表明细信息
        DataSet cdsTranB = this.dataOut();
        ReportOptions app = new ReportOptions(this);

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_");
        cdsTmp.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), baNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName", deptName);
            // 指定当前表头的公司代码
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("LineName", "");
        }

        double totalNum = 0;
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.AxleNum_,b.SingleWeight_,");
        cdsTmp.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.OrdNo_,b.OrdIt_,p.Brand_,");
        cdsTmp.add("b.SingleLength_,p.DefaultCW_ from %s b", "TranC2B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s' order by b.It_", this.getCorpNo(), baNo);
        cdsTmp.open();
        String ordNo = "";
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "SpareNum_", "Remark_", "CurStock_", "OrdNo_", "OrdIt_", "CWCode_", "OriUP_",
                    "OriAmount_", "Brand_", "AxleNum_", "SingleWeight_", "SingleLength_", "DefaultCW_");
            if ("224023".equals(getCorpNo()) && !Utils.isEmpty(cdsTmp.getString("OrdNo_"))) {
                MysqlQuery query9 = new MysqlQuery(this);
                query9.add("select Remark_");
                query9.add("from %s where CorpNo_='%s'", "OrdB", getCorpNo());
                query9.add("and TBNo_='%s' and It_='%s'", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"));
                query9.open();
                cdsTranB.setValue("BRemark_", !query9.eof() ? query9.getString("Remark_") : "");
            }
            cdsTranB.setValue("ManageNo_", "");
            setODManageNo(cdsTranB, cdsTranB.getString("OrdNo_"));

            if (app.getShowInUP() == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            if ("{04}".equals(cdsTmp.getString("PartCode_"))) {
                cdsTranB.setValue("Num_", 0);
            } else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            totalNum += cdsTmp.getDouble("Num_");

            if ("".equals(ordNo)) {
                ordNo = cdsTmp.getString("OrdNo_");
            }

            // 领料单需要显示母项物料的需用数量
            if ("214007".equals(getCorpNo())) {
                setBomAssNum(cdsTranB, cdsTranB.getString("PartCode_"), cdsTranB.getString("OrdNo_"),
                        cdsTranB.getInt("OrdIt_"));
            }

            //仓位与备注相同
            if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo()) || "224026".equals(getCorpNo())) {
                cdsTranB.setValue("Remark_", cdsTranB.getString("CWCode_"));
            }

            if ("194005".equals(getCorpNo()) && !Utils.isEmpty(cdsTranB.getString("OrdNo_"))) {
                setMakeListBInfo(cdsTranB, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"), cdsTranB.getString("PartCode_"));
            }

            cdsTranB.setValue("RemainStock", cdsTmp.getDouble("CurStock_") - cdsTranB.getDouble("Num_"));
            cdsTranB.post();
        }
        cdsTranH.setValue("TNum", totalNum);

        if (!"".equals(ordNo)) {
            MysqlQuery cdsTranOD = new MysqlQuery(this);
            cdsTranOD.add("select * from %s", "OrdH");
            cdsTranOD.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ordNo);
            cdsTranOD.open();
            if (!cdsTranOD.eof()) {
                //写入单头备注
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                String remark = cdsTranH.getString("Remark_");
                if ("".equals(remark)) {
                    remark = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                } else {
                    remark = remark + ";" + cl.getOrDefault(CusInfoEntity::getShortName_, cdsTranOD.getString("CusCode_"));
                }
                cdsTranH.setValue("Remark_", remark);
            }
        }
        return true;
    }

    private void setODManageNo(DataSet dataOut, String ordNo) {
        if (Utils.isEmpty(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select h.ManageNo_,b.Desc_ from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("where h.CorpNo_='%s' and h.TBNo_='%s'", this.getCorpNo(), ordNo);
        ds.openReadonly();
        if (!ds.eof()) {
            // 产品代号1/2
            dataOut.setValue("ManageNo_", ds.getString("ManageNo_"));
            dataOut.setValue("ProductDesc", ds.getString("Desc_"));
            // 领料单头：产品代号1/2
            dataOut.head().setValue("ODManageNo", ds.getString("ManageNo_"));
            dataOut.head().setValue("ProductDesc", ds.getString("Desc_"));
        }
    }

    /*
     * 设置母项需用数量（已经计算出损耗的用量），订单订序，显示到领料单备用字段中
     */
    private void setBomAssNum(DataSet dataOut, String partCode, String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,ob.Num_ from %s l1", "BOML1");
        ds.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
        ds.add("inner join %s ob on b.CorpNo_=ob.CorpNo_ and b.PartCode_=ob.PartCode_", "OrdB");
        ds.add("where l1.CorpNo_='%s' and l1.PartCode_='%s'", this.getCorpNo(), partCode);
        ds.add("and ob.TBNo_='%s' and ob.It_=%s", ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            dataOut.setValue("SpareNum_", Utils.roundTo(
                    ds.getDouble("Num_") * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4));
            dataOut.head().setValue("LineCode_", ds.getDouble("Num_"));
            dataOut.setValue("LineCode_", ds.getDouble("Num_"));
            dataOut.setValue("AssNum_", ds.getDouble("AssNum_"));

        } else {
            dataOut.setValue("SpareNum_", 0);
            dataOut.head().setValue("LineCode_", 0);
        }
    }
}
