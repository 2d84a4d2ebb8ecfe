package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.user.AllowScanBarcodeToOP;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.OPDefaultTakeDept;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@LastModified(name="王明", date="2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {
    
    public interface TFrmBOMDayProduct_appendStep1Impl extends PluginsImpl {

        /**
         * 报工，选部门时调用
         * 
         * @param redirectPage 默认要跳转的页面
         * @return 将要跳转的页面
         */
        String appendStep1_getRedirectPage(String redirectPage);
    }

    // 制程代码与名称
    public record Proc(String code, String name) {}

    /**
     * This opens the grid column customization page for the modify screen, which is registered as
     * the page that owns the layout.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOMDayProduce", "生产报工单");
        page.addMenuPath("TFrmBOMDayProduce.modify", "修改生产报工单");
        page.setOwnerPage("TFrmBOMDayProduce.modify");
        page.setAction("TFrmBOMDayProduce.setCustomGrid");
        // 执行调用
        page.call();
        return page;
    }

    // 删除一笔行记录
    public IPage deleteBody() throws IOException {
        // This is the AJAX version of the line delete. It prints a JSON result instead of
        // redirecting, and returns null because the response is already written.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            JspPageDialog jspPage = new JspPageDialog(this);
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dataSet = obj.open(tbNo);
            String it = getRequest().getParameter("it");

            // If no line has the given It_, nothing is deleted, but modify still runs and its
            // result is reported.
            if (dataSet.locate("It_", it))
                dataSet.delete();

            ResultMessage rm = new ResultMessage();

            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }

            // The result flag is true even when modify fails, so the caller has to read the
            // message text to see whether the delete worked.
            rm.setResult(true);
            getResponse().getWriter().print(rm);

            return null;
        }
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
        header.setPageTitle("修改生产报工单单身");

        // 页面要用到的参数
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean allowScan = AllowScanBarcodeToOP.isOn(this);

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    // The head status is passed to the page script, which uses it to set up the
                    // page for that status.
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) {
                new StringField(form, "品名规格", "descSpec").createText((item, html) -> {
                    String descSpec = item.getString("Desc_");
                    String sepc = item.getString("Spec_");
                    // The spec is appended after a Chinese comma only when it is not empty, so no
                    // stray separator is shown.
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);

                new StringField(form, "单位", "Unit_").setReadonly(true);
                CodeNameField col = new CodeNameField(form, "制程名称", "ProcCode_");
                col.setNameField("ProcName_");
                col.setDialog("showBOMProcessDialogDialog");
                col.setReadonly(true);
                new DoubleField(form, "包装量", "Rate1_", 4).setReadonly(true);
                // Package count can only be edited when the package number input option is on.
                new DoubleField(form, "件数", "Num1_", 4).setOninput("Num1_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(!showNum1);
                // Transfer-out quantity is read-only when barcode scanning is allowed, so the
                // quantity comes only from scans.
                new DoubleField(form, "转出数量", "OutNum_", 4)
                        .setOninput("OutNum_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(allowScan);
                new DoubleField(form, "报废数量", "SrcapNum_", 4)
                        .setOninput("SrcapNum_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(form, "投产数量", "Num_", 4).setReadonly(true);
                AbstractField col1 = new DoubleField(form, "加工单价", "OriUP_", 4).setOninput("OriUP_oninput()")
                        .setOnclick("this.select()");
                // For this corporation the unit processing price cannot be edited on the line
                // form.
                if ("131033".equals(TFrmBOMDayProduce.this.getCorpNo())) {
                    col1.setReadonly(true);
                }
                new DoubleField(form, "金额", "Amount_", 4).setReadonly(true);
                new StringField(form, "备注", "Remark_", 4);
                CodeNameField col2 = new CodeNameField(form, "作业员", "WatchStaff_");
                col2.setNameField("WatchStaffName_");
                col2.setDialog("showDepartmentDialog");
                col2.setReadonly(true);

                new StringField(form, "订单单号", "OrdNo_").setReadonly(true);
                new StringField(form, "订序", "OrdIt_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("请依照实际情况填写");
            }

        }.build(jspPage, this, "TFrmBOMDayProduce", "TAppODToTB.download", "TAppODToTB.Modify");
    }

    // 删除单身一笔行记录
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);

        // This is the redirect version of the line delete. The message is stored in the modify
        // page's buffer so the reloaded page can show it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dataSet = obj.open(tbNo);
            String it = getRequest().getParameter("it");

            if (dataSet.locate("It_", it))
                dataSet.delete();

            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }

        return new RedirectPage(this, "TFrmBOMDayProduce.modify");
    }

    public IPage appendStep1() {
        // The appendHead buffer is cleared in its own block before it is filled again. This keeps
        // a department or warehouse left over from an earlier attempt from reaching appendHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead")) {
            buff.clear();
        }

        String deptCode;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead")) {
            String localWHCode = ((LocalDefaultWHIn) Application.getBean(LocalDefaultWHIn.class)).getValue(this);
            buff.setValue("localWH", localWHCode);
            deptCode = ((LineDepartment) Application.getBean(LineDepartment.class)).getValue(this);
            buff.setValue("deptCode", deptCode);
        }

        // With no default line department, the user is sent to the department picker. selectTarget
        // tells the picker to return to appendHead, and proirPage is its back link.
        if ("".equals(deptCode)) {
            // 如果部门代码为空，则去访问部门选择信息
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "SelectDeptInfo")) {
                buff.setValue("selectTarget", "TFrmBOMDayProduce.appendHead");
                buff.setValue("proirPage", "TFrmBOMDayProduce");
                buff.setValue("selectTitle", "选择部门");
            }


            String pageUrl = "SelectDeptInfo";

            // Each registered plugin receives the page chosen by the plugin before it, so the last
            // plugin decides where the user goes. With no plugins the target stays SelectDeptInfo.
            for (var api : PluginsFactory.getPluginsList(this, TFrmBOMDayProduct_appendStep1Impl.class)) {
                pageUrl = api.appendStep1_getRedirectPage(pageUrl);
            }

            return new RedirectPage(this, pageUrl);
        }

        return new RedirectPage(this, "TFrmBOMDayProduce.appendHead");
    }


    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmBOMDayProduce");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // Step 1 never writes corpCode, so it is only set when the department selection page
            // stores it. Otherwise CostCorpNo_ gets whatever getValue returns for a missing key.
            String corpCode = jspPage.getValue(buff, "corpCode");

            // If no local warehouse is stored in the buffer, the corporation's default warehouse
            // is used instead.
            if (localWH.trim().isEmpty()) {
                localWH = DefaultCWCode.getString(this);
            }

            DataRow headIn = obj.dataSet.head();
            headIn.setValue("TB_", TBType.OP.name());
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("TBDate_", new FastDate());

            // 204008 的报工单日期默认为前一天
            if ("204008".equals(getCorpNo())) {
                headIn.setValue("TBDate_", new FastDate().inc(Datetime.DateType.Day, -1).getDate());
            }
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PlanNum_", 0);
            headIn.setValue("WorkNum_", 0);
            headIn.setValue("PrintTimes_", 0);
            headIn.setValue("WorkTime_", 0);
            headIn.setValue("TAmount_", 0);
            headIn.setValue("WorkType_", 2);

            // 设置默认取前道部门 TakeDept_
            String defTakeDept = OPDefaultTakeDept.value(this);
            // A configured default upstream department also switches the work type from 2 to 1.
            // The two settings are always changed together.
            if (!Utils.isEmpty(defTakeDept)) {
                headIn.setValue("TakeDept_", defTakeDept);
                headIn.setValue("WorkType_", 1);
            }


            headIn.setValue("WHCode_", localWH);
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CostCorpNo_", corpCode);

            // If the insert fails, the message is stored in the list page's buffer before
            // redirecting there, so the list page can show why no report was created.
            if (!obj.append()) {
                buffSelect.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }

            String tbNo = obj.dataSet.head().getString("TBNo_");

            return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
        }
    }


    public IPage importWP() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
        header.setPageTitle("选择派工单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                TBType.WP.name(),
                TBType.OP.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("导入派工明细到报工单，计算逾期天数");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.importWP");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmBOMDayProduce.modify")) {

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            // The return value is not used; the call only reads redirectPage through the dialog
            // helper against this buffer.
            jspPage.getValue(buff, "redirectPage");

            VuiForm search = new VuiForm(jspPage.getContent());

            // 查询表信息
            DataRow dataIn = new DataRow();

            search.action("TFrmBOMDayProduce.importWP")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);


            int display;

            // On a phone the optional filters are hidden by default and a phone template is used.
            // On desktop they can be shown on demand.
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importWP_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importWP_search_pc");
            }

            var formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(0);
            // The default order date range is the last seven days up to today. loadConfig and
            // readAll run later, so saved settings or submitted values can replace these defaults.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            dataIn.setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString("订单单号", "TBNo_"));

            search.addBlock(formStyle.getDateRange("交期日期", "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);

            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);

            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", new String[]{"showBOMProcessDialogDialog"})
                    .field("ProcCode_,ProcName_"));
            // The process search field starts with the value from getProcCode, and later request
            // or config values can replace it.
            Proc proc = getProcCode();
            dataIn.setValue("ProcCode_", proc.code());
            dataIn.setValue("ProcName_", proc.name());

            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            search.addBlock(formStyle.getString("规格查询", "Spec_"));

            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true));
            search.addBlock(formStyle.getString("派工单号", "WKNo_")).display(display);
            search.addBlock(formStyle.getBoolean("查看所有订单", "ShowAll")).display(display);
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_")).display(display);

            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");

            // The service is only called after an explicit submit or when paging. A first visit
            // shows only the search form, with its defaults from the previous week.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                DataRow headIn = new DataRow();

                headIn.copyValues(search.dataRow());
                // The department comes from the modify page's buffer, not from the search form, so
                // the dispatch lines listed match the department of the report being edited.
                // SearchWK asks the service for dispatch-level rows.
                headIn.setValue("DeptCode_", modifyBuff.getString("deptCode")).setValue("SearchWK", true);

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    String ordNo = record.getString("TBNo_");
                    String it = record.getString("It_");
                    // Each checkbox value joins order number, line number, process code and
                    // dispatch number with "=", for example "OD001=3=P01=WK009". The "加入" footer
                    // button collects these values, so a field that contains "=" would shift the
                    // parts.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s=%s\"/>", ordNo, it,
                            record.getString("ProcCode_"), record.getString("WKNo_"));
                });
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_", "It_");
                StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 5);
                DateField col3 = new DateField(grid, "订单日期", "TBDate_");
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                DateField col6 = new DateField(grid, "计划交期", "OutDate_");
                StringField col7 = new StringField(grid, "制程", "ProcName_", 5);
                DoubleField col8 = new DoubleField(grid, "生产数量", "MakeNum_", 4);
                DoubleField col10 = new DoubleField(grid, "加工单价", "OriUP_", 4);
                DoubleField col9 = new DoubleField(grid, "派工数量", "WKNum_", 3);
                new DoubleField(grid, "已投", "FinishNum", 3);
                StringField col11 = new StringField(grid, "派工单号", "WKNo_", 5);
                DateField col12 = new DateField(grid, "派工日期", "WKDate_");
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                // The remark cell spans every master column but one, because the first cell of
                // this line is the "_blank" filler, so the remark lines up under the data columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col12).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> {
                        // On desktop each master row is followed by a remark line, which is hidden
                        // when that row's Remark_ is empty, so rows without a remark take a single
                        // line.
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

            }

        }
        return jspPage;
    }

}
