/*
 * Lists the work plans whose draft material requisitions may need to be redone because of an ECN
 * change. The ECN body rows are read in UID_ order, along with the ECN head and the set of sales
 * order numbers linked to the ECN. Each body row is routed by its operation type to handleAppend
 * or handleReplace. Both query the work plans on the linked orders whose order line holds the ECN
 * head's part. Each work plan is either dropped based on the rows' select_ flags, or passed to
 * resetBA. resetBA checks the plan's requisitions and drops the row, marks it, or attaches a
 * void-and-regenerate link.
 */
package site.obvoro.manufacture.ecn.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.ecn.entity.ECNChangeBEntity;
import site.obvoro.common.ecn.entity.ECNChangeHEntity;
import site.obvoro.common.ecn.entity.ECNChangeOrdEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;

@Description("查询ECN变更单生效影响到的草稿领料单")
@Component
public class SvrECNChangeSearchBA extends CustomEntityService<SvrECNChangeSearchBA.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, SvrECNChangeSearchBA.HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
//        1、ECN变更单中物料增加：找出此ECN所有相关工单中是否存在此物料的草稿领料单
//        2、ECN变更单中物料变更-1：找出此ECN变更单变更前的工单对应的草稿领料单
//        3、ECN变更单中物料变更-2：找出此ECN变更单变更后的工单对应的草稿领料单
        EntityMany<ECNChangeBEntity> body = EntityMany.open(handle, ECNChangeBEntity.class, headIn.tb_no_);
        // Sorting by UID_ matters because handleReplace reads the row just before the current one
        // as the original material of a replacement.
        body.setSort("UID_");
        SqlQuery data = body.dataSet();

        ECNChangeHEntity headEntity = EntityQuery.findOne(handle, ECNChangeHEntity.class, headIn.tb_no_).
                orElseThrow(() -> new DataQueryException("找不到单据编号：%s", headIn.tb_no_));
        DataSet dataSet = new DataSet();
        // Duplicate order numbers collapse in the set. If the ECN is linked to no orders, an empty
        // ok result is returned before any work plan query.
        Set<String> changeOrdSet = EntityQuery.findMany(handle, ECNChangeOrdEntity.class, where -> where.eq("tb_no_", headIn.tb_no_)).stream()
                .map(ECNChangeOrdEntity::getOrd_no_).collect(Collectors.toSet());
        if (Utils.isEmpty(changeOrdSet)) {
            return new DataSet().setOk();
        }
        BatchCache<Tranc2hEntity> tranc2hList = EntityQuery.findBatch(handle, Tranc2hEntity.class);
        // The loop stops as soon as dataSet holds any row. Only the first body row that yields at
        // least one work plan contributes to the result, and later body rows are not examined.
        while (data.fetch() && dataSet.eof()) {
            // An operation type not listed in these cases matches no branch and adds nothing.
            switch (data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class)) {
                case 替换材料:
                case 删除材料:
                case 数据变更:
                    handleReplace(handle, data, headEntity, dataSet, tranc2hList, changeOrdSet);
                    break;
                case 新增材料:
                    handleAppend(handle, data, headEntity, dataSet, tranc2hList, changeOrdSet);
                    break;

            }
        }
        // 最后按单号排序
        dataSet.setSort("TBNo_", "It_");
        return dataSet.setOk();
    }

    // 新增材料
    private void handleAppend(IHandle handle, DataSet data, ECNChangeHEntity headEntity, DataSet dataSet, BatchCache<Tranc2hEntity> tranc2hList, Set<String> changeOrdSet) {
        //1、物料增加：找出此ECN所有相关工单中是否存在此物料的草稿领料单
        boolean select = data.getBoolean("select_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.PartCode_,o.Desc_,o.Spec_,o.Num_,o.Remark_,wk.TBNo_ as WKNo_");
        query.add("from %s wk", "WorkPlan");
        query.add("inner join %s o on wk.CorpNo_=o.CorpNo_ and wk.OrdNo_=o.TBNo_ and wk.OrdIt_=o.It_", "OrdB");
        SqlWhere where = query.addWhere();
        where.eq("wk.CorpNo_", handle.getCorpNo()).eq("o.PartCode_", headEntity.getPart_code_());
        where.in("wk.OrdNo_", changeOrdSet);
        where.build();
        // Grouping by WKNo_ leaves one row per work plan, even when several lines of the same
        // order match the part.
        query.add("group by WKNo_");
        query.openReadonly();
        while (query.fetch()) {
            if (!select) {
                resetBA(handle, query);
                continue;
            }
            // 选中表达是有草稿领料单，不用处理
            query.delete();
        }
        // Only the rows not deleted in the loop above are appended to the shared result.
        dataSet.appendDataSet(query);
    }

    // 替换、删除材料（含数据变更）
    private void handleReplace(IHandle handle, DataSet data, ECNChangeHEntity headEntity, DataSet dataSet, BatchCache<Tranc2hEntity> tranc2hList, Set<String> changeOrdSet) throws DataException {
        //ECN变更单中物料变更-1：找出此ECN变更单变更前的工单对应的草稿领料单
        //ECN变更单中物料变更-2：找出此ECN变更单变更后的工单对应的草稿领料单

        ECNChangeBEntity.OperaTypeEnum operaType = data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class);
        // The select_ flag of the current row belongs to the material after the change. The flag
        // of the row before it belongs to the material before the change.
        boolean replaceSelect = data.getBoolean("select_");
        // Moves the cursor back one row to read the original row's select flag. The caller's next
        // fetch goes on after the current row. The first row has no row before it and uses its own
        // flag.
        boolean originSelect = replaceSelect;
        if (data.recNo() > 1) {
            data.prior();
            originSelect = data.getBoolean("select_");
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select o.PartCode_,o.Desc_,o.Spec_,o.Num_,o.Remark_,wk.TBNo_ as WKNo_");
        query.add("from %s wk", "WorkPlan");
        query.add("inner join %s o on wk.CorpNo_=o.CorpNo_ and wk.OrdNo_=o.TBNo_ and wk.OrdIt_=o.It_", "OrdB");
        SqlWhere where = query.addWhere();
        where.eq("wk.CorpNo_", handle.getCorpNo()).eq("o.PartCode_", headEntity.getPart_code_());
        where.in("wk.OrdNo_", changeOrdSet);
        where.build();
        query.add("group by WKNo_");
        query.openReadonly();
        while (query.fetch()) {
            // Only 删除材料 reaches this branch from process. Its rows are dropped when the original
            // row is selected, and otherwise go to resetBA.
            if (!(operaType == ECNChangeBEntity.OperaTypeEnum.替换材料) && !(operaType == ECNChangeBEntity.OperaTypeEnum.数据变更)) {
                if (originSelect) {
                    //选中表达是有草稿领料单，不用处理
                    query.delete();
                    continue;
                }
                resetBA(handle, query);
                continue;
            }
            // For a replacement or data change a work plan is dropped only when both rows are
            // selected. Example: original selected and replacement not selected sends the plan to
            // resetBA.
            if (originSelect && replaceSelect) {
                query.delete();
                continue;
            }
            resetBA(handle, query);
        }
        dataSet.appendDataSet(query);
    }

    /**
     * Looks up requisitions of type BA with status above -1 that have a body line for the current
     * work plan, with one row per requisition. With none, the work plan row is removed. If any
     * requisition has status above 1, only a remark is set. Otherwise TBNo_ and ManageNo_ come
     * from the first requisition, and the link passes every requisition number. Example: BA1
     * (status 0) and BA2 (status 1) for WK9 give TBNo_ BA1 and createBA('BA1,BA2','WK9').
     */
    public void resetBA(IHandle handle, MysqlQuery query) {
        // 查询此工单的领料单：不存在则移除该行；存在签核或生效的领料单则提示处理；否则提供作废并重新生成
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.ManageNo_,h.Status_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", TBType.BA.name())
                .gt("h.Status_", -1).eq("b.WKNo_", query.getString("WKNo_")).build();
        ds.add("group by h.TBNo_");
        ds.openReadonly();
        if (ds.eof()) {
            query.delete();
        } else {
            if (ds.records().stream().anyMatch(item -> item.getInt("Status_") > 1)) {
                query.setValue("Remark_", "该派工单存在签核或者生效的领料单，请联系仓管处理！");
            } else {
                query.setValue("TBNo_", ds.getString("TBNo_"));
                query.setValue("ManageNo_", ds.getString("ManageNo_"));
                query.setValue("opera", String.format("<a href=\"javascript:createBA('%s','%s')\">作废并重新生成</a>",
                        ds.records().stream().map(item -> item.getString("TBNo_")).collect(Collectors.joining(",")),
                        query.getString("WKNo_")));
            }
        }
    }
}
