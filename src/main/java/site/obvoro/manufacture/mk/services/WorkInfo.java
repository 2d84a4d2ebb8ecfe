/*
 * Caches finished quantities per work-order operation. getFinishNum sums WorkPiece Num_ once per
 * order, line and step key and keeps the total, and updateCache shifts that cached total by a
 * change.
 */
package site.obvoro.manufacture.mk.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.LastModified;

import java.util.HashMap;
import java.util.Map;

@LastModified(name = "赵六", date = "2023-09-14")
public class WorkInfo {
    private IHandle handle;
    private final Map<String, Double> workMap = new HashMap<>();

    public WorkInfo(IHandle handle) {
        this.handle = handle;
    }

    // 返回工单某个工序当前完成数量
    public double getFinishNum(String makeNo, int makeIt, String stepCode) {
        String key = String.format("%s,%s,%s", makeNo, makeIt, stepCode);
        if (!workMap.containsKey(key)) {
            MysqlQuery cdsOP = new MysqlQuery(handle);
            cdsOP.add("select sum(Num_) as Num from %s", "WorkPiece");
            cdsOP.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("TBNo_", makeNo)
                    .eq("It_", makeIt)
                    .eq("StepCode_", stepCode)
                    .build();
            cdsOP.openReadonly();
            workMap.put(key, cdsOP.eof() ? 0.0 : cdsOP.getDouble("Num"));
        }
        return workMap.get(key);
    }

    // 更新缓存
    public void updateCache(String makeNo, int makeIt, String stepCode, double changeNum) {
        String key = String.format("%s,%s,%s", makeNo, makeIt, stepCode);
        // getFinishNum must have run for the same key first, since an absent entry would unbox
        // null.
        workMap.put(key, workMap.get(key) + changeNum);
    }
}
