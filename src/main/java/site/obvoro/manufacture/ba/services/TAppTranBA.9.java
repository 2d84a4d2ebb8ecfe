package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;

@Component
@Scope("prototype")
@Description("领料单")
@LastModified(main = "王磊", name = "王磊", date = "2024-04-24")
public class TAppTranBA extends CustomService {

    public interface TAppTranBA_searchNumberImpl extends PluginsImpl {
        void searchNumber_attchTable(MysqlQuery dsPlan);

        void searchNumber_attachField(MysqlQuery dsPlan);
    }

    private void appendBA(TranBAStore store, UpdateManager um, String tbNo, String it, double backNum, boolean enableMakelistbByIt) throws DataException, ServiceException {
        MysqlQuery dsPlan = new MysqlQuery(this);
        dsPlan.add("select OrdNo_,OrdIt_,Num_,PartCode_,CWCode_,Remark_,LotNo_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .eq("It_", it).build();
        dsPlan.open();
        // Stops when no line of this number and item exists, before any return row is changed.
        DataValidateException.stopRun("没有找到领料单号：" + tbNo, dsPlan.eof());
        // A return may equal the picked amount but never exceed it.
        if (backNum > dsPlan.getDouble("Num_"))
            throw new DataValidateException("退料数量不允许大于领料数量！");


        //明细
        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        GetPartInfo partInfo = new GetPartInfo(this);
        partInfo.prepare(dsPlan.getString("PartCode_"));
        String cwCode = dsPlan.getString("CWCode_");
        String partCode = dsPlan.getString("PartCode_");
        String lotNo = dsPlan.getString("LotNo_");

        // When the ordering-line setting is on, returns merge per order line; otherwise every line
        // of one order with the same part and lot goes to one return row.
        boolean isLocate = enableMakelistbByIt ?
                cdsTranB.locate("PartCode_;OrdNo_;OrdIt_;LotNo_",
                        new Object[]{
                                partCode,
                                dsPlan.getString("OrdNo_"),
                                dsPlan.getString("OrdIt_"),
                                lotNo
                        }
                ) :
                cdsTranB.locate("PartCode_;OrdNo_;LotNo_",
                        new Object[]{
                                partCode,
                                dsPlan.getString("OrdNo_"),
                                lotNo
                        }
                );

        if (isLocate) {
            cdsTranB.edit();
            // A return row that already exists gains the returned amount, so returning the same
            // line twice adds up here.
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + backNum);
            cdsTranB.setValue("LotNo_", lotNo);
        } else {
            store.appendBody();
            cdsTranB.edit();
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Num_", backNum);
            cdsTranB.setValue("CWCode_", cwCode);
            PartinfoEntity part = partInfo.lookup(partCode);
            cdsTranB.setValue("Desc_", part.getDesc_());
            cdsTranB.setValue("Spec_", part.getSpec_());
            cdsTranB.setValue("Unit_", part.getUnit_());
            // A box count of zero is stored as 1, so the Num1_ division below never divides by
            // zero for a new row.
            cdsTranB.setValue("Rate1_", (part.getBoxNum_() == 0) ? 1 : part.getBoxNum_());
            cdsTranB.setValue("CostUP_", part.getCostUP_());
            cdsTranB.setValue("OriUP_", part.getInUP_());
            cdsTranB.setValue("CurStock_", GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")));
            cdsTranB.setValue("OrdNo_", dsPlan.getString("OrdNo_"));
            cdsTranB.setValue("OrdIt_", dsPlan.getInt("OrdIt_"));
            cdsTranB.setValue("WKNo_", dsPlan.getString("WKNo_"));
            cdsTranB.setValue("Remark_", Utils.isEmpty(dsPlan.getString("Remark_")) ? tbNo : dsPlan.getString("Remark_") + "/" + tbNo);
            cdsTranB.setValue("LotNo_", lotNo);
        }
        // Amount and box quantity are worked out again after each add, so they follow the merged
        // Num_.
        cdsTranB.setValue("OriAmount_", Utils.roundTo(cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"), -2));
        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_") / cdsTranB.getDouble("Rate1_"));
        cdsTranB.post();

        //批次扫描
        if (!Utils.isEmpty(lotNo)) {
            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class, (st) -> {
                st.eq("PartCode_", partCode);
                st.eq("TBNo_", tbNo);
                st.eq("CWCode_", cwCode);
                st.eq("Final_", true);
            });
            // Lot rows are saved with the return's own number and date, one per final lot detail
            // of this part, order and warehouse.
            ILotNoImpl bean = (ILotNoImpl) Application.getBean(this, "lotNo_" + TBType.AM.name());
            for (LotNoDetailEntity item : entityMany) {
                bean.save(cdsTranH.getString("TBNo_"), item.getLotNo_(), cdsTranH.getFastDate("TBDate_"), partCode, 0, cwCode, item.getSrcNo_());
            }
        }

        //更新库存
        MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
        data.setDate(cdsTranH.getFastDate("TBDate_"));
        data.setCwCode(cwCode);
        data.setPartCode(cdsTranB.getString("PartCode_"));
        // The pick amount is negated, so a return shows in stock as a negative pick of the whole
        // row amount.
        data.setPickNum(cdsTranB.getDouble("Num_") * -1);
    }


    /*
     * 查询领料单各料号汇总数量
     * */
    public DataSet searchNumber(IHandle handle, DataRow dataIn) throws ServiceException, DataException {
        List<TAppTranBA_searchNumberImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppTranBA_searchNumberImpl.class);
        MysqlQuery dsPlan = new MysqlQuery(this);
        String tbNo = dataIn.getString("TBNo_");
        // Empty only is checked here; a missing TBNo_ must give an empty string, not null, or
        // isEmpty would throw.
        DataValidateException.stopRun("领料单号不能为空", tbNo.isEmpty());
        dsPlan.add("select sum(b.Num_) as Num_,sum(b.Num1_) as Num1_,");
        dsPlan.add("b.Rate1_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,s.Stock_,");
        // Remarks of all lines of a part are joined with no separator between them.
        dsPlan.add("group_concat(distinct b.Remark_ separator \"\") as Remark_");
        pluginsList.forEach(item -> item.searchNumber_attachField(dsPlan));
        dsPlan.add("from %s b", "TranC2B");
        dsPlan.add("inner join %s s on s.CorpNo_=b.CorpNo_ and " +
                "s.PartCode_=b.PartCode_ and s.CWCode_=b.CWCode_", "StockNum");
        pluginsList.forEach(item -> item.searchNumber_attchTable(dsPlan));
        // Stock is joined only for the current year and month, so parts with no stock row this
        // month drop out of the summary.
        dsPlan.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("s.YM_", new Datetime().getYearMonth()).build();
        dsPlan.add("group by b.PartCode_");
        dsPlan.add("order by b.PartCode_");
        dsPlan.open();
        return dsPlan.setState(1);
    }

    /*
     * 按料号修改领退料单数量，并按原比例分摊到各明细
     * */
    public DataSet updateNumber(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        String tbNo = dataIn.head().getString("TBNo_");
        // Numbers starting with the pick prefix count as picks; anything else is named a return in
        // messages.
        String text = tbNo.startsWith(TBType.BA.name()) ? "领料" : "退料";
        DataValidateException.stopRun(String.format("%s单号不能为空", text), Utils.isEmpty(tbNo));

        // Duplicate part codes are removed for the IN filter; each input row still runs the
        // sharing once, so a repeated part is shared out again from the totals read before any
        // edit.
        List<String> partList = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
        MysqlQuery dsPlan = new MysqlQuery(handle);
        dsPlan.add("select PartCode_,count(*) as Count_,sum(Num_) as Num_ from %s", "TranC2B");
        dsPlan.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("TBNo_", tbNo)
                .in("PartCode_", partList).build();
        dsPlan.add("group by PartCode_");
        dsPlan.openReadonly();

        String key = String.join(".", handle.getCorpNo(), tbNo);
        try (Locker lock = new Locker(Tranc2hEntity.class.getSimpleName(), key);
             Transaction tx = new Transaction(handle)) {
            // The lock is keyed by company and order number, so two edits of the same order cannot
            // share out quantities at the same time; after waiting 3000 ms the call gives up and
            // throws.
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");

            //查询明细
            MysqlQuery query3 = new MysqlQuery(handle);
            query3.add("select * from %s", "TranC2B");
            query3.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo)
                    .in("PartCode_", partList).build();
            query3.open();
            int count;
            double endNum, num, cenNum;
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                DataValidateException.stopRun(String.format("找不到%s单号为%s 料号%s 的数据", text, tbNo, partCode),
                        !dsPlan.locate("PartCode_", partCode));
                endNum = 0;
                num = 0;
                count = 1;
                query3.first();
                while (query3.fetch()) {
                    if (partCode.equals(query3.getString("PartCode_"))) {
                        // Any row of this part that is already final aborts the whole call, and
                        // the transaction is closed without commit.
                        if (query3.getBoolean("Final_")) {
                            throw new DataValidateException(String.format("当前领料单 %s 已生效，不允许进行此操作！", tbNo));
                        }

                        query3.edit();
                        if (dsPlan.getDouble("Num_") != 0)
                            num = Utils.roundTo((query3.getDouble("Num_") / dsPlan.getDouble("Num_") * dataIn.getDouble("Num_")), -2);

                        // Rounding to four places stops tiny float error from making a sum that
                        // equals the new total compare as smaller.
                        cenNum = Utils.roundTo(endNum + num, -4);

                        // Every row but the last gets its rounded share of the new total; the last
                        // row takes the remainder so the rows add up exactly. Example: rows 3 and
                        // 7 (total 10), new total 5: the first gets 1.5, the last gets 5 - 1.5 =
                        // 3.5.
                        if (count < dsPlan.getInt("Count_")) {
                            // Once the running total reaches the new total, this row takes what is
                            // left and count stops rising, so each later row gets new total minus
                            // endNum, which is zero.
                            if (cenNum < dataIn.getDouble("Num_")) {
                                query3.setValue("Num_", num);
                                endNum = cenNum;
                                count++;
                            } else {
                                query3.setValue("Num_", dataIn.getDouble("Num_") - endNum);
                                endNum = dataIn.getDouble("Num_");
                            }
                        } else {
                            query3.setValue("Num_", dataIn.getDouble("Num_") - endNum);
                            endNum = dataIn.getDouble("Num_");
                        }

                        query3.setValue("Num1_", query3.getDouble("Num_") / query3.getDouble("Rate1_"));
                        query3.setValue("OriAmount_", Utils.roundTo(query3.getDouble("OriUP_") * query3.getDouble("Num_"), -2));
                        query3.setValue("Remark_", dataIn.getString("Remark_"));
                        query3.post();
                    }
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /*
     * 修改仓别
     * */
    public DataSet updateCWCode(IHandle handle, DataSet dataIn) throws
            ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String newCWcode = dataIn.head().getString("newCWCode");
            DataValidateException.stopRun("修改的仓别不能为空", Utils.isEmpty(newCWcode));

            //新仓库数量
            MysqlQuery stock = new MysqlQuery(handle);
            stock.add("select Stock_,PartCode_ from %s", "StockNum");
            stock.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .eq("YM_", new Datetime().getYearMonth())
                    .eq("CWCode_", newCWcode).build();
            stock.openReadonly();

            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

                //领退料单头
                cdsTranH.edit();
                cdsTranH.setValue("WHCode_", newCWcode);
                cdsTranH.post();

                //领退料单体
                while (cdsTranB.fetch()) {
                    cdsTranB.edit();
                    // Parts with no stock row in the new warehouse this month show zero current
                    // stock.
                    if (stock.locate("PartCode_", cdsTranB.getString("PartCode_")))
                        cdsTranB.setValue("CurStock_", stock.getDouble("Stock_"));
                    else
                        cdsTranB.setValue("CurStock_", 0);
                    cdsTranB.setValue("CWCode_", newCWcode);
                    cdsTranB.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /*
     * 合并领料单
     * */
    public DataSet mergeBA(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery mergeB = new MysqlQuery(handle);
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            String mergeTBNo = "";

            //领料单
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
                //第一个领料单为合并单头
                if (dataIn.recNo() == 1) {
                    mergeTBNo = tbNo;
                    continue;
                }

                //合并明细
                mergeB.clear();
                mergeB.add("select * from %s", "TranC2B");
                mergeB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", mergeTBNo).build();
                mergeB.add("order by It_ desc");
                mergeB.open();
                // The target must already have lines, since the next line number comes from its
                // highest one.
                DataValidateException.stopRun(String.format("领料单号 %s 的单身数据为空！", mergeTBNo), mergeB.eof());
                int maxIt = mergeB.getInt("It_") + 1;
                OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
                while (cdsTranB.fetch()) {
                    String partCode = cdsTranB.getString("PartCode_");
                    String ordNo = cdsTranB.getString("OrdNo_");
                    String it = cdsTranB.getString("It_");
                    // Lines match on part, order and line number; a match adds the quantity,
                    // otherwise the source line is copied under the next free line number.
                    if (mergeB.locate("PartCode_;OrdNo_;It_", partCode, ordNo, it)) {
                        mergeB.edit();
                        mergeB.setValue("Num_", mergeB.getDouble("Num_") + cdsTranB.getDouble("Num_"));
                        mergeB.setValue("Num1_", Utils.roundTo(mergeB.getDouble("Num_") / mergeB.getDouble("Rate1_"), -4));
                        mergeB.setValue("OriAmount_", mergeB.getDouble("Num_") * mergeB.getDouble("OriUP_"));
                        mergeB.post();
                    } else {
                        mergeB.append();
                        mergeB.copyRecord(cdsTranB.current(), cdsTranB.fields());
                        mergeB.setValue("TBNo_", mergeTBNo);
                        mergeB.setValue("It_", maxIt);
                        mergeB.post();
                        ++maxIt;
                    }
                }

                // The merged source order is closed with status -1 and marked for sync again, and
                // the user doing it is recorded.
                cdsTranH.edit();
                cdsTranH.setValue("Status_", -1);
                cdsTranH.setValue("SyncStatus_", 0);
                // 合并领料单，记录修改人
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
            }
            DataSet data = new DataSet();
            data.head().setValue("tbNo", mergeTBNo);
            tx.commit();
            return data.setState(1);
        }
    }

    /*
     * 批次管理 未扫描批次料号
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceException
     */
    public DataSet notScanLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.TBNo_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_");
        cdsTranB.add("from %s b", "TranC2B");
        cdsTranB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", tbNo)
                .eq("p.UseLotNumber_", true).build();
        cdsTranB.add("group by b.PartCode_");
        cdsTranB.openReadonly();
        return cdsTranB.setState(1);
    }

    /*
     * 批次管理 已扫描批次料号
     * @param handle
     * @param headIn
     * @return
     * @throws ServiceException
     */
    public DataSet scanLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("领料单号不能为空！", Utils.isEmpty(tbNo));
        //查询领料单扫描批次数据
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select p.Desc_,p.Spec_,p.Unit_,b.LotNo_,");
        detail.add("b.PartCode_,b.CWCode_,sum(b.Num_) as Num_,p.Volume_");
        detail.add("from %s b", "t_lotno_detail");
        detail.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = detail.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        // 料号为可选筛选条件
        if (headIn.hasValue("PartCode_"))
            where.eq("b.PartCode_", headIn.getString("PartCode_"));
        where.eq("b.TBNo_", tbNo).eq("p.UseLotNumber_", true);
        where.build();
        detail.add("group by b.PartCode_,b.LotNo_,b.CWCode_");
        detail.openReadonly();

        //查询库存
        List<String> lotNos = detail.records().stream().map(m -> m.getString("LotNo_"))
                .distinct().collect(Collectors.toList());
        MysqlQuery stock = null;
        // Lot stock is queried only when lots were found, so an empty IN list is never built.
        if (!Utils.isEmpty(lotNos)) {
            stock = new MysqlQuery(handle);
            stock.add("select LotNo_,PartCode_,CWCode_," +
                    "sum(case when Type_=0 then Num_ else -Num_ end) as Stock");
            stock.add("from %s", "t_lotno_detail");
            stock.addWhere().eq("CorpNo_", this.getCorpNo()).in("LotNo_", lotNos).eq("Final_", true).build();
            stock.add("group by PartCode_,LotNo_,CWCode_");
            stock.openReadonly();
        }
        while (detail.fetch()) {
            if (stock != null && stock.locate("LotNo_;PartCode_;CWCode_", detail.getString("LotNo_"),
                    detail.getString("PartCode_"), detail.getString("CWCode_"))) {
                detail.setValue("Stock", stock.getDouble("Stock"));
                // The length is filled only for a nonzero volume; otherwise it stays empty.
                if (detail.getDouble("Volume_") != 0) {
                    detail.setValue("length", Utils.roundTo(
                            stock.getDouble("Stock") / detail.getDouble("Volume_"), -2));
                }
            }
        }
        return detail.setState(1);
    }
}
