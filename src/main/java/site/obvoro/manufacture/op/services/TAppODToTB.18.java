package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ProdayDetailEntity;
import site.obvoro.common.core.entity.Prodayh;
import site.obvoro.common.core.entity.Trana2h;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "李四", name = "李四", date = "2024-04-24")
public class TAppODToTB extends CustomService {

    /**
     * 客户定制的分箱数据查询
     */
    public interface TAppODToTB_searchProdayDetailImpl extends PluginsImpl {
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
}
