package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Prodayb;
import site.obvoro.common.core.entity.Prodayh;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class TAppODToTB extends CustomService {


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

    public interface TAppODToTB_updateStatus1Impl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param tbNo  检查需要生效的业务单号
         */
        void updateStatus1_verifyProdayDetail(IHandle handle, String tbNo) throws Exception;

        void updateStatus1_afterPost(IHandle handle, String tbNo);
    }

    public interface TAppODToTB_searchProdayDetailImpl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param headIn  查询条件
         */
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    public interface TAppODToTB_searchProPassRateImpl extends PluginsImpl {
        /*
          参数说明：
          @param query  查询
         */
        void searchProPassRate_attachCondition(BuildQuery query);
    }

    public interface TAppODToTB_updateStatus0Impl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param query  明细
         */
        void updateStatus0_verifyProdayDetail(IHandle handle, MysqlQuery query) throws Exception;
    }

    public interface TAppODToTB_copyProdayDetailImpl extends PluginsImpl {
        /*
          参数说明：
          @param handle websession
          @param dateSet  查询
         */
        void copyProdayDetail_attachProdayDetail(IHandle handle, MysqlQuery dateSet);
    }
}
