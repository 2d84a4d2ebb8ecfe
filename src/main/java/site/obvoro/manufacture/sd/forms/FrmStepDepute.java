/*
 * Serves the web form for process quotation documents: a search list, a modify page, a two-step
 * wizard that creates a new document, row saving and deletion, adding products picked in a
 * selection page, and Excel export and import. Every change to an existing document downloads the
 * whole document through SvrStepDepute.download, edits the returned DataSet in memory and posts
 * the whole set back through SvrStepDepute.modify. Per-user MemoryBuffer entries carry state
 * between requests: the buffer named after the modify page supplies the document number "tbNo" to
 * saveData, deleteBody, appendBody and importExcel. The ".appendHead" buffer carries the chosen
 * department from appendStep2 to appendHead. The buffer named after the form itself carries a
 * one-time "msg" back to the list page.
 */
package site.obvoro.manufacture.sd.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.StepQuotationGrade;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The page is registered under module TMake and requires the make.stdcost.other permission;
 * prototype scope makes Spring create a new instance for each lookup, so instance state does not
 * carry over between requests.
 */
@Webform(module = "TMake", name = "工序报价单", group = MenuGroupEnum.选购菜单)
@Permission("make.stdcost.other")
@Description("工序报价单")
@Component
@Scope("prototype")
public class FrmStepDepute extends CustomForm implements ShoppingForm {

    /**
     * Builds the search list: reads the filters, calls the search service and shows the returned
     * rows, then shows any pending message left in the form buffer.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("工序报价单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用于工序报价的登记、修改");

        UISheetUrl link = new UISheetUrl(toolbar);
        UrlRecord url = link.addUrl();
        url.setSite("SchStepDepute");
        url.setName("工序报价查询");

        UIFooter footer = jspPage.getFooter();
        // The "add document" button is shown only when the user's passport grants the append right
        // on make.stdcost.other, the same code that guards the whole page.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        if (ps.isAppend())
            footer.addButton("增加单据", "FrmStepDepute.appendStep1");

        // This per-user buffer is keyed by the form's simple name; it backs the search form's
        // remembered values and also holds the "msg" that appendHead writes when creating a
        // document fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These are only the starting values, today for both dates, status "-2" and at most
            // 500 rows; readAll below replaces them with whatever the request submits.
            dataIn.setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("Status_", "-2")
                    .setValue("MaxRecord_", 500);

            search.action("FrmStepDepute").buffer(buff).dataRow(dataIn).strict(false);

            // On phones the department and creator filters stay hidden by default; on other
            // clients they use 选择显示 and a separate "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("工序查询", "StepCode_", new String[]{"showStepDialog", "false"}).placeholder("点击选择获取工序"), "MaxRecord_"));
            search.addBlock(formStyle.getString("报价单号", "TBNo_"));
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}).placeholder("点击选择获取部门")).display(display);
            // The creator filter is offered only when the ShowAllCus option is on for this user.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus)
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search service receives the form's row after readAll. On failure the page
            // returns with the service message and no grid.
            ServiceSign svr = ManufactureServices.SvrStepDepute.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            // The document-number column links each row to FrmStepDepute.modify, passing that
            // row's TBNo_ as the tbNo parameter.
            AbstractField col1 = new TBNoField(grid, "报价单号", "TBNo_", "Status_").setShortName("");
            col1.createUrl((DataRow r, UrlRecord url1) -> {
                url1.setSite(FrmStepDepute.class.getSimpleName() + ".modify");
                url1.putParam("tbNo", r.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col3 = new StringField(grid, "部门简称", "DeptName_", 6);
            StringField col4 = new StringField(grid, "工序简称", "StepName_", 4);
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col6 = new StringField(grid, "备注", "Remark_", 6);

            // Only phone clients get this explicit four-line card layout; other clients get no
            // extra lines here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // Shows the message left by a failed appendHead once, then clears it so a reload does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStepDepute", "工序报价单");
        header.setPageTitle("修改工序报价单");

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal form) {
                // The document status goes to page_main, and initTran receives the auto-save
                // interval that the TranAutoSave option supplies.
                jspPage.addScriptFile("js/make/sd/FrmStepDepute_modify.js");
                int status = form.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal form) {
                // Number, department, step, updater and creator are read-only; only date,
                // management number and remark can be edited in the head.
                new StringField(form, "报价单号", "TBNo_").setReadonly(true);
                new StringField(form, "部门名称", "DeptName_").setReadonly(true);
                new StringField(form, "工序名称", "StepName_").setReadonly(true);
                new DateField(form, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new StringField(form, "管理编号", "ManageNo_");
                new StringField(form, "备注", "Remark_");
                new UserField(form, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(form, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                AbstractField col7 = new StringField(grid, "商品编号", "PartCode_", 4);
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, "单价", "OriUP_", 4);
                col3.setReadonly(status != 0);
                col3.getEditor().setOnUpdate("onGridEdit(this)");
                // Both batch columns are created with width 0; only when StepQuotationGrade is on
                // do they get width 4 and become editable in status 0.
                DoubleField col5 = new DoubleField(grid, "最小批量", "MinNum_", 0);
                DoubleField col6 = new DoubleField(grid, "最大批量", "MaxNum_", 0);
                if (StepQuotationGrade.isOn(this)) {
                    col6.setReadonly(status != 0).setWidth(4);
                    col5.setReadonly(status != 0).setWidth(4);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                // The remark button toggles the row's second line, whose id is built from the
                // record number; for record 3 the target is "tr3_1".
                opera2.createUrl((DataRow dataRow, UrlRecord urlRecord) -> urlRecord.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo())));
                // The delete column is added only while the document is in status 0.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                StringField col4 = new StringField(line, "备注", "Remark_", 6);
                col4.setReadonly(status != 0);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get a three-line card per record, with the delete field on the first line
                // only in status 0.
                if (FrmStepDepute.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                } else {
                    // On other clients, lines whose record has an empty Remark_ are hidden before
                    // output. The column arrangement is loaded from storage under the key
                    // "FrmStepDepute.modify", with the part-code column passed as an extra item
                    // and the last argument true only in status 0.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col7);
                    grid.setBeforeOutput(gridLine -> gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo(FrmStepDepute.class.getSimpleName() + ".modify", items, status == 0);
                }

                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // The "add" button opens product selection for the current document number and
                // appears only in status 0.
                if (status == 0) {
                    footer.addButton("增加", "FrmStepDepute.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums OriUP_ over every row by moving to the first row and fetching to the end;
                // unit prices 2.5 and 3 give a total of 5.5 under the id totalOriUP.
                double totalOriUP = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("OriUP_");
                }
                new StrongItem(section).setName("单价合计").setValue(totalOriUP).setId("totalOriUP");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Export is always offered. Import and grid customization appear only in status 0,
                // and customization is not offered on phones.
                UISheetExportUrl section0 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section0.addUrl();
                url1.setName("批次导出商品");
                url1.setSite(FrmStepDepute.class.getSimpleName() + ".exportExcel");
                url1.putParam("service", getServiceDownload());
                url1.putParam("exportKey", getServiceDownloadExportKey());


                int status = dataOut.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url2 = section2.addUrl();
                    url2.setName("批次导入商品");
                    url2.setSite(FrmStepDepute.class.getSimpleName() + ".importExcel");
                    if (!FrmStepDepute.this.getClient().isPhone()) {
                        url2 = section2.addUrl();
                        url2.setName("表格自定义");
                        url2.setSite(FrmStepDepute.class.getSimpleName() + ".setCustomGrid");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0)
                    shop.write(TBType.SD, tbNo, dataOut.size());
                else
                    shop.delete(TBType.SD, tbNo);
            }
        };
        // The form id, name and three service names set here are what build.execute uses to load,
        // save and change the status of the document.
        build.setFormId("FrmStepDepute");
        build.setFormName("工序报价单");

        build.setServiceDownload("SvrStepDepute.download");
        build.setServiceModify("SvrStepDepute.modify");
        build.setServiceUpdateStatus("SvrStepDepute.update_status");
        return build.execute();
    }

    /**
     * 自定义grid
     */
    public IPage setCustomGrid() {
        // Opens the column customization page owned by the modify page; it uses the same
        // "FrmStepDepute.modify" key that GridColumnsManager loads from in initBodyFields.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("FrmStepDepute", "工序报价单");
        page.addMenuPath("FrmStepDepute.modify", "修改工序报价单");
        page.setOwnerPage("FrmStepDepute.modify");
        page.setAction("FrmStepDepute.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 保存单据
     */
    public String saveData() throws IOException {
        // Handles an AJAX save: the result is printed straight into the response as a
        // ResultMessage, and null is returned so that no page is rendered.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        // The document number comes from the modify page's buffer and not from the request; an
        // empty value stops the save before any service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName() + ".modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }
        LocalService svr = new LocalService(this, "SvrStepDepute.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            rm.setMessage(svr.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr.dataOut();
        // Values in the posted head overwrite the matching fields of the downloaded head, while
        // fields the post does not carry keep their stored values.
        dataOut.head().copyValues(dataSet.head());

        FieldDefs defs = new FieldDefs();
        // Only these six fields are copied from each posted row, so any other column of a row
        // keeps the value that was just downloaded.
        for (String code : Arrays.asList("It_", "OriUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_"))
            defs.add(code);
        dataSet.first();
        while (dataSet.fetch()) {
            // Posted rows are matched to stored rows by It_. A single unmatched row aborts the
            // whole save with a message before modify is called, so none of the posted changes are
            // stored.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr1 = ManufactureServices.SvrStepDepute.modify.callLocal(this, dataOut);
        if (svr1.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else
            rm.setMessage(svr1.message());
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 删除单据明细
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun throws when the condition is true, so an empty buffered number ends the
            // request with the given message.
            DataValidateException.stopRun("缓存出错，找不到工序报价单号！", "".equals(tbNo));

            LocalService svr = new LocalService(this, "SvrStepDepute.download");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr.dataOut();
            // 删除数据
            String[] its = getRequest().getParameterValues("it");
            // With no "it" parameters nothing is deleted, but the unchanged document is still sent
            // to modify. Numbers that match no row are skipped.
            if (its != null) {
                for (String it : its) {
                    if (dataOut.locate("It_", it))
                        dataOut.delete();
                }
            }
            ServiceSign svr2 = ManufactureServices.SvrStepDepute.modify.callLocal(this, dataOut);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else
                rm.setMessage("删除成功！");
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * First wizard step: configures the department selection page to return to appendStep2 with
     * its back link and title, then redirects to it.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTarget", "FrmStepDepute.appendStep2");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", "选择部门");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Stores the department code chosen in step 1 for appendHead, then configures the work-step
     * selection page to return to appendHead.
     */
    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName() + ".appendHead")) {
            buff.setValue("deptCode", getRequest().getParameter("deptCode"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectWorkStep")) {
            buff.setValue("selectTarget", "FrmStepDepute.appendHead");
            buff.setValue("proirPage", "FrmStepDepute.appendStep1");
            buff.setValue("selectTitle", "选择工序");
        }
        return new RedirectPage(this, "SelectWorkStep");
    }


    /**
     * Creates the new document head and opens it for editing. Both buffers are opened because the
     * department is read from one and a failure message is written to the other.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName() + ".appendHead");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName())) {
            String stepCode = getRequest().getParameter("stepCode");
            // A new document starts as type SD, status 0 and not final, dated today, with the step
            // from the request and the department saved in appendStep2.
            DataRow head = new DataRow()
                    .setValue("TB_", TBType.SD.name())
                    .setValue("Status_", 0)
                    .setValue("StepCode_", stepCode)
                    .setValue("Final_", false)
                    .setValue("DeptCode_", buff.getString("deptCode"))
                    .setValue("TBDate_", new FastDate());
            ServiceSign svr = ManufactureServices.SvrStepDepute.append.callLocal(this, head);
            // On failure the message goes into the list page's buffer, where execute shows it
            // once, and the user is sent back to the list.
            if (svr.isFail()) {
                buffSelect.setValue("msg", svr.message());
                return new RedirectPage(this, FrmStepDepute.class.getSimpleName());
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("%s.modify?tbNo=%s", FrmStepDepute.class.getSimpleName(), tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // The selection page is obtained from the factory by the key "FrmStepDepute.selectProduct"
        // and runs on its own.
        SelectPage gather = SelectPageFactory.get(this, FrmStepDepute.class.getSimpleName() + ".selectProduct");
        return gather.exec();
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> list) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName() + ".modify")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                LocalService svr = new LocalService(this, "SvrStepDepute.download");
                svr.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr.exec()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dsStep = svr.dataOut();
                for (ShopRecord item : list) {
                    String partCode = item.getPartCode();
                    // 从货品资料档中，查找此商品是否存在
                    ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                    if (svr1.isFail()) {
                        sh.addMessage(svr1.message());
                        return;
                    }

                    DataSet dataSet = svr1.dataOut();
                    // 判断是否存在工序单价清单中
                    if (!StepQuotationGrade.isOn(this) && dsStep.locate("PartCode_", partCode)) {
                        String msg = "品名规格【%s,%s】的物料已在清单中";
                        sh.addMessage(String.format(msg, dsStep.getString("Desc_"), dsStep.getString("Spec_")));
                        return;
                    }

                    dsStep.append();
                    dsStep.copyRecord(dataSet.current(), "Desc_", "Spec_", "OriUP_", "Unit_");
                    // After append the record number equals the new row count, so a document with
                    // 3 rows gets a new row with It_ 4.
                    dsStep.setValue("It_", dsStep.recNo());
                    dsStep.setValue("TBNo_", tbNo);
                    dsStep.setValue("PartCode_", partCode);
                    dsStep.setValue("Final_", false);
                }

                ServiceSign svr1 = ManufactureServices.SvrStepDepute.modify.callLocal(this, dsStep);
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }

                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                // On success the handler gets the new row count, and the shopping record for this
                // document is rewritten with the same count.
                sh.setNum(dsStep.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.SD, tbNo, dsStep.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Excel导出物料
     */
    public IPage exportExcel() throws WorkingException {
        // Queues an Excel export that uses "FrmStepDepute.modify" as the data key and
        // "FrmStepDepute.exportExcel" as the template key.
        return new ExportExcelQueue(this).export(FrmStepDepute.class.getSimpleName() + ".modify", FrmStepDepute.class.getSimpleName() + ".exportExcel");
    }

    /**
     * Excel导入物料
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Builds the upload page; the two buttons send exportTemplate or importFile as "true", and
        // those flags decide below whether to send the template, import, or just show the page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("FrmStepDepute", "工序报价单");
        menus.addLeftMenu("FrmStepDepute.modify", "修改工序报价单");
        menus.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从excel导入工序报价明细");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        new UIText(form).setText("<p>注：当工序报价单记录为空时，才允许从Excel导入！</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true");
        btn1.setName("下载模版");
        btn1.setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true");
        btn2.setName("导入");
        btn2.setId("importFile");
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmStepDepute.class.getSimpleName() + ".modify")) {
                ImportExcel imp = new ImportExcel(getRequest(), getResponse());
                imp.setTemplateId(FrmStepDepute.class.getSimpleName() + ".importExcel");
                imp.init();
                // With StepQuotationGrade on, the two batch columns are added to the template
                // before it is exported or read, so both the template and the parsed data include
                // them.
                if (StepQuotationGrade.isOn(this)) {
                    ImportNumberColumn col1 = new ImportNumberColumn();
                    col1.setCode("MinNum_");
                    col1.setName("最小批量");
                    ImportNumberColumn col2 = new ImportNumberColumn();
                    col2.setCode("MaxNum_");
                    col2.setName("最大批量");
                    imp.getTemplate().getColumns().add(col1);
                    imp.getTemplate().getColumns().add(col2);
                }
                // 导出模板
                if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                    imp.exportTemplate();
                    return null;
                } else if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                    return jspPage;
                } else {
                    DataSet dataSrc = imp.dataSet();
                    // Pressing import without a file leaves the source empty and returns the page
                    // with a prompt.
                    if (dataSrc.eof()) {
                        jspPage.setMessage("请先选择需要导入的文件！");
                        return jspPage;
                    }
                    String tbNo = jspPage.getValue(buff, "tbNo");
                    // Each fetched source entry is read into a DataSet and applied by excelModify,
                    // and every call works on a fresh download of the document.
                    while (dataSrc.fetch()) {
                        DataSet dataSet = imp.readFileData(dataSrc.current());
                        excelModify(dataSet, tbNo);
                    }
                }

                // The success message is stored under "msg" in the modify page's buffer, followed
                // by a redirect to that page.
                buff.setValue("msg", "批次导入商品成功！");
                return new RedirectPage(this, FrmStepDepute.class.getSimpleName() + ".modify");
            }
        } catch (ColumnValidateException err) {
            // The column number shown is getCol() plus one, so a getCol() of 2 is shown as column
            // 3.
            new UIText(form).setText(
                    String.format("<p>%s</p>",
                            String.format("第%d行第%d列：%s",
                                    err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;

    }

    /**
     * Merges one imported sheet into the document and saves it with a single modify call. The new
     * DataSet receives the downloaded head and all stored rows before any imported row is applied.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws WorkingException, DataValidateException {
        ServiceSign svr1 = ManufactureServices.SvrStepDepute.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail())
            throw new WorkingException(svr1.message());
        DataRow head = svr1.dataOut().head();
        DataSet dataOut = svr1.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(head);
        dataIn.appendDataSet(dataOut);

        boolean stepGrade = StepQuotationGrade.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            // An empty part code throws before modify is called, so no row of this sheet is
            // stored.
            if ("".equals(dataSet.getString("PartCode_"))) {
                throw new DataValidateException("商品编号不允许为空！");
            }
            // With grading off, an existing part's row is updated in place; otherwise the part
            // gets a new row. For stored rows A and B, sheet rows B and C edit row 2 and append
            // row 3.
            if (dataIn.locate("PartCode_", dataSet.getString("PartCode_")) && !stepGrade) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            }
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            // It_ is set from the record number, so an edited row keeps its position number and an
            // appended row gets the next one.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            // The batch values are written only when the sheet row carries them, so rows from a
            // template without those columns leave the stored batches unchanged.
            if (dataSet.current().hasValue("MinNum_"))
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            if (dataSet.current().hasValue("MaxNum_"))
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
        }
        ServiceSign svr2 = ManufactureServices.SvrStepDepute.modify.callLocal(this, dataIn);
        if (svr2.isFail())
            throw new WorkingException(svr2.message());
    }

    /**
     * Passes every function code to the parent's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
