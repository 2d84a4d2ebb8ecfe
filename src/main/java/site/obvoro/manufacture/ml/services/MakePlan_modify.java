/*
 * Changes how the lines of one effective sales order are scheduled for production and keeps the
 * MRP demand books in step. execute checks the order header and lines first. Inside a transaction
 * it then applies each input line's requested ToMK_ status and make quantity, and queues
 * MrpNumStockData changes on an UpdateManager that applies them in one execute call. Finally it
 * derives the header ToMK_ from all lines. Reverting a scheduled line also reverses and deletes
 * the order's purchase plan rows, unless any of them has already been turned into a purchase.
 * Plugins implementing the nested interface are called when make quantities are set or cleared.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;

@LastModified(name = "张三", date = "2023-09-01")
public class MakePlan_modify extends Handle {

    public MakePlan_modify(IHandle handle) {
        super(handle);
    }

    /**
     * Returns a result holding only the message; it is never given the state 1 that marks success.
     */
    public DataSet fail(String message, Object... args) {
        DataSet dataSet = new DataSet();
        if (args.length > 0) {
            dataSet.setMessage(String.format(message, args));
        } else {
            dataSet.setMessage(message);
        }
        return dataSet;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        // At most one plugin is looked up; when none is present every plugin call below is
        // skipped.
        Optional<MakePlan_modify_executeImpl> plugins = PluginsFactory.getPluginsOne(this, MakePlan_modify_executeImpl.class);
        DataRow headIn = dataIn.head();

        String ordNo = headIn.getString("TBNo_");
        // stopRun throws when its condition is true, so a missing TBNo_ ends the call before ordNo
        // is escaped.
        DataValidateException.stopRun("生产订单编号不允许为空！", !headIn.hasValue("TBNo_"));
        // 转义后再拼入SQL
        String safeOrdNo = ordNo.replace("\\", "\\\\").replace("'", "''");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "OrdH");
        cdsTranH.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTranH.add("and TBNo_='%s'", safeOrdNo);
        cdsTranH.open();
        // Only a found, effective (Final_) order of type OD can be changed; each failure returns a
        // message instead of throwing.
        if (cdsTranH.eof()) {
            return this.fail("订单 %s 没有找到！", ordNo);
        }
        if (!cdsTranH.getBoolean("Final_")) {
            return this.fail("订单 %s 未生效！", ordNo);
        }
        if (!TBType.OD.name().equals(cdsTranH.getString("TB_"))) {
            return this.fail("仅允许修改销售订单的制令数量！");
        }

        MysqlQuery cdsTranB = new MysqlQuery(this);

        cdsTranB.add("select * from %s", "OrdB");
        cdsTranB.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTranB.add("and TBNo_='%s'", safeOrdNo);
        cdsTranB.open();
        if (cdsTranB.eof()) {
            return this.fail("订单 %s 内容为空！", ordNo);
        }

        while (cdsTranB.fetch()) {
            if (cdsTranB.getInt("UPControl_") < 0) {//创建时标识为不允许更改状态的数据，则修改其转MK标识为取消转MK
                cdsTranB.edit();
                cdsTranB.setValue("ToMK_", 2);
                cdsTranB.post();
            }
        }

        // Purchase plan rows of the order, grouped by purchase status. The map is shared by all
        // input lines, so once one line has cleared it, later lines skip the reversal.
        EntityMany<Makelistb> makeList = EntityMany.open(this, Makelistb.class, ordNo);
        Map<Makelistb.PurStatusEnum, List<Makelistb>> makeMap = makeList.stream().collect(Collectors.groupingBy(Makelistb::getPurStatus_));

        // 订单排产权限
        PassportRecord passport = new PassportRecord(this, "make.plan.manage");
        try (Transaction tx = new Transaction(this)) {
            UpdateManager um = new UpdateManager(this);
            // Stock changes are booked in the month of the order date.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());

            dataIn.first();
            cdsTranB.first();
            while (dataIn.fetch()) {
                DataRow item = dataIn.current();
                int ordIt = item.getInt("It_");
                DataValidateException.stopRun("生产订单序号不允许为空！", !item.hasValue("It_"));

                // An It_ not found on the order ends the call with a message; commit is never
                // reached, so earlier lines are not committed.
                if (!cdsTranB.locate("It_", ordIt)) {
                    return this.fail("订单 %s-%s 没有找到！", ordNo, ordIt);
                }
                // Finished lines are forced to status 2 with no make quantity and skip the MRP
                // step, whatever status was requested.
                if (cdsTranB.getInt("Finish_") == 2 || cdsTranB.getInt("MKFinish_") == 2) {// 这个单据说明可能转了MK单或者自制单，那么说明就没有已排产的情况存在
                    cdsTranB.edit();
                    cdsTranB.setValue("ToMK_", 2);
                    cdsTranB.setValue("MakeNum_", 0);
                    cdsTranB.post();
                    continue;
                }

                double num = 0;
                cdsTranB.edit();
                // Without ToMK_ in the input the line keeps its status and num stays 0, so the MRP
                // record below adds nothing to the make quantity.
                if (item.exists("ToMK_")) {
                    int curStatus = cdsTranB.getInt("ToMK_");
                    int newStatus = item.getInt("ToMK_");
                    switch (newStatus) {
                        case 1:
                            // Scheduling needs the make.plan.manage passport, checked per line. A
                            // non-empty MKNos_ means the line already went to an MK sheet, and the
                            // request is rejected.
                            if (!passport.isFinish())
                                return this.fail("您没有订单排产的权限，无法排产");
                            // 判断不能再重复排产
                            DataValidateException.stopRun(String
                                            .format("订单 %s-%s 已转MK单进行批次排产，不需要再进行排产！", ordNo, ordIt),
                                    !"".equals(cdsTranB.getString("MKNos_")));

                            // 重新启用MRP时补回订单需求
                            if (cdsTranB.getBoolean("MRPDisable_")) {
                                MrpNumStockData mrpSetData = um.add(new MrpNumStockData());
                                mrpSetData.setDate(cdsTranH.getFastDate("TBDate_"));
                                mrpSetData.setPartCode(cdsTranB.getString("PartCode_"));
                                mrpSetData.setCwCode(cdsTranB.getString("CWCode_"));
                                // Restored demand is the quantity not yet shipped: Num_ 100 with
                                // OutNum_ 30 adds 70.
                                mrpSetData.setOrdNum(cdsTranB.getDouble("Num_") - cdsTranB.getDouble("OutNum_"));
                                cdsTranB.setValue("MRPDisable_", false);
                            }

                            // The old status is kept so quantity changes on lines that were
                            // already scheduled can be rejected below.
                            int toMK = cdsTranB.getInt("ToMK_");
                            cdsTranB.setValue("ToMK_", newStatus);
                            // 修改：如果有制令数量才变更
                            if (item.hasValue("MakeNum_")) {
                                double makeNum = item.getDouble("MakeNum_");
                                // num is the change in make quantity that goes to the MRP books:
                                // raising 40 to 60 gives 20. A requested 0 also moves the line to
                                // status 2.
                                num = makeNum - cdsTranB.getDouble("MakeNum_");
                                DataValidateException.stopRun("制令数据不允许小于零", makeNum < 0);
                                cdsTranB.setValue("MakeNum_", makeNum);
                                if (makeNum == 0) {
                                    cdsTranB.setValue("ToMK_", 2);
                                }
                            } else {
                                // Without a requested quantity the whole order quantity is made,
                                // and num is what that adds to the old make quantity.
                                num = cdsTranB.getDouble("Num_") - cdsTranB.getDouble("MakeNum_");
                                cdsTranB.setValue("MakeNum_", cdsTranB.getDouble("Num_"));
                            }
                            // An already scheduled line may only be confirmed again at the same
                            // quantity: with MakeNum_ 100, a request for 100 passes, while 120
                            // gives num 20 and stops.
                            DataValidateException.stopRun(String.format("订单 %s-%s 已排产状态不允许变更制令数量！", ordNo, ordIt), (toMK == 1) && (num != 0));
                            // The plugin sees the line after its status and quantity were set.
                            plugins.ifPresent(items -> items.execute_setMakeNum(this, cdsTranB.current()));
                            break;
                        case 0: // 如果原来是排产状态的话，那么需要将排产状态的采购信息清空
                            // Reversal applies only when the line was scheduled and the order
                            // still has plan rows; any row already turned into a purchase blocks
                            // the change.
                            if (curStatus == 1 && !makeMap.isEmpty()) {
                                if (!Utils.isEmpty(makeMap.get(Makelistb.PurStatusEnum.已转采购))) {
                                    return fail("订单 %s 已存在转采购的明细，不允许修改排产状态", ordNo);
                                }
                                List<Makelistb> waitList = makeMap.get(Makelistb.PurStatusEnum.待转采购);
                                List<Makelistb> noNeedList = makeMap.get(Makelistb.PurStatusEnum.无需采购);
                                // Only when at least one row is waiting for purchase do waiting
                                // rows and rows needing none get their NeedNum_ taken out of the
                                // planned quantity, at the default warehouse with today's date.
                                // The rows are then deleted and the map cleared.
                                if (!Utils.isEmpty(waitList)) {
                                    String cwCode = DefaultCWCode.getString(this);
                                    if (!Utils.isEmpty(noNeedList)) {
                                        waitList.addAll(noNeedList);
                                    }
                                    waitList.forEach(entity -> {
                                        MrpNumStockData mrpWaitData = um.add(new MrpNumStockData());
                                        mrpWaitData.setDate(new FastDate());
                                        mrpWaitData.setPartCode(entity.getPartCode_());
                                        mrpWaitData.setCwCode(cwCode);
                                        mrpWaitData.setPlanNum(entity.getNeedNum_() * -1.0D);
                                    });
                                    makeList.deleteAll();
                                    makeMap.clear();
                                }
                            }
                            // The plugin is called before MakeNum_ is cleared, so it still sees
                            // the old quantity; num becomes its negative, for example -50 for a
                            // line holding 50.
                            plugins.ifPresent(items -> items.execute_subMakeNum(this, cdsTranB.current()));
                            num = 0 - cdsTranB.getDouble("MakeNum_");
                            cdsTranB.setValue("ToMK_", newStatus);
                            cdsTranB.setValue("MakeNum_", 0);
                            break;
                        // Handled exactly like status 0; only the stored status value differs.
                        case 2: // 如果原来是排产状态的话，那么需要将排产状态的采购信息清空
                            if (curStatus == 1 && !makeMap.isEmpty()) {
                                if (!Utils.isEmpty(makeMap.get(Makelistb.PurStatusEnum.已转采购))) {
                                    return fail("订单 %s 已存在转采购的明细，不允许修改排产状态", ordNo);
                                }
                                List<Makelistb> waitList = makeMap.get(Makelistb.PurStatusEnum.待转采购);
                                List<Makelistb> noNeedList = makeMap.get(Makelistb.PurStatusEnum.无需采购);
                                if (!Utils.isEmpty(waitList)) {
                                    String cwCode = DefaultCWCode.getString(this);
                                    if (!Utils.isEmpty(noNeedList)) {
                                        waitList.addAll(noNeedList);
                                    }
                                    waitList.forEach(entity -> {
                                        MrpNumStockData mrpWaitData = um.add(new MrpNumStockData());
                                        mrpWaitData.setDate(new FastDate());
                                        mrpWaitData.setPartCode(entity.getPartCode_());
                                        mrpWaitData.setCwCode(cwCode);
                                        mrpWaitData.setPlanNum(entity.getNeedNum_() * -1.0D);
                                    });
                                    makeList.deleteAll();
                                    makeMap.clear();
                                }
                            }
                            plugins.ifPresent(items -> items.execute_subMakeNum(this, cdsTranB.current()));
                            num = 0 - cdsTranB.getDouble("MakeNum_");
                            cdsTranB.setValue("ToMK_", newStatus);
                            cdsTranB.setValue("MakeNum_", 0);
                            break;
                        // Any other requested status ends the call with a message before commit.
                        default:
                            return fail("不允许把状态由 %s 改为 %s", curStatus, newStatus);
                    }
                }
                // 增加需求数据
                if (TBType.OD.name().equals(cdsTranH.getString("TB_")) && cdsTranB.getDouble("MakeNum_") >= 0) {
                    // The header is always OD at this point, so every line with a non-negative
                    // MakeNum_ queues a make quantity change of num, zero included.
                    MrpNumStockData mrpData = um.add(new MrpNumStockData());
                    mrpData.setDate(cdsTranH.getFastDate("TBDate_"));
                    mrpData.setCwCode(cdsTranB.getString("CWCode_"));
                    mrpData.setPartCode(cdsTranB.getString("PartCode_"));
                    mrpData.setMakeNum(num);
                }
                cdsTranB.post();
            }
            // All queued stock changes are applied to the books in one call, after every line was
            // handled.
            um.execute();

            // 修改生产部门
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.edit();
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
                cdsTranH.post();
            }

            // 修改头表转MK标记
            CountRecord count = new CountRecord(cdsTranB).run(record -> record.getString("ToMK_"));
            if (count.getCount("0") > 0) {
                cdsTranH.edit();
                cdsTranH.setValue("ToMK_", 0);
                cdsTranH.post();
            } else {
                if (count.getCount("1") > 0) {
                    cdsTranH.edit();
                    cdsTranH.setValue("ToMK_", 1);
                    cdsTranH.post();
                } else {
                    cdsTranH.edit();
                    cdsTranH.setValue("ToMK_", 2);
                    cdsTranH.post();
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Plugin hooks, both given the current OrdB row. execute_setMakeNum runs after a line is
     * scheduled with its new quantity, and execute_subMakeNum runs before a line's make quantity
     * is cleared.
     */
    public interface MakePlan_modify_executeImpl extends PluginsImpl {

        void execute_setMakeNum(IHandle handle, DataRow item);

        void execute_subMakeNum(IHandle handle, DataRow item);

    }

}
