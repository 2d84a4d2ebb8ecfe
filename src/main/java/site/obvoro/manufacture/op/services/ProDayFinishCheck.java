/*
 * Checks, before an order is closed, whether its lines still have draft production reports. Each
 * check call looks up one draft report for one order line and records it in checkMap. After all
 * lines are checked, outCheckMap writes the collected messages into the output head. The map
 * builds up across calls, so one instance should cover one batch of checks.
 */
package site.obvoro.manufacture.op.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.core.ParamQuery;

/**
 * 订单结案前检查：订单明细尚有未确认（草稿）的生产日报时不允许结案，并列出这些明细
 */
public class ProDayFinishCheck {
    private final IHandle handle;
    /**
     * LinkedHashMap keeps messages in the order the lines were checked; checking the same line
     * twice replaces its report number.
     */
    private final Map<String, String> checkMap = new LinkedHashMap<>();

    public ProDayFinishCheck(IHandle handle) {
        this.handle = handle;
    }

    /** 有草稿日报时返回 true（不可结案） */
    public boolean check(String ordNo, int ordIt) {
        // Status_=0 marks draft headers; limit 1 is enough because one draft report already blocks
        // closing.
        DataSet ds = ParamQuery.open(handle, "select h.TBNo_ from ProDayB b inner join ProDayH h"
                + " on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and b.OrdNo_=? and b.OrdIt_=? and h.Status_=0 limit 1",
                handle.getCorpNo(), ordNo, ordIt);
        if (ds.eof())
            return false;
        checkMap.put(ordNo + "-" + ordIt, ds.getString("TBNo_"));
        return true;
    }

    /** 未结案的明细写入输出单头 checkMsg（表单以此提示） */
    public void outCheckMap(DataSet dataOut) {
        if (checkMap.isEmpty())
            return;
        StringBuilder sb = new StringBuilder();
        // Example: key "A001-2" with report "R01" adds "订单 A001-2 有未确认的报工单 R01，不允许结案；"; the
        // messages are joined with no separator beyond the trailing "；".
        checkMap.forEach((item, tbNo) -> sb.append(String.format("订单 %s 有未确认的报工单 %s，不允许结案；", item, tbNo)));
        dataOut.head().setValue("checkMsg", sb.toString());
    }
}
