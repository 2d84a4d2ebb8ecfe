/*
 * Expands a production order's bill of materials level by level into per-item detail rows and
 * per-level totals, as a push-mode queue consumer of ExportBomData messages. execute takes a Redis
 * lock keyed by company and MRP number, then runs process inside a database transaction. process
 * reads the part's BOM lines, adds each child's quantity to the next-level totals and detail rows,
 * and recurses into any child that has its own BOM. updatePriorDetail marks a detail row as
 * expanded and sets the order header's status to 1 once no detail row for that MRP line still has
 * status 0.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.manufacture.mr.entity.TMrpBomDetailEntity;
import site.obvoro.manufacture.mr.entity.TMrpBombEntity;

@Component
public class QueueExportBom extends AbstractObjectQueue<ExportBomData> {
    private static final Logger log = LoggerFactory.getLogger(QueueExportBom.class);

    @Override
    public boolean isPushMode() {
        return true;
    }

    @Override
    public Class<ExportBomData> getClazz() {
        return ExportBomData.class;
    }

    @Override
    public boolean execute(IHandle context, ExportBomData entity) {
        // 加锁，保证同一个 mrp 单号，中途不能执行重复展开
        var corpNo = context.getCorpNo();
        var mrpNo = entity.getMrpNo();
        // The lock key depends only on company and MRP number, so two messages for different lines
        // of the same order also block each other.
        var lock_key = MemoryBuffer.buildObjectKey(QueueExportBom.class, String.join(".", corpNo, mrpNo), 10);
        try (Jedis jedis = JedisFactory.getJedis()) {
            // setnx returns 1 only when this call created the key; any other result means another
            // expansion of the same order holds it, so the message is rejected. The 15-second
            // expiry is set only after the key is won.
            var lock = jedis.setnx(lock_key, "yes");
            if (lock != 1L) {
                log.warn("{} {} BOM正在展开中，不支持重复计算，当前传入参数 {}", corpNo, mrpNo, new Gson().toJson(entity));
                return false;
            } else {
                jedis.expire(lock_key, 15L);
            }
        }
        // The lock is deleted before commit; if process throws, the error is logged, false is
        // returned and the key is left to its 15-second expiry.
        try (Transaction tx = new Transaction(context)) {
            process(context, entity);

            // 解锁
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.del(lock_key);
            }
            tx.commit();
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    private void process(IHandle handle, ExportBomData entity) {
        // 1、获取参数
        var level = entity.getLevel();
        var partCode = entity.getPartCode();
        // Depth guard: levels 0 to 9 are expanded, so detail rows reach at most level 10; a deeper
        // message is only logged, with no status update.
        if (level > 9) {
            log.error("队列 {} 消费消息 材料 {} 阶次 {} 异常！", this.getTopic(), partCode, level);
            return;
        }
        var num = entity.getNum();
        var mrpNo = entity.getMrpNo();
        var mrpIt = entity.getMrpIt();
        var makeNo = entity.getMakeNo();
        var makeIt = entity.getMakeIt();
        var cusCode = entity.getCusCode();

        // 2、获取 bom 表数据
        var cdsBomlist = new MysqlQuery(handle);
        // A customer-specific BOM is preferred; if the customer has none, the BOM with a blank or
        // null customer is used.
        this.openBomList(handle, cdsBomlist, partCode, cusCode);
        if (cdsBomlist.eof()) {
            this.openBomList(handle, cdsBomlist, partCode, "");
        }
        // With no BOM the part is a leaf, so only its own detail row is marked expanded.
        if (cdsBomlist.eof()) {
            this.updatePriorDetail(handle, entity, 1);
            return;
        }
        // Existing child rows of this part at the next level are loaded so that a repeated child
        // adds to its row instead of inserting a duplicate.
        var cdsDetail = new MysqlQuery(handle);
        cdsDetail.add("select * from %s where corp_no_='%s'", "t_mrp_bom_detail", handle.getCorpNo());
        cdsDetail.add("and mrp_no_='%s' and mrp_it_=%s", mrpNo, mrpIt);
        cdsDetail.add("and parent_code_='%s' and level_=%s", partCode, level + 1);
        cdsDetail.open();

        // Totals hold one row per order and level, shared by every parent at that level, so
        // sibling expansions add to the same row.
        var cdsTotal = new MysqlQuery(handle);
        cdsTotal.add("select * from %s where corp_no_='%s'", "t_mrp_bom_total", handle.getCorpNo());
        cdsTotal.add("and mrp_no_='%s' and level_=%s", mrpNo, level + 1);
        cdsTotal.open();

        // 3、循环处理下一阶的料号
        cdsBomlist.first();
        while (cdsBomlist.fetch()) {
            // Child quantity = parent quantity × AssNum_ / BaseNum_ × (1 + LoseRate_) +
            // FixedLoss_; e.g. num 10, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05, FixedLoss_ 1 gives
            // 10 × 2 × 1.05 + 1 = 22.
            var subNum = num * cdsBomlist.getDouble("AssNum_")
                    / cdsBomlist.getDouble("BaseNum_")
                    * (1 + cdsBomlist.getDouble("LoseRate_"))
                    + cdsBomlist.getDouble("FixedLoss_");
            subNum = Utils.roundTo(subNum, -4);

            // The first child written at this level creates the totals row; final_ is set only on
            // rows for level 1, the children of a level-0 part.
            if (cdsTotal.eof()) {
                cdsTotal.append();
                cdsTotal.setValue("corp_no_", handle.getCorpNo());
                cdsTotal.setValue("mrp_no_", mrpNo);
                cdsTotal.setValue("level_", level + 1);
                cdsTotal.setValue("sum_num_", subNum);
                cdsTotal.setValue("record_num_", 1);
                if (level == 0) {
                    cdsTotal.setValue("final_", 1);
                }
                cdsTotal.post();

            } else {
                cdsTotal.edit();
                cdsTotal.setValue("sum_num_", Utils.roundTo(cdsTotal.getDouble("sum_num_") + subNum, -4));
                // record_num_ counts distinct detail rows, so it grows only when this child has no
                // detail row yet under this parent.
                if (!cdsDetail.locate("mrp_no_;mrp_it_;part_code_;level_;parent_code_", mrpNo, mrpIt,
                        cdsBomlist.getString("PartCode_"), level + 1, partCode))
                    cdsTotal.setValue("record_num_", cdsTotal.getDouble("record_num_") + 1);
                cdsTotal.post();
            }
            // The same child under the same parent and MRP line accumulates its quantity on one
            // row rather than adding a second row.
            if (!cdsDetail.locate("mrp_no_;mrp_it_;part_code_;level_;parent_code_", mrpNo, mrpIt,
                    cdsBomlist.getString("PartCode_"), level + 1, partCode)) {
                cdsDetail.append();
                cdsDetail.setValue("corp_no_", handle.getCorpNo());
                cdsDetail.setValue("mrp_no_", mrpNo);
                cdsDetail.setValue("mrp_it_", mrpIt);
                cdsDetail.setValue("make_no_", makeNo);
                cdsDetail.setValue("make_it_", makeIt);
                cdsDetail.setValue("part_code_", cdsBomlist.getString("PartCode_"));
                cdsDetail.setValue("parent_code_", partCode);
                cdsDetail.setValue("status_", 0);
                cdsDetail.setValue("pur_status_", 0);
                cdsDetail.setValue("level_", level + 1);
                cdsDetail.setValue("num_", subNum);
                cdsDetail.setValue("reqNum_", 0);
                cdsDetail.setValue("update_user_", handle.getUserCode());
                cdsDetail.setValue("update_date_", new Datetime());
                cdsDetail.setValue("create_user_", handle.getUserCode());
                cdsDetail.setValue("create_date_", new Datetime());
                cdsDetail.post();
            } else {
                cdsDetail.edit();
                cdsDetail.setValue("num_", Utils.roundTo(cdsDetail.getDouble("num_") + subNum, -4));
                cdsDetail.post();
            }
            // The child's BOM is probed with the same customer fallback to choose between
            // recursing and marking the child as a finished leaf; subEntity carries level + 1 and
            // subNum as its quantity.
            var subBomlist = new MysqlQuery(handle);
            openBomList(handle, subBomlist, cdsDetail.getString("part_code_"), cusCode);
            if (subBomlist.eof())
                openBomList(handle, subBomlist, cdsDetail.getString("part_code_"), "");
            var subEntity = new ExportBomData(cdsDetail.getString("mrp_no_"), cdsDetail.getInt("mrp_it_"),
                    cdsDetail.getString("make_no_"), cdsDetail.getInt("make_it_"), cdsDetail.getString("part_code_"),
                    cdsDetail.getInt("level_"), subNum, cdsDetail.getString("parent_code_"), cusCode);
            if (!subBomlist.eof())
                process(handle, subEntity);
            else {
                this.updatePriorDetail(handle, subEntity, 1);
            }
        }

        // 4、把当前展开记录的状态变为已展开
        updatePriorDetail(handle, entity, 1);
    }

    /**
     * Sets status on the single detail row matched by MRP number, line, part, level and parent; no
     * row matched means no change. The header check below still runs either way.
     */
    private void updatePriorDetail(IHandle handle, ExportBomData entity, int status) {

        var cdsDetail = new MysqlQuery(handle);
        cdsDetail.add("select * from %s", "t_mrp_bom_detail");
        cdsDetail.add("where corp_no_='%s' and mrp_no_='%s'", handle.getCorpNo(), entity.getMrpNo());
        cdsDetail.add("and mrp_it_=%s and part_code_='%s'", entity.getMrpIt(), entity.getPartCode());
        cdsDetail.add("and level_=%s and parent_code_='%s'", entity.getLevel(), entity.getParentCode());
        cdsDetail.open();
        if (!cdsDetail.eof()) {
            cdsDetail.edit();
            cdsDetail.setValue("status_", status);
            cdsDetail.post();
        }

        var BomDetailEntity = EntityMany.open(handle, TMrpBomDetailEntity.class, (ref) -> {
            ref.eq("mrp_no_", entity.getMrpNo());
            ref.eq("mrp_it_", entity.getMrpIt());
        });

        // 更新 E-mrp 单头状态为成功
        DataSet dataIn = BomDetailEntity.dataSet();
        // finish stays true when every detail row of the MRP line has a nonzero status, and also
        // when the line has no detail rows at all.
        boolean finish = true;
        while (dataIn.fetch()) {
            if (dataIn.getInt("status_") == 0) {
                finish = false;
            }
        }
        if (finish) {
            EntityOne.open(handle, TMrpBombEntity.class,
                    ref -> {
                        ref.eq("tbno_", entity.getMrpNo());
                        ref.eq("it_", entity.getMrpIt());
                    }).update(entityOne -> {
                        entityOne.setStatus_(1);
                    });
        }

    }

    /**
     * Reloads the query with the lines of final BOMs (Final_=1) whose parent part is partCode,
     * joined to part info for the child parts; an empty cusCode selects BOMs whose customer is
     * blank or null.
     */
    private void openBomList(IHandle handle, MysqlQuery cdsBomlist, String partCode, String cusCode) {
        cdsBomlist.clear();
        cdsBomlist.add("select h.CorpNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_,pi.BoxNum_,");
        cdsBomlist.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_,");
        cdsBomlist.add("pi.Class1_,pi.Class2_,pi.Class3_");
        cdsBomlist.add("from %s h", "BOMH");
        cdsBomlist.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsBomlist.add("where h.CorpNo_='%s' and h.Final_=1 and b.PartCode_='%s'", handle.getCorpNo(), partCode);
        if (!Utils.isEmpty(cusCode))
            cdsBomlist.add("and h.CusCode_='%s'", cusCode);
        else
            cdsBomlist.add("and (h.CusCode_='' or h.CusCode_ is null)");
        cdsBomlist.open();
    }

}
