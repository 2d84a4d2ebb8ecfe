/*
 * Applies edited need, requisition and stock-preparation quantities to the material rows of one
 * production order, all inside one transaction. The head carries OrdNo_ and fromDB. Each body row
 * is matched to a stored Makelistb by part code joined with item number. Parts whose TransNum_
 * changes are first checked against linked documents by ManufactureTools.checkManageNo. Rows may
 * queue MrpNumStockData deltas into an UpdateManager, which runs its StockTotalBook only after
 * every row is posted. An unmatched row or a disallowed change returns a message DataSet before
 * commit.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 生产用料表维护
 *
 */
@LastModified(name = "张三", date = "2023-12-13")
public class MakeList_modify extends Handle {

    public MakeList_modify(IHandle handle) {
        super(handle);
    }

    // 用于回传错误讯息
    public DataSet fail(String format, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0)
            dataSet.setMessage(String.format(format, args));
        else
            dataSet.setMessage(format);
        return dataSet;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();

        // 检查单号
        DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("OrdNo_"));

        DataValidateException.stopRun("要修改的内容为空！", dataIn.size() == 0);

        String ordNo = headIn.getString("OrdNo_");
        boolean fromDB = headIn.getBoolean("fromDB");

        // 打开订单用料表
        EntityMany<Makelistb> entitys = EntityMany.open(this, Makelistb.class, ordNo);
        Map<String, Makelistb> map = entitys.map(item -> item.getPartCode_() + item.getOrdIt_());

        try (Transaction tx = new Transaction(this)) {
            String cwCode = DefaultCWCode.getString(this);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // 检查生产单是否已被添加至领料单或外购单（检查料号）
            List<String> partCodes = dataIn.records().stream().filter(f -> {
                String partCode = f.getString("PartCode_");
                String key = partCode + f.getInt("OrdIt_");
                if (map.containsKey(key)) {
                    Makelistb makelistb = map.get(key);
                    double oldNeedNum = makelistb.getTransNum_() == null ? 0 : makelistb.getTransNum_();
                    if (!f.hasValue("TransNum_"))
                        return false;

                    return oldNeedNum != f.getDouble("TransNum_");
                }
                return false;
            }).map(m -> m.getString("PartCode_")).collect(Collectors.toList());
            if (!Utils.isEmpty(partCodes))
                ManufactureTools.checkManageNo(this, ordNo, partCodes);

            var is204017 = ("204017").equals(getCorpNo());

            // Rewinds the cursor so fetch() visits every body row from the first.
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String key = partCode + dataIn.getInt("OrdIt_");
                double needNum = dataIn.getDouble("NeedNum_");
                double reqNum = dataIn.getDouble("ReqNum_");
                if (!map.containsKey(key))
                    return fail("订单用料表中，找不到：%s", partCode);

                var makelistb = map.get(key);
                double oldNeedNum = makelistb.getNeedNum_();
                double oldReqNum = makelistb.getReqNum_();

                // The stock delta is queued when the data did not come from the DB or the corp
                // config skips deputed inventory control. PlanNum is the new need minus the old
                // need: 10 to 12 gives +2, and 12 to 10 gives -2.
                if (!fromDB || CorpConfig.skipDeputeInventoryControl(this)) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(partCode);
                    data.setCwCode(cwCode);
                    data.setPlanNum(needNum - oldNeedNum);
                }

                // Only rows whose PurStatus_ has ordinal 0 may change need or requisition freely.
                // For other rows only corp 204017 continues, and each changed quantity is written
                // to one-year history.
                var isChange = (needNum != oldNeedNum) || (reqNum != oldReqNum);
                if ((makelistb.getPurStatus_().ordinal() != 0) && isChange) {
                    if (!is204017)
                        return fail("只允许修改待转采购的项目： %s", partCode);
                    else {
                        if (needNum != oldNeedNum)
                            // 记录修改历史
                            HistoryLevel.Year1.append(this, String.format(
                                    "%s 将订单 %s 中的商品 %s 需求数量由 %s 修改为 %s", getUserCode(), ordNo,
                                    partCode, oldNeedNum, needNum));

                        if (reqNum != oldReqNum)
                            HistoryLevel.Year1.append(this, String.format(
                                    "%s 将订单 %s 中的商品 %s 请购数量由 %s 修改为 %s", getUserCode(), ordNo,
                                    partCode, oldReqNum, reqNum));
                    }
                }

                // 更新订单采购需求数量
                makelistb.setNeedNum_(needNum);

                // 更新订单请购数量
                makelistb.setReqNum_(reqNum);

                // 更新订单备料库存数量
                if (dataIn.current().hasValue("TransNum_")) {
                    // TransNum_ is overwritten only when supplied, so omitting it keeps the stored
                    // value.
                    makelistb.setTransNum_(dataIn.getDouble("TransNum_"));
                }

                makelistb.post();
            }
            // Stock book updates run once, after all rows are posted and before the commit.
            um.execute();
            tx.commit();
        }

        // State 1 marks success; results from fail carry no state.
        return new DataSet().setState(1);
    }

}
