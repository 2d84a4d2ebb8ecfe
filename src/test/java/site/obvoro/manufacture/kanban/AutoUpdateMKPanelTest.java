/*
 * Tests the scheduled kanban task end to end. Setup seeds corp 160001 with the kanban option set
 * to on, plus departments, customers, orders, order lines, parts, stock and one adjust sheet, and
 * clears both corps' Redis keys. The test runs the task bean once and reads the JSON fields it
 * stored in 160001's hash. The assertions read the hash straight after run() returns, so the
 * refresh must be written by then. Corp 160002 has an order but no option row, so its key must
 * stay absent.
 */
package site.obvoro.manufacture.kanban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.other.MemoryBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.annotation.Scheduled;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.BufferType;
import site.obvoro.manufacture.TestProgram;
import site.obvoro.manufacture.kanban.task.AutoUpdateMKPanel;

/**
 * 生产看板汇总: the task of every 15 minutes queues one refresh per corp whose kanban is on, and
 * QueueMKPanel writes that corp's panel into its Redis hash.
 */
public class AutoUpdateMKPanelTest {

    /**
     * Builds the hash key from the kanban buffer type, "SvrMKPanel." plus the corp number, and
     * "10". Setup deletes keys built here and the assertions read them, so both must produce the
     * same key the task writes.
     */
    private static String key(String corpNo) {
        return MemoryBuffer.buildKey(BufferType.getKanBan, "SvrMKPanel." + corpNo, "10");
    }

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // This option row is what marks 160001 for a refresh; 160002 gets no such row.
        sql("insert ignore into options (CorpNo_,UserCode_,Code_,Value_) values ('160001','','KanbanConfig.SvrMKPanel','on')");
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('160001','KD1','看板一部')");
        sql("insert ignore into CusInfo (CorpNo_,Code_,Name_,ShortName_) values "
                + "('160001','KC1','甲电子有限公司','甲电子'),('160001','KC2','乙机械厂','乙机械')");
        // ODK3 is not to be scheduled; ODK4 is closed (Process_ 2) and not final
        sql("insert into OrdH (CorpNo_,TBNo_,TBDate_,CusCode_,DeptCode_,OutDate_,TOriAmount_,Status_,ToMK_,ToWK_,"
                + "Process_,Final_) values ('160001','ODK1',curdate(),'KC1','KD1',curdate(),1000,1,1,1,0,1),"
                + "('160001','ODK2',curdate(),'KC2','KD1',curdate(),25000,1,1,0,0,1),"
                + "('160001','ODK3',curdate(),'KC1','KD1',curdate(),500,1,0,0,0,1),"
                + "('160001','ODK4',curdate(),'KC1','KD1',curdate(),0,1,1,0,2,0),"
                + "('160002','ODK9',curdate(),'KC1','KD1',curdate(),7,1,1,0,0,1)");
        // ODK1's line has made 100 but shipped only 50 and is not finished, while ODK2's line is
        // finished.
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,MakeNum_,OutNum_,MKFinish_,Final_) values "
                + "('160001','ODK1',1,'KP1',100,50,0,1),('160001','ODK2',1,'KP2',20,20,1,1)");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,InUP_,Class1_) values "
                + "('160001','KP1','看板件',2,'五金'),('160001','KP2','看板垫',1,'配件')");
        // KP2's stock was last updated eight months ago, so it is the old stock checked under
        // class 配件. Its expected dull_amount_ of 50 matches both its stock of 50 and stock times
        // InUP_ 1.
        sql("insert ignore into PartStock (CorpNo_,Code_,Stock_,LastUpdate_,AppDate_) values "
                + "('160001','KP1',100,now(),now()),('160001','KP2',50,date_sub(now(), interval 8 month),now())");
        // The only TranC2H row seeded: an audited AD sheet dated today, beside the in_stock_today_
        // check of 1.
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('160001','AD','ADK1',curdate(),1)");
        // Deleting both keys first means a hash left by an earlier run cannot satisfy the reads.
        // It also lets the exists check on 160002 show that the task skipped that corp.
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key("160001"), key("160002"));
        }
    }

    @Test
    public void refreshesTheCorpsWithTheKanbanOn() throws Exception {
        // The cron fires at second 0 of minutes 0, 15, 30 and 45 of every hour.
        assertEquals("0 0/15 * * * ?", AutoUpdateMKPanel.class.getMethod("run").getAnnotation(Scheduled.class).cron());
        Application.getBean(AutoUpdateMKPanel.class).run();
        try (Jedis jedis = JedisFactory.getJedis()) {
            // ODK1's 1000 plus ODK2's 25000 gives 26000, shown as 2.6万 (万 = 10,000). ODK9 belongs
            // to 160002 and stays out.
            DataSet top = new DataSet().setJson(jedis.hget(key("160001"), "top_data_"));
            assertEquals("2.6万", top.getString("month_amount_"), top.json());
            // ODK1, ODK2 and ODK4 are 160001's orders with ToMK_ 1, which gives the three.
            assertEquals(3, top.getInt("MK_today_"));
            assertEquals(1, top.getInt("producing_num_"));
            assertEquals(1, top.getInt("in_stock_today_"));

            DataSet status = new DataSet().setJson(jedis.hget(key("160001"), "MK_Status_"));
            assertEquals(3, status.getInt("total_"), status.json());
            assertEquals(1, status.getInt("wait_schedule_"));
            DataSet statis = new DataSet().setJson(jedis.hget(key("160001"), "MK_Statis_"));
            assertEquals(50, statis.getDouble("done_"), statis.json());

            DataSet stock = new DataSet().setJson(jedis.hget(key("160001"), "stock_data_"));
            // locate moves the cursor to the 配件 row, so getDouble reads that row. The && stops the
            // read when no such row exists.
            assertTrue(stock.locate("Class1_", "配件") && stock.getDouble("dull_amount_") == 50, stock.json());

            // the department names come from the corp of the message
            DataSet process = new DataSet().setJson(jedis.hget(key("160001"), "process_"));
            // ODK2 is the order of customer KC2 (乙机械). Its row must carry department KD1's name
            // and the not-yet-dispatched status.
            assertTrue(process.locate("Name_", "乙机械") && "看板一部".equals(process.getString("dept_name_"))
                    && "待派工".equals(process.getString("status_")), process.json());
            assertEquals(6, new DataSet().setJson(jedis.hget(key("160001"), "MK_value_")).size());
            DataSet rank = new DataSet().setJson(jedis.hget(key("160001"), "MK_cus_rank_"));
            // 甲电子 is expected first even though KC2's single order has the largest amount, 25000.
            // KC1 holds three of 160001's four orders.
            assertEquals("甲电子有限公司", rank.records().get(0).getString("Name_"), rank.json());
            // Redis returns -1 for a key without expiry and -2 for a missing one, so a positive
            // value means the hash was written with a time to live.
            assertTrue(jedis.ttl(key("160001")) > 0);

            assertFalse(jedis.exists(key("160002")));
        }
    }
}
