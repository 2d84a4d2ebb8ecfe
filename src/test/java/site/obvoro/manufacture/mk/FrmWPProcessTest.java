package site.obvoro.manufacture.mk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.manufacture.TestProgram;

/**
 * 派工进度表: search with the process columns, dispatch details, remark, export; the search's own checks.
 */
public class FrmWPProcessTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // The pattern matches every document number used here, including MKT16002 and WPT16002
        // inserted by the tests, so a rerun starts from the same rows.
        for (String table : new String[] { "OrdH", "OrdB", "WorkPlan", "ProDayH", "ProDayB" })
            sql("delete from " + table + " where TBNo_ like '%T16%'");
        // Insert ignore lets a rerun keep the existing master rows; BOMProcess is instead deleted
        // and inserted again.
        sql("insert ignore into cusinfo (CorpNo_,Code_,ShortName_,Disable_) values ('100001','T16C','进度客户',0)");
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','T16D','冲压部')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values "
                + "('100001','T16P1','支架','A型','PCS','五金'),('100001','T16P2','底座','B型','PCS','塑胶')");
        sql("delete from BOMProcess where Code_ like 'T16%'");
        sql("insert into BOMProcess (CorpNo_,Code_,Name_) values ('100001','T16S1','冲压'),('100001','T16S2','喷涂')");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,ManageNo_,Status_,Final_) values "
                + "('100001','MK','MKT16001',curdate(),'T16C','T16M',1,1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,MakeNum_,InNum_,Final_,FinishDate_) values "
                + "('100001','MKT16001',1,'T16P1','支架','A型','PCS',10,10,2,1,'2020-01-05'),"
                + "('100001','MKT16001',2,'T16P2','底座','B型','PCS',6,6,0,1,null)");
        // The two plan lines add up to 10 + 6 = 16, the 数量 total that detailPlan shows.
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,DeptCode_,Num_) values "
                + "('100001','WPT16001',1,curdate(),'MKT16001',1,'T16D',10),('100001','WPT16001',2,curdate(),'MKT16001',2,'T16D',6)");
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,WorkTime_,Status_) values ('100001','OPT16001',curdate(),2,1)");
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,OrdNo_,OrdIt_,ProcCode_,Num_,OutNum_,SrcapNum_,Final_) values "
                + "('100001','OPT16001',1,'MKT16001',1,'T16S1',10,9,1,1),('100001','OPT16001',2,'MKT16001',1,'T16S2',9,7,0,1)");
    }

    /**
     * Eight fixed fields come first: submit=search, plan WPT16001, and a date range from the first
     * of this month to today, which covers the curdate() plan. The caller's pairs are appended
     * after them.
     */
    private static String search(String... pairs) throws Exception {
        String[] all = new String[pairs.length + 8];
        System.arraycopy(new String[] { "submit", "search", "TBNo_", "WPT16001", "TBDate_From",
                new cn.cerc.db.core.FastDate().toMonthBof().getDate(), "TBDate_To", new cn.cerc.db.core.FastDate().getDate() }, 0, all, 0, 8);
        System.arraycopy(pairs, 0, all, 8, pairs.length);
        return post("FrmWPProcess", all).body();
    }

    @Test
    public void searchDetailsRemarkExport() throws Exception {
        String page = search();
        assertTrue(page.contains("<th>冲压</th>") && page.contains("<th>喷涂</th>"), page);
        // The 冲压 cell of the plan links to the process detail and shows its output 9.
        assertTrue(page.contains("FrmWPProcess.detailOP?procCode=T16S1&amp;tbNo=WPT16001\">9</a>"), page);
        // The key order`line`part, here MKT16001`2`T16P2, is also the value that the finish calls
        // send.
        assertTrue(page.contains("MKT16001`2`T16P2") && page.contains("报废数量</a>: <strong>1.0</strong>"), page);

        String plan = get("FrmWPProcess.detailPlan?tbNo=WPT16001").body();
        assertTrue(plan.contains("支架，A型") && plan.contains("数量: <strong>16.0</strong>"), plan);

        // The manage-number link opens the order-line row: ordered 10, 冲压 9, 喷涂 7.
        assertTrue(click(page, "T16M").body().contains("<td>支架，A型</td><td>10</td><td>9</td><td>7</td>"));

        assertTrue(click(page, "保存", "Remark__2", "加急").body().contains("保存成功"));
        assertTrue(search().contains("加急"));
        // a second work plan of the same order line takes the remark saved on its own row
        sql("insert into WorkPlan (CorpNo_,TBNo_,It_,TBDate_,OrdNo_,OrdIt_,DeptCode_,Num_) values "
                + "('100001','WPT16002',1,curdate(),'MKT16001',1,'T16D',3)");
        String[] second = { "submit", "search", "TBNo_", "WPT16002", "TBDate_From",
                new cn.cerc.db.core.FastDate().toMonthBof().getDate(), "TBDate_To", new cn.cerc.db.core.FastDate().getDate() };
        assertTrue(click(post("FrmWPProcess", second).body(), "保存", "Remark__1", "返修").body().contains("保存成功"));
        assertTrue(post("FrmWPProcess", second).body().contains("返修") && !search().contains("返修"));

        // (?s) lets the pattern run across line breaks; the key is cut out of the HTML link, where
        // & appears as &amp;.
        String key = page.replaceAll("(?s).*FrmWPProcess.exportProc\\?service=SvrWPProcess.SearchWPProcess&amp;exportKey=([^\"]+)\".*", "$1");
        assertTrue(get("FrmWPProcess.exportProc?service=SvrWPProcess.SearchWPProcess&exportKey=" + key).headers()
                .firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
    }

    @Test
    public void filtersAndChecks() throws Exception {
        // a class filter with a spaced search text, and the finish date range, each keep the right line
        String page = search("partClass", "五金", "SearchText_", "支 A");
        assertTrue(page.contains("MKT16001`1`T16P1") && !page.contains("MKT16001`2`T16P2"), page);
        page = search("FinishDate_From", "2020-01-01", "FinishDate_To", "2020-01-31");
        assertTrue(page.contains("MKT16001`1`T16P1") && !page.contains("MKT16001`2`T16P2"), page);

        // 2024-01-01 to 2025-06-01 spans more than a year, so the search is refused.
        assertTrue(post("FrmWPProcess", "submit", "search", "TBDate_From", "2024-01-01", "TBDate_To", "2025-06-01").body()
                .contains("时间查询范围不允许超过1年"));
        assertTrue(post("FrmWPProcess.save", "data", "{\"head\":{},\"body\":[]}").body().contains("未做任何改动，拒绝处理"));
    }

    private static double value(String sql, String field) {
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), sql).getDouble(field);
        }
    }

    /**
     * The tbNo value is a comma-separated list of line keys, and checkboxName names the field they
     * come from. The outcome message is read from the page fetched right after the update.
     */
    private static String finish(String lines, String status) throws Exception {
        post("FrmWPProcess.update", "tbNo", lines, "newStatus", status, "checkboxName", "tbNos", "finishRemark", "测试");
        return get("FrmWPProcess").body();
    }

    @Test
    public void finishAndReopen() throws Exception {
        // closing takes a line's open quantity off the part's pending make number, reopening puts it back, and
        // a reopened line that was fully received becomes finished (1) instead of open (0); drafts are refused
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Unit_,Num_,MakeNum_,InNum_,Final_) values ('100001','MKT16002',1,"
                + "'T16P2','PCS',5,5,1,1),('100001','MKT16002',2,'T16P2','PCS',5,5,5,1),('100001','MKT16002',3,'T16P2','PCS',5,5,0,0)");
        String makeNum = "select MakeNum_ from Partstock where CorpNo_='100001' and Code_='T16P2'";
        String states = "select sum(MKFinish_*power(10,It_-1)) as S from OrdB where TBNo_='MKT16002'";
        double before = value(makeNum, "MakeNum_");
        assertTrue(finish("MKT16002`1`T16P2,MKT16002`2`T16P2", "2").contains("单项结案，执行完成！"));
        assertEquals(22, value(states, "S"));
        assertEquals(before - 4, value(makeNum, "MakeNum_"));
        assertTrue(finish("MKT16002`1`T16P2,MKT16002`2`T16P2", "0").contains("单项反结案，执行完成！"));
        assertEquals(10, value(states, "S"));
        assertEquals(before, value(makeNum, "MakeNum_"));
        assertTrue(finish("MKT16002`3`T16P2", "2").contains("草稿或作废状态的单据不允许结案"));

        // 结案 opens the remark dialog, whose 确认 closes the ticked line with its remark; 反结案 posts straight
        String page = search();
        assertTrue(page.contains("href=\"#finishRemark\">结案</a>"), page);
        // The click is made on the dialog's own markup, so its 确认 button and fields are the ones
        // used.
        String dialog = page.substring(page.indexOf("<div id=\"finishRemark\""));
        click(dialog, "确认", "tbNos", "MKT16001`2`T16P2", "finishRemark", "");
        assertTrue(get("FrmWPProcess").body().contains("您没有输入结案备注，请输入后再结案！"));
        click(dialog, "确认", "tbNos", "MKT16001`2`T16P2", "finishRemark", "客户取消");
        try (AppSession session = new AppSession()) {
            assertEquals("2 客户取消", ParamQuery.open(new Handle(session), "select concat(MKFinish_,' ',FinishRemark_) as S "
                    + "from OrdB where TBNo_='MKT16001' and It_=2").getString("S"));
        }
        click(page, "反结案", "tbNos", "MKT16001`2`T16P2");
        assertTrue(get("FrmWPProcess").body().contains("单项反结案，执行完成！"));
    }
}
