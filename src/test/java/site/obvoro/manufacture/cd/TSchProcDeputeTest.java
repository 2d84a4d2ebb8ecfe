/*
 * Seeds two quotations of dept QD8, each with one QB1 line: CEQ81 confirmed and final at 4.5, and
 * CEQ82 voided (Status_ -1) at 9. The test then checks the search by product text and status
 * filter, and that the export works only with the key of a search. Status_ -2 returns the valid
 * quotations without the voided one, while -1 finds it.
 */
package site.obvoro.manufacture.cd;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 加工报价查询: search the quotation lines by product text and status, export the result.
 */
public class TSchProcDeputeTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','QD8','查询测试部')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('100001','QB1','查询件','S1','PCS')");
        sql("delete from ProcDeputeB where TBNo_ in ('CEQ81','CEQ82')");
        sql("delete from ProcDeputeH where TBNo_ in ('CEQ81','CEQ82')");
        // Deleting both numbers first lets the plain inserts run again on every start.
        sql("insert into ProcDeputeH (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,ProcCode_,Status_,Final_,AppUser_) values "
                + "('100001','CE','CEQ81',curdate(),'QD8','QP8',1,1,'10000101'),"
                + "('100001','CE','CEQ82',curdate(),'QD8','QP8',-1,0,'10000101')");
        sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values "
                + "('100001','CEQ81',1,'QB1',4.5,1),('100001','CEQ82',1,'QB1',9,0)");
    }

    @Test
    public void searchAndExport() throws Exception {
        // SearchText_ matches the product's description 查询件, and the line shows as number-line,
        // e.g. CEQ81-1.
        String page = post("TSchProcDepute", "submit", "search", "SearchText_", "查询件", "Status_", "-2").body();
        // the voided quotation is not among all valid ones
        assertTrue(page.contains("CEQ81-1") && page.contains("查询测试部") && page.contains("已确认"), page);
        assertTrue(!page.contains("CEQ82-1"), page);
        // Status_ -1 selects the voided quotation left out above.
        assertTrue(post("TSchProcDepute", "submit", "search", "SearchText_", "查询件", "Status_", "-1").body()
                .contains("CEQ82-1"));

        // The export link, with the key of this search, is cut from the result page and its &amp;
        // turned back into &.
        String link = page.replaceAll("(?s).*href=\"(TSchProcDepute.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(get(link).headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel"));
        // the export needs the conditions of a search
        assertTrue(get("TSchProcDepute.export?service=TAppProcDepute.Search_ProcDeputeBDetail&exportKey=none").body()
                .contains("导出条件已失效，请重新查询后再导出！"));
    }
}
