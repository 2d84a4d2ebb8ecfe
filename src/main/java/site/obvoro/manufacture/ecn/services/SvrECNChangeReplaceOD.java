/*
 * Replaces the part on one sales order line with another part, all within one database
 * transaction. The order head and the line are loaded by order number and line number. The line
 * changes only when it still holds the original part and has a spare quantity above zero. Quantity
 * and outbound checks come next, then change-log entries for effective orders. Product data for
 * the new part is fetched and the line is rewritten and posted. The MRP order quantity and stock
 * books are adjusted by one UpdateManager, and registered plugins run before the commit.
 */
package site.obvoro.manufacture.ecn.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

import javax.persistence.Column;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.common.trade.TradeServices;

@Description("销售订单材料替换")
@LastModified(name = "王伟", date = "2024-04-02", main = "王伟")
@Component
public class SvrECNChangeReplaceOD
        extends CustomEntityService<SvrECNChangeReplaceOD.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Plugin hook run after the line is posted and the stock and MRP updates are executed, but
     * before the commit. It receives the order number and the integer line number of the changed
     * line.
     */
    public interface SvrECNChangeReplaceOD_processImpl extends PluginsImpl {
        void execute_ordNum(IHandle handle, String TBNo_, int it);
    }

    /**
     * Input of the service. OrdIt_ is a string used as the line key, and it is parsed with
     * Integer.parseInt for the change log, so it must hold digits for effective orders.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "原始商品料号", nullable = false)
        String Origin_;
        @Column(name = "替换商品料号", nullable = false)
        String Replace_;
        @Column(name = "订单编号", nullable = false)
        String OrdNo_;
        @Column(name = "订单单序", nullable = false)
        String OrdIt_;
        @Column(name = "数量", nullable = false)
        Double Num_;
        @Column(name = "ECN单号", nullable = false)
        String TBNo_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn)
            throws ServiceException, DataException {
        // Every write below, including the change logs, the line post and the UpdateManager
        // execution, belongs to this transaction and becomes final only at tx.commit().
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<Ordh> head = EntityOne.open(handle, Ordh.class, headIn.OrdNo_)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", headIn.OrdNo_));

            Ordh ordh = head.get();
            String cusCode = ordh.getCusCode_();
            // Chooses where the new warehouse comes from: the replacement product's data when on,
            // the order head's warehouse when off.
            boolean cwCtrl = EnableTranDetailCW.isOn(handle);
            int status = ordh.getStatus_();

            EntityOne<Ordb> one = EntityOne.open(handle, Ordb.class, headIn.OrdNo_, headIn.OrdIt_);

            Ordb ordb = one.get();
            // When the line already holds another part, or has no spare quantity left, nothing is
            // changed. The service still commits and returns ok, so a repeated call with the same
            // input does nothing.
            if (ordb.getPartCode_().equals(headIn.Origin_) && ordb.getSpareNum_() > 0) {
                UpdateManager um = new UpdateManager(handle);
                um.setBookMonth(ordh.getTBDate_().getYearMonth());
                um.addBook(new StockTotalBook());
                // This entry must be queued before the line is overwritten, because it reads the
                // old warehouse, part and quantity. Example: part A, quantity 10 in warehouse W1
                // becomes part B, quantity 8. The entries are -10 for A in W1 here and +8 for B in
                // its new warehouse after the post.
                if (status == 1 && !ordb.getMRPDisable_()) {
                    MrpNumStockData mrpData = um.add(new MrpNumStockData());
                    mrpData.setDate(ordh.getTBDate_());
                    mrpData.setCwCode(ordb.getCWCode_());
                    mrpData.setPartCode(ordb.getPartCode_());
                    mrpData.setOrdNum(-ordb.getNum_());
                }
                Double num = headIn.Num_;
                if (num <= 0) {
                    throw new DataValidateException("数量必须大于0");
                }
                // Any nonzero shipped quantity blocks the replacement, whether it is positive or
                // negative.
                if (ordb.getOutNum_() != 0) {
                    throw new DataValidateException("该订单存在出货记录，不允许替换");
                }
                // Change logs are written only for effective orders (status 1). The same log
                // object is saved once for the part code. For a quantity change it is saved again
                // with its field and values switched.
                if (status == 1) {
                    // 订单变更日志
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OD.name());
                    obj.setTbNo(headIn.OrdNo_);
                    obj.setIt(Integer.parseInt(headIn.OrdIt_));
                    obj.setLog(String.format("%s 替换了生效销售订单的赠品材料", handle.getSession().getUserName()));
                    obj.setField("PartCode_");
                    obj.setFieldName("商品编号");
                    obj.setNewValue(headIn.Replace_);
                    obj.setOldValue(headIn.Origin_);
                    obj.save(handle);

                    // Double.equals compares by value, so 10.0 against 10.0 writes no quantity
                    // log, while 10.0 against 8.0 does.
                    if (!num.equals(ordb.getNum_())) {
                        obj.setField("Num_");
                        obj.setFieldName("数量");
                        obj.setNewValue(num.toString());
                        obj.setOldValue(ordb.getNum_().toString());
                        obj.save(handle);
                    }
                }
                // 读取替换商品的资料
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(handle, DataRow.of(
                        "Code_", headIn.Replace_, "CusCode_", cusCode
                ));
                // A failed product lookup stops the run with the service's message before any
                // field of the line is changed.
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet data = svr.dataOut();

                ordb.setDesc_(data.getString("Desc_"));
                ordb.setSpec_(data.getString("Spec_"));
                ordb.setUnit_(data.getString("Unit_"));
                ordb.setUnit1_(data.getString("Unit1_"));
                ordb.setRate1_(data.getDouble("Rate1_"));
                ordb.setUPControl_(data.getInt("UPControl_"));
                ordb.setInNum_(data.getDouble("InNum_"));
                // Num_ and SpareNum_ both take the new quantity, and MakeNum_ is reset, so the
                // line starts over as fully unprepared.
                ordb.setNum_(num);
                ordb.setSpareNum_(num);
                ordb.setMakeNum_(0d);// 备货数量
                ordb.setInNum_(0d);
                ordb.setPartCode_(headIn.Replace_);
                // 默认仓库
                if (cwCtrl) {
                    ordb.setCWCode_(data.getString("CWCode_"));
                } else {
                    ordb.setCWCode_(ordh.getWHCode_());
                }
                // The delivery date is set three days after the order date.
                ordb.setOutDate_(ordh.getTBDate_().inc(Datetime.DateType.Day, 3));

                ordb.setCurStock_(data.getDouble("Stock_"));
                // 单位换算
                if (ordb.getRate1_() == 0.0) {
                    ordb.setRate1_(1.0D);
                }
                ordb.setNum1_(ordb.getNum_() / ordb.getRate1_());

                one.post(ordb);
                // Runs after the setters, so this positive entry carries the new part, warehouse
                // and quantity.
                if (status == 1 && !ordb.getMRPDisable_()) {
                    MrpNumStockData mrpData = um.add(new MrpNumStockData());
                    mrpData.setDate(ordh.getTBDate_());
                    mrpData.setCwCode(ordb.getCWCode_());
                    mrpData.setPartCode(ordb.getPartCode_());
                    mrpData.setOrdNum(ordb.getNum_());
                }
                // Applies the stock book and both MRP entries together.
                um.execute();
                PluginsFactory.getPluginsList(handle, SvrECNChangeReplaceOD_processImpl.class)
                        .forEach(item -> item.execute_ordNum(handle, ordb.getTBNo_(), ordb.getIt_()));
            }

            tx.commit();
        }
        // Returns an empty ok result whether the line was replaced or skipped.
        return new DataSet().setOk();
    }
}
