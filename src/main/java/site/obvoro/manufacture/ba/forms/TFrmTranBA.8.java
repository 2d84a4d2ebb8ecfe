package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Web form for a production material requisition (BA). It pulls lines into the requisition being
 * edited from two sources: over-requisition orders (EO) and production schedules. All pages share
 * the per-user "TFrmTranBA.modify" buffer, which holds the current requisition number under
 * "tbNo".
 */
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage searchEONo() {
        // UI 定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("查找超领单");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.searchEONo"});
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBA.searchEONo").buffer(buff).dataRow(dataIn).strict(false);
            // Extra filters stay hidden by default on phones. On other clients the user can choose
            // to show them, and a separate PC template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchEONo_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchEONo_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The defaults are the EO number prefix and today's date for both ends of the range.
            // They apply only where neither the request nor the buffer supplies a value.
            dataIn.setValue("TBNo_", "EO*").setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("超领单号", "TBNo_")));
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("生产部门", "DeptCode_", "showDepartmentDialog")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The document type is set after readAll, so request parameters cannot replace it. The
            // EO search service always receives TB_ = EO.
            search.dataRow().setValue("TB_", TBType.EO.name());
            // 取USP
            ServiceSign svr = ManufactureServices.SvrTranEO.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 资料明细
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("TFrmTranBA.appendBodyEO");
            DataGrid grid = jspPage.createGrid(aForm, dataOut);
            // The page size is large so that one page can be checked and submitted in a single
            // pass. Only rows on the current page can be selected.
            grid.getPages().setPageSize(500);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText(
                    (dataSet, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`\"/>", dataSet.getString("tb_no_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "超领单号", "tb_no_", 5);
            DateField col2 = new DateField(grid, "单据日期", "tb_date_");
            StringField col3 = new StringField(grid, "管理编号", "manage_no_", 6);
            StringField col4 = new StringField(grid, "备注", "remark_", 6);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("明细");
            opera.createUrl((dataSet, url) -> {
                url.setSite("FrmTranEO.modify");
                url.putParam("tbNo", dataSet.getString("tb_no_"));
                url.setTarget("_blank");
            });
            if (getClient().isPhone()) {
                // The "no data" placeholder is added only on phones. Desktop output relies on the
                // grid itself.
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(fdSelect, it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once, then cleared so that it does not reappear on the next
            // load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // 返回结果
        return jspPage;
    }

    public IPage searchProPlan() {
        // UI 定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("查找生产排程");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:appendBA();");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.searchProPlan"});
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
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
            // 取得部门信息
            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBA.searchProPlan").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchProPlan_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchProPlan_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "PartCode_")));
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", DialogConfig.showDepartmentDialog()).placeholder("请点击获取部门")).display(0);
            if (!EnableScanWPQRCode.isOn(this)) {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataIn.setValue("DeptCode_", deptCode);
                dataIn.setValue("DeptCode__name", deptName);
                // The department from the requisition is written into the search buffer only on
                // the first load, when no pageno is present. This keeps paging from overwriting a
                // department the user has since changed. The whole block is skipped when
                // work-order QR scanning is enabled.
                if (Utils.isEmpty(getRequest().getParameter("pageno"))) {
                    search.buffer().setValue("DeptCode_", deptCode);
                    search.buffer().setValue("DeptCode__name", deptName);
                }
            }
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString("订单单号", "OrdNo_")).display(display);
            search.addBlock(formStyle.getString("领料状态", "ToBA_").toMap("", "所有").toMap("0", "未领料").toMap("1", "已领料"));
            dataIn.setValue("ToBA_", 0);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            // These corporation numbers get an extra material filter and a matching grid column.
            // col10 stays null for every other corporation.
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom) {
                search.addBlock(formStyle.getString("材质", "PartType_"));
            }
            search.addBlock(formStyle.getCodeName("材料名称", "materialCode", DialogConfig.showProductDialog())).display(display);
            search.addBlock(formStyle.getBoolean("仅导入未领完材料", "IsImportAll")).display(display);
            dataIn.setValue("IsImportAll", true);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 取USP
            DataRow headIn = search.dataRow();
            // For this corporation the schedule search is also filtered with MKFinish_ = 0.
            if ("194005".equals(getCorpNo())) {
                headIn.setValue("MKFinish_", 0);
            }
            ServiceSign svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 资料明细
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("TFrmTranBA.workAppendBody");
            // These hidden fields start empty. The page script fills them before it submits form2.
            // If they stay blank, workAppendBody sends empty process values, and the dialog's
            // placeholder text says all materials are then imported.
            aForm.addHidden("procCode", "");
            aForm.addHidden("procName", "");
            DataGrid grid = jspPage.createGrid(aForm, dataOut);
            grid.getPages().setPageSize(500);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText(
                    (dataSet, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`\"/>", dataSet.getString("TBNo_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "派工单号", "TBNo_", 5);
            StringField col2 = new StringField(grid, "订单单号", "OrdNo_", 5);
            DateField col3 = new DateField(grid, "生产日期", "TBDate_");
            DoubleField col4 = new DoubleField(grid, "订单数量", "MakeNum_", 3);
            DoubleField col5 = new DoubleField(grid, "派工数量", "Num_", 3);
            AbstractField col6 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col7 = new StringField(grid, "单位", "Unit_", 2).setShortName("");
            StringField col8 = new StringField(grid, "领料状态", "ToBA_", 4);
            col8.createText((dataSet, html) -> html.print(dataSet.getInt("ToBA_") == 1 ? "已领料" : "未领料"));
            StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col10 = null;
            if (isCustom) {
                col10 = new StringField(grid, "材质", "PartType_", 5);
            }
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("明细");
            opera.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranBA.showPartDetail");
                url.putParam("wkNo", dataSet.getString("TBNo_"));
            });
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            new StringField(line, "备注", "Remark_", 10);
            // The second grid line has an empty leading cell. The remark cell then spans every
            // master column except the first, so it lines up under the data columns.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col6, col7, opera);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            } else {
                // On desktop the remark line appears only for rows whose remark is non-empty, so
                // rows without a remark take up no extra height.
                grid.setBeforeOutput(line11 -> {
                    String remark = line11.dataSet().getString("Remark_");
                    line11.setVisible(!"".equals(remark));
                });
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("查找生产排程");
            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // 返回结果
        return jspPage;
    }

    public IPage appendBodyEO() {
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.searchEONo"})) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
                String[] items = getRequest().getParameterValues("items");
                // When nothing is checked, browsers omit the "items" parameter, so the value is
                // null. An empty array gets the same handling. The message goes into the search
                // page's buffer because that page shows it once and then clears it.
                if (items == null || items.length == 0) {
                    searchBuff.setValue("msg", "请选择要加入领料单的记录！");
                    return new RedirectPage(this, "TFrmTranBA.searchEONo");
                }
                DataSet dataIn = new DataSet();
                // The target requisition number comes from the modify page's buffer. If no
                // requisition is open there, an empty number is sent to the service.
                dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo"));
                for (String item : items) {
                    // The checkbox value is the document number followed by a backtick, so
                    // splitting on the backtick leaves the number in arr[0]. For example "EO123`"
                    // splits to ["EO123"].
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("EONo_", arr[0]);
                }
                // On failure the user goes back to the search page with the service message. On
                // success the user is redirected to the requisition being modified.
                ServiceSign svr = ManufactureServices.SvrTranEO.appendBABody.callLocal(this, dataIn);
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBA.searchEONo");
                } else {
                    modifyBuff.setValue("msg", "添加成功！");
                    // The service's MsgInfo is appended below the success text on a new line, and
                    // only when it is non-empty.
                    String msg = svr.dataOut().head().getString("MsgInfo");
                    if (!"".equals(msg))
                        modifyBuff.setValue("msg", "添加成功！\r\n" + msg);
                    return new RedirectPage(this, "TFrmTranBA.modify");
                }
            }
        }
    }

    public IPage workAppendBody() {
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.searchProPlan"})) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
                String[] items = getRequest().getParameterValues("items");
                if (items == null || items.length == 0) {
                    searchBuff.setValue("msg", "请选择要加入领料单的记录！");
                    return new RedirectPage(this, "TFrmTranBA.searchProPlan");
                }
                String procCode = getRequest().getParameter("procCode");
                String procName = getRequest().getParameter("procName");
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo")).setValue("ProcCode_", procCode).setValue("ProcName_", procName)
                        .setValue("IsImportAll", searchBuff.getBoolean("IsImportAll"));
                for (String item : items) {
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("WKNo_", arr[0]);
                    // Checkbox values written by searchProPlan carry only the work order number,
                    // so arr has length 1. The part code in arr[1] is read only when a value of
                    // the form "WKNo`PartCode" is posted.
                    if (arr.length > 1) {
                        dataIn.setValue("PartCode_", arr[1]);
                    }
                    dataIn.post();
                }
                // Each line carries a work order number, plus a part code when one was posted. The
                // head carries the requisition number, the process, and the import-all flag.
                ServiceSign svr = ManufactureServices.TAppTranBA_WKToBA.execute.callLocal(this, dataIn);
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBA.searchProPlan");
                } else {
                    modifyBuff.setValue("msg", "添加成功！");
                    String msg = svr.dataOut().head().getString("MsgInfo");
                    if (!"".equals(msg))
                        modifyBuff.setValue("msg", "添加成功！\r\n" + msg);
                    return new RedirectPage(this, "TFrmTranBA.modify");
                }
            }
        }
    }

}
