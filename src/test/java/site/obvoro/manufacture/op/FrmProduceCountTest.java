/*
 * Checks the production count screen against seeded departments, parts and daily reports. The
 * setup writes two confirmed reports, one for a department and one for its sub-department, plus a
 * draft that must stay out of every total. search posts the form for one tab and an optional
 * department level. The single test walks the by-department tab, its Excel export and line detail,
 * then the by-day tab and its detail, and the messages for a blank department or date.
 */
package site.obvoro.manufacture.op;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.FastDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 生产商品统计: totals by department and by day of the final daily reports, the lines behind a
 * total, the Excel export; the code's own messages on mistakes.
 */
public class FrmProduceCountTest {
    /**
     * Today's date string is used for both ends of the range, so the range holds the rows that
     * setup dated with curdate().
     */
    private static final String today = new FastDate().toString();

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // Codes of 8 and 12 characters let the level filter of 8 keep 统计一组 and drop 统计二组.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','G0010001','统计一组'),('100001','G00100010001','统计二组')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Weight_) values "
                + "('100001','GP1','统计螺丝','M4','PCS',0.5),('100001','GP2','统计垫片','8mm','PCS',0.2)");
        sql("insert into ProDayH (CorpNo_,TBNo_,TBDate_,DeptCode_,Status_,Final_) values "
                + "('100001','OPG1',curdate(),'G0010001',1,1),('100001','OPG2',curdate(),'G00100010001',1,1),"
                + "('100001','OPG3',curdate(),'G0010001',0,0)");
        // OPG1 and OPG2 give GP1 an input of 100 + 30. OPG3's 999 sits under the draft header
        // (Status_ and Final_ 0).
        sql("insert into ProDayB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,SrcapNum_) values "
                + "('100001','OPG1',1,'GP1',100,90,2),('100001','OPG1',2,'GP2',50,50,0),"
                + "('100001','OPG2',1,'GP1',30,30,1),('100001','OPG3',1,'GP1',999,0,0)");
    }

    /**
     * tab picks the layout: 0 shows totals by department and 1 shows totals by day. level is
     * posted as DeptLevel_, and empty means every level.
     */
    private static String search(String tab, String level) throws Exception {
        return post("FrmProduceCount", "submit", "search", "searchTab", tab, "SearchText_", "统计", "TBDate_From", today,
                "TBDate_To", today, "DeptCode_", "", "DeptLevel_", level).body();
    }

    @Test
    public void countsDetailsAndExport() throws Exception {
        // the draft OPG3 is left out
        String page = search("0", "");
        // The row for 统计一组 and GP1 reads: input 100 linking to its detail, output 90, scrap 2,
        // unit weight 0.5, and 50, which is 100 × 0.5.
        assertTrue(page.contains("<td>统计一组</td><td>GP1</td><td>统计螺丝，M4</td>"
                + "<td><a href=\"FrmProduceCount.detail?deptCode=G0010001&amp;partCode=GP1\">100</a></td><td>90</td>"
                + "<td>2</td><td>0.5</td><td>50</td>"), page);
        // The input total over all rows is 100 + 50 + 30 = 180.
        assertTrue(page.contains("<td>统计二组</td><td>GP1</td>") && page.contains("投产数量: <strong>180.0"), page);
        // Takes the export key from the search result's export link; with greedy .* the last such
        // link wins.
        String key = page.replaceAll("(?s).*SvrProduceCount.search&amp;exportKey=(\\w+).*", "$1");
        assertTrue(get("FrmProduceCount.export?service=SvrProduceCount.search&exportKey=" + key).headers()
                .firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
        // a department level keeps the departments whose code has that length
        page = search("0", "8");
        assertTrue(page.contains("统计一组") && !page.contains("统计二组"), page);

        page = get("FrmProduceCount.detail?deptCode=G0010001&partCode=GP1").body();
        assertTrue(page.contains("tbNo=OPG1\">OPG1</a></td><td>1</td>") && !page.contains("OPG3"), page);
        assertTrue(get("FrmProduceCount.detail?deptCode=&partCode=GP1").body().contains("部门代码不允许为空！"));

        page = search("1", "");
        // By day, GP1's input adds both departments' confirmed lines, 100 + 30 = 130, as a link to
        // dailyDetail. The daily export link must be offered too.
        assertTrue(page.contains("FrmProduceCount.dailyDetail?date=" + today + "&amp;partCode=GP1\">130</a>")
                && page.contains("FrmProduceCount.exportDaily?"), page);
        page = get("FrmProduceCount.dailyDetail?date=" + today + "&partCode=GP1").body();
        assertTrue(page.contains(">OPG1</a>") && page.contains(">OPG2</a>") && page.contains("投产数量: <strong>130.0"), page);
        assertTrue(get("FrmProduceCount.dailyDetail?date=&partCode=GP1").body().contains("查询日期不允许为空！"));
    }
}
