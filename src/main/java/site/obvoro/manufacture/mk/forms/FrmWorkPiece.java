/*
 * Lets staff record, edit, audit and convert employee piece-work records on a web form, while
 * every read and write goes through locally called ManufactureServices, PdmServices and
 * StockServices. execute builds the main list: a search form, an editable grid whose edits post to
 * save, and footer buttons that submit the checked UIDs to audit, unaudit, deleteList,
 * copyWorkPiece, appendToOP or modifyDateList. New records come from a redirect wizard.
 * appendStep1 clears the per-user "FrmWorkPiece.append" buffer, then appendStep2 and appendStep3
 * store the worker, process and step there. selectMK, selectMK2, selectWK or selectRepair then
 * list candidates, which append or appendWK turn into records. Pages share state only through
 * per-user MemoryBuffer entries keyed by page name, including a one-shot "msg" that the redirect
 * target shows and clears.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportStringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.corp.EnableWorkPieceToOP;
import site.obvoro.common.admin.options.corp.StepQuotationGrade;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.manufacture.op.forms.TFrmBOMDayProduce;

/**
 * Spring prototype-scoped web form behind the "make.plan.manage" permission. Each public method
 * returning IPage is an entry point; _call at the bottom hands the function code to the
 * framework's default dispatch.
 */
@Webform(module = "TMake", name = "员工计件录入", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "张伟", date = "2024-03-21")
public class FrmWorkPiece extends CustomForm {

    /**
     * Builds the main piece-work list in a fixed order: scripts and hidden dialogs, the search
     * form, the service query, then grid columns, toolbar totals and the pending message. The
     * audit state in the search (Final_) decides whether the grid is editable and which footer
     * actions appear. If the search service fails, the page returns early with only the search
     * form and the error message.
     */
    @Override
    public IPage execute() throws WorkingException {
        // The one page object that every later step adds to and that the method returns. Header,
        // toolbar, content and footer all come from it.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("员工计件录入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("员工每日生产计件管理");
        }

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box targets inputs named checkBoxName. The grid's first column
        // renders these, and each bulk action reads their values back as UIDs.
        footer.setCheckAllTargetId("checkBoxName");

        // Plugin instances are looked up once here, so the same objects supply both the extra
        // search blocks and the extra footer buttons further down.
        List<FrmWorkPiece.FrmWorkPiece_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                FrmWorkPiece.FrmWorkPiece_executeImpl.class);
        // 修改员工计件的工价
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        // Only this passport check decides whether the wage column can be edited. An unaudited row
        // still has a read-only wage when the user lacks "make.stdcost.other".
        boolean isModifyStepWage = ps.isFinish();

        // This buffer has the same key that the bulk actions, scanQrcodeAppend and delete use to
        // leave a "msg", so the message is read from it at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/mk/FrmWorkPiece-9.js");
            // Startup script. The autosave interval from TranAutoSave is passed to
            // updateDataAutoSave together with the save endpoint, so grid edits can reach save
            // without a button press.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                String autoSave = TranAutoSave.getSecond(this);
                html.println("updateDataAutoSave('FrmWorkPiece.save','%s');", autoSave);
                html.println("setFocusSelect('SearchText_,TBNo_');");
            });
            // 复制计件记录时选择员工/制程/工序的界面
            jspPage.appendContent(html -> {
                // The visible name inputs are read-only and are filled only through the picker
                // links. Their placeholder says an empty choice keeps the original value.
                html.println("<div id='copyWorkPiece' style='display: none;'>")//
                        .println("<div>")//
                        .println("员工：<input id='HCode' type='hidden' name='HCode' />")//
                        .println("<input id='HName' name='HName' readonly='readonly' placeholder='不选择将默认原值'/>")//
                        .println(
                                "<input id='NewHCode' type='hidden' name='NewHCode' oninput='workerList()'/>")//
                        .println("<input id='NewHName' type='hidden' name='NewHName'/>")//

                        .println("<span>")//
                        .println(
                                "<a href=\"javascript:showWorker('NewHCode,NewHName')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//

                        .println("<div style='margin:0.2em 0 0 0'>")//
                        .println("制程：<input id='ProcCode' type='hidden' name='ProcCode' />")//
                        .println("<input id='ProcName' name='ProcName' readonly='readonly' placeholder='不选择将默认原值'/>")//
                        .println("<span>")//
                        .println("<a href=\"javascript:showProcStep('ProcCode,ProcName,StepCode,StepName')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//

                        .println("<div style='margin:0.2em 0 0 -1.3em'>")//
                        .println("工序：<input id='StepCode' type='hidden' name='StepCode' />")//
                        .println("<input id='StepName' name='StepName' readonly='readonly' placeholder='不选择将默认原值'/>")//
                        .println("</div>")//
                        .println("<div style='margin: 0.5em;'>")//
                        .println("<button onclick='submitWorkPiece()'>确认</button>")//
                        .println("</div>")//
                        .println("</div>");//
            });

            // 生成报工单的界面
            jspPage.appendContent(html -> {
                // Hidden dialog for generating a work report. Its fields match the parameters
                // appendToOP reads: deptCode, takeDept, workType, whCode and tbDate.
                html.println("<div id='appendToOP' style='display: none;'>")//
                        .println("<div>")//
                        .println("报工日期：<input id='TBDate' name='TBDate' readonly='readonly' placeholder='请选择报工日期'")//
                        .println("style='width:13em'/>")//
                        .println("<span>")//
                        .println("<a href=\"javascript:showDateDialog('TBDate')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//

                        .println("<div>")//
                        .println("报工部门：<input id='DeptCode' type='hidden' name='DeptCode' />")//
                        .println("<input id='DeptName' name='DeptName' readonly='readonly' placeholder='请选择报工部门'")//
                        .println("style='width:13em'/>")//
                        .println("<span>")//
                        .println("<a href=\"javascript:showDepartmentDialog('DeptCode,DeptName')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//

                        .println("<div style='margin:0.2em 0 0 0'>")//
                        .println("转至部门：<input id='TakeDept' type='hidden' name='TakeDept' />")//
                        .println("<input id='TakeName' name='TakeName' readonly='readonly' placeholder='请选择转至部门'")//
                        .print("style='width:13em'/>")//
                        .println("<span>")//
                        .println("<a href=\"javascript:showDepartmentDialog('TakeDept,TakeName')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//

                        .println("<div style='margin:0.2em 0 0 -1.3em'>")//
                        .println("类　　别：<select id='WorkType' name='WorkType' style='width:13em'>")//
                        .println("<option value='0'>初始登记</option>")//
                        .println("<option value='1' selected='selected'>制程移转</option>")//
                        .println("<option value='2'>最终制程</option>")//
                        .println("</select>")//
                        .println("</div>")//

                        .println("<div>")//
                        .println("仓　　别：<input id='WHCode' name='WHCode' readonly='readonly' placeholder='请选择仓别'")//
                        .print("style='width:13em'/>")//
                        .println("<span>")//
                        .println("<a href=\"javascript:showWHCodeDialog('WHCode')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//

                        .println("<div style='margin: 0.5em;'>")//
                        .println("<button onclick='submitAppendToOP()'>确认</button>")//
                        .println("</div>")//
                        .println("</div>");//
            });

            // 批量修改日期的界面
            jspPage.appendContent(html -> {
                // Hidden dialog for batch-changing the work date of the checked rows. Its value
                // reaches modifyDateList as the workDate parameter.
                html.println("<div id='modifyDateList' style='display: none;'>")//
                        .println("<div>")//
                        .println(
                                "日期：<input id='WorkDate' name='WorkDate' readonly='readonly' placeholder='点击选择日期'/>")//
                        .println("<span>")//
                        .println("<a href=\"javascript:showDateDialog('WorkDate')\">")//
                        .println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON())//
                        .println("</span>")//
                        .println("</div>")//
                        .println("<div style='margin: 0.5em;'>")//
                        .println("<button onclick='submitWorkDate()'>确认</button>")//
                        .println("</div>")//
                        .println("</div>");//
            });
            // Gives the buffer a longer expiry, so search criteria and pending messages survive
            // between visits.
            buff.setExpires(259200L);

            // 初始化查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults for a first visit: today as both ends of the date range, unaudited records
            // only, and ToOP_ "0" (no report generated yet). Values the buffer or request carry
            // replace these when readAll runs.
            DataRow dataIn = new DataRow();//
            dataIn.setValue("DateFrom_", new FastDate())//
                    .setValue("DateTo_", new FastDate())//
                    .setValue("Final_", "false")//
                    .setValue("ToOP_", "0");
            // Binding the form to buff makes the entered criteria persist. The same buffer later
            // holds "msg".
            search.action("FrmWorkPiece").buffer(buff).dataRow(dataIn).strict(false);
            // 查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            // vui表单请求框
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!super.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // vui表单请求框
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            // LinkedHashMap keeps the "" (all) entry first, followed by the processes in the order
            // the service returns them.
            Map<String, String> items = new LinkedHashMap<>();
            items.put("", "全部");
            // A failing process lookup throws WorkingException out of execute instead of showing a
            // page message.
            getProcessList(items);
            search.addBlock(formStyle.getString("制程选择", "ProcCode_").toMap(items)).display(display);

            search.addBlock(formStyle//
                    .getDateRange("日期范围", "DateFrom_", "DateTo_")//
                    .patten("\\d{4}-\\d{2}-\\d{2}")//
                    .placeholder("yyyy-MM-dd"));
            search.addBlock(formStyle.getCodeName("所属部门", "DeptCode_", new String[]{"showDepartmentDialog"}).placeholder("请点击选择获取部门")).display(display);
            search.addBlock(formStyle.getCodeName("员工名称", "WorkerCode_", new String[]{"showWorker"}).placeholder("请点击选择获取员工"));
            search.addBlock(formStyle.getString("订单编号", "TBNo_")).display(display);
            search.addBlock(formStyle.getString("订序", "It_")).display(display);
            search.addBlock(formStyle.getString("审核状态", "Final_").toMap("false", "未审核").toMap("true", "已审核")).display(display);
            // The transfer-status codes 0, 1 and 2 are the same values that the modify page's
            // option field and the grid's three radio labels use.
            search.addBlock(formStyle.getString("转单状态", "ToOP_").toMap("", "请选择").toMap("0", "未生成").toMap("1", "已生成").toMap("2", "不需生成")).display(display);

            // 插件添加筛选条件
            pluginsList.forEach(plugin -> plugin.execute_attachSearch(search, formStyle));
            // auiProcCode_ is a hidden criterion reset to "" in both the working row and the
            // buffer before reading. A value stored from an earlier visit therefore never carries
            // over, and only the current request can set it.
            search.addBlock(formStyle.getHiddenField("auiProcCode_", "auiProcCode_"));

            search.dataRow().setValue("auiProcCode_", "");
            search.buffer().setValue("auiProcCode_", "");

            // Configuration loads before readAll, so request values from the "submit" action win
            // over configured defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 员工计件查询
            ServiceSign svr = search.dataRow().hasValue("show_status_") ? ManufactureServices.SvrWorkPiece.searchFromRepair : ManufactureServices.SvrWorkPiece.search;
            svr = svr.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // form2 wraps the grid, so checked UIDs and the hidden dialog fields post together.
            // Its action is swapped between audit and unaudit below, and JavaScript buttons can
            // retarget it.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.addHidden("workerCode", "");
            acform.addHidden("procCode", "");
            acform.addHidden("stepCode", "");
            acform.addHidden("deptCode", "");
            acform.addHidden("takeDept", "");
            acform.addHidden("workType", "");
            acform.addHidden("whCode", "");
            acform.addHidden("tbDate", "");
            acform.addHidden("workDate", "");
            // The list shows one audit state at a time because Final_ is a search criterion.
            // Example: Final_ "true" gives unaudit and, if enabled, report generation, with
            // read-only cells; "false" gives audit and save with editable cells.
            boolean fnl = search.dataRow().getBoolean("Final_");
            if (fnl) {
                acform.setAction("FrmWorkPiece.unaudit");
                footer.addButton("撤销", String.format("javascript:submitForm('%s')", acform.getId()));
                // Work reports can only be generated from audited records, and only when the
                // company option EnableWorkPieceToOP is on.
                if (EnableWorkPieceToOP.isOn(this)) {
                    footer.addButton("生成报工单", "javascript:appendToOP();");
                }
            } else {
                acform.setAction("FrmWorkPiece.audit");
                footer.addButton("审核", String.format("javascript:submitForm('%s')", acform.getId()));
                footer.addButton("保存", "javascript:updateData('FrmWorkPiece.save')");
            }
            footer.addButton("复制", "javascript:copyWorkPiece();");
            // Plain link to the first wizard step, not a form submit, so checked rows are ignored.
            footer.addButton("增加记录", "FrmWorkPiece.appendStep1");
            // 插件添加按钮
            pluginsList.forEach(plugin -> plugin.execute_attachFooter(footer));
            // Delete reuses form2 but overrides its action with deleteList, whatever audit/unaudit
            // action was set above.
            footer.addButton("删除", "javascript:submitForm('form2','','FrmWorkPiece.deleteList');");

            // The grid is created inside form2 so its checkboxes are submitted with that form.
            DataGrid grid = jspPage.createGrid(acform, dataOut);

            // 扫码生成计件
            if (EnableScanWPQRCode.isOn(this)) {
                if (this.getClient().isPhone()) {
                    footer.addButton("扫一扫", "javascript:scanQrcode();");
                } else {
                    BarcodeScan bs3 = new BarcodeScan();
                    bs3.setOwner(footer);
                    bs3.setId("wpNo");
                    bs3.setPlaceholder("请扫描派工二维码");
                }
            }

            // Each checkbox carries the row's UID_. This is the only key that audit, unaudit,
            // deleteList, copyWorkPiece, appendToOP and modifyDateList receive.
            AbstractField selctField = new StringField(grid, "选择", "checkbox", 2).createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                    record.getString("UID_"))).setAlign("center");
            ItField it = new ItField(grid);
            // Untitled UID_ column. save copies UID_ from each posted row to tell the service
            // which record to update.
            new StringField(grid, "", "UID_");

            // Shows only the date part of WorkDate_. The cell opens a date picker when unaudited,
            // and save rejects the whole batch if any posted date does not match yyyy-MM-dd.
            AbstractField dateField = new StringField(grid, "日期", "WorkDate_", 5).createText((record, html) -> {
                String workDate = record.getFastDate("WorkDate_").getDate();
                html.print(workDate);
            }).setReadonly(fnl).setOnclick("selectDate(this)");
            // The audit-date column exists only when the company option is on, and prints its date
            // only in the audited view; unaudited lists show it blank.
            if (CorpConfig.workPieceFnlDate(this)) {
                new StringField(grid, "审核日期", "FnlDate", 5).createText((record, html) -> {
                    String fnlDate = record.getFastDate("FnlDate").getDate();
                    html.print(fnl ? fnlDate : "");
                }).setReadonly(true);
            }
            // Order cell: the order number, plus "-It" unless the line number is "0". Example:
            // TBNo_ "OD001" with It_ "3" shows "OD001-3"; with It_ "0" it shows "OD001". The cell
            // becomes a link, opening in a new tab, only when the slice Utils.copy(tbNo, 1, 2) is
            // all letters.
            AbstractField tbField = new StringField(grid, "订单", "TBNo_", 10).createText((ds, html) -> {
                String tbNo = ds.getString("TBNo_");
                String tb = Utils.copy(tbNo, 1, 2);
                String It = ds.getString("It_");
                String value = String.format("%s%s", tbNo, "0".equals(It) ? "" : "-" + It);
                if (tb.matches("[a-zA-Z]+")) {
                    UIUrl url = new UIUrl();
                    // TBType.of maps that letter slice to an order type, and TBLinkField picks the
                    // matching detail page, which receives tbNo as a parameter.
                    TBLinkField.buildUrl(url, TBType.of(tb));
                    url.putParam("tbNo", tbNo).setTarget("_blank");
                    value = String.format("<a href='%s' target='%s'>%s</a>", url.getHref(), url.getTarget(), value);
                }
                html.print(value);
            });
            StringField col8 = new StringField(grid, "商品编号", "PartCode_", 6);
            AbstractField desc = new DescSpecField(grid, "品名规格", "PartCode_").setWidth(8);
            DoubleField makeNum = new DoubleField(grid, "订数", "MakeNum_", 3);
            DoubleField col14 = new DoubleField(grid, "已完成", "InNum_");
            // Width 0 hides the code column. It still holds the worker code that the visible name
            // column's picker writes to.
            StringField col1 = new StringField(grid, "员工代码", "HCode_", 0);
            col1.setReadonly(fnl);
            StringField col2 = new StringField(grid, "姓名", "WorkderName_", 4);
            col2.setReadonly(fnl);
            // The picker receives the hidden code field's name, so a worker choice fills both the
            // code and the name on the same row.
            col2.setOnclick(String.format("selectWorker(this, '%s')", col1.getField()));
            StringField col3 = new StringField(grid, "制程代码", "ProcCode_", 0);
            col3.setReadonly(fnl);
            StringField col4 = new StringField(grid, "制程", "ProcName_", 3);
            col4.setReadonly(fnl);
            StringField col5 = new StringField(grid, "工序代码", "StepCode_", 0);
            col5.setReadonly(fnl);
            StringField col6 = new StringField(grid, "工序", "StepName_", 5);
            col6.setReadonly(fnl);
            // Clicking either the process name or the step name opens one combined picker with all
            // four field names, so process and step always change together.
            col4.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')", col3.getField(), col4.getField(), col5.getField(), col6.getField()));
            col6.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')", col3.getField(), col4.getField(), col5.getField(), col6.getField()));

            // Package quantity (Rate1_) is editable before audit; save sends it to the service
            // along with the other editable columns.
            new DoubleField(grid, "包装", "Rate1_", 4).setReadonly(fnl);
            // Extra "already counted" column, shown only when the StdCommon customer check passes
            // for this account.
            if (StdCommon.CUSTOMER_HengWang(this)) {
                new DoubleField(grid, "已计件", "FinishNum");
            }
            DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
            col7.setReadonly(fnl);
            // Quantity, scrap, times, wage and yield editors all call onTotal on update. The
            // toolbar totals below carry the ids totalNum, totalSrcapNum and totalAmount.
            col7.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col9 = new DoubleField(grid, "报废", "SrcapNum_", 4);
            col9.setReadonly(fnl);
            col9.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col16 = new DoubleField(grid, "次数", "StepTimes_", 3);
            col16.setReadonly(fnl);
            col16.getEditor().setOnUpdate("onTotal(this)");
            DoubleField col10 = new DoubleField(grid, "工价", "StepWage_", 4);
            // Wage is read-only when the view is audited or when the "make.stdcost.other" passport
            // check failed.
            col10.setReadonly(fnl || !isModifyStepWage);
            col10.getEditor().setOnUpdate("onTotal(this)");
            // Work-hour column for one company number only. save always copies WorkHour_, so other
            // companies simply post no value for it.
            if ("194005".equals(this.getCorpNo())) {
                new DoubleField(grid, "工时", "WorkHour_", 4).setReadonly(fnl);
            }
            DoubleField col11 = new DoubleField(grid, "成品率", "FinishPartRate_", 4);
            col11.setReadonly(fnl);
            col11.getEditor().setOnUpdate("onTotal(this)");
            // Amount has no editor, so the user cannot type it in the grid.
            DoubleField col17 = new DoubleField(grid, "金额", "Amount_", 3);

            BooleanField col18 = new BooleanField(grid, "审核", "Final_", 3);
            // The three radio labels follow ToOP_ codes 0, 1 and 2 in that order, like the search
            // options.
            RadioField col19 = new RadioField(grid, "转单", "ToOP_", 3).add("未转", "已转", "不需转");
            StringField col13 = new StringField(grid, "订单备注", "Remark", 5);
            StringField col15 = new StringField(grid, "结案时间", "FinishDate", 5);

            // Each record gets a second grid line: a blank first cell, then the remark spanning
            // the rest. Example: with 26 fields on the master line, the remark spans 25 columns.
            AbstractGridLine line1 = grid.getLine(1);
            // 设置备注列
            new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "Remark_", 12);
            col12.setReadonly(fnl);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Per-row link to the single-record page. The uid parameter is what modify and delete
            // then use.
            OperaField opera1 = new OperaField(grid);
            opera1.setValue("内容");
            opera1.createUrl((record, url) -> {
                String uid = record.getString("UID_");
                url.setSite("FrmWorkPiece.modify");
                url.putParam("uid", uid);
            });

            // Phones get a compact layout built from the same field objects, so the same fields
            // appear on both client types.
            if (this.getClient().isPhone()) {
                // 设为移动端样式
                grid.addLine().addItem(it, selctField, tbField);
                grid.addLine().addItem(col8);
                grid.addLine().addItem(dateField, desc).setTable(true);
                grid.addLine().addItem(makeNum, col2).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
                grid.addLine().addItem(col16, col10).setTable(true);
                grid.addLine().addItem(col11, col17).setTable(true);
                grid.addLine().addItem(col18, col19).setTable(true);
            }

            // Totals run over every row in dataOut. The three sums fill the toolbar figures, and
            // the amount total is passed through Utils.roundTo with -2 first.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SrcapNum_", "Amount_");
            sum.run();

            UISheetLine section = new UISheetLine(toolbar);
            new StrongItem(section).setName("数量").setValue(sum.getDouble("Num_")).setId("totalNum");
            new StrongItem(section).setName("报废").setValue(sum.getDouble("SrcapNum_")).setId("totalSrcapNum");
            new StrongItem(section).setName("金额").setValue(Utils.roundTo(sum.getDouble("Amount_"), -2)).setId("totalAmount");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("表格自定义").setSite("FrmWorkPiece.setCustomGrid");
            // Passes the search service id and export key so updateWage can re-run the same search
            // and update the wages of exactly the rows it returns.
            section2.addUrl().setName("更新工价").setSite("FrmWorkPiece.updateWage")//
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            section2.addUrl().setName("更新日期").setSite("javascript:modifyDateList();");
            // Lets plugins add import links to this toolbar section under the "execute" key.
            Plugins.attachImport(this, section2, null, "execute");
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Export receives the same service id and export key as updateWage, so the file
            // follows the current criteria.
            section3.addUrl().setName("导出到Excel").setSite("FrmWorkPiece.export")//
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Columns handed to GridColumnsManager as user-adjustable. Their layout is loaded
            // under the key "FrmWorkPiece", the same key setCustomGrid uses as its owner page.
            List<AbstractField> item = new ArrayList<>();
            item.add(col8);
            item.add(col13);
            item.add(col14);
            item.add(col15);
            item.add(col16);
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            gcm.loadFromMongo("FrmWorkPiece", item, grid.dataSet().size() > 0);

            // One-shot message left by a redirecting action: shown once, then cleared so a refresh
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the name "FrmWorkPiece". One company number gets its own
     * template, which matches the extra work-hour column it sees.
     */
    public IPage export() throws WorkingException {
        String templateId = "FrmWorkPiece.export";
        if ("194005".equals(this.getCorpNo())) {
            templateId = "FrmWorkPiece.export_194005";
        }
        ExportExcelQueue excelQueue = new ExportExcelQueue(this);
        // For another company number, an isExport flag is set in the queued request's head before
        // export.
        if ("224005".equals(getCorpNo())) {
            excelQueue.headIn("isExport", true);
        }

        return excelQueue.export("FrmWorkPiece", templateId);
    }

    /**
     * Batch-saves grid edits posted as JSON in the "data" parameter. The result is written
     * straight to the response, and null is returned so the framework renders no page. Every row's
     * date is checked before the service is called, so one bad date rejects the whole batch and
     * nothing is saved.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty dataset means nothing was edited; it is refused without calling the service.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            this.getResponse().getWriter().print(result);
            return null;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // Strict yyyy-MM-dd text check. Example: "2024-3-5" fails because the month and day
            // need two digits.
            if (!dataSet.getString("WorkDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                result.setMessage("日期格式有误，请按yyyy-MM-dd格式修改！");
                this.getResponse().getWriter().print(result);
                return null;
            }
            dataIn.append();
            // Only these columns reach the service; any other posted field, such as Amount_, is
            // dropped here.
            dataIn.copyRecord(dataSet.current(), "_it_", "UID_", "WorkDate_", "Num_", "StepWage_", "Remark_",
                    "HCode_", "ProcCode_", "StepCode_", "SrcapNum_", "FinishPartRate_", "Rate1_", "StepTimes_",
                    "WorkHour_");
        }
        ServiceSign svr = ManufactureServices.SvrWorkPiece.save.callLocal(this, dataIn);
        if (svr.isOk()) {
            // The service may return its own message in the head; without one, the default success
            // text is used.
            String msg = svr.dataOut().head().getString("msg");
            result.setResult(true);
            result.setMessage(Utils.isEmpty(msg) ? "保存成功" : msg);
        } else {
            result.setMessage(svr.message());
        }

        this.getResponse().getWriter().print(result);
        return null;
    }

    /**
     * First wizard step. Clearing the append buffer drops the worker, process, step and any repair
     * flag from an earlier run before a new one starts.
     */
    public IPage appendStep1() {
        // 清空临时变量
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
            buff.clear();
        }
        // 跳转选择员工
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectStaff")) {
            buff.setValue("selectTitle", "第1步：选择员工");
            buff.setValue("selectTarget", "FrmWorkPiece.appendStep2");
        }
        return new RedirectPage(this, "SelectStaff");
    }

    /**
     * Second wizard step, reached from the staff picker with workerCode. A null or empty code
     * throws DataValidateException instead of redirecting.
     */
    public IPage appendStep2() throws DataValidateException {
        String workerCode = this.getRequest().getParameter("workerCode");
        if (workerCode != null && !"".equals(workerCode)) {
            // 临时存储员工
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
                buff.setValue("workerCode", workerCode);
            }
            // 跳转选择工序
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectWorkStep")) {
                buff.setValue("selectTitle", "第2步：选择工序");
                buff.setValue("selectTarget", "FrmWorkPiece.appendStep3");
            }
            return new RedirectPage(this, "SelectWorkStep");
        } else {
            throw new DataValidateException("员工编号不允许为空");
        }
    }

    /**
     * Third wizard step. It requires both procCode and stepCode and checks the process first, so a
     * missing process is reported even when the step is also missing.
     */
    public IPage appendStep3() throws DataValidateException {
        String procCode = this.getRequest().getParameter("procCode");
        if (procCode != null && !"".equals(procCode)) {
            String stepCode = this.getRequest().getParameter("stepCode");
            if (stepCode != null && !"".equals(stepCode)) {
                // 临时存储工序
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
                    buff.setValue("procCode", procCode);
                    buff.setValue("stepCode", stepCode);
                }
                // Candidates come from dispatch orders (selectWK) when step-quotation grading is
                // on or for one company number; otherwise they come from orders (selectMK). Title
                // and target page follow the same condition.
                boolean stepQuotationGrade = StepQuotationGrade.isOn(this);
                String url = stepQuotationGrade || "224005".equals(getCorpNo()) ? "FrmWorkPiece.selectWK" : "FrmWorkPiece.selectMK";
                String selectTitle = stepQuotationGrade || "224005".equals(getCorpNo()) ? "第3步：选择派工单" : "第3步：选择订单";
                // 跳转选择商品
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
                    buff.setValue("selectTitle", selectTitle);
                    buff.setValue("selectTarget", "FrmWorkPiece.append");
                    buff.setValue("procCode", procCode);
                }
                return new RedirectPage(this, url);
            } else {
                throw new DataValidateException("工序代码不允许为空");
            }
        } else {
            throw new DataValidateException("制程代码不允许为空");
        }
    }

    /**
     * Lists dispatch orders for the chosen process so the user can check them and add piece-work
     * records through appendWK. The list is queried only after a submit or page change; the first
     * visit shows only the search form.
     */
    public IPage selectWK() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择派工单加入员工计件");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("员工计件录入").setSite("FrmWorkPiece");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.selectWK")) {
            buff.setExpires(259200L);
            header.setPageTitle(buff.getString("selectTitle"));

            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 初始化查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Default range is the 30 days up to today. The date range is required, so the user
            // cannot clear it.
            dataIn//
                    .setValue("TBDate_From", new FastDate().inc(DateType.Day, -30))//
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmWorkPiece.selectWK").buffer(buff).dataRow(dataIn).strict(false);
            // 查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            // vui表单请求框
            search.templateId(this.getClass().getSimpleName() + "_selectWK_search");
            if (!super.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // vui表单请求框
                search.templateId(this.getClass().getSimpleName() + "_selectWK_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(formStyle//
                            .getDateRange("日期范围", "TBDate_From", "TBDate_To")//
                            .placeholder("yyyy-MM-dd")//
                            .patten("\\d{4}-\\d{2}-\\d{2}")//
                            .required(true)//
                    );

            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            // procCode comes from this page's own buffer, which appendStep3 filled. The name
            // lookup falls back through getOrDefault when the code has no matching process entity.
            String procCode = jspPage.getValue(buff, "procCode");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

            // Read-only display of the process name. The value goes into both the row and the
            // buffer so it shows whatever the buffer held before.
            search.addBlock(formStyle.getString("制程名称", "ProcName").readonly(true).placeholder(" "));
            dataIn.setValue("ProcName", procName);
            search.buffer().setValue("ProcName", procName);

            search.addBlock(formStyle.getString("订单单号", "TBNo_")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("派工单号", "WKNo_"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // Either a submit or a pageno parameter triggers the query, so paging through results
            // re-runs the search with the stored criteria.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // SearchWK asks the order-search service for dispatch-order rows. copyValues runs
                // afterwards, so any same-named search field overrides these two values.
                DataRow headIn = new DataRow().setValue("ProcCode_", procCode).setValue("SearchWK", true);
                headIn.copyValues(search.dataRow());
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm acform = new UIForm(jspPage.getContent());
                // The checked WKNo_ values post to appendWK, which reads the worker and step from
                // the wizard buffer.
                acform.setId("append");
                acform.setAction("FrmWorkPiece.appendWK");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("增加", String.format("javascript:submitForm('%s')", acform.getId()));

                if (this.getClient().isPhone()) {
                    // Phone view builds a card per row from the same dataOut. The checkbox block
                    // uses WKNo_ as its value, like the desktop grid.
                    VuiChunk chunk = new VuiChunk(acform);
                    chunk.dataSet(dataOut).strict(false);
                {
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(blockStyle.getCheckboxIt("checkBoxName", "WKNo_"));
                    block5.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(blockStyle.getRowString2("单据日期", "TBDate_"));
                    block11.slot1(chunkStyle.getTBLinkField("订单号", "TBNo_", "It_").row());

                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(blockStyle.getRowString2("生产交期", "OutDate_"));
                    block21.slot1(blockStyle.getRowString2("派工单号", "WKNo_"));

                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(blockStyle.getString2("单位", "Unit_"));
                    block31.slot1(blockStyle.getNumber("订单数量", "Num_"));
                    block31.slot2(blockStyle.getNumber("派工数量", "WKNum_"));
                }
                } else {
                    DataGrid grid = jspPage.createGrid(acform, dataOut);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2) //
                            .setAlign("center")//
                            .setShortName("");//
                    // Desktop checkbox value is the dispatch number alone. appendWK stores each
                    // value unchanged as WKNo_.
                    select.createText((record, html) -> {
                        String wkNo = record.getString("WKNo_");
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", wkNo);
                    });//
                    new ItField(grid);
                    new DateField(grid, "单据日期", "TBDate_");
                    new TBLinkField(grid, "订单号", "TBNo_", "It_");
                    new StringField(grid, "派工单号", "WKNo_", 5);
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    new DateField(grid, "生产交期", "OutDate_");
                    new DoubleField(grid, "订单数量", "Num_");
                    new DoubleField(grid, "派工数量", "WKNum_");
                }
            }
            // Shows and clears the result message appendWK left in this page's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists audited rework/repair rows for adding piece-work records. It shares the wizard's
     * append buffer: setting the repair flag there makes appendWK call the repair service and
     * redirect back here.
     */
    public IPage selectRepair() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择返工返修单加入员工计件");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("员工计件录入").setSite("FrmWorkPiece");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.selectRepair")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
                buff.setExpires(259200L);
                // The flag stays set until appendStep1 clears the append buffer, so a later
                // dispatch-order visit in the same wizard run would still be treated as repair.
                buff2.setValue("repair", true);
                header.setPageTitle("选择返修返工单");

                jspPage.addScriptCode(html -> html.print("trCheck();"));

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setAction("FrmWorkPiece.selectRepair");

                DateField fdDateFrom = new DateField(search, "起始日期", "start_date_");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateFrom.setRequired(true);
                // Default range is 30 days ago up to today; both dates are required and must be
                // yyyy-MM-dd.
                search.current().setValue(fdDateFrom.getField(), new Datetime().inc(DateType.Day, -30));
                DateField fdDateTo = new DateField(search, "截止日期", "end_date_");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
                fdDateTo.setRequired(true);
                search.current().setValue(fdDateTo.getField(), new FastDate());

                CodeNameField procCode = new CodeNameField(search, "制程名称", "ProcCode_");
                procCode.setDialog("showBOMProcessDialogDialog");
                procCode.setReadonly(true);

                CodeNameField stepCode = new CodeNameField(search, "工序名称", "stepCode");
                stepCode.setDialog("showStepDialog", "test");
                stepCode.setReadonly(true);

                CodeNameField workCode = new CodeNameField(search, "员工姓名", "workCode");
                workCode.setDialog("showWorker");
                workCode.setNameField("workName");
                workCode.setReadonly(true);

                StringField fdSearchText = new StringField(search, "查询条件", "search_text_");
                fdSearchText.setAutofocus(true);
                // "Only show not yet counted" starts checked; readAll below may replace it with
                // the request value.
                new BooleanField(search, "只显示未计件", "show_");
                search.current().setValue("show_", true);
                new ButtonField(search.getButtons(), "查询", "submit", "search");

                search.readAll();

                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");
                if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                    DataRow headIn = new DataRow();
                    headIn.copyValues(search.current());
                    // final_ is set after copying the search fields, so only audited repair rows
                    // are listed whatever the form holds.
                    headIn.setValue("final_", true);
                    ServiceSign svr = ManufactureServices.SvrRepairInformation.searchBody.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dataOut = svr.dataOut();

                    UIForm acform = new UIForm(jspPage.getContent());
                    acform.setId("append");
                    acform.setAction("FrmWorkPiece.appendWK");
                    UIFooter footer = jspPage.getFooter();
                    footer.setCheckAllTargetId("checkBoxName");
                    footer.addButton("增加", String.format("javascript:submitForm('%s')", acform.getId()));

                    DataGrid grid = jspPage.createGrid(acform, dataOut);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2) //
                            .setAlign("center")//
                            .setShortName("");//
                    // The checkbox value joins the repair number and line with a backtick, for
                    // example "RE001`2". appendWK passes the whole string as WKNo_ to
                    // appendFromRE.
                    select.createText((record, html) -> {
                        html.print(
                                "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                                record.getString("re_no_"), record.getString("it_"));
                    });//
                    new ItField(grid);
                    new DateField(grid, "单据日期", "tb_date_");
                    // The repair-number cell links to that repair document, passing re_no_ as
                    // reNo.
                    new StringField(grid, "返工单号", "re_it_", 5).createUrl((ds, url) -> {
                        url.setSite("FrmRepairInformation.modify")
                                .putParam("reNo", ds.getString("re_no_"));
                    });
                    new StringField(grid, "产品名称", "part_name_", 6);
                    new StringField(grid, "工序名称", "work_name_", 5);
                    new StringField(grid, "操作员", "operator_name_", 6);
                    new DoubleField(grid, "数量", "num_");
                    new DoubleField(grid, "单价", "ori_up_");
                    new DoubleField(grid, "金额", "amount_");

                }
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Turns checked rows from selectWK or selectRepair into piece-work records. The repair flag
     * picks both the service and the page to return to; worker, process and step come from the
     * append buffer the wizard filled. The outcome is left as "msg" in the return page's buffer.
     */
    public IPage appendWK() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
            boolean repair = buff.getBoolean("repair");
            String redirectPage = repair ? "FrmWorkPiece.selectRepair" : "FrmWorkPiece.selectWK";
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), redirectPage)) {
                String procCode = jspPage.getValue(buff, "procCode");
                String workerCode = jspPage.getValue(buff, "workerCode");
                String stepCode = jspPage.getValue(buff, "stepCode");

                String[] checkBoxes = this.getRequest().getParameterValues("checkBoxName");
                // With nothing checked, the request has no checkBoxName values at all, so the null
                // check catches an empty selection.
                if (checkBoxes == null) {
                    buff2.setValue("msg", "请选择需要登记的商品");
                    return new RedirectPage(this, redirectPage);
                }

                DataSet dataIn = new DataSet();
                // Process, step and worker go in the head once, and each checked value becomes one
                // body row.
                dataIn.head().setValue("ProcCode_", procCode)//
                        .setValue("StepCode_", stepCode).setValue("WorkerCode_", workerCode);
                for (String checkBox : checkBoxes) {
                    dataIn.append();
                    dataIn.setValue("WKNo_", checkBox);
                }
                ServiceSign svr = repair ? ManufactureServices.SvrWorkPiece.appendFromRE : ManufactureServices.SvrWorkPiece.appendFromWK;
                svr = svr.callLocal(this, dataIn);
                buff2.setValue("msg", svr.isOk() ? "商品计件记录已生成" : svr.message());
            }
            return new RedirectPage(this, redirectPage);
        }
    }

    /**
     * Lists order lines for the chosen process so the user can add piece-work records through
     * append. Two plugin kinds take part: day-produce report plugins may replace the search
     * service, and FrmWorkPiece_selectMKImpl plugins add query parameters and grid columns.
     */
    public IPage selectMK() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择生产订单，销售订单的商品");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("员工计件录入").setSite("FrmWorkPiece");
            // One company number also gets a link to selectMK2 for adding products with no order
            // attached.
            if ("224005".equals(this.getCorpNo())) {
                section2.addUrl().setName("添加产品(不关联订单)").setSite("FrmWorkPiece.selectMK2");
            }
        }
        List<TFrmBOMDayProduce.TFrmBOMDayProduce_appendToOPImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmBOMDayProduce.TFrmBOMDayProduce_appendToOPImpl.class);
        List<FrmWorkPiece.FrmWorkPiece_selectMKImpl> workPiecePluginsList = PluginsFactory.getPluginsList(this, FrmWorkPiece.FrmWorkPiece_selectMKImpl.class);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.selectMK")) {
            buff.setExpires(259200L);
            header.setPageTitle(buff.getString("selectTitle"));

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
                html.println("setFocusSelect('SearchText_,TBNo_,ManageNo_');");
            });

            // 初始化查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().inc(DateType.Day, -30))//
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmWorkPiece.selectMK").buffer(buff).dataRow(dataIn).strict(false);
            // 查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            // vui表单请求框
            search.templateId(this.getClass().getSimpleName() + "_selectMK_search");
            if (!super.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                // vui表单请求框
                search.templateId(this.getClass().getSimpleName() + "_selectMK_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            search.addBlock(formStyle//
                            .getDateRange("日期范围", "TBDate_From", "TBDate_To")//
                            .placeholder("yyyy-MM-dd")//
                            .patten("\\d{4}-\\d{2}-\\d{2}")//
                            .required(true)//
                    );

            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = jspPage.getValue(buff, "procCode");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

            search.addBlock(formStyle.getString("制程名称", "ProcName").readonly(true).placeholder(" "));
            dataIn.setValue("ProcName", procName);
            search.buffer().setValue("ProcName", procName);

            // 传递制程，并带入已选工序
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.selectMK2")) {
                try (MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
                    buff2.setValue("procCode", procCode);
                    dataIn.setValue("StepCode_", buff3.getString("stepCode"));
                }
            }

            search.addBlock(formStyle.getString("订单单号", "TBNo_")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            // The option to hide lines whose input already exceeds the production quantity appears
            // only when the company option is on.
            if (CorpConfig.workPieceShowNotFinishMK(this)) {
                // 存在关联关系 开启配置项才显示
                search.addBlock(formStyle.getBoolean("已投大于生产数量不显示", "NotFinish"));
            }

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // The process code goes first and the search fields are copied over it, so the
                // wizard's process is kept only if no search field is also named ProcCode_.
                DataRow headIn = new DataRow().setValue("ProcCode_", procCode);
                headIn.copyValues(search.dataRow());
                // For one company number, MKFinish_ 0 is forced after the copy, so the form cannot
                // override it.
                if ("164003".equals(getCorpNo())) {
                    headIn.setValue("MKFinish_", 0);
                }
                // 插件追加查询入参
                workPiecePluginsList.forEach(item -> item.selectMK_attachHeadIn(headIn));
                ServiceSign sign = ManufactureServices.TAppODToTB.SearchODToOP;
                // Each plugin receives the service chosen so far and returns the one to use, so
                // with several plugins the last one decides. With none, SearchODToOP is used.
                for (TFrmBOMDayProduce.TFrmBOMDayProduce_appendToOPImpl plugins : pluginsList) {
                    sign = plugins.appendToOP_getService(sign);
                }
                ServiceSign svr = sign.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                acform.setAction("FrmWorkPiece.append");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("增加", String.format("javascript:submitForm('%s')", acform.getId()));
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(acform);
                    chunk.dataSet(dataOut).strict(false);
                {
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    // The phone checkbox value is built lazily from dataOut's current row as each
                    // card renders. Its format, order`line`product, is the one append splits.
                    block4.slot0(blockStyle.getCheckboxIt("checkBoxName",//
                            () -> String.format(
                                    "%s`%s`%s",//
                                    dataOut.getString("TBNo_"),//
                                    dataOut.getString("It_"),//
                                    dataOut.getString("PartCode_")//
                            )));
                    block4.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(blockStyle.getRowString2("单据日期", "TBDate_"));
                    block11.slot1(chunkStyle.getTBLinkField("订单", "TBNo_", "It_").row());

                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(blockStyle.getRowString2("生产交期", "OutDate_"));
                    block21.slot1(blockStyle.getRowString2("单位", "Unit_"));

                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(blockStyle.getNumber("订单数量", "Num_"));
                    block31.slot1(blockStyle.getNumber("生产数量", "MakeNum_"));
                    block31.slot2(blockStyle.getNumber("已投数量", "FinishNum"));

                    // 插件添加
                    workPiecePluginsList.forEach(item -> item.selectMK_attachGrid_phone(chunk));
                }
                } else {
                    DataGrid grid = jspPage.createGrid(acform, dataOut);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2) //
                            .setAlign("center")//
                            .setShortName("");//
                    // Desktop checkbox value is order number, line and product code joined by
                    // backticks. Example: "OD001`3`P100"; append splits it into exactly these
                    // three fields.
                    select.createText((record, html) -> {
                        String tbNo = record.getString("TBNo_");
                        String it = record.getString("It_");
                        String partCode = record.getString("PartCode_");
                        html.print(
                                "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                                tbNo, it, partCode);
                    });//
                    new ItField(grid);
                    new DateField(grid, "单据日期", "TBDate_");
                    new TBLinkField(grid, "订单", "TBNo_", "It_");
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    new DateField(grid, "生产交期", "OutDate_");
                    new DoubleField(grid, "订单数量", "Num_");
                    new DoubleField(grid, "生产数量", "MakeNum_");
                    new DoubleField(grid, "已投数量", "FinishNum");
                    // 插件添加
                    workPiecePluginsList.forEach(item -> item.selectMK_attachGrid(grid));
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists products from stock data instead of orders, for adding piece-work records with no
     * order link. It posts to the same append action, and append always redirects to selectMK, so
     * results and messages appear there.
     */
    public IPage selectMK2() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("选择生产订单，销售订单的商品");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("员工计件录入").setSite("FrmWorkPiece");
            section2.addUrl().setName("添加产品(关联订单)").setSite("FrmWorkPiece.selectMK");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.selectMK2")) {
            buff.setExpires(259200L);
            header.setPageTitle(buff.getString("selectTitle"));

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
                html.println("setFocusSelect('SearchText_,TBNo_,ManageNo_');");
            });

            // 初始化查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmWorkPiece.selectMK2");

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            // Reads the process that selectMK copied into this page's buffer.
            String procCode = jspPage.getValue(buff, "procCode");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

            StringField fdProcCode = new StringField(search, "制程名称", "ProcName");
            fdProcCode.setReadonly(true);
            search.current().setValue(fdProcCode.getField(), procName);
            search.getBuffer().setValue(fdProcCode.getField(), procName);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {

                // ProcCode_ comes first and the search fields are copied over it, the same order
                // selectMK uses.
                DataRow headIn = new DataRow().setValue("ProcCode_", procCode);
                headIn.copyValues(search.current());
                ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                acform.setAction("FrmWorkPiece.append");
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("增加", String.format("javascript:submitForm('%s')", acform.getId()));

                DataGrid grid = jspPage.createGrid(acform, dataOut);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2) //
                        .setAlign("center")//
                        .setShortName("");//
                // Same three-part checkbox format as selectMK, but the product code comes from
                // Code_, the column the stock service returns.
                select.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    String it = record.getString("It_");
                    String partCode = record.getString("Code_");
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            tbNo, it, partCode);
                });//
                new ItField(grid);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "商品编号", "Code_", 3);
                new StringField(grid, "单位", "Unit_", 3);
                new DoubleField(grid, "虚拟存量", "VirtualStock_");
                new DoubleField(grid, "待出货量", "OrdNum_");
                new DoubleField(grid, "待进货量", "PurNum_");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Returns default data for an order number as the printed dataOut in the response body, for
     * client-side lookups; no page is rendered.
     */
    public IPage getDefaultInfo() throws IOException {
        String tbno = this.getRequest().getParameter("tbno");
        ServiceSign svr = ManufactureServices.SvrWorkPiece.defaultInfo.callLocal(this, DataRow.of("TBNo_", tbno));
        DataSet dataOut = svr.dataOut();
        this.getResponse().getWriter().print(dataOut);
        return null;
    }

    /**
     * Adds a record from a scanned code. All five parameters go to the service as request text,
     * without conversion, and the outcome is left as "msg" for the main list.
     */
    public IPage scanQrcodeAppend() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            String tbno = this.getRequest().getParameter("tbno");
            String hCode = this.getRequest().getParameter("hCode");
            String procCode = this.getRequest().getParameter("procCode");
            String stepCode = this.getRequest().getParameter("stepCode");
            String num = this.getRequest().getParameter("num");
            DataRow headIn = new DataRow().setValue("TBNo_", tbno).setValue("HCode_", hCode).setValue("ProcCode_", procCode).setValue("StepCode_", stepCode).setValue("Num_", num);
            ServiceSign svr = ManufactureServices.SvrWorkPiece.scanQrcodeAppend.callLocal(this, headIn);
            buff.setValue("msg", svr.isOk() ? "商品计件记录生成成功" : svr.message());
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    /**
     * Turns checked order or product rows into piece-work records. Worker, process and step come
     * from the append buffer the wizard filled. The result message and redirect always go to
     * selectMK.
     */
    public IPage append() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.append")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.selectMK")) {
                String procCode = jspPage.getValue(buff, "procCode");
                String workerCode = jspPage.getValue(buff, "workerCode");
                String stepCode = jspPage.getValue(buff, "stepCode");

                String[] checkBoxes = this.getRequest().getParameterValues("checkBoxName");
                if (checkBoxes == null) {
                    buff2.setValue("msg", "请选择需要登记的商品");
                    return new RedirectPage(this, "FrmWorkPiece.selectMK");
                }

                DataSet dataIn = new DataSet();
                dataIn.head().setValue("ProcCode_", procCode)//
                        .setValue("StepCode_", stepCode)//
                        .setValue("WorkerCode_", workerCode);

                for (String checkBox : checkBoxes) {
                    dataIn.append();
                    // Each value must have the three backtick-separated parts that selectMK and
                    // selectMK2 build; fewer parts throw ArrayIndexOutOfBoundsException.
                    String[] values = checkBox.split("`");
                    String tbNo = values[0];
                    dataIn.setValue("TBNo_", tbNo);
                    String it = values[1];
                    dataIn.setValue("It_", it);
                    String partCode = values[2]; // 订单产品代码
                    dataIn.setValue("PartCode_", partCode);
                }
                ServiceSign svr = ManufactureServices.SvrWorkPiece.append.callLocal(this, dataIn);
                buff2.setValue("msg", svr.isOk() ? "商品计件记录已生成" : svr.message());
            }
            return new RedirectPage(this, "FrmWorkPiece.selectMK");
        }
    }

    /**
     * Single-record page, used both to display and to save. It loads by uid, becomes read-only
     * when the record is audited, and on an "opera" post sends the form values to the modify
     * service and redirects back to itself.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkPiece", "员工计件录入");
        header.setPageTitle("计件审核");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("已审核的记录下不允许删除");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.modify")) {

            // uid is resolved through this page's buffer, which is also where delete reads it, so
            // delete always acts on the record last opened here.
            String uid = jspPage.getValue(buff, "uid");
            ServiceSign svr1 = ManufactureServices.SvrWorkPiece.download//
                    .callLocal(this, DataRow.of("UID_", uid));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataRow record = svr1.dataOut().head();
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmWorkPiece.modify");
            form.setId("append");
            form.setRecord(record);
            UIFooter footer = jspPage.getFooter();
            boolean fnl = record.getBoolean("Final_");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Save and delete are offered only for unaudited records, matching the help line that
            // audited records cannot be deleted.
            if (!fnl) {
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                section2.addUrl().setName("删除").setSite("FrmWorkPiece.delete").putParam("uid", uid);
            }

            new StringField(form, "员工", "WorkerName_").setReadonly(true);
            new StringField(form, "工序", "StepName_").setReadonly(true);
            // Audited records show the date as plain text; unaudited ones get a required date
            // field in yyyy-MM-dd.
            if (fnl) {
                new StringField(form, "日期", "WorkDate_").setReadonly(true).createText((rs, html) -> html.println(rs.getFastDate("WorkDate_").getDate()));
            } else {
                DateField fdWorkDate = new DateField(form, "日期", "WorkDate_");
                fdWorkDate.setRequired(true);
                fdWorkDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            }

            DoubleField fdRate1 = new DoubleField(form, "包装数", "Rate1_");
            fdRate1.setAutofocus(true);
            fdRate1.setOnclick("this.select();");
            fdRate1.setPlaceholder("请输入包装数");
            fdRate1.setReadonly(fnl);

            DoubleField fdNum = new DoubleField(form, "数量", "Num_");
            fdNum.setAutofocus(true);
            fdNum.setOnclick("this.select();");
            fdNum.setPlaceholder("请输入数量");
            fdNum.setReadonly(fnl);

            DoubleField fdSrcapNum = new DoubleField(form, "报废", "SrcapNum_");
            fdSrcapNum.setAutofocus(true);
            fdSrcapNum.setOnclick("this.select();");
            fdSrcapNum.setPlaceholder("请输入报废数量");
            fdSrcapNum.setReadonly(fnl);

            DoubleField fdStepWage = new DoubleField(form, "工价", "StepWage_");
            fdStepWage.setOnclick("this.select();");
            fdStepWage.setPlaceholder("请输入工价");
            fdStepWage.setReadonly(fnl);

            DoubleField fdFinishPartRate = new DoubleField(form, "成品率", "FinishPartRate_");
            fdFinishPartRate.setOnclick("this.select();");
            fdFinishPartRate.setPlaceholder("请输入成品率");
            fdFinishPartRate.setReadonly(fnl);
            StringField fdRemark = new StringField(form, "备注", "Remark_");
            fdRemark.setReadonly(fnl);

            OptionField fdToOP = new OptionField(form, "转单状态", "ToOP_");
            fdToOP.put("0", "未生成");
            fdToOP.put("1", "已生成");
            fdToOP.put("2", "不需生成");
            fdToOP.setReadonly(fnl);

            new DoubleField(form, "次数", "StepTimes_").setReadonly(fnl);
            if ("194005".equals(this.getCorpNo())) {
                new DoubleField(form, "工时", "WorkHour_").setReadonly(fnl);
            }
            // Report number and creation/update details are always read-only; they are shown for
            // reference only.
            new StringField(form, "报工单号", "OPNo_").setReadonly(true);
            new StringField(form, "建档人员", "AppName_").setReadonly(true);
            new StringField(form, "建档日期", "AppDate_").setReadonly(true);
            new StringField(form, "更新人员", "UpdateName_").setReadonly(true);
            new StringField(form, "更新日期", "UpdateDate_").setReadonly(true);

            // readAll runs after every field is defined, so posted values go into the record the
            // form was given.
            form.readAll();

            String submit = this.getRequest().getParameter("opera");
            // The "opera" parameter marks a save post. Redirecting after it means a browser
            // refresh reloads the page instead of saving again.
            if (submit != null && !"".equals(submit)) {
                DataRow headIn = new DataRow().setValue("UID_", uid);
                // UID_ is set first, then the form values are copied over it; the form defines no
                // UID_ field.
                headIn.copyValues(form.current());
                ServiceSign svr = ManufactureServices.SvrWorkPiece.modify.callLocal(this, headIn);
                buff.setValue("msg", svr.isOk() ? "保存成功" : svr.message());
                return new RedirectPage(this, "FrmWorkPiece.modify");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the record last opened on the modify page. A failure returns there with the reason;
     * success returns to the main list with a message in its buffer.
     */
    public IPage delete() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece.modify")) {
                String uid = jspPage.getValue(buff2, "uid");

                ServiceSign svr = ManufactureServices.SvrWorkPiece.delete//
                        .callLocal(this, DataRow.of("UID_", uid));
                if (svr.isFail()) {
                    buff2.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmWorkPiece.modify");
                }

                buff1.setValue("msg", "删除成功");
                return new RedirectPage(this, "FrmWorkPiece");
            }
        }
    }

    /**
     * Deletes every checked record in one service call. The result message is left for the main
     * list.
     */
    public IPage deleteList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要删除的订单！");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            DataSet dataSet = new DataSet();
            for (String item : items) {
                dataSet.append().setValue("UID_", item);
            }
            // 删除记录
            ServiceSign svr1 = ManufactureServices.SvrWorkPiece.deleteList.callLocal(this, dataSet);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    /**
     * Audits the checked records in one service call, one UID_ per body row. An empty selection is
     * answered with a message and no service call.
     */
    public IPage audit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            String[] uids = this.getRequest().getParameterValues("checkBoxName");
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", "请选择要审核的记录");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            DataSet dataIn = new DataSet();
            for (String uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.audit.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? "审核成功" : svr.message());
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    /**
     * Reverses the audit of the checked records. It is built like audit, differing only in the
     * service and messages.
     */
    public IPage unaudit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            String[] uids = this.getRequest().getParameterValues("checkBoxName");
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", "请选择要撤销的记录");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            DataSet dataIn = new DataSet();
            for (String uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.unaudit.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? "撤销成功" : svr.message());
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    /**
     * Copies the checked records, optionally with a new worker, process or step from the copy
     * dialog. workerCode may list several workers separated by backticks, and the joined string
     * goes to the service as HCode_.
     */
    public IPage copyWorkPiece() {
        String[] uids = this.getRequest().getParameterValues("checkBoxName");
        String workerCode = this.getRequest().getParameter("workerCode");
        String procCode = this.getRequest().getParameter("procCode");
        String stepCode = this.getRequest().getParameter("stepCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", "请选择要撤销的记录");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // 多个员工
            List<String> list = Arrays.asList(workerCode.split("`"));
            // Rejects a worker list with repeats by comparing its size with the size of its set.
            // Example: "A01`A02`A01" has 3 entries but only 2 distinct ones, so the copy is
            // refused.
            if (list.size() != new HashSet<String>(list).size()) {
                // 该group中存在重复的元素值
                buff.setValue("msg", "存在重复的员工");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ProcCode_", procCode).setValue("StepCode_", stepCode).setValue("HCode_", workerCode);
            for (String uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.copyWorkPiece.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? "复制成功" : svr.message());
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    /**
     * Creates a work report from the checked audited records, then sets the report's status to 1
     * in a second call. Inputs are checked in order: selection, report department, report date,
     * transfer department, then that the two departments differ.
     */
    public IPage appendToOP() {
        String[] uids = this.getRequest().getParameterValues("checkBoxName");
        String deptCode = this.getRequest().getParameter("deptCode");
        String takeDept = this.getRequest().getParameter("takeDept");
        String workType = this.getRequest().getParameter("workType");
        String whCode = this.getRequest().getParameter("whCode");
        String tbDate = this.getRequest().getParameter("tbDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", "请选择要生成报工单的记录");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            if (deptCode == null || "".equals(deptCode)) {
                buff.setValue("msg", "报工部门不允许为空！");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            if (tbDate == null || "".equals(tbDate)) {
                buff.setValue("msg", "报工日期不允许为空！");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // Only work type "2" (final process) may leave the transfer department empty; types
            // "0" and "1" need one.
            if (!"2".equals(workType) && (takeDept == null || "".equals(takeDept))) {
                buff.setValue("msg", "非最终制程，转出部门不允许为空！");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // Equal departments are refused. A null transfer department never equals a report
            // department, so final-process reports with no transfer pass this check.
            if (deptCode.equals(takeDept)) {
                buff.setValue("msg", "报工部门与转出部门不允许相同");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // An empty warehouse falls back to the user's LocalDefaultWHOut option, and when that
            // is empty too, to the company's DefaultCWCode.
            if (whCode == null || "".equals(whCode)) {
                String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                whCode = "".equals(localWHCode) ? DefaultCWCode.getString(this) : localWHCode;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", deptCode)//
                    .setValue("TakeDept_", takeDept)//
                    .setValue("WorkType_", workType)//
                    .setValue("WHCode_", whCode)//
                    .setValue("TBDate_", tbDate);
            for (String uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            // 生成报工单
            ServiceSign svr1 = ManufactureServices.SvrWorkPiece.appendToOP.callLocal(this, dataIn);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmWorkPiece");
            }
            // The new report number is embedded in an HTML link so the message shown on the list
            // can open the report in a new tab.
            String tbNo = svr1.dataOut().head().getString("TBNo_");
            String url = String.format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" " + "target=\"_blank\">%s</a>",
                    tbNo, tbNo);
            // 报工单生效
            ServiceSign svr2 = ManufactureServices.TAppODToTB.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Status_", 1));
            if (svr2.isFail()) {
                buff.setValue("msg", String.format("报工单 %s 生效失败，失败原因：%s", url, svr2.message()));
            } else {
                buff.setValue("msg", String.format("已成功生成报工单，报工单号：%s", url));
            }
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    /**
     * Sets one work date on all checked records. The date is checked before the selection, so a
     * missing date is reported even when nothing is checked.
     */
    public IPage modifyDateList() {
        String[] uids = this.getRequest().getParameterValues("checkBoxName");
        String workDate = this.getRequest().getParameter("workDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            if (workDate == null || "".equals(workDate)) {
                buff.setValue("msg", "日期不允许为空！");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            if (uids == null || uids.length == 0) {
                buff.setValue("msg", "请选择要更新的记录");
                return new RedirectPage(this, "FrmWorkPiece");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("workDate", workDate);
            for (String uid : uids) {
                dataIn.append();
                dataIn.setValue("UID_", uid);
            }
            ServiceSign svr = ManufactureServices.SvrWorkPiece.modifyDateList.callLocal(this, dataIn);
            buff.setValue("msg", svr.isOk() ? "更新成功" : svr.message());
        }
        return new RedirectPage(this, "FrmWorkPiece");
    }

    // 获取计件工价
    public IPage getStepWage() {
        // Rate and quantity that are missing or not numeric become 0 through strToDoubleDef before
        // the wage lookup.
        String partCode = this.getRequest().getParameter("partCode");
        String stepCode = this.getRequest().getParameter("stepCode");
        double rate1 = Utils.strToDoubleDef(this.getRequest().getParameter("rate1"), 0);
        double num = Utils.strToDoubleDef(this.getRequest().getParameter("num"), 0);
        DataRow dataIn = new DataRow().setValue("StepCode_", stepCode).setValue("PartCode_", partCode).setValue("Rate1_", rate1).setValue("Num_", num);
        // A failed service call leaves the wage at 0, so the caller gets 0 instead of an error.
        double stepWage = 0;
        ServiceSign svr = ManufactureServices.SvrWorkPiece.getStepWage.callLocal(this, dataIn);
        if (svr.isOk()) {
            stepWage = svr.dataOut().head().getDouble("StepWage_");
        }
        return new JsonPage(this).setData(stepWage);
    }

    /**
     * Re-runs the search stored under the export key, collects the UID_ of every row it returns,
     * and asks the service to update the wages of those records. The list's own criteria decide
     * which records are touched.
     */
    public IPage updateWage() {
        String service = this.getRequest().getParameter("service");
        String exportKey = this.getRequest().getParameter("exportKey");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPiece")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
                DataSet dataIn = new DataSet();
                // The saved search input is stored as JSON under "data" in the user's ExportKey
                // buffer; it is the same input the list page used.
                dataIn.setJson(buffSearch.getString("data"));
                // Selects the repair-aware search only when the passed service id equals its id;
                // any other value uses the normal search.
                ServiceSign sign = ManufactureServices.SvrWorkPiece.searchFromRepair.id().equals(service)
                        ? ManufactureServices.SvrWorkPiece.searchFromRepair
                        : ManufactureServices.SvrWorkPiece.search;
                ServiceSign svr1 = sign.callLocal(this, dataIn);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                    return new RedirectPage(this, "FrmWorkPiece");
                }
                DataSet dataOut = svr1.dataOut();
                DataSet dataIn2 = new DataSet();
                while (dataOut.fetch()) {
                    dataIn2.append();
                    dataIn2.setValue("UID_", dataOut.getString("UID_"));
                }
                ServiceSign svr2 = ManufactureServices.SvrWorkPiece.updateWage.callLocal(this, dataIn2);
                if (svr2.isFail()) {
                    // On failure, the message is read from the update service's dataOut, not from
                    // the service sign.
                    buff.setValue("msg", svr2.dataOut().message());
                } else {
                    buff.setValue("msg", "更新工价完成！");
                }
            }
            return new RedirectPage(this, "FrmWorkPiece");
        }
    }

    /**
     * Opens the shared column-customisation page. Its owner "FrmWorkPiece" is the key that execute
     * uses to load the saved grid layout.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        {
            page.addMenuPath("TMake", "生产管理");
            page.addMenuPath("FrmWorkPiece", "员工计件录入");
            page.setOwnerPage("FrmWorkPiece");
            page.setAction("FrmWorkPiece.setCustomGrid");
            page.call();
        }
        return page;

    }

    /**
     * FrmWorkPiece 使用的一些自定义方法
     */
    public interface FrmWorkPiece_selectMKImpl extends PluginsImpl {
        // 添加入参, 用于插件扩展内容 例如 添加 制程 StepCode_
        void selectMK_attachHeadIn(DataRow headIn);

        // 追加www 端 列表字段 例如 计划结束日期
        void selectMK_attachGrid(DataGrid dataGrid);

        // 追加移动端 列表字段 例如 计划结束日期
        void selectMK_attachGrid_phone(VuiChunk chunk);

    }

    /**
     * Plugin hooks for execute: extra search blocks before the criteria are read, and extra footer
     * buttons placed before delete.
     */
    public interface FrmWorkPiece_executeImpl extends PluginsImpl {
        void execute_attachSearch(VuiForm form, SsrFormStyleDefault styleDefault);

        void execute_attachFooter(UIFooter footer);

    }

    /**
     * Fills the map with process code to name, keeping the service's order. A failed call throws
     * WorkingException, which stops execute.
     */
    private void getProcessList(Map<String, String> items)
            throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        DataSet dataSet = svr.dataOut();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }
    }

    // 从Excel导入员工计件
    public IPage importWorkPiece()
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {
        // Builds the Excel import page and handles its two posted actions, template download and
        // file import. The template is the base template plus a process column and one column per
        // enabled step of the user's default process.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从Excel文件导入");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：对应工序栏位请填员工编号");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // The buttons are created without an owner and attached to the form afterwards. Their ids,
        // exportTemplate and importFile, are the head values checked below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmWorkPlanDetail.importPWorkPiece");
            imp.init();

            // 获取默认料领单\报工录入制程
            ServiceSign svr = AdminServices.SvrUserOption.getOptionValue.callRemote(new CenterToken(this),
                    DataRow.of("Code_", "BAOPDefaultProcCode", "UserCode_", getUserCode()));
            if (svr.isFail())
                throw new WorkingException(svr.message());

            if (svr.dataOut().eof())
                throw new WorkingException("未设置领料\\报工默认制程");

            String procCode = svr.dataOut().getString("Value_");

            // 添加制程代码行
            ImportStringColumn col = new ImportStringColumn();
            col.setCode("ProcCode_");
            col.setName("制程代码");
            imp.getTemplate().getColumns().add(col);

            // 通过制程获取工序信息
            svr = PdmServices.SvrWorkStep.search.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "Disable_", false));
            if (svr.isFail())
                throw new WorkingException(svr.message());

            if (svr.dataOut().eof())
                throw new WorkingException(String.format("制程 %s 的工序为空", procCode));

            DataSet dsOut = svr.dataOut();
            dsOut.first();
            // One column per enabled step, coded "StepCode_" plus the step's record number and
            // named after the step. The per-row service receives the step list to match these
            // columns back to steps.
            while (dsOut.fetch()) {
                ImportStringColumn col2 = new ImportStringColumn();
                col2.setCode("StepCode_" + dsOut.recNo());
                col2.setName(dsOut.getString("StepName_"));
                imp.getTemplate().getColumns().add(col2);
            }

            // 添加本公司特殊的模板
            if ("214021".equals(this.getCorpNo())) {
                ImportStringColumn col3 = new ImportStringColumn();
                col3.setCode("Remark_");
                col3.setName("备注");
                imp.getTemplate().getColumns().add(7, col3);
            }

            // "Download template" returns null after writing the file straight to the response.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 检查是否存在文件如果不存在提示用户请先选择文件！
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each uploaded file is read in turn, and each of its rows is sent to the
                    // service separately.
                    while (dset.fetch()) {
                        // 读取路径下文件内容并返回
                        DataSet data = imp.readFileData(dset.current());
                        while (data.fetch()) {
                            DataRow current = data.current();
                            // Every row carries the full step list as JSON under stepDs, so the
                            // service can resolve the StepCode_N columns.
                            current.setValue("stepDs", dsOut.json());
                            // Each row has its own try, so a failed row is reported and the
                            // remaining rows still import. Example messages: "row 3 imported",
                            // then "row 4 failed" with the reason.
                            try {
                                ManufactureServices.SvrWorkPiece.importWorkPiece.callLocal(this, data.current())
                                        .isOkElseThrow();
                                new UIText(form)
                                        .setText(String.format("<p>第%d行导入成功！</p>", data.recNo()));
                            } catch (Exception e) {
                                new UIText(form).setText(
                                        String.format("<p>第%d行导入失败，失败原因：%s</p>", data.recNo(), e.getMessage()));
                            }
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Column errors are shown one-based. Example: getCol() 2 is reported as column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Hands the function code to the framework's default method dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
