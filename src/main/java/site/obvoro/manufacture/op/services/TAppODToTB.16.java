package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.options.corp.EnableWorkPieceToOP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppODToTB extends CustomService {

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

}
