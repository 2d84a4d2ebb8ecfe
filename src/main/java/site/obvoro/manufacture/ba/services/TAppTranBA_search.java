/*
 * Serves read-only queries over pick documents in TranC2H and TranC2B. execute() turns the request
 * header into BuildQuery filters and returns matching headers. Each header is enriched with the
 * department name, the entry and update user names, an optional summary of its lines, and the
 * audit record when Status_ is 2. backPicking() returns the lines of confirmed BA documents,
 * joined with their header and PartInfo, for building returns. Each line gets a default return
 * quantity, the department name and, when it has an order number, the required quantity from
 * MakeListB.
 */
package site.obvoro.manufacture.ba.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.trade.TradeServices;

@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-12")
public class TAppTranBA_search implements IService {

    /**
     * 带出领料查询列表
     *
     * @param handle 上下文
     * @param dataIn 表头为查询条件
     * @return 领料单单头资料，附带部门名称、录入人员与修改人员姓名
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        // The request head carries only filter values; every filter is scoped to the caller's
        // company first.
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(handle);
        // 查询参数
        f.byField("h.CorpNo_", handle.getCorpNo());
        // Counts filters the caller actually narrowed by; TB_, WHCode_, SearchText_ and the
        // default own-user filter do not count, so they alone still trigger the 100-row cap below.
        int total = 0;
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
            total++;
        }
        // 单别
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        // 录入人员
        if (ShowAllCus.isOn(handle)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else { // 预设显示本人录入
            f.byField("h.AppUser_", handle.getUserCode());
        }

        // 修改人员
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }

        // 状态
        if (headIn.hasValue("Status_")) {
            // Any value above -2 is an exact match; -2 or lower instead selects every document
            // with Status_ above -1, e.g. -2 returns statuses 0, 1 and 2.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        // 日期
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        if (headIn.hasValue("WKNo_")) {
            // Matches headers that have at least one line with the given work number; quotes and
            // backslashes are doubled before formatting.
            f.byParam(String.format("exists(select * from %s where CorpNo_=h.CorpNo_ and TBNo_=h.TBNo_ and WKNo_='%s')", "TranC2B",
                    headIn.getString("WKNo_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }

        // 库别
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }
        // 隐藏历史
        Variant ADay = new Variant();
        // When history hiding is on, ADay receives the day count and older documents are cut off,
        // e.g. 30 keeps dates from 30 days before today onward.
        if (HideHistory.isHideHistoryData(handle, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        // 最多记录数
        if (headIn.hasValue("MaxRecord_")) {
            // A non-numeric MaxRecord_ falls back to a 500-row limit; either way it counts as a
            // filter.
            f.setMaximum(Utils.isNumeric(headIn.getString("MaxRecord_")) ? headIn.getInt("MaxRecord_") : 500);
            total++;
        }
        // 单号模糊查询
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.TBNo_", "h.ManageNo_"}, headIn.getString("SearchText_").trim());
        }
        // 通过档号模糊查询
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
            total++;
        }

        // 构建sql语句(如果没有传入参数，只取100笔单头资料)
        if (total == 0) {
            f.setMaximum(100);
        }
        // For these two company codes the query joins the lines to expose WKNo_, grouping by TBNo_
        // so each document still appears once.
        if ("224023".equals(handle.getCorpNo()) || "224005".equals(handle.getCorpNo())) {
            f.add("select h.*,b.WKNo_ from %s h", "TranC2H");
            f.add("left join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
            f.setOrderText("group by h.TBNo_ order by h.TBNo_,h.TBDate_");
        } else {
            f.add("select h.* from %s h", "TranC2H");
            f.setOrderText("order by h.TBNo_,h.TBDate_");
        }

        // 按指定条件取得单头数据
        MysqlQuery cdsTmp = f.open();

        // Department names are resolved through one batch cache instead of a lookup per row.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTmp.setValue("DeptName", deptName);
            // 修改人员
            String updateUser = cdsTmp.getString("UpdateUser_");
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
            cdsTmp.setValue("AppName", UserList.getName(appUser));
            // 特定客户显示单身品名
            if (StdCommon.CUSTOMER_HengWang(handle)) {
                // The line summary is built only when the StdCommon customer check passes, costing
                // one extra query per header.
                cdsTmp.setValue("Products", getProducts(handle, cdsTmp.getString("TBNo_")));
            }
            // Documents with Status_ 2 get their audit text from the workflow service; a failed
            // call throws through getHeadOutElseThrow, and <br> breaks become &nbsp; so the text
            // stays on one line.
            if (cdsTmp.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of(
                                "TBNo_", cdsTmp.getString("TBNo_"),
                                "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * 取得单身品名规格摘要（最多3笔）
     */
    private String getProducts(IHandle handle, String tbNo) {
        // Reads at most three lines of the document joined to PartInfo and joins their
        // descriptions with ";".
        String descSpec = "";
        String result = "";
        BuildQuery f = new BuildQuery(handle);
        f.setMaximum(3);
        f.byField("b.CorpNo_", handle.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_");
        f.add("from %s b", "TranC2B");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.open();
        while (!f.dataSet().eof()) {
            descSpec = buildDescSpec(f.dataSet());
            result += descSpec + ";";
            f.dataSet().next();
        }
        // Drops the trailing ";" left by the loop; an empty result stays empty.
        if (!"".equals(result)) {
            result = Utils.copy(result, 1, result.length() - 1);
        }
        // Results over 50 characters keep the first 47 plus "...", e.g. a 60-character summary
        // becomes exactly 50 characters.
        if (result.length() > 50) {
            result = Utils.copy(result, 1, 47) + "...";
        }

        return result;
    }

    /**
     * An empty Spec_ yields just the description, avoiding a dangling comma.
     */
    private String buildDescSpec(MysqlQuery dataSet) {
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        } else {
            return dataSet.getString("Desc_");
        }
    }

    /**
     * 带出领料单的条件是已确认，单别=BA 其它：前端自行维护条件
     */
    public DataSet backPicking(IHandle handle, DataSet dataIn) {
        // Filters mix header and line columns, so each condition names the table alias it belongs
        // to.
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(handle);
        f.byField("t2b.CorpNo_", handle.getCorpNo());
        // 参数为单头的字段，因此查库时 表要指定为 t2h
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("t2h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 工单号
        if (headIn.hasValue("OrdNo_")) {
            f.byField("t2b.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("t2h.DeptCode_", headIn.getString("DeptCode_") + "*");
        }
        // Only confirmed documents of type BA are offered, whatever else the caller sends.
        f.byField("t2h.Status_", 1);
        f.byField("t2h.TB_", "BA");
        if (headIn.hasValue("PartCode_")) {
            f.byLink(new String[]{"t2b.PartCode_", "t2b.Desc_", "t2b.Spec_"}, headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("t2b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CWCode_")) {
            // The warehouse filter targets the line column when EnableTranDetailCW is on,
            // otherwise the header warehouse.
            if (EnableTranDetailCW.isOn(handle)) {
                f.byField("t2b.CWCode_", headIn.getString("CWCode_"));
            } else {
                f.byField("t2h.WHCode_", headIn.getString("CWCode_"));
            }
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byField("t2h.ManageNo_", headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byLink(new String[]{"t2b.Desc_"}, headIn.getString("Desc_"));
        }
        if (headIn.hasValue("Spec_")) {
            f.byLink(new String[]{"t2b.Spec_"}, headIn.getString("Spec_"));
        }
        f.add("select t2b.TBNo_,t2b.It_,t2b.WKNo_,t2h.DeptCode_,t2h.TBDate_,t2b.OrdNo_,t2b.OrdIt_,t2b.It_,t2b.PartCode_,");
        f.add("t2b.Num_,t2b.Desc_,t2b.Spec_,t2b.Unit_,t2b.Remark_,pi.PartType_,t2h.ManageNo_");
        f.add("from %s t2b", "TranC2B");
        f.add("inner join %s t2h on t2h.CorpNo_=t2b.CorpNo_ and t2h.TBNo_=t2b.TBNo_", "TranC2H");
        f.add("inner join %s pi on pi.CorpNo_=t2b.CorpNo_ and pi.Code_=t2b.PartCode_", "PartInfo");
        f.setOrderText("order by t2b.TBNo_,t2b.It_");

        // 按指定条件取得单身数据
        MysqlQuery ds = f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        ds.first();
        while (ds.fetch()) {
            // Each row starts with its full picked quantity as the return quantity; the client may
            // lower it.
            ds.setValue("BackNum_", ds.getDouble("Num_")); // 预设退料数量为领料数量
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            ds.setValue("DeptName_", deptName);
            // 根据单身录入的工单号带出工单中单身需求数量
            if (!Utils.isEmpty(ds.getString("OrdNo_"))) {
                setMakeListBInfo(handle, ds, ds.getString("OrdNo_"), ds.getString("OrdIt_"), ds.getString("PartCode_"));
            }
        }

        return ds.setState(1).disableStorage();
    }

    /**
     * 根据单身录入的工单号带出工单中单身需求数量
     *
     * @param handle
     * @param data
     * @param ordNo
     * @param ordIt
     * @param partCode
     */
    private void setMakeListBInfo(IHandle handle, DataSet data, String ordNo, String ordIt, String partCode) {
        // 查询工单单身
        MysqlQuery ds = new MysqlQuery(handle);
        // Takes NeedNum_ from the first MakeListB row matching the order and part; ordIt is passed
        // in but not used in the filter.
        ds.add("select NeedNum_ from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'",
                handle.getCorpNo(), ordNo.replace("\\", "\\\\").replace("'", "''"),
                partCode == null ? null : partCode.replace("\\", "\\\\").replace("'", "''"));
        ds.openReadonly();
        // A missing order row yields 0; the value is written to the current row of data, which is
        // the row the caller's loop is on.
        data.setValue("NeedNum_", ds.eof() ? 0 : ds.getDouble("NeedNum_"));
    }
}
