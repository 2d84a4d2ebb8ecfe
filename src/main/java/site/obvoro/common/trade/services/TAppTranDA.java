/*
 * Serves purchase orders kept in PurH (head) and PurB (lines). download reads one order, modify
 * rewrites the lines of an order that is not final, and update_finish sets close flags line by
 * line. AppendShopingCar turns part requests from a sales order's purchase plan into draft
 * purchase orders in two passes. First it resolves each part's quantity and supplier and groups
 * the lines by supplier. Then, inside one transaction, it creates one order per supplier and marks
 * the plan rows as turned to purchase.
 */
package site.obvoro.common.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DADefaultSupCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.trade.purchase.CreatePur;

/**
 * 采购订单（DA）服务：单头 PurH，单身 PurB。由订单的采购计划生成时，每个厂商（商品主要厂商，否则最后厂商，
 * 否则默认厂商）一张草稿采购单
 */
@Component
public class TAppTranDA implements IService {

    /** 采购订单的单头与单身 */
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("TBNo_");
        DataSet head = ParamQuery.open(handle, "select * from PurH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo);
        // A missing head raises DataQueryException instead of returning an empty set.
        if (head.eof())
            throw new DataQueryException("采购订单 %s 不存在", tbNo);
        DataSet dataOut = ParamQuery.open(handle, "select * from PurB where CorpNo_=? and TBNo_=? order by It_",
                handle.getCorpNo(), tbNo);
        // The head fields are copied onto the line data set, so one result carries both.
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }

    /** 修改采购订单单身：以传入的明细为准，未传入的明细删除，传入的明细更新数量与备注 */
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataValidateException {
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("单据编号不允许为空！", tbNo.isEmpty());
        // Only status 1 blocks the edit, so drafts and voided orders can still be changed.
        DataValidateException.stopRun("已生效的采购订单不允许修改！", ParamQuery.open(handle,
                "select Status_ from PurH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), tbNo).getInt("Status_") == 1);
        try (Transaction tx = new Transaction(handle)) {
            List<Integer> items = new ArrayList<>();
            for (DataRow row : dataIn) {
                items.add(row.getInt("It_"));
                ParamQuery.exec(handle, "update PurB set Num_=?,Remark_=? where CorpNo_=? and TBNo_=? and It_=?",
                        row.getDouble("Num_"), row.getString("Remark_"), handle.getCorpNo(), tbNo, row.getInt("It_"));
            }
            // Deletion runs after the updates and uses the It_ list gathered above. An input It_
            // that is not stored updates nothing and does not add a line.
            for (DataRow row : ParamQuery.open(handle, "select It_ from PurB where CorpNo_=? and TBNo_=?",
                    handle.getCorpNo(), tbNo))
                if (!items.contains(row.getInt("It_")))
                    ParamQuery.exec(handle, "delete from PurB where CorpNo_=? and TBNo_=? and It_=?", handle.getCorpNo(),
                            tbNo, row.getInt("It_"));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** 采购订单明细单项结案（Value 为新的结案状态），记录结案备注 */
    public DataSet update_finish(IHandle handle, DataSet dataIn) throws DataValidateException {
        for (DataRow row : dataIn) {
            // Rows are updated one at a time. A row that matches no line (count 0) stops the loop
            // with an error naming that TBNo_ and It_.
            int count = ParamQuery.exec(handle, "update PurB set Finish_=?,FinishRemark_=? where CorpNo_=? and TBNo_=? and It_=?",
                    row.getInt("Value"), row.getString("FinishRemark_"), handle.getCorpNo(), row.getString("TBNo_"),
                    row.getInt("It_"));
            DataValidateException.stopRun(String.format("找不到采购订单明细 %s-%s", row.getString("TBNo_"), row.getString("It_")),
                    count == 0);
        }
        return new DataSet().setOk();
    }

    /**
     * 按订单的采购计划生成采购订单。单头 OrdNo_（订单），可有 DeptCode_（部门）、Remark_（备注）；单身 PartCode_、
     * ReqNum_（请购数量，未给时取采购计划的申购数量，未设时为未领数量）。采购计划改为已转采购；返回各采购单号 TBNo_
     */
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn)
            throws DataValidateException, WorkingException, PartNotFindException {
        DataRow headIn = dataIn.head();
        String ordNo = headIn.getString("OrdNo_");
        // At least one input line is required, and an empty input stops before any query.
        DataValidateException.stopRun("请选择要生成采购单的商品！", dataIn.eof());
        DataSet ord = ParamQuery.open(handle, "select ManageNo_ from OrdH where CorpNo_=? and TBNo_=?", handle.getCorpNo(), ordNo);
        // The order's ManageNo_ is carried to the new orders. When the order is missing or its
        // ManageNo_ is empty, the order number itself is used.
        String manageNo = ord.eof() || "".equals(ord.getString("ManageNo_")) ? ordNo : ord.getString("ManageNo_");
        Map<String, DataSet> bySup = new LinkedHashMap<>();
        for (DataRow row : dataIn) {
            String partCode = row.getString("PartCode_");
            double reqNum;
            // A ReqNum_ given in the input wins, and the plan row is read only when it is absent.
            if (row.hasValue("ReqNum_"))
                reqNum = row.getDouble("ReqNum_");
            else {
                DataSet plan = ParamQuery.open(handle, "select ReqNum_,NeedNum_,TakeNum_ from MakeListB "
                        + "where CorpNo_=? and OrdNo_=? and PartCode_=?", handle.getCorpNo(), ordNo, partCode);
                DataValidateException.stopRun(String.format("订单 %s 的采购计划中没有料号 %s", ordNo, partCode), plan.eof());
                // The plan's ReqNum_ is used when positive, otherwise the unissued quantity. For
                // example, ReqNum_ 0, NeedNum_ 10 and TakeNum_ 4 give 6. A result of 0 or less
                // stops on the next check.
                reqNum = plan.getDouble("ReqNum_") > 0 ? plan.getDouble("ReqNum_")
                        : plan.getDouble("NeedNum_") - plan.getDouble("TakeNum_");
            }
            DataValidateException.stopRun(String.format("商品 %s 的请购数量必须大于0！", partCode), reqNum <= 0);
            DataSet part = ParamQuery.open(handle, "select SupCode_,LastSupCode_ from PartInfo where CorpNo_=? and Code_=?",
                    handle.getCorpNo(), partCode);
            if (part.eof())
                throw new PartNotFindException(partCode);
            // The supplier is the part's main supplier, then its last supplier, then the company
            // default option. If all three are empty, the job stops.
            String supCode = !"".equals(part.getString("SupCode_")) ? part.getString("SupCode_")
                    : !"".equals(part.getString("LastSupCode_")) ? part.getString("LastSupCode_")
                            : Application.getBean(DADefaultSupCode.class).getValue(handle);
            if ("".equals(supCode))
                throw new WorkingException(String.format("商品编号 %s 没有找到可下单的供应商，作业停止！", partCode));
            // LinkedHashMap keeps suppliers in the order they first appear, so the returned
            // numbers follow the input order. The same part given twice becomes two lines.
            DataRow line = bySup.computeIfAbsent(supCode, k -> new DataSet()).append().current();
            line.setValue("PartCode_", partCode);
            line.setValue("ReqNum_", reqNum);
        }
        DataSet dataOut = new DataSet();
        String whCode = DefaultCWCode.getString(handle);
        String remark = headIn.getString("Remark_");
        CreatePur pur = new CreatePur(handle);
        try (Transaction tx = new Transaction(handle)) {
            for (Map.Entry<String, DataSet> entry : bySup.entrySet()) {
                String supCode = entry.getKey();
                // The number, head and lines for each supplier are created inside the single
                // transaction, and nothing is committed until every supplier's order has been
                // saved.
                String tbNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                TBStore store = TBFactory.getBean(handle, TBType.DA);
                store.open(tbNo);
                MysqlQuery head = store.getQuery(0);
                pur.appendPurH(head, tbNo, supCode, manageNo, whCode);
                // The head is edited again only when a department is given or the remark is
                // non-empty. Otherwise it keeps the values set by appendPurH.
                if (headIn.hasValue("DeptCode_") || !"".equals(remark)) {
                    head.edit();
                    head.setValue("DeptCode_", headIn.getString("DeptCode_"));
                    head.setValue("Remark_", remark);
                    head.post();
                }
                GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
                for (DataRow row : entry.getValue()) {
                    String partCode = row.getString("PartCode_");
                    double num = row.getDouble("ReqNum_");
                    // The price is the supplier's price for the part if there is one, then the
                    // price from orGetCDPrice for this quantity, then the base price.
                    pur.appendPurB(store.getQuery(1), null, tbNo, partCode, num,
                            price.of(partCode).orGetCDPrice(num).orGetBasePrice().get(), false, new FastDate(), remark, whCode,
                            ordNo, 0, false);
                    // The plan rows for this order and part get PurStatus_ 1. A part listed twice
                    // is marked once per line, with the same result.
                    ParamQuery.exec(handle, "update MakeListB set PurStatus_=1 where CorpNo_=? and OrdNo_=? and PartCode_=?",
                            handle.getCorpNo(), ordNo, partCode);
                }
                // save writes the head and lines held by the store, and only then is the number
                // added to the output.
                store.save();
                dataOut.append().setValue("TBNo_", tbNo);
            }
            tx.commit();
        }
        return dataOut.setOk();
    }
}
