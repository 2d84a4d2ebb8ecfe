/*
 * Serves the piece-work pages: a searchable list of piece-work documents, a two-step flow that
 * creates a document from chosen order lines, an editor for the document's product lines and its
 * worker lines, and statistics and detail reports with Excel export. Every handler keeps per-user
 * state in a MemoryBuffer keyed by a page name. Line, worker, save and delete handlers all read
 * the document number from the key "FrmNewWorkPiece.modify", so they act on the document tied to
 * that key. Action handlers write a "msg" value into the buffer of the page they redirect to, and
 * that page shows the message once and then clears it. Reading, saving, status changes and report
 * queries all go through ManufactureServices, PdmServices and HrServices.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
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
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableWorkPieceToOP;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.hr.HrServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form under the TMake module and guarded by the make.plan.manage permission.
 * Prototype scope makes Spring build a new instance for each lookup, so field state would not
 * carry across requests; all state that must persist lives in MemoryBuffer entries.
 */
@Webform(module = "TMake", name = "员工计件录入(新)", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmNewWorkPiece extends CustomForm {

    /**
     * Builds the entry list page. It reads the search form, calls SvrNewWorkPiece.search, and
     * renders the result as chunks on phones or as a grid on other clients. It then adds toolbar
     * totals and links to the detail and statistics views, and shows any message that an action
     * handler left in this page's buffer.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("员工计件录入(新)");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("员工每日生产计件管理");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("新增员工计件", "FrmNewWorkPiece.appendStep1");

        // The buffer key "FrmNewWorkPiece" is the one this page reads "msg" from at the end, so a
        // handler that wants to report here must write to this key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece")) {

            // 搜索栏位
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults go into dataIn before readAll runs, so submitted or buffered values can
            // replace them: both dates start at today and Status_ starts at the literal "-2".
            DataRow dataIn = new DataRow();
            dataIn.setValue("DateFrom_", new FastDate());
            dataIn.setValue("DateTo_", new FastDate());
            dataIn.setValue("Status_", "-2");
            search.action("FrmNewWorkPiece").buffer(buff).dataRow(dataIn).strict(false);

            // 选择显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            SsrFormStyleExtends formStyle2 = new SsrFormStyleExtends();

            // Search fields are added in display order. The date range is required and must match
            // yyyy-MM-dd. Shift_ maps "" to all, "0" to day shift and "1" to night shift.
            search.addBlock(formStyle2.getCustomSearchButton(formStyle.getString("商品查询", "SearchText_")));
            search.addBlock(formStyle.getString("单号", "TBNo_")).display(display);
            search.addBlock(formStyle.getDateRange("日期范围", "DateFrom_", "DateTo_").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));
            search.addBlock(formStyle.getString("班次", "Shift_").toMap("", "全部").toMap("0", "白班").toMap("1", "夜班"))
                    .display(display);
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()}))
                    .display(display);

            // loadConfig runs before readAll so the form's saved configuration is in place before
            // request values are read into search.dataRow(), which is then passed to the service.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 读取数据
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.search.callLocal(this, search.dataRow());
            // On failure the page returns early with the service message, so the totals, toolbar
            // links and buffered message below are not rendered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // This checks getClient().isPhone() while the search layout above uses isPhone(); both
            // choose the phone layout.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                // The URL supplier reads TBNo_ from dataOut's current row when it is called, so
                // each chunk links to its own document in modify.
                block3.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmNewWorkPiece.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("计件日期", "TBDate_"));
                // Shift_ is numeric here and toList maps index 0 to day shift and 1 to night
                // shift, the same codes the search option uses.
                block11.slot1(blockStyle.getRowNumber("班次", "Shift_").toList("白班", "夜班"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowNumber("总数量", "TNum_"));
                block21.slot1(blockStyle.getRowNumber("总金额", "Amount_"));

                // 制单人员
                new VuiBlock1101(chunk).slot0(chunkStyle.getUserField("制单人员", "AppUser_", "AppName_").row());

                // 备注
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                // On other clients a grid shows the same columns. The document number link is
                // built per record and passes tbNo to modify, the same target the phone chunk
                // uses.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, "计件单号", "TBNo_", "Status_").setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmNewWorkPiece.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "计件日期", "TBDate_");
                // The RadioField labels are indexed from 0, so a Shift_ of 1 shows as night shift.
                // Width 3 applies to the column only.
                RadioField col3 = new RadioField(grid, "班次", "Shift_", 3);
                col3.add("白班", "夜班");
                new DoubleField(grid, "总数量", "TNum_", 4);
                new DoubleField(grid, "总金额", "Amount_", 4);
                new StringField(grid, "备注", "Remark_", 10);
                new UserField(grid, "制单人员", "AppUser_", "AppName_");
            }

            // SumRecord totals TNum_ and Amount_ across every row of dataOut. With no rows both
            // totals read as 0 in the toolbar.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("TNum_", "Amount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("TNum_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));

            // Links to the piece-work detail view and the per-worker statistics view. Plugins may
            // append more links to this section under the "execute" slot.
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setSite("FrmNewWorkPiece.wpDetail").setName("计件明细");
            section3.addUrl().setSite("FrmNewWorkPiece.hrDetail").setName("员工统计");

            // 自定义插入工具条
            Plugins.attachMenu(this, section3, "execute");

            // Show-once message: a non-empty "msg" left by a redirecting handler is displayed and
            // then blanked so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 获取制程列表
    private void getProcessList(Map<String, String> items) throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataSet = svr.dataOut();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }
    }

    /**
     * 按年月统计员工计件工资
     */
    public IPage hrDetail_194015() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        top.setPageTitle("员工统计");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按员工统计计件工资");

        // detailByHCode_194015 reads YMFrom from this same buffer key to work out its date range,
        // so the month chosen here carries over to the detail page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.hrDetail_194015")) {

            // The page script calls clearNearHidden on load. The code/name dialog fields below
            // rely on hidden inputs next to the visible ones.
            jspPage.addScriptCode(html -> {
                // 字段清除函数
                html.print("clearNearHidden();");
            });

            // 按年月查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.hrDetail_194015");
            StringField fdYMFrom = new StringField(search, "查询年月", "YMFrom");
            // The pattern accepts exactly six digits (year then month) and matches the yyyyMM
            // placeholder. The default is the current year-month, so the page opens on this month.
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog("showYMDialog");
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());

            // 员工查询
            CodeNameField fdWorker = new CodeNameField(search, "员工名称", "WorkerCode_");
            fdWorker.setDialog("showWorker");
            fdWorker.setPlaceholder("请点击选择获取员工");
            // 部门查询
            CodeNameField fdDept = new CodeNameField(search, "所属部门", "DeptCode_");
            // The department field is read-only, so its value can only come from the department
            // dialog.
            fdDept.setReadonly(true);
            fdDept.setPlaceholder("请点击选择获取部门");
            fdDept.setDialog("showDepartmentDialog");
            // 制程查询
            CodeNameField fdProc = new CodeNameField(search, "制程查询", "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder("点击选择获取制程");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // search.current() goes to the service as is, so the service receives YMFrom,
            // WorkerCode_, DeptCode_ and ProcCode_ under the names used by these fields.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchHRData_194015.callLocal(this,
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "姓名", "WorkerName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "部门", "DeptName_", 4);
            DoubleField col3 = new DoubleField(grid, "标准工时", "CoeffHour_", 4);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col4 = new DoubleField(grid, "金额", "Wage_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's action opens the month detail page for that worker. hCode comes from
            // HCode_, which is in the data but not shown as a column.
            opera.createUrl((record, url) -> {
                url.setSite("FrmNewWorkPiece.detailByHCode_194015");
                url.putParam("hCode", record.getString("HCode_"));
            });

            // On phones the grid is regrouped into three lines: sequence with name, department
            // with standard hours, and unit price with amount.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5, col4).setTable(true);
            }

            // The toolbar totals cover standard hours and wage only. Unit price is not summed
            // because adding per-row prices has no meaning.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CoeffHour_", "Wage_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("工时").setValue(sum.getDouble("CoeffHour_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Wage_"));

            // The export link carries the service id and export key of this query, so
            // exportHR_194015 can export the same result set.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出Excel").setSite("FrmNewWorkPiece.exportHR_194015");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * 按年月统计的员工统计明细：带参hCode
     *
     * @throws ParseException
     */
    public IPage detailByHCode_194015() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        top.addLeftMenu("FrmNewWorkPiece.hrDetail_194015", "员工统计");
        top.setPageTitle("员工统计明细");

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("员工统计计件工资明细");

        // 缓存获得起始日期、截止日期data
        String dateFrom = null;
        String dateTo = null;
        // Reads the month statistics page's buffer, not this page's. An empty YMFrom falls back to
        // the current month. Otherwise the first and last day of the chosen month become dateFrom
        // and dateTo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.hrDetail_194015")) {
            String ymFrom = jspPage.getValue(buff, "YMFrom");
            if ("".equals(ymFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
                dateTo = new Datetime().toMonthEof().getDate();
            } else {
                dateFrom = new Datetime(ymFrom).toMonthBof().getDate();
                dateTo = new Datetime(ymFrom).toMonthEof().getDate();
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.detailByHCode_194015")) {
            String hCode = jspPage.getValue(buff, "hCode");
            // A batch cache of PhrEntity records, used only to turn hCode into a worker name for
            // display.
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.detailByHCode_194015");

            StringField fdStartDate = new StringField(search, "起始日期", "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            // Both date fields are read-only and filled from the computed month bounds. The
            // service call below uses dateFrom and dateTo directly, not these fields.
            fdStartDate.setReadonly(true);
            search.current().setValue(fdStartDate.getField(), dateFrom);

            StringField fdEndDate = new StringField(search, "截止日期", "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setReadonly(true);
            search.current().setValue(fdEndDate.getField(), dateTo);

            StringField fdStaffName = new StringField(search, "员工", "HName");
            fdStaffName.setReadonly(true);
            // The worker name looked up from hCode goes into both the current row and the form
            // buffer, so the read-only field shows it on this request and on later ones.
            search.current().setValue(fdStaffName.getField(), phrBatch.getOrDefault(PhrEntity::getName_, hCode));
            search.getBuffer().setValue(fdStaffName.getField(), phrBatch.getOrDefault(PhrEntity::getName_, hCode));

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The input is built from hCode and the computed range only. Values the user might
            // change in the form do not reach this query, since every field here is read-only.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchHRDetail_194015.callLocal(this, DataRow
                    .of("HCode_", hCode, "DateFrom_", dateFrom, "DateTo_", dateTo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // Columns show work hours, coefficient, standard hours (CoeffHour_), unit price and
            // wage per document line. Only CoeffHour_ and Wage_ are totalled in the toolbar.
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "计件单号", "TBNo_");
            col1.setShortName("");

            DoubleField col3 = new DoubleField(grid, "工时", "WorkHour_", 4);
            DoubleField col4 = new DoubleField(grid, "系数", "Coefficient_", 4);
            DoubleField col5 = new DoubleField(grid, "标准工时", "CoeffHour_", 4);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col7 = new DoubleField(grid, "金额", "Wage_", 4);

            // On phones the columns are paired into four lines. On other clients the grid keeps
            // the order in which the fields were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CoeffHour_", "Wage_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("标准工时").setValue(sum.getDouble("CoeffHour_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Wage_"));

            // The export link hands this query's service id and export key to
            // exportHRDetail_194015.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出Excel").setSite("FrmNewWorkPiece.exportHRDetail_194015");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * 员工统计
     *
     * @return IPage
     */
    public IPage hrDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        header.setPageTitle("员工统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按员工统计计件工资");

        // detailByHCode reads DateFrom_ and DateTo_ from this buffer key, so the range shown there
        // follows the range last used here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.hrDetail")) {

            jspPage.addScriptCode(html -> {
                // 字段清除函数
                html.print("clearNearHidden();");
            });

            // 按起始日期、截止日期、员工、部门、制程查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.hrDetail");
            // Both date fields must match yyyy-MM-dd and default to today's date, so a first visit
            // shows only today's work.
            DateField fdStartDate = new DateField(search, "起始日期", "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdStartDate.getField(), new FastDate());

            DateField fdEndDate = new DateField(search, "截止日期", "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdEndDate.getField(), new FastDate());
            CodeNameField fdWorker = new CodeNameField(search, "员工名称", "WorkerCode_");

            fdWorker.setDialog("showWorker");
            fdWorker.setPlaceholder("请点击选择获取员工");

            CodeNameField fdDept = new CodeNameField(search, "所属部门", "DeptCode_");
            fdDept.setReadonly(true);
            fdDept.setPlaceholder("请点击选择获取部门");
            fdDept.setDialog("showDepartmentDialog");

            CodeNameField fdProc = new CodeNameField(search, "制程查询", "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder("点击选择获取制程");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The current row of the search form is passed straight to searchHRData. On failure
            // the message is shown and the grid is skipped.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchHRData.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "姓名", "WorkerName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "部门", "DeptName_", 4);
            DoubleField col3 = new DoubleField(grid, "工时", "CoeffHour_", 4);
            DoubleField col4 = new DoubleField(grid, "金额", "Wage_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Links each worker row to detailByHCode with HCode_ as hCode. That page then combines
            // this hCode with the dates kept in this page's buffer.
            opera.createUrl((record, url) -> {
                url.setSite("FrmNewWorkPiece.detailByHCode");
                url.putParam("hCode", record.getString("HCode_"));
            });

            // The phone layout puts amount alone on its third line because this view has no unit
            // price column.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            // Totals of CoeffHour_ (labelled hours here) and Wage_ over every returned row.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CoeffHour_", "Wage_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("工时").setValue(sum.getDouble("CoeffHour_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Wage_"));

            // Passes this query's service id and export key to exportHR.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出Excel").setSite("FrmNewWorkPiece.exportHR");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Shows and clears any message left in this page's buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export for the date-range worker statistics. It names hrDetail as the source
     * page and this handler as the export action.
     */
    public IPage exportHR() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.hrDetail", "FrmNewWorkPiece.exportHR");
    }

    /**
     * Queues an Excel export of the month worker statistics, with this handler as the export
     * action.
     */
    public IPage exportHR_194015() throws WorkingException {
        // The month view names hrDetail_194015 as its source page here.
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.hrDetail_194015", "FrmNewWorkPiece.exportHR_194015");
    }

    /**
     * 员工统计明细：带参hCode
     */
    public IPage detailByHCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader toheader = jspPage.getHeader();
        toheader.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        toheader.addLeftMenu("FrmNewWorkPiece.hrDetail", "员工统计");
        toheader.setPageTitle("员工统计明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("员工统计计件工资明细，总系数栏位为系数*工时得到");

        // 缓存获得起始日期、截止日期data
        String dateFrom = null;
        String dateTo = null;
        // An empty DateFrom_ in the hrDetail buffer falls back to the first day of the current
        // month, and an empty DateTo_ falls back to today. This differs from the month view, which
        // uses the month's last day.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.hrDetail")) {
            dateFrom = jspPage.getValue(buff, "DateFrom_");
            dateTo = jspPage.getValue(buff, "DateTo_");

            if ("".equals(dateFrom)) {
                dateFrom = new Datetime().toMonthBof().getDate();
            }
            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.detailByHCode")) {
            String hCode = jspPage.getValue(buff, "hCode");

            // Used only to turn hCode into the worker name shown in the read-only 员工 field.
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.detailByHCode");

            DateField fdStartDate = new DateField(search, "起始日期", "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date fields here are editable and prefilled from the hrDetail range, unlike the
            // read-only fields in the month detail page.
            search.current().setValue(fdStartDate.getField(), dateFrom);

            DateField fdEndDate = new DateField(search, "截止日期", "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdEndDate.getField(), dateTo);

            StringField fdStaffName = new StringField(search, "员工", "HName");
            fdStaffName.setReadonly(true);
            // The looked-up name is written to both the row and the buffer so the field keeps its
            // value on later submits of this form.
            search.current().setValue(fdStaffName.getField(), phrBatch.getOrDefault(PhrEntity::getName_, hCode));
            search.getBuffer().setValue(fdStaffName.getField(), phrBatch.getOrDefault(PhrEntity::getName_, hCode));

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // HCode_ is set first and the form's current row is then copied in, so the service
            // gets the worker code together with the dates and the other form values.
            DataRow headIn = new DataRow().setValue("HCode_", hCode);
            headIn.copyValues(search.current());
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchHRDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 指定字段输出
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "计件单号", "TBNo_");
            col1.setShortName("");

            // THour_ and Amount_ carry document-level totals alongside the per-line WorkHour_,
            // Coefficient_, CoeffHour_ and Wage_. The help text above states that CoeffHour_ is
            // coefficient times hours.
            DoubleField col3 = new DoubleField(grid, "总工时", "THour_", 4);
            DoubleField col4 = new DoubleField(grid, "总金额", "Amount_", 4);
            DoubleField col5 = new DoubleField(grid, "工时", "WorkHour_", 4);
            DoubleField col6 = new DoubleField(grid, "系数", "Coefficient_", 4);
            DoubleField col7 = new DoubleField(grid, "总系数", "CoeffHour_", 4);
            DoubleField col8 = new DoubleField(grid, "金额", "Wage_", 4);

            // On phones the eight data columns are paired into five lines, with wage alone on the
            // last.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // Only CoeffHour_ and Wage_ are summed for the toolbar. THour_ and Amount_ repeat
            // per-document values, so they are not added up across rows.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CoeffHour_", "Wage_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("工时").setValue(sum.getDouble("CoeffHour_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("Wage_"));

            // Passes this query's service id and export key to exportHRDetail.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出Excel").setSite("FrmNewWorkPiece.exportHRDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Shows and clears any message buffered for this page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出员工统计明细
     */
    public IPage exportHRDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.detailByHCode",
                "FrmNewWorkPiece.exportHRDetail");
    }

    /**
     * 按年月统计的员工统计明细导出
     */
    public IPage exportHRDetail_194015() throws WorkingException {
        // This names detailByHCode_194015 as the source page.
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.detailByHCode_194015", "FrmNewWorkPiece.exportHRDetail_194015");
    }

    /**
     * 计件明细
     */
    public IPage wpDetail() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        header.setPageTitle("计件明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询计件商品明细，并可勾选进行工价更新");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.wpDetail")) {

            // trCheck and clearNearHidden run on page load. They serve the row checkboxes and the
            // code/name worker field.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.wpDetail");

            // The process option list starts with "" meaning all, followed by every process from
            // getProcessList in the order the service returns them. The LinkedHashMap keeps that
            // order.
            OptionField fdProName = new OptionField(search, "制程选择", "ProcCode_");
            fdProName.put("", "全部");
            Map<String, String> items = new LinkedHashMap<>();
            getProcessList(items);
            for (String code : items.keySet()) {
                fdProName.put(code, items.get(code));
            }

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to the first day of the current month and the end date to
            // today. Both are required and must match yyyy-MM-dd.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdProcCode = new StringField(search, "商品搜索", "SearchText_");
            fdProcCode.setAutofocus(true);
            new StringField(search, "订单编号", "OrdNo_");
            new StringField(search, "订序", "OrdIt_");

            // Document status options are draft "0" and effective "1", defaulting to effective.
            // The transfer-state options default to "0" (not yet generated). "" means any state.
            OptionField fdFinal = new OptionField(search, "单据状态", "Status_");
            fdFinal.put("0", "草稿");
            fdFinal.put("1", "生效");
            search.current().setValue(fdFinal.getField(), "1");

            OptionField fdToOP = new OptionField(search, "转单状态", "ToOP_");
            fdToOP.put("", "请选择");
            fdToOP.put("0", "未生成");
            fdToOP.put("1", "已生成");
            fdToOP.put("2", "不需生成");
            search.current().setValue(fdToOP.getField(), "0");

            // 员工查询
            CodeNameField fdWorker = new CodeNameField(search, "员工名称", "WorkerCode_");
            fdWorker.setDialog("showWorker");
            fdWorker.setPlaceholder("请点击选择获取员工");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The form's current row goes directly to searchWPDetail. batchUpdateOriUP later
            // re-runs the same service using the search data stored under the export key.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.searchWPDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 指定字段输出
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DateField col0 = new DateField(grid, "计件日期", "TBDate_");
            // The document number link also passes It_, so it points at the specific line. The
            // order link passes OrdIt_ in the same way.
            TBLinkField col1 = new TBLinkField(grid, "计件单号", "TBNo_", "It_");
            StringField col11 = new StringField(grid, "商品编号", "PartCode_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "制程", "ProcName_", 4);
            StringField col4 = new StringField(grid, "工序", "StepName_", 5);

            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "报废", "SrcapNum_", 4);
            DoubleField col7 = new DoubleField(grid, "工价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
            TBLinkField col9 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            // ToOP_ is shown by index: 0 not transferred, 1 transferred, 2 no transfer needed.
            // This matches the 0/1/2 options of the search field.
            RadioField col10 = new RadioField(grid, "转单", "ToOP_", 3).add("未转", "已转", "不需转");

            // Phones get a fixed six-line layout. Other clients load a saved column layout
            // instead.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col0, col10).setTable(true);
            } else {
                // The product code column is passed as a custom item. The layout is stored under
                // "FrmNewWorkPiece.wpDetail", the same owner key setCustomGrid edits. The last
                // argument tells the manager whether the grid has any rows.
                List<AbstractField> customItems = new ArrayList<>();
                customItems.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmNewWorkPiece.wpDetail", customItems, grid.dataSet().size() > 0);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("表格自定义").setSite("FrmNewWorkPiece.setCustomGrid");
            // The wage update link carries the same service id and export key as the export link,
            // so batchUpdateOriUP can rebuild this exact result set from the stored search.
            section2.addUrl().setName("更新工价").setSite("FrmNewWorkPiece.batchUpdateOriUP")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出计件明细").setSite("FrmNewWorkPiece.wpDetailExport");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // Shows and clears messages such as the result that batchUpdateOriUP writes to this
            // buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 计件明细表格自定义
     *
     * @return IPage
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("FrmNewWorkPiece", "员工计件录入(新)");
        page.addMenuPath("FrmNewWorkPiece.wpDetail", "计件明细");
        page.setOwnerPage("FrmNewWorkPiece.wpDetail");
        page.setAction("FrmNewWorkPiece.setCustomGrid");
        page.call();

        return page;
    }

    /**
     * 计件明细更新工价
     *
     * @return IPage
     */
    public IPage batchUpdateOriUP() {
        String exportKey = getRequest().getParameter("exportKey");

        // Two buffers are used: the wpDetail page buffer for the result message, and the user's
        // export-key buffer, whose "data" entry holds the JSON query data the search runs with.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.wpDetail");
             MemoryBuffer buffSearch = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            DataSet dataIn = new DataSet();
            dataIn.setJson(buffSearch.getString("data"));

            // Running the search again means the update covers the rows that match the stored
            // query now, which may differ from what the user last saw if documents changed in
            // between.
            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.searchWPDetail.callLocal(this, dataIn);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmNewWorkPiece.wpDetail");
            }
            DataSet dataOut = svr1.dataOut();

            // Only TBNo_ and It_ are sent, one row per matched line. If the search returns no
            // rows, an empty dataset is still passed to the update service.
            DataSet dataIn2 = new DataSet();
            while (dataOut.fetch()) {
                dataIn2.append();
                dataIn2.setValue("TBNo_", dataOut.getString("TBNo_"));
                dataIn2.setValue("It_", dataOut.getString("It_"));
            }

            // The update service's message replaces any earlier one. Success stores a fixed
            // completion text, and wpDetail shows either on the next load.
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.batchUpdateOriUP.callLocal(this, dataIn2);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "更新工价完成！");
            }
        }

        return new RedirectPage(this, "FrmNewWorkPiece.wpDetail");
    }

    /**
     * 增加单据：选择单据
     *
     * @return IPage
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        header.setPageTitle("选择订单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择生产订单，销售订单的商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.appendStep1")) {

            // Gives this buffer a longer expiry than the default, so the last search criteria
            // persist across visits.
            buff.setExpires(259200);

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.appendStep1");

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to 30 days before now and the end date to today. Both are
            // required and must match yyyy-MM-dd.
            search.current().setValue(fdDateFrom.getField(), new Datetime().inc(Datetime.DateType.Day, -30));

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // 搜索制程
            CodeNameField fdProcCode = new CodeNameField(search, "制程名称", "ProcCode_");
            // The process code field is paired with a separate name field, ProcName_, filled by
            // the process dialog.
            fdProcCode.setNameField("ProcName_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");

            new StringField(search, "订单单号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The query runs only when the request has a non-empty submit or pageno parameter. A
            // plain visit shows just the search form and any buffered message, with no grid.
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if (((submit != null) && !"".equals(submit) || (pageno != null) && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());

                // For the one corporation code compared here, the query also passes MKFinish_ = 0.
                // Other corporations send the form values unchanged.
                if ("164003".equals(getCorpNo())) {
                    headIn.setValue("MKFinish_", 0);
                }
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // The grid sits inside a form whose id the footer's next-step button submits by
                // script, posting the ticked checkBoxName values to appendHead.
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("append");
                acform.setAction("FrmNewWorkPiece.appendHead");
                footer.addButton("下一步", String.format("javascript:submitForm('%s')", acform.getId()));

                DataGrid grid = jspPage.createGrid(acform, dataOut);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");

                // Each checkbox value joins order number, line, product code and process code with
                // backticks. With an empty process code the value ends in a backtick, for example
                // "A`1`P`". Java's split drops the trailing empty part, leaving three parts.
                select.createText((record, html) -> {
                    // 订单号`订序`商品编号`制程代码
                    html.println("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" "
                                    + "value=\"%s`%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"),
                            record.getString("PartCode_"), record.getString("ProcCode_"));
                });

                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, "单据日期", "TBDate_");
                // 订单单号带链接
                TBLinkField col2 = new TBLinkField(grid, "订单", "TBNo_", "It_");

                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                DateField col5 = new DateField(grid, "生产交期", "OutDate_");

                DoubleField col6 = new DoubleField(grid, "订单数量", "Num_");
                DoubleField col7 = new DoubleField(grid, "生产数量", "MakeNum_");
                StringField col8 = new StringField(grid, "制程", "ProcName_", 4);

                // On phones the columns are regrouped into five lines, starting with sequence and
                // product description.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            }

            // Shows and clears messages that appendHead leaves when nothing was ticked or creation
            // failed.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 增加单据：新增单据
     *
     * @return IPage
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.appendStep1")) {
            String[] checkBoxes = getRequest().getParameterValues("checkBoxName");
            // A missing parameter means nothing was checked. The message goes to the appendStep1
            // buffer and the user is sent back there.
            if (checkBoxes == null) {
                buff.setValue("msg", "请选择需要登记的商品");
                return new RedirectPage(this, "FrmNewWorkPiece.appendStep1");
            }

            DataSet dataIn = new DataSet();
            for (String checkBox : checkBoxes) {
                dataIn.append();

                // Splits each checkbox value on backticks into order number, order line and
                // product code. Index access assumes at least three parts, which the checkbox
                // format in appendStep1 always provides.
                String[] values = checkBox.split("`");
                String ordNo = values[0];
                dataIn.setValue("OrdNo_", ordNo);
                String it = values[1];
                dataIn.setValue("OrdIt_", it);
                String partCode = values[2];
                dataIn.setValue("PartCode_", partCode);
                // ProcCode_ is set only when a fourth part survives the split. For "A`1`P`" the
                // array has length 3, so the line is created without a process code.
                if (values.length > 3)
                    dataIn.setValue("ProcCode_", values[3]);
            }

            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmNewWorkPiece.appendStep1");
            }

            // The new number is read from the head of the service result and passed as tbNo, the
            // parameter modify reads through its buffer.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmNewWorkPiece.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 修改计件单
     *
     * @return IPage
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("员工每日生产计件管理");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {

            // The document number comes through this page's buffer. An empty value stops the page
            // with a cache error message, because every later call needs it.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到单号，请重试！");
                return jspPage;
            }

            // 设计单据生效的导出报工单的部门选择面板代码
            jspPage.appendContent(html -> {
                html.println("<div id='appendToOP' style='display: none;'>");
                html.println("<div>");
                html.println("报工日期：<input id='TBDate' name='TBDate' readonly='readonly' placeholder='请选择报工日期'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('TBDate')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div>");
                html.println("报工部门：<input id='DeptCode' type='hidden' name='DeptCode' />");
                html.println("<input id='DeptName' name='DeptName' readonly='readonly' placeholder='请选择报工部门'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('DeptCode,DeptName')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 0'>");
                html.println("转至部门：<input id='TakeDept' type='hidden' name='TakeDept' />");
                html.println("<input id='TakeName' name='TakeName' readonly='readonly' placeholder='请选择转至部门'");
                html.print("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('TakeDept,TakeName')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("类　　别：<select id='WorkType' name='WorkType' style='width:13em'>");
                html.println("<option value='0'>初始登记</option>");
                html.println("<option value='1' selected='selected'>制程移转</option>");
                html.println("<option value='2'>最终制程</option>");
                html.println("</select>");
                html.println("</div>");

                html.println("<div>");
                html.println("仓　　别：<input id='WHCode' name='WHCode' readonly='readonly' placeholder='请选择仓别'");
                html.print("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showWHCodeDialog('WHCode')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToOP()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 读取单据数据
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表头搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "计件单号", "TBNo_").setReadonly(true);
            DateField fdDateFrom = new DateField(search, "计件日期", "TBDate_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");

            OptionField fdShift = new OptionField(search, "班次", "Shift_");
            fdShift.put("0", "白班");
            fdShift.put("1", "夜班");

            new StringField(search, "备注", "Remark_");
            new DoubleField(search, "总金额", "Amount_").setReadonly(true);
            new DoubleField(search, "总工时", "THour_").setReadonly(true);
            new StringField(search, "更新人员", "UpdateName_").setReadonly(true);
            new StringField(search, "制单人员", "AppName_").setReadonly(true);

            // Save is a plain button that posts through the saveTran script to saveData. The other
            // three buttons submit status codes 1 (effective), -1 (void) and 0 (revoke) as their
            // data.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmNewWorkPiece.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // readAll returns the button that submitted the form, or null when none did. The
            // status logic below runs only for a status button.
            ButtonField submit = search.readAll();

            // 修改单据状态的逻辑
            if (submit != null) {
                // The pressed button's data is parsed as the new status and sent with the document
                // number to SvrNewWorkPiece.updateStatus. The result message includes the button's
                // label.
                int updateStatus = Integer.valueOf(submit.getData());
                LocalService svr2 = new LocalService(this, "SvrNewWorkPiece.updateStatus");

                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format("员工计件%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("员工计件%s成功！", submit.getName()));
                }
            }

            // 刷新显示标题与表身的数据
            svr = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            dataOut = svr.dataOut();

            search.setRecord(dataOut.head());

            // Every rule below keys on this status: 0 editable, 1 effective, -1 void.
            int status = dataOut.head().getInt("Status_");
            // 操作按钮
            if (status == 0)
                footer.addButton("增加", "FrmNewWorkPiece.selectProduct");

            // Generating report orders needs an effective document and the EnableWorkPieceToOP
            // option switched on. Only then are the row checkboxes, the check-all target and the
            // generate button added.
            if (status == 1 && EnableWorkPieceToOP.isOn(this)) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("生成报工单", "javascript:appendToOP();");
            }

            jspPage.addScriptFile("js/make/mk/FrmNewWorkPiece.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode(html -> {
                // The page script gets the status and the auto-save interval from TranAutoSave.
                html.println("page_main('%s');", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 keeps save, effective and void and drops revoke. Any other status drops the
            // first three. Status -1 also drops revoke, so a void document has no buttons and an
            // effective one keeps only revoke.
            if (status == 0) {
                header.setPageTitle("修改员工计件");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看员工计件");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);

                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The line form posts to deleteBody. Its hidden deptCode, takeDept, workType, whCode
            // and tbDate inputs carry the names appendToOP reads from the request.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmNewWorkPiece.deleteBody");
            acform.addHidden("deptCode", "");
            acform.addHidden("takeDept", "");
            acform.addHidden("workType", "");
            acform.addHidden("whCode", "");
            acform.addHidden("tbDate", "");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps every line of an ordinary document on one page, so totals
            // and checkbox selection cover the whole document.
            grid.getPages().setPageSize(10000);

            StringField select = null;
            // Checkboxes exist only on effective documents. Each carries the line's It_ as
            // checkBoxName, the parameter appendToOP reads.
            if (status == 1) {
                select = new StringField(grid, "选择", "checkbox", 2);
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\""
                            + " value=\"%s\"/>", record.getString("It_"));
                }).setAlign("center");
            }

            // 表身操作栏
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");

            new StringField(grid, "商品编号", "PartCode_", 0);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");

            StringField col2 = new StringField(grid, "制程代码", "ProcCode_", 0);
            // Process, step, packing, quantity, scrap, times, wage, yield and remark are editable
            // only in draft. Any other status makes them read-only.
            col2.setReadonly(status != 0);
            StringField col3 = new StringField(grid, "制程", "ProcName_", 5);
            col3.setReadonly(status != 0);

            StringField col4 = new StringField(grid, "工序代码", "StepCode_", 0);
            col4.setReadonly(status != 0);
            StringField col5 = new StringField(grid, "工序", "StepName_", 5);
            col5.setReadonly(status != 0);

            // Clicking either the process or the step name opens the picker with the four field
            // names, so it can fill code and name for both process and step.
            col3.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')", col2.getField(),
                    col3.getField(), col4.getField(), col5.getField()));
            col5.setOnclick(String.format("selectProcStep(this, '%s', '%s', '%s', '%s')", col2.getField(),
                    col3.getField(), col4.getField(), col5.getField()));

            new DoubleField(grid, "包装", "Rate1_", 4).setReadonly(status != 0);

            DoubleField col6 = new DoubleField(grid, "数量", "Num_", 4);
            col6.setReadonly(status != 0);
            // Quantity, scrap, times, wage and yield call onTotal when edited, so the page script
            // can refresh amounts and totals before saving.
            col6.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col7 = new DoubleField(grid, "报废", "SrcapNum_", 4);
            col7.setReadonly(status != 0);
            col7.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col8 = new DoubleField(grid, "次数", "StepTimes_", 3);
            col8.setReadonly(status != 0);
            col8.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col9 = new DoubleField(grid, "工价", "OriUP_", 4);
            col9.setReadonly(status != 0);
            col9.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col10 = new DoubleField(grid, "成品率", "FinishPartRate_", 4);
            col10.setReadonly(status != 0);
            col10.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col11 = new DoubleField(grid, "金额", "OriAmount_", 3);
            StringField col12 = new StringField(grid, "订单号", "OrdNo_", 6);
            StringField col13 = new StringField(grid, "订序", "OrdIt_", 3);

            RadioField col15 = new RadioField(grid, "转单", "ToOP_", 3).add("未转", "已转", "不需转");

            OperaField fdDelete = null;
            // Delete links exist only in draft. Each calls deleteAlter with deleteBody and the
            // line's It_.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3).setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmNewWorkPiece.deleteBody',%s)", record.getInt("It_")));
                });
            }

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注").setName("备注").setShortName("");
            // The remark link toggles the element id built from the row's record number, "tr" +
            // recNo + "_1", which is the remark line added below.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            // 备注隐藏栏位
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col14 = new StringField(line1, "备注", "Remark_", 12);
            col14.setReadonly(status != 0);
            // 备注栏跨越其余各列
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Sums quantity, scrap and amount over every line. The amount total goes through
            // Utils.roundTo with -2 before display, while quantity and scrap are shown unrounded.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "SrcapNum_", "OriAmount_");
            sum.run();

            // On phones the fields are paired into seven lines. fdDelete is null unless the
            // document is a draft.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            } else {
                // 表身表格自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Other clients load the column layout saved under "FrmNewWorkPiece.modify", the
                // owner key setModifyCustomGrid edits. No extra custom items are passed.
                gcm.loadFromMongo("FrmNewWorkPiece.modify", null,
                        grid.dataSet().size() > 0);
                // 有备注时默认显示，没有备注时默认隐藏
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            // The ids totalNum, totalSrcapNum and totalAmount give the page script stable targets
            // when it refreshes totals after edits.
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_")).setId("totalNum");
            new StrongItem(section2).setName("报废").setValue(sum.getDouble("SrcapNum_")).setId("totalSrcapNum");
            new StrongItem(section2).setName("金额").setValue(Utils.roundTo(sum.getDouble("OriAmount_"), -2)).setId("totalAmount");

            UISheetUrl section = new UISheetUrl(toolbar);
            // 员工列表
            UrlRecord url1 = section.addUrl();
            // The worker list link passes tbNo, although hrList reads it through the same modify
            // buffer key.
            url1.setSite("FrmNewWorkPiece.hrList").setName("员工列表").putParam("tbNo", tbNo);

            // Wage update and column customisation are offered only for drafts.
            if (status == 0) {
                // 更新工价
                UrlRecord url2 = section.addUrl();
                url2.setSite("FrmNewWorkPiece.updateOriUP").setName("更新工价").putParam("tbNo", tbNo);
                // 表格自定义
                section.addUrl().setName("表格自定义").setSite("FrmNewWorkPiece.setModifyCustomGrid");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Drafts are written to the WP cart with their line count. Any other status removes
            // the document from the cart, so only editable documents stay there.
            if (status == 0) {
                shop.write(TBType.WP, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.WP, tbNo);
            }

            // Shows and clears messages left by appendToOP, updateOriUP, appendHR and other
            // handlers that redirect here.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 计件自定义字段设置
     *
     * @return IPage
     */
    public IPage setModifyCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("FrmNewWorkPiece", "员工计件录入(新)");
        page.addMenuPath("FrmNewWorkPiece.modify", "修改");
        page.setOwnerPage("FrmNewWorkPiece.modify");
        page.setAction("FrmNewWorkPiece.setModifyCustomGrid");
        page.call();
        return page;
    }

    /**
     * Creates a report order from the ticked lines of an effective document and then asks
     * TAppODToTB.update_status to make it effective. Every outcome redirects to modify with a
     * message in its buffer.
     */
    public IPage appendToOP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {
            // 必输：勾选商品、报工部门、报工日期
            // 仓别为空时取本地默认出仓仓库
            String tbNo = buff.getString("tbNo");
            String deptCode = getRequest().getParameter("deptCode");
            String takeDept = getRequest().getParameter("takeDept");
            String workType = getRequest().getParameter("workType");
            String whCode = getRequest().getParameter("whCode");
            String tbDate = getRequest().getParameter("tbDate");

            String[] items = getRequest().getParameterValues("checkBoxName");

            // Checks run in order: lines ticked, report department set, report date set, transfer
            // department set unless workType is "2", and report and transfer departments
            // different. The first failure stops the request.
            if (items == null) {
                buff.setValue("msg", "请先勾选需要生成报工单的商品！");
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            if (deptCode == null || "".equals(deptCode)) {
                buff.setValue("msg", "报工部门不允许为空！");
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            if (tbDate == null || "".equals(tbDate)) {
                buff.setValue("msg", "报工日期不允许为空！");
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // Only the final-process type "2" may omit the transfer department. Any other or
            // missing workType requires it.
            if (!"2".equals(workType) && (takeDept == null || "".equals(takeDept))) {
                buff.setValue("msg", "非最终制程，转出部门不允许为空！");
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // deptCode is known to be non-empty here, so equals is safe even when takeDept is
            // null, which simply counts as different. Report "D1" with transfer "D1" is rejected.
            if (deptCode.equals(takeDept)) {
                buff.setValue("msg", "报工部门与转出部门不允许相同");
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // With no warehouse given, the user's LocalDefaultWHOut value is used. If that is
            // blank, the corporation's DefaultCWCode is used instead.
            if (whCode == null || "".equals(whCode)) {
                // 默认取用户配置值
                String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                // 若用户配置为空白，则取企业默认WHCode
                whCode = "".equals(localWHCode) ? DefaultCWCode.getString(this) : localWHCode;
            }

            // The head carries the departments, work type, warehouse, date and source document
            // number. Each ticked It_ becomes one detail row.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", deptCode).setValue("TakeDept_", takeDept)
                    .setValue("WorkType_", workType).setValue("WHCode_", whCode)
                    .setValue("TBDate_", tbDate).setValue("TBNo_", tbNo);

            for (String it : items) {
                dataIn.append();
                dataIn.setValue("It_", it);
            }

            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.appendToOP.callLocal(this, dataIn);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }
            // The new report order number is wrapped in a link that opens in a new tab, and that
            // link is embedded in the success or failure message.
            String opNo = svr1.dataOut().head().getString("TBNo_");
            String url = String.format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                    opNo, opNo);

            // 登记返回单号之后，转单成功单据进行生效过账
            ServiceSign svr2 = ManufactureServices.TAppODToTB.update_status.callLocal(this,
                    DataRow.of("TBNo_", opNo, "Status_", 1));
            if (svr2.isFail()) {
                buff.setValue("msg", String.format("报工单 %s 生效失败，失败原因：%s", url, svr2.message()));
            } else {
                buff.setValue("msg", String.format("已成功生成报工单，报工单号：%s", url));
            }

            return new RedirectPage(this, "FrmNewWorkPiece.modify");
        }
    }

    /**
     * 员工列表
     *
     * @return IPage
     */
    public IPage hrList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        header.addLeftMenu("FrmNewWorkPiece.modify", "修改");
        header.setPageTitle("员工列表");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("计件员工维护");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {

            // Reads the document number through the modify buffer key, so this page always shows
            // the document that modify works on.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到单号，请重试！");
                return jspPage;
            }

            // 读取表身数据
            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.downloadHR.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataRow headOut = svr.dataOut().head();

            int status = headOut.getInt("Status_");

            jspPage.addScriptFile("js/make/mk/FrmNewWorkPiece_HR.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // For any status other than draft, the page script strips form images and buttons, so
            // nothing can be edited or saved.
            jspPage.addScriptCode(html -> {
                html.println("page_main('%s');", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != 0) {
                    html.println("$(\"form img\").remove();");
                    html.println("$(\"button\").remove();");
                }
            });

            // Adding workers is offered only for drafts.
            if (status == 0)
                footer.addButton("增加", "FrmNewWorkPiece.selectHR");

            // 表头搜索栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");

            jspPage.setSearchWaitingId(search.getId());
            // The header record is bound before the fields are created, and every header field is
            // read-only, so this form only displays the document.
            search.setRecord(headOut);

            new StringField(search, "计件单号", "TBNo_").setReadonly(true);
            DateField fdDateFrom = new DateField(search, "计件日期", "TBDate_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}").setReadonly(true);

            OptionField fdShift = new OptionField(search, "班次", "Shift_");
            fdShift.put("0", "白班");
            fdShift.put("1", "夜班");
            fdShift.setReadonly(true);

            new StringField(search, "备注", "Remark_").setReadonly(true);
            new DoubleField(search, "总金额", "Amount_").setReadonly(true);
            new DoubleField(search, "总工时", "THour_").setReadonly(true);
            new StringField(search, "更新人员", "UpdateName_").setReadonly(true);
            new StringField(search, "制单人员", "AppName_").setReadonly(true);

            // Save is a plain button that posts through saveTran to saveHR. No status buttons are
            // created on this page.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmNewWorkPiece.saveHR',this)");

            ButtonField submit = search.readAll();

            // 修改单据状态
            if (submit != null) {
                // When a submitted button is returned, its data is parsed as a status and sent to
                // updateStatus. The request then redirects to modify instead of rendering this
                // page.
                int updateStatus = Integer.valueOf(submit.getData());
                LocalService svr2 = new LocalService(this, "SvrNewWorkPiece.updateStatus");

                svr2.dataIn().head().setValue("Status_", updateStatus);
                svr2.dataIn().head().setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format("员工计件%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("员工计件%s成功！", submit.getName()));
                }
                return new RedirectPage(this, "FrmNewWorkPiece.modify");
            }

            // 显示表身数据
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            // The grid form targets deleteBodyHR, the handler that removes worker rows.
            acform.setAction("FrmNewWorkPiece.deleteBodyHR");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            // 表身操作栏
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");

            StringField col1 = new StringField(grid, "员工代码", "HCode_", 0);
            col1.setReadonly(status != 0);
            // The name column reads WorkderName_. Clicking it opens selectWorker with the HCode_
            // field name so the chosen code is written back into that column.
            StringField col2 = new StringField(grid, "员工姓名", "WorkderName_", 4);
            col2.setReadonly(status != 0);
            col2.setOnclick(String.format("selectWorker(this, '%s')", col1.getField()));

            DoubleField col3 = new DoubleField(grid, "系数", "Coefficient_", 4);
            col3.setReadonly(status != 0);
            // Coefficient and hours call onTotal when edited, so the page script can recompute
            // coefficient times hours and wage.
            col3.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col4 = new DoubleField(grid, "工时", "WorkHour_", 4);
            col4.setReadonly(status != 0);
            col4.getEditor().setOnUpdate("onTotal(this)");

            DoubleField col6 = new DoubleField(grid, "系数*工时", "CoeffHour_", 4);
            DoubleField col5 = new DoubleField(grid, "工资", "Wage_", 4);

            OperaField fdDelete = null;
            // Delete links exist only in draft. Each calls deleteBody with deleteBodyHR and the
            // row's It_.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3).setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteBody('FrmNewWorkPiece.deleteBodyHR',%s)", record.getInt("It_")));
                });
            }

            // On phones the columns are paired into three lines. fdDelete is null unless the
            // document is a draft.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
            }

            // Shows and clears messages such as the one appendHR leaves after adding workers.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 计件员工列表：选择员工
     *
     * @return IPage
     */
    public IPage selectHR() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        header.addLeftMenu("FrmNewWorkPiece.modify", "修改");
        header.addLeftMenu("FrmNewWorkPiece.hrList", "员工列表");
        header.setPageTitle("选择员工");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp secion1 = new UISheetHelp(toolbar);
        secion1.addLine("选择员工信息");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("员工管理").setSite("FrmStaffMan");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.selectHR")) {

            // Uses the same longer expiry as the other picker buffers, so search criteria persist.
            buff.setExpires(259200);

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.selectHR");

            StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            CodeNameField fdDept = new CodeNameField(search, "所属部门", "DeptCode_");
            fdDept.setReadonly(true);
            fdDept.setPlaceholder("请点击选择获取部门");
            fdDept.setDialog("showDepartmentDialog");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // WorkStatus_ = 1 is set first and the form values are copied in after, so the staff
            // search gets both.
            DataRow headIn = new DataRow().setValue("WorkStatus_", 1);
            headIn.copyValues(search.current());
            ServiceSign svr = HrServices.SvrStaffMan.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 指定字段输出
            UIForm acform = new UIForm(jspPage.getContent());
            // The footer button submits this form by id, posting each ticked staff Code_ as
            // checkBoxName to appendHR.
            acform.setId("append");
            acform.setAction("FrmNewWorkPiece.appendHR");
            footer.addButton("添加", String.format("javascript:submitForm('%s')", acform.getId()));

            // 指定字段输出
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");

            select.createText((record, html) -> {
                html.println("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" "
                        + "value=\"%s\"/>", record.getString("Code_"));
            });

            ItField it = new ItField(grid);
            StringField col6 = new StringField(grid, "员工代码", "Code_", 4);
            StringField col1 = new StringField(grid, "姓名", "Name_", 4);

            StringField col2 = new StringField(grid, "职位", "Position_", 6);
            StringField col3 = new StringField(grid, "部门", "DeptName_", 6);
            StringField col4 = new StringField(grid, "手机", "Mobile_", 6);
            DoubleField col5 = new DoubleField(grid, "系数", "Coefficient_", 4);

            // On phones the checkbox shares the first line with sequence and name, so the
            // selection can be made in the compact layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // Shows and clears messages appendHR leaves when nothing was ticked or adding failed.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 员工列表：添加员工
     *
     * @return IPage
     */
    public IPage appendHR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.selectHR");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmNewWorkPiece.modify")) {
            String[] checkBoxes = getRequest().getParameterValues("checkBoxName");
            if (checkBoxes == null) {
                buff.setValue("msg", "请选择计件的员工");
                return new RedirectPage(this, "FrmNewWorkPiece.selectHR");
            }

            // The document number comes from the modify buffer, the document modify and hrList
            // display.
            String tbNo = buffModify.getString("tbNo");

            DataSet dataIn = new DataSet();
            for (String checkBox : checkBoxes) {
                dataIn.append();
                dataIn.setValue("HCode_", checkBox);
                // It_ is set from each row's position as it is appended, so three ticked staff are
                // sent as 1, 2 and 3. The document number goes in the head.
                dataIn.setValue("It_", dataIn.recNo());
            }
            dataIn.head().setValue("TBNo_", tbNo);

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.appendHR.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmNewWorkPiece.selectHR");
            }

            buffModify.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmNewWorkPiece.hrList");
        }
    }

    /**
     * 获得预设工价
     *
     * @return IPage
     */
    public IPage getOriUP() {
        String partCode = getRequest().getParameter("partCode");
        String stepCode = getRequest().getParameter("stepCode");
        double rate1 = Utils.strToDoubleDef(getRequest().getParameter("rate1"), 0);

        DataRow dataIn = new DataRow().setValue("StepCode_", stepCode).setValue("PartCode_", partCode)
                .setValue("Rate1_", rate1);

        // 按工序取出工价
        ServiceSign svr = ManufactureServices.SvrNewWorkPiece.getStepWage.callLocal(this, dataIn);
        double stepWage = 0;
        if (svr.isOk()) {
            stepWage = svr.dataOut().head().getDouble("StepWage_");
        }

        return new JsonPage(this).setData(stepWage);
    }

    /**
     * 更新工价
     *
     * @return IPage
     */
    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            String tbNo = getRequest().getParameter("tbNo");

            ServiceSign svr = ManufactureServices.SvrNewWorkPiece.updateOriUP.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "工价更新完成！");
            }

            return new RedirectPage(this, "FrmNewWorkPiece.modify");
        }
    }

    /**
     * 保存表身修改的数据
     *
     * @return IPage
     */
    public IPage saveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {
            // The target document comes from the modify buffer, not from the posted data.
            String tbNo = buff.getString("tbNo");

            // 读取最新单据
            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr1.dataOut();
            // Every head value in the posted data overwrites the reloaded head before the lines
            // are merged.
            dataOut.head().copyValues(dataSet.head());

            // 表身字段设置
            FieldDefs defs = new FieldDefs();
            // Only these nine fields are copied from posted lines. Any other field in a line keeps
            // the value from the reloaded document.
            for (String code : Arrays.asList("Num_", "OriUP_", "Remark_", "SrcapNum_", "FinishPartRate_",
                    "StepTimes_", "ProcCode_", "StepCode_", "Rate1_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Each posted line is matched by It_. One unknown It_ stops the save with a
                // not-found message, and nothing is submitted.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    return new JsonPage(this).setData(rm);
                }

                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is the merged quantity times the posted unit wage. Quantity 12 at 0.5
                // gives 6. Lines not in the posted data keep their stored amount.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataSet.getDouble("OriUP_"));
            }

            // 提交保存
            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
        }

        return new JsonPage(this).setData(rm);
    }

    /**
     * Saves worker-line edits posted as JSON. It reloads the worker list, copies HCode_, WorkHour_
     * and Coefficient_ into matching rows by It_, and submits through SvrNewWorkPiece.modifyHR.
     * The ResultMessage is written straight to the response, and null is returned in every case.
     */
    public String saveHR() throws IOException {
        ResultMessage rm = new ResultMessage();
        String tbNo = "";
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {
            // An empty document number in the modify buffer ends the request with an error before
            // any service is called.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 读取最新单据
        ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.downloadHR.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();

        // 表身字段设置：员工、工时与系数
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("HCode_", "WorkHour_", "Coefficient_")) {
            defs.add(code);
        }

        dataSet.first();
        while (dataSet.fetch()) {
            // As in saveData, an unknown It_ aborts the whole save and reports that sequence
            // number.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
        }

        // 提交保存
        DataSet dataIn = new DataSet().appendDataSet(dataOut);
        dataIn.head().setValue("TBNo_", tbNo);
        ServiceSign svr = ManufactureServices.SvrNewWorkPiece.modifyHR.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 选择订单的商品
     *
     * @return IPage
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmNewWorkPiece", "员工计件录入(新)");
        header.addLeftMenu("FrmNewWorkPiece.modify", "修改");
        header.setPageTitle("选择订单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");

        footer.addButton("添加", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                TBType.MK.name(), TBType.WP.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择生产订单，销售订单的商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.selectProduct")) {

            // Uses the same longer expiry as the other picker buffers, so search criteria persist.
            buff.setExpires(259200);

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmNewWorkPiece.selectProduct");

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to 30 days back and the end date to today, the same as
            // appendStep1.
            search.current().setValue(fdDateFrom.getField(), new Datetime().inc(Datetime.DateType.Day, -30));

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // 搜索制程
            CodeNameField fdProcCode = new CodeNameField(search, "制程名称", "ProcCode_");
            fdProcCode.setNameField("ProcName_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");

            new StringField(search, "订单单号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // As in appendStep1, results are fetched only after a search submit or a page change.
            if (((submit != null) && !"".equals(submit) || (pageno != null) && !"".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());

                // The same corporation-code check as appendStep1 adds MKFinish_ = 0 to the query.
                if ("164003".equals(getCorpNo())) {
                    headIn.setValue("MKFinish_", 0);
                }
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");

                // Same backtick format as appendStep1 (order, line, product, process), the format
                // appendBody splits.
                select.createText((record, html) -> {
                    // 订单号`订序`商品编号`制程代码
                    html.println("<input type=\"checkbox\" id=\"chkPartCode\" name=\"chkPartCode\" "
                                    + "value=\"%s`%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"),
                            record.getString("PartCode_"), record.getString("ProcCode_"));
                });

                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, "单据日期", "TBDate_");
                // 订单单号带链接
                TBLinkField col2 = new TBLinkField(grid, "订单", "TBNo_", "It_");

                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                DateField col5 = new DateField(grid, "生产交期", "OutDate_");

                DoubleField col6 = new DoubleField(grid, "订单数量", "Num_");
                DoubleField col7 = new DoubleField(grid, "生产数量", "MakeNum_");
                StringField col8 = new StringField(grid, "制程", "ProcName_", 4);

                // The phone layout mirrors appendStep1.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            }

            // Shows and clears any message buffered for this page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 追加表身
     */
    public IPage appendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            // 读取计件单
            String tbNo = buff.getString("tbNo");

            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            DataSet dsWP = svr1.dataOut();

            String[] products = getRequest().getParameterValues("products");
            // A missing products parameter ends the request with a message after the document has
            // been loaded and before anything is changed.
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            // Each item splits into order number, order line and product code, with an optional
            // fourth part for the process code. An empty trailing process code is dropped by
            // split, so ProcCode_ is then left unset.
            for (String item : products) {
                String ordNo = item.split("`")[0];
                String ordit = item.split("`")[1];
                String partCode = item.split("`")[2];

                dsWP.append();
                // It_ is the new row's record number after append. If append places it at the end,
                // a four-line document gives the new row It_ 5.
                dsWP.setValue("It_", dsWP.recNo());
                dsWP.setValue("OrdNo_", ordNo);
                dsWP.setValue("OrdIt_", ordit);
                dsWP.setValue("PartCode_", partCode);
                if (item.split("`").length > 3) {
                    String procCode = item.split("`")[3];
                    dsWP.setValue("ProcCode_", procCode);
                }
                // New lines start with 1 for step times and yield rate.
                dsWP.setValue("StepTimes_", 1);
                dsWP.setValue("FinishPartRate_", 1);
            }

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modify.callLocal(this, dsWP);
            if (svr2.isFail()) {
                map.put("msg", svr2.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            // 显示购物车件数
            Application.getBean(this, ShoppingImpl.class).write(TBType.WP, tbNo, dsWP.size());

            map.put("msg", "添加成功！");
            map.put("num", dsWP.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
        return null;
    }

    /**
     * 删除表身
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmNewWorkPiece.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 读取最新的单据
            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsWP = svr1.dataOut();

            String[] its = getRequest().getParameterValues("it");
            // 如果its为空，则跳过直接保存
            if (its != null) {
                for (String it : its) {
                    if (dsWP.locate("It_", it)) {
                        dsWP.delete();
                    }
                }
            }

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modify.callLocal(this, dsWP);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * 删除员工：删除员工列表表身
     *
     * @return IPage
     * @throws IOException IO异常
     */
    public IPage deleteBodyHR() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmNewWorkPiece.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 读取最新的单据
            ServiceSign svr1 = ManufactureServices.SvrNewWorkPiece.downloadHR.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsWP = svr1.dataOut();

            String[] its = getRequest().getParameterValues("it");
            // 如果its为空，则跳过直接保存
            if (its != null) {
                for (String it : its) {
                    if (dsWP.locate("It_", it)) {
                        dsWP.delete();
                    }
                }
            }

            ServiceSign svr2 = ManufactureServices.SvrNewWorkPiece.modifyHR.callLocal(this, dsWP);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * 导出计件明细
     *
     * @return IPage
     */
    public IPage wpDetailExport() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmNewWorkPiece.wpDetail",
                "FrmNewWorkPiece.wpDetailExport");
    }

    /**
     * Routes a function id to the handler through the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
