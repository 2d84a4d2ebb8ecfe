/*
 * Drives the step quotation pages over HTTP against a started program. Rows for one department,
 * one work step and two parts are put in first. A quotation is then opened through the department
 * and step selections, given two lines, priced, confirmed and found again by search. The helper
 * that opens the head must send its requests in order, because appendHead is not given the
 * department picked in the request before it. An empty department gives no new order number and
 * ends on the list page with its message.
 */
package site.obvoro.manufacture.sd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 工序报价单: add with two lines, modify, confirm, search; the code's own messages on mistakes.
 */
public class FrmStepDeputeTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // insert ignore skips rows whose keys already exist, so a second run against the same
        // database does not fail here.
        sql("insert ignore into dept (CorpNo_,Code_,Name_) values ('100001','TD1','测试部')");
        sql("insert ignore into WorkStep (CorpNo_,StepCode_,StepName_) values ('100001','TS1','测试工序')");
        sql("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_) values "
                + "('100001','TP1','测试件一','A','PCS',1),('100001','TP2','测试件二','B','PCS',0)");
    }

    /**
     * Walks the three selection steps and returns the location of the appendHead response. The
     * department is given only to appendStep2, so the server must still hold it when appendHead
     * runs.
     */
    private String appendHead(String deptCode) throws Exception {
        // The greedy regex drops everything up to the last slash and leaves the page name:
        // "a/b/SelectDeptInfo" gives "SelectDeptInfo".
        assertEquals("SelectDeptInfo", location(get("FrmStepDepute.appendStep1")).replaceAll(".*/", ""));
        assertTrue(get("SelectDeptInfo").body().contains("FrmStepDepute.appendStep2?deptCode=TD1"));
        get("FrmStepDepute.appendStep2?deptCode=" + deptCode);
        assertTrue(get("SelectWorkStep").body().contains("FrmStepDepute.appendHead?stepCode=TS1"));
        return location(get("FrmStepDepute.appendHead?stepCode=TS1"));
    }

    @Test
    public void addModifyConfirmSearch() throws Exception {
        String modify = appendHead("TD1");
        // This check comes before the cut below. Without tbNo=, indexOf would give -1, and the
        // substring would start at the fifth character.
        assertTrue(modify.contains("FrmStepDepute.modify?tbNo=SD"), modify);
        // The 5 skips the characters of tbNo=, so "...modify?tbNo=SD0001" gives "SD0001".
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        assertTrue(get("FrmStepDepute.modify?tbNo=" + tbNo).body().contains("测试部"));

        // Both parts go in one post, with partCode repeated. The redirect goes to modify without
        // tbNo, which shows the order opened just above.
        HttpResponse<String> added = post("FrmStepDepute.selectProduct", "partCode", "TP1", "partCode", "TP2");
        assertTrue(location(added).endsWith("FrmStepDepute.modify"));
        String page = get("FrmStepDepute.modify").body();
        assertTrue(page.contains("已添加商品至单据 " + tbNo) && page.contains("测试件二，B"), page);

        // a line priced 0 may not be confirmed
        assertTrue(get("FrmStepDepute.modify?status=1").body().contains("序 2 单身价格为0，不允许生效！"));

        page = post("FrmStepDepute.modify", "opera", "save", "ManageNo_", "M-" + tbNo, "OriUP__2", "2.5").body();
        assertTrue(page.contains("保存成功") && page.contains("value=\"2.5\""), page);
        assertTrue(post("FrmStepDepute.saveData", "data", "{\"head\":{},\"body\":[{\"It_\":1,\"OriUP_\":1.5}]}")
                .body().contains("\"result\":true"));

        // Both lines now have a price, so confirming succeeds once; the same request sent again is
        // refused.
        assertTrue(get("FrmStepDepute.modify?status=1").body().contains("状态更新成功"));
        assertTrue(get("FrmStepDepute.modify?status=1").body().contains("不可以重复确认单据！"));

        page = post("FrmStepDepute", "submit", "search", "TBNo_", tbNo, "Status_", "1").body();
        assertTrue(page.contains(tbNo + " (已生效)") && page.contains("M-" + tbNo), page);
    }

    @Test
    public void emptyDepartmentIsRefused() throws Exception {
        assertTrue(appendHead("").endsWith("/FrmStepDepute"));
        assertTrue(get("FrmStepDepute").body().contains("部门名称不存在，请检查您的输入或退出系统再试一次！"));
    }
}
