/*
 * Writes completed inbound quantity back to an order line and keeps its production-finish status
 * in step. setOrd must be called first to choose the order and line. It loads all final OrdB lines
 * of that order and reuses them while the order number stays the same. updateNum adds the quantity
 * to InNum_, recomputes the remainder MakeNum_ minus InNum_, and sets MKFinish_ to 0, 1 or 2 from
 * that remainder, the auto-finish setting and rules for specific corporation numbers. For some
 * corporations it also updates material lines, queues plan changes into the given UpdateManager,
 * or starts an asynchronous MRP recalculation.
 */
package site.obvoro.manufacture.ad.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;

import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.MrpNumStockData;

@LastModified(name = "陈明", date = "2023-10-14")
public class UpdateInNum extends CustomService {

    /**
     * Holds every final line of the current order; it is reloaded only when setOrd receives a
     * different order number.
     */
    private MysqlQuery cdsOrd;

    /**
     * Empty means no order is bound, and updateNum then returns without doing anything.
     */
    private String ordNo = "";
    private int ordIt;

    public UpdateInNum(CustomService owner) {
        super.init(owner, true);

        this.cdsOrd = new MysqlQuery(this);
        this.ordNo = "";
    }

    public void updateNum(UpdateManager um, String partCode, double num) throws DataValidateException {
        // 如果无单号，则此处跳过
        if ("".equals(this.ordNo.trim())) {
            return;
        }
        // 定位要修改的订单明细
        if (!this.cdsOrd.locate("It_", this.ordIt)) {
            String msg = String.format("订单单号 %s-%d 不存在，无法回写待生产量！", this.ordNo, this.ordIt);
            throw new DataValidateException(msg);
        }
        // Status 2 counts as closed, so no further quantity may be posted to that line.
        if (this.cdsOrd.getInt("MKFinish_") == 2) {
            String msg = String.format("订单单号 %s-%s 已结案！", this.ordNo, this.ordIt);
            throw new DataValidateException(msg);
        }
        this.cdsOrd.edit();
        // oldNum is the remainder before this posting and is used later to detect leaving the 20%
        // band. Example: MakeNum_ 100 and InNum_ 70 give oldNum 30.
        double oldNum = this.cdsOrd.getDouble("MakeNum_") - this.cdsOrd.getDouble("InNum_");
        // 更新入库数量
        this.cdsOrd.setValue("InNum_", Utils.roundTo(this.cdsOrd.getDouble("InNum_") + num, -4));
        // Continuing the example, num 25 makes InNum_ 95 and newNum 5. A negative num lowers
        // InNum_ and can make the remainder positive again.
        double newNum = this.cdsOrd.getDouble("MakeNum_") - this.cdsOrd.getDouble("InNum_");
        // 判断是否自动结案
        boolean autoFinish = CorpConfig.mkAutoFinish(this);
        int oldMKFinish = this.cdsOrd.getInt("MKFinish_");
        // Zero or over-received remainder: with auto-finish the line becomes 2 and gets today's
        // finish date, otherwise it becomes 1.
        if (newNum <= 0) {
            if (autoFinish) {
                this.cdsOrd.setValue("MKFinish_", 2);
                this.cdsOrd.setValue("FinishDate_", new FastDate());
            } else {
                this.cdsOrd.setValue("MKFinish_", 1);
            }
            // 根据生产进度自动判断是否全部完成
            if (oldMKFinish == 0) {
                if ("224023".equals(this.getCorpNo()))
                    this.updateMakeListB(um, ordNo, partCode, this.cdsOrd.getString("CWCode_"), 0, 1);
            }
        } else {
            // Any positive remainder resets the status to 0 first; the rule below may raise it to
            // 1.
            this.cdsOrd.setValue("MKFinish_", 0);
            // 当未入库数量不超过生产数量的20%时，自动更新状态为完成
            if ("214011".equals(this.getCorpNo())) {
                // Example: MakeNum_ 100 and newNum 5 ≤ 20 give status 1. On a first change from 0,
                // the remaining material plan is reduced by passing -newNum with finish 2, and an
                // MRP recalculation for the part is queued.
                if (newNum <= this.cdsOrd.getDouble("MakeNum_") * 0.2) {
                    this.cdsOrd.setValue("MKFinish_", 1);
                    if (oldMKFinish == 0) {
                        this.updateMakeListB(um, this.ordNo, this.cdsOrd.getString("PartCode_"), this.cdsOrd.getString("CWCode_"), -newNum, 2);
                        AsyncService app = new AsyncService(this);
                        app.setSign(StockServices.TAppTaskPartStock.calMrpNum);
                        app.dataIn().head().setValue("PartCode_", partCode);
                        app.setSubject(String.format("自动MRP回算(部分完工入库更新生产状态引起)，料号：%s", partCode));
                        app.exec();
                    }
                } else if (oldNum > 0 && oldNum <= this.cdsOrd.getDouble("MakeNum_") * 0.2) {
                    AsyncService app = new AsyncService(this);
                    app.setSign(StockServices.TAppTaskPartStock.calMrpNum);
                    app.dataIn().head().setValue("PartCode_", partCode);
                    app.setSubject(String.format("自动MRP回算(部分完工入库更新生产状态引起)，料号：%s", partCode));
                    app.exec();
                }
            }
            if (autoFinish) {
                // The line is open again, so an auto-finish date is cleared.
                this.cdsOrd.setValue("FinishDate_", null);
            }
            // A line reopened from a finished state has its material lines reset with finish 0,
            // again only for that one corporation number.
            if (oldMKFinish != 0) {
                // 根据生产进度自动判断是否全部完成
                if ("224023".equals(this.getCorpNo()))
                    this.updateMakeListB(um, ordNo, partCode, this.cdsOrd.getString("CWCode_"), 0, 0);
            }
        }
        this.cdsOrd.post();
    }

    // 设置对应的订单单号
    public void setOrd(String ordNo, int ordIt) {
        // 打开订单内容
        if (!ordNo.equals(this.ordNo)) {
            // The query is cleared so its statement is rebuilt rather than appended to. The line
            // number alone is just stored, so switching lines within the same order reuses the
            // loaded rows.
            this.cdsOrd.clear();
            this.cdsOrd.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "OrdB", this.getCorpNo(), ordNo);
            this.cdsOrd.open();
        }
        this.ordNo = ordNo;
        this.ordIt = ordIt;
    }

    // 更新投料明细的完成状态，并回写计划数量
    private void updateMakeListB(UpdateManager um, String tbNo, String partCode, String cwCode, double num, int finish) throws DataValidateException {
        BuildQuery buildQuery = new BuildQuery(this);
        // 单据编号为空时不允许调用
        if ("".equals(tbNo)) {
            throw new DataValidateException("错误的调用方式：单据编号不允许为空！");
        }
        if ("".equals(partCode)) {
            throw new DataValidateException("错误的调用方式：商品料号不允许为空！");
        }
        // Selects the final BOML1 detail rows of every BOMB recipe whose produced part is partCode
        // in this corporation.
        buildQuery.byField("a.CorpNo_", this.getCorpNo());
        buildQuery.byField("a.PartCode_", partCode);
        buildQuery.byParam("b.Final_=1");
        buildQuery.add("select b.* from %s a", "BOMB");
        buildQuery.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        DataSet ds = buildQuery.open();
        // Without a recipe for the part, nothing is updated.
        if (ds.eof()) {
            return;
        }
        EntityMany<Makelistb> makeEntity = EntityMany.open(this, Makelistb.class, tbNo);
        for (Makelistb item : makeEntity) {
            // notNum is the quantity still to be issued, rounded to 4 decimals. Lines already
            // fully issued, or parts absent from the recipe, are skipped.
            double notNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);
            //若配方中有此料号，且此料号尚未投料完
            if (ds.locate("PartCode_", item.getPartCode_()) && notNum > 0) {
                double needNum = 0d;
                // For this corporation the whole unissued quantity is used: negated when finishing
                // (finish > 0), positive when reopening. Finish_ is always overwritten.
                if ("224023".equals(this.getCorpNo())) {
                    needNum = finish > 0 ? notNum * -1 : notNum;
                    item.setFinish_(finish);
                } else {
                    // Otherwise the plan change scales num by the recipe ratio plus losses.
                    // Example: num -5, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.1 and FixedLoss_ 0 give
                    // -11. Finish_ is set only while it is still 0.
                    needNum = Utils.roundTo(num * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4);
                    if (item.getFinish_() == 0)
                        item.setFinish_(finish);
                }
                item.post();
                // Each affected material adds one plan-quantity record dated today for cwCode to
                // the UpdateManager.
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setCwCode(cwCode);
                data.setPartCode(item.getPartCode_());
                data.setPlanNum(needNum);
            }
        }
    }

}
