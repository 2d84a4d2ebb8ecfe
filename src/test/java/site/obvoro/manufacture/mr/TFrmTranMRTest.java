/*
 * Drives the material-preparation pages over HTTP against the started test program and the shared
 * rows of MrData.insert. prepareAnalysis opens a new draft, checks that the appendB service
 * rejects an unknown work order, adds two work orders from the work-plan page, confirms the draft
 * and checks each order's result and detail. It then finds the draft by search and checks that a
 * second confirm is refused. shortageAnalysis runs the plan pages for two orders and an unknown
 * number.
 */
package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.manufacture.TestProgram;

/**
 * 备料分析: add, two work orders in, confirm (stock checked in line order), details; 欠料分析 of an order.
 */
public class TFrmTranMRTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        MrData.insert();
    }

    @Test
    public void prepareAnalysis() throws Exception {
        String modify = location(get("TFrmTranMR.appendH"));
        assertTrue(modify.contains("TFrmTranMR.modify?tbNo=MR"), modify);
        // Everything after "tbNo=" (5 characters) in the redirect is the new draft's number.
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        try (AppSession session = new AppSession()) {
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo);
            dataIn.append().setValue("WKNo_", "RWK9");
            // callLocal runs the service in this process with the session's handle, not over HTTP,
            // so only its returned message is checked.
            assertEquals("派工单 RWK9 不存在！", ManufactureServices.TAppTranMR.appendB.callLocal(new Handle(session), dataIn).message());
        }
        // the open draft takes the work orders ticked on the work plan (加入)
        get("TFrmTranMR.modify?tbNo=" + tbNo);
        click(get("TFrmWorkPlan.modifyWork?tbNo=ROD1").body(), "加入", "items", "RWK2", "items", "RWK1");
        String page = get("TFrmTranMR.modify").body();
        assertTrue(page.contains("已添加商品至单据 " + tbNo), page);
        assertTrue(page.contains("RWK2") && page.contains("RWK1") && page.contains("总数量: <strong>7.0</strong>"), page);

        // RWK2 (line 1) takes 6 of the 10 RM2, then RWK1 needs 5 more: only RWK2 can be prepared
        page = get("TFrmTranMR.modify?status=1").body();
        assertTrue(page.contains("备料分析状态更新成功！"), page);
        // Each work order's status is shown as a link text that ends with its WKNo_ parameter.
        assertTrue(page.contains("WKNo_=RWK2\">可备料</a>") && page.contains("WKNo_=RWK1\">欠料</a>"), page);
        page = post("TFrmTranMR.detail", "submit", "search", "TBNo_", tbNo, "WKNo_", "RWK1").body();
        // The RM2 row reads 4 available (10 less RWK2's 6), 5 needed, and 4 - 5 = -1 short.
        assertTrue(page.contains("测试材料二，M2</td><td><a href=\"TFrmTranBA.modify?tbNo=\">-</a></td><td>4</td><td>5</td><td>-1</td>"), page);
        assertTrue(!page.contains("RWK2"), page);

        page = post("TFrmTranMR", "submit", "search", "TBNo_", tbNo, "Status_", "1").body();
        assertTrue(page.contains(tbNo), page);
        // The draft is already confirmed, so repeating status=1 gives the "already in this state"
        // message.
        assertTrue(get("TFrmTranMR.modify?status=1").body().contains("单据已是此状态，不需要重复操作！"));
    }

    @Test
    public void shortageAnalysis() throws Exception {
        String page = get("TFrmPlan?tbNo=ROD1").body();
        assertTrue(page.contains("审核成功") && page.contains("没有已生效的BOM"), page);
        // ROD2 needs 2 + 12 of RM2 (10 in stock, less what other orders still need): plan = available - 14
        TestProgram.sql("update OrdB set MakeNum_=0 where TBNo_='ROD2'");
        get("TFrmPlan?tbNo=ROD2");
        page = get("TFrmPlan.etcMakeDetail").body();
        // The two captured columns sit between the stock of 10 and the need of 14. For example, a
        // second column of 10 must give a first column of 10 - 14 = -4.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<td>RM2</td><td>10</td><td>(-?[\\d.]+)</td><td>(-?[\\d.]+)</td>"
                + "<td>14</td>").matcher(page);
        assertTrue(m.find(), page);
        assertEquals(Double.parseDouble(m.group(2)) - 14, Double.parseDouble(m.group(1)), 0.001);
        assertTrue(get("TFrmPlan?tbNo=NOSUCH").body().contains("NOSUCH"));
    }
}
