/*
 * Drives the web form for material-preparation analysis documents: a searchable list, an editor
 * for one document, a per-work-order detail report, and handlers that create documents, delete
 * body lines and add work orders to a document. Each action builds its request from page fields or
 * the per-user memory buffer, calls a TAppTranMR service locally, and renders the returned DataSet
 * or redirects. Messages and the current document number pass between requests through buffers
 * keyed "TFrmTranMR" and "TFrmTranMR.modify". A failing appendH writes "msg" to the list buffer,
 * and execute shows that message once and then clears it. The editor registers the document's line
 * count with the shopping component while its status is 0, and appendBody fills it through that
 * interface.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 备料分析
 * 
 */
@Webform(module = "TMake", name = "备料分析", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Scope("prototype")
@Component
public class TFrmTranMR extends CustomForm implements ShoppingForm {
    /**
     * Builds the list page by searching documents with the submitted filters and rendering them in
     * a grid whose document number links to the editor.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 更改导航链接
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.setPageTitle("备料分析");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmTranMR.appendH");

        // The buffer named "TFrmTranMR" is shared with appendH, which stores a failure message
        // here before redirecting back to this list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMR")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "备料分析", "TBNo_");

            DateField fdDateFrom = new DateField(search, "单号起始", "DateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults the start date to the first day of the current month, and the next field
            // defaults to today. On any day the range covers the month so far unless the user
            // edits it.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, "单号截止", "DateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StatusField(search, "Status_");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // Caps the number of loaded rows at 500 unless the user enters another value.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // The returned button is kept only to decide whether the "nothing found" message is
            // shown.
            ButtonField button = search.readAll();

            ServiceSign svr = ManufactureServices.TAppTranMR.search.callLocal(this, search.current());
            // On a failed search the page is returned with just the message, so no grid or toolbar
            // is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            AbstractField col1 = new TBNoField(grid, "备料分析", "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranMR.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            AbstractField col2 = new DateField(grid, "单据日期", "TBDate_").setShortName("");
            AbstractField col3 = new StringField(grid, "备注", "Remark_", 12);

            // 一行式
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, col2});
                grid.addLine().addItem(new AbstractField[]{col3}).setTable(true);
            }
            // The empty-result warning needs both an empty result and a non-null button from
            // readAll, so an empty DataSet alone does not trigger it.
            if (dataOut.eof() && button != null) {
                jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranMR");
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message left by an earlier request once, then blanks it so a reload does not
            // repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits one document by supplying page-specific pieces to CustomModifyDocument, which drives
     * download, save and status change through the TAppTranMR service names set at the end.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 更改导航链接
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.addLeftMenu("TFrmTranMR", "备料分析");
        header.setPageTitle("修改");

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                // The document status is read before the scripts are emitted because page_main
                // receives it as its argument.
                int status = search.current().getInt("Status_");
                jspPage.addScriptFile("js/report/TFrmTranMR_modify.js");
                jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");

                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");

                    // 指定跳转页
                    html.print("$('#deleteBody').append('<input type=\"hidden\" name=\"url\" value=\"TFrmTranMR.modify\"/>');");
                    html.print("$('#deleteBody').append('<input type=\"hidden\" id=\"tbNos\" name=\"tbNos\" value=\"\"/>');");
                    html.print("$('#deleteBody').attr('id', 'form2');");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "备料分析", "TBNo_").setReadonly(true);

                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");

                new StringField(search, "备注", "Remark_");

                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);

                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // Each row gets a checkbox named "items" whose value is the work order number. The
                // footer's check-all control targets that name when status is 0.
                AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("WorkNo_"));
                });

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                AbstractField col1 = new StringField(grid, "派工单号", "WorkNo_", 4);

                DescSpecField col7 = new DescSpecField(grid, "品名规格", "PartCode_");
                col7.setShortName("");

                new DoubleField(grid, "数量", "Num_", 3);

                AbstractField col2 = new DateField(grid, "上线日期", "TBDate_");
                AbstractField col3 = new DateField(grid, "生产交期", "MakeDate_");
                AbstractField col4 = new StringField(grid, "派工部门", "DeptName", 6);

                AbstractField col6 = new DoubleField(grid, "印数", "PrintTimes_", 2);
                RadioField col5 = new RadioField(grid, "备料状态", "PreparaStatus_", 4);
                // The three captions belong to PreparaStatus_ values 0 to 2. Only values above 0
                // link to the detail page with the document and work order numbers, so a row with
                // value 0 shows "未检查" and no link.
                col5.add(new String[]{"未检查", "可备料", "欠料"}).createUrl((record, url) -> {
                    if (record.getInt("PreparaStatus_") > 0) {
                        url.setSite("TFrmTranMR.detail");
                        url.putParam("TBNo_", record.getString("TBNo_"));
                        url.putParam("WKNo_", record.getString("WorkNo_"));
                    }
                });

                // The delete column is added only while the document status is 0, and the phone
                // layout below follows the same rule.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                if (TFrmTranMR.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(new AbstractField[]{it, col1, fdDelete});
                    } else {
                        grid.addLine().addItem(new AbstractField[]{it, col1});
                    }
                    grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col4, col6}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col5}).setTable(true);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // Check-all and the add button, which leads to the work plan page, appear only for
                // status 0.
                if (status == 0) {
                    footer.setCheckAllTargetId("items");
                    footer.addButton("增加", "TFrmWorkPlan");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                PageHelp.get(toolbar, "TFrmTranMR.modify");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums Num_ over every body row and shows the total as the overall quantity.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("Num_").run();

                UIComponent line1 = new UIComponent(section);
                new StrongItem(line1).setName("总数量").setValue(sr.getDouble("Num_"));
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                section.setCaption("打印报表");
                // One corporation code gets a different client-side batch print function. All
                // other corporations use batchPrint().
                if ("164003".equals(getCorpNo())) {
                    section.addUrl().setName("批次打印").setSite("javascript:customerBatchPrint();");
                }else {
                    section.addUrl().setName("批次打印").setSite("javascript:batchPrint()");
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // While the status is 0, the document is recorded with the shopping component
                // under type MR with its current line count. Any other status removes that record,
                // so the document no longer receives added work orders.
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.MR, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.MR, tbNo);
                }
            }
        };
        build.setFormId("TFrmTranMR");
        build.setFormName("备料分析");
        build.setServiceDownload("TAppTranMR.download");
        build.setServiceModify("TAppTranMR.modify");
        build.setServiceUpdateStatus("TAppTranMR.update_status");
        return build.execute();
    }

    /**
     * Deletes the selected body lines and writes a ResultMessage straight to the response. The
     * null return means no page is rendered. The document number comes from the
     * "TFrmTranMR.modify" buffer, so the user must have stored a tbNo there earlier.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMR.modify")) {
            String[] its = getRequest().getParameterValues("it");
            DataSet dataIn = new DataSet();
            // The service input has a first row holding only TBNo_, followed by one row per
            // selected line number. For example, it values 1 and 3 produce three rows: TBNo_, then
            // It_=1, then It_=3.
            dataIn.append().setValue("TBNo_", jspPage.getValue(buff, "tbNo"));
            for (String it : its) {
                dataIn.append().setValue("It_", it);
            }
            ResultMessage rm = new ResultMessage();
            ServiceSign svr = ManufactureServices.TAppTranMR.delete.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
            // The result flag is set the same way on both branches; the message text is what
            // distinguishes failure from success.
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * @return 增加一张备料分析
     */
    public IPage appendH() {
        // Uses the list page's buffer so that a failure message can be shown by execute after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMR")) {
            LocalService svr = new LocalService(this, "TAppTranMR.appendH");
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranMR");
            }
            // On success, the browser goes to the editor for the newly created document, using the
            // TBNo_ from the service's head row.
            return new RedirectPage(this, String.format("TFrmTranMR.modify?tbNo=%s", svr.dataOut().head().getString("TBNo_")));
        }
    }

    /**
     * Shows the per-work-order breakdown for one document, filtered by work order number and
     * department, with links to the work plan and the material requisition.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 更改导航链接
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.addLeftMenu("TFrmTranMR", "备料分析");
        header.addLeftMenu("TFrmTranMR.modify", "修改");
        header.setPageTitle("统计明细");

        // Shares the editor's buffer, so a failure message is left where the editor's page can
        // read it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMR.modify")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search posts back to this same action, so filter changes reload the detail page
            // rather than the list.
            search.setAction("TFrmTranMR.detail");
            new StringField(search, "备料分析", "TBNo_").setReadonly(true);
            new StringField(search, "派工单号", "WKNo_").setPlaceholder("请输入派工单号");

            CodeNameField fdDeptCode = new CodeNameField(search, "派工部门", "DeptCode_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            ServiceSign svr = ManufactureServices.TAppTranMR.detail.callLocal(this, search.current());
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // A failed query sends the user back to the editor instead of showing an empty
                // detail grid.
                return new RedirectPage(this, "TFrmTranMR.modify");
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "派工单号", "WorkNo_", 4).setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmWorkPlan.updateWorkNum");
                url.putParam("tbNo", record.getString("WorkNo_"));
                // isMRToWK=true is passed so the work plan page is opened as a jump from this
                // report.
                url.putParam("isMRToWK", "true");
            });
            AbstractField col2 = new DateField(grid, "上线日期", "TBDate_").setShortName("");

            AbstractField col3 = new StringField(grid, "派工部门", "DeptName", 6);

            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_");

            AbstractField col5 = new StringField(grid, "领料单号", "BANo_", 4);
            col5.createText((record, html) -> {
                // Shows the requisition number and its line together, e.g. BANo_ "AB1" with It_
                // "2" prints "AB1-2". The link itself uses only BANo_.
                html.print(record.getString("BANo_") + "-" + record.getString("It_"));
            }).createUrl((record, url) -> {
                url.setSite("TFrmTranBA.modify");
                url.putParam("tbNo", record.getString("BANo_"));
            });

            AbstractField col6 = new DoubleField(grid, "供应数量", "StockNum_", 3);
            AbstractField col7 = new DoubleField(grid, "需求数量", "NeedNum_", 3);
            AbstractField col8 = new DoubleField(grid, "剩余数量", "RemainNum_", 3);

            // 一行式
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, col2});
                grid.addLine().addItem(new AbstractField[]{col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col8}).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranMR.detail");

        }
        return jspPage;
    }

    /**
     * Adds the chosen work orders to the document whose number is in the editor's buffer. It is
     * called through the ShoppingForm interface with the items collected by the shopping handle.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMR.modify")) {
                DataSet dataIn = new DataSet();
                String tbNo = buff.getString("tbNo");
                dataIn.append().setValue("TBNo_", tbNo);
                for (ShopRecord item : items) {
                    // Each item's part code is sent as a work order number (WKNo_), one row per
                    // item after the TBNo_ head row.
                    dataIn.append().setValue("WKNo_", item.getPartCode());
                }
                ServiceSign svr = ManufactureServices.TAppTranMR.appendB.callLocal(this, dataIn);
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    // On failure, only the service message is added; the handle's result is not
                    // set true.
                    return;
                }
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(svr.dataOut().size());
                // After adding, the document's count with the shopping component is updated to the
                // number of rows the service returned.
                Application.getBean(this, ShoppingImpl.class).write(TBType.MR, tbNo, svr.dataOut().size());
            }
        } catch (Exception e) {
            // Any exception, including one from the buffer or the bean lookup, becomes a message
            // on the handle rather than propagating to the caller.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Passes the function id to the base class's default dispatch and returns its result
     * unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
