/*
 * Serves the processing quotation document as a set of web actions: a search list, a modify page,
 * a creation wizard, a check before the document takes effect, a save from the page script, line
 * deletion, adding goods, Excel import and export, and status changes. Most actions read the
 * document number `tbNo` from a per-user `MemoryBuffer` keyed by the user code and
 * "TFrmProcDepute.modify", so they only work after a document has been opened there. Those actions
 * also leave a `msg` in that buffer before redirecting back to modify. A document is created in
 * order: `appendStep1`, department selection, `appendStep2`, process selection, `appendHead`, then
 * modify. Lines can be edited only while the head `Status_` is 0.
 */
package site.obvoro.manufacture.cd.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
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
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.StatusMessage;

/**
 * Registered as a prototype-scoped Spring bean, so each request gets its own form instance. The
 * permission code here is the same one `PassportRecord` checks in `execute` and `deleteBody`.
 */
@Webform(module = "TMake", name = "加工报价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.other")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-12-06")
public class TFrmProcDepute extends CustomForm implements ShoppingForm {

    /**
     * Builds the search list. A form filled from defaults, the user's buffer and the request is
     * sent to `Search_ProcDepute`. The result is shown as cards on phones or as a grid otherwise.
     * A message left behind by a failed `appendHead` is shown once.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("加工报价单");
        UIFooter footer = page.getFooter();
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        // Only users who may append under "make.stdcost.other" get the button that starts the
        // creation wizard at `appendStep1`.
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmProcDepute.appendStep1");
        }
        // Uses the buffer key user code plus "TFrmProcDepute". This is the key `appendHead` writes
        // its failure `msg` into, which is why that message is read from this buffer near the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute"})) {
            page.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();"); // 设定行指示鼠标位置
            });
            // Default search values: both dates are today, the status filter is "-2" and at most
            // 500 records are requested. `form.readAll` below may replace each of them with
            // buffered or posted values.
            var search = new DataRow()
                    .setValue("TBDate_From", new FastDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("Status_", "-2")
                    .setValue("maxRecord", 500);

            // 查询表单
            VuiForm form = new VuiForm(page.getContent());
            // Binds the form to the buffer opened above and to the default row, before the blocks
            // are added and values are read.
            form.buffer(buff);
            form.dataRow(search);
            form.strict(false);
            form.action("TFrmProcDepute");
            // On phones the optional blocks (operator and process) start hidden. On other clients
            // they are switched to a selectable display and use a separate PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 电脑端设置为选择显示
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 默认风格
            var style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("报价单号", "TBNo_"), "maxRecord"));// 增加查询数量UI
            // 时间区间
            form.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // 部门编号
            form.addBlock(style.getCodeName("部门名称", "DeptCode_", //
                    new String[]{"showDepartmentDialog"}));
            // {0}-显示所有制单人员，{1}-只显示本人制单
            boolean showAllCus = ShowAllCus.isOn(this);
            // The operator filter block is added only when the `ShowAllCus` option is on for this
            // user. Otherwise no operator condition can be entered.
            if (showAllCus) {
                // 制单人员名称
                form.addBlock(style.getCodeName("制单人员", "AppUser_", //
                        new String[]{DialogConfig.showUserDialog()}))
                        .display(display);
            }
            // 制程查询
            form.addBlock(style.getCodeName("制程查询", "Proc_", //
                    new String[]{"showBOMProcessDialogDialog"}))
                    .display(display);
            // 报价单状态
            form.addBlock(StatusField.get("Status_"));

            // Loads the saved form configuration first, then reads the request. Values posted with
            // "submit" therefore end up in `form.dataRow()`, which is what the service receives.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");
            // 通过接口取数据
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_ProcDepute //
                    .callLocal(this, form.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a card per record built from blocks; every other client gets a table grid
            // over the same `dataOut`.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var commonChunkStyle = new SsrChunkStyleCommon();

                // 报价单号
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    // The URL supplier reads `TBNo_` from the current record of `dataOut` when it
                    // is called. Each card's number then links to modify for that document.
                    block.slot1(commonChunkStyle.getTBNo(dataOut, "报价单号：",
                            "TBNo_", "Status_", () -> {
                                var url = new UrlRecord();
                                url.setSite("TFrmProcDepute.modify");
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                return url.getUrl();
                            }));
                }
                // 单据日期+部门简称
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("单据日期", "TBDate_"));
                    block.slot1(chunkStyle.getRowString2("部门简称", "DeptName_"));
                }
                // 制程简称+管理编号
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("制程简称", "ProcName_"));
                    block.slot1(chunkStyle.getRowString2("管理编号", "ManageNo_"));
                }
                // 备注
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                var grid = page.createGrid(page.getContent(), dataOut);
                // 序号
                new ItField(grid);
                // 单号
                var fdTBNo = new TBNoField(grid, "报价单号", "TBNo_", "Status_");
                fdTBNo.setShortName("");
                // Each grid row links to modify with its own `TBNo_` as the `tbNo` parameter.
                fdTBNo.createUrl((row, url) -> {
                    url.setSite("TFrmProcDepute.modify");
                    url.putParam("tbNo", row.getString("TBNo_"));
                });
                new DateField(grid, "单据日期", "TBDate_");
                new StringField(grid, "部门简称", "DeptName_", 6);
                new StringField(grid, "制程简称", "ProcName_", 4);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new StringField(grid, "备注", "Remark_", 6);
            }

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("用于加工报价的登记、修改");

            // 工具栏按钮
            UISheetUrl urls = new UISheetUrl(toolbar);
            UrlRecord url = urls.addUrl();
            url.setSite("TSchProcDepute");
            url.setName("加工报价查询");

            // appendHead 失败时留下的消息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Opens one document for editing through an anonymous `CustomModifyDocument`. The overridden
     * hooks supply the script, head fields, body columns, footer, totals, toolbar links and buffer
     * updates. The service names set at the end tell `doc.execute()` how to download, modify and
     * change the status of the document.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().addLeftMenu("TFrmProcDepute", "加工报价单");
        page.getHeader().setPageTitle("修改加工报价单");
        // 上方HTML文档
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("合格系数为质量系数（合格），让步系数为质量系数（让步接受），不合格系数为质量系数（不合格）");
        help.addLine("商品可以有多个产能系数，可以点复制将商品向下复制一行");
        // 加工报价单同商品重复处理
        boolean checkProcUPRepeat = CorpConfig.checkProcUPRepeat(this);

        CustomModifyDocument doc = new CustomModifyDocument(this, page) {
            @Override
            public void initScript(UIFormHorizontal form) {
                // 引用js
                page.addScriptFile("js/make/cd/TFrmProcDepute_modify-1.js");
                // The external script file is added before the inline code, so `page_main` exists
                // when it is called with the head status and the repeat flag. `initTran` receives
                // the auto-save seconds from `TranAutoSave`.
                int status = form.current().getInt("Status_");
                page.addScriptCode(html -> {
                    html.println("page_main(%s, %s);", status, checkProcUPRepeat);
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            // Head fields are mostly read-only; only the date, management number and remark are
            // left editable. `Depute_` is rendered as a hidden field.
            @Override
            public void initHeadFields(UIFormHorizontal form) {
                // 是否为单到价
                new StringField(form, "", "Depute_").setHidden(true);
                // 报价单号
                new StringField(form, "报价单号", "TBNo_")
                        .setReadonly(true);
                // 部门名称
                new StringField(form, "部门名称", "DeptName_")
                        .setReadonly(true);
                // 制程名称
                new StringField(form, "制程名称", "ProcName_")
                        .setReadonly(true);
                // 单据日期
                new DateField(form, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                // Tax type and tax rate are shown, read-only, only when the downloaded head has
                // `Depute_` true. The same flag decides below whether the tax-inclusive price
                // column exists.
                boolean depute = dataOut().head().getBoolean("Depute_");
                if (depute) {
                    // 税别、税率只读显示
                    new OptionField(form, "税别", "TaxType_")
                            .put("0", "零税")
                            .put("1", "应税外加")
                            .put("2", "应税内含")
                            .setReadonly(true);
                    new StringField(form, "税率", "TaxRate_")
                            .setReadonly(true);
                }
                // 管理编号
                new StringField(form, "管理编号", "ManageNo_");
                // 备注
                new StringField(form, "备注", "Remark_");

                // 更新人员
                new UserField(form, "更新人员", "UpdateUser_", "UpdateName")
                        .setReadonly(true);
                // 建档人员
                new UserField(form, "建档人员", "AppUser_", "AppName")
                        .setReadonly(true);
            }

            // Builds the line columns. Every editable column is read-only unless `status` is 0,
            // and the delete column is added only at status 0. Phones get a fixed multi-line
            // layout; other clients get their column layout from `GridColumnsManager`. Returns
            // null.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                boolean depute = this.dataOut().head().getBoolean("Depute_");
                // 序号
                var fdIt = new StringField(grid, "序", "It_", 2);
                fdIt.setAlign("center");
                fdIt.setShortName("");

                // 商品编号
                AbstractField fdPartCode = new StringField(grid, "商品编号", "PartCode_", 4);
                AbstractField fdDesc = new DescSpecField(grid, "品名规格", "PartCode_");
                fdDesc.setShortName("");
                // 单位
                var fdUnit = new StringField(grid, "单位", "Unit_", 3);
                // 单价
                var fdOriUP = new DoubleField(grid, "单价", "OriUP_", 3);
                // Editing the unit price triggers the page script's `onGridEdit` for that cell.
                // The tax-inclusive price and the three quality factors use the same hook.
                fdOriUP.setReadonly(status != 0);
                fdOriUP.getEditor().setOnUpdate("onGridEdit(this)");
                // 含税价
                if (depute) {
                    var fdTaxUP = new DoubleField(grid, "含税价", "TaxUP_", 3);
                    fdTaxUP.setReadonly(status != 0);
                    fdTaxUP.getEditor().setOnUpdate("onGridEdit(this)");
                }

                // 最小批量
                var fdMinNum = new DoubleField(grid, "最小批量", "MinNum_", 0);
                // 最大批量
                var fdMaxNum = new DoubleField(grid, "最大批量", "MaxNum_", 0);
                // Minimum and maximum batch become editable, with width 4, only when
                // `SupplyQuotationGrade` is on and the document is at status 0. Otherwise they
                // keep the read-only defaults they were created with.
                if (SupplyQuotationGrade.isOn(this)) {
                    fdMaxNum.setReadonly(status != 0).setWidth(4);
                    fdMinNum.setReadonly(status != 0).setWidth(4);
                }
                // 质量系数A
                var fdQualityA = new DoubleField(grid, "合格系数", "QualityA_");
                // 质量系数B
                var fdQualityB = new DoubleField(grid, "让步系数", "QualityB_");
                // 质量系数C
                var fdQualityC = new DoubleField(grid, "不合格系数", "QualityC_");
                // 产能系数
                var fdFlowCapacity = new StringField(grid, "产能系数（起始-结束：系数）", "FlowCapacity", 6);
                // The capacity text column opens the script's `setFlowCapacity` on click and is
                // editable only at status 0. The separate start, end and factor columns after it
                // hold the numeric values that `saveData` copies.
                fdFlowCapacity.setOnclick("setFlowCapacity(this)");
                fdFlowCapacity.setReadonly(status != 0);
                // 产能系数
                var fdFlowCapacity_ = new DoubleField(grid, "产能系数", "FlowCapacity_", 0);
                // 产能系数（起始值）
                var fdFlowStart_ = new DoubleField(grid, "产能系数（起始值）", "FlowStart_", 0);
                // 产能系数（结束值）
                var fdFlowEnd_ = new DoubleField(grid, "产能系数（结束值）", "FlowEnd_", 0);

                fdQualityA.setReadonly(status != 0);
                fdQualityA.getEditor().setOnUpdate("onGridEdit(this)");
                fdQualityB.setReadonly(status != 0);
                fdQualityB.getEditor().setOnUpdate("onGridEdit(this)");
                fdQualityC.setReadonly(status != 0);
                fdQualityC.getEditor().setOnUpdate("onGridEdit(this)");
                fdFlowCapacity_.setReadonly(status != 0);
                fdFlowStart_.setReadonly(status != 0);
                fdFlowEnd_.setReadonly(status != 0);

                var fdRemark = new OperaField(grid);
                fdRemark.setWidth(3).setField("opera2");
                fdRemark.setValue("备注").setName("备注");
                fdRemark.setShortName("");
                fdRemark.createUrl(
                        (row, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo())));
                // 复制
                OperaField fdCopy = new OperaField(grid);
                fdCopy.setWidth(3).setField("opera3");
                fdCopy.setValue("复制").setName("复制");
                fdCopy.setShortName("");
                // Copy calls the script's `copyBody` with the current status and repeat flag. For
                // example, an editable document with the flag on produces `copyBody(this,0,true)`.
                fdCopy.createUrl((row, url) -> url.setSite("#")
                        .setOnclick(String.format("copyBody(this,%s,%s)", status, checkProcUPRepeat))
                );

                // 删除
                fdDelete.createUrl((row, url) -> {
                    url.setSite(String.format(
                            "javascript:deleteAlter('TFrmProcDepute.deleteBody',%s,'', () => page_main(%s,%s))"
                            , row.getInt("It_"), status, checkProcUPRepeat));
                });
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                AbstractGridLine line = grid.getLine(1);
                // 备注
                new StringField(line, "", "blank");
                var fdRemark1 = new StringField(line, "备注", "Remark_", 6);
                fdRemark1.setReadonly(status != 0);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Phones get stacked lines: number and description, with delete only at status 0;
                // unit and price; batch limits only when `SupplyQuotationGrade` is on; and the
                // remark.
                if (TFrmProcDepute.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(fdIt, fdDesc, fdDelete);
                    } else {
                        grid.addLine().addItem(fdIt, fdDesc);
                    }
                    grid.addLine().addItem(fdUnit, fdOriUP).setTable(true);
                    if (SupplyQuotationGrade.isOn(this)) {
                        grid.addLine().addItem(fdMinNum, fdMaxNum).setTable(true);
                    }
                    grid.addLine().addItem(fdRemark1).setTable(true);
                } else {
                    // Only the part code column is passed in as the item list. Whether the loaded
                    // layout may be edited follows `status == 0`.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(fdPartCode);
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(gridLine -> gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_"))));
                    var gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmProcDepute.modify", items, status == 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                if (status == 0) {
                    footer.addButton("增加", "TFrmProcDepute.selectProduct?tbNo=" + this.dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
            }

            // Adds up `OriUP_` over every line, without weighting by any quantity. For example,
            // lines priced 2.5 and 3 show 5.5. `first()` resets the cursor so the loop starts from
            // the first record whatever position earlier code left.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataSet) {
                double totalOriUP = 0D;
                dataSet.first();
                while (dataSet.fetch()) {
                    totalOriUP += dataSet.getDouble("OriUP_");
                }
                new StrongItem(section) //
                        .setName("单价合计").setValue(totalOriUP).setId("totalOriUP");
            }

            // Export is always offered. Excel import and the link to `setCustomGrid` appear only
            // at status 0, and the custom-grid link is also hidden on phones.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataSet, MemoryBuffer buff) {
                UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
                UrlRecord url = exportUrl.addUrl();
                url.setName("批次导出商品");
                url.setSite("TFrmProcDepute.exportExcel");
                url.putParam("service", getServiceDownload());
                url.putParam("exportKey", getServiceDownloadExportKey());
                int status = dataSet.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl urls = new UISheetUrl(toolbar);
                    UrlRecord recordImport = urls.addUrl();
                    recordImport.setName("批次导入商品");
                    recordImport.setSite("TFrmProcDepute.importExcel");
                    if (!TFrmProcDepute.this.getClient().isPhone()) {
                        urls.addUrl().setName("表格自定义").setSite("TFrmProcDepute.setCustomGrid");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            // At status 0 the document is written to the shopping list for type CE with its line
            // count; at any other status it is removed. `Depute_` is kept in the buffer because
            // `importExcel` reads it to decide whether to add a tax-inclusive price column.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                var shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.CE, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.CE, tbNo);
                }
                // 保存是否为单到价
                buff.setValue("Depute_", dataOut.head().getBoolean("Depute_"));
            }
        };
        // These values are set after the anonymous subclass is built and before `execute()`, which
        // then uses the download, modify and status-update services named here.
        doc.setFormId("TFrmProcDepute");
        doc.setFormName("加工报价单");
        doc.setServiceDownload("TAppProcDepute.download");
        doc.setServiceModify("TAppProcDepute.modify");
        doc.setServiceUpdateStatus("TAppProcDepute.update_status");
        return doc.execute();
    }

    /**
     * Queues an export of the data behind the modify page under this action's name.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this) //
                .export("TFrmProcDepute.modify", "TFrmProcDepute.exportExcel");
    }

    /**
     * Runs before a document takes effect. The `checkTBNo` service returns lines already quoted on
     * earlier documents. If there are none, or the user confirmed with `submit`, the status is set
     * to 1 and the user returns to modify with a result message. Otherwise the matching lines are
     * listed with a button that repeats this action with `submit=true`.
     */
    public IPage check() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptCode(html -> {
            html.print("$('#button1').click(function() { "); // 点击按钮后给个遮罩，防止用户重复操作
            html.print("showMsg('系统正在处理您的请求...');");
            html.print("});");
        });
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.modify"})) {
            String tbNo = page.getValue(buff, "tbNo");
            String submit = getRequest().getParameter("submit");
            // Without a buffered `tbNo` nothing can be checked, so the error is left in the modify
            // buffer and the user is sent back there.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，报价单号不存在！");
                return new RedirectPage(this, "TFrmProcDepute.modify");
            }
            ServiceSign svr = ManufactureServices.TAppProcDepute.checkTBNo.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProcDepute.modify");
            }
            DataSet dataOut = svr.dataOut();
            // For example, a first visit with two earlier matches shows the list. Clicking "生效"
            // posts `submit=true`, and the status is then changed even though matches exist.
            if (dataOut.eof() || (submit != null && !"".equals(submit))) {
                ServiceSign statusSvr = ManufactureServices.TAppProcDepute.update_status //
                        .callLocal(this, new DataRow()
                                .setValue("TBNo_", tbNo) //
                                .setValue("Status_", 1));
                if (statusSvr.isFail()) {
                    buff.setValue("msg", String.format("单据生效失败，原因：%s", statusSvr.message()));
                } else {
                    buff.setValue("msg", "单据生效成功！");
                }
                return new RedirectPage(this, "TFrmProcDepute.modify");
            }
            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmProcDepute", "加工报价单");
            header.addLeftMenu("TFrmProcDepute.modify", "修改加工报价单");
            header.setPageTitle("生效检测");
            UIFooter footer = page.getFooter();
            footer.addButton("生效", "TFrmProcDepute.check?submit=true");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(
                    String.format("系统检测到您这张报价单 %s 有如下几项之前已经有登记过报价单，请确认！", tbNo));
            help.addLine("确认无误后，您可以点击左下方生效按钮，继续生效此报价单，也可以点击左上方修改加工报价单的链接返回修改！");

            // The grid shows each matching line with its own number and line number, plus `TBNos`.
            // The extra stacked lines are built only on phones.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            // 序号
            ItField fdItNo = new ItField(grid);
            // 单号
            AbstractField fdTBNo = new StringField(grid, "单号", "TBNo_", 6);
            AbstractField fdIt = new StringField(grid, "单序", "It_", 3);
            // 品名规格
            DescSpecField fdDesc_ = new DescSpecField(grid, "品名规格", "PartCode_");
            fdDesc_.setShortName("");
            // 单位
            AbstractField fdUnit = new StringField(grid, "单位", "Unit_", 3);
            // 价格
            AbstractField fdOriUP = new StringField(grid, "价格", "OriUP_", 3);
            AbstractField fdTBNos = new StringField(grid, "报价单号-序", "TBNos", 12);
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdItNo, fdDesc_);
                grid.addLine().addItem(fdTBNo, fdIt).setTable(true);
                grid.addLine().addItem(fdUnit, fdOriUP).setTable(true);
                grid.addLine().addItem(fdTBNos).setTable(true);
            }
        }
        return page;
    }

    /**
     * Opens the column customization page for the modify grid. It posts back to this action and
     * names modify as its owner page, so `GridColumnsManager` there can load the saved layout.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmProcDepute", "加工报价单");
        page.addMenuPath("TFrmProcDepute.modify", "修改加工报价单");
        page.setOwnerPage("TFrmProcDepute.modify");
        page.setAction("TFrmProcDepute.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Saves the lines edited in the page script. It downloads the current document, overlays the
     * posted head values and the 13 listed line fields matched by `It_`, then sends the whole set
     * to the modify service. The result is written to the response as a `ResultMessage`, and the
     * method returns null because the response has already been written.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.modify"})) {
            // The buffer is closed before any service call; only `tbNo` is needed from it. An
            // empty number ends the request with a message.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        var svr1 = new LocalService(this, "TAppProcDepute.download");
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // Posted head values are copied onto the downloaded head, so the head sent to modify
        // combines stored values with those posted.
        dataOut.head().copyValues(dataSet.head());
        // Only these fields are copied from posted rows, so other posted columns, such as `Unit_`
        // or the capacity text, never reach the service.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "PartCode_", "OriUP_", "MinNum_", "MaxNum_", "Remark_",
                "TaxUP_", "QualityA_", "QualityB_", "QualityC_", "FlowCapacity_", "FlowStart_", "FlowEnd_")) {
            defs.add(code);
        }
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                dataOut.copyRecord(dataSet.current(), defs);
            } else {
                dataOut.append().copyRecord(dataSet.current(), defs);
                dataOut.setValue("Final_", false);
            }
        }
        ServiceSign svr = ManufactureServices.TAppProcDepute.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one line, given by the `it` request parameter, from the buffered document through
     * `TFrmProcDeputeRecord`. The `PassportRecord` is put on the request as attribute "ps". On
     * both branches the result flag is set to true, so the caller gets the outcome from the
     * message text.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        var jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        getRequest().setAttribute("ps", new PassportRecord(this, "make.stdcost.other"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.modify"});
             TFrmProcDeputeRecord obj = new TFrmProcDeputeRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // Stops with a `DataValidateException` when no document number is buffered, before the
            // record is opened.
            DataValidateException.stopRun("缓存出错，找不到加工报价单号！", "".equals(tbNo));
            obj.open(tbNo);
            if (!obj.delete(it)) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * First wizard step. It prepares the department selection page's buffer with the next action
     * (`appendStep2`), the previous page and the title, then redirects there.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "SelectDeptInfo"})) {
            buff.setValue("selectTarget", "TFrmProcDepute.appendStep2");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", "选择部门");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Keeps the chosen `deptCode` in the buffer that `appendHead` reads. It then prepares the
     * process selection page to continue at `appendHead`, with `appendStep1` as its previous page.
     */
    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.appendHead"})) {
            buff.setValue("deptCode", getRequest().getParameter("deptCode"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "SelectProcess"})) {
            buff.setValue("selectTarget", "TFrmProcDepute.appendHead");
            buff.setValue("proirPage", "TFrmProcDepute.appendStep1");
            buff.setValue("selectTitle", "选择制程");
        }
        return new RedirectPage(this, "SelectProcess");
    }

    /**
     * Creates the document head: type CE, status 0, the chosen process and department, `Final_`
     * false and today's date. On success the user is redirected to modify with the number read
     * back from the head after `append()`. On failure the message goes to the list page's buffer
     * and the user returns to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.appendHead"});
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute"});
             TFrmProcDeputeRecord obj = new TFrmProcDeputeRecord(this);) {
            String procCode = getRequest().getParameter("procCode");
            DataRow head = obj.dataSet.head();
            head.setValue("TB_", TBType.CE.name());
            head.setValue("Status_", 0);
            head.setValue("ProcCode_", procCode);
            head.setValue("Final_", false);
            head.setValue("DeptCode_", buff.getString("deptCode"));
            head.setValue("TBDate_", new FastDate());
            if (!obj.append()) {
                buffSelect.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmProcDepute");
            } else {
                String tbNo = obj.dataSet.head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmProcDepute.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Gets the goods-selection page registered for this action from `SelectPageFactory` and runs
     * it.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmProcDepute.selectProduct");
        return gather.exec();
    }

    /**
     * Adds selected goods as lines of the buffered document. Each part is looked up in stock,
     * given copied description, specification, price and unit, a line number, a tax-inclusive
     * price when `Depute_` is set, and quality factors of 1. `modify()` runs once after all items.
     * An early return or an exception therefore saves none of the batch. On success the shopping
     * list count is updated.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.modify"});
             TFrmProcDeputeRecord obj = new TFrmProcDeputeRecord(this);) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // If `tbNo` is missing from the buffer, the handle only gets a message and no document
            // is opened.
            if (Utils.isEmpty(tbNo)) {
                sh.addMessage("当前加工报价单缓存已失效，请您重新打开加工报价单进行商品添加！");
                return;
            }
            // 读取报价单
            DataSet dsProc = obj.open(tbNo);
            // 是否单到价
            boolean depute = dsProc.head().getBoolean("Depute_");
            // 税别
            int taxType = dsProc.head().getInt("TaxType_");
            // 税率
            double taxRate = dsProc.head().getDouble("TaxRate_");
            for (var item : items) {
                String partCode = item.getPartCode();
                var svr = StockServices.TAppPartStock.SelectProduct //
                        .callLocal(this, DataRow.of("PartCode_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // A part already on the document stops the whole batch unless
                // `SupplyQuotationGrade` is on, in which case the same part may appear on several
                // lines. When `locate` finds a match it moves the cursor there, so the message
                // shows that line's description and specification.
                if (!SupplyQuotationGrade.isOn(this) && dsProc.locate("PartCode_", partCode)) {
                    String msg = "品名规格【%s,%s】的物料已在清单中";
                    sh.addMessage(String.format(msg, dsProc.getString("Desc_"), dsProc.getString("Spec_")));
                    return;
                }
                dsProc.append();
                dsProc.copyRecord(data.current(), new String[]{"Desc_", "Spec_", "OriUP_", "Unit_"});
                // 序号
                dsProc.setValue("It_", dsProc.recNo());
                if (depute) {
                    // 零税时含税价等于单价
                    if (taxType == 0) {
                        dsProc.setValue("TaxUP_", dsProc.getDouble("OriUP_"));
                    } else {
                        // The rate is used as a fraction. For example, `OriUP_` 10 with `TaxRate_`
                        // 0.13 gives `TaxUP_` 11.3; tax type 0 keeps 10.
                        dsProc.setValue("TaxUP_", dsProc.getDouble("OriUP_") * (1 + taxRate));
                    }
                }
                dsProc.setValue("TBNo_", tbNo);
                dsProc.setValue("PartCode_", partCode);
                // 合格系数
                dsProc.setValue("QualityA_", 1);
                // 让步系数
                dsProc.setValue("QualityB_", 1);
                // 不合格系数
                dsProc.setValue("QualityC_", 1);
                dsProc.setValue("Final_", false);
            }
            // `dsProc.size()` after the save is the document's total line count, old and new. That
            // count is both reported to the handle and written to the shopping list.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            } else {
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsProc.size());
                // 记录购物清单
                Application.getBean(this, ShoppingImpl.class).write(TBType.CE, tbNo, dsProc.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }

    }

    /**
     * Changes a document's status from request parameters and prints a JSON `StatusMessage`. It
     * holds a "status" flag and, keyed by `tbNo`, either the failure reason or the text that
     * `getStatus()` maps to the requested status value.
     */
    public void updatStatus() throws IOException {
        String status = getRequest().getParameter("status");
        String tbNo = getRequest().getParameter("tbNo");
        StatusMessage msg = new StatusMessage();
        var svr = ManufactureServices.TAppProcDepute.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", status));
        if (svr.isFail()) {
            msg.add("status", false);
            msg.add(tbNo, "更新失败，原因：" + svr.message());
        } else {
            msg.add("status", true);
            msg.add(tbNo, msg.getStatus().get(status));
        }
        getResponse().getWriter().print(msg.getJSON());
    }

    /**
     * Shows an upload form and handles its buttons. "下载模版" returns the template, which gets a
     * tax-inclusive price column when the buffered `Depute_` is true and batch columns when
     * `SupplyQuotationGrade` is on. "导入" feeds the file's records through `excelModify` and
     * redirects to modify. Column errors and any other errors are written into the form instead.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage page = new UICustomPage(this);
        UIHeader head = page.getHeader();
        head.addLeftMenu("TFrmProcDepute", "加工报价单");
        head.addLeftMenu("TFrmProcDepute.modify", "修改加工报价单");
        head.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("从excel导入加工报价明细");

        UIForm form = new UIForm(page.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        new UIText(form).setText("<p>注：当加工报价单记录为空时，才允许从Excel导入！</p>");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("导入").setId("importFile");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmProcDepute.modify"})) {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmProcDepute.importExcel");
            imp.init();
            // 展示含税价
            if (buff.getBoolean("Depute_")) {
                var col = new ImportNumberColumn();
                col.setCode("TaxUP_");
                col.setName("含税价");
                imp.getTemplate().getColumns().add(col);
            }
            // 是否开启《供应商报价等级档次维护》
            if (SupplyQuotationGrade.isOn(this)) {
                ImportNumberColumn col = new ImportNumberColumn();
                col.setCode("MinNum_");
                col.setName("最小批量");
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("MaxNum_");
                col1.setName("最大批量");
                imp.getTemplate().getColumns().add(col);
                imp.getTemplate().getColumns().add(col1);
            }
            // 如果是下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // 如果不点击导入按钮
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return page;
            }
            DataSet dataSrc = imp.dataSet();
            if (dataSrc.eof()) {
                page.setMessage("请先选择需要导入的文件！");
                return page;
            }

            // Each record of `dataSrc` is turned into a `DataSet` by `readFileData` and saved by
            // its own `excelModify` call. If a later record fails, the earlier ones have already
            // been saved.
            String tbNo = page.getValue(buff, "tbNo");
            while (dataSrc.fetch()) {
                DataSet dataSet = imp.readFileData(dataSrc.current());
                this.excelModify(dataSet, tbNo);
            }
            buff.setValue("msg", "批次导入商品修改成功！");
            return new RedirectPage(this, "TFrmProcDepute.modify");
        } catch (ColumnValidateException err) {
            // The column index is shown one-based. For example, an error at row 3 with `getCol()`
            // 2 is shown as "第3行第3列".
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return page;
    }

    /**
     * 从excel导入编辑
     *
     * @param dataSet excel数据
     * @param tbNo    报价单号
     * @throws DataValidateException 数据校验或服务调用失败
     */
    private void excelModify(DataSet dataSet, String tbNo) throws DataValidateException {
        // 调用下载服务
        ServiceSign downloadSvr = ManufactureServices.TAppProcDepute.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (downloadSvr.isFail()) {
            throw new DataValidateException(downloadSvr.message());
        }
        // 数据初始化
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(downloadSvr.dataOut().head());
        dataIn.appendDataSet(downloadSvr.dataOut());
        // 获取单据税率
        double taxRate = dataIn.head().getDouble("TaxRate_");
        dataSet.first();
        // dataIn 为当前加工报价单数据
        // dataSet 从excel中读取到的数据
        while (dataSet.fetch()) {
            // Every row needs a part code that exists as a part record. The first failing row
            // throws, so nothing from this data set is saved.
            if ("".equals(dataSet.getString("PartCode_"))) {
                throw new DataValidateException("商品编号不允许为空！");
            }
            // 校验商品编号
            EntityOne.open(this, PartinfoEntity.class, dataSet.getString("PartCode_"))
                    .isEmptyThrow(() -> new DataValidateException//
                            (String.format("商品编号 %s 不存在，请检查是否填写正确", dataSet.getString("PartCode_"))));
            // Rows are matched by part code. An existing line is edited, taking the first line
            // with that code; an unknown code becomes a new line. `Remark_` is always overwritten,
            // even with an empty value.
            if (dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
            }
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // `It_` is reset to the record's position, so an edited line keeps a number equal to
            // its place in the data set.
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
            double oriUP = dataSet.getDouble("OriUP_");
            double taxUP = dataSet.getDouble("TaxUP_");
            // When only one price is given, the other is derived using the head's tax rate and
            // formatted to at most four decimals. For example, with rate 0.13, `OriUP_` 10 gives
            // `TaxUP_` 11.3, and `TaxUP_` 11.3 gives `OriUP_` 10. When both or neither are given,
            // both are copied as they are.
            if (oriUP != 0 && taxUP == 0) {
                // 根据单价计算含税价
                dataIn.setValue("OriUP_", oriUP);
                dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", oriUP * (1 + taxRate)));
            } else if (taxUP != 0 && oriUP == 0) {
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", taxUP / (1 + taxRate)));
                dataIn.setValue("TaxUP_", taxUP);
            } else {
                dataIn.setValue("OriUP_", oriUP);
                dataIn.setValue("TaxUP_", taxUP);
            }
            // The optional numeric columns are written only when the imported row has a value for
            // them, so missing columns keep the document's stored values.
            if (dataSet.current().hasValue("MinNum_")) {
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            }
            if (dataSet.current().hasValue("MaxNum_")) {
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
            }
            if (dataSet.current().hasValue("QualityA_")) {
                dataIn.setValue("QualityA_", dataSet.getDouble("QualityA_"));
            }
            if (dataSet.current().hasValue("QualityB_")) {
                dataIn.setValue("QualityB_", dataSet.getDouble("QualityB_"));
            }
            if (dataSet.current().hasValue("QualityC_")) {
                dataIn.setValue("QualityC_", dataSet.getDouble("QualityC_"));
            }
            if (dataSet.current().hasValue("FlowStart_")) {
                dataIn.setValue("FlowStart_", dataSet.getDouble("FlowStart_"));
            }
            if (dataSet.current().hasValue("FlowEnd_")) {
                dataIn.setValue("FlowEnd_", dataSet.getDouble("FlowEnd_"));
            }
            if (dataSet.current().hasValue("FlowCapacity_")) {
                dataIn.setValue("FlowCapacity_", dataSet.getDouble("FlowCapacity_"));
            }
        }
        // 如果服务调用失败，则抛出错误
        ServiceSign modifySvr = ManufactureServices.TAppProcDepute.modify.callLocal(this, dataIn);
        if (modifySvr.isFail()) {
            throw new DataValidateException(modifySvr.message());
        }
    }

    /**
     * Dispatches the named function to the base class's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
