/*
 * Keeps the taken quantity of one order's MakeListB rows in step with what is converted from them.
 * setOrdNo must run first: it loads that order's rows for the handle's corporation, and each
 * update then adds a quantity to one row and recomputes its finish flag.
 */
package site.obvoro.manufacture.ml.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.LastModified;

/***
 * 需求单服务
 * 
 */
@LastModified(name = "王小明", date = "2023-12-15")
public class UpdateMakeList {
    private IHandle handle;
    private String corpNo;
    private MysqlQuery dsList;
    private String ordNo;

    public UpdateMakeList(IHandle handle) {
        super();
        this.handle = handle;
        this.corpNo = handle.getCorpNo();
    }

    public void setOrdNo(String ordNo) {
        if (null == ordNo || "".equals(ordNo)) {
            throw new RuntimeException("订单单号不允许为空！");
        }
        // The same number again keeps the rows already loaded, including edits that were posted
        // through them.
        if (ordNo.equals(this.ordNo)) {
            return;
        }
        this.ordNo = ordNo;
        // 查询需求单当前订单相关数据
        dsList = new MysqlQuery(handle);
        dsList.add("select * from %s", "MakeListB");
        dsList.addWhere().eq("CorpNo_", corpNo).eq("OrdNo_", ordNo).build();
        dsList.open();
    }

    /**
     * 更新需求单已转量
     * 
     * @param partCode
     * @param takeNum
     */
    public void update(String partCode, Double takeNum) {
        update(0, partCode, takeNum);
    }

    /**
     * 更新需求单已转量
     *
     */
    public void update(int ordIt, String partCode, Double takeNum) {
        if (null == ordNo || "".equals(ordNo)) {
            throw new RuntimeException("订单单号不允许为空！");
        }
        // No rows, or no row matching both part code and line, means the quantity is ignored
        // without error.
        if (dsList.size() == 0) {
            return;
        }
        if (!dsList.locate("PartCode_;OrdIt_", partCode, ordIt)) {
            return;
        }
        dsList.edit();
        dsList.setValue("TakeNum_", dsList.getDouble("TakeNum_") + takeNum);
        // 修改需求单是否结束标识
        if (dsList.getDouble("NeedNum_") <= dsList.getDouble("TakeNum_")) {
            dsList.setValue("Finish_", 1);
        } else {
            dsList.setValue("Finish_", 0);
        }
        dsList.post();
    }
}
