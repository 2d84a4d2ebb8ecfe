package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage searchODToBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("从订单导入");

        // 窗口帮助部份
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击明细可选择具体材料添加领料单");
        // 启用缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.searchODToBA")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            jspPage.appendContent(html -> {
                html.println("<div id='appendBA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("制程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择制程(不选导入全部材料)' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitBA()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            // strict(false) lets the form carry request and buffer values that have no block, such
            // as maxRecord.
            search.action("TFrmTranBA.searchODToBA").buffer(buff).dataRow(dataIn).strict(false);

            // Optional filters are hidden by default on phones and selectable on PC. Each layout
            // has its own template id, so saved configs stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchODToBA_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchODToBA_search_pc");
            }

            // 相同样式提取
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The preset defaults cover the current month from its first day to today, at most 500
            // rows and only unfinished orders. readAll can override them from the request or
            // buffer.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("maxRecord", 500)
                    .setValue("MKFinish_", true);

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("订单单号", "TBNo_"), "maxRecord"));

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));

            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true))
                    .display(display);

            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_",
                            DialogConfig.showCusDialog())
                    .placeholder("请选择适用客户"))
                    .display(display);

            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_"))
                    .display(display);

            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            // The class dialog fills partClass as levels joined by "->", e.g. "A->B->C" becomes
            // Class1_=A, Class2_=B, Class3_=C. String.split always returns at least one element,
            // so an empty value still sets Class1_ to "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // A blank maxRecord falls back to 500, the same default preset on the form, so the
            // service always gets a row cap.
            headIn.setValue("MaxRecord_",
                    Utils.isEmpty(headIn.getString("maxRecord")) ? 500 : headIn.getInt("maxRecord"));

            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.searchOD.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // These hidden fields are filled by the page script before submitting to odAppendBody,
            // which reads tbNo and procCode from the request.
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");
            aform.addHidden("tbNo", "");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户名称 ", "CusCode_", "CusName_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "单据时间", "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, "订单单号 ", "TBNo_");
            DateField col4 = new DateField(grid, "交期 ", "OutDate_");
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            OperaField opera1 = new OperaField(grid);
            // "加入领料单" opens the process picker in the hidden appendBA panel for this order,
            // instead of navigating away.
            opera1.setWidth(6).setShortName("").setValue("加入领料单")
                    .createUrl((record, url) -> url.setSite("javascript:appendBA('%s')", record.getString("TBNo_")));
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("").setValue("明细").createUrl((record, url) -> {
                url.setSite("TFrmTranBA.odDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // The second grid line shows the finished products under each order row. The products
            // cell spans every master column except the first, so the row stays aligned however
            // many columns the master line has.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, "成品", "Products");
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // On phones the fields are regrouped into stacked lines. On PC the columns are used in
            // their declared order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // The message is one-shot: it is shown once and then cleared, so a refresh does not
            // show it again.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage odAppendBody() {
        // Two buffers are opened: one to read the requisition being edited and to post success to
        // it, and one to report errors back to the search page.
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.searchODToBA")) {

            var ordNo = getRequest().getParameter("tbNo");
            var procCode = getRequest().getParameter("procCode");
            // The target requisition number comes from the modify page's buffer, not the request.
            // This page must be reached after a requisition is opened for editing, or baNo is
            // whatever that buffer last held.
            var baNo = modifyBuff.getString("tbNo");

            // ProcCode_ comes from the hidden procCode field. When no process is picked, the
            // dialog placeholder states that all materials of the order are imported.
            ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this, DataRow.of(
                    "TBNo_", baNo, "OrdNo_", ordNo, "ProcCode_", procCode));
            // A failure is reported on the search page via its buffer message. Success is reported
            // on the modify page, so each redirect target reads its own "msg".
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.searchODToBA");
            }
            modifyBuff.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranBA.modify");
        }
    }

    public IPage odDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.addLeftMenu("TFrmTranBA.searchODToBA", "从订单导入");
        header.setPageTitle("订单材料明细");

        // 窗口帮助部份
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("勾选需要加入领料单的材料进行添加");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("加入领料单", "javascript:appendBAByDetail();");

        // 启用缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.odDetail")) {
            // The order number comes from the request or this page's buffer, so it persists across
            // searches on this page after the "明细" link sets it.
            String tbNo = jspPage.getValue(buff, "tbNo");

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            search.action("TFrmTranBA.odDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_odDetail_search");

            // 相同样式提取
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "SearchText_")));

            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_",
                            DialogConfig.showBOMProcessDialogDialog())
                    .field("ProcCode_,ProcName_"));

            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true));
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            String[] partClass = search.dataRow().getString("partClass").split("->");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // TBNo_ here is the sales order being browsed, not the requisition number.
            headIn.setValue("TBNo_", tbNo);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.searchODBoml1.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            // Checkboxes share the name checkBoxName, which the footer's check-all control targets
            // by that name.
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox packs the part code and order number, joined with a backtick, for
            // odDetailAppendBody to split.
            fdSelect.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            record.getString("PartCode_"), tbNo));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "制程", "ProcName_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, "库存", "Stock_");
            DoubleField col5 = new DoubleField(grid, "需求数量 ", "NeedNum_");
            DoubleField col6 = new DoubleField(grid, "已领数量", "TakeNum_");
            DoubleField col7 = new DoubleField(grid, "未领数量", "NotTNum");
            if (getClient().isPhone()) {
                // An empty result on phones gets an explicit no-data notice, because the stacked
                // lines render nothing.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            // A one-shot message, such as the empty-selection warning from odDetailAppendBody, is
            // cleared after display.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage odDetailAppendBody() {
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.odDetail")) {

            // Browsers submit only checked boxes, so a null array means nothing was ticked. The
            // message goes to the odDetail buffer so that page shows it after the redirect.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", "请选择要加入领料单的记录！");
                return new RedirectPage(this, "TFrmTranBA.odDetail");
            }

            var baNo = modifyBuff.getString("tbNo");

            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", baNo);
            // Each box value is "partCode`orderNo", as written by the checkbox in odDetail; arr[1]
            // relies on that backtick being present.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                // OrdNo_ sits in the head, so it is overwritten on each pass and the last checked
                // item's order number is sent for the whole batch. All boxes on one odDetail page
                // carry the same tbNo, so in practice they agree.
                dataIn.head().setValue("OrdNo_", arr[1]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this, dataIn);
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.odDetail");
            }
            // The redirect is returned outside the try, so both buffers are closed first.
            modifyBuff.setValue("msg", "添加成功！");
        }
        return new RedirectPage(this, "TFrmTranBA.modify");
    }
}
