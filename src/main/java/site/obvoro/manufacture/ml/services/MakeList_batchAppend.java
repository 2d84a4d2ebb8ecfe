/*
 * Rebuilds the material-usage list of one production order by expanding the BOM of each order
 * line. execute takes a lock and opens a transaction, then refuses the run if any existing usage
 * row was already turned into purchasing. It reverses the old planned quantities in the
 * stock-total book and deletes the old usage rows, secondary rows and purchase-replacement logs.
 * It then walks the order lines: lines with ToMK_ 2 go to the plugins, and the others go to
 * appendToList, which reads the customer BOM or falls back to the generic one and merges
 * quantities into the usage and secondary lists. One UpdateManager collects every stock change and
 * executes just before the commit; with fromDB set, searchDbParts narrows expansion to parts on
 * finalized DB-type purchase documents of the order.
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
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.trade.entity.MakeListBSecondaryEntity;
import site.obvoro.common.utils.MRPAutoLocker;

@LastModified(name = "王明", date = "2023-12-13")
public class MakeList_batchAppend extends Handle {

    public MakeList_batchAppend(IHandle handle) {
        super(handle);
    }

    /**
     * Builds a DataSet that carries only the message and no success state. format goes through
     * String.format only when args are given, so a message with no args is kept exactly as
     * written. Callers return this instead of throwing, e.g. fail("订单 %s 还未确认…", ordNo).
     */
    public DataSet fail(String format, Object... args) {
        DataSet ds = new DataSet();
        if (args.length > 0) {
            ds.setMessage(String.format(format, args));
        } else {
            ds.setMessage(format);
        }
        return ds;
    }

    /**
     * Requires TBNo_ in the head; the optional head flag fromDB switches to purchase-driven
     * expansion. Returns state 1 only after the stock booking and the commit.
     */
    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("单据编号不允许为空！", !headIn.hasValue("TBNo_"));

        String ordNo = headIn.getString("TBNo_");
        List<MakeList_batchAppend_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, MakeList_batchAppend_executeImpl.class);

        // The lock key is the MRPAutoLocker class name plus the corp number followed by "DA", so
        // runs for the same corp are serialized; requestLock waits up to 3000 ms and its message
        // is thrown on failure.
        try (Locker ignored = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA");
             Transaction tx = new Transaction(this)) {

            if (!ignored.requestLock("用料单用料展开", 3000)) {
                throw new DataValidateException(ignored.message());
            }

            // 获取生产订单所有用料明细
            EntityMany<Makelistb> openB = EntityMany.open(this, Makelistb.class, ordNo);
            List<String> partCodes = new ArrayList<>();
            // Codes of the old rows are gathered for the batch-number check. A single row already
            // turned into purchasing returns a failure before anything is deleted.
            for (Makelistb makelistb : openB) {
                partCodes.add(makelistb.getPartCode_());
                if (makelistb.getPurStatus_() == Makelistb.PurStatusEnum.已转采购) {
                    return fail("此订单存在已转采购的用料明细，不允许重新进行BOM展开！");
                }
            }

            // 校验管理批号
            if (!Utils.isEmpty(partCodes)) {
                // Skipped when the order has no usage rows yet.
                ManufactureTools.checkManageNo(this, ordNo, partCodes);
            }

            String cwCode = DefaultCWCode.getString(this);
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // 现存量处理：冲减原用料明细的预产量
            if (!headIn.getBoolean("fromDB") || CorpConfig.skipDeputeInventoryControl(this)) {
                for (Makelistb detail : openB) {
                    MrpNumStockData data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(detail.getPartCode_());
                    data.setCwCode(cwCode);
                    data.setPlanNum(detail.getNeedNum_() * -1);
                }
            }

            // Deletion must come after the reversal loop, which still reads NeedNum_ of the old
            // rows; openB is then reused as the target for the new rows.
            openB.deleteAll();

            // 清除次层用料
            EntityMany<MakeListBSecondaryEntity> makeSD = EntityMany.open(this, MakeListBSecondaryEntity.class, ordNo);
            makeSD.deleteAll();


            // 清除采购替代日志
            EntityMany.open(this, PartreplaceLogEntity.class, String.valueOf(PartreplaceLogEntity.ReplaceType.采购.ordinal()), ordNo).deleteAll();



            // Throws when the production order has no lines at all.
            EntityMany<Ordb> entityOD = EntityMany.open(this, Ordb.class, ordNo)
                    .isEmptyThrow(() -> new WorkingException(String.format("生产订单编号%s不存在，请确认！", ordNo)));


            // 从用料单采购获取的明细也要参加bom计算
            DataSet dbParts = new DataSet();
            // Without fromDB, dbParts stays empty, so its eof is true and every line expands with
            // its own quantity.
            if (headIn.getBoolean("fromDB")) {
                // 查询生产单的直接采购单及委外采购单分别要采购的商品数量和供应商
                dbParts = searchDbParts(this, ordNo);
            }

            boolean enableMakelistbByIt = EnableMakelistbByIt.isOn(this);
            MysqlQuery dsH = new MysqlQuery(this);
            // Caches the customer code per sales order number, so OrdH is read once per distinct
            // TBNo_.
            HashMap<String, String> hMap = new HashMap<>();
            // Per-part usage rows for two specific corps, filled by appendToList and summarised
            // after the loop.
            DataSet dataSet=new DataSet();
            // Part cache used only by the plugins.
            BatchCache<PartinfoEntity> partList=EntityQuery.findBatch(this,PartinfoEntity.class);
            for (Ordb ordb : entityOD) {
                // 未定案的生产订单不允许展开用料表
                if (!ordb.getFinal_()) {
                    return fail("订单 %s 还未确认，不能执行此操作", ordNo);
                }
                // 全部排产完成的订单才能执行用料表展开
                else if (ordb.getToMK_() == 0) {
                    throw new DataValidateException("此订单还未全部排产完成，不允许生成用料表！");
                }
                // 如果此单的排程进度为已拆单的，则交由插件进行用料展开
                else if (ordb.getToMK_() == 2) {
                    //处理已拆单
                    for (MakeList_batchAppend_executeImpl mbe:pluginsList) {
                        mbe.execute_attachToMK2(this,partList,ordb,enableMakelistbByIt,openB);
                    }
                }
                // 以生产订单为单位进行Bom展开
                else {
                    double makeNum = ordb.getMakeNum_();
                    // A zero quantity would expand to rows holding only fixed losses, so it is
                    // rejected.
                    if (makeNum == 0) {
                        return fail("生产制令数量不允许为零");
                    }
                    String cusCode = hMap.get(ordb.getTBNo_());
                    if (Utils.isEmpty(cusCode)) {
                        dsH.clear();
                        dsH.add("select CusCode_ from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH", getCorpNo(), ordb.getTBNo_());
                        dsH.openReadonly();
                        cusCode = dsH.getString("CusCode_");
                        hMap.put(ordb.getTBNo_(), cusCode);
                    }

                    //有采购明细时，只展开采购明细中的商品，并取其采购数量与供应商
                    if (!dbParts.eof()) {
                        if (!dbParts.locate("PartCode_", ordb.getPartCode_())) {
                            continue;
                        } else {
                            makeNum = dbParts.getDouble("Num_");
                            cusCode = dbParts.getString("SupCode_");
                        }
                    }

                    appendToList(openB, um, ordb.getPartCode_(), cusCode, makeNum, cwCode, ordNo, dataSet,ordb.getIt_(), makeSD, headIn.getBoolean("fromDB"), enableMakelistbByIt);
                    // Marks the line as expanded and saves it.
                    ordb.setStatus_(true);
                    ordb.post();
                }
            }
            // For these corps, dataSet rows are merged by part: makeNum is summed, while useNum,
            // AssNum_ and BaseNum_ come from the first row. Each matching usage row gets Remark_
            // as useNum and makeNum rounded to 4 decimals and joined by a backtick. E.g. two lines
            // with makeNum 10 and 20 and useNum 0.5 give "0.5`30.0".
            if ("222019".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())) {
                DataSet data = new DataSet();
                dataSet.first();
                while (dataSet.fetch()) {
                    if (data.locate("partCode", dataSet.getString("partCode"))) {
                        //如果找到相同料号，就对makeNum进行累加
                        data.setValue("makeNum", dataSet.getDouble("makeNum") + data.getDouble("makeNum"));
                    } else {
                        //没有找到就创建并赋值
                        data.append();
                        data.setValue("partCode", dataSet.getString("partCode"));
                        data.setValue("useNum", dataSet.getDouble("useNum"));
                        data.setValue("makeNum", dataSet.getDouble("makeNum"));
                        data.setValue("AssNum_", dataSet.getDouble("AssNum_"));
                        data.setValue("BaseNum_", dataSet.getDouble("BaseNum_"));
                    }
                }
                openB.updateAll(detail -> {
                    if (data.locate("partCode", detail.getPartCode_())) {
                        String useNum = null;
                        if ("194005".equals(this.getCorpNo())) {
                            // 如果data的数量为零,则把分子分母拼接起来
                            useNum = (Utils.roundTo(data.getDouble("useNum"), -4) == 0) ? data.getString("AssNum_") + "/" + data.getString("BaseNum_") : String.valueOf(Utils.roundTo(data.getDouble("useNum"), -4));

                        } else {
                            useNum = String.valueOf(Utils.roundTo(data.getDouble("useNum"), -4));
                        }
                        detail.setRemark_(useNum + "`" + String.valueOf(Utils.roundTo(data.getDouble("makeNum"), -4)));
                    }
                });
            }


            // Books every collected reversal and new planned quantity in one pass before the
            // commit.
            um.execute();

            tx.commit();

            return new DataSet().setState(1);
        }
    }

    /**
     * Expands one product's single-level BOM into usage rows of openB and secondary rows of
     * makeSD, merging repeated parts. Stock plan entries go into um, and the extra per-piece rows
     * into dataSet.
     */
    private void appendToList(EntityMany<Makelistb> openB, UpdateManager um, String productCode, String cusCode,
                              double makeNum, String cwCode, String ordNo,  DataSet dataSet, int ordIt,
                              EntityMany<MakeListBSecondaryEntity> makeSD,
                              boolean fromDB, boolean enableMakelistbByIt) throws PartNotFindException, WorkingException, DataValidateException {
        // 查询指定料号的BOM表，并取出需要的数据
        BuildQuery f1 = new BuildQuery(this);
        // Matches only finalized BOM lines that are not at-cost and whose BOM header belongs to
        // cusCode. PartInfo is joined twice: pi is the component and p is the parent, which
        // supplies PClass3.
        f1.byField("a.CorpNo_", this.getCorpNo());
        f1.byField("a.PartCode_", productCode);
        f1.byParam("b.Final_=1");
        f1.byField("h.CusCode_", cusCode);
        f1.byParam("(b.AtCost_=0 or b.AtCost_ is null)");
        f1.add("select a.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,pi.Used_,pi.Desc_,pi.Spec_,");
        f1.add("pi.Class1_,pi.Class2_,p.Class3_ as PClass3,pi.ForbidPur_,pi.Unit_,b.ProcCode_,b.Select_");
        f1.add("from %s a ", "BOMB");
        f1.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        f1.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f1.add("inner join %s p on p.CorpNo_=a.CorpNo_ and p.Code_=a.PartCode_", "PartInfo");
        f1.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        MysqlQuery cdsBOM = f1.open();

        // Falls back to BOMs whose header customer code is blank after trimming. If none exists,
        // the error names the product's description and spec.
        if (cdsBOM.eof()) {
            // 找不到客户专用BOM时，改用通用BOM
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("a.CorpNo_", this.getCorpNo());
            f2.byField("a.PartCode_", productCode);
            f2.byParam("b.Final_=1");
            f2.byParam("(b.AtCost_=0 or b.AtCost_ is null)");
            f2.byParam("ltrim(rtrim(h.CusCode_))=''");
            f2.add("select a.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,pi.Used_,pi.Desc_,pi.Spec_,");
            f2.add("pi.Class1_,pi.Class2_,p.Class3_ as PClass3,pi.ForbidPur_,pi.Unit_,b.ProcCode_,b.Select_");
            f2.add("from %s a ", "BOMB");
            f2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
            f2.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
            f2.add("inner join %s p on p.CorpNo_=a.CorpNo_ and p.Code_=a.PartCode_", "PartInfo");
            f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
            cdsBOM = f2.open();
            if (cdsBOM.eof()) {
                GetPartInfo part = new GetPartInfo(this);
                PartinfoEntity record = part.lookup(productCode);
                throw new DataValidateException(String.format("商品[%s,%s]%s不存在相应的BOM表，请确认", record.getDesc_(), record.getSpec_(), productCode));
            }
        }

        cdsBOM.first();
        while (cdsBOM.fetch()) {
            // A component with Used_ 2 aborts the whole run, which rolls nothing into the commit.
            if (cdsBOM.getInt("Used_") == 2) {
                throw new DataValidateException(String.format("BOM表 %s 中存在已停用的材料【%s】，请修正BOM表后再执行此操作！", cdsBOM.getString("TBNo_"), cdsBOM.getString("Desc_") + "," + cdsBOM.getString("Spec_")));
            }

            //指定帐套在BOM展开的时候，跳过禁止采购的原料
            if ("222019".equals(this.getCorpNo()) && cdsBOM.getBoolean("ForbidPur_")) {
                continue;
            }

            // 计算出用量
            String partCode = cdsBOM.getString("PartCode_");
            int point = ObvoroCommon.getPoint(this, cdsBOM.getString("Unit_"));
            // The quantity is makeNum × AssNum_ / BaseNum_ × (1 + LoseRate_) + FixedLoss_, rounded
            // to the unit's decimal places. E.g. 100 × 2 / 1 × 1.05 + 3 = 213.
            double num = Utils.roundTo(makeNum * cdsBOM.getDouble("AssNum_") / cdsBOM.getDouble("BaseNum_") * (1 + cdsBOM.getDouble("LoseRate_")) + cdsBOM.getDouble("FixedLoss_"), -point);

            //指定帐套料件数量向上取整，油漆除外
            if (("204020".equals(this.getCorpNo()) || "204017".equals(this.getCorpNo()) || "222019".equals(this.getCorpNo())) && !"油漆".equals(cdsBOM.getString("Class2_"))) {
                num = Utils.ceil(num);
            }

            //指定帐套料件为半成品时，数量取整数
            if ("214007".equals(this.getCorpNo()) && "半成品".equals(cdsBOM.getString("Class1_"))) {
                // The cast truncates toward zero, e.g. 7.9 becomes 7.
                num = (int) num;
            }
            // 指定帐套父件为电镀时，数量乘以1.15后取整
            if ("214011".equals(this.getCorpNo()) && "电镀".equals(cdsBOM.getString("PClass3"))) {
                // For example, 213 × 1.15 = 244.95, which rounds to 245.
                num = (int) Utils.roundTo(num * 1.15, 0);
            }

            // 料件有勾选【选购件】时，用料数量设为0
            if (cdsBOM.getBoolean("Select_")) {
                // Runs after all the adjustments, so an optional part always ends at 0 but still
                // gets its usage and secondary rows.
                num = 0;
            }

            // 记入现存量表的预产量
            if (!fromDB || "224023".equals(this.getCorpNo())) {
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                data.setPlanNum(num);
            }

            // 将商品数量汇写到插入时临时记录变量 needNum
            // 中，以备后续使用
            double needNum = num;
            // 将商品记录写入用料表，并且要将相同商品的数合并在一起
            boolean isLocate;
            // The merge key is part plus order line when the option is on, otherwise part only; in
            // that case new rows store OrdIt_ 0.
            if (enableMakelistbByIt) {
                isLocate = openB.dataSet().locate("PartCode_;OrdIt_", partCode, ordIt);
            } else {
                isLocate = openB.dataSet().locate("PartCode_", partCode);
            }
            if (isLocate) {
                // The predicate mirrors the locate key, so only the row of the same part (and
                // line) is increased.
                openB.updateAll((item) -> {
                    if (item.getPartCode_().equals(partCode)
                            && (!enableMakelistbByIt || Integer.valueOf(ordIt).equals(item.getOrdIt_()))) {
                        item.setNeedNum_(item.getNeedNum_() + needNum);
                    }
                });
            } else {
                openB.insert(item -> {
                    item.setOrdNo_(ordNo);
                    item.setPartCode_(partCode);
                    item.setOrdIt_(enableMakelistbByIt ? ordIt : 0);
                    item.setNeedNum_(needNum);
                    item.setOrdNum_((double) 0);
                    item.setTakeNum_((double) 0);
                    item.setReqNum_((double) 0);
                    // Current stock is captured only when the row is first inserted.
                    item.setCurStock_(GetStockTotal.getStockNum(this, this.getCorpNo(), partCode));
                    item.setDullAdd_((double) 0);
                    item.setDullDel_((double) 0);
                    item.setFinal_(false);
                    item.setRemark_("");
                });
            }

            // 在次层用料中写入用料记录
            double assNum = cdsBOM.getDouble("AssNum_");
            int baseNum = cdsBOM.getInt("BaseNum_");
            double loseRate = cdsBOM.getDouble("LoseRate_");
            double fixedLoss = cdsBOM.getDouble("FixedLoss_");
            String procCode = cdsBOM.getString("ProcCode_");
            // Keyed by line, part and process. A repeat keeps the first BOM values and adds
            // nothing.
            if (!makeSD.dataSet().locate("it_;part_code_;proc_code_", ordIt, partCode, procCode)) {
                makeSD.insert(item -> {
                    item.setTb_no_(ordNo);
                    item.setIt_(ordIt);
                    item.setPart_code_(partCode);
                    item.setProc_code_(procCode);
                    item.setAss_num_(assNum);
                    item.setBase_num_(baseNum);
                    item.setLose_rate_(loseRate);
                    item.setFixed_loss_(fixedLoss);
                });
            }

            //指定帐套记录当前料号与工单号的对应关系，以及当前料号每pcs的用量
            if ("222019".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())) {
                // Per-piece usage: the same formula without makeNum and without unit rounding.
                // Repeats for the same part, order and line add to useNum, while makeNum keeps the
                // first value.
                double partNum = cdsBOM.getDouble("AssNum_") / cdsBOM.getDouble("BaseNum_") * (1 + cdsBOM.getDouble("LoseRate_")) + cdsBOM.getDouble("FixedLoss_");
                if (dataSet.locate("partCode;ordNo;it", partCode, ordNo, ordIt)) {
                    //如果找到相同料号，就对useNum进行累加
                    dataSet.setValue("useNum", dataSet.getDouble("useNum") + Utils.roundTo(partNum, -4));
                } else {
                    //没有找到就创建并赋值
                    dataSet.append();
                    dataSet.setValue("partCode", partCode);
                    dataSet.setValue("ordNo", ordNo);
                    dataSet.setValue("it", ordIt);
                    dataSet.setValue("useNum", Utils.roundTo(partNum, -4));
                    dataSet.setValue("makeNum", makeNum);
                    dataSet.setValue("AssNum_", cdsBOM.getDouble("AssNum_"));
                    dataSet.setValue("BaseNum_", cdsBOM.getDouble("BaseNum_"));
                }
            }
        }
    }



    // 查询生产单对应的采购单单据-委外单也属于采购单
    public static DataSet searchDbParts(IHandle handle, String ordNo) throws ServiceException {
        // Sums PurB.Num_ per part over finalized DB-type purchase headers whose lines point at the
        // order through ODNo_. SupCode_ is taken from the grouped rows. The query itself is
        // returned as the read-only result.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.PartCode_,sum(b.Num_) as Num_,h.SupCode_ from %s h", "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TB_", TBType.DB.name());
        where.eq("h.Final_", true);
        where.eq("b.ODNo_", ordNo);
        where.build();
        query.add("group by PartCode_");
        query.openReadonly();
        return query;
    }

    /**
     * Implementations found by PluginsFactory handle lines with ToMK_ 2. They receive the shared
     * openB, so the rows they add are saved with the same commit.
     */
    public interface MakeList_batchAppend_executeImpl extends PluginsImpl {
        public void execute_attachToMK2(IHandle handle, BatchCache<PartinfoEntity> partList, Ordb ordb, boolean enableMakelistbByIt, EntityMany<Makelistb> openB) throws DataException;

    }
}
