/*
 * Builds the employee piece-work statistics pages: a per-worker summary, a per-day breakdown for
 * one worker, the individual piece-work lines, a summary by order and a per-order breakdown, each
 * with an Excel export entry. Each page keeps its query conditions in a user-scoped MemoryBuffer
 * named after its form id and calls one SvrCountPiece service locally. It then renders the rows
 * either as a phone layout or as a desktop grid, with quantity and amount totals in the toolbar.
 * Drill-down runs through row links that pass WorkerCode_, WorkDate_, tbNo and it to the next
 * page. Child pages take their date range from the parent form's buffer and fall back to today
 * when it is empty. The CorpConfig.workPieceFnlDate switch and the plugin hooks change which dates
 * are queried and which columns appear.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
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
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring creates a new instance of this prototype-scoped component each time one is requested, so
 * the form holds no state between those instances; opening it needs the make.plan.manage
 * permission.
 */
@LastModified(name = "陈晨", date = "2023-09-23")
@Webform(
        module = "TMake",
        name = "员工计件统计",
        group = MenuGroupEnum.选购菜单
)
@Permission("make.plan.manage")
@Component
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class FrmCountPiece extends CustomForm {

    /**
     * Extension points that PluginsFactory finds for this form. Every plugin must add help lines,
     * while the two grid hooks are optional and do nothing by default. execute calls the help hook
     * for each plugin, then only the phone hook or only the desktop hook, depending on the client.
     */
    public interface FrmCountPiece_excuteImpl extends PluginsImpl {

        void execute_attachHelp(UISheetHelp helpSide);

        default void execute_attachGrid(DataGrid grid) {
        }

        default void execute_attachGrid_phone(VuiChunk chunk, SsrBlockStyleDefault blockStyle) {
        }
    }

    /**
     * Main summary page. It builds the search form backed by the "FrmCountPiece" buffer, queries
     * SvrCountPiece.search, then lays out rows, totals and links. detailByHCode reads DateFrom_
     * and DateTo_ from this same buffer, so renaming those fields here breaks the date carry-over
     * to the daily page.
     */
    @Override
    public IPage execute() throws Exception {
        // 页面初始化
        //
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("员工计件统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine("点击内容链接查看计件明细。");

        // The plugin list is fetched once and reused for both the help hook and the grid hook
        // further down.
        List<FrmCountPiece_excuteImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmCountPiece_excuteImpl.class);
        pluginsList.forEach(plugin -> plugin.execute_attachHelp(helpSide));

        // 建立查询条件
        //
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both ends of the range start at today in the form's initial row, so a search with no
            // dates supplied covers a single day.
            dataIn.setValue("DateFrom_", new FastDate()).setValue("DateTo_", new FastDate());
            search.action("FrmCountPiece").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the department and process filters use the 默认隐藏 display mode; the desktop
            // branch switches them to 选择显示.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phone and desktop get different template ids, and the desktop one carries the _pc
            // suffix.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("员工名称", "WorkerCode_", "showWorker").placeholder("请点击选择获取员工")));
            search.addBlock(formStyle.getDateRange("日期范围", "DateFrom_", "DateTo_")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.addBlock(formStyle.getCodeName("所属部门", "DeptCode_", "showDepartmentDialog")
                    .placeholder("请点击选择获取部门")).display(display);
            search.addBlock(formStyle.getCodeName("制程查询", "ProcCode_", "showBOMProcessDialogDialog")
                    .placeholder("点击选择获取制程")).display(display);
            // Configuration is loaded before readAll so that the request values read with the
            // "submit" key are applied to a fully configured form.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search values are copied into a separate row, so adding the FnlDate flag does
            // not change the form's own data row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // When the corporation is configured to count piece work by FnlDate, the service is
            // told so through this flag; detailByHCode and detail check the same setting.
            if (CorpConfig.workPieceFnlDate(this)) {
                headIn.setValue("FnlDate", true);
            }

            // 查询计件表
            ServiceSign svr = ManufactureServices.SvrCountPiece.search.callLocal(this, headIn);
            // On a failed query the page returns early with only the error message: no grid,
            // totals or export link is built. The try-with-resources still closes the buffer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone clients get a block layout. The three block rows show the sequence number,
            // name and link; then department and quantity; then amount and, for one corporation,
            // hours.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                block2.slot0(blockStyle.getIt());
                block2.slot1(blockStyle.getRowString2("姓名", "WorkerName_").hideTitle(true));
                // The link reads HCode_ from dataOut's current row at the moment the URL is
                // produced, and sends it as WorkerCode_ to the per-day page.
                block2.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCountPiece.detailByHCode");
                    url.putParam("WorkerCode_", dataOut.getString("HCode_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("部门", "DeptName_"));
                block11.slot1(blockStyle.getRowNumber("数量", "Num_"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowNumber("金额", "Amount_"));
                // The work-hour field is added only when the corporation number equals the literal
                // 194005; the same check repeats on every page in this form.
                if ("194005".equals(getCorpNo())) {
                    block21.slot1(blockStyle.getRowNumber("工时", "WorkHour_"));
                }
                pluginsList.forEach(plugins -> plugins.execute_attachGrid_phone(chunk, blockStyle));
            } else {
                // 创建表体
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                StringField workerName = new StringField(grid, "姓名", "WorkerName_", 4);
                workerName.setShortName("");
                new StringField(grid, "部门", "DeptName_", 4);
                new DoubleField(grid, "数量", "Num_", 4);
                if ("194005".equals(getCorpNo())) {
                    new DoubleField(grid, "工时", "WorkHour_", 4);
                }
                new DoubleField(grid, "金额", "Amount_", 4);

                // 插件
                pluginsList.forEach(plugin -> plugin.execute_attachGrid(grid));

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row links to detailByHCode, passing the row's HCode_ as WorkerCode_.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmCountPiece.detailByHCode");
                    url.putParam("WorkerCode_", record.getString("HCode_"));
                });
            }

            // Only Num_ and Amount_ are totalled; WorkHour_ is never summed. For example, rows
            // with Num_ 10 and 5 and Amount_ 20 and 7.5 give totals of 15 and 27.5.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_");
            sum.run();

            // 表外工具条
            // 合计计件数 合计计件金额
            UISheetLine section2 = new UISheetLine(toolbar);
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("总金额").setValue(sum.getDouble("Amount_"));
            // 按订单统计
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // The by-order view is reached only from this toolbar link, and it keeps its own
            // search conditions in a separate buffer.
            section3.addUrl().setName("按订单统计").setSite("FrmCountPiece.countByOrder");

            // Excel导出
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key returned by this search call, so the
            // export refers to the query just shown.
            section4.addUrl().setName("导出到Excel").setSite("FrmCountPiece.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A non-empty "msg" in the buffer is shown once and then cleared, so it does not
            // appear again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // 返回页面
        return jspPage;
    }

    /**
     * Queues the Excel export for the summary page, identified by the form id and the export entry
     * id.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCountPiece", "FrmCountPiece.export");
    }

    /**
     * Per-day breakdown for one worker. It calls the same search service as execute, with
     * WorkDate_ set to true and the date range taken from the main page's buffer.
     */
    public IPage detailByHCode() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", "员工计件统计");
        header.setPageTitle("员工计件统计[按日统计]");
        jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 表外工具条
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("员工计件统计按日统计");

        String dateFrom = null;
        String dateTo = null;
        // 取默认的查询日期
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece")) {
            // The dates are read from the "FrmCountPiece" buffer, so this page reuses whatever
            // range was last searched on the summary page; that buffer is closed before the second
            // one is opened.
            dateFrom = jspPage.getValue(buff, "DateFrom_");
            dateTo = jspPage.getValue(buff, "DateTo_");
            // 未设置时默认为当前日期
            if ("".equals(dateFrom)) {
                // An empty value falls back to today's date, so without a prior search the page
                // covers just the current day.
                dateFrom = new Datetime().getDate();
            }
            if ("".equals(dateTo)) {
                dateTo = new Datetime().getDate();
            }
        }
        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece.detailByHCode")) {
            // WorkerCode_ is read through this page's own buffer; it is the parameter set by the
            // summary page's row link.
            String workerCode = jspPage.getValue(buff, "WorkerCode_");
            DataRow headIn = new DataRow();
            headIn.setValue("WorkerCode_", workerCode);
            headIn.setValue("DateFrom_", dateFrom);
            headIn.setValue("DateTo_", dateTo);
            // This flag distinguishes the daily query from the summary query in execute, which
            // sends no WorkDate_ value.
            headIn.setValue("WorkDate_", true);

            // 按日查询计件汇总
            ServiceSign svr = ManufactureServices.SvrCountPiece.search.callLocal(this, headIn);
            // On failure only the message is shown, and nothing below is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 创建数据表格 dataOut
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1;
            // The date column shows FnlDate or WorkDate_ depending on the same corporation setting
            // that execute passes to the service.
            if (CorpConfig.workPieceFnlDate(this)) {
                col1 = new DateField(grid, "日期", "FnlDate");
            } else {
                col1 = new DateField(grid, "日期", "WorkDate_");
            }

            col1.setAlign("center");
            StringField col2 = new StringField(grid, "姓名", "WorkerName_", 4);
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col4 = null;
            if ("194005".equals(getCorpNo())) {
                col4 = new DoubleField(grid, "工时", "WorkHour_", 4);
            }
            DoubleField col5 = new DoubleField(grid, "金额", "Amount_", 4);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // 设置链接内容
            opera.createUrl((record, url) -> {
                // The date passed on follows the same setting as the date column, so the detail
                // page queries the date the user clicked. For example, with the setting on,
                // FnlDate is sent under the key WorkDate_.
                url.setSite("FrmCountPiece.detail");
                // 在这里设置动态的参数
                if (CorpConfig.workPieceFnlDate(this)) {
                    // 按审核日期查询，则用审核日期查询计件单身
                    url.putParam("WorkDate_", record.getString("FnlDate"));
                } else {
                    url.putParam("WorkDate_", record.getString("WorkDate_"));
                }
                // HCode_ is passed as WorkerCode_, matching the key that detail reads.
                url.putParam("WorkerCode_", record.getString("HCode_"));
            });

            // The phone layout regroups the columns into three lines. col4 exists only for the
            // corporation that shows work hours.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col5, col4).setTable(true);
            }

            // As on the summary page, only quantity and amount are totalled.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_");
            sum.run();

            // 表外工具条
            // 合计数量 合计金额
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("总金额").setValue(sum.getDouble("Amount_"));
            // Excel导出
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export entry is tied to this page's form id and the service id and export key
            // from the daily query.
            section3.addUrl().setName("导出到Excel").setSite("FrmCountPiece.exportDetailByHCode")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // 返回页面
        return jspPage;
    }

    /**
     * Queues the Excel export for the per-day page.
     */
    public IPage exportDetailByHCode() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCountPiece.detailByHCode", "FrmCountPiece.exportDetailByHCode");
    }

    /**
     * Lists individual piece-work lines for a worker over a date range. The range starts as the
     * single day clicked on the per-day page, and the search form can change it.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", "员工计件统计");
        header.addLeftMenu("FrmCountPiece.detailByHCode", "员工计件统计[按日统计]");
        header.setPageTitle("计件明细");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 读取查询条件
        // 建立查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece.detail")) {
            // WorkDate_ and WorkerCode_ are the two parameters set by the per-day page's row link.
            String workDate = jspPage.getValue(buff, "WorkDate_");
            String workerCode = jspPage.getValue(buff, "WorkerCode_");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCountPiece.detail");
            DateField fdStartDate = new DateField(search, "起始日期", "DateFrom_");
            fdStartDate.setPlaceholder("yyyy-MM-dd");
            fdStartDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The start date is set in both the form's current row and its buffer, so the clicked
            // day becomes the default. For example, clicking a row for one date gives a start and
            // end of that same date.
            search.current().setValue(fdStartDate.getField(), workDate);
            search.getBuffer().setValue(fdStartDate.getField(), workDate);

            DateField fdEndDate = new DateField(search, "截止日期", "DateTo_");
            fdEndDate.setPlaceholder("yyyy-MM-dd");
            fdEndDate.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdEndDate.getField(), workDate);
            search.getBuffer().setValue(fdEndDate.getField(), workDate);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after the defaults are set, so the form takes the request values on top
            // of them.
            search.readAll();

            DataRow headIn = new DataRow();
            // The form fields DateFrom_ and DateTo_ are sent to the detail service as WorkDate_
            // and WorkDateTo_.
            headIn.setValue("WorkDate_", fdStartDate.getString());
            headIn.setValue("WorkDateTo_", fdEndDate.getString());
            headIn.setValue("WorkerCode_", workerCode);

            // With the FnlDate setting on, the service is told to filter by FnlDate, and the extra
            // FnlDate column below is shown.
            if (CorpConfig.workPieceFnlDate(this)) {
                headIn.setValue("FnlDate", true);
            }

            // 查询计件明细表
            ServiceSign svr = ManufactureServices.SvrCountPiece.detail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 创建数据表格 dataOut
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "计件日期", "WorkDate_");
            StringField col2 = null;
            if (CorpConfig.workPieceFnlDate(this)) {
                col2 = new StringField(grid, "审核日期", "FnlDate", 5);
                // FnlDate is printed through getFastDate(...).getDate(), so only the date part is
                // shown.
                col2.createText((record, html) -> {
                    String fnlDate = record.getFastDate("FnlDate").getDate();
                    html.print(fnlDate);
                }).setReadonly(true);
            }
            StringField col3 = new StringField(grid, "员工", "WorkerName_", 4);
            col3.setAlign("center");
            TBLinkField col4 = new TBLinkField(grid, "单号", "TBNo_");
            StringField col5 = new StringField(grid, "单序", "It_", 3);
            DescSpecField col6 = new DescSpecField(grid, "品名规格", "PartCode_");
            col6.setShortName("");

            StringField col7 = new StringField(grid, "制程", "ProcName_", 4);
            StringField col8 = new StringField(grid, "工序", "StepName_", 4);
            DoubleField col9 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col10 = new DoubleField(grid, "次数", "StepTimes_", 4);
            DoubleField col11 = new DoubleField(grid, "单价", "StepWage_", 4);
            DoubleField col12 = new DoubleField(grid, "金额", "Amount_", 4);
            DoubleField col13 = null;
            if ("194005".equals(getCorpNo())) {
                col13 = new DoubleField(grid, "工时", "WorkHour_", 4);
            }
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "单身备注", "RemarkB");
            new StringField(line1, "计件备注", "Remark_");
            line1.getCell(1).setColSpan(4);
            line1.getCell(2).setColSpan(7);
            // Phone clients get a seven-line stacked layout. col2 and col13 exist only when their
            // conditions above hold.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col2, col13).setTable(true);
            } else {
                // On desktop, the remark row of each record is shown only when at least one remark
                // is non-empty. For example, Remark_ "" and RemarkB "" hide it, while RemarkB "x"
                // shows it.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")) || !"".equals(line.dataSet().getString("RemarkB")));
                });
            }

            // Totals cover quantity and amount only, not times, unit price or hours.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "Amount_");
            sum.run();

            // 表外工具条
            // 合计数量 合计计件金额
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("总金额").setValue(sum.getDouble("Amount_"));
            // 添加表格自定义的Url
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // This link opens setCustomGrid, which edits the column settings loaded below under
            // the key "FrmCountPiece.detail".
            section3.addUrl().setName("表格自定义").setSite("FrmCountPiece.setCustomGrid");
            // Excel导出
            UISheetExportUrl section4 = new UISheetExportUrl(toolbar);
            section4.addUrl().setName("导出到Excel").setSite("FrmCountPiece.exportDetail")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // 表格自定义
            List<AbstractField> item2 = new ArrayList<>();
            // col1 is passed in a list to the column manager.
            item2.add(col1);
            GridColumnsManager gcm = new GridColumnsManager(this, grid);
            // Saved column settings are looked up under the same key that setCustomGrid sets as
            // its owner page. The last argument is true only when the query returned at least one
            // row.
            gcm.loadFromMongo("FrmCountPiece.detail", item2, grid.dataSet().size() > 0);
            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            // One-time message display, the same as on the other pages.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // 返回页面
        return jspPage;
    }

    /**
     * Queues the Excel export for the detail page.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCountPiece.detail", "FrmCountPiece.exportDetail");
    }

    /**
     * Column settings page for the detail grid. Its owner page must stay "FrmCountPiece.detail" to
     * match the key used in detail.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("FrmCountPiece", "员工计件统计");
        page.addMenuPath("FrmCountPiece.detailByHCode", "员工计件统计[按日统计]");
        page.addMenuPath("FrmCountPiece.detail", "计件明细");
        page.setOwnerPage("FrmCountPiece.detail");
        page.setAction("FrmCountPiece.setCustomGrid");
        // call() runs the page's own processing before it is returned for rendering.
        page.call();
        return page;
    }

    /**
     * Summary by order over a required date range plus a free-text condition; each row links to
     * that order line's per-worker breakdown.
     */
    public IPage countByOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", "员工计件统计");
        header.setPageTitle("按订单统计");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 表外工具条
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine("根据订单对员工计件进行统计，点击内容可查看该订单分别有哪些工序计件。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece.countByOrder")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCountPiece.countByOrder");
            // 日期区间
            DateField fdDateFrom = new DateField(search, "起始日期", "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates are required, and each starts at today in the form's current row until
            // the request supplies other values.
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 查询条件
            StringField fdProcCode = new StringField(search, "查询条件", "SearchText_");
            fdProcCode.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // After readAll, the form's current row holds DateFrom_, DateTo_ and SearchText_, and
            // that row is sent directly to searchByOrder.
            search.readAll();

            // 按订单查询计件统计
            ServiceSign svr = ManufactureServices.SvrCountPiece.searchByOrder.callLocal(this, search.current());
            // On failure the page shows only the message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 创建数据表格 dataOut
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_");
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "订单数量", "MakeNum_", 3);
            DoubleField col6 = new DoubleField(grid, "计件数量", "Num_", 4);
            DoubleField col7 = new DoubleField(grid, "计件金额", "Amount_", 3);
            if ("194005".equals(getCorpNo())) {
                new DoubleField(grid, "计件工时", "WorkHour_", 4);
            }
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // 设置链接内容
            opera.createUrl((record, url) -> {
                // The order number and line number are sent as tbNo and it, the keys
                // countByOrderDetail reads.
                url.setSite("FrmCountPiece.countByOrderDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
            // The phone layout stacks the columns into four lines with the link beside the part
            // description.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // 返回页面
        return jspPage;
    }

    /**
     * Per-worker breakdown of one order line. It takes tbNo and it from its own buffer and the
     * date range from the countByOrder buffer, so it uses the period last searched there.
     */
    public IPage countByOrderDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCountPiece", "员工计件统计");
        header.addLeftMenu("FrmCountPiece.countByOrder", "按订单统计");
        header.setPageTitle("统计明细");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 表外工具条
        UISheetHelp helpSide = new UISheetHelp(toolbar);
        helpSide.addLine("订单统计明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece.countByOrderDetail")) {
            // 上级查询条件
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCountPiece.countByOrder")) {
                // tbNo and it come through this page's own buffer and arrive from the by-order row
                // link.
                String tbNo = jspPage.getValue(buff, "tbNo");
                String ordIt = jspPage.getValue(buff, "it");
                // The dates come from the parent page's buffer, and an empty value falls back to
                // today via FastDate.
                String dateFrom = jspPage.getValue(buffSearch, "DateFrom_");
                if ("".equals(dateFrom)) {
                    dateFrom = new FastDate().getDate();
                }
                String dateTo = jspPage.getValue(buffSearch, "DateTo_");
                if ("".equals(dateTo)) {
                    dateTo = new FastDate().getDate();
                }
                // The order number and line number are echoed into the help panel.
                helpSide.addLine("订单单号：" + tbNo);
                helpSide.addLine("单序：" + ordIt);

                // 根据订单查询
                ServiceSign svr = ManufactureServices.SvrCountPiece.searchByOrderDetail
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", ordIt, "DateFrom_", dateFrom, "DateTo_", dateTo));
                // On failure the page returns with only the message.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 创建表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "员工", "WorkderName_", 4);
                col1.setShortName("");
                StringField col2 = new StringField(grid, "制程", "ProcName_", 4);
                StringField col3 = new StringField(grid, "工序", "StepName_", 5);
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
                DoubleField col5 = new DoubleField(grid, "工价", "StepWage_", 4);
                DoubleField col6 = new DoubleField(grid, "金额", "Amount_", 3);
                if ("194005".equals(getCorpNo())) {
                    new DoubleField(grid, "工时", "WorkHour_", 4);
                }
                // 表内汇总操作（数量金额）
                SumRecord sum = new SumRecord(dataOut);
                // Only quantity and amount are totalled; the optional hours column is not.
                sum.addField("Num_", "Amount_");
                sum.run();

                // 表外工具条
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
                // Phone clients get a four-line stacked layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);

                }
                // 显示提示信息
                String msg = jspPage.getValue(buff, "msg");
                // One-time message display; the message is cleared from this page's own buffer.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        // 返回页面
        return jspPage;
    }

    /**
     * Passes funcId to the parent class's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
