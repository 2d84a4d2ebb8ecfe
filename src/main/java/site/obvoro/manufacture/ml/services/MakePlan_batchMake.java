/*
 * Schedules production for a batch of sales orders listed in the input rows, and all of it runs
 * inside one transaction committed after the loop. Each order's header is checked first. A first
 * UpdateManager then releases lines flagged MRPDisable_, and a second pass sets MakeNum_ and ToMK_
 * per line from the GetMrpNum requirement and posts those amounts through another UpdateManager.
 * The header then gets the batch ManageNo_ and a ToMK_ derived from its lines, may trigger
 * automatic MRP, and is handed to MakePlan_createDA. Any exception skips the commit.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.CountRecord;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import site.obvoro.common.admin.options.corp.EnableAutoMRP;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.trade.TradeServices;

public class MakePlan_batchMake extends Handle {

    public MakePlan_batchMake(IHandle session) {
        super(session);
    }

    /**
     * The message is passed through String.format only when arguments are given, so a text
     * containing "%" with no arguments is kept verbatim.
     */
    public DataSet fail(String format, Object... args) {
        DataSet result = new DataSet();
        if (args.length > 0)
            result.setMessage(String.format(format, args));
        else
            result.setMessage(format);
        return result;
    }

    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        // 进行逻辑判断
        {
            // An input with no rows stops the run, and the "make.plan.manage" permission must be
            // finished before any order is touched.
            DataValidateException.stopRun("批次排产数据为空，无法执行！", dataIn.eof());

            PassportRecord passport = new PassportRecord(this, "make.plan.manage");
            if (!passport.isFinish()) {
                throw new WorkingException("您没有订单排产的权限，无法批次排产");
            }
        }

        GetMrpNum mrpOut = new GetMrpNum(this);
        mrpOut.setReadBuff(false);

        // One ManageNo_ from the input head is shared by every order in the batch.
        String manageNo_ = dataIn.head().getString("ManageNo_");
        boolean enableAutoMRP = EnableAutoMRP.isOn(this);

        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);

        DataSet dataOut = new DataSet();

        try (Transaction tx = new Transaction(this)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");

                // dsH and dsB are reused for each order, so clear() resets the previous SQL before
                // the next one is built.
                dsH.clear();
                dsH.add("select * from %s", "OrdH");
                dsH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
                dsH.open();
                // 单据判断
                {
                    if (dsH.eof())
                        throw new TBNoNotFindException(tbNo);
                    if (!dsH.getBoolean("Final_"))
                        throw new WorkingException(String.format("订单 %s 还未生效！", tbNo));

                    if (!TBType.OD.name().equals(dsH.getString("TB_")))
                        throw new WorkingException("只允许销售订单进行批次排产！");

                    // A header with a non-zero ToMK_ is skipped silently and its lines are not
                    // touched.
                    if (dsH.getInt("ToMK_") != 0)
                        continue;
                }

                // 申请预扣取消
                UpdateManager um1 = new UpdateManager(this);
                // Both update managers book into the month of the order date.
                um1.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
                um1.addBook(new StockTotalBook());

                // 写入排产数量
                UpdateManager um2 = new UpdateManager(this);
                um2.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
                um2.addBook(new StockTotalBook());

                dsB.clear();
                dsB.add("select b.*,p.PartSource_ from %s b", "OrdB");
                dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
                dsB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
                dsB.open();

                //1、申请预扣取消
                while (dsB.fetch()) {
                    // Each MRPDisable_ line queues its outstanding quantity, Num_ minus OutNum_
                    // (10 ordered with 4 shipped gives 6), and has the flag cleared.
                    if (dsB.getBoolean("MRPDisable_")) {
                        MrpNumStockData mns = um1.add(new MrpNumStockData());
                        mns.setDate(dsH.getFastDate("TBDate_"));
                        mns.setPartCode(dsB.getString("PartCode_"));
                        mns.setCwCode(dsB.getString("CWCode_"));
                        mns.setOrdNum(dsB.getDouble("Num_") - dsB.getDouble("OutNum_"));

                        dsB.edit();
                        dsB.setValue("MRPDisable_", false);
                        dsB.post();
                    }
                }
                // The release is executed before the second pass reads requirements from
                // GetMrpNum.
                um1.execute();

                //2、计算排产数量
                dsB.first();
                while (dsB.fetch()) {
                    int it = dsB.getInt("It_");

                    // 检查排产条件
                    {
                        // A line already linked to MK numbers, sales-closed or production-closed
                        // throws, which aborts the whole batch and skips the commit.
                        if (!Utils.isEmpty(dsB.getString("MKNos_")))
                            throw new WorkingException(String.format("订单 %s-%s 已转MK单进行批次排产，不需要再进行排产！", tbNo, it));
                        if (dsB.getInt("Finish_") == 2)
                            throw new WorkingException(String.format("订单 %s，序 %s 已经销售结案！", tbNo, it));
                        if (dsB.getInt("MKFinish_") == 2)
                            throw new WorkingException(String.format("订单 %s，序 %s 已经生产结案！", tbNo, it));
                    }

                    String partCode = dsB.getString("PartCode_");
                    dsB.edit();
                    // A negative UPControl_ marks the line ToMK_ 2 and keeps its stored MakeNum_.
                    if (dsB.getInt("UPControl_") < 0) {
                        dsB.setValue("ToMK_", 2);
                    } else {
                        // For this corporation, lines with PartSource_ 1 are scheduled for the
                        // full ordered quantity.
                        if ("214021".equals(this.getCorpNo()) && dsB.getInt("PartSource_") == 1) {
                            dsB.setValue("ToMK_", 1);
                            dsB.setValue("MakeNum_", dsB.getDouble("Num_"));
                        } else {
                            double reqNum = mrpOut.getReqNum(partCode);
                            // The quantity to make is the smaller of the requirement and the
                            // ordered amount. A requirement of 8 on 5 ordered gives 5; a
                            // requirement of 0 gives 0 and ToMK_ 2.
                            double makeNum = Math.min(reqNum, dsB.getDouble("Num_"));
                            if (makeNum == 0) {
                                dsB.setValue("ToMK_", 2);
                            } else {
                                dsB.setValue("ToMK_", 1);
                            }
                            dsB.setValue("MakeNum_", makeNum);
                        }
                    }
                    dsB.post();

                    // MakeNum_ is read back after posting, so each branch, including the
                    // UPControl_ one, books whatever value the line now holds.
                    double makeNum = dsB.getDouble("MakeNum_");
                    MrpNumStockData mns = um2.add(new MrpNumStockData());
                    mns.setDate(dsH.getFastDate("TBDate_"));
                    mns.setCwCode(dsB.getString("CWCode_"));
                    mns.setPartCode(partCode);
                    mns.setMakeNum(makeNum);
                }
                um2.execute();

                // 备注单号，便于查询
                dsH.edit();
                // An empty header ManageNo_ takes the trimmed input; otherwise a non-empty input
                // is appended after "~", so "A" plus "B" gives "A~B".
                if (Utils.isEmpty(dsH.getString("ManageNo_"))) {
                    dsH.setValue("ManageNo_", manageNo_.trim());
                } else {
                    if (!Utils.isEmpty(manageNo_)) {
                        dsH.setValue("ManageNo_", dsH.getString("ManageNo_").trim() + "~" + manageNo_);
                    }
                }
                dsH.post();

                // 更新订单转MK的状态
                CountRecord count = new CountRecord(dsB).run(record -> record.getString("ToMK_"));
                int value;
                if (count.getCount("0") > 0) {
                    // 有未转M的单子，状态为0
                    value = 0;
                } else {
                    if (count.getCount("1") > 0) {
                        // 部分转M，状态为1
                        value = 1;
                    } else {
                        // 全部为不转M的单子，状态为2
                        value = 2;
                    }
                }
                dsH.edit();
                dsH.setValue("ToMK_", value);
                dsH.post();

                // 自动进行请购演算
                if (enableAutoMRP && value == 1) {
                    TradeServices.TAppTranOD.autoMRP.callLocal(this, DataRow.of("TBNo_", tbNo)).isOkElseThrow();
                }

                // 直接生成送货单
                MakePlan_createDA create = new MakePlan_createDA(this);
                DataSet resultSet = new DataSet();
                resultSet.head().setValue("TBNo_", tbNo);
                resultSet.head().setValue("CreateBySelfToDA", false);
                // dataOut is replaced for each order processed, so only the last order's createDA
                // result is returned. If every order is skipped, the result stays an empty
                // dataset.
                dataOut = create.execute(resultSet);
            }

            tx.commit();
        }
        return dataOut.setState(1);
    }
}
