package site.obvoro.manufacture.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.click;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.post;
import static site.obvoro.manufacture.TestProgram.sql;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.manufacture.TestProgram;

/**
 * ECN变更单: add with materials (change, add, replace), save, orders, confirm (BOM and order needs change),
 * MRP analysis, export, create purchase, print; the code's own messages on mistakes; the corp 240001 plug-in.
 */
public class FrmECNChangeTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        // Every seeded row takes the corp as its own parameter, so the five product rows pass corp
        // five times.
        for (String corp : new String[]{"100001", "240001"}) {
            // The TE products are deleted first so the plain insert below starts from no TE rows
            // in either corp.
            sql("delete from PartInfo where CorpNo_=? and Code_ like 'TE%'", corp);
            sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,BomLevel_) values (?,'TEP','测试成品','P','PCS','成品',1),"
                    + "(?,'TE1','测试料一','1','PCS','原材料',0),(?,'TE2','测试料二','2','PCS','原材料',0),"
                    + "(?,'TE3','测试料三','3','PCS','原材料',0),(?,'TE4','测试料四','4','PCS','原材料',0)", corp, corp, corp, corp, corp);
            sql("delete from OrdH where CorpNo_=? and TBNo_ like 'ODTE%'", corp);
            sql("delete from OrdB where CorpNo_=? and TBNo_ like 'ODTE%'", corp);
            sql("delete from MakeListB where CorpNo_=? and OrdNo_ like 'ODTE%'", corp);
            sql("delete from PurB where CorpNo_=? and PartCode_ like 'TE%'", corp);
        }
        sql("delete from BOMH where CorpNo_='100001' and TBNo_='BMTE'");
        sql("delete from BOMB where CorpNo_='100001' and TBNo_='BMTE'");
        sql("delete from BOML1 where CorpNo_='100001' and TBNo_='BMTE'");
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('100001','BMTE',1,'TEP',1)");
        sql("insert into BOMH (CorpNo_,TBNo_,Status_) values ('100001','BMTE',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,Final_) values "
                + "('100001','BMTE',1,'TE1','PCS',2,1,1),('100001','BMTE',2,'TE2','PCS',1,1,1)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('100001','OD','ODTE1',curdate(),1),"
                + "('240001','OD','ODTE2',curdate(),1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,SpareNum_,Final_,ToMK_) values "
                + "('100001','ODTE1',1,'TEP',10,10,0,1,1),('100001','ODTE1',2,'TE2',3,0,3,1,2)");
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_) values ('100001','ODTE1',1,'TE1',20),"
                + "('100001','ODTE1',1,'TE2',10)");
    }

    private static String appendHead() throws Exception {
        // appendHead for TEP redirects to modify with a CN number; opening it lets later calls
        // without tbNo refer to this change order.
        String modify = location(get("FrmECNChange.appendHead?partCode=TEP&objCode="));
        assertTrue(modify.contains("FrmECNChange.modify?tbNo=CN"), modify);
        String tbNo = modify.substring(modify.indexOf("tbNo=") + 5);
        get("FrmECNChange.modify?tbNo=" + tbNo);
        return tbNo;
    }

    private static String message(String page) {
        // Returns the text of the first message div, or "" when there is none; 21 is the length of
        // the opening tag.
        int i = page.indexOf("<div class=\"message\">");
        return i < 0 ? "" : page.substring(i + 21, page.indexOf("</div>", i));
    }

    private static DataSet query(String sql, Object... params) {
        // Each query opens its own session and closes it when the read returns.
        try (AppSession session = new AppSession()) {
            return ParamQuery.open(new Handle(session), sql, params);
        }
    }

    @Test
    public void changeConfirmAnalyseAndPrint() throws Exception {
        String tbNo = appendHead();
        // operaType 1 changes TE1 and 2 adds TE3; for 4, replaceStep1 picks TE2 as the material
        // replaced and the following appendBody adds TE4 in its place.
        post("FrmECNChange.appendMeterial", "tbNo", tbNo, "partCode", "TEP", "operaType", "1", "objCode", "", "checkBoxName", "TE1");
        post("FrmECNChange.appendBody", "tbNo", tbNo, "operaType", "2", "checkBoxName", "TE3");
        post("FrmECNChange.replaceStep1", "tbNo", tbNo, "partCode", "TEP", "operaType", "4", "checkBoxName", "TE2");
        post("FrmECNChange.appendBody", "tbNo", tbNo, "operaType", "4", "checkBoxName", "TE4");
        String page = get("FrmECNChange.modify").body();
        assertTrue(page.contains("添加成功！") && page.contains("<td>替换材料</td><td>TE4</td>"), page);

        String body = "{\"head\":{\"change_bom_\":\"on\",\"change_need_\":\"on\"},\"body\":["
                + "{\"it_\":2,\"proc_code_\":\"\",\"ass_num_\":3,\"base_num_\":1,\"lose_rate_\":0,\"fixed_loss_\":0,\"select_\":false,\"remark_\":\"\"},"
                + "{\"it_\":3,\"proc_code_\":\"\",\"ass_num_\":1,\"base_num_\":%s,\"lose_rate_\":0,\"fixed_loss_\":0,\"select_\":false,\"remark_\":\"\"}]}";
        // A base of 0 is refused with the line number; 1 then saves.
        assertTrue(post("FrmECNChange.saveData", "data", String.format(body, 0)).body().contains("序 3 底数不允许小于等于0！"));
        assertTrue(post("FrmECNChange.saveData", "data", String.format(body, 1)).body().contains("\"result\":true"));
        assertTrue(message(post("FrmECNChange.selectOrder", "opera", "append", "tbNo", tbNo, "partCode", "TEP",
                "checkBoxName", "ODTE1`1").body()).equals("保存成功!"));

        assertEquals("单据生效成功！", message(click(get("FrmECNChange.modify?tbNo=" + tbNo).body(), "生效").body()));
        // status=1 on the modify page confirms again, which an already confirmed order refuses.
        assertEquals("单据生效失败，原因：不可以重复生效单据！", message(get("FrmECNChange.modify?status=1").body()));
        // the BOM and the order's needs follow the change: TE1 x3, TE3 added, TE2 replaced by TE4
        DataSet bom = query("select PartCode_,AssNum_ from BOML1 where CorpNo_='100001' and TBNo_='BMTE' order by It_");
        assertEquals("TE1:3 TE4:1 TE3:1", String.join(" ", bom.records().stream()
                .map(r -> r.getString("PartCode_") + ":" + r.getString("AssNum_")).toList()));
        DataSet need = query("select PartCode_,NeedNum_ from MakeListB where OrdNo_='ODTE1' order by UID_");
        assertEquals("TE1:30 TE2:0 TE3:10 TE4:10", String.join(" ", need.records().stream()
                .map(r -> r.getString("PartCode_") + ":" + r.getString("NeedNum_")).toList()));
        // the draft picking list of the order's work plan is voided and made anew from the changed needs
        sql("update OrdH set Final_=1 where TBNo_='ODTE1'");
        sql("insert into WorkPlan (CorpNo_,TBNo_,OrdNo_,OrdIt_,Num_) values ('100001','WKTE1','ODTE1',1,10)");
        sql("insert into TranC2H (CorpNo_,TB_,TBNo_,Status_) values ('100001','BA','BATE1',0)");
        sql("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,WKNo_) values ('100001','BATE1',1,'TE1',20,'WKTE1')");
        click(get("FrmECNChange.searchBA?tbNo=" + tbNo).body(), "作废并重新生成");
        assertTrue(message(get("FrmECNChange.searchBA").body()).startsWith("生成领料单成功，领料单号为："));
        // The old list's status is -1 and the new one's draft lines hold TE1 30, TE4 10 and TE3
        // 10, the changed needs; the lines of the new list are concatenated in It_ order.
        assertEquals("-1 0:TE1:30 0:TE4:10 0:TE3:10", query("select Status_ from TranC2H where TBNo_='BATE1'").getString("Status_")
                + query("select h.Status_,b.PartCode_,b.Num_ from TranC2H h inner join TranC2B b on b.TBNo_=h.TBNo_ "
                + "where h.TBNo_<>'BATE1' and b.WKNo_='WKTE1' order by b.It_").records().stream()
                .map(r -> " " + r.getInt("Status_") + ":" + r.getString("PartCode_") + ":" + r.getInt("Num_")).reduce("", String::concat));

        page = get("FrmECNChange.partAnalysis?tbNo=" + tbNo + "&partCode=TEP").body();
        // TE1's pending pick is its new need of 30, and the page offers createTB.
        assertTrue(page.contains("料品编号：TE1") && page.contains("待领料量：30") && page.contains("FrmECNChange.createTB"), page);
        // 导出Excel: the MRP details of each material
        HttpResponse<String> xls = click(page, "导出Excel");
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.ms-excel")
                && xls.body().contains("ODTE1"));

        get("FrmECNChange.createTB?tbNo=" + tbNo + "&partCode=TE1&reqNum=40");
        assertTrue(message(get("FrmECNChange.partAnalysis").body()).startsWith("生成订单成功，订单单号为："));
        // a need line not yet bought becomes a purchase order of its supplier
        sql("update PartInfo set SupCode_='SUPTE' where CorpNo_='100001' and Code_='TE3'");
        click(get("FrmECNChange.partAnalysis").body(), "转采购订单");
        assertTrue(message(get("FrmECNChange.partAnalysis").body()).startsWith("生成订单成功，订单单号为："));
        // TE3 now has a supplier, so 转采购订单 buys its need: PurStatus_ 1 and a requested 10.
        assertEquals("1 10", query("select PurStatus_,ReqNum_ from MakeListB where OrdNo_='ODTE1' and PartCode_='TE3'")
                .records().stream().map(r -> r.getInt("PurStatus_") + " " + r.getInt("ReqNum_")).findFirst().orElse(""));
        // the purchase lines of an unchanged material: a draft one's is deleted, a confirmed one's closed
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,WHCode_) values "
                + "('100001','DA','DATE1',curdate(),'SUPTE',0,'仓库'),('100001','DA','DATE2',curdate(),'SUPTE',1,'仓库')");
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_) values ('100001','DATE1',1,'TE2',5,'仓库'),"
                + "('100001','DATE2',1,'TE2',6,'仓库')");
        get("FrmECNChange.reCreateMrp?tbNo=" + tbNo);
        page = get("FrmECNChange.partAnalysis").body();
        // Both buttons are clicked on the page fetched before either action.
        click(page, "删除");
        assertEquals("单据DATE1-1，删除成功！", message(get("FrmECNChange.partAnalysis").body()));
        click(page, "结案");
        assertEquals("单据DATE2-1，单项结案，执行完成！", message(get("FrmECNChange.partAnalysis").body()));
        // 0 lines remain in DATE1, and DATE2's line has Finish_ 2.
        assertEquals("0 2", query("select count(*) as n from PurB where TBNo_='DATE1'").getInt("n") + " "
                + query("select Finish_ from PurB where TBNo_='DATE2'").getInt("Finish_"));

        // 替换 of the order's gift material TE2 (replaced by TE4)
        page = get("FrmECNChange.searchReplaceOD?tbNo=" + tbNo).body();
        // The 替换 redirect is followed by its last path segment only, which the helper resolves
        // like the other relative paths.
        assertEquals("替换成功，并重新生成ECN料品分析数据", message(get(location(click(page, "替换")).replaceAll(".*/", "")).body()));
        assertEquals("TE4", query("select PartCode_ from OrdB where TBNo_='ODTE1' and It_=2").getString("PartCode_"));

        // The print link is cut from the modify page; after its &amp; is decoded it redirects to
        // FrmSendPrint, which answers with a PDF.
        String print = get("FrmECNChange.modify?tbNo=" + tbNo).body().replaceAll("(?s).*href=\"(FrmECNChange.sendPrint[^\"]*)\".*", "$1");
        assertEquals("FrmSendPrint", location(get(print.replace("&amp;", "&"))).replaceAll(".*/", ""));
        assertTrue(get("FrmSendPrint").body().startsWith("%PDF"));
    }

    @Test
    public void replaceKeepsTheTakenPartOfTheNeed() throws Exception {
        // TEQ, BOM BMTQ (TE1 x2) and order ODTE3 (10 TEQ) are seeded for this test alone.
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,BomLevel_) values ('100001','TEQ','测试成品二','Q','PCS','成品',1)");
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('100001','BMTQ',1,'TEQ',1)");
        sql("insert into BOMH (CorpNo_,TBNo_,Status_) values ('100001','BMTQ',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,Final_) values ('100001','BMTQ',1,'TE1','PCS',2,1,1)");
        sql("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('100001','OD','ODTE3',curdate(),1)");
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,SpareNum_,Final_,ToMK_) values ('100001','ODTE3',1,'TEQ',10,10,0,1,1)");
        // 30 needed, 5 already taken; the BOM line replaced needs 20 of them
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_) values ('100001','ODTE3',1,'TE1',30,5)");
        String tbNo = location(get("FrmECNChange.appendHead?partCode=TEQ&objCode=")).replaceAll(".*tbNo=", "");
        get("FrmECNChange.modify?tbNo=" + tbNo);
        post("FrmECNChange.replaceStep1", "tbNo", tbNo, "partCode", "TEQ", "operaType", "4", "checkBoxName", "TE1");
        post("FrmECNChange.appendBody", "tbNo", tbNo, "operaType", "4", "checkBoxName", "TE2");
        post("FrmECNChange.selectOrder", "opera", "append", "tbNo", tbNo, "partCode", "TEQ", "checkBoxName", "ODTE3`1");
        // The flags are written straight into the head so that confirming changes only the needs
        // and leaves BMTQ as it is.
        sql("update t_ecn_change_h set change_bom_=0,change_need_=1 where tb_no_=?", tbNo);
        assertEquals("单据生效成功！", message(click(get("FrmECNChange.modify?tbNo=" + tbNo).body(), "生效").body()));
        // TE1 keeps the other 10 of its need, 5 of them still to take
        assertEquals("10 0", query("select NeedNum_,Finish_ from MakeListB where OrdNo_='ODTE3' and PartCode_='TE1'")
                .records().stream().map(r -> r.getInt("NeedNum_") + " " + r.getInt("Finish_")).findFirst().orElse(""));
    }

    @Test
    public void copyToAProductWithoutTheReplacedMaterial() throws Exception {
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,BomLevel_) values ('100001','TER','测试成品三','R','PCS','成品',1)");
        sql("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('100001','BMTR',1,'TER',1)");
        sql("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,Final_) values ('100001','BMTR',1,'TE3','PCS',1,1,1)");
        // TE1 replaced by TE4; the BOM of TER has no TE1
        sql("insert into t_ecn_change_b (corp_no_,tb_no_,it_,opera_type_,part_code_,ass_num_) values "
                + "('100001','CNTE1',1,0,'TE1',1),('100001','CNTE1',2,4,'TE4',1)");
        // The target is given as TER` with an empty second part; the copy must finish even though
        // TER's BOM has no TE1 to replace.
        post("FrmECNChange.copy", "tbNo", "CNTE1", "OnlyCopyPartCode", "false", "checkBoxName", "TER`");
        assertEquals("复制完成！", message(get("FrmECNChange").body()));
    }

    @Test
    public void mistakesShowTheCodesMessages() throws Exception {
        // An empty partCode redirects to the list page, which shows the message.
        assertTrue(location(get("FrmECNChange.appendHead?partCode=&objCode=")).endsWith("/FrmECNChange"));
        assertEquals("商品编号不允许为空！", message(get("FrmECNChange").body()));

        String tbNo = appendHead();
        // A change order with no lines is refused on 生效.
        assertEquals("单据生效失败，原因：单身不允许为空！", message(click(get("FrmECNChange.modify").body(), "生效").body()));
        // 保存 of the page's form with the box 变更BOM unticked (it posts nothing) and 变更需求 ticked
        String form = get("FrmECNChange.modify").body().replaceAll("(?s).*(<form[^>]* id=\"search\".*?</form>).*", "$1");
        List<String> fields = new ArrayList<>(List.of("saveTran", "1"));
        // The pattern expects type, name and value in that order. Checkboxes are dropped except
        // change_need_, as a browser drops an unticked box, and saveTran=1 leads the fields.
        Matcher input = Pattern.compile("<input type=\"(\\w+)\"[^>]* name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
        while (input.find())
            if (!"checkbox".equals(input.group(1)) || "change_need_".equals(input.group(2)))
                fields.addAll(List.of(input.group(2), input.group(3)));
        post("FrmECNChange.saveData", fields.toArray(new String[0]));
        // +0 turns the two flag columns into numbers for concat; "0 1" shows the absent
        // change_bom_ stored as off.
        assertEquals("0 1", query("select concat(change_bom_+0,' ',change_need_+0) as c from t_ecn_change_h where tb_no_=?", tbNo)
                .getString("c"));
        // The same material TE1 is added twice with operaType 3, so importMeterial below reports
        // the duplicate.
        post("FrmECNChange.appendMeterial", "tbNo", tbNo, "partCode", "TEP", "operaType", "3", "objCode", "", "checkBoxName", "TE1");
        post("FrmECNChange.appendMeterial", "tbNo", tbNo, "partCode", "TEP", "operaType", "3", "objCode", "", "checkBoxName", "TE1");
        assertEquals("材料编号 TE1 已添加到变更单中，不允许重复添加！",
                message(get("FrmECNChange.importMeterial?tbNo=" + tbNo + "&partCode=TEP&operaType=3").body()));
        assertEquals("添加成功！", message(get("FrmECNChange.modify?tbNo=" + tbNo).body()));
        // status=-1 voids the change order.
        assertEquals("单据作废成功！", message(get("FrmECNChange.modify?tbNo=" + tbNo + "&status=-1").body()));
        // ODXX does not exist; replaceOD still redirects, and searchReplaceOD shows the message
        // naming the missing order.
        assertTrue(get("FrmECNChange.replaceOD?tbNo=" + tbNo + "&origin=TE1&replace=TE2&ordNo=ODXX&ordIt=1&num=1")
                .statusCode() == 302);
        assertEquals("找不到单据编号：ODXX", message(get("FrmECNChange.searchReplaceOD?tbNo=" + tbNo).body()));
    }

    @Test
    public void corp240001PluginSyncsTheOrderNumOfTheNeed() {
        sql("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,SpareNum_,Final_,ToMK_) values ('240001','ODTE2',1,'TE1',3,3,1,2)");
        sql("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,OrdNum_) values ('240001','ODTE2',1,'TE2',0,0)");
        // The session of corp 240001 makes the service run with that corp's plug-in; replaceOD is
        // called locally with the fields of one order line.
        try (AppSession session = new AppSession("240001", "24000101", "admin")) {
            var svr = PdmServices.SvrECNChange.replaceOD.callLocal(new Handle(session), DataRow.of("Origin_", "TE1",
                    "Replace_", "TE2", "OrdNo_", "ODTE2", "OrdIt_", "1", "Num_", 5, "TBNo_", "CN0"));
            assertTrue(svr.isOk(), svr.message());
        }
        // The plug-in sets OrdNum_ to the Num_ 5 passed.
        assertEquals(5, query("select OrdNum_ from MakeListB where CorpNo_='240001' and OrdNo_='ODTE2'").getInt("OrdNum_"));
    }
}
