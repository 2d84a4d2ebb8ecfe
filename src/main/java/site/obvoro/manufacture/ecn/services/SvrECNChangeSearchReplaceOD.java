/*
 * Lists open sales order lines that could take the replacement part of an ECN change. The ECN body
 * is read one row per part. Each replacement row is paired with the row before it, which gives the
 * original part. For each pair it finds sales order lines holding the original part with spare
 * quantity and nothing shipped, then drops voided orders. It keeps only orders that also contain
 * the ECN head's part. Each kept line becomes a result row with the replacement part, the order's
 * manage number, and a remark when a draft sales document refers to the line.
 */
package site.obvoro.manufacture.ecn.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Ordb;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.ecn.entity.ECNChangeBEntity;
import site.obvoro.common.ecn.entity.ECNChangeHEntity;
import site.obvoro.common.stock.entity.Tranb1bEntity;
import site.obvoro.common.stock.entity.Tranb1hEntity;

@Description("查询ECN变更单可替换的订单材料")
@Component
public class SvrECNChangeSearchReplaceOD extends CustomEntityService<SvrECNChangeSearchReplaceOD.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String tb_no_;
    }

    @Override
    protected DataSet process(IHandle handle, SvrECNChangeSearchReplaceOD.HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException, DataException {
        MysqlQuery data = new MysqlQuery(handle);
        // Rows are grouped by part, so a part that appears on several ECN rows is reported with
        // the greatest stored operation type.
        data.add("select part_code_,max(opera_type_) as opera_type_ from %s", "t_ecn_change_b");
        data.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", headIn.tb_no_).build();
        data.add("group by part_code_");
        data.add("order by UID_");
        data.openReadonly();
        ECNChangeHEntity headEntity = EntityQuery.findOne(handle, ECNChangeHEntity.class, headIn.tb_no_).
                orElseThrow(() -> new DataQueryException("找不到单据编号：%s", headIn.tb_no_));
        DataSet dataSet = new DataSet();
        ReportOptions app = new ReportOptions(handle);
        // Prices stay visible unless the report option is exactly upHide. When it is upHide,
        // OriUP_ is zeroed on each result row.
        boolean showOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        // Order heads are read through a batch cache for each emitted line. A missing head raises
        // TBNoNotFindException.
        BatchCache<Ordh> ordhList = EntityQuery.findBatch(handle, Ordh.class);
        while (data.fetch()) {
            // Only replacement rows are used, but every row still counts for the row-before
            // pairing.
            if (data.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) != ECNChangeBEntity.OperaTypeEnum.替换材料) {
                continue;
            }
            // 替换后的商品在当前行，替换前的商品在上一行
            String replace = data.getString("part_code_");
            // Reads the previous row as the original part. The next fetch goes on after the current
            // row. The first row has no row before it and is skipped.
            if (data.recNo() == 1)
                continue;
            data.prior();
            String origin = data.getString("part_code_");
            // 0、找出含原商品、未备货数量大于0且未出货的销售订单明细
            Set<Ordb> bodySet = EntityQuery.findMany(handle, Ordb.class, where ->
                    where.like("TBNo_", TBType.OD.name(), SqlWhere.LinkOptionEnum.Right).eq("PartCode_", origin).gt("SpareNum_", 0).eq("OutNum_", 0));
            // 1、取出订单编号
            Set<String> tbNoSet = bodySet.stream().map(item -> item.getTBNo_()).collect(Collectors.toSet());
            if (Utils.isEmpty(tbNoSet)) {
                continue;
            }
            // 2、只看未作废的订单，筛选出订单
            Set<Ordh> headSet = EntityQuery.findMany(handle, Ordh.class, where -> where.in("TBNo_", tbNoSet).eq("Status_", -1));
            headSet.forEach(item -> {
                tbNoSet.remove(item.getTBNo_());
            });
            // 3、只保留含ECN变更单商品的订单
            if (Utils.isEmpty(tbNoSet)) {
                continue;
            }
            // The candidate set is rebuilt from the orders that also contain the ECN head's part.
            // Example: candidates O1 and O2, where only O2 has the head part, leave just O2's
            // lines of the original part in the result.
            Set<Ordb> ordbSet = EntityQuery.findMany(handle, Ordb.class, where -> where.in("TBNo_", tbNoSet).eq("PartCode_", headEntity.getPart_code_()));
            tbNoSet.clear();
            ordbSet.forEach(item -> tbNoSet.add(item.getTBNo_()));
            for (Ordb ordb : bodySet) {
                if (!tbNoSet.contains(ordb.getTBNo_())) continue;
                dataSet.createDataRow().loadFromEntity(ordb).setValue("RePartCode_", replace);
                Ordh ordh = ordhList.get(ordb.getTBNo_()).orElseThrow(() -> new TBNoNotFindException(ordb.getTBNo_()));
                // setValue writes to the row just created, since createDataRow moves the cursor to
                // the new row.
                dataSet.setValue("ManageNo_", ordh.getManageNo_());
                if (!showOutUP) {
                    dataSet.setValue("OriUP_", 0);
                }
                // 4、存在引用该订单明细的草稿销售单时，提示先作废该销售单
                Set<String> bcNoSet = EntityQuery.findMany(handle, Tranb1bEntity.class, where ->
                        where.eq("OrdNo_", ordb.getTBNo_()).eq("OrdIt_", ordb.getIt_())).stream().map(Tranb1bEntity::getTBNo_).collect(Collectors.toSet());
                if (Utils.isEmpty(bcNoSet)) {
                    continue;
                }
                if (EntityQuery.findMany(handle, Tranb1hEntity.class, where -> where.in("TBNo_", bcNoSet).eq("Status_", 0)).isEmpty()) {
                    continue;
                }
                dataSet.setValue("ECNRemark_", "存在使用该订单的草稿销售单，若需要替换，请先作废该销售单");
            }
        }
        // Sorts the result by order number and line number.
        dataSet.setSort("TBNo_", "It_");
        return dataSet.setOk();
    }
}
