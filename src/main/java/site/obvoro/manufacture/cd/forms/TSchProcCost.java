package site.obvoro.manufacture.cd.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@LastModified(name = "李明", date = "2023-12-04")
@Webform(module = "TMake", name = "加工费统计", group = MenuGroupEnum.选购菜单)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class TSchProcCost extends CustomForm {

    /**
     * Builds the top summary page: runs Search_ProcCost for the chosen department, process and
     * date range, shows one row per department and process, links each row to lineCost, and offers
     * the operator and technician statistics from the toolbar.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("加工费统计");
        // At most one executeImpl plugin is taken; an empty Optional means the default toolbar
        // links below are used unchanged.
        Optional<TSchProcCost_executeImpl> plugins = PluginsFactory.getPluginsOne(this, TSchProcCost_executeImpl.class);
        // Opens the buffer named "TSchProcCost", which lineCost, lineCostDetail and updateOriUP
        // also open, so keys such as msg and deptCode_name written by one of these pages are seen
        // by the others.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchProcCost")) {
            // 更新样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            // Defaults for the search: first day of the current month, last day of the current
            // month and a 500-row limit; they apply when the request does not supply other values.
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate().toMonthEof().getDate())
                    .setValue("MaxRecord_", 500);
            search.action("TSchProcCost").buffer(buff)
                    .dataRow(dataIn).strict(false);
            // The template id is built from the class's simple name, which gives
            // TSchProcCost_execute_search.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 部门
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getCodeName("部门名称", "DeptCode_", "showDepartmentDialog")
                    .placeholder("点击选择获取部门"), "MaxRecord_"));
            // 单号日期
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true));
            // 制程
            search.addBlock(formStyle.getCodeName("制程查询", "Proc_", "showBOMProcessDialogDialog")
                    .placeholder("点击选择获取制程"));
            search.loadConfig(this);
            // readAll copies the submitted values into search.dataRow(); every value read below
            // comes from that row, not from dataIn.
            search.readAll(getRequest(), "submit");

            // An unpicked field gives an empty string here, and the checks below treat an empty
            // string as no filter.
            String deptCode = search.dataRow().getString("DeptCode_");
            String proc = search.dataRow().getString("Proc_");
            // For the user code 18402016 the picked process and department are replaced with fixed
            // codes before the query is built, so that user gets the same process and department
            // whatever the form holds.
            if ("18402016".equals(getUserCode())) {
                proc = "WJ-08";
                deptCode = "100500011004";
            }
            DataRow head = new DataRow();
            // copyValues brings every form field across, including the date range and MaxRecord_;
            // the form's Proc_ is then sent to the service under the name ProcCode_.
            head.copyValues(search.dataRow());
            // 过滤条件为空则不传
            if(!"".equals(proc)) {
                head.setValue("ProcCode_", proc);
            }
            if(!"".equals(deptCode)) {
                head.setValue("DeptCode_", deptCode);
            }
            // callLocal runs the service in this process; on failure the page returns early with
            // only the message, so no grid, toolbar or export link is built.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_ProcCost.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Grid columns appear in the order they are created: sequence, department, process,
            // quantity, optional piece count, fee, then the drill-down link.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "部门简称", "DeptName_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "制程简称", "ProcName_", 4);
            DoubleField col3 = new DoubleField(grid, "总生产量", "Num_", 3);
            DoubleField col5 = null;
            // The total piece-count column Num1_ is added only when the corp number is 204008.
            if ("204008".equals(getCorpNo())) {
                col5 = new DoubleField(grid, "总件数", "Num1_", 3);
            }
            DoubleField col4 = new DoubleField(grid, "总加工费", "Amount_", 3);
            // The link parameter names match what lineCost reads: deptCode is its department field
            // key, procName fills its read-only process name, and procCode is read through the
            // shared buffer.
            AbstractField opera = new OperaField(grid).setName("线别汇总");
            opera.setShortName("").createUrl((record, link) -> {
                link.setSite("TSchProcCost.lineCost");
                link.putParam("deptCode", record.getString("DeptCode_"));
                link.putParam("procName", record.getString("ProcName_"));
                link.putParam("procCode", record.getString("ProcCode_"));
            });
            // On phones the grid is regrouped into three lines: sequence, department and link
            // first, then the totals paired in table rows.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // 部门名称查询显示
            buff.setValue("deptCode_name", "");
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches the help entry registered under this page's key to the toolbar.
            PageHelp.get(toolbar, "TSchProcCost");
            // 操作
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到XLS档").setSite("TSchProcCost.exportExcel");
            // The export link carries this query's service id and export key, so the export can
            // refer back to the same query.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 作业员、技术员统计入口
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // The operator statistics link is shown unless a plugin is present and its
            // execute_notShowUrl returns true: no plugin gives shown, a plugin returning false
            // gives shown, a plugin returning true gives hidden.
            if (plugins.isEmpty() || !plugins.get().execute_notShowUrl()) {
                UrlRecord url1 = section3.addUrl();
                url1.setName("作业员统计").setSite("TSchProcCost.statsByWatchStaff");
            }
            // 显示技术员
            if (CorpConfig.enableOPFields(this)) {
                UrlRecord url2 = section3.addUrl();
                url2.setName("技术员统计").setSite("TSchProcCost.statsByTechnician");
            }
            // A plugin, if present, may add its own links after the built-in ones, and attachMenu
            // then adds menu entries registered under the key "execute".
            plugins.ifPresent(impl -> impl.execute_addUrl(section3));
            Plugins.attachMenu(this, section3, "execute");

            // msg is a one-shot message: it is shown once and then blanked in the buffer, so
            // reloading the page does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists processing totals per reporting staff member, defaulting the staff picker to the
     * logged-in user, and links each row to produceStaffDetail with the row's keys and names.
     */
    public IPage statsByProduceStaff() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.setPageTitle("报工人员统计");
        //帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("当前统计为报工人员统计");
        // Each page opens a buffer under its own key, so its search conditions are kept apart from
        // those of the other pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.statsByProduceStaff")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.statsByProduceStaff");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults are written before readAll so that values in the request replace them.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 报工人员
            ServiceSign svr1 = AdminServices.TAppUserInfo.search.callRemote(new CenterToken(this), DataRow.of("Code_", getUserCode()));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataSet = svr1.dataOut();
            CodeNameField fdStaff = new CodeNameField(search, "报工人员", "StaffCode_");
            fdStaff.setDialog("showWorker");
            fdStaff.setPlaceholder("点击选择报工人员");
            fdStaff.setReadonly(true);
            // When the user record is found, the staff picker starts with that user's person code
            // and name; when nothing is found it is left empty and the query is not filtered by
            // staff.
            if (!dataSet.eof()) {
                search.current().setValue("StaffCode__name", dataSet.getString("HrName_"));
                search.current().setValue(fdStaff.getField(), dataSet.getString("PersonCode_"));
            }
            // 部门
            CodeNameField fdDept = new CodeNameField(search, "部门查询", "DeptCode_");
            fdDept.setDialog("showDepartmentDialog");
            fdDept.setPlaceholder("点击选择部门");
            fdDept.setReadonly(true);
            // 制程
            CodeNameField fdProc = new CodeNameField(search, "制程查询", "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder("点击选择获取制程");
            fdDept.setReadonly(true);
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // Caps the rows the service loads at 500 unless the user enters another count.
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The whole search row is the service input, so each form field key is also the
            // parameter name the service reads.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_ProduceStaff.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, "部门名称", "DeptName_", 5);
            StringField col2 = new StringField(grid, "报工人员", "StaffName_", 5);
            DoubleField col3 = new DoubleField(grid, "总生产量", "Num_", 3);
            DoubleField col4 = new DoubleField(grid, "总加工费", "Amount_", 3);
            StringField col5 = new StringField(grid, "制程简称", "ProcName_", 3);

            // The row's StaffCodes_ value is sent as StaffCode_, and each code travels with its
            // display name under a key ending in __name, so the pickers on produceStaffDetail open
            // already filled.
            AbstractField opera = new OperaField(grid).setName("查看").setValue("明细");
            opera.createUrl((record, link) -> {
                link.setSite("TSchProcCost.produceStaffDetail");
                link.putParam("StaffCode_", record.getString("StaffCodes_"));
                link.putParam("DeptCode_", record.getString("DeptCode_"));
                link.putParam("DeptCode__name", record.getString("DeptName_"));
                link.putParam("StaffCode__name", record.getString("StaffName_"));
                link.putParam("ProcCode_", record.getString("ProcCode_"));
                link.putParam("ProcCode__name", record.getString("ProcName_"));
            });
            
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // Export link for this list, bound to this query's service id and export key.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("TSchProcCost.exportProduceStaff").setName("导出excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the statsByProduceStaff list, paired with this route name.
     */
    public IPage exportProduceStaff() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TSchProcCost.statsByProduceStaff", "TSchProcCost.exportProduceStaff");
    }

    /**
     * Lists the individual report lines behind one reporting staff member, with plugin-supplied
     * extra columns and totals of quantity and amount.
     */
    public IPage produceStaffDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost.statsByProduceStaff", "报工人员统计");
        header.setPageTitle("报工人员统计明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("当前统计为该报工人员统计明细");

        // Any number of plugins may add grid columns; an empty list simply adds none.
        List<TSchProcCost_produceStaffDetailImpl> pluginsList = PluginsFactory.getPluginsList(this, TSchProcCost_produceStaffDetailImpl.class);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.produceStaffDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.produceStaffDetail");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 报工人员
            CodeNameField fdStaff = new CodeNameField(search, "报工人员", "StaffCode_");
            fdStaff.setDialog("showWorker");
            fdStaff.setPlaceholder("点击选择报工人员");
            fdStaff.setReadonly(true);
            // 部门
            CodeNameField fdDept = new CodeNameField(search, "部门查询", "DeptCode_");
            fdDept.setDialog("showDepartmentDialog");
            fdDept.setPlaceholder("点击选择派工部门");
            fdDept.setReadonly(true);
            // 制程
            CodeNameField proc = new CodeNameField(search, "制程", "ProcCode_");
            proc.setDialog("showBOMProcessDialogDialog");
            proc.setPlaceholder("点击选择制程");
            proc.setReadonly(true);
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The service gets the search row as filled by readAll, including the staff,
            // department and process codes sent by the statsByProduceStaff link.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_produceStaffDetail.callLocal(this,
                    search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "报工部门", "DeptName_", 4);
            StringField col2 = new StringField(grid, "转至部门", "TakeDeptName_", 4);
            DateField col3 = new DateField(grid, "报工日期", "TBDate_");
            StringField col13 = new StringField(grid, "管理编号", "ManageNo_", 6);
            // Management numbers are centred in their column.
            col13.setAlign("center");
            TBLinkField col4 = new TBLinkField(grid, "报工单号", "TBNo_");
            TBLinkField col5 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            DescSpecField col6 = new DescSpecField(grid, "品名规格", "PartCode_");
            col6.setShortName("");
            StringField col7 = new StringField(grid, "单位", "Unit_", 2);
            StringField col8 = new StringField(grid, "报工人员", "StaffName_", 4);
            ArrayList<AbstractField> list = new ArrayList<>();
            // Plugin columns are created at this point, so they sit after the staff column and
            // before the process column.
            pluginsList.forEach(plugin -> list.addAll(plugin.produceStaffDetail_attachGrid(grid)));
            StringField col9 = new StringField(grid, "制程", "ProcName_", 4);
            DoubleField col10 = new DoubleField(grid, "数量", "OutNum_", 3);
            DoubleField col11 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col12 = new DoubleField(grid, "金额", "Amount_", 3);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col6);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
            }
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            section2.addUrl().setSite("TSchProcCost.exportProduceStaffDetail").setName("导出excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());
            // SumRecord adds up OutNum_ and Amount_ over all returned rows; for example two rows
            // with amounts 10 and 15 give a total amount of 25.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "Amount_").run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("总数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("Amount_"));
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the produceStaffDetail list under this route.
     */
    public IPage exportProduceStaffDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.produceStaffDetail",
                "TSchProcCost.exportProduceStaffDetail");
    }

    /**
     * Queues an Excel export of the execute summary list under this route.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost", "TSchProcCost.exportExcel");
    }

    /**
     * Lists quantity and fee totals per technician and links each row to technicianDetail.
     */
    public IPage statsByTechnician() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.setPageTitle("技术员统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("当前统计为技术员统计");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.statsByTechnician")) {
            // 更新样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.statsByTechnician");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 技术员
            CodeNameField fdWatchStaff = new CodeNameField(search, "技术员", "Technician_");
            fdWatchStaff.setDialog("showDepartmentDialog");
            fdWatchStaff.setPlaceholder("点击选择获取技术员");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 表格数据
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_Technician.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, "技术员", "TechnicianName_", 6);
            DoubleField col2 = new DoubleField(grid, "总生产量", "Num_", 3);
            DoubleField col3 = new DoubleField(grid, "总加工费", "Amount_", 3);
            // 查看明细
            AbstractField opera = new OperaField(grid).setName("查看").setValue("明细");
            // The row's Technician_ code goes out as the parameter code, the name technicianDetail
            // reads.
            opera.createUrl((record, link) -> {
                link.setSite("TSchProcCost.technicianDetail");
                link.putParam("code", record.getString("Technician_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(opera).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists quantity and fee totals per operator, links each row to staffDetail, and offers
     * watchStaffDetail from the toolbar.
     */
    public IPage statsByWatchStaff() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.setPageTitle("作业员统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("当前统计为作业员统计");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.statsByWatchStaff")) {
            // 面板样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.statsByWatchStaff");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 作业员
            CodeNameField fdWatchStaff = new CodeNameField(search, "作业员", "WatchStaff_");
            fdWatchStaff.setDialog("showDepartmentDialog");
            fdWatchStaff.setPlaceholder("点击选择获取作业员");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 表格数据
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_WatchStaff.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "作业员", "WatchStaffName_", 6);
            DoubleField col2 = new DoubleField(grid, "总生产量", "Num_", 3);
            DoubleField col3 = new DoubleField(grid, "总加工费", "Amount_", 3);
            AbstractField opera = new OperaField(grid).setName("查看").setValue("明细");
            opera.createUrl((record, link) -> {
                // The row's WatchStaff_ code goes out as the parameter watchStaff, the name
                // staffDetail reads.
                link.setSite("TSchProcCost.staffDetail");
                link.putParam("watchStaff", record.getString("WatchStaff_"));
            });
            //员工生产统计入口
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // This link carries no parameters, so watchStaffDetail opens with its own buffered or
            // default conditions.
            section2.addUrl().setSite("TSchProcCost.watchStaffDetail").setName("员工生产统计");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(opera).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists report lines by operator with free-text product and operator searches, and shows
     * totals of quantity and amount.
     */
    public IPage watchStaffDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题等信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.addLeftMenu("TSchProcCost.statsByWatchStaff", "作业员统计");
        header.setPageTitle("员工生产统计");
        //帮助信息，快捷链接
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("按作业员查询报工明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.watchStaffDetail")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.watchStaffDetail");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 报工部门
            CodeNameField fdDeptCode = new CodeNameField(search, "报工部门", "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder("点击选择获取部门");
            // 制程
            CodeNameField fdProc = new CodeNameField(search, "制程查询", "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder("点击选择获取制程");
            // 商品搜索
            new StringField(search, "商品查询", "SearchText_").setAutofocus(true);
            new StringField(search, "作业员", "SearchWatchStaff");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // watchStaffDetail gets the search row; a failure ends the page with the message only.
            ServiceSign svr = ManufactureServices.TAppProcDepute.watchStaffDetail.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            //表格数据
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            DateField col0 = new DateField(grid, "报工日期", "TBDate_");
            StringField col1 = new StringField(grid, "报工单位", "DeptName_", 5);
            StringField col2 = new StringField(grid, "制程", "ProcName_", 4);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, "数量", "OutNum_");
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_");
            DoubleField col7 = new DoubleField(grid, "金额", "Amount_");
            StringField col8 = new StringField(grid, "作业员", "WatchStaffName", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col0, col8).setTable(true);
            }
            //合计信息
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "Amount_");
            sum.run();
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("总数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("Amount_"));
            //功能按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // The export route name is used exactly as spelled by exportWatchStaffDetaill below.
            section2.addUrl().setName("导出到XLS档").setSite("TSchProcCost.exportWatchStaffDetaill")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the watchStaffDetail list under this route.
     */
    public IPage exportWatchStaffDetaill() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.watchStaffDetail", "TSchProcCost.exportWatchStaffDetaill");
    }

    /**
     * Lists report lines for one technician, whose code comes from the statsByTechnician link,
     * with date and department filters and totals.
     */
    public IPage technicianDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题等信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.addLeftMenu("TSchProcCost.statsByTechnician", "技术员统计");
        header.setPageTitle("技术员明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.technicianDetail")) {
            // 更新样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 获取技术员
            String code = jspPage.getValue(buff, "code");
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.technicianDetail");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // The month bounds are written to the buffer as well as to the current row, so the
            // buffered copy starts from these defaults.
            search.getBuffer().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            search.getBuffer().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 报工单位
            CodeNameField fdDeptCode = new CodeNameField(search, "报工单位", "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder("点击选择报工单位");
            // 根据传入的ID取出该技术员名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // 技术员
            StringField fdWatchStaff = new StringField(search, "技术员", "TechnicianName_");
            fdWatchStaff.setReadonly(true);
            // The name looked up for code fills a read-only field; it is stored in the row and in
            // the buffer so the field keeps showing it.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, code);
            search.current().setValue(fdWatchStaff.getField(), deptName);
            search.getBuffer().setValue(fdWatchStaff.getField(), deptName);
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 表格数据
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_TechnicianDetail.callLocal(this,
                    search.current().setValue("Technician_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The grid sits inside a form with id form2 instead of directly in the page content.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField it = new ItField(grid);

            StringField col1 = new StringField(grid, "报工单位", "DeptName_", 4);
            StringField col2 = new StringField(grid, "制程", "ProcName_", 4);
            AbstractField col3 = new DateField(grid, "报工日期", "TBDate_");
            AbstractField col4 = new TBLinkField(grid, "报工单号", "TBNo_");
            AbstractField col5 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            AbstractField col7 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col8 = new StringField(grid, "单位", "Unit_", 2);
            AbstractField col9 = new DoubleField(grid, "数量", "Num_", 3);
            AbstractField col10 = new DoubleField(grid, "单价", "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, "金额", "Amount_", 3);
            AbstractField col12 = new DoubleField(grid, "公斤数", "Kilograms_", 3);
            AbstractField col13 = new DoubleField(grid, "小目", "Num2_", 3);
            AbstractField col15 = new StringField(grid, "技术员", "TechnicianName_", 4);
            AbstractField col16 = new StringField(grid, "线材", "MachineNo_", 4);
            AbstractField col14 = new StringField(grid, "作业员", "WatchStaffName_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col7);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }
            // 操作链接
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("作业员统计详情");
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到XLS档").setSite("TSchProcCost.technicianDetail_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 计算合计值
            SumRecord sum = new SumRecord(dataOut);
            // Quantity here is Num_, not OutNum_ as on the staff detail pages; both totals cover
            // every returned row.
            sum.addField("Num_", "Amount_").run();
            // 合计显示
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            UIComponent line1 = new UIComponent(section3);
            new StrongItem(line1).setName("数量合计").setValue(sum.getDouble("Num_"));
            UIComponent line2 = new UIComponent(section3);
            new StrongItem(line2).setName("金额合计").setValue(sum.getDouble("Amount_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the technicianDetail list; the same route name is passed for both
     * arguments.
     */
    public IPage technicianDetail_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.technicianDetail", "TSchProcCost.technicianDetail");
    }

    /**
     * Lists report lines for one operator and, when the footer has buttons, lets the user tick
     * lines and change their unit price through changeOriUP.
     */
    public IPage staffDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置标题等信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.addLeftMenu("TSchProcCost.statsByWatchStaff", "作业员统计");
        header.setPageTitle("作业员明细");
        // 创建底部
        Plugins.attachFooter(this, jspPage.getFooter(), "staffDetail");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.staffDetail")) {

            // 更新样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 引入脚本
            jspPage.addScriptFile("js/make/op/TSchProcCost.js");
            // 插入内容
            jspPage.appendContent(html -> {
                // Hidden dialog that asks for the new price and a required remark; its confirm
                // button calls submitOriUP.
                html.println("<div id='changeOriUP' style='display: none;'>");
                html.println("<div>");
                html.println("变更单价：<input id='NewOriUP_' name='NewOriUP_' />");
                html.println("</div>");
                html.println("<div>");
                html.println("变更备注：<input id='Remark_' name='Remark_'");
                html.println("placeholder='请输入变更备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOriUP()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 获取作业员
            String watchStaff = jspPage.getValue(buff, "watchStaff");
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.staffDetail");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 报工单位
            CodeNameField fdDeptCode = new CodeNameField(search, "报工单位", "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder("点击选择报工单位");
            // 根据传入的ID取出该员工名称
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // 作业员
            StringField fdWatchStaff = new StringField(search, "作业员", "WatchStaffName_");
            fdWatchStaff.setReadonly(true);
            // The operator code is resolved through the department batch cache, and the name is
            // kept in both the row and the buffer for the read-only field.
            String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, watchStaff);
            search.current().setValue(fdWatchStaff.getField(), watchDeptName);
            search.getBuffer().setValue(fdWatchStaff.getField(), watchDeptName);
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 表格数据
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_WatchStaffDetail.callLocal(this,
                    search.current().setValue("WatchStaff_", watchStaff));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // 用于记录更改后的单价
            form2.addHidden("newOriUP", "");
            // 用于记录更改后的备注
            form2.addHidden("oriUPRemark", "");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 选择按钮
            AbstractField select = null;
            // The selection column exists only when the footer has at least one button; each
            // checkbox value is TBNo_ and It_ joined by a backtick, the format changeOriUP splits.
            if (jspPage.getFooter().getButtons().size() != 0) {
                select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            record.getString("TBNo_"), record.getString("It_"));
                });
            }
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "报工单位", "DeptName_", 4);
            StringField col2 = new StringField(grid, "制程", "ProcName_", 4);
            AbstractField col3 = new DateField(grid, "报工日期", "TBDate_");
            //TBNo_和It_两个字段用来确定唯一一条数据
            AbstractField col4 = new TBLinkField(grid, "报工单号", "TBNo_");
            AbstractField col5 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            AbstractField col7 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col8 = new StringField(grid, "单位", "Unit_", 2);
            AbstractField col9 = new DoubleField(grid, "数量", "Num_", 3);
            AbstractField col10 = new DoubleField(grid, "单价", "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, "金额", "Amount_", 3);
            AbstractField col12 = null;
            AbstractField col13 = null;
            AbstractField col15 = null;
            AbstractField col16 = null;
            // Weight, small-count, technician and material columns appear only when the corp
            // configuration enables the OP fields.
            if (CorpConfig.enableOPFields(this)) {
                col12 = new DoubleField(grid, "公斤数", "Kilograms_", 3);
                col13 = new DoubleField(grid, "小目", "Num2_", 3);
                col15 = new StringField(grid, "技术员", "TechnicianName_", 4);
                col16 = new StringField(grid, "线材", "MachineNo_", 4);
            }
            AbstractField col14 = new StringField(grid, "作业员", "WatchStaffName_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col7);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            }
            // 操作链接
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("作业员统计详情");
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到XLS档").setSite("TSchProcCost.staffDetail_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 计算合计值
            SumRecord sum = new SumRecord(dataOut);
            // Totals of Num_ and Amount_ over every returned row, shown in the toolbar.
            sum.addField("Num_", "Amount_").run();
            // 合计显示
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            UIComponent line1 = new UIComponent(section3);
            new StrongItem(line1).setName("数量合计").setValue(sum.getDouble("Num_"));
            UIComponent line2 = new UIComponent(section3);
            new StrongItem(line2).setName("金额合计").setValue(sum.getDouble("Amount_"));

            // Shows the result that changeOriUP stored under msg in this page's buffer, then
            // clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the staffDetail list; the same route name is passed for both
     * arguments.
     */
    public IPage staffDetail_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.staffDetail", "TSchProcCost.staffDetail");
    }

    /**
     * Changes the unit price of the ticked staffDetail lines: builds a DataSet with the new price
     * and remark in the head and one row per line, calls changeOriUP, and redirects back with a
     * message.
     */
    public IPage changeOriUP() {
        // Opens the staffDetail buffer, so the msg written here is the one staffDetail shows after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost.staffDetail")) {
            // 获取选择
            String[] items = getRequest().getParameterValues("checkBoxName");
            // With nothing ticked, only a message is stored and the user is sent back; the service
            // is not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要变更单价的记录！");
                return new RedirectPage(this, "TSchProcCost.staffDetail");
            }
            // 构建在执行服务
            double oriUP = Utils.strToDoubleDef(getRequest().getParameter("newOriUP"), 0);
            String remark = getRequest().getParameter("oriUPRemark");
            DataSet dataIn = new DataSet();
            // 构建表头
            dataIn.head().setValue("OriUP_", oriUP).setValue("Remark_", remark);
            // 构建表体
            for (String item : items) {
                // Example: the value "WK001`2" splits into TBNo_ "WK001" and It_ "2", the pair
                // that identifies one report line.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            // The service result only decides which message is stored; the redirect below happens
            // either way.
            ServiceSign svr = ManufactureServices.TAppProcDepute.changeOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "变更单价执行完成！");
            }
        }
        return new RedirectPage(this, "TSchProcCost.staffDetail");
    }

    /**
     * Lists fee totals per dispatch department for the process picked on the execute page, and
     * links each department to lineCostDetail.
     */
    public IPage lineCost() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.setPageTitle("线别汇总");
        // Uses the shared "TSchProcCost" buffer, the same one execute and lineCostDetail open.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost")) {
            // 面板样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 获取传入的制程
            String procCode = jspPage.getValue(buff, "procCode");
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.lineCost");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 派工部门
            CodeNameField fdDeptCode = new CodeNameField(search, "派工部门", "deptCode");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder("点击选择派工部门");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            //制程名称
            StringField PROC = new StringField(search, "制程名称", "procName");
            // Shows the linked process name read-only; the query uses procCode, not this text.
            PROC.setValue(jspPage.getValue(buff, "procName"));
            PROC.setReadonly(true);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 表格数据
            String deptCode = fdDeptCode.getString();
            // For the user code 18402016 the department is replaced by a fixed code, as on the
            // execute page.
            if("18402016".equals(getUserCode())) {
                deptCode = "100500011004";
            }
            DataRow head = new DataRow();
            // The head starts as a copy of the search row; ProcCode_ is then always set from the
            // linked value, even when it is empty.
            head.copyValues(search.current());
            head.setValue("ProcCode_", procCode);
            // 部门不为空时传入部门
            if(!"".equals(deptCode)) {
                head.setValue("DeptCode_", deptCode);
            }
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_LineCost.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "派工部门", "DeptName_", 4);
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "总生产量", "Num_", 3);
            DoubleField col4 = null;
            if ("204008".equals(getCorpNo())) {
                col4 = new DoubleField(grid, "总件数", "Num1_", 3);
            }
            DoubleField col3 = new DoubleField(grid, "总加工费", "Amount_", 3);
            // The row's DeptCode_ goes out as planDeptCode, the department field key on
            // lineCostDetail.
            AbstractField opera = new OperaField(grid).setName("线别汇总");
            opera.setShortName("").createUrl((record, link) -> {
                link.setSite("TSchProcCost.lineCostDetail");
                link.putParam("planDeptCode", record.getString("DeptCode_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                // The piece-count line is added on phones only for corp 204008, the only corp for
                // which that column is created.
                if ("204008".equals(getCorpNo())) {
                    grid.addLine().addItem(col4).setTable(true);
                }
            }
            // 派工部门查询显示
            buff.setValue("planDeptCode_name", "");
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchProcCost.lineCost");
            // 操作
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到XLS档").setSite("TSchProcCost.lineCost_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the lineCost list; three route names are passed to the export
     * queue.
     */
    public IPage lineCost_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.lineCost", "TSchProcCost",
                "TSchProcCost.lineCost_exportExcel");
    }

    /**
     * Lists the report lines behind one department and process on the line summary, with per-corp
     * extra columns, a total amount, and checkboxes whose selection is sent to updateOriUP.
     */
    public IPage lineCostDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the checkboxes named items, the same name updateOriUP
        // reads.
        footer.setCheckAllTargetId("items");
        // The footer button submits form2, whose action is set below to TSchProcCost.updateOriUP.
        footer.addButton("更新单价", "javascript:submitForm('form2')");
        // Shares the "TSchProcCost" buffer, so the procCode stored while lineCost ran and the msg
        // written by updateOriUP are both visible here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost")) {
            // 面板样式
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.lineCostDetail");
            // 单号起始日期
            DateField fdDateFrom = new DateField(search, "单号起始", "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 单号截止日期
            DateField fdDateTo = new DateField(search, "单号截止", "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 派工部门
            CodeNameField fdDeptCode = new CodeNameField(search, "派工部门", "planDeptCode");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder("点击选择派工部门");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 表格数据
            String deptCode = fdDeptCode.getString();
            // 增加快捷链接
            header.addLeftMenu("TSchProcCost.lineCost?deptCode=" + deptCode, "线别汇总");
            header.setPageTitle("线别明细");
            // 向服务传参
            DataRow head = new DataRow();
            head.setValue("TBDate_From", fdDateFrom.getDate());
            head.setValue("TBDate_To", fdDateTo.getDate());
            // The process code is not a form field here; it is read from the shared buffer, where
            // it was stored while lineCost ran.
            head.setValue("ProcCode_", buff.getString("procCode"));
            // The row limit falls back to 500 when the field does not hold a number.
            head.setValue("MaxRecord_", fdMaxRecord.getInt(500));
            if(!"".equals(deptCode)) {
                head.setValue("DeptCode_", deptCode);
            }
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_LineCostDetail.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form2 = new UIForm(jspPage.getContent());
            // form2 wraps the grid so the ticked checkboxes are posted to updateOriUP.
            form2.setAction("TSchProcCost.updateOriUP");
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 添加选择框
            AbstractField fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center");
            fdSelect.setShortName("").createText((record, html) -> {
                // Each checkbox value joins six fields with backticks in the order ProcCode_,
                // PartCode_, DeptCode_, Num_, TBNo_, It_; updateOriUP reads them back by that
                // position, so the two lists must change together.
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s`%s`%s`%s\"/>",
                        record.getString("ProcCode_"),
                        record.getString("PartCode_"),
                        record.getString("DeptCode_"),
                        record.getDouble("Num_"),
                        record.getString("TBNo_"),
                        record.getString("It_"));
            });
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "报工部门", "DeptName_", 4);
            StringField col18 = new StringField(grid, "转至部门", "TakeDeptName_", 4);
            StringField col2 = new StringField(grid, "制程", "ProcName_", 4);
            AbstractField col3 = new DateField(grid, "报工日期", "TBDate_");
            //根据公司别显示字段
            DateField col21 = null;
            StringField col22 = null;
            // Dispatch date and management number columns are added only for corp 214011.
            if("214011".equals(getCorpNo())) {
                col21 = new DateField(grid, "派工日期", "WKDate_");
                col22 = new StringField(grid, "管理编号", "ManageNo_", 5);
            }

            AbstractField col4 = new TBLinkField(grid, "报工单号", "TBNo_");
            AbstractField col5 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            AbstractField col7 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col8 = new StringField(grid, "单位", "Unit_", 2);
            AbstractField col9 = new DoubleField(grid, "数量", "Num_", 3);
            AbstractField col17 = null;
            // The piece-count column Num1_ is added only for corp 204008.
            if ("204008".equals(getCorpNo())) {
                col17 = new DoubleField(grid, "件数", "Num1_", 3);
            }
            AbstractField col10 = new DoubleField(grid, "单价", "OriUP_", 3);
            AbstractField col11 = new DoubleField(grid, "金额", "Amount_", 3);
            //根据公司别显示字段
            AbstractField col19 = null;
            AbstractField col20 = null;
            DoubleField col23 = null;
            // Dispatch quantity, overdue days and overdue amount are added only for corp 214011.
            if("214011".equals(getCorpNo())) {
                col23 = new DoubleField(grid, "派工数量", "WKNum_", 3);
                col19 = new DoubleField(grid, "逾期天数", "OverDays_", 3);
                col20 = new DoubleField(grid, "逾期金额", "OverAmount", 3);
            }

            AbstractField col12 = null;
            AbstractField col13 = null;
            AbstractField col14 = null;
            AbstractField col15 = null;
            AbstractField col16 = null;

            // Weight, small-count, operator, technician and material columns are added only when
            // the corp configuration enables the OP fields.
            if (CorpConfig.enableOPFields(this)) {
                col12 = new DoubleField(grid, "公斤数", "Kilograms_", 3);
                col13 = new DoubleField(grid, "小目", "Num2_", 3);
                col14 = new StringField(grid, "作业员", "WatchStaffName_", 3);
                col15 = new StringField(grid, "技术员", "TechnicianName_", 3);
                col16 = new StringField(grid, "线材", "MachineNo_", 3);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col7);
                grid.addLine().addItem(col1, col18).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                if ("204008".equals(getCorpNo())) {
                    grid.addLine().addItem(col17).setTable(true);
                }
                grid.addLine().addItem(col10, col11).setTable(true);
                if (CorpConfig.enableOPFields(this)) {
                    grid.addLine().addItem(col12, col13).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                }
                if("214011".equals(getCorpNo())) {
                    grid.addLine().addItem(col21, col22, col23).setTable(true);
                    grid.addLine().addItem(col19, col20).setTable(true);
                }
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TSchProcCost.lineCostDetail");
            // 操作
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到XLS档").setSite("TSchProcCost.lineCostDetail_exportExcel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 统计金额的合计值
            double amount = 0.0;
            dataOut.first();
            while (dataOut.fetch()) {
                amount += dataOut.getDouble("Amount_");
            }
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            new StrongItem(section3).setName("总金额").setValue(amount);
            // Plugins can add their own totals from the same dataOut after the built-in amount,
            // and attachDataTotal then adds totals registered under "lineCostDetail".
            PluginsFactory.getPluginsList(this, TSchProcCost_lineCostDetailImpl.class)
                    .forEach(bean -> bean.lineCostDetail_attachDataTotal(section3, dataOut));
            Plugins.attachDataTotal(this, section3, dataOut, "lineCostDetail");

            // Shows the result that updateOriUP stored under msg in the shared buffer, then clears
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the lineCostDetail list; three route names are passed to the
     * export queue.
     */
    public IPage lineCostDetail_exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.lineCostDetail", "TSchProcCost",
                "TSchProcCost.lineCostDetail_exportExcel");
    }

    /**
     * Re-prices the report lines ticked on lineCostDetail: turns each checkbox value back into a
     * row, calls updateOriUP, stores a message and returns to lineCostDetail.
     */
    public IPage updateOriUP() {
        // Opens the shared buffer that lineCostDetail reads msg from after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TSchProcCost")) {
            // 获取选择
            String[] items = getRequest().getParameterValues("items");
            // With nothing ticked, only a message is stored and the user is sent back; the service
            // is not called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要更新单价的报工明细！");
                return new RedirectPage(this, "TSchProcCost.lineCostDetail");
            }
            // 构建在执行服务
            DataSet dataIn = new DataSet();
            // 构建表体
            for (String item : items) {
                // Example: "P1`A100`D01`25.0`WK001`3" gives ProcCode_ P1, PartCode_ A100,
                // DeptCode_ D01, Num_ 25.0, TBNo_ WK001 and It_ 3.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("ProcCode_", arr[0]);
                dataIn.setValue("PartCode_", arr[1]);
                dataIn.setValue("DeptCode_", arr[2]);
                // A quantity that does not parse as a number is sent as 0.
                dataIn.setValue("Num_", Utils.strToDoubleDef(arr[3], 0));
                dataIn.setValue("TBNo_", arr[4]);
                dataIn.setValue("It_", arr[5]);
            }
            // Unlike changeOriUP, no price is sent in a head; the rows carry only keys and
            // quantities.
            ServiceSign svr = ManufactureServices.TAppProcDepute.updateOriUP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "更新单价完成！");
            }
        }
        // Redirects to lineCostDetail whatever the outcome; the stored msg tells the user how it
        // went.
        return new RedirectPage(this, "TSchProcCost.lineCostDetail");
    }

    /**
     * Builds the plating scrap report: dispatch, return, delivery, scrap and loss figures per
     * dispatch line, filtered by dispatch dates, delivery dates, department, management number,
     * product text and process.
     */
    public IPage searchSrcap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchProcCost", "加工费统计");
        header.setPageTitle("电镀报废统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("电镀报废统计");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TSchProcCost.searchSrcap")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TSchProcCost.searchSrcap");
            // 派工单号日期
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to the first day of the previous month, so in month M the
            // default range runs from the first day of month M-1 to the last day of month M.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1).toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof());
            // 派工部门
            CodeNameField fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setPlaceholder("点击选择获取部门");
            // 来货单号日期
            DateField fdOutDateFrom = new DateField(search, "来货起始", "OPDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");

            DateField fdOutDateTo = new DateField(search, "来货截止", "OPDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");

            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "商品搜索", "SearchText_").setAutofocus(true);
            // 制程
            CodeNameField fdProc = new CodeNameField(search, "制程查询", "ProcCode_");
            fdProc.setDialog("showBOMProcessDialogDialog");
            fdProc.setPlaceholder("点击选择获取制程");

            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 表格数据
            LocalService svr = new LocalService(this, "TAppProcDepute.searchSrcap");
            svr.dataIn().head().copyValues(search.current());
            // exec returns false on failure, and the page then shows only the message.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "管理编号", "ManageNo_", 5);
            StringField col2 = new StringField(grid, "派工单号", "TBNo_", 5);
            DateField col3 = new DateField(grid, "派工日期", "TBDate_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("").setWidth(8);
            DoubleField col5 = new DoubleField(grid, "派工", "Num_", 3);
            DoubleField col6 = new DoubleField(grid, "退料", "BackNum_", 3);
            DateField col14 = new DateField(grid, "来货日期", "OPDate_");
            TBLinkField col15 = new TBLinkField(grid, "来货单号", "OPNo_");
            DoubleField col7 = new DoubleField(grid, "来货", "OutNum_", 3);
            DoubleField col16 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col17 = new DoubleField(grid, "金额", "Amount_", 3);
            DoubleField col8 = new DoubleField(grid, "报废", "SrcapNum_", 3);
            // The <br/> in these titles breaks the column headers over two lines.
            DoubleField col9 = new DoubleField(grid, "实际<br/>损耗", "LoseNum_", 3);
            DoubleField col10 = new DoubleField(grid, "允许<br/>损耗", "AvaiNum_", 3);
            DoubleField col11 = new DoubleField(grid, "应扣<br/>损耗", "ReduceNum_", 3);
            DoubleField col18 = new DoubleField(grid, "素材<br/>单价", "InUP_", 3);
            DoubleField col19 = new DoubleField(grid, "电镀<br/>用时", "UseDay", 3);
            DoubleField col20 = new DoubleField(grid, "逾期<br/>天数", "OverDays_", 3);
            DoubleField col21 = new DoubleField(grid, "逾期<br/>金额", "OverAmount", 3);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
                grid.addLine().addItem(col18, col19).setTable(true);
                grid.addLine().addItem(col20, col21).setTable(true);
            }
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到XLS").setSite("TSchProcCost.exportSrcap");
            // Here the service parameter is taken from svr.service(), since this page uses
            // LocalService instead of a ServiceSign.
            url.putParam("service", svr.service());
            url.putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the searchSrcap list under this route.
     */
    public IPage exportSrcap() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchProcCost.searchSrcap", "TSchProcCost.exportSrcap");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugin hook for execute: decides whether the operator statistics link is hidden and may add
     * more links.
     */
    public interface TSchProcCost_executeImpl extends PluginsImpl {
        /**
         * Returning true hides the operator statistics link; it is asked only when a plugin is
         * present.
         */
        boolean execute_notShowUrl();

        /**
         * Called with the toolbar section after the built-in links have been added.
         */
        void execute_addUrl(UISheetUrl section);
    }

    /**
     * Plugin hook for produceStaffDetail that adds grid columns.
     */
    public interface TSchProcCost_produceStaffDetailImpl extends PluginsImpl {

        /**
         * Columns created here sit between the staff and process columns, because they are created
         * at that point in building the grid.
         */
        Collection<? extends AbstractField> produceStaffDetail_attachGrid(DataGrid grid);
    }

    /**
     * Plugin hook for lineCostDetail that adds totals.
     */
    public interface TSchProcCost_lineCostDetailImpl extends PluginsImpl {

        /**
         * Receives the totals section and the full result set after the built-in total amount has
         * been added.
         */
        void lineCostDetail_attachDataTotal(UISheetLine section, DataSet dataOut);
    }
}
