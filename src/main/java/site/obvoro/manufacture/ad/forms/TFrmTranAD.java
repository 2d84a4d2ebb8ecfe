/*
 * Serves the web pages for finished-production warehouse receipts, document type AD. The pages
 * cover a searchable list, header and line editing, adding lines from a product picker, from order
 * lines or from production reports, a check before confirming, printing and PDF export, and a
 * monthly material-loss analysis. Each page method builds UI components, calls stock or
 * manufacture services locally, and shows the service's failure message in place of data. Pages
 * pass values through per-user MemoryBuffer entries keyed by form id, chiefly the
 * "TFrmTranAD.modify" buffer (receipt number, department, warehouse, process code) and a "msg"
 * entry that carries a result message across a redirect.
 */
package site.obvoro.manufacture.ad.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.ad.reports.TranADReport;

/**
 * The class is registered as a prototype-scoped Spring component, so each lookup of the bean
 * yields a new instance. The class-level permission is stock.tran.ad. Individual actions check the
 * same permission again through PassportRecord before offering append buttons.
 */
@Webform(module = "TStock", name = "完工入库单", group = MenuGroupEnum.日常操作)
@Permission(value = "stock.tran.ad")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-11")
public class TFrmTranAD extends CustomForm implements ShoppingForm {

    /**
     * Builds the receipt list page. It fills default filters and lets the search form overwrite
     * them from the request or its buffer. It then calls TAppTranAD.search and renders the rows as
     * cards on phones or as a grid elsewhere. Finally it adds help text, related links, plugin
     * links, an optional amount total and any pending message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("完工入库单");
        UIFooter footer = jspPage.getFooter();

        // The "增加单据" button appears only when the user's passport for stock.tran.ad allows
        // appending; it starts the creation flow at appendStep1.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranAD.appendStep1");
        }
        // Amounts are hidden only when the user's price visibility is upHide; any other level
        // shows the amount column or card slot and the amount total further down.
        boolean showInUP = new ReportOptions(this).getShowInUP() != TUserUPControl.upHide;

        // Plugins implementing the nested interface are collected up front so that each one can
        // attach its own links to the toolbar link section once the fixed links have been added.
        List<TFrmTranAD_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAD_executeImpl.class);

        // This buffer is keyed by user and the form id "TFrmTranAD". The search form keeps its
        // filter values here. appendHead writes a failure message to the same key's "msg" entry,
        // which is shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // These defaults apply when neither the request nor the buffer supplies a value:
            // number and search text start as "AD*", both dates are today, the status filter is
            // -2, and at most 500 rows are asked for.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBNo_", "AD*");
            dataRow.setValue("SearchText_", "AD*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmTranAD.class.getSimpleName());
            // Phones get the plain search template with the extra filter blocks hidden by default;
            // other clients get the "_pc" template, where those blocks use the selectable display
            // mode.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(
                    style.getSearchTextButton()
                            .field("SearchText_")
                            .maxRecord("MaxRecord_"));
            search.addBlock(
                    style.getString("入库单号", "TBNo_"))
                    .display(display);
            search.addBlock(
                    style.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                            .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            search.addBlock(
                    style.getCodeName("生产部门", "DeptCode_",
                            new String[] { "showDepartmentDialog" }))
                    .display(display);
            // The creator filter is offered only when the ShowAllCus option is on for the current
            // user.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_",
                        new String[] { DialogConfig.showUserDialog() }))
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString("管理编号", "ManageNo_"))
                    .display(display);

            // The configuration is loaded before readAll so that request values win. readAll fills
            // the same dataRow object that is passed to the search service below, so every filter
            // the user changes flows straight into the query.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // On failure the method returns at once with only the message, so no list, toolbar,
            // totals or buffered message is rendered.
            ServiceSign svr = StockServices.TAppTranAD.search.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // The phone view renders each returned row as a card built from fixed slot blocks
                // instead of a grid.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The card title links to the modify page for the row's receipt number. The lambda
                // reads whatever record dataOut is positioned on when it runs, so it depends on
                // being called while the chunk walks the rows.
                block2.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_",
                        () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAD.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("入库日期", "TBDate_"));
                block11.slot1(chunkStyle.getString2("部门名称", "DeptName"));
                block11.slot2(chunkStyle.getNumber("数量", "TNum_"));

                // With amounts visible, print count and amount share one row in a 1:2 width ratio;
                // otherwise print count takes a full row on its own.
                if (showInUP) {
                    VuiBlock2201 block21 = new VuiBlock2201(chunk);
                    block21.slot0(chunkStyle.getNumber("印数", "PrintTimes_"));
                    block21.slot1(chunkStyle.getNumber("金额", "TOriAmount_"));
                    block21.ratio(1, 2);
                } else {
                    VuiBlock1101 block21 = new VuiBlock1101(chunk);
                    block21.slot0(chunkStyle.getRowNumber("印数", "PrintTimes_"));
                }
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));
            } else {
                // On desktop the same rows feed a grid whose master line holds the main columns
                // and whose second line holds the remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                TBNoField col1 = new TBNoField(grid, "入库单号", "TBNo_", "Status_");
                // Each receipt number links to TFrmTranAD.modify with the row's number as the tbNo
                // parameter.
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranAD.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "入库日期", "TBDate_");
                new StringField(grid, "部门名称", "DeptName", 6);
                if (showInUP)
                    new DoubleField(grid, "金额", "TOriAmount_", 4);
                new DoubleField(grid, "数量", "TNum_", 4);
                new DoubleField(grid, "印数", "PrintTimes_", 4);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                // The update-time column is the only field placed in the items list handed to
                // GridColumnsManager below.
                DateTimeField col6 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                // Remark
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");

                List<AbstractField> items = new ArrayList<>();
                items.add(col6);

                // 自訂表格
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The user's saved column layout is applied under the key "TFrmTranAD", the same
                // owner page that setExecuteCustomGrid edits; the third argument tells the manager
                // whether the grid has any rows.
                gcm.loadFromMongo("TFrmTranAD", items, grid.dataSet().size() > 0);

                // Before each line is written out, the line whose fields' text contains Remark_ is
                // hidden when the remark is empty. Among the lines built here only the second line
                // holds Remark_, so the master line always shows.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                // The remark cell spans the master line's field count minus one, and the blank
                // first cell fills the remaining column. For example, 9 master fields (amount
                // shown) give a remark span of 8 plus the 1 blank cell, matching the 9 columns
                // above.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // The toolbar holds help text, links to related production documents, plugin links
            // and, when allowed, the amount total.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("生产完成后的入库登记，可手动登记以及报工单最终制程生成");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("生产订单");
            url1.setSite("TFrmTranMK");
            UrlRecord url2 = section2.addUrl();
            url2.setName("生产领料单");
            url2.setSite("TFrmTranBA");
            UrlRecord url3 = section2.addUrl();
            url3.setName("生产报工单");
            url3.setSite("TFrmBOMDayProduce");
            // Each plugin receives the link section after the three fixed production links, so its
            // links appear after them.
            pluginsList.forEach(item -> item.execute_attachUrl(section2));
            // The grid-customisation link is offered only off phones, since only the desktop view
            // builds a grid.
            if (!this.getClient().isPhone()) {
                UrlRecord url = section2.addUrl();
                url.setName("表格自定义");
                url.setSite("TFrmTranAD.setExecuteCustomGrid");
            }
            // The total is summed over every returned row with SumRecord and is built only when
            // amounts are visible, so hidden prices never reach the toolbar.
            if (showInUP) {
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("TOriAmount_");
                sum.run();
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                new StrongItem(section3)
                        .setName("金额").setValue(sum.getDouble("TOriAmount_"));
            }

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改完工入库单
     * 
     * TAppTranAD.download 下载数据<br>
     * TAppTranAD.modify 提交数据
     */
    public Object modify() throws WorkingException, DataValidateException {
        // The page is assembled by CustomModifyDocument, and the anonymous subclass below supplies
        // the receipt-specific header, lines, buttons and links. The three options read first are
        // captured by those overrides: package-count input, per-line warehouse control, and the
        // user's price visibility.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAD", "完工入库单");
        header.setPageTitle("修改完工入库单");
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ad/TFrmTranAD_modify.js");
                // The receipt status from the header row is passed to page_main, and the user's
                // auto-save interval in seconds from TranAutoSave is passed to initTran.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new StringField(search, "入库单号", "TBNo_").setReadonly(true);
                // The receipt date is the only required header field and must match the yyyy-MM-dd
                // pattern; the number, department, warehouse, totals and user fields are
                // read-only.
                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, "部门简称", "DeptName").setReadonly(true);
                // The warehouse field is read-only, and a part-stock selection dialog is attached
                // to it.
                new StringField(search, "存储仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                // The header total amount is shown unless the user's price visibility is upHide.
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
                }
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");
                new StringField(search, "订单单号", "OrdNo_");
                new StringField(search, "对账单号", "BillNo_").setReadonly(true);
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // 仓别
                StringField col2 = null;
                // Per-line warehouse is shown only on desktop.
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    // 设置了【启用明细仓别管理】，且非手机端时，显示仓别项
                    col2 = new StringField(grid, "仓别", "CWCode_", 4);
                    // The local flag holds the editable case, which is why the call below negates
                    // it. The warehouse cell is editable only when warehouse control is set at
                    // line level (whcBody) and the receipt is still at status 0.
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody
                            && status == 0;
                    col2.setOnclick("selectCWCode(this)");
                    // The warehouse editor carries the line's PartCode_ in its data fields in
                    // addition to CWCode_.
                    col2.getEditor().getDataField().add("PartCode_");
                    col2.setReadonly(!readonly);
                }
                // 包装量
                DoubleField col3 = new DoubleField(grid, "包装量", "Rate1_", 4);
                // 件数
                DoubleField col4 = new DoubleField(grid, "件数", "Num1_", 4);
                // Edits to pieces, quantity and price each call onGridEdit() in the page script.
                col4.getEditor().setOnUpdate("onGridEdit()");
                // Pieces can be typed only on a status-0 receipt and only when
                // EnablePackageNumInput is on for the company.
                col4.setReadonly(status != 0 || !showNum1);
                // 数量
                DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0);
                // 单价
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                // The unit price is editable only on a status-0 receipt for users with
                // upReadWrite; every other visibility level leaves it locked.
                col6.setReadonly(status != 0
                        || showInUP != TUserUPControl.upReadWrite);
                // 金额
                DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);
                // 商品储位
                StringField col8 = new StringField(grid, "商品储位", "DefaultCW_", 4);
                col8.setReadonly(status != 0);

                // 如设置了【启用用户金额权限】，需要进行权限设置
                if (showInUP == TUserUPControl.upHide) {
                    // A width of 0 keeps the price and amount fields in the grid but gives them no
                    // visible width.
                    col6.setWidth(0);
                    col7.setWidth(0);
                }

                // This "查看" operation column is the value handed back to the builder at the end of
                // the method.
                OperaField opera = new OperaField(grid);
                opera.setName("查看");

                // The delete column supplied by the builder is added only for status-0 receipts.
                if (status == 0)
                    grid.addComponent(fdDelete);

                // The "备注" link toggles the row's hidden remark line by element id: the third
                // record, for example, toggles "tr3_1".
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl(
                        (record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                                record.dataSet().recNo())));

                // An empty text cell fills the first position of the second line so that the
                // remark cell lands at index 1, the cell whose span is set below.
                new StringField(grid.getLine(1), "", "").createText((record, html) -> {
                });
                new StringField(grid.getLine(1), "备注", "Remark_", 2)
                        .setReadonly(status != 0);
                // The remark cell spans as many columns as the master line has fields.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones each line is shown as a heading with sequence, product, view link and
                // (in draft) delete, followed by small tables: package rate, then pieces and
                // quantity, then price and amount.
                if (TFrmTranAD.this.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    else
                        grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                } else {
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // The add button passes the receipt number to selectProduct; the button, plus a
                // scan button on phones, appears only for status-0 receipts and users allowed to
                // append.
                String tbNo = this.dataOut().head().getString("TBNo_");
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ad");
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranAD.selectProduct?tbNo=" + tbNo);
                        if (TFrmTranAD.this.getClient().isPhone()) {
                            footer.addButton("扫描", "TWebScanBarcode");
                        }
                    }
                }
            }

            // Adds a one-line help text to the toolbar of the modify page.
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护完工入库单");
            }

            // Sums OriAmount_ and Num_ over every line. Calling first() before the fetch loop
            // makes the sums start at the first record whatever the cursor position was. The
            // strong items get the fixed ids totalNum and totalAmount, and the amount total is
            // left out when prices are hidden.
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double oriAmountTotal = 0;
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    oriAmountTotal += dataOut.getDouble("OriAmount_");
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName("数量").setValue(totalNum).setId("totalNum");
                if (showInUP != TUserUPControl.upHide) {
                    new StrongItem(section).setName("金额").setValue(oriAmountTotal).setId("totalAmount");
                }
            }

            // Import links from orders and from production reports appear only for status-0
            // receipts. Accounting links appear only for status-1 receipts when the user may
            // execute acc.data.input.
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                // 超链接操作
                UISheetUrl section3 = new UISheetUrl(toolbar);
                if (status == 0) {
                    section3.addUrl().setName("从订单导入").setSite("TFrmTranAD.searchODToAD");
                    section3.addUrl().setName("从生产报工单导入").setSite("TFrmTranAD.searchOPToAD");
                }
                // 查看会计分录单据
                String tbNo = dataOut.head().getString("TBNo_");
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                if (status == 1 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    FastDate date = dataOut.head().getFastDate("TBDate_");
                    // Without a voucher number the link opens the source-record page for this
                    // receipt, using the receipt date as both start and end. With one, the voucher
                    // link passes the number with "-1" appended, so voucher "V9" becomes "V9-1".
                    if (Utils.isEmpty(accNo)) {
                        // 由此单据生成源单引用记录
                        UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AD.name(), tbNo, date, date);
                        section3.addUrl(url3);
                    } else {
                        UrlRecord url3 = section3.addUrl();
                        url3.setName("查看会计凭证");
                        url3.setSite("TFrmAccBook.modify");
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            // Adds no export links for this receipt.
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {

            }

            // The print link passes the export service and key, the status and the print class
            // names to sendPrint, which applies the draft-print rules when the status is "0".
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord url2 = section.addUrl();
                url2.setName("打印完工单");
                url2.setSite("TFrmTranAD.sendPrint");
                url2.putParam("service", export.getService());
                url2.putParam("status", status);
                url2.putParam("key", export.getKey());
                url2.putParam("tbNo", tbNo);
                url2.putParam("class", "TExportTranAD");
                url2.putParam("printClassName", "TRptTranAD");
            }

            // While the receipt is at status 0 the shopping cart records it with its line count;
            // at any other status the cart entry is removed. The header customer and warehouse are
            // also cached in the buffer as cusCode and cwCode.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // 更新购物车记录，并缓存客户及仓别
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.AD, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.AD, tbNo);
                }
                buff.setValue("cusCode", head.getString("CusCode_"));
                buff.setValue("cwCode", head.getString("WHCode_"));
            }
        };
        // These service names drive the builder: download loads the receipt, modify saves it, and
        // update_status changes its status.
        build.setFormId("TFrmTranAD");
        build.setFormName("完工入库单");
        build.setServiceDownload("TAppTranAD.download");
        build.setServiceModify("TAppTranAD.modify");
        build.setServiceUpdateStatus("TAppTranAD.update_status");
        build.execute();
        return jspPage;
    }

    /**
     * 保存数据，处理结果直接输出至响应
     * 
     * TAppTranAD.download 下载数据<br>
     * TAppTranAD.modify 提交数据
     */
    public String saveData() throws IOException {
        // Takes the edited receipt as JSON in the "data" parameter and overlays it on a fresh
        // download of the same receipt. It then saves the result through TAppTranAD.modify. Every
        // outcome is printed to the response as a ResultMessage, and the method returns null.
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty receipt number stops the save before any service is called.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // The receipt is downloaded again so that only the whitelisted line fields below come
            // from the client, while every other line field keeps its stored value.
            LocalService svr1 = new LocalService(this, "TAppTranAD.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // All header values sent by the client are copied over the downloaded header.
            dataOut.head().copyValues(dataSet.head());

            // 是否启用明细仓别管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // Only these line fields are copied from the client: It_, Num_, OriUP_, Remark_,
            // Rate1_, Num1_ and DefaultCW_; amounts and product fields are left as downloaded.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "OriUP_", "Remark_",
                    "Rate1_", "Num1_", "DefaultCW_")) {
                defs.add(code);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Client lines are matched to stored lines by It_, and one unknown It_ aborts the
                // whole save. For example, sending It_ 7 for a receipt with six lines returns the
                // message and saves nothing.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // 如设置【启用明细仓别管理】，需要更新仓别栏位
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }
            ServiceSign svr = StockServices.TAppTranAD.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The header warehouse is cached as cwCode after the response is written, whether or
            // not the save succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    /**
     * 删除单身记录，Dialog 模式
     */
    public IPage deleteBody() throws IOException {
        // Deletes one line, given by the "it" parameter, from the receipt whose number is held in
        // the modify buffer, and answers with a ResultMessage that carries either the service's
        // error or a success text.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = StockServices.TAppTranAD.deleteBody
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * 修改当前单身
     * 
     * TAppTranAD.download 下载数据<br>
     * TAppTranAD.modify 提交数据
     */
    public IPage modifyBody() {
        // Edits a single line through BuildModifyRecord, which downloads and saves through the two
        // TAppTranAD services named in the build call. The overrides supply the script, the fields
        // and a pre-save header total.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAD", "完工入库单");
        header.addLeftMenu("TFrmTranAD.modify", "修改完工入库单");
        header.setPageTitle("修改完工入库单单身");
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();

        BuildModifyRecord build = new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/stock/ad/TFrmTranAD_modifyBody.js");
                // The line page's script receives the receipt status from the header row.
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // The product text is Desc_, followed by a full-width comma and Spec_ only when
                // the spec is not empty, and is HTML-escaped before output.
                new StringField(form, "品名规格", "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(HtmlWriter.escape(descSpec));
                }).setReadonly(true);
                new DoubleField(form, "包装量", "Rate1_").setReadonly(true);
                // Pieces are editable only when EnablePackageNumInput is on; the package rate is
                // always read-only.
                new DoubleField(form, "件数", "Num1_").setOninput("Num1_oninput()").setReadonly(!showNum1);
                new DoubleField(form, "数量", "Num_").setAutofocus(true).setOninput("Num_oninput()").setOnclick("this.select()");
                // Price and amount are shown unless prices are hidden for the user, and the price
                // is editable only at upReadWrite; the amount is always read-only.
                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(form, "单价", "OriUP_").setOninput("OriUP_oninput()").setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                    new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
                }
                new StringField(form, "商品诸位", "DefaultCW_");
                // The line warehouse is shown only with per-line warehouse control, read-only but
                // with a part-stock dialog attached.
                if (cwctrl) {
                    new StringField(form, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }
                new StringField(form, "备注", "Remark_");
                new StringField(form, "订单单号", "OrdNo_").setReadonly(true);
                new StringField(form, "订序", "OrdIt_").setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("TOriAmount_", tOriAmount);
            }

            public void initRight(UIToolbar toolbar) {
                // Adds a one-line help text to the line editing page's toolbar.
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine("请依照实际情况填写");
            }

        };
        return build.build(jspPage, this, "TFrmTranAD", "TAppTranAD.download", "TAppTranAD.modify");
    }

    public IPage contentDeleteBody() {
        // Performs the same line deletion as deleteBody but for a page flow: the outcome goes into
        // the modify buffer's "msg" entry, and the browser is redirected back to the modify page.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = StockServices.TAppTranAD.deleteBody
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAD.modify");
    }

    /**
     * 登记完工入库 选择部门界面
     */
    public IPage appendStep1() {
        // Configures the shared department picker through its "SelectDeptInfo" buffer, giving it a
        // title, the prior page and appendHead as the target. It also stores the user's local
        // default inbound warehouse for appendHead, then redirects to the picker.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记完工入库");
            buff.setValue("proirPage", "TFrmTranAD");
            buff.setValue("selectTarget", "TFrmTranAD.appendHead");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 登记完工入库单头档
     * 
     * TAppTranAD.append 新增单头<br>
     */
    public IPage appendHead() {
        // Creates a new receipt header and opens it for editing; the department code and local
        // warehouse are read from this method's own buffer.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.appendHead");
                MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD")) {

            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // 未设置本地默认入库仓别时，使用默认仓别
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // The new header starts at status 0 with a fresh GUID, today's date, the current user
            // as SalesCode_, currency CNY at rate 1, zero totals, pay type 1, and the chosen
            // warehouse.
            DataRow headIn = new DataRow();
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("SalesCode_", getUserCode());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TB_", TBType.AD.name());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Tax_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PayType_", 1);
            headIn.setValue("CashAmount_", 0);
            headIn.setValue("WHCode_", whCode);

            // On failure the message is left in the "TFrmTranAD" buffer, which the list page shows
            // once; on success the user goes to the modify page of the number the service
            // assigned.
            ServiceSign svr = StockServices.TAppTranAD.append.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAD");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranAD.modify?tbNo=" + tbNo);
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // The product picker is configured for this form. The warehouse default is read straight
        // from Redis under the buffer key of the picker's owner page and passed as the CWCode_
        // filter together with the AD document type.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAD.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.AD.name());
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify");
                TranADRecord obj = new TranADRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsAD = obj.open(tbNo);
            // The header warehouse must appear in the list returned by GetDfPartCWList; otherwise
            // the method stops with a message before any line is touched.
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            if (!svr2.dataOut().locate("CWCode_", dsAD.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }
            // 是否启用明细仓别管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // Each item is looked up through SelectProduct, and a lookup failure ends the whole
            // batch before modify runs, so no item from this batch is saved.
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct
                        .callLocal(this, DataRow.of("TB_", TBType.AD.name(),
                                "PartCode_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // Here an existing line for the same product absorbs the cart quantity whatever
                // its order fields, so a line holding 5 receives 3 more and becomes 8.
                if (dsAD.locate("PartCode_", partCode)) {
                    dsAD.setValue("Num_", dsAD.getDouble("Num_") + num);
                } else {
                    // A new line takes the description and price fields from the lookup and gets
                    // It_ equal to its record number after the append; the sixth line, for
                    // example, gets It_ 6.
                    dsAD.append();
                    dsAD.copyRecord(data.current(),
                            new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Rate1_", "DefaultCW_" },
                            new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "UPControl_", "Rate1_", "DefaultCW_" });
                    dsAD.setValue("Num_", num);
                    dsAD.setValue("SpareNum_", 0);
                    dsAD.setValue("CorpNo_", dsAD.head().getString("CorpNo_"));
                    dsAD.setValue("It_", dsAD.recNo());
                    dsAD.setValue("TBNo_", tbNo);
                    dsAD.setValue("PartCode_", partCode);
                    // 启用明细仓别管理时取商品的仓别，否则取单头仓别
                    if (cwctrl) {
                        dsAD.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAD.setValue("CWCode_", dsAD.head().getString("WHCode_"));
                    }
                    dsAD.setValue("CostUP_", 0);
                    dsAD.setValue("Final_", false);
                    // 包装率
                    if (dsAD.getDouble("Rate1_") == 0) {
                        dsAD.setValue("Rate1_", 1);
                    }
                    dsAD.setValue("Num1_", dsAD.getDouble("Num_") / dsAD.getDouble("Rate1_"));
                }
                // The amount is the product's looked-up OriUP_ times the line's quantity after any
                // merge, so 8 units at 2.5 give 20.
                dsAD.setValue("OriAmount_", data.getDouble("OriUP_") * dsAD.getDouble("Num_"));
            }
            // All new and merged lines are saved in a single modify call, and a failure there is
            // reported without updating the cart.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAD.size());
            // The cart entry for this receipt is updated with the new line count.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AD, tbNo, dsAD.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 从订单导入
     */
    public IPage searchODToAD() throws DataValidateException {
        // Lists manufacturing order lines that can feed this receipt. Filters live in this page's
        // own buffer, while the receipt's department comes from the modify buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAD", "完工入库单");
        header.addLeftMenu("TFrmTranAD.modify", "修改完工入库单");
        header.setPageTitle("查找订单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择订单后再点击【加入订单明细按钮】哦");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAD.searchODToAD")) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAD.modify")) {
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    html.print("clearNearHidden();");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAD.searchODToAD")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                // Phones use the plain template with some filters hidden by default, while other
                // clients use the "_pc" template with selectable display.
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToAD_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchODToAD_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("订单单号",
                        "TBNo_").autofocus(true)));
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                        .required(true));
                // These defaults are set before readAll, so request or buffer values can replace
                // them: the dates run from the first day of the current month to today, and the
                // finish state starts at "0".
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
                search.dataRow().setValue("TBDate_To", new FastDate());
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                search.addBlock(formStyle.getCodeName("客户名称", "CusCode_",
                        new String[] { DialogConfig.showCusDialog() })).display(display);
                search.addBlock(formStyle.getString("商品搜索", "PartCode_"));
                search.addBlock(formStyle.getString("结案状态", "MKFinish_")
                        .toMap("0", "未完成")
                        .toMap("1", "已完成")
                        .toMap("2", "已结案"));
                search.dataRow().setValue("MKFinish_", "0");
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                DataRow headIn = search.dataRow();
                // 部门编号
                headIn.setValue("DeptCode_", modifyBuff.getString("deptCode"));

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToAD.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIFooter footer = jspPage.getFooter();
                // The footer's check-all control targets the chkPartCode boxes, and the add button
                // passes the checked values to the page script together with the source type OD
                // and the target type AD.
                footer.setCheckAllTargetId("chkPartCode");
                footer.addButton("加入单据明细",
                        String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                                TBType.OD.name(), TBType.AD.name()));
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> String.format("%s|%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                    block5.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));

                    VuiBlock1101 block31 = new VuiBlock1101(chunk);
                    block31.slot0(chunkStyle.getRowString2("订单单号", "TBNo_"));
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getString2("订单日期", "TBDate_"));
                    block21.slot1(chunkStyle.getString2("客户名称", "CusName_"));
                    block21.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));
                    VuiBlock3201 block41 = new VuiBlock3201(chunk);
                    block41.slot0(chunkStyle.getString2("计划交期", "OutDate_"));
                    block41.slot1(chunkStyle.getString2("单位", "Unit_"));
                    block41.slot2(chunkStyle.getNumber("订单数量", "Num_"));
                    VuiBlock1201 block51 = new VuiBlock1201(chunk);
                    block51.slot0(chunkStyle.getNumber("完成数量", "InNum_"));
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                } else {
                    // The desktop grid shows the same rows with a checkbox column that uses the
                    // same "number|line" values as the phone cards.
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    new ItField(grid);
                    CustomField select = new CustomField(grid, "选择", 2);
                    select.createText((record, html) -> {
                        html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                                record.getString("TBNo_"), record.getString("It_")));
                    }).setAlign("center");

                    new DateField(grid, "订单日期", "TBDate_");
                    TBLinkField col2 = new TBLinkField(grid, "订单单号", "TBNo_", "It_");
                    col2.setAlign("center");
                    new StringField(grid, "客户名称", "CusName_", 5);
                    new DateField(grid, "计划交期", "OutDate_");
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    StringField col8 = new StringField(grid, "单位", "Unit_", 3);
                    col8.setAlign("center");
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                    new DoubleField(grid, "制令数量", "Num_", 4);
                    new DoubleField(grid, "入库数量", "InNum_", 4);

                    StringField opera = new StringField(grid, "操作", "opera", 2);
                    opera.setAlign("center");
                    // The "详情" link toggles the row's expander line, which holds the remark, by
                    // the id tr<recNo>_1.
                    opera.createText((record, html) -> {
                        html.print(String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">详情</a>",
                                record.dataSet().recNo()));
                    });

                    new StringField(grid.getExpender(), "备注", "Remark_", 6);
                }
            }
            return jspPage;
        }
    }

    /**
     * 将选中的订单明细加入单据
     * 
     * TAppTranAD.modify 提交数据
     */
    public IPage odAppendBody() throws IOException {
        // Adds the checked order lines to the receipt held in the modify buffer and answers with
        // JSON carrying msg and, on success, num (the line count) and menu.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<String, Object>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify");
                MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TAppODToTB.SearchODToAD");
                TranADRecord obj = new TranADRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String msg = "";
            DataSet dsAD = obj.open(tbNo);
            // 选中的订单单号及单序
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", "请选择想要加入单据明细的订单");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // 是否启用明细仓别管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 开始加入单据明细
            for (String item : products) {
                String ordNo = "";
                String ordIt = "";
                // The value is split on a literal "|" (escaped because split takes a regex).
                // Missing parts stay empty, so "OD1" gives order OD1 with an empty line number.
                String[] items = item.split("\\|");
                if (items.length > 1)
                    ordIt = items[1];
                if (items.length > 0)
                    ordNo = items[0];
                // 判断此订单记录是否重复添加
                if (dsAD.locate("OrdNo_;OrdIt_", ordNo, ordIt)) {
                    msg += String.format("%s 单序 %s 已经存在不允许添加！<br/>", ordNo, ordIt);
                    continue;
                }

                // The order line is queried again with the receipt's department from the buffer. A
                // failure aborts the whole request before saving, so lines added earlier in this
                // loop are not saved either.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToAD
                        .callLocal(this, DataRow.of("TBNo_", ordNo, "It_", ordIt, "DeptCode_", buff.getString("deptCode")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                DataSet data = svr.dataOut();
                double num = data.getDouble("Num_");
                String partCode = data.getString("PartCode_");
                // Rows only merge when product, order number and order line all match, so a second
                // order line for the same product gets its own row with its own OrdNo_ and OrdIt_.
                if (dsAD.locate("PartCode_;OrdNo_;OrdIt_", partCode, ordNo, ordIt)) {
                    dsAD.setValue("Num_", dsAD.getDouble("Num_") + num);
                } else {
                    dsAD.append();
                    // Fields are renamed while copying: MakeUP_ becomes OriUP_, and the order's
                    // TBNo_ and It_ become OrdNo_ and OrdIt_, leaving TBNo_ and It_ free for this
                    // receipt's own values.
                    dsAD.copyRecord(data.current(),
                            new String[] { "Desc_", "Spec_", "Unit_", "MakeUP_", "TBNo_", "It_", "Rate1_",
                                    "DefaultCW_" },
                            new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "OrdNo_", "OrdIt_", "Rate1_",
                                    "DefaultCW_" });
                    dsAD.setValue("Num_", num);
                    dsAD.setValue("SpareNum_", 0);
                    dsAD.setValue("CorpNo_", dsAD.head().getString("CorpNo_"));
                    dsAD.setValue("It_", dsAD.recNo());
                    dsAD.setValue("TBNo_", tbNo);
                    dsAD.setValue("PartCode_", partCode);
                    // 启用明细仓别管理时取商品的仓别，否则取单头仓别
                    if (cwctrl) {
                        dsAD.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAD.setValue("CWCode_", dsAD.head().getString("WHCode_"));
                    }
                    dsAD.setValue("CostUP_", 0);
                    dsAD.setValue("Final_", false);
                }
                // 包装率
                if (dsAD.getDouble("Rate1_") == 0) {
                    dsAD.setValue("Rate1_", 1);
                }
                dsAD.setValue("Num1_", dsAD.getDouble("Num_") / dsAD.getDouble("Rate1_"));
                // The amount uses the line's own OriUP_, copied from MakeUP_ when the line was
                // created.
                dsAD.setValue("OriAmount_", dsAD.getDouble("OriUP_") * dsAD.getDouble("Num_"));
            }
            // All additions are saved together; a save failure returns only its message and leaves
            // the cart count unchanged.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // When some selections were skipped as duplicates, the collected notes replace the
            // plain success text.
            if (!"".equals(msg)) {
                map.put("msg", msg);
            } else
                map.put("msg", "添加成功!");
            Application.getBean(this, ShoppingImpl.class).write(TBType.AD, tbNo, dsAD.size());
            map.put("num", dsAD.size());
            // The JSON answer also carries the menu bar rebuilt through IMenuBar.
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
        return null;
    }

    /**
     * 从生产报工单导入
     */
    public IPage searchOPToAD() {
        // Lists production-report lines that can feed this receipt. A process must be chosen
        // first, and the chosen process code is stored in the modify buffer for opAppendBody.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAD", "完工入库单");
        header.addLeftMenu("TFrmTranAD.modify", "修改完工入库单");
        header.setPageTitle("查找订单");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择订单后再点击【加入订单明细按钮】哦");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAD.searchOPToAD")) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranAD.modify")) {
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    html.print("clearNearHidden();");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAD.searchOPToAD")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchOPToAD_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_searchOPToAD_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("订单单号",
                        "OrdNo_").autofocus(true)));
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                        .required(true));
                // The date range defaults to the first day of the current month through today, and
                // a request or buffered value can replace it.
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
                search.dataRow().setValue("TBDate_To", new FastDate());
                search.addBlock(formStyle.getCodeName("作业部门", "DeptCode_",
                        new String[] { DialogConfig.showDepartmentDialog() }).placeholder("请点击获取部门名称")).display(display);
                search.addBlock(formStyle.getString("商品编号", "PartCode_")).display(display);
                search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_",
                        new String[] { DialogConfig.showBOMProcessDialogDialog() }).placeholder("请点击获取制程名称"));

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // Without a process code no search runs, and the page shows only a prompt to
                // choose one.
                if ("".equals(search.dataRow().getString("ProcCode_"))) {
                    jspPage.setMessage("请选择您要查询的制程");
                    return jspPage;
                }
                // The process code is stored before the search runs, so opAppendBody later
                // re-queries with the process that was last searched.
                modifyBuff.setValue("procCode", search.dataRow().getString("ProcCode_"));

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchOPToAD.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The add button passes the checked "order|line" values with the source type OP
                // and the target type AD.
                footer.setCheckAllTargetId("chkPartCode");
                footer.addButton("加入单据明细",
                        String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                                TBType.OP.name(), TBType.AD.name()));

                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    // The checkbox value here is built from OrdNo_ and OrdIt_ rather than the
                    // report's own number, for example "OD1|3".
                    block3.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> String.format("%s|%s", dataOut.getString("OrdNo_"), dataOut.getString("OrdIt_"))));
                    block3.slot1(chunkStyle2.getDescSpecField(dataOut, "", "descSpec", "PartCode_"));
                    VuiBlock1101 block31 = new VuiBlock1101(chunk);
                    block31.slot0(chunkStyle.getRowString2("订单单号", "OrdNo_"));
                    VuiBlock3201 block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getString2("订序", "OrdIt_"));
                    block21.slot1(chunkStyle.getString2("制成名称", "ProcName_"));
                    block21.slot2(chunkStyle.getString2("部门名称", "DeptName_"));
                    VuiBlock3201 block4 = new VuiBlock3201(chunk);
                    block4.slot0(chunkStyle.getNumber("计件单价", "OriUP_"));
                    block4.slot1(chunkStyle.getNumber("计件金额", "Amount_"));
                    block4.slot2(chunkStyle.getNumber("完成数量", "FinishNum"));
                    VuiBlock1201 block5 = new VuiBlock1201(chunk);
                    block5.slot0(chunkStyle.getNumber("完工数量", "Num_"));
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    CustomField select = new CustomField(grid, "选择", 2);
                    select.setShortName("").setAlign("center");
                    select.createText((record, html) -> {
                        html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s|%s\" />",
                                record.getString("OrdNo_"), record.getString("OrdIt_")));
                    });

                    StringField it = new StringField(grid, "序", "It_", 1);
                    it.setAlign("center").setShortName("");
                    StringField col1 = new StringField(grid, "订单单号", "OrdNo_");
                    col1.setWidth(3);
                    col1.setAlign("center");
                    StringField col2 = new StringField(grid, "订", "OrdIt_", 2);
                    col2.setAlign("center");
                    StringField col3 = new StringField(grid, "制成名称", "ProcName_", 2);
                    col3.setAlign("center");
                    StringField col4 = new StringField(grid, "部门名称", "DeptName_", 3);
                    col4.setAlign("center");
                    DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col5.setWidth(8);
                    col5.setShortName("");
                    StringField col6 = new StringField(grid, "单位", "Unit_", 2);
                    col6.setAlign("center");
                    new DoubleField(grid, "计件单价", "OriUP_", 2);
                    new DoubleField(grid, "计件金额", "Amount_", 2);
                    // Finished quantity, completed quantity and remark go to the expander line,
                    // which the "详情" link toggles.
                    DoubleField col9 = new DoubleField(grid.getExpender(), "完成数量", "FinishNum");
                    col9.setAlign("center");
                    new DoubleField(grid.getExpender(), "完工数量", "Num_");
                    new StringField(grid.getExpender(), "备注", "Remark_");

                    StringField opera = new StringField(grid, "操作", "opera", 2);
                    opera.setAlign("center");
                    opera.createText((record, html) -> {
                        html.print(String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">详情</a>",
                                record.dataSet().recNo()));
                    });

                }
            }
            return jspPage;
        }
    }

    /**
     * 将选中的生产报工单明细加入单据
     * 
     * TAppTranAD.modify 提交数据
     */
    public IPage opAppendBody() throws IOException {
        // Adds the checked production-report lines to the receipt held in the modify buffer and
        // answers with the same JSON shape as odAppendBody: msg, then num and menu on success.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<String, Object>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify");
                MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TAppODToTB.SearchOPToAD");
                TranADRecord obj = new TranADRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String msg = "";
            DataSet dsAD = obj.open(tbNo);
            // 选中的订单单号及单序
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", "请选择想要加入单据明细的订单");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // 是否启用明细仓别管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            // 开始加入单据明细
            for (String item : products) {
                String ordNo = "";
                String ordIt = "";
                String[] items = item.split("\\|");
                if (items.length > 1)
                    ordIt = items[1];
                if (items.length > 0)
                    ordNo = items[0];
                // 判断此订单记录是否重复添加
                if (dsAD.locate("OrdNo_;OrdIt_", ordNo, ordIt)) {
                    msg += String.format("%s 单序 %s 已经存在不允许添加！<br/>", ordNo, ordIt);
                    continue;
                }

                // The lookup uses the process code stored by searchOPToAD; a failure aborts the
                // request before anything is saved.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchOPToAD
                        .callLocal(this, DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt, "ProcCode_",
                                buff.getString("procCode")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                DataSet data = svr.dataOut();
                double num = data.getDouble("Num_");
                String partCode = data.getString("PartCode_");
                // Rows only merge when product, order number and order line all match, so the same
                // product reported against two order lines stays on two rows. The import from
                // orders merges the same way.
                if (dsAD.locate("PartCode_;OrdNo_;OrdIt_", partCode, ordNo, ordIt)) {
                    dsAD.setValue("Num_", dsAD.getDouble("Num_") + num);
                } else {
                    dsAD.append();
                    // Unlike the order import, fields keep their names here: the report row
                    // already provides OriUP_, OrdNo_ and OrdIt_.
                    dsAD.copyRecord(data.current(),
                            new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "OrdNo_", "OrdIt_", "Rate1_",
                                    "DefaultCW_" },
                            new String[] { "Desc_", "Spec_", "Unit_", "OriUP_", "OrdNo_", "OrdIt_", "Rate1_",
                                    "DefaultCW_" });
                    dsAD.setValue("Num_", num);
                    dsAD.setValue("SpareNum_", 0);
                    dsAD.setValue("CorpNo_", dsAD.head().getString("CorpNo_"));
                    dsAD.setValue("It_", dsAD.recNo());
                    dsAD.setValue("TBNo_", tbNo);
                    dsAD.setValue("PartCode_", partCode);
                    // 启用明细仓别管理时取商品的仓别，否则取单头仓别
                    if (cwctrl) {
                        dsAD.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAD.setValue("CWCode_", dsAD.head().getString("WHCode_"));
                    }
                    dsAD.setValue("CostUP_", 0);
                    dsAD.setValue("Final_", false);
                }
                // 包装率
                if (dsAD.getDouble("Rate1_") == 0) {
                    dsAD.setValue("Rate1_", 1);
                }
                dsAD.setValue("Num1_", dsAD.getDouble("Num_") / dsAD.getDouble("Rate1_"));
                dsAD.setValue("OriAmount_", dsAD.getDouble("OriUP_") * dsAD.getDouble("Num_"));
            }
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            if (!"".equals(msg)) {
                map.put("msg", msg);
            } else
                map.put("msg", "添加成功!");
            // After a successful save the cart count is set to the receipt's new line count and
            // returned as num.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AD, tbNo, dsAD.size());
            map.put("num", dsAD.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
        return null;
    }

    public IPage setExecuteCustomGrid() {
        // Opens the column-customisation page for the list grid; the owner page "TFrmTranAD"
        // matches the key execute uses when loading the saved layout.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranAD", "完工入库单");
        page.setOwnerPage("TFrmTranAD");
        page.setAction("TFrmTranAD.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 导出完工入库单 PDF
     */
    public IPage exportPdf() throws DocumentException, IOException {
        // Writes the receipt as a PDF straight to the response from the data returned by
        // TAppTranAD.GetReportData1. If the service fails, a PDF holding the error message is
        // written instead.
        String tbNo = getRequest().getParameter("tbNo");

        // 数据准备
        LocalService svr = new LocalService(this, "TAppTranAD.GetReportData1");

        if (svr.exec("TBNo_", tbNo)) {
            TranADReport export = new TranADReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage sendPrint() {
        // Prepares the shared print page through its "FrmSendPrint" buffer and redirects there;
        // the back link always points to this receipt's modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranAD.modify?tbNo=%s", tbNo);
            // A draft receipt (status "0") is refused when report security is on. Otherwise it may
            // print only if the AD draft-print option returned by TAppTBOptions.GetAllowDraftPrint
            // is true. Each refusal leaves a message in the modify buffer and returns to the
            // receipt.
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AD.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this, url);
                    }
                    if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    }
                }
            }
            // The print command, receipt number, print class, document type and table name are
            // stored for the print page.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AD.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            // The JSON parameters carry the export service and key, the receipt number, the status
            // and the export class name. The print class name itself becomes a key with an empty
            // value.
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 生效检测：检查入库数量是否大于生产数量
     */
    public IPage check() {
        // Confirms the receipt after a check. It downloads in check mode and shows the returned
        // lines as a warning page, and the "生效" button comes back here with submit set. Otherwise
        // it sets status 1 and returns to the modify page with a message.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('系统正在处理您的请求...');");
            html.print("});");
        });
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String submit = getRequest().getParameter("submit");
            // An empty receipt number in the buffer sends the user back to the modify page with an
            // error message.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，报工单号不存在！");
                return new RedirectPage(this, "TFrmTranAD.modify");
            }
            ServiceSign svr = StockServices.TAppTranAD.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Check", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAD.modify");
            }
            DataSet dataOut = svr.dataOut();
            // A non-empty check result without a submit parameter shows the warning page. An empty
            // result, or the resubmission from the "生效" button, goes straight to update_status
            // with status 1.
            if (!dataOut.eof() && (submit == null || "".equals(submit))) {
                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmTranAD", "完工入库单");
                header.addLeftMenu("TFrmTranAD.modify", "修改完工入库单");
                header.setPageTitle("生效检测");
                UIFooter footer = jspPage.getFooter();
                footer.addButton("生效", "TFrmTranAD.check?submit=true");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(String.format("系统检测到您这张完工入库单 %s 有如下几项的 入库数量 大于 生产数量，请确认！", tbNo));
                section.addLine("确认无误后，您可以点击左下方生效按钮，继续生效此完工入库单，也可以点击左上方修改完工入库单的链接返回修改！");

                boolean cwctrl = EnableTranDetailCW.isOn(this);
                ReportOptions report = new ReportOptions(this);
                TUserUPControl showInUP = report.getShowInUP();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");
                TBLinkField col3 = new TBLinkField(grid, "生产订单", "OrdNo_", "OrdIt_");
                col3.setShortName("");
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // 仓别
                StringField col2 = null;
                // The line warehouse column appears only off phones and when per-line warehouse
                // control is on, and it is always read-only here.
                if (cwctrl && !this.getClient().isPhone()) {
                    // 设置了【启用明细仓别管理】，且非手机端时，显示仓别项
                    col2 = new StringField(grid, "仓别", "CWCode_", 4);
                    col2.setOnclick("selectCWCode(this)");
                    col2.getEditor().getDataField().add("PartCode_");
                    col2.setReadonly(true);
                }
                DoubleField col5 = new DoubleField(grid, "本次入库", "Num_", 4);
                col5.setReadonly(true);
                DoubleField col6 = new DoubleField(grid, "已入库", "InNum", 4);
                DoubleField col7 = new DoubleField(grid, "生产数量", "MakeNum", 4);
                DoubleField col8 = new DoubleField(grid, "单价", "OriUP_", 4);
                col8.setReadonly(true);
                DoubleField col9 = new DoubleField(grid, "金额", "OriAmount_", 4);
                // 如设置了【启用用户金额权限】，需要进行权限设置
                if (showInUP == TUserUPControl.upHide) {
                    col8.setWidth(0);
                    col9.setWidth(0);
                }
                // On phones each line is a heading plus three small tables: order and quantity,
                // received and produced, and price and amount.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }
                return jspPage;
            } else {
                ServiceSign svr2 = StockServices.TAppTranAD.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr2.isFail()) {
                    // The result of the status change is left in the modify buffer's "msg" entry
                    // for the page reached by the redirect.
                    buff.setValue("msg", String.format("单据生效失败，原因：%s", svr2.message()));
                } else {
                    buff.setValue("msg", "单据生效成功！");
                }
                return new RedirectPage(this, "TFrmTranAD.modify");
            }
        }
    }

    public IPage calculateMonth() {
        // Shows the production loss analysis for one month. The "返回上一级" link goes to the page
        // stored in this method's buffer. Nothing is queried until the form is submitted.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar();
        header.setPageTitle("生产损耗分析");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAD.calculateMonth")) {
            String redirectPage = jspPage.getValue(buff, "redirectPage");
            header.addLeftMenu(redirectPage, "返回上一级");

            DataRow dataRow = new DataRow();
            // The year-month field defaults to the current month and is required.
            dataRow.setValue("ym", new FastDate().getYearMonth());

            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.templateId(TFrmTranAD.class.getSimpleName() + "calculateMonth_search");
            form.dataRow(dataRow);
            form.strict(false);
            SsrFormStyleDefault style = form.defaultStyle();

            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString("年月", "ym")
                    .dialog("showYMDialog").required(true));
            form.addBlock(style.getCodeName("成品名称", "partCode",
                    new String[] { DialogConfig.showProductDialog() }));
            form.addBlock(style.getString("成品类别", "partClass")
                    .dialog("showProductClassDialog", "", "true").readonly(true));
            form.addBlock(style.getCodeName("材料名称", "subCode",
                    new String[] { DialogConfig.showProductDialog() }));
            form.addBlock(style.getString("材料类别", "subClass")
                    .dialog("showProductClassDialog", "", "true").readonly(true));

            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            String submit = getRequest().getParameter("submit");
            // Class paths are split on "->" into at most three levels, so "A->B" sets Class1_ to A
            // and Class2_ to B and leaves the third level unset.
            String[] partClass = dataRow.getString("partClass").split("->");
            String[] subClass = dataRow.getString("subClass").split("->");
            // Without a submit parameter only the form is shown, and the service is not called.
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }
            if (partClass.length > 0)
                dataRow.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataRow.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataRow.setValue("Class3_", partClass[2]);
            if (subClass.length > 0)
                dataRow.setValue("SubClass1_", subClass[0]);
            if (subClass.length > 1)
                dataRow.setValue("SubClass2_", subClass[1]);
            if (subClass.length > 2)
                dataRow.setValue("SubClass3_", subClass[2]);

            // The service receives the form row together with the class levels set above.
            ServiceSign svr = StockServices.TAppTranAD.calculateMonth.callLocal(this, dataRow);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "商品名称", "PartCode_");
            StringField col6 = new StringField(grid, "单位", "Unit_", 6);
            AbstractField col2 = new DoubleField(grid, "标准用量", "standard_num_");
            AbstractField col3 = new DoubleField(grid, "领用数量", "use_num_");
            AbstractField col4 = new DoubleField(grid, "盈亏数量", "profit_num_");
            DoubleField col5 = new DoubleField(grid, "盈亏比例(%)", "profit_precent_");
            col6.setAlign("center");

            dataOut.first();
            double totalStandardNum = 0, totalUseNum = 0, totalProfitNum = 0;
            DataSet dataSet = new DataSet();
            // Rows are grouped by Class2_, summing standard, used and profit quantities. Two rows
            // of class B with standard 10 and 5 give one B group with 15; the same numbers also
            // add into the grand totals.
            while (dataOut.fetch()) {
                double standardNum = dataOut.getDouble("standard_num_");
                double useNum = dataOut.getDouble("use_num_");
                double profitNum = dataOut.getDouble("profit_num_");
                String class2 = dataOut.getString("Class2_");
                if (dataSet.locate("Class2_", class2)) {
                    dataSet.setValue("standard_num_", dataSet.getDouble("standard_num_") + standardNum);
                    dataSet.setValue("use_num_", dataSet.getDouble("use_num_") + useNum);
                    dataSet.setValue("profit_num_", dataSet.getDouble("profit_num_") + profitNum);
                } else {
                    dataSet.append();
                    dataSet.setValue("Class2_", class2);
                    dataSet.setValue("standard_num_", standardNum);
                    dataSet.setValue("use_num_", useNum);
                    dataSet.setValue("profit_num_", profitNum);
                }
                totalStandardNum += standardNum;
                totalUseNum += useNum;
                totalProfitNum += profitNum;
            }
            // 添加合计
            dataSet.append();
            dataSet.setValue("Class2_", "总计");
            dataSet.setValue("standard_num_", totalStandardNum);
            dataSet.setValue("use_num_", totalUseNum);
            dataSet.setValue("profit_num_", totalProfitNum);
            // Each record fetched from the grouped set becomes one toolbar line, captioned by its
            // Class2_ value, showing the three sums.
            while (dataSet.fetch()) {
                UISheetLine section = new UISheetLine(toolBar);
                section.setCaption(dataSet.getString("Class2_"));
                new StrongItem(section).setName("标准用量").setValue(dataSet.getDouble("standard_num_"));
                new StrongItem(section).setName("领用数量").setValue(dataSet.getDouble("use_num_"));
                new StrongItem(section).setName("盈亏数量").setValue(dataSet.getDouble("profit_num_"));
            }

            UISheetExportUrl section = new UISheetExportUrl(toolBar);
            // The export link passes the service id and its export key, which exportCalculateMonth
            // hands to the Excel export queue.
            section.addUrl().setSite("TFrmTranAD.exportCalculateMonth").setName("导出Excel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            // On phones the grid is laid out as small tables of paired columns, followed by the
            // unit.
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, col1).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
            return jspPage;
        }
    }

    /**
     * 导出生产损耗分析表格
     */
    public IPage exportCalculateMonth() throws WorkingException {
        // Queues an Excel export, naming calculateMonth as the source page and this method as the
        // export action.
        return new ExportExcelQueue(this).export("TFrmTranAD.calculateMonth", "TFrmTranAD.exportCalculateMonth");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands dispatch of the requested function id to the base class's default handling.
        return super.callDefault(funcId);
    }

    /**
     * 此处定义一个接口, 用于本功能插件化扩展
     */
    public interface TFrmTranAD_executeImpl extends PluginsImpl {
        /**
         * Called from execute once per plugin with the link section, after the three fixed
         * production links and before the grid-customisation link.
         */
        void execute_attachUrl(UISheetUrl section);
    }
}
