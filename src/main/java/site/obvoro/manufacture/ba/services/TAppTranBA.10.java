package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.TBType;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.stock.lotNo.SvrLotNo;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "李华", name = "李华", date = "2024-04-24")
public class TAppTranBA extends CustomService {
    public DataSet appendLotNoDetail(IHandle handle, DataSet dataSet) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataSet.head();
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            String lotNo = headIn.getString("LotNo_");
            DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("仓别不能为空！", Utils.isEmpty(cwCode));
            DataValidateException.stopRun("批号不能为空！", Utils.isEmpty(lotNo));

            //查询单头信息
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select Status_,TBDate_ from %s", "TranC2H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            cdsTranH.openReadonly();
            DataValidateException.stopRun("领料单号不存在！", cdsTranH.eof());
            if (cdsTranH.getInt("Status_") != 0) {
                throw new DataValidateException(String.format("当前领料单 %s 不是草稿状态，不允许进行此操作！", tbNo));
            }

            //遍历明细，将批号写入领料单身
            while (dataSet.fetch()) {
                String partCode = dataSet.getString("PartCode_");
                String srcNo = dataSet.getString("SrcNo_");
                double num = dataSet.getDouble("Num_");
                DataValidateException.stopRun("来源单号不能为空！", Utils.isEmpty(srcNo));
                DataValidateException.stopRun("料号不能为空！", Utils.isEmpty(partCode));
                //查询料号是否存在
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select * from %s", "TranC2B");
                mq.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
                mq.open();
                DataValidateException.stopRun(String.format("领料单号 %s 不存在料号 %s！", tbNo, partCode), mq.eof());
                while (mq.fetch()) {
                    //写入批号字段
                    mq.edit();
                    mq.setValue("LotNo_", lotNo);
                    mq.post();
                }
                //保存批号明细
                ILotNoImpl bean = (ILotNoImpl) Application.getBean(handle, "lotNo_" + TBType.BA.name());
                bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), partCode, num, cwCode, srcNo);
                //更新已选批号数量
                updateLotNoNum(handle, tbNo, partCode);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    public DataSet saveLotNoDetail(IHandle handle, DataSet dataIn) throws ServiceException, DataQueryException, DataValidateException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            boolean choose = false;
            if (dataIn.head().hasValue("choose")) {
                choose = dataIn.head().getBoolean("choose");
            }
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String lotNo = dataIn.getString("LotNo_");
                String cwCode = dataIn.getString("CWCode_");
                double num = dataIn.getDouble("Num_");
                EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class,
                        (Consumer<SqlWhere>) where -> {
                    where.eq("PartCode_", partCode);
                    where.eq("LotNo_", lotNo);
                    where.eq("TBNo_", tbNo);
                    where.eq("CWCode_", cwCode);
                }).isEmptyThrow(() -> new DataQueryException("找不到批号明细，无法修改！"));

                if (!choose && dataIn.getDouble("Stock") < num) {
                    throw new DataValidateException(String.format("修改数量大于批号 %s 的批号库存，无法修改", lotNo));
                }
                for (LotNoDetailEntity item : entityMany) {
                    EntityOne<LotNoDetailEntity> entityOne = EntityOne.open(handle, LotNoDetailEntity.class, where -> {
                        where.eq("PartCode_", partCode);
                        where.eq("LotNo_", lotNo);
                        where.eq("TBNo_", item.getSrcNo_());
                        where.eq("CWCode_", cwCode);
                        where.eq("Final_", true);
                    }).isEmptyThrow(() -> new DataQueryException("找不到批号明细，无法修改！"));
                    if (choose) {
                        if (num > entityOne.get().getNum_()) {
                            item.setNum_(entityOne.get().getNum_());
                            num = Utils.roundTo(num - entityOne.get().getNum_(), -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    } else {
                        double outNum = Utils.roundTo(entityOne.get().getNum_() - entityOne.get().getUsedNum_(), -4);
                        if (num > outNum) {
                            item.setNum_(outNum);
                            num = Utils.roundTo(num - outNum, -4);
                        } else {
                            item.setNum_(num);
                            num = 0;
                        }
                    }
                    item.post();
                }
            }
            //按料号重新计算领料数量
            dataIn.first();
            DataSet dataSet = new DataSet();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                if (!dataSet.locate("PartCode_", partCode)) {
                    //更新已选批号数量
                    updateLotNoNum(handle, tbNo, partCode);
                    dataSet.append();
                    dataSet.setValue("PartCode_", partCode);
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    public DataSet workDeleteLotNoDetail(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        try (Transaction tx = new Transaction(handle)) {
            String partCode = headIn.getString("PartCode_");
            String lotNo = headIn.getString("LotNo_");
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            DataValidateException.stopRun("商品编号不能为空！", Utils.isEmpty(partCode));
            DataValidateException.stopRun("批号不能为空！", Utils.isEmpty(lotNo));
            DataValidateException.stopRun("单号不能为空！", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("仓别不能为空！", Utils.isEmpty(cwCode));
            //删除指定批号的明细
            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(handle, LotNoDetailEntity.class,
                    (Consumer<SqlWhere>) where -> {
                where.eq("PartCode_", partCode);
                where.eq("TBNo_", tbNo);
                where.eq("CWCode_", cwCode);
            });
            List<LotNoDetailEntity> lotNoEntity = new ArrayList<>();
            for (LotNoDetailEntity item : entityMany) {
                if (lotNo.equals(item.getLotNo_())) {
                    lotNoEntity.add(item);
                }
            }
            entityMany.deleteAll(lotNoEntity);
            //回写领料单身批号
            EntityMany<Tranc2bEntity> entityBA = EntityMany.open(handle, Tranc2bEntity.class,
                    (Consumer<SqlWhere>) where -> {
                where.eq("TBNo_", tbNo);
                where.eq("PartCode_", partCode);
            }).isEmptyThrow(() -> new DataQueryException(String.format("领料单 %s 中不存在材料 %s", tbNo, partCode)));

            for (Tranc2bEntity item : entityBA) {
                if (entityMany.isEmpty()) {
                    item.setLotNo_("");
                } else {
                    item.setLotNo_(entityMany.get(0).getLotNo_());
                }
                item.post();
            }
            //更新已选批号数量
            updateLotNoNum(handle, tbNo, partCode);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    private void updateLotNoNum(IHandle handle, String tbNo, String partCode) throws DataValidateException {
        //查询领料用料明细数量
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select sum(Num_) as Num_ from %s", "t_lotno_detail");
        detail.add("where CorpNo_='%s' and PartCode_='%s'", this.getCorpNo(), partCode);
        detail.add("and TBNo_='%s'", tbNo);
        detail.open();
        //查询同一个领料单下相同料号的数量
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranC2B");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
        cdsTranB.open();
        double total = 0;
        while (cdsTranB.fetch()) {
            total += cdsTranB.getDouble("Num_");
        }
        cdsTranB.first();
        double endNum = 0;
        double num = 0;
        while (cdsTranB.fetch()) {
            if (total != 0) {
                //不同数量占总量的比例 * 领料用料明细数量
                num = Utils.roundTo(cdsTranB.getDouble("Num_") / total * detail.getDouble("Num_"), -2);
            }
            if (cdsTranB.getBoolean("Final_")) {
                throw new DataValidateException(String.format("当前领料单 %s 已生效，不允许进行此操作！", tbNo));
            }
            cdsTranB.edit();
            //不是最后一笔，更新数量
            if (cdsTranB.recNo() < cdsTranB.size()) {
                cdsTranB.setValue("Num_", num);
                endNum += num;
            } else {
                cdsTranB.setValue("Num_", detail.getDouble("Num_") - endNum);
            }
            //更新其他数量，金额
            cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
            cdsTranB.post();
        }
    }

    public DataSet downloadLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        //扫描的批号
        String lotNo = headIn.getString("LotNo_");
        //单号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("批号不能为空!", Utils.isEmpty(lotNo));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.Final_,d.LotNo_,d.Type_,d.TBNo_,d.PartCode_,d.CWCode_,d.Num_-d.UsedNum_ as OutNum_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        ds.add("where d.CorpNo_='%s' and d.LotNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), lotNo);
        ds.add("and p.Used_<>2");
        ds.openReadonly();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            if (ds.locate("TBNo_;LotNo_;Type_;PartCode_;Final_", tbNo,
                    lotNo, 1, partCode, false)) {
                throw new DataValidateException("该商品批号已添加");
            }
            //只保留Type_为0、已生效且仍有可出库数量的该批号记录
            if (ds.getInt("Type_") == 0 && ds.getBoolean("Final_") &&
                    ds.getDouble("OutNum_") != 0 && lotNo.equals(ds.getString("LotNo_"))) {
                continue;
            }
            ds.delete();
        }
        return ds.setState(1);
    }

    public DataSet workPlanDetailBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        String wpNo = dataIn.head().getString("wpNo");
        DataValidateException.stopRun("派工单号不能为空", Utils.isEmpty(wpNo));
        FastDate now = new FastDate();
        MysqlQuery workPlan = new MysqlQuery(handle);
        workPlan.add("select b.*,h.WHCode_,p.UseLotNumber_ from %s b", "TranC2B");
        workPlan.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranC2H");
        workPlan.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_",
                "PartInfo");
        workPlan.add("where b.CorpNo_='%s' and b.WKNo_='%s' and h.Status_=0", handle.getCorpNo(), wpNo);
        workPlan.add("and h.TBDate_ between '%s' and '%s'",
                now.toMonthBof().inc(Datetime.DateType.Month,
                -1), now.toMonthEof());
        workPlan.openReadonly();
        DataValidateException.stopRun("扫描的派工单号没有草稿领料明细", workPlan.eof());
        return workPlan.setState(1);
    }

    public DataSet saveWorkDetailBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        while (dataIn.fetch()) {
            String[] arr = dataIn.getString("TBNo_").split("-");
            double num = dataIn.getDouble("Num_");
            DataValidateException.stopRun("单号为空", Utils.isEmpty(arr[0]));
            DataValidateException.stopRun("单序为空", arr.length < 2 || Utils.isEmpty(arr[1]));

            EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, arr[0])
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到单号为 %s 的单据!", arr[0])));
            EntityOne<Tranc2bEntity> entityB = EntityOne.open(handle, Tranc2bEntity.class, arr[0], arr[1])
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到单号为 %s 单序 %s 的领料明细!", arr[0], arr[1])));
            DataValidateException.stopRun(String.format("单号 %s 的单据不是草稿状态，无法修改！", arr[0]),
                    entityH.get().getStatus_().intValue() != 0);
            entityB.update(item -> {
                item.setNum_(num);
                item.setNum1_(item.getRate1_() == 0 ? item.getNum_() : item.getNum_() / item.getRate1_());
                item.setOriAmount_(item.getNum_() * item.getOriUP_());
                item.setRemark_(dataIn.getString("Remark_"));
            });
        }
        return new DataSet().setState(1);
    }

    public DataSet workAppendLotNoBA(IHandle handle, DataSet dataIn) throws DataException, ServiceException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String tbNo = headIn.getString("TBNo_");
            String partCode = headIn.getString("PartCode_");
            String cwCode = headIn.getString("CWCode_");
            DataValidateException.stopRun("领料单号不能为空", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("料号不能为空", Utils.isEmpty(partCode));
            DataValidateException.stopRun("仓别不能为空", Utils.isEmpty(cwCode));

            String tb = tbNo.substring(0, 2);
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select TBDate_ from %s", "TranC2H");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            ds.openReadonly();
            DataValidateException.stopRun(String.format("领料单 %s 不存在！", tbNo), ds.eof());

            ILotNoImpl bean = (ILotNoImpl) Application.getBean(handle, "lotNo_" + tb);
            while (dataIn.fetch()) {
                String lotNo = dataIn.getString("LotNo_");
                DataValidateException.stopRun("批号不能为空", Utils.isEmpty(lotNo));
                DataRow dataRow = new DataRow();
                dataRow.setValue("PartCode_", partCode);
                dataRow.setValue("LotNo_", lotNo);
                dataRow.setValue("CWCode_", cwCode);
                DataSet data = SvrLotNo.searchSrcNo(this, dataRow);

                while (data.fetch()) {
                    bean.save(tbNo, lotNo, ds.getFastDate("TBDate_"), partCode, data.getDouble("Num_"), cwCode, data.getString("TBNo_"));
                }
            }
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select * from %s", "TranC2B");
            mq.add("where CorpNo_='%s' and PartCode_='%s' and TBNo_='%s'", handle.getCorpNo(), partCode, tbNo);
            mq.open();
            DataValidateException.stopRun(String.format("领料单号 %s 料号 %s 的材料不存在！", tbNo, partCode), mq.eof());
            while (mq.fetch()) {
                //写入批号字段
                mq.edit();
                mq.setValue("LotNo_", dataIn.getString("LotNo_"));
                mq.post();
            }
            updateLotNoNum(handle, tbNo, partCode);
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
