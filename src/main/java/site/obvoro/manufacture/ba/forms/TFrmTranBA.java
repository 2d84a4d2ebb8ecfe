/*
 * Serves the production material-requisition document (type BA) pages. These are a searchable
 * list, an edit page, and many helper pages that add lines from products, lot numbers, customer
 * orders, work plans, excess-requisition documents, BOMs or Excel, plus print, approval, split,
 * transfer and lot-scan flows. Reads and writes go through local services. Lines edited in memory
 * go through TranBARecord, which is opened with a document number and saved with modify. Pages
 * pass state through per-user MemoryBuffer entries keyed by page name: sub-pages read the open
 * document's tbNo, cwCode, deptCode and status from the "TFrmTranBA.modify" buffer. Action
 * handlers write a "msg" into the buffer of the page they redirect to, and that page shows it once
 * and clears it.
 */
package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.ba.reports.TranBACollectReport;
import site.obvoro.manufacture.ba.reports.TranBACollectReport_194005;
import site.obvoro.manufacture.ba.reports.TranBACollectReport_230027;
import site.obvoro.manufacture.ba.reports.TranBACustomReport;
import site.obvoro.manufacture.ba.reports.TranBAReport;
import site.obvoro.stock.lotNo.LotNo_BA;

/**
 * Registers the class as a web form of the stock module behind the "stock.tran.ba" permission. The
 * prototype scope makes Spring build a new instance for each lookup, so state held by one form
 * object is not shared with another lookup.
 */
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * Plugin hook for the list page. Both methods have defaults: the footer one adds a "领料扫描"
     * button that opens workPlanDetailBA, and the menu one adds nothing. execute() calls them on
     * every registered plugin after its own buttons and links, and a non-empty plugin list also
     * suppresses the phone scan button.
     */
    public interface TFrmTranBA_executeImpl extends PluginsImpl {

        /**
         * A plugin that overrides this replaces the default button rather than adding to it,
         * because the default body is the only thing that creates it.
         */
        default void execute_attachFooter(IHandle handle, UIFooter footer, boolean isPhone) {
            footer.addButton("领料扫描", "TFrmTranBA.workPlanDetailBA");
        }

        /**
         * Called after Plugins.attachMenu, so links added here follow the configured plugin links
         * in the same section.
         */
        default void execute_attachMenu(IHandle handle, UISheetUrl section, boolean isPhone) {
        }
    }

    /**
     * Edit-page hook; both methods are abstract, so an implementation must supply both.
     */
    public interface TFrmTranBA_modifyImpl extends PluginsImpl {
        /**
         * initPrintReport passes null for both file and exportKey, so implementations get only the
         * section and the document number to build their print links.
         */
        void modify_attachPrint(UISheetUrl sheet, String tbNo, ExportFile file, String exportKey);

        /**
         * Called from initLinkOpera with the downloaded document, after the status-dependent
         * links, so the head and lines can drive what is added.
         */
        void modify_attachMenu(UISheetUrl sheet, DataSet dataSet, boolean isPhone);
    }

    /**
     * Hook for the lot-number import page. It is called after the fixed columns and before the
     * corp-specific grade column, so plugin columns land between them on PC.
     */
    public interface TFrmTranBA_importLotNoImpl extends PluginsImpl {
        /**
         * Receives the grid whose dataset is the importLotNo service result, so any field the
         * service returns can be shown.
         */
        void importLotNo_attachColumn(DataGrid grid);
    }

    /**
     * Hooks for the changeNumber page. The field hook runs after the quantity columns and gets the
     * document status so a plugin can decide editability; the export hook runs after the phone
     * layout and receives the searchNumber result.
     */
    public interface TFrmTranBA_changeNumberImpl extends PluginsImpl {
        // 添加导出按钮
        void changeNumber_attachExport(UIToolbar toolbar, ServiceSign svr);

        // 添加业务字段
        void changeNumber_attachField(DataGrid grid, int status);
    }

    /**
     * List page. It builds footer buttons, a search form whose fields persist in the "TFrmTranBA"
     * user buffer, calls TAppTranBA_search, and renders the rows as chunks on phones or a grid on
     * PC. It then builds the side toolbar and shows any pending "msg" left by handlers that
     * redirect here.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        // The custom page owns the header, footer, content and toolbar that every later step
        // fills; it is what the method returns.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产领料单 ");
        // The plugin list is read once because it is used three times: footer buttons, menu links,
        // and the test that hides the phone scan button.
        List<TFrmTranBA_executeImpl> plugins = PluginsFactory.getPluginsList(this, TFrmTranBA_executeImpl.class);

        UIFooter footer = jspPage.getFooter();
        // The append button depends on the user's passport for "stock.tran.ba" allowing append.
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranBA.appendStep1");
        }
        // Check-all toggles the checkboxes named "items", the same name the phone and PC rows use,
        // which merge printing, the batch status buttons and the warehouse dialog read.
        footer.setCheckAllTargetId("items");
        // Merge print is handled by page script; sendBatchPrint on this class is the server side
        // that stores a merge job for FrmSendPrint.
        footer.addButton("合并打印", "javascript:mergePrint();");
        // Batch effect and cancel buttons appear only for the two listed corp numbers. Both post
        // form2 to batchActionOrCancel, with '1' for effect and '0' for cancel as the target
        // status.
        if ("222019".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
            footer.addButton("批量生效", "javascript:batchUpdateStatusAll('form2','1','TFrmTranBA.batchActionOrCancel');");
            footer.addButton("批量撤销", "javascript:batchUpdateStatusAll('form2','0','TFrmTranBA.batchActionOrCancel');");
        }
        // 插件配置功能按钮
        Plugins.attachFooter(this, footer, "execute");
        // 默认插件按钮
        plugins.forEach(item -> item.execute_attachFooter(this, footer, isPhone()));
        // 手机端启用扫描工序二维码且无插件时，增加扫一扫按钮
        if (getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
            // BatchCache loads process entities for this handle so the name lookup below does not
            // need its own query.
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = BAOPDefaultProcCode.value(this);
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            // The first script argument is the document number; it is left empty here so a scan
            // creates a new document, whereas the edit page passes the open document's number so
            // the scan appends to it.
            if (plugins.isEmpty()) {
                footer.addButton("扫一扫",
                        String.format("javascript:scanQrcode('','%s','%s');", procCode, procName));
            }
        }

        // This buffer is the list page's state. The search form stores its fields here, and
        // updataCWCode, mergeBA, batchActionOrCancel, appendHead, check, scanQrcode and
        // workPlanDetailBA write "msg" into it before redirecting. try-with-resources closes it
        // when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            // The script file defines the functions called below and by the footer buttons
            // (mergePrint, batchUpdateStatusAll, cwCodeSubmit).
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            // Scripts run in this order on load: hidden-field clearing, row check handling, then
            // row positioning.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 指定仓别
            jspPage.appendContent(html -> {
                // Hidden warehouse dialog used by the page script. The confirm button posts to
                // updataCWCode, which expects the chosen code in the "opera" parameter and the
                // ticked rows in "items".
                html.println("<div id='chooseCWCode' style='display: none;'>");
                html.println("仓库：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='点击选择仓库' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<button onclick='cwCodeSubmit(\"TFrmTranBA.updataCWCode\")'>确认</button>");
                html.println("</div>");
            });

            // Default search values: today for both date bounds, number pattern "BA*", empty text,
            // status "-2" and at most 500 rows. readAll later fills the row from the request and
            // buffer.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "BA*");
            dataRow.setValue("SearchText_", "");
            // The status default is passed to the search service as the string "-2" without
            // translation.
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            // VuiForm renders the search area into the page content and uses the row and buffer
            // given next.
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the buffer lets the form keep the user's last criteria between visits.
            search.buffer(buff);
            search.dataRow(dataRow);
            // Non-strict mode lets the row carry fields the form has no block for, such as TB_ set
            // after readAll.
            search.strict(false);
            search.action("TFrmTranBA");
            // Advanced blocks use this display value: hidden by default on phones and
            // user-selectable on PC. The template id also differs per client so layouts are kept
            // per device.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The text block carries the row limit field, so MaxRecord_ travels with the free-text
            // search.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString("领料单号", "TBNo_")).display(display);
            // The date range accepts only digits in yyyy-MM-dd shape, for example 2 digits for
            // month and day.
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getCodeName("生产部门", "DeptCode_", "showDepartmentDialog"));
            // Creator and updater filters are offered only when the ShowAllCus option is on.
            boolean showAllCus = ShowAllCus.isOn(this);// 是否显示全部客户
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
                search.addBlock(style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())).display(display);
            }
            // The status block is kept in a variable so the workflow option can be added to it
            // afterwards.
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            // Asks the option service whether workflow is enabled for BA documents;
            // getHeadOutElseThrow throws if the call fails, which ends the page with that error.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.BA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // Adds status "2" labelled 签核状态; the edit page treats status 2 as under approval and
            // shows workflow buttons and the sign record link then.
            if (workFlowEnabled) {
                fdStatus.toMap("2", "签核状态");
            }
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("派工单号", "WKNo_"));
            search.addBlock(style.getString("仓别查询", "WHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            // 加载扩展字段
            search.loadConfig(this);
            // readAll reads the submitted values with "submit" as the trigger name. TB_ is written
            // after it so the service is always asked for BA documents whatever the request held.
            search.readAll(getRequest(), "submit");
            search.dataRow().setValue("TB_", TBType.BA.name());
            // 开始数据查询
            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, search.dataRow());
            // On failure the method returns at once with the search form and the message; the
            // grid, toolbar and buffered message are skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The result dataset drives both layouts and supplies the export key used for the
            // toolbar link.
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            // form2 wraps the rows so the footer scripts can submit the ticked "items"; it starts
            // with an empty tbNos field for those scripts.
            form.setId("form2");
            form.addHidden("tbNos", "");
            // 输出数据信息
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

                VuiBlock2101 itemBlock = new VuiBlock2101(chunk);
                // The checkbox value packs number, status and department, e.g. "BA0001`0`D01".
                // mergeBA rejects any item whose second part is not "0", while updataCWCode and
                // batchActionOrCancel use only the first part.
                itemBlock.slot0(chunkStyle.getCheckboxIt("items", () -> String.format("%s`%s`%s",
                        dataOut.getString("TBNo_"), dataOut.getInt("Status_"), dataOut.getString("DeptCode_"))));
                // The number cell links to the edit page with tbNo as a parameter, the same target
                // the PC grid uses.
                itemBlock.slot1(chunkStyleCommon.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBA.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // Three-slot row for date, department and print count.
                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(chunkStyle.getString2("领料日期", "TBDate_"));
                dateBlock.slot1(chunkStyle.getString2("部门名称", "DeptName"));
                dateBlock.slot2(chunkStyle.getNumber("印数", "PrintTimes_"));

                VuiBlock3201 storeBlock = new VuiBlock3201(chunk);
                storeBlock.slot0(chunkStyle.getString2("仓别", "WHCode_"));
                storeBlock.slot1(chunkStyleCommon.getUserField("建档人员", "AppUser_", "AppName"));
                storeBlock.slot2(chunkStyleCommon.getUserField("更新人员", "UpdateUser_", "UpdateName"));

                // The work-order row appears on phones only for this corp; the PC grid shows the
                // column for this corp and one more.
                if ("224023".equals(getCorpNo())) {
                    VuiBlock1101 wkBlock = new VuiBlock1101(chunk);
                    wkBlock.slot0(chunkStyle.getRowString2("派工单号", "WKNo_"));
                }

                // Management number and remark rows are always shown on phones.
                VuiBlock1101 manageBlock = new VuiBlock1101(chunk);
                manageBlock.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString2("备注", "Remark_"));

                // Product names are shown only when the StdCommon customer check passes.
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    VuiBlock1101 productBlock = new VuiBlock1101(chunk);
                    productBlock.slot0(chunkStyle.getRowString2("品名规格", "Products"));
                }

                VuiBlock1101 recordBlock = new VuiBlock1101(chunk);
                // The sign-progress label is emitted only when CheckRecord is non-empty, so
                // records without approval history show an empty row.
                recordBlock.slot0(chunkStyleCommon.getCustomString("", "CheckRecord", () -> {
                    String checkRecord = dataOut.getString("CheckRecord");
                    return Utils.isEmpty(checkRecord) ? "" : "<label>签核进度：</label>" + checkRecord;
                }));
            } else {
                // PC layout: a grid over the same dataset.
                DataGrid grid = jspPage.createGrid(form, dataOut);

                // Same backtick-packed checkbox value as the phone layout, so the handlers read
                // both alike.
                AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("Status_"), record.getString("DeptCode_")
                ));
                // ItField adds the running row number column.
                new ItField(grid);
                // TBNoField shows the number styled by Status_ and links to the edit page.
                TBNoField col1 = new TBNoField(grid, "领料单号", "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // Date, department, quantity and the other plain columns are bound directly to
                // result fields.
                new DateField(grid, "领料日期", "TBDate_");
                StringField col3 = new StringField(grid, "部门名称", "DeptName", 6);
                col3.setAlign("center");
                new DoubleField(grid, "单据数量", "TNum_", 4);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new StringField(grid, "备注", "Remark_", 12);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                DateTimeField col7 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col8 = new StringField(grid, "仓别", "WHCode_", 4);
                UserField col11 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                UserField col12 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
                // The work-order column is added for these two corps only.
                if ("224023".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
                    new StringField(grid, "派工单号", "WKNo_", 5);
                }
                AbstractGridLine line1 = grid.getLine(1);
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line1, "", "blank");
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    new StringField(line1, "品名规格", "Products");
                    new StringField(line2, "", "blank");
                    new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
                    // The span is the master field count minus one because the blank cell fills
                    // the first column; with 14 master fields the cell spans 13.
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                } else {
                    new StringField(line1, "签核进度", "CheckRecord", 2).setReadonly(true);
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Only update time, warehouse, creator and updater are handed to the column
                // manager, so only these can be shown or hidden by the saved layout.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col11);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Layout is loaded under the key "TFrmTranBA", the owner page that
                // setExecuteCustomGrid edits; the last argument is whether the result has any
                // rows.
                gcm.loadFromMongo("TFrmTranBA", items, grid.dataSet().size() > 0);

                // The visibility test on the secondary lines looks only at CheckRecord and hides a
                // line when it is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));
            }

            // 加入左侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Help text for the side toolbar.
            section1.addLine("生产物料的领用登记，查询、打印");

            // Link section to related forms: production orders, finished-goods receipts and daily
            // production reports.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // 生产订单
            UrlRecord url1 = section2.addUrl();
            url1.setName("生产订单");
            url1.setSite("TFrmTranMK");
            // 完工入库单
            UrlRecord url2 = section2.addUrl();
            url2.setName("完工入库单");
            url2.setSite("TFrmTranAD");
            // 生产报工单
            UrlRecord url3 = section2.addUrl();
            url3.setName("生产报工单");
            url3.setSite("TFrmBOMDayProduce");
            // The grid customisation link is offered on PC only, where the grid layout is used.
            if (!getClient().isPhone()) {
                // 表格自定义
                UrlRecord url4 = section2.addUrl();
                url4.setName("表格自定义");
                // Opens setExecuteCustomGrid, which edits the same layout key this page loads.
                url4.setSite("TFrmTranBA.setExecuteCustomGrid");
            }
            // 加载插件configMenu
            Plugins.attachMenu(this, section2, "execute");
            // 加载实施定制连接
            plugins.forEach(item -> item.execute_attachMenu(this, section2, isPhone()));

            // Export section for the current search.
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord exportUrl = exportSection.addUrl();
            exportUrl.setName("导出Excel");
            exportUrl.setSite("TFrmTranBA.batchExportExcel");
            // The export passes the service id and this search's export key so batchExportExcel
            // can rebuild the same result for the file.
            exportUrl.putParam("service", ManufactureServices.TAppTranBA.searchExportData.id());
            exportUrl.putParam("exportKey", svr.getExportKey());

            // A message left by a handler is shown once and cleared so a reload does not show it
            // again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        // Returned after the buffer is closed by the try block.
        return jspPage;
    }

    /**
     * Handles the warehouse dialog. It checks the chosen code ("opera") and the ticked rows
     * ("items"), collects each row's document number into a dataset with newCWCode in the head,
     * calls updateCWCode, and leaves the outcome in the list buffer before redirecting back.
     */
    public IPage updataCWCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            // Each item is the list page's packed "number`status`department" value.
            String[] items = getRequest().getParameterValues("items");
            String cwCode = getRequest().getParameter("opera");
            // The warehouse is checked before the selection, so with neither given the message
            // asks for the warehouse.
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", "请选择仓别");
                return new RedirectPage(this, "TFrmTranBA");
            }
            // A missing parameter gives null, so null and an empty array are both rejected.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾需要修改仓别的单据");
                return new RedirectPage(this, "TFrmTranBA");
            }
            // One head value applies to every line; the service changes all listed documents to
            // the same warehouse.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("newCWCode", cwCode);
            for (String item : items) {
                // Only the first part, the document number, is used.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
            }
            // One call for the whole selection.
            ServiceSign svr = ManufactureServices.TAppTranBA.updateCWCode
                    .callLocal(this, dataIn);
            // On failure the message comes from the returned dataset.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "仓别修改成功！");
            }
            return new RedirectPage(this, "TFrmTranBA");
        }
    }

    /**
     * Merges several ticked draft documents into one through the mergeBA service. The first ticked
     * item that is not a draft stops the request before any service call, and on success the new
     * document number is reported on the list page.
     */
    public IPage mergeBA() {
        // Same buffer as the list page, since the buffer name is the class's simple name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBA.class.getSimpleName())) {
            String[] items = this.getRequest().getParameterValues("items");
            // Non-empty selection continues; otherwise the else branch asks the user to tick
            // documents.
            if (items != null && items.length != 0) {
                DataSet dataIn = new DataSet();
                for (String item : items) {
                    String[] arr = item.split("`");
                    // The second packed part is the status; only "0" may be merged. For
                    // "BA0002`1`D01" the method stops with the non-draft message.
                    if (!"0".equals(arr[1])) {
                        buff.setValue("msg", "生效或作废的单据不能合并");
                        return new RedirectPage(this, TFrmTranBA.class.getSimpleName());
                    }

                    // Each accepted item becomes one line carrying its number.
                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                }

                // One call merges all collected numbers.
                ServiceSign svr = ManufactureServices.TAppTranBA.mergeBA.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    // The new document's number is read from the head field "tbNo".
                    String tbNo = svr.dataOut().head().getString("tbNo");
                    buff.setValue("msg", String.format("合并领料单成功,单号为 %s", tbNo));
                }
                return new RedirectPage(this, TFrmTranBA.class.getSimpleName());
            } else {
                // Reached when nothing was ticked.
                buff.setValue("msg", "请先勾需要合并的单据");
                return new RedirectPage(this, TFrmTranBA.class.getSimpleName());
            }
        }
    }

    /**
     * Upload page for lines from Excel. The same request leads to one of three outcomes: the
     * template download (returns null), plain display when no import was requested, or an import
     * that feeds each fetched record through excelAppend and then redirects to the edit page for
     * tbNo.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranBA.class.getSimpleName(), "生产领料单");
        header.addLeftMenu(String.format("%s.modify", TFrmTranBA.class.getSimpleName()), "修改领料单");
        header.setPageTitle("从Excel导入");

        //表单开始
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // Multipart encoding is needed for the file input to be posted.
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // The target document number is carried through the post in a hidden field.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp items=new UISheetHelp(toolbar);
        // States the per-import line limit in the help section.
        items.addLine("注：导入生产领料单一次不能超过500笔");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // The buttons are created without a grid and attached to the form; their ids,
        // exportTemplate and importFile, are the head flags tested below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        //如果是导入时
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        //开始导入
        try {
            // ImportExcel reads the posted form and file from the request, using the template id
            // for the column layout.
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranBA.importExcel");
            imp.init();
            //导出模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returns null so no page is rendered after the template is written to the
                // response.
                return null;
            }
            //导入的数据
            String tbNo = getRequest().getParameter("tbNo");
            // Without the importFile flag this is a first visit or a template-only request, so the
            // plain page is shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            DataSet dataSet = imp.dataSet();
            // An empty dataset means no file was posted.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            } else {
                // Each fetched record is read with readFileData and appended by its own
                // excelAppend call, which opens, saves and closes the document, so records already
                // saved stay saved if a later one fails.
                while (dataSet.fetch()) {
                    DataSet data = imp.readFileData(dataSet.current());
                    this.excelAppend(data, tbNo);
                }
            }
            // Goes to the edit page with tbNo as a parameter.
            return new RedirectPage(this, String.format("%s.modify", TFrmTranBA.class.getSimpleName())).put("tbNo", tbNo);
        } catch (ColumnValidateException err) {
            // The message is escaped before it is placed inside the paragraph markup.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    /**
     * Escapes the five HTML-special characters. Null stays null, and "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        // Null is returned unchanged so callers that pass a missing field get null, not "null".
        if (text == null) {
            return null;
        }
        // The input length is a lower bound for the output size.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // Arrow cases do not fall through, so each character gets exactly one replacement.
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            // Turning a single quote into &#39; lets the result sit inside single-quoted
            // attributes.
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        // Characters outside the five are copied unchanged.
        return sb.toString();
    }

    /**
     * Adds one imported sheet's lines to document tbNo. Each line must have a quantity above zero
     * and a product that SelectProduct finds in the buffered warehouse and that is not a model
     * product (Classify_ 1). A product already on the document has its quantity increased;
     * otherwise a new line is built. Any failure throws before modify, so nothing from that call
     * is saved.
     */
    private void excelAppend(DataSet data, String tbNo) throws WorkingException, DataValidateException, DataQueryException {
        // The edit page's updateBuffer stores the header warehouse under "cwCode" in this buffer;
        // that value filters the product lookup.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranBA.class.getSimpleName() + ".modify");
             TranBARecord obj = new TranBARecord(this)) {
            // open loads the head and lines into memory; the changes below are written only by
            // obj.modify().
            DataSet dsBA = obj.open(tbNo);
            // With detail warehouses on, each new line takes the product's warehouse; otherwise it
            // takes the header warehouse.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            while (data.fetch()) {
                String partCode = data.getString("PartCode_");
                double num = data.getDouble("Num_");
                // Zero or negative quantities stop the whole sheet.
                if (num <= 0.0D) {
                    throw new DataValidateException("Excel中存在的数量小于或等于0的商品，不允许导入！");
                }
                String remark = data.getString("Remark_");
                // DataRow.of builds the request from key/value pairs.
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                // A failed lookup becomes a WorkingException carrying the service message.
                if (svr1.isFail()) {
                    throw new WorkingException(svr1.message());
                } else {
                    DataSet set = svr1.dataOut();
                    // No row means the product is unknown or disabled.
                    if (set.eof()) {
                        throw new DataQueryException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
                    }
                    // Model products cannot be requisitioned and stop the import.
                    if (set.getInt("Classify_") == 1) {
                        throw new DataValidateException(String.format("商品 %s 为型号商品，不允许导入！", partCode));
                    }

                    // locate also moves the cursor to the matching line; e.g. a line with Num_ 5
                    // and an import of 3 becomes 8.
                    if (dsBA.locate("PartCode_", partCode)) {
                        dsBA.setValue("Num_",  dsBA.getDouble("Num_")  + num);
                    } else {
                        // A new line is appended at the end of the document.
                        dsBA.append();
                        // Fields are copied pairwise by position, so the product's Stock_ lands in
                        // CurStock_ and the other five keep their names.
                        dsBA.copyRecord(set.current(),
                                new String[]{"Desc_", "Spec_","Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_"},
                                new String[]{"Desc_", "Spec_","Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_"});
                        dsBA.setValue("Num_", num);
                        dsBA.setValue("Remark_", remark);
                        dsBA.setValue("SpareNum_", 0);
                        // The line's corp comes from the document head.
                        dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
                        dsBA.setValue("It_", dsBA.recNo());
                        dsBA.setValue("TBNo_", tbNo);
                        dsBA.setValue("PartCode_", partCode);
                        // Chooses the line's warehouse as described for the option above.
                        if (cwctrl) {
                            dsBA.setValue("CWCode_", set.getString("CWCode_"));//分仓库
                        } else {
                            dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));//合仓库
                        }
                        dsBA.setValue("CostUP_", 0);
                        dsBA.setValue("Final_", false);
                        // A package rate of 0 is replaced by 1 so the pieces calculation below
                        // divides by 1 instead of 0.
                        if (dsBA.getDouble("Rate1_") == 0) {
                            dsBA.setValue("Rate1_", 1);
                        }
                    }
                    // Recomputed for merged and new lines: Num1_ = Num_ / Rate1_, e.g. 24 / 12 = 2
                    // pieces.
                    dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
                    // Amount = unit price × quantity, e.g. 2.5 × 24 = 60.
                    dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
                }
            }
            // One save for the whole sheet; a refused save throws with the record's message.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            // Leaves a success note in the edit page's buffer.
            buff.setValue("msg", "添加成功！");

            // Records the document's line count with the shopping service, as updateBuffer does
            // for drafts.
            ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
            impl.write(TBType.BA, tbNo, dsBA.size());
        }
    }

    /**
     * Edit page, built by an anonymous CustomModifyDocument subclass. The base class downloads and
     * saves through the service names set below and calls these hooks for scripts, head fields,
     * body grid, footer, toolbar sections, totals, links, exports, prints and buffer values. Four
     * options are read once up front and used inside the hooks.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.setPageTitle("修改生产领料单 ");

        // Package-piece input, detail warehouses, order picking and multi-unit quoting change
        // which columns and links appear.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        // Edit-page plugins are used for menu links and print links.
        List<TFrmTranBA_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranBA_modifyImpl.class);

        // The hooks run inside the base class's execute(), started at the end of this method.
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            // Adds the script files and start-up calls; status comes from the head form's current
            // record.
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");

                // Status is passed to page_main so the script knows whether the document is
                // editable.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    // page_main, trPosition and initTran run in this order on load.
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    // initTran receives the autosave interval in seconds from the TranAutoSave
                    // option.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            // Head fields; the hidden status field keeps Status_ in the posted form.
            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // Hidden but present, so the value is still posted with the head.
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "领料单号", "TBNo_").setReadonly(true);
                // The date is required, picked from a dialog and must match digits in yyyy-MM-dd
                // shape.
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
                rdCodeField.setNameField("RDName_");
                rdCodeField.setDialog("showReceiveDispatchDialog", "1");
                // Department and warehouse are read-only here; the warehouse is set at creation or
                // through the list page's warehouse dialog.
                new CodeNameField(search, "领料部门", "DeptCode_").setNameField("DeptName").setDialog("showDepartmentDialog").setReadonly(true);
                // Read-only warehouse code with the warehouse dialog configured.
                new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            // Builds the body grid for the given status. The base class supplies the delete
            // column, which is added only for drafts, and receives back the "查看" column this
            // method creates.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // 序
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // Keeps CorpNo_ as a grid column so each line carries its corp.
                new StringField(grid, "corpNo", "CorpNo_");
                // 商品编号
                StringField col14 = new StringField(grid, "商品编号", "PartCode_", 4);
                // 品名规格
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                // 单位
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                // 包装单位
                StringField col = null;
                // The package unit column exists only with multi-unit quoting; otherwise col stays
                // null, and the phone layout adds it under the same condition.
                if (multiQuote) {
                    col = new StringField(grid, "包装单位", "BoxUnit_", 4);
                }
                // 仓库
                StringField col3;
                // An editable warehouse cell is built only on PC with detail warehouses. In every
                // other case the else branch creates a width-0 column, so col3 is never null
                // afterwards.
                if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                    col3 = new StringField(grid, "仓别", "CWCode_", 4);
                    // 仓别由单身控制且单据状态为 0 时才允许修改仓别
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody
                            && status == 0;
                    // Clicking the cell opens the warehouse selector.
                    col3.setOnclick("selectCWCode(this)");
                    // The editor also carries PartCode_, so the selector knows which product's
                    // stock to show.
                    col3.getEditor().getDataField().add("PartCode_");
                    // The flag above is true when editing is allowed (body-controlled warehouse
                    // and draft status), hence the negation here.
                    col3.setReadonly(!readonly);

                } else {
                    // Width 0 keeps the field in the grid without a visible PC column.
                    col3 = new StringField(grid, "仓别", "CWCode_", 0);
                }
                // 仓存量
                DoubleField col4 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                // 包装量
                DoubleField col5 = new DoubleField(grid, "包装量", "Rate1_", 4);
                // 领用件数
                DoubleField col6 = new DoubleField(grid, "件数", "Num1_", 4);
                // Editing pieces or quantity calls onGridEdit so the page can recalculate the
                // other value.
                col6.getEditor().setOnUpdate("onGridEdit()");
                // Pieces are editable only for drafts when package input is on.
                col6.setReadonly(status != 0 || !showNum1);
                // 领用数量
                DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                // Quantity is editable only for drafts.
                col7.setReadonly(status != 0);
                // 订单号
                StringField col8 = new StringField(grid, "订单号", "OrdNo_", 6);
                // For this corp the order number links to takeDetail with the order and document
                // numbers, and two demand columns are added.
                if ("194005".equals(getCorpNo())) {
                    // The link passes both the order number and the line's document number.
                    col8.createUrl((record, url) -> {
                        url.setSite("TFrmTranBA.takeDetail");
                        url.putParam("ordNo", record.getString("OrdNo_"));
                        url.putParam("tbNo", record.getString("TBNo_"));
                    });
                    // 总需求数量
                    new DoubleField(grid, "总需求", "NeedNum_").createText((record, html) -> {
                        if (record.getDouble("TakeNum_") + record.getDouble("Num_") > record.getDouble("NeedNum_")) {
                            html.print("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                        } else {
                            html.print(Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                        }
                    });
                    // 已领数量
                    new DoubleField(grid, "已领数量", "TakeNum_");
                }

                // 轴数
                DoubleField col10 = null;
                // 单重
                DoubleField col11 = null;
                // 单长
                DoubleField col12 = null;
                // 需求数量
                DoubleField col13 = null;
                // Axle, weight, length and need columns exist only for these two corps; elsewhere
                // the variables stay null.
                if (("224023".equals(getCorpNo())) || ("214021".equals(getCorpNo()))) {
                    col10 = new DoubleField(grid, "轴数", "AxleNum_");
                    col11 = new DoubleField(grid, "单重", "SingleWeight_");
                    col12 = new DoubleField(grid, "单长", "SingleLength_");
                    col13 = new DoubleField(grid, "需求数量", "NeedNum_");
                }

                // 序
                StringField col9 = null;
                // The order line number column is added only when order picking is off; col9 stays
                // null otherwise.
                if (!isBAop) {
                    col9 = new StringField(grid, "序", "OrdIt_", 3);
                }

                // The "查看" column is the value returned to the base class.
                OperaField opera = new OperaField(grid);
                opera.setField("opera").setName("查看");

                // The base class's delete column appears only for drafts.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                // The "备注" column toggles each row's remark line.
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue("备注");
                opera2.setName("备注").setShortName("");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // Empty first cell of the remark line.
                new StringField(grid.getLine(1), "", "").createText((record, html) -> {
                });
                // The remark is editable only for drafts.
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
                // Spans the full master field count.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // == 手机版 ==
                if (TFrmTranBA.this.getClient().isPhone()) {
                    // Draft rows get the view and delete operations; other statuses show only
                    // number and product.
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    // Always true, since col3 is assigned in both branches above.
                    if (col3 != null) {
                        // Renders the warehouse as an input whose click opens the selector and
                        // whose input event calls onGridEdit_phone with the corp number.
                        col3.createText((record, html) -> {
                            String input = "<input id='%s' type='text' role='%s' value='%s' style='width: 5em' onclick='selectCWCode(this)' data-partcode_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            // The id joins field name and record number, e.g. CWCode_3;
                            // data-partcode_ carries the product code.
                            html.println(input, col3.getField() + record.dataSet().recNo(), col3.getField(), record.getString(col3.getField()), record.getString("PartCode_"), getCorpNo());
                        });
                    }
                    // Piece input for phones.
                    col6.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input, col6.getField(), record.getString(col6.getField()), getCorpNo());
                    });
                    // Quantity input; data-num_ carries a JSON object with the line number,
                    // package rate and remark.
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        // The map becomes e.g. {"It_":"2","Rate1_":"12","Remark_":""} through
                        // Gson.
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("Remark_", record.getString("Remark_"));
                        // Arguments fill field name, value, JSON and corp number in the order of
                        // the placeholders.
                        html.println(input, col7.getField(), record.getString(col7.getField()), new Gson().toJson(map), getCorpNo());
                    });

                    // Unit and warehouse share one table line.
                    grid.addLine().addItem(col2, col3).setTable(true);
                    // 具备多单位报价时，需显示包装单位
                    if (multiQuote) {
                        grid.addLine().addItem(col).setTable(true);
                    }
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    // Order number and order line share a line.
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);

                    // The extra four columns are laid out on phones only for this corp.
                    if ("224023".equals(getCorpNo())) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                        grid.addLine().addItem(col12, col13).setTable(true);
                    }
                } else {
                    // On PC the remark line is hidden when the remark is empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    // 从mongo中读取列是否需要显示
                    ArrayList<AbstractField> items = new ArrayList<>();
                    // Only the product code column is layout-managed on the edit page.
                    items.add(col14);

                    // 控制列是否显示
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Uses the "TFrmTranBA.modify" layout key that setCustomGrid edits; the last
                    // argument is true only for drafts.
                    gcm.loadFromMongo("TFrmTranBA.modify", items, status == 0 ? true : false);

                }

                // Handed back to the base class.
                return opera;
            }

            // Footer buttons; adding lines is limited to drafts and users who may append.
            @Override
            public void initBottom(UIFooter footer, int status) {
                // Draft only.
                if (status == 0) {
                    // Checked against the same "stock.tran.ba" permission as the list page.
                    PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
                    boolean isOrderToBA = BAOrderPicking.isOn(this);
                    if (ps.isAppend()) {
                        // selectProduct receives the document number in the query and picks the
                        // warehouse from the owner page's buffer.
                        footer.addButton("增加", "TFrmTranBA.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                        // With order picking on the user imports from orders; otherwise from work
                        // orders.
                        if (!isOrderToBA) {
                            footer.addButton("选择派工单", "TFrmTranBA.searchProPlan");
                        } else {
                            footer.addButton("选择订单", "TFrmTranBA.searchODToBA");
                        }

                        // The phone scan button passes the open document's number so scanQrcode
                        // appends to it instead of creating a new one.
                        if (TFrmTranBA.this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                            String procCode = BAOPDefaultProcCode.value(this);
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            String tbNo = dataOut().head().getString("TBNo_");
                            // Arguments are document number, process code and process name.
                            footer.addButton("扫一扫", String.format("javascript:scanQrcode('%s','%s','%s');", tbNo, procCode, procName));
                        }
                    }
                }
                // Stock refresh is offered for every status.
                footer.addButton("更新库存", "TFrmTranBA.updateStock");
                // 查看检索条件是否有工作流标记
                String flowIt = getRequest().getParameter("flowIt");
                // 获取当前单号
                String tbNo = getRequest().getParameter("tbNo");

                // Status 2 means under approval; workflow buttons post to check with the request's
                // flowIt.
                if (status == 2) {
                    // Adds the workflow buttons for this document and flow step.
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranBA.check");
                }
            }

            // Help text for the edit page.
            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("维护生产领料单");
            }

            // Shows the quantity total for the lines.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 合计领料数量
                double totalNum = 0;
                // Starts from the first line and adds every Num_; e.g. 5, 2.5 and 10 give 17.5.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                // The id lets the page script update the total after edits.
                new StrongItem(section).setName("数量").setValue(totalNum).setId("totalNum");
            }

            // Side links, chosen by status. Drafts get sorting, lot products, Excel import, split,
            // excess-requisition import, plugin links and BOM import; other links depend on
            // client, status and options.
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Status and number come from the downloaded head.
                int status = dataOut.head().getInt("Status_");
                String tbNo = dataOut.head().getString("TBNo_");

                // All links below go into one section.
                UISheetUrl section = new UISheetUrl(toolbar);
                // 按类别及品名规格排序
                if (status == 0) {
                    // Sorting is draft-only because it rewrites line numbers and saves.
                    UrlRecord url = section.addUrl();
                    url.setName("按类别及品名规格排序");
                    url.setSite("TFrmTranBA.setSortByClassDesc");
                    // Each link passes tbNo so the target page opens the same document.
                    section.addUrl()
                            .setName("增加批号商品")
                            .setSite("TFrmTranBA.importLotNo")
                            .putParam("tbNo", tbNo);
                    // 增加Excel导入菜单
                    section.addUrl()
                            .setName("从Excel导入")
                            .setSite("TFrmTranBA.importExcel").putParam("tbNo", tbNo);
                    // Split page for this document.
                    section.addUrl().setName("拆单").setSite("TFrmTranBA.splitTranBA").putParam("tbNo", tbNo);
                    // Excess-requisition search; appendBodyEO adds to the document in the modify
                    // buffer.
                    section.addUrl().setName("导入超领单").setSite("TFrmTranBA.searchEONo");
                    // Configured plugin links for the edit page.
                    Plugins.attachMenu(form, section, "modify", TFrmTranBA.this.getClient().isPhone());
                    section.addUrl()
                            .setName("从产品材料清单添加")
                            .setSite("TFrmTranBA.importMaterialsBill")
                            .putParam("tbNo", tbNo);
                }
                // Transfer-order generation is PC only.
                if (!TFrmTranBA.this.isPhone()) {
                    section.addUrl().setName("生成调拨单").setSite("TFrmTranBA.transferOrder");
                }

                // Lot selection is offered for every status except -1, and passes the status to
                // the lot page.
                if (status != -1) {
                    section.addUrl()
                            .setName("选择批号")
                            .setSite("TFrmTranBA.modifySelectLotNo")
                            .putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
                }
                // Lot scanning appears only when the corp's menu list includes FrmPartLotNo.
                if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
                    section.addUrl().setSite("TFrmTranBA.scanLotNo").setName("批号扫描");
                }

                pluginsList.forEach(item -> {
                    item.modify_attachMenu(section, dataOut, TFrmTranBA.this.isPhone());
                });

                // Quantity adjustment for two corps and any status above -1.
                if (status > -1 && (("214021".equals(getCorpNo())) || ("224023".equals(getCorpNo())))) {
                    section.addUrl().setSite("TFrmTranBA.changeNumber").setName("调整领料数量");
                }

                // Approval history link for documents under approval.
                if (status == 2) {
                    section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }

                // 已生效单据：未生成凭证时链接到来源记录，否则查看会计凭证
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // The voucher links need execute rights on "acc.data.input" and an effective
                // document.
                if (status == 1 && ps.isExecute()) {
                    // The voucher number is read from the head field "section".
                    String accNo = dataOut.head().getString("section");
                    // Without a voucher the link goes to the source-record page for this document
                    // and its date.
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        // The source-record URL covers only the document date.
                        UrlRecord url = FinanceTools.FrmSourceRecordsUrl(TBType.BA.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url);
                    } else {
                        UrlRecord url = section.addUrl();
                        url.setName("查看会计凭证");
                        url.setSite("TFrmAccBook.modify");
                        // The voucher page is opened with the voucher number plus "-1", e.g.
                        // AC0001 becomes AC0001-1.
                        url.putParam("tbNo", String.format("%s-1", accNo));
                        url.setTarget("TFrmAccBook.modify");
                    }
                }

                // Grid customisation for this page's layout key.
                section.addUrl().setName("表格自定义").setSite("TFrmTranBA.setCustomGrid");
            }

            // Extra export link for one corp only.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // Passes the download service and its export key so exportExcel can rebuild the
                // data.
                if ("214021".equals(getCorpNo())) {
                    section.addUrl().setSite("TFrmTranBA.exportExcel")
                            .setName("导出领料单")
                            .putParam("service", getServiceDownload())
                            .putParam("exportKey", getServiceDownloadExportKey());
                }
            }

            // Two print links through sendPrint, detail and summary. They share service, key,
            // status and number and differ in printClassName and type. Plugins then add their own
            // links.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // Status travels with the link because sendPrint blocks draft printing when the
                // options say so.
                String status = head.getString("Status_");
                // Detail print: class TExportTranBA, print class TRptTranBA, type TranBA.
                UrlRecord url1 = section.addUrl();
                url1.setName("领料单明细");
                url1.setSite("TFrmTranBA.sendPrint");
                url1.putParam("service", export.getService());
                url1.putParam("key", export.getKey());
                url1.putParam("status", status);
                url1.putParam("tbNo", tbNo);
                url1.putParam("class", "TExportTranBA");
                url1.putParam("printClassName", "TRptTranBA");
                url1.putParam("type", "TranBA");

                // Summary print: same export class, print class TRptTranBASum, type sum.
                UrlRecord url2 = section.addUrl();
                url2.setName("领料单汇总");
                url2.setSite("TFrmTranBA.sendPrint");
                url2.putParam("service", export.getService());
                url2.putParam("key", export.getKey());
                url2.putParam("tbNo", tbNo);
                url2.putParam("status", status);
                url2.putParam("class", "TExportTranBA");
                url2.putParam("printClassName", "TRptTranBASum");
                url2.putParam("type", "sum");

                // Plugins get null file and key.
                pluginsList.forEach(item -> {
                    item.modify_attachPrint(section, tbNo, null, null);
                });

                // Configured plugin print links.
                Plugins.attachPrint(getForm(), section, tbNo, null, null, "modify");
            }

            // Stores head values in the edit page's buffer for sub-pages. cwCode is read by
            // selectProduct, excelAppend, appendBody and productReplace, deptCode by
            // searchProPlan, and status by changeNumber.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                // The header warehouse becomes the filter for product and lot lookups.
                buff.setValue("cwCode", head.getString("WHCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // The shopping count is kept only while the document is a draft.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // A draft records its line count; any other status removes the entry.
                if (status == 0) {
                    shop.write(TBType.BA, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.BA, tbNo);
                }
                // Department code and name for the work-plan search.
                buff.setValue("deptCode", head.getString("DeptCode_"));
                buff.setValue("deptName", head.getString("DeptName"));
                // Status for pages that decide editability outside this page.
                buff.setValue("status", status);
            }
        };
        // Form id and services the base class uses for download, save, status change and workflow
        // status.
        build.setFormId("TFrmTranBA");
        build.setFormName("领料单");
        build.setServiceDownload("TAppTranBA.download");
        build.setServiceModify("TAppTranBA_modify");
        build.setServiceUpdateStatus("TAppTranBA.update_status");
        build.setServiceWorkFlowStatus("TAppTranBA.updateFlowH_B");
        // Runs the page build, which calls the hooks above.
        build.execute();

        // Hidden approval-remark dialog; its button calls submitCheck with TFrmTranBA.check.
        jspPage.appendContent((html) -> {
            // 签核备注
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmTranBA.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });

        // The built page.
        return jspPage;
    }

    /**
     * Queues an Excel export using the "export" head values; the queue builds the file in the
     * background.
     */
    public IPage exportExcel() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.headIn("export", "export")
                .export("TFrmTranBA", "TFrmTranBA.exportExcel");
    }

    /**
     * Lot-stock list for adding lot products. The warehouse comes from the edit buffer's cwCode
     * and the document from the request. The search fields persist in the "TFrmTranBA.importLotNo"
     * buffer, and ticked rows go to importLotNo_BA.
     */
    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        header.setPageTitle("增加批号商品");

        // Plugins may add grid columns.
        List<TFrmTranBA_importLotNoImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranBA_importLotNoImpl.class);

        // Outer buffer holds this page's search and message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.importLotNo"})) {
            // Inner buffer gives read access to the edit page's warehouse.
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "TFrmTranBA.modify"})) {
                // Every lot query below is limited to this warehouse.
                String cwCode = buffM.getString("cwCode");
                // The document number arrives as a link parameter from the edit page.
                String tbNo = this.getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // tbNo goes into a single-quoted script string through toJsString; importLotNo_BA
                // reads the document number from the "opera" parameter.
                footer.addButton("导入", String.format("javascript:submitForm('form2','%s','TFrmTranBA.importLotNo_BA');", toJsString(tbNo)));

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });

                // 自定义条件
                VuiForm search = new VuiForm(jspPage.getContent());

                DataRow dataIn = new DataRow();
                // Chained setup: action, buffer, data row and non-strict mode.
                search.action("TFrmTranBA.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                // Phones and PC keep separate templates, as on the list page.
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();

                // Lot number search with the search button.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("批号搜索", "LotNo_")));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);

                if ("224023".equals(this.getCorpNo())) {
                    // Grade filter for one corp; an empty value means all grades.
                    search.addBlock(formStyle.getString("等级", "Reject_").toMap("", "所有等级").toMap("1", "合格").toMap("2", "让步接收").toMap("3", "不合格").toMap("4", "废品"));
                }

                // Category picked through the class dialog, read-only so it is set only from the
                // dialog.
                search.addBlock(formStyle.getString("商品类别", "PartClass_").dialog(new String[]{DialogConfig.showProductClassDialog()}).placeholder("请点击选择大类").readonly(true));


                // Filter for lots whose stock is not zero.
                search.addBlock(formStyle.getBoolean("批号库存不等于零", "Stock")).display(display);
                // Hidden blocks carry warehouse and document number through the search post.
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                // Values written before readAll, so the hidden blocks start with them.
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);

                search.loadConfig(this);
                // Reads the submitted search values.
                search.readAll(this.getRequest(), "submit");
                // Forced after readAll so the service always searches the document's warehouse.
                search.dataRow().setValue("CWCode_", cwCode);
                // The same service later gives lot details in importLotNo_BA.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                // On failure only the search form and message are shown.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // The warehouse is also posted with the selection.
                form2.addHidden("CWCode_", cwCode);

                // 创建表格
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                // Selection column.
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // The value packs product, lot and warehouse, e.g. "P001`L20`W1"; importLotNo_BA
                // splits it into those three parts.
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });

                // Fixed columns for brand, product, unit, lot and lot stock.
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                // Plugin columns come after the fixed ones.
                pluginsList.forEach(item -> {
                    item.importLotNo_attachColumn(grid);
                });

                // 仅224023帐套显示等级及异常原因
                if ("224023".equals(this.getCorpNo())) {
                    // Grade column and cause toggle for this corp only.
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;
                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        int reject = record.getInt("Reject_");
                        // Grades 1 to 4 have labels; any other value prints a blank.
                        switch (reject) {
                            case 1:
                                html.print("合格");
                                break;
                            case 2:
                                html.print("让步接收");
                                break;
                            case 3:
                                html.print("不合格");
                                break;
                            case 4:
                                html.print("废品");
                                break;
                            default:
                                html.print(" ");
                        }
                    });

                    // The toggle shows or hides the cause line.
                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    // Same tr<recNo>_1 id scheme as the edit page.
                    opera.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, "异常原因", "Cause_");

                    // On PC the cause line is hidden when empty and spans all but the first
                    // column.
                    if (!getClient().isPhone()) {
                        grid.setBeforeOutput(line -> {
                            line.setVisible(!"".equals(line.dataSet().getString("Cause_")));
                        });
                        // Master field count minus one, as on the list page.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                // Phone layout.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                // 控制工具栏显示内容
                UIToolbar toolbar = jspPage.getToolBar(this);
                // 工具栏帮助提示信息
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");

                // Shows and clears this page's pending message.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

            return jspPage;
        }
    }

    /**
     * Adds ticked lots to the document named in "opera". For each lot it re-queries the lot data
     * and either appends a new line with quantity 1 or adds 1 to an existing line for the same
     * product and lot. It recomputes pieces and amount and saves once at the end. A failed lookup
     * returns before the save, so nothing from that submit is stored.
     */
    public IPage importLotNo_BA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.importLotNo"});
             TranBARecord obj = new TranBARecord(this)) {

            // Checked at the end; a non-empty buffer replaces the default success message.
            StringBuffer msg = new StringBuffer();
            String[] items = this.getRequest().getParameterValues("tbNos"); // 商品编号`批号`仓别
            String tbNo = this.getRequest().getParameter("opera"); // 领料单号
            // The document is opened before the selection check; its head supplies the warehouse
            // for redirects.
            DataSet dataBA = obj.open(tbNo);

            DataRow headBA = dataBA.head();
            DataRow dataIn = new DataRow();

            // Nothing ticked returns to the list with the document and its warehouse.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranBA.importLotNo").put("tbNo", tbNo).put("cwCode", headBA.getString("WHCode_"));
            }

            // Each item is the "product`lot`warehouse" value from importLotNo.
            for (String item : items) {
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];
                // The same request row is reused for every item, its keys overwritten each time.
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);
                // Returns the lot's product data for the copy below.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBA.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();

                // locate takes a semicolon-joined field list and one value per field.
                if (!dataBA.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataBA.append();
                    // Copied pairwise: Code_ to PartCode_, Stock to CurStock_, TBNo_ to SrcNo_,
                    // InUP_ to OriUP_ and BoxNum_ to Rate1_; the rest keep their names.
                    dataBA.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_",
                                    "Stock", "Remark_", "CostUP_", "LotNo_", "TBNo_",
                                    "InUP_", "BoxNum_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_",
                                    "CurStock_", "Remark_", "CostUP_",
                                    "LotNo_", "SrcNo_", "OriUP_", "Rate1_"});
                    // The new line's number is its record position.
                    dataBA.setValue("It_", dataBA.recNo());
                    dataBA.setValue("SpareNum_", 0);
                    dataBA.setValue("CWCode_", cwCode);
                    // The remark is cleared after the copy.
                    dataBA.setValue("Remark_", "");
                    dataBA.setValue("Final_", false);
                    // A new lot line starts at quantity 1.
                    dataBA.setValue("Num_", 1);
                } else {
                    // An existing product and lot line gains 1, e.g. 3 becomes 4.
                    dataBA.setValue("Num_", dataBA.getDouble("Num_") + 1);
                }

                // Pieces = quantity / package rate, e.g. 1 / 4 = 0.25; amount = quantity × unit
                // price.
                dataBA.setValue("Num1_", dataBA.getDouble("Num_") / dataBA.getDouble("Rate1_"));
                dataBA.setValue("OriAmount_", dataBA.getDouble("Num_") * dataBA.getDouble("OriUP_"));
            }


            // One save for all ticked lots; a refusal returns with the record's message.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranBA.importLotNo")
                        .put("tbNo", tbNo)
                        .put("cwCode", headBA.getString("WHCode_"));
            }

            // Chooses between the collected message and the success note.
            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            }

            // Updates the shopping count with the new line count.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BA, tbNo, dataBA.size());
            return new RedirectPage(this, "TFrmTranBA.importLotNo")
                    .put("tbNo", tbNo)
                    .put("cwCode", headBA.getString("WHCode_"));
        }
    }

    //订单领料明细
    public IPage takeDetail() {
        // Take details for one order, opened from the edit grid's order link. ordNo and tbNo are
        // read through getValue with the "TFrmTranBA.takeDetail" buffer and passed to
        // searchTakeDetail.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("订单领料明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        // Holds the order and document numbers for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.takeDetail"})) {
            // Both values arrive as link parameters from the edit page.
            String ordNo = jspPage.getValue(buff, "ordNo");
            String tbNo = jspPage.getValue(buff, "tbNo");
            section.addLine("查看订单所有材料的领料明细");
            section.addLine("领料单号：%s", tbNo);
            section.addLine("订单单号：%s", ordNo);

            // The service returns need, taken, untaken and this document's quantity per material.
            ServiceSign svr = ManufactureServices.TAppTranBA.searchTakeDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "OrdNo_", ordNo));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Grid added straight to the page content.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, "需求数量", "NeedNum_", 4);
            DoubleField col6 = new DoubleField(grid, "已领数量", "TakeNum_", 4);
            // Untaken quantity comes ready-made from the service.
            DoubleField col7 = new DoubleField(grid, "未领数量", "DiffNum", 4);
            DoubleField col8 = new DoubleField(grid, "本单数量", "Num_", 4);

            //手机端另行排列
            if (this.getClient().isPhone()) {
                // Phone layout only; on PC the grid keeps its column order.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Writes the document as a custom PDF straight to the response and returns null. A missing
     * number or failed read goes back to the edit page with a message.
     */
    public IPage printBAPDF() throws IOException, DocumentException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.modify"})) {

            String tbNo = this.getRequest().getParameter("tbNo");

            // Rejects null and empty numbers.
            if (tbNo == null || "".equals(tbNo)) {
                buff.setValue("msg", "领料单号不允许为空，请重新进入该单进行打印！");
                return new RedirectPage(this, "TFrmTranBA.modify");
            }

            // Fetches the print data.
            ServiceSign svr = ManufactureServices.TAppTranBA.getBAData.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }

            DataSet dataOut = svr.dataOut();

            // The report writes into the response.
            TranBACustomReport export = new TranBACustomReport(this.getResponse());
            export.export(dataOut);
        }
        // Null because the PDF has already been written.
        return null;
    }

    /**
     * Save endpoint called by page script. It re-downloads the document, copies the posted head
     * over it, then updates each posted line found by It_ and saves through TAppTranBA_modify. It
     * prints a ResultMessage; any validation failure prints its message before any save.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // "data" holds the page's head and changed lines as JSON.
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // Loads the JSON into a dataset.
        dataSet.setJson(val);

        // The edit buffer receives the warehouse after the save.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.modify"})) {
            // The number comes from the posted head.
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // Downloads the current document so lines that were not posted keep their stored
            // values.
            LocalService svr1 = new LocalService(this, "TAppTranBA.download");

            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Posted head values override the downloaded ones.
            dataOut.head().copyValues(dataSet.head());

            // Decides whether posted warehouses are accepted.
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // Starts from the first posted line.
            dataSet.first();
            while (dataSet.fetch()) {
                // Quantity and pieces must be numeric.
                String[] row1 = {"Num_", "Num1_"};
                for (String field : row1) {
                    // The message names the offending value, e.g. "abc传入错误".
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString(field)));
                        this.getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // A posted line whose number is not on the document stops the save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                // Quantity, rate, pieces and remark are taken from the post.
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // The warehouse is taken only with detail warehouses on and when the post has the
                // field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }

            // Saves the whole document, head and lines.
            ServiceSign svr = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // Updated whatever the save result.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));

            // Written to the response; the method returns null.
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    private static String toJsString(String value) {
        // String.valueOf turns null into "null".
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Allowed characters pass unchanged.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Script endpoint that deletes line "it" of the buffered document.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        // Edit buffer supplies the document number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBA.modify");) {
            // 先获取单据
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Line number from the request.
            String it = getRequest().getParameter("it");
            // Deletes one line by document and line number.
            ServiceSign svr = ManufactureServices.TAppTranBA.deleteBody.callLocal(this,
                    DataRow.of("TBNo_", tbNo,
                            "It_", it));
            // The message differs between failure and success.
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // The result flag is set true on both paths, so callers tell outcomes apart by the
        // message.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Single-line edit page built by BuildModifyRecord with the download and modify services. The
     * status that initScript reads is used later by initRight to decide the replace link.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("修改生产领料单单身");
        // Options read before the builder, used inside its hooks.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // The anonymous builder builds the page and returns it.
        return new BuildModifyRecord() {
            // Set in initScript; initRight reads it.
            int status = 0;

            // Reads the status from the head form and passes it to page_main.
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                // Stored in the field for initRight.
                status = headIn.getInt("Status_");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                });
            }

            // Fields for one line, mostly read-only.
            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Shows "desc，spec", or only the description when spec is empty, e.g. 螺丝 and M3
                // become 螺丝，M3.
                new StringField(form, "品名规格", "descSpec")
                        .createText((rs, html) -> {
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            // Empty spec skips the separator.
                            if (!"".equals(spec)) {
                                descSpec += "，" + spec;
                            }
                            html.println(escapeHtml(descSpec));
                        }).setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new DoubleField(form, "包装量", "Rate1_").setReadonly(true);
                // Pieces are editable only with package input on; the input handler gets the corp
                // number.
                new DoubleField(form, "件数", "Num1_").setOninput(String.format("Num1_oninput('%s')", TFrmTranBA.this.getCorpNo())).setReadonly(!showNum1);
                // Quantity takes focus and selects its content on click.
                new DoubleField(form, "数量", "Num_").setAutofocus(true).setOnclick("this.select()").setOninput("Num_oninput()");
                // Warehouse field only with detail warehouses.
                if (cwctrl) {
                    new StringField(form, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }
                new DoubleField(form, "仓存量", "CurStock_", 4).setReadonly(true);
                new StringField(form, "备注", "Remark_");
                new StringField(form, "订单单号", "OrdNo_").setReadonly(true);
                new StringField(form, "订序", "OrdIt_").setReadonly(true);
                new StringField(form, "派工单号", "WKNo_").setReadonly(true);
            }

            // No extra processing before saving.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            // Help plus, for drafts, the material replacement link.
            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section0 = new UISheetHelp(toolbar);
                section0.addLine("请依照实际情况填写");
                // Replacement only for drafts.
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName("材料替换").setSite("TFrmTranBA.replacePartCode");
                }
            }
        }.build(jspPage, this, "TFrmTranBA", "TAppTranBA.download", "TAppTranBA_modify");
    }

    /**
     * Material replacement for one line. It reads tbNo and it through getValue with the edit
     * buffer, downloads the document, finds the line, and keeps its product in the replacement
     * buffer for selectReplaceProduct. Lines without an order number go back to the edit page. It
     * then lists the alternatives for the chosen warehouse in form2, which posts to replace.
     */
    public IPage replacePartCode() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modifyBody", "修改生产领料单单身");
        header.setPageTitle("材料替换");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前料号可替换的材料进行替换");
        // 页尾
        UIFooter footer = jspPage.getFooter();
        // Check-all targets "checkBoxName", the name replace reads.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("替换", "javascript:submitForm('form2')");
        // Adds new alternatives through selectReplaceProduct.
        footer.addButton("增加", "TFrmTranBA.selectReplaceProduct");
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // This page's own buffer: product code and messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBA.replacePartCode");) {
            // 加载js，方便进行勾选
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranBA.modify");) {
                // Script file used for row ticking.
                jspPage.addScriptFile("js/report/TFrmPurPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    // Changing the warehouse resubmits form1 so the list reloads for that
                    // warehouse.
                    html.print("$('#CWCode_').on('change',()=>submitForm('form1'));");
                });
                // 先获取单据
                String tbNo = jspPage.getValue(buffM, "tbNo");
                // Line number of the selected line.
                String it = jspPage.getValue(buffM, "it"); // 用来判断当前选择的单身
                // Downloads the document to read the line.
                ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet data = svr.dataOut();
                DataRow record = new DataRow();
                // 获取当前选择的单身料号
                if (!data.locate("It_", it)) {
                    // A missing line stops with a message naming it.
                    jspPage.setMessage(String.format("没能找到it=%s的单身数据", it));
                    return jspPage;
                }
                // The located line.
                record = data.current();
                // selectReplaceProduct and appendReplacePartCode read this product code.
                buff.setValue("partCode", record.getString("PartCode_"));

                // Lines without an order number cannot be replaced; the message goes to the edit
                // buffer.
                if (Utils.isEmpty(record.getString("OrdNo_"))) {
                    buffM.setValue("msg", "订单号为空，不允许进行替换");
                    return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
                }

                // Search form backed by this page's buffer.
                UIFormHorizontal search = jspPage.createSearch(buff);
                new StringField(search, "领料单号", "TBNo_").setReadonly(true);
                new StringField(search, "领料单序", "It_").setReadonly(true);
                new StringField(search, "主商品编号", "Code_").setReadonly(true);
                new StringField(search, "品名规格", "Desc_").setReadonly(true);
                new DoubleField(search, "需求数量", "NeedNum_").setReadonly(true);
                new DoubleField(search, "可替换数量", "ReNum_").setReadonly(true);
                // Warehouse choice only with detail warehouses. Options come from the warehouse
                // list mapped code to code, and the default is the line's warehouse.
                if (cwctrl) {
                    new OptionField(search, "仓别", "CWCode_")
                            .copyValues(StockServices.TAppPartStock.GetDfPartCWList.callLocal(this).getDataOutElseThrow()
                                    .toMap("CWCode_", "CWCode_"));
                    // Default warehouse.
                    search.current().setValue("CWCode_", record.getString("CWCode_"));
                }

                // 写入已有数据
                search.current().setValue("TBNo_", tbNo);
                // Line number.
                search.current().setValue("It_", it);
                search.current().setValue("Code_", record.getString("PartCode_"));
                search.current().setValue("Desc_", record.getString("Desc_") + " " + record.getString("Spec_"));
                // Need and replaceable quantity both start at the line's quantity.
                search.current().setValue("NeedNum_", record.getDouble("Num_"));
                search.current().setValue("ReNum_", record.getDouble("Num_"));
                // Creates the form's button area.
                search.getButtons();
                // Runs after the defaults above are written.
                search.readAll();

                // 调用替换服务
                svr = StockServices.SvrPartReplace.search.callLocal(this,
                        DataRow.of("PartCode_", record.getString("PartCode_"),
                                "Disable_", true,
                                "CWCode_", search.current().getString("CWCode_")));
                // On failure only the header and message are shown.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Posts to replace.
                form2.setAction("TFrmTranBA.replace");
                form2.addHidden("tbNo", tbNo);
                form2.addHidden("it", it);
                // 传递标准表单些参数
                form2.addHidden("choose", getRequest().getParameter("choose"));
                // choose and wpNo pass through so replace can return to the work-plan page.
                form2.addHidden("wpNo", getRequest().getParameter("wpNo"));

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it1 = new ItField(grid);
                // 替换选择
                StringField fdSelect = new StringField(grid, "选择", "select", 2);
                // Selection column.
                fdSelect.setAlign("center").setShortName("");
                fdSelect
                        .createText((rec, html) -> {
                            // The value is "code`0"; replace reads the part after the backtick as
                            // the quantity.
                            html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`0\"/>",
                                    escapeHtml(rec.getString("RePartCode_")));
                        });
                // 替换商品品牌
                StringField col1 = new StringField(grid, "品牌", "Brand_", 5);
                // 替换商品类别
                StringField col2 = new StringField(grid, "类别", "Class", 6);
                // Class path joined with "-": three levels when Class3_ is set, two when only
                // Class2_ is, else one, e.g. 五金-紧固件-螺丝.
                col2.createText((rec, html) -> {
                    if (!Utils.isEmpty(rec.getString("Class3_")))
                        html.print("%s-%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")),
                                escapeHtml(rec.getString("Class3_")));
                    else if (!Utils.isEmpty(rec.getString("Class2_")))
                        html.print("%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")));
                    else
                        html.print("%s", escapeHtml(rec.getString("Class1_")));
                });
                // 替换商品代码
                new StringField(grid, "RePartCode_", "RePartCode_");
                // 替换商品品名规格
                StringField col3 = new StringField(grid, "品名规格", "RePartCode", 12);
                // Product link opens PartInfo in a new window.
                col3.createText((rec, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", rec.getString("RePartCode_"));
                    url.setTarget("_blank");
                    // The URL is escaped too because its query string can contain "&", which must
                    // become "&amp;" inside an href.
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", escapeHtml(url.getUrl()), url.getTarget(),
                            escapeHtml(rec.getString("ReDesc_")), escapeHtml(rec.getString("ReSpec_")));
                });
                // 替换商品单位
                StringField col4 = new StringField(grid, "单位", "ReUnit_", 4);
                // 替换商品当前库存
                DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");
                // 替换商品替换数量
                DoubleField col5 = new DoubleField(grid, "替换数量", "ReplaceNum_");
                // Replacement quantity is editable; changes call changeReplaceNum.
                col5.setReadonly(false);
                // Same handler name on PC and phone pages.
                col5.getEditor().setOnUpdate("changeReplaceNum()");
                // Phone gets an input and a stacked layout.
                if (getClient().isPhone()) {
                    col5.createText((rec, html) -> {
                        // Values are escaped before being put inside single-quoted attributes;
                        // escapeHtml also turns "'" into "&#39;", which keeps a quote in a part
                        // code from ending the attribute early.
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()'data-num_='%s' oninput='changeReplaceNum_phone(this)' />";
                        html.println(input, col5.getField(), escapeHtml(rec.getString(col5.getField())),
                                escapeHtml(rec.getString("RePartCode_")));
                    });
                    grid.addLine().addItem(fdSelect, it1, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }
                // 获取提示信息
                String msg = jspPage.getValue(buff, "msg");
                // Shows and clears this page's message.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Product search for adding new alternatives. The product being replaced comes from the
     * replacement buffer, the search fields persist in this page's buffer, and ticked codes post
     * to appendReplacePartCode.
     */
    public IPage selectReplaceProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.replacePartCode", "材料替换");
        header.setPageTitle("增加可替换材料");
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择替换商品信息");
        try (MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranBA.replacePartCode");) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmTranBA.selectReplaceProduct");) {
                // Product code set by replacePartCode.
                String partCode = jspPage.getValue(buffR, "partCode");
                // 页尾
                UIFooter footer = jspPage.getFooter();
                // Check-all targets "tbNos".
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("增加", "javascript:submitForm('form2')");

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                // Chained setup of the search form.
                search.action("TFrmTranBA.selectReplaceProduct").buffer(buff).dataRow(dataIn).strict(false);
                // 前端数据展示设置
                int display = ViewDisplay.默认隐藏.ordinal();
                // 声明ui模板id
                search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search");
                // 判断是否为pc端，移动端默认隐藏
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_selectReplaceProduct_search_pc");
                }
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // Default row limit 500.
                dataIn.setValue("maxRecord", 500);
                // Free-text search with autofocus, carrying the row limit.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "maxRecord"));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                search.addBlock(formStyle.getString("商品类别", "PartClass_")
                        .dialog(DialogConfig.showProductClassDialog())
                        .placeholder("请点击选择大类")
                        .readonly(true));
                // Filter for stock above zero.
                search.addBlock(formStyle.getBoolean("库存大于零", "stock")).display(display);
                // 加载配置
                search.loadConfig(this);

                // Reads submitted values.
                search.readAll(getRequest(), "submit");
                // Searches products for the alternatives list.
                ServiceSign svr = StockServices.SvrPartReplace.searchPartinfo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Posts to appendReplacePartCode.
                form2.setAction("TFrmTranBA.appendReplacePartCode");
                // Carries the main product code.
                form2.addHidden("partCode", partCode);

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                // 替换选择
                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // Each value is one product code, escaped.
                selectField.createText((rec, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", escapeHtml(rec.getString("PartCode_")));
                });
                // 商品项次
                ItField it = new ItField(grid);
                // 替换商品品牌
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                // 替换商品类别
                StringField col2 = new StringField(grid, "类别", "Class", 6);
                col2.createText((rec, html) -> {
                    if (!Utils.isEmpty(rec.getString("Class3_")))
                        html.print("%s-%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")),
                                escapeHtml(rec.getString("Class3_")));
                    else if (!Utils.isEmpty(rec.getString("Class2_")))
                        html.print("%s-%s", escapeHtml(rec.getString("Class1_")), escapeHtml(rec.getString("Class2_")));
                    else
                        html.print("%s", escapeHtml(rec.getString("Class1_")));
                });
                // 替换商品代码
                StringField col3 = new StringField(grid, "商品编号", "PartCode_", 5);
                // 替换商品品名规格
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                // 替换商品单位
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                // 替换商品当前库存
                DoubleField col6 = new DoubleField(grid, "库存", "Stock_");
                // Phone layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col4);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                // 获取提示信息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * 新增替换对象
     *
     * @return IPage
     */
    public IPage appendReplacePartCode() {
        // Saves ticked products as alternatives of the main product. Errors go to this page's
        // buffer and redirect back; success goes to the replacement page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.selectReplaceProduct");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.replacePartCode")) {
            // Nothing ticked returns with a message.
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请勾选需要新增的替换材料");
                return new RedirectPage(this, "TFrmTranBA.selectReplaceProduct");
            }

            // 取得最终产品代码
            String partCode = getRequest().getParameter("partCode");
            // 构建调用参数
            DataSet dataIn = new DataSet();
            // Main product in the head.
            dataIn.head().setValue("PartCode_", partCode);
            // One line per alternative.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("RePartCode_", item);
            }
            // 调用服务写入替换材料
            ServiceSign svr = StockServices.SvrPartReplace.appendReplacePartCode.callLocal(this, dataIn);
            // Failure message shown on the search page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.selectReplaceProduct");
            }

            // Success message shown on the replacement page.
            buffR.setValue("msg", "替换商品添加成功！");
            return new RedirectPage(this, "TFrmTranBA.replacePartCode");
        }
    }

    /**
     * 商品替换
     *
     * @return IPage
     */
    public IPage replace() {
        // Replaces line it of tbNo with the ticked alternatives and their quantities. The head
        // gets the total quantity. On success it returns to the work-plan page when choose is
        // "true", otherwise to the edit page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer buffR = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.replacePartCode");
             MemoryBuffer buffW = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.workPlanDetailBA")) {
            // 请先勾选逻辑
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Nothing ticked returns with a message.
            if (items == null || items.length == 0) {
                buffR.setValue("msg", "请先勾选替换的材料");
                return new RedirectPage(this, "TFrmTranBA.replacePartCode");
            }

            // Parameters come from form2's hidden fields.
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // "true" when the replacement started from the work-plan page.
            String choose = getRequest().getParameter("choose");
            String wpNo = getRequest().getParameter("wpNo");

            // 构建调用参数
            DataSet dataIn = new DataSet();
            // Document and line in the head.
            dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
            // Sum of replacement quantities.
            double total = 0.0;
            for (String item : items) {
                dataIn.append();
                // Part before the backtick is the product code.
                dataIn.setValue("RePartCode_", item.split("`")[0]);
                // Part after is the quantity.
                dataIn.setValue("ReplaceNum_", item.split("`")[1]);
                // Reads back the value just set as a number; "P2`3" and "P3`1.5" give a total of
                // 4.5.
                total += dataIn.getDouble("ReplaceNum_");
            }
            // Total written to the head.
            dataIn.head().setValue("ReplaceNum_", total);
            // One call does the replacement.
            ServiceSign svr = StockServices.SvrPartReplace.replacePartBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buffR.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.replacePartCode");
            }

            // Chooses the return page.
            if ("true".equals(choose)) {
                buffW.setValue("msg", "商品替换完成！");
                return new RedirectPage(this, "TFrmTranBA.workPlanDetailBA").put("wpNo", wpNo);
            } else {
                buff.setValue("msg", "商品替换完成！");
                return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
            }
        }
    }

    /**
     * 料号替换查询
     *
     * @return IPage
     * @throws ServiceExecuteException
     */
    public IPage replaceLog() throws ServiceExecuteException {
        // Replacement history search with a chunk layout on phones and a grid on PC.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.setPageTitle("材料替换明细查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("材料替换明细查询");

        // Buffer for search values and messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranBA.replaceLog")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // Default search row.
            DataRow dataRow = new DataRow();
            // Start date one month before today.
            dataRow.setValue("start_date_time_", new FastDate().inc(Datetime.DateType.Month, -1));
            dataRow.setValue("end_date_time_", new FastDate());
            // Default row limit 500.
            dataRow.setValue("maxRecord", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmTranBA.replaceLog");
            // Template id shared with the list search.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            {
                SsrFormStyleDefault style = search.defaultStyle();
                // Main product search carries the row limit.
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("主商品",
                        "FinalPartCodeText_"), "maxRecord"));
                search.addBlock(style.getString("原始材料", "PartCodeText_"));
                search.addBlock(style.getString("替换材料", "RePartCodeText_"));
                // Replacement date range.
                search.addBlock(style.getDateRange("替换日期", "start_date_time_", "end_date_time_"));
            }
            // 引用配置
            search.loadConfig(this);
            // Reads submitted values.
            search.readAll(getRequest(), "submit");

            // 调用查询服务取得替换记录
            ServiceSign svr = StockServices.SvrPartReplace.logSearch.callLocal(this, search.dataRow());
            // On failure only the form and message show.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone layout.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                {
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getIt());
                    // Product name from FinalPartDesc and FinalPartSpec.
                    block4.slot1(chunkStyle2.getDescSpecField(dataOut, "FinalPartCode").title("产品")
                            .descField("FinalPartDesc").specField("FinalPartSpec").row());
                    VuiBlock2201 block01 = new VuiBlock2201(chunk);
                    block01.slot0(chunkStyle.getString2("产品编号", "FinalPartCode"));
                    block01.slot1(chunkStyle.getString2("原始类别", "partClass"));
                    VuiBlock1101 block02 = new VuiBlock1101(chunk);
                    block02.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_").title("原始品名规格")
                            .partCode("PartCode_").descField("Desc_").specField("Spec_").row());
                    VuiBlock2201 block03 = new VuiBlock2201(chunk);
                    block03.slot0(chunkStyle.getString2("替品编号", "RePartCode_"));
                    block03.slot1(chunkStyle.getString2("替品类别", "rePartClass"));
                    VuiBlock1101 block04 = new VuiBlock1101(chunk);
                    block04.slot0(chunkStyle2.getDescSpecField(dataOut, "RePartCode_").title("替品品名规格")
                            .descField("ReDesc_").specField("ReSpec_").row());
                }
            } else {
                // PC grid.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "产品编号", "FinalPartCode", 6);
                // Desc and spec read from the final product fields.
                DescSpecField col1 = new DescSpecField(grid, "产品", "FinalPartCode");
                col1.setDescField("FinalPartDesc");
                col1.setSpecField("FinalPartSpec");
                new StringField(grid, "原始类别", "partClass", 6);
                new StringField(grid, "原始编号", "PartCode_", 6);
                StringField field = new StringField(grid, "原始品名规格", "PartCode_", 12);
                // Original product linked to PartInfo.
                field.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("PartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                            record.getString("Desc_"), record.getString("Spec_"));
                });
                new StringField(grid, "替品类别", "rePartClass", 6);
                new StringField(grid, "替品编号", "RePartCode_", 6);
                StringField field1 = new StringField(grid, "替品品名规格", "RePartCode_", 12);
                field1.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("RePartCode_"));
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                            record.getString("ReDesc_"), record.getString("ReSpec_"));
                });
                // Replacement time column.
                new DateTimeField(grid, "替换时间", "ReplaceDate_");
            }
            // 返回信息至前端
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 删除单身
     *
     * @return IPage
     */
    public IPage contentDeleteBody() {
        // Deletes line "it" of the buffered document and returns to the edit page with the outcome
        // as a message, unlike deleteBody, which prints a result.
        JspPageDialog jspPage = new JspPageDialog(this);
        // Edit buffer supplies the document number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Line number from the request.
            String it = getRequest().getParameter("it");

            // 调用"deleteBody"服务写入数据库
            ServiceSign svr = ManufactureServices.TAppTranBA.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            // Failure or success text into the edit buffer.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        // Back to the edit page.
        return new RedirectPage(this, "TFrmTranBA.modify");
    }

    /**
     * 增加生产领料开始方法1 选择部门信息
     *
     * @return IPage
     */
    public IPage appendStep1() {
        // Starts creating a document. It stores the user's default outgoing warehouse for
        // appendHead, configures the department page, and redirects there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.appendHead")) {
            // Local default warehouse from the user option.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            // appendHead reads it.
            buff.setValue("localWH", localWHCode);
        }

        // 选择部门信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            // Title, return page and the page opened after a department is chosen, here
            // appendHead.
            buff.setValue("selectTitle", "登记生产领料");
            // 创建成功或失败之后返回的窗口
            buff.setValue("proirPage", "TFrmTranBA");
            // 点击选中部门之后的跳转窗口
            buff.setValue("selectTarget", "TFrmTranBA.appendHead");
        }

        // Opens the department selector.
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 增加生产领料开始方法2 创建单据头
     *
     * @return IPage
     */
    public IPage appendHead() {
        // Creates the header for the chosen department and opens the edit page. The warehouse is
        // the user's local default, or the corp default when that is blank.
        JspPageDialog jspPage = new JspPageDialog(this);

        // This page's buffer and the list page's buffer for error messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.appendHead");
             MemoryBuffer selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            // Department chosen on the selector page.
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // Whitespace-only counts as blank, so "  " picks the corp default.
            String def = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            // New header row.
            DataRow headIn = new DataRow();
            // New GUID as the record id.
            headIn.setValue("ID_", Utils.newGuid());
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("TB_", TBType.BA.name());
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("ExRate_", 1);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Tax_", 0);
            // Status 0 means draft.
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("PayType_", 1);
            headIn.setValue("CashAmount_", 0);
            // Chosen warehouse.
            headIn.setValue("WHCode_", def);

            // 调用"append"数据库写入服务
            ServiceSign svr = ManufactureServices.TAppTranBA_append.execute.callLocal(this, headIn);
            // Failure returns to the list with a message.
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA");
            }
            // The service returns the new number.
            String tbNo = svr.dataOut().head().getString("TBNo_");

            // Opens the edit page for it.
            return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product selector configured for this form and passes the warehouse and document
     * type.
     */
    public IPage selectProduct() throws TBNotSupportException {
        // 根据窗体执行选品服务
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBA.selectProduct");
        // Reads the owner page's buffer through RedisRecord with the key MemoryBuffer builds for
        // that page.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        // The selector filters products by that warehouse.
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.BA.name());
    }

    /**
     * Callback from the shopping flow. It adds the chosen products to the document in the edit
     * buffer after checking the header warehouse exists. A code carrying "`ratio" has its quantity
     * multiplied by the ratio. Existing products gain quantity, new ones become lines, and one
     * save follows. Any exception becomes a message on the handle.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Edit buffer and the document record.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             TranBARecord obj = new TranBARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Opens the document.
            DataSet dsBA = obj.open(tbNo);

            // 取得仓别列表
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            // Failed warehouse list stops with the message.
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }

            // 判断仓别是否存在
            if (!svr2.dataOut().locate("CWCode_", dsBA.head().getString("WHCode_"))) {
                // The header warehouse must be in the list.
                sh.addMessage("仓别不存在");
                return;
            }

            // 判断启动分仓管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // 将商品添加到领料单中
            for (ShopRecord item : items) {
                // Product and quantity of the item.
                String partCode = item.getPartCode();
                double num = item.getNum();

                // 判断原始代码是否包含原始商品编号和领料转换数量
                if (partCode.contains("`")) {
                    // A code like "P1`2.5" means product P1 and ratio 2.5.
                    String[] str = partCode.split("`");
                    partCode = str[0];
                    // parseDouble throws on a non-number; the catch below reports it.
                    double assNum = Double.parseDouble(str[1]);
                    // Quantity × ratio rounded to two decimals: 3 × 2.5 = 7.5, 3 × 0.333 = 0.999
                    // gives 1.0.
                    num = Utils.roundTo(num * assNum, -2);
                }

                // 调用"selectProduct"服务返回对象信息
                ServiceSign svr1 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.BA.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                // A failed lookup stops; earlier changes are not saved.
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet data = svr1.dataOut();

                // Existing product gains the quantity.
                if (dsBA.locate("PartCode_", partCode)) {
                    dsBA.setValue("Num_", dsBA.getDouble("Num_") + num);
                } else {
                    // A product not found is not appended.
                    if (!data.eof()) {
                        dsBA.append();
                        // Copied pairwise; Stock_ goes to CurStock_.
                        dsBA.copyRecord(data.current(), new String[]{"Desc_", "Spec_", "Unit_", "OriUP_",
                                 "Stock_", "UPControl_", "Rate1_"},
                                new String[]{"Desc_", "Spec_", "Unit_", "OriUP_",
                                "CurStock_", "UPControl_", "Rate1_"});
                        dsBA.setValue("Num_", num);
                        dsBA.setValue("SpareNum_", 0);
                        dsBA.setValue("CorpNo_", dsBA.head().getString("CorpNo_"));
                        // Line number is the record position.
                        dsBA.setValue("It_", dsBA.recNo());
                        dsBA.setValue("TBNo_", tbNo);
                        dsBA.setValue("PartCode_", partCode);
                        if (cwctrl) {
                            dsBA.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dsBA.setValue("CWCode_", dsBA.head().getString("WHCode_"));
                        }
                        dsBA.setValue("CostUP_", 0);
                        dsBA.setValue("Final_", false);
                        // Rate 0 becomes 1 so the pieces calculation divides by 1.
                        if (dsBA.getDouble("Rate1_") == 0) {
                            dsBA.setValue("Rate1_", 1);
                        }
                    }
                }
                // 计算第一单位数量
                dsBA.setValue("Num1_", dsBA.getDouble("Num_") / dsBA.getDouble("Rate1_"));
                // 计算原币金额
                dsBA.setValue("OriAmount_", dsBA.getDouble("OriUP_") * dsBA.getDouble("Num_"));
            }
            // One save for all items.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            // Success message and result flag.
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            // Line count reported to the handle.
            sh.setNum(dsBA.size());
            // Shopping count updated.
            Application.getBean(this, ShoppingImpl.class).write(TBType.BA, tbNo, dsBA.size());
        } catch (Exception e) {
            // Any failure's message goes to the handle.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Order search for importing an order's materials. The hidden dialog chooses an optional
     * process. The "加入领料单" link passes an order number to the page script, and odAppendBody reads
     * the order from "tbNo" and the process from "procCode".
     */
    public IPage searchODToBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("从订单导入");

        // 窗口帮助部份
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击明细可选择具体材料添加领料单");
        // 启用缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.searchODToBA")) {
            // Script file for appendBA and submitBA.
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });
            // Hidden process dialog.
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
                // Confirm button calls submitBA.
                html.println("<button onclick='submitBA()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            // Chained setup.
            search.action("TFrmTranBA.searchODToBA").buffer(buff).dataRow(dataIn).strict(false);

            int display = ViewDisplay.默认隐藏.ordinal();
            // Templates per client.
            search.templateId(getClass().getSimpleName() + "_searchODToBA_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchODToBA_search_pc");
            }

            // 相同样式提取
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Defaults: start of this month to today, 500 rows, unfinished orders only.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("maxRecord", 500)
                    .setValue("MKFinish_", true);

            // Order number search with the row limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("订单单号", "TBNo_"), "maxRecord"));

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));

            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true))
                    .display(display);

            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_",
                            DialogConfig.showCusDialog())
                    .placeholder("请选择适用客户"))
                    .display(display);

            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            // Unfinished filter.
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_"))
                    .display(display);

            search.loadConfig(this);

            // Reads submitted values.
            search.readAll(getRequest(), "submit");
            // A class path "五金->紧固件" splits into levels; an empty value gives one empty element.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // Copies search values into the request row.
            headIn.copyValues(search.dataRow());

            // Empty limit means 500.
            headIn.setValue("MaxRecord_",
                    Utils.isEmpty(headIn.getString("maxRecord")) ? 500 : headIn.getInt("maxRecord"));

            // Each present level fills Class1_ to Class3_.
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // Order search.
            ServiceSign svr = ManufactureServices.TAppTranBA.searchOD.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // form2 with hidden fields the script fills before submitting.
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // Process code and name from the dialog.
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");
            // Order number set by appendBA.
            aform.addHidden("tbNo", "");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户名称 ", "CusCode_", "CusName_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "单据时间", "TBDate_");
            TBLinkField col3 = new TBLinkField(grid, "订单单号 ", "TBNo_");
            DateField col4 = new DateField(grid, "交期 ", "OutDate_");
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            OperaField opera1 = new OperaField(grid);
            // Passes the order number to appendBA.
            opera1.setWidth(6).setShortName("").setValue("加入领料单")
                    .createUrl((record, url) -> url.setSite("javascript:appendBA('%s')", record.getString("TBNo_")));
            OperaField opera2 = new OperaField(grid);
            // Material detail link.
            opera2.setShortName("").setValue("明细").createUrl((record, url) -> {
                url.setSite("TFrmTranBA.odDetail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // Products line under each row, spanning all but the first column.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, "成品", "Products");
            // Master count minus one.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phone layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // Shows and clears the message.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Adds an order's materials to the document in the edit buffer. A failure returns to the order
     * search; success goes to the edit page.
     */
    public IPage odAppendBody() {
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.searchODToBA")) {

            // Order number, posted as "tbNo".
            var ordNo = getRequest().getParameter("tbNo");
            // Optional process code.
            var procCode = getRequest().getParameter("procCode");
            // Document number from the edit buffer.
            var baNo = modifyBuff.getString("tbNo");

            // One call appends the materials.
            ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this, DataRow.of(
                    "TBNo_", baNo, "OrdNo_", ordNo, "ProcCode_", procCode));
            // Failure message to the search page.
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.searchODToBA");
            }
            // Success message to the edit page.
            modifyBuff.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranBA.modify");
        }
    }

    /**
     * Materials of one order. The number, read through getValue with this page's buffer, is an
     * order number. Ticked materials are posted by the footer script to odDetailAppendBody.
     */
    public IPage odDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.addLeftMenu("TFrmTranBA.searchODToBA", "从订单导入");
        header.setPageTitle("订单材料明细");

        // 窗口帮助部份
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("勾选需要加入领料单的材料进行添加");

        UIFooter footer = jspPage.getFooter();
        // Check-all targets "checkBoxName".
        footer.setCheckAllTargetId("checkBoxName");
        // Script function for the selection.
        footer.addButton("加入领料单", "javascript:appendBAByDetail();");

        // 启用缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.odDetail")) {
            // Order number from the link.
            String tbNo = jspPage.getValue(buff, "tbNo");

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchODToBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();

            // Chained setup.
            search.action("TFrmTranBA.odDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(getClass().getSimpleName() + "_odDetail_search");

            // 相同样式提取
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "SearchText_")));

            // Process filter fills code and name.
            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_",
                            DialogConfig.showBOMProcessDialogDialog())
                    .field("ProcCode_,ProcName_"));

            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .placeholder("请点击选择大类").readonly(true));
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            // Class path split as on the order search.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Order number in the request.
            headIn.setValue("TBNo_", tbNo);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Materials of the order.
            ServiceSign svr = ManufactureServices.TAppTranBA.searchODBoml1.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Value "product`order", e.g. "P1`OD0001".
            fdSelect.createText((record, html) ->
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                            record.getString("PartCode_"), tbNo));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "制程", "ProcName_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, "库存", "Stock_");
            DoubleField col5 = new DoubleField(grid, "需求数量 ", "NeedNum_");
            DoubleField col6 = new DoubleField(grid, "已领数量", "TakeNum_");
            DoubleField col7 = new DoubleField(grid, "未领数量", "NotTNum");
            // Phone layout.
            if (getClient().isPhone()) {
                // Shows a no-data note on phones.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(fdSelect, it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Adds the ticked order materials to the document in the edit buffer through the same
     * appendByOD service, sending a dataset.
     */
    public IPage odDetailAppendBody() {
        try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.odDetail")) {

            // Nothing ticked returns with a message.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", "请选择要加入领料单的记录！");
                return new RedirectPage(this, "TFrmTranBA.odDetail");
            }

            // Document in the edit buffer.
            var baNo = modifyBuff.getString("tbNo");

            var dataIn = new DataSet();
            // Document number in the head.
            dataIn.head().setValue("TBNo_", baNo);
            // One line per ticked product.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                // Written to the head for each item; all items on the detail page carry the same
                // order number, so the head ends with it.
                dataIn.head().setValue("OrdNo_", arr[1]);
            }

            // One call.
            ServiceSign svr = ManufactureServices.TAppTranBA.appendByOD.callLocal(this, dataIn);
            if (svr.isFail()) {
                searchBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.odDetail");
            }
            // Success message for the edit page.
            modifyBuff.setValue("msg", "添加成功！");
        }
        // Back to the edit page.
        return new RedirectPage(this, "TFrmTranBA.modify");
    }

    /**
     * Search for excess-requisition (EO) documents. Ticked ones post to appendBodyEO, which adds
     * them to the document in the edit buffer.
     */
    public IPage searchEONo() {
        // UI 定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("查找超领单");
        UIFooter footer = jspPage.getFooter();
        // Check-all targets "items".
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:submitForm('form2');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.searchEONo"});
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            // Row ticking script.
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Chained setup.
            search.action("TFrmTranBA.searchEONo").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchEONo_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchEONo_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Defaults: numbers like "EO*" and today for both bounds.
            dataIn.setValue("TBNo_", "EO*").setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("超领单号", "TBNo_")));
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("生产部门", "DeptCode_", "showDepartmentDialog")).display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // Forced to EO so only those documents are returned.
            search.dataRow().setValue("TB_", TBType.EO.name());
            // 取USP
            ServiceSign svr = ManufactureServices.SvrTranEO.search.callLocal(this, search.dataRow());
            // On failure only the form and message show.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 资料明细
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            // Posts to appendBodyEO.
            aForm.setAction("TFrmTranBA.appendBodyEO");
            DataGrid grid = jspPage.createGrid(aForm, dataOut);
            // Up to 500 rows per page.
            grid.getPages().setPageSize(500);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Value "number`" with a trailing backtick; appendBodyEO uses the first part.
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
            // Detail opens the EO page in a new window.
            opera.createUrl((dataSet, url) -> {
                url.setSite("FrmTranEO.modify");
                url.putParam("tbNo", dataSet.getString("tb_no_"));
                url.setTarget("_blank");
            });
            if (getClient().isPhone()) {
                // No-data note on phones.
                if (dataOut.eof())
                    new UINoData(jspPage.getContent());
                grid.addLine().addItem(fdSelect, it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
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

    /**
     * Work-plan search for adding materials. When QR scanning is off the department is pre-filled
     * from the edit buffer. Ticked plans post to workAppendBody with the process chosen in the
     * dialog.
     */
    public IPage searchProPlan() {
        // UI 定义
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("查找生产排程");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        // Script function for appending.
        footer.addButton("加入领料单", "javascript:appendBA();");
        // This page's buffer and the edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.searchProPlan"});
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            // Script file with appendBA and submitBA.
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            // Hidden process dialog.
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
            // Department name lookup cache.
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
            // Department filter with its dialog.
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", DialogConfig.showDepartmentDialog()).placeholder("请点击获取部门")).display(0);
            // Pre-fill only when QR scanning is off.
            if (!EnableScanWPQRCode.isOn(this)) {
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataIn.setValue("DeptCode_", deptCode);
                dataIn.setValue("DeptCode__name", deptName);
                // The buffer gets the department only when the request has no pageno.
                if (Utils.isEmpty(getRequest().getParameter("pageno"))) {
                    search.buffer().setValue("DeptCode_", deptCode);
                    search.buffer().setValue("DeptCode__name", deptName);
                }
            }
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // Defaults to today.
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getString("订单单号", "OrdNo_")).display(display);
            // Status filter; empty means all.
            search.addBlock(formStyle.getString("领料状态", "ToBA_").toMap("", "所有").toMap("0", "未领料").toMap("1", "已领料"));
            // Default to not yet taken.
            dataIn.setValue("ToBA_", 0);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            // Material type filter for two corps.
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom) {
                search.addBlock(formStyle.getString("材质", "PartType_"));
            }
            // Material filter through the product dialog.
            search.addBlock(formStyle.getCodeName("材料名称", "materialCode", DialogConfig.showProductDialog())).display(display);
            // workAppendBody reads this flag back from this page's buffer.
            search.addBlock(formStyle.getBoolean("仅导入未领完材料", "IsImportAll")).display(display);
            // Default on.
            dataIn.setValue("IsImportAll", true);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 取USP
            DataRow headIn = search.dataRow();
            // This corp searches with MKFinish_ 0.
            if ("194005".equals(getCorpNo())) {
                headIn.setValue("MKFinish_", 0);
            }
            // Work-plan search.
            ServiceSign svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 资料明细
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            // Posts to workAppendBody.
            aForm.setAction("TFrmTranBA.workAppendBody");
            // Process code and name filled by the dialog.
            aForm.addHidden("procCode", "");
            aForm.addHidden("procName", "");
            DataGrid grid = jspPage.createGrid(aForm, dataOut);
            // Up to 500 rows per page.
            grid.getPages().setPageSize(500);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Value "plan`": "WK01`" splits into one part, so workAppendBody sets no product.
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
            // 1 shows 已领料, anything else 未领料.
            col8.createText((dataSet, html) -> html.print(dataSet.getInt("ToBA_") == 1 ? "已领料" : "未领料"));
            StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col10 = null;
            if (isCustom) {
                col10 = new StringField(grid, "材质", "PartType_", 5);
            }
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("明细");
            // Detail opens showPartDetail for the plan.
            opera.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranBA.showPartDetail");
                url.putParam("wkNo", dataSet.getString("TBNo_"));
            });
            // Remark line spanning all but the first column.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            new StringField(line, "备注", "Remark_", 10);
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phone layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col6, col7, opera);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            } else {
                // On PC remark lines are hidden when empty.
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

    /**
     * Adds ticked EO documents to the document in the edit buffer. Success shows any MsgInfo after
     * the success text.
     */
    public IPage appendBodyEO() {
        // Search buffer for errors.
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.searchEONo"})) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
                String[] items = getRequest().getParameterValues("items");
                if (items == null || items.length == 0) {
                    searchBuff.setValue("msg", "请选择要加入领料单的记录！");
                    return new RedirectPage(this, "TFrmTranBA.searchEONo");
                }
                DataSet dataIn = new DataSet();
                // Target document.
                dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo"));
                for (String item : items) {
                    // First part is the EO number.
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("EONo_", arr[0]);
                }
                // One call.
                ServiceSign svr = ManufactureServices.SvrTranEO.appendBABody.callLocal(this, dataIn);
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBA.searchEONo");
                } else {
                    modifyBuff.setValue("msg", "添加成功！");
                    // MsgInfo carries extra notes from the service.
                    String msg = svr.dataOut().head().getString("MsgInfo");
                    // Appended on a new line when present.
                    if (!"".equals(msg))
                        modifyBuff.setValue("msg", "添加成功！\r\n" + msg);
                    return new RedirectPage(this, "TFrmTranBA.modify");
                }
            }
        }
    }

    /**
     * Adds work-plan materials to the buffered document. Shared by searchProPlan (plan only) and
     * showPartDetail (plan and product).
     */
    public IPage workAppendBody() {
        try (MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.searchProPlan"})) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
                String[] items = getRequest().getParameterValues("items");
                if (items == null || items.length == 0) {
                    searchBuff.setValue("msg", "请选择要加入领料单的记录！");
                    return new RedirectPage(this, "TFrmTranBA.searchProPlan");
                }
                // Process chosen in the dialog.
                String procCode = getRequest().getParameter("procCode");
                String procName = getRequest().getParameter("procName");
                DataSet dataIn = new DataSet();
                // Head carries the document, process and the import flag saved by searchProPlan.
                dataIn.head().setValue("BANo_", modifyBuff.getString("tbNo")).setValue("ProcCode_", procCode).setValue("ProcName_", procName)
                        .setValue("IsImportAll", searchBuff.getBoolean("IsImportAll"));
                for (String item : items) {
                    // Item "plan" or "plan`product".
                    String[] arr = item.split("`");
                    dataIn.append();
                    dataIn.setValue("WKNo_", arr[0]);
                    // The product is set only for "WK01`P1" style values.
                    if (arr.length > 1) {
                        dataIn.setValue("PartCode_", arr[1]);
                    }
                    // Posts each line.
                    dataIn.post();
                }
                // One call.
                ServiceSign svr = ManufactureServices.TAppTranBA_WKToBA.execute.callLocal(this, dataIn);
                if (svr.isFail()) {
                    searchBuff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmTranBA.searchProPlan");
                } else {
                    modifyBuff.setValue("msg", "添加成功！");
                    // Extra notes appended.
                    String msg = svr.dataOut().head().getString("MsgInfo");
                    if (!"".equals(msg))
                        modifyBuff.setValue("msg", "添加成功！\r\n" + msg);
                    return new RedirectPage(this, "TFrmTranBA.modify");
                }
            }
        }
    }

    /**
     * BOM materials of one work plan. The plan number comes through getValue with this page's
     * buffer, and ticked materials post to workAppendBody.
     */
    public IPage showPartDetail() {
        // 领料明细，当前领料单的BOM结构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.addLeftMenu("TFrmTranBA.searchProPlan", "查找生产排程");
        header.setPageTitle("领料明细");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:appendBAByDetail();");

        // This page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.showPartDetail"})) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            // Plan number from the link.
            String wkNo = jspPage.getValue(buff, "wkNo");

            // 帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("选择BOM材料明细加入领料单");
            // Explains the total need column.
            section1.addLine("总需求栏位为该订单号生成采购计划导入BOM表材料后的总需求量");

            // 条件输入区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBA.showPartDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showPartDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品类别", "partClass")
                            .dialog(DialogConfig.showProductClassDialog())
                            .placeholder("请点击选择大类")
                            .readonly(true)));
            // Read-only plan number.
            search.addBlock(formStyle.getString("派工单号", "wkNo").readonly(true));

            // Plan in the form.
            dataIn.setValue("wkNo", wkNo);
            // Plan stored in the buffer.
            buff.setValue("wkNo", wkNo);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Class path split into levels.
            String[] partClass = search.dataRow().getString("partClass")
                    .split("->");
            DataRow headIn = new DataRow();
            // Plan number.
            headIn.setValue("WKNo_", wkNo);
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // BOM details.
            ServiceSign svr = ManufactureServices.TAppTranBA.searchPartBOMDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            // Posts to workAppendBody.
            aform.setAction("TFrmTranBA.workAppendBody");
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center")
                    .setShortName("");
            // Value "plan`product".
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                    wkNo, record.getString("PartCode_")));
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "制程", "ProcName", 4);
            TBLinkField col2 = new TBLinkField(grid, "订单号", "TBNo_");
            StringField col3 = new StringField(grid, "客户简称", "CusName", 6);
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.setTarget("_blank");
            });

            AbstractField col10 = new StringField(grid, "商品类别", "Class1_", 6);
            // Joins present levels with "-"; "A","","C" gives "A-C".
            col10.createText((ds, html) -> {
                String partClass1 = ds.getString("Class1_");
                if (!"".equals(ds.getString("Class2_")))
                    partClass1 += "-" + ds.getString("Class2_");
                if (!"".equals(ds.getString("Class3_")))
                    partClass1 += "-" + ds.getString("Class3_");
                html.print(partClass1);
            });
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "数量", "Num_", 3);
            // Total need from the purchase plan.
            DoubleField col9 = new DoubleField(grid, "总需求", "NeedNum_");
            DoubleField col7 = new DoubleField(grid, "已领", "TakeNum_");
            DoubleField col8 = new DoubleField(grid, "未领", "DiffNum");
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            // Toggles the remark line.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // Spans full master count.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phone layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col9).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                // PC hides empty remarks.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * 商品替用，查找查询商品的可替用商品
     */
    public IPage selectProductReplace() {
        // Lists substitute products for the product and warehouse from the edit buffer, and keeps
        // the list as JSON in that buffer for productReplace.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("商品替用");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            // 获取查询的商品与仓库
            String partCode = jspPage.getValue(buff, "partCode");
            // Warehouse from the edit buffer.
            String cwCode = jspPage.getValue(buff, "cwCode");
            // Substitutes for the product.
            ServiceSign svr = ManufactureServices.TAppTranBA.getPartCodeReplace
                    .callLocal(this, DataRow.of(
                            "PartCode_", partCode,
                            "CWCode_", cwCode));
            // setMessage returns the page.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Grid columns only when there are rows.
            if (dataOut.size() > 0) {
                AbstractField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, "品牌", "Brand_", 6);
                AbstractField col2 = new DescSpecField(grid, "品名规格", "Code_").setShortName("");
                // Class column joined from levels.
                AbstractField col3 = new StringField(grid, "商品类别", "", 12);
                // Skips empty levels.
                col3.createText((record, html) -> {
                    String partClass = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass += "-" + record.getString("Class3_");
                    html.print(partClass);
                });
                AbstractField col4 = new DoubleField(grid, "总库存", "Stock_", 4);
                AbstractField col5 = new DoubleField(grid, "标准价", "GoodUP_", 3).setReadonly(true);
                AbstractField col6 = new DoubleField(grid, "折数", "Discount_", 3);
                AbstractField col7 = new DoubleField(grid, "单价", "OriUP_", 3);
                AbstractField col8 = new StringField(grid, "单位", "Unit_", 3);
                OperaField opera = new OperaField(grid);
                opera.setValue("选择").setShortName("");
                // Select link to productReplace with the new code.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.productReplace");
                    url.putParam("newCode", record.getString("Code_"));
                });
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            } else {
                // No substitutes message.
                jspPage.setMessage("此商品没有替用商品！");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助说明
            PageHelp.get(toolbar, "TFrmTranBA.selectProductReplace");
            // Saved so productReplace can restore the list without querying again.
            buff.setValue("productList", dataOut.json());

            // Shows and clears the message.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 商品替用，更换单据中当前商品的完制及变更库存数量
     */
    public IPage productReplace() {
        // Replaces the product on a line of the buffered document with a substitute chosen from
        // the saved list. The code must appear exactly once in the list and the old product must
        // be on the document. Only the first matching line changes, and its quantity stays.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"}); TranBARecord obj = new TranBARecord(this)) {
            // 获取要替换的商品信息
            DataSet dataOut = new DataSet();
            // Restores the list.
            dataOut.setJson(buff.getString("productList"));

            // 查询出原单据内容
            String partCode = jspPage.getValue(buff, "partCode");
            // Opens the document.
            DataSet dsBA = obj.open(jspPage.getValue(buff, "tbNo"));
            // Chosen substitute code.
            String newCode = this.getRequest().getParameter("newCode");
            if (newCode == null || "".equals(newCode)) {
                buff.setValue("msg", "请先选择一个替用的商品！");
                return new RedirectPage(this, "TFrmTranBA.selectProductReplace");
            }
            // locateOnlyOne needs one match; locate moves to the old product's line.
            if (dataOut.locateOnlyOne("Code_", newCode) && dsBA.locate("PartCode_", partCode)) {
                // 替换内容，多余的商品资料暂时不取
                dsBA.copyRecord(dataOut.current(), new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_"}
                        , new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_"});
                // 依当前仓别库存数量
                dsBA.setValue("CWCode_", buff.getString("cwCode"));
                // The line now carries the new code.
                dsBA.setValue("PartCode_", newCode);
            } else {
                buff.setValue("msg", "没有找到要替换的商品");
                return new RedirectPage(this, "TFrmTranBA.selectProductReplace");
            }
            // Saved; failure returns with the message.
            if (obj.modify()) {
                return new RedirectPage(this, "TFrmTranBA.modify");
            } else {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranBA.selectProductReplace");
            }
        }
    }

    /**
     * 更新已完仓别的库存数量，更新仓别的功能
     */
    public IPage updateStock() throws WorkingException {
        // Re-reads the document, refreshes each line's current stock from its warehouse, and
        // saves.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            // Document number.
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 读取出现有的领料单内容
            ServiceSign svr = ManufactureServices.TAppTranBA.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            // Failure to the edit page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
            DataSet dataOut = svr.dataOut();
            // 查询出新仓别的库存
            while (dataOut.fetch()) {
                // One stock query per line; getStockNum throws on failure, which stops the page.
                dataOut.setValue("CurStock_", this.getStockNum(dataOut.getString("CWCode_"),
                        dataOut.getString("PartCode_")));
            }
            // 保存并更新仓别
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute
                    .callLocal(this, dataOut);
            // Save through the modify service.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            } else {
                buff.setValue("msg", "已更新单身仓别库存数量");
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
        }
    }

    /**
     * 根据单身的类别/品名排序功能
     */
    public IPage setSortByClassDesc() {
        // Sorts lines by class levels, description and spec, renumbers them from 1, and saves.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Empty number shows a message.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            // 服务重新查询一次数据
            LocalService svr1 = new LocalService(this, "TAppTranBA.getSortData");
            // Service returning lines with class fields.
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            // Failure to the edit page.
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
            // 将读取出来的单身依排序
            DataSet dataOut = svr1.dataOut();
            // New dataset for sorted lines.
            DataSet dataSort = new DataSet();
            // Sort keys in order.
            dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
            // From the first sorted line.
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // Lines renumbered 1, 2, 3 in sorted order.
                dataSort.setValue("It_", dataSort.recNo());
            }

            // 将单头重新赋值
            dataSort.head().copyValues(dataOut.head());

            // 已经将数据排序完成，直接保存即可
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataSort);
            // Saves through the modify service.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
            // Back to the edit page.
            return new RedirectPage(this, "TFrmTranBA.modify");
        }
    }

    /**
     * Grid customisation for the list page.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranBA", "生产领料单");
        // Owner key matches the list grid's layout key.
        page.setOwnerPage("TFrmTranBA");
        page.setAction("TFrmTranBA.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 获取仓库的商品库存数量
     */
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        // Stock of one product in one warehouse.
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        // Failure throws.
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // Stock from the head.
        return svr.dataOut().head().getDouble("Stock_");
    }

    /**
     * 导出PDF功能
     */
    public IPage exportPdf() throws DocumentException, IOException {
        // 获取单号
        String tbNo = this.getRequest().getParameter("tbNo");
        // Optional replacement for the corp name.
        String reportHead = this.getRequest().getParameter("reportRptHead");
        // Detail data.
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        // Success prints the report; failure prints the message as a PDF.
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport export = new TranBAReport(this.getResponse());
            // Non-empty heading replaces the corp name.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            // Writes the error.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * 导出汇总PDF
     */
    public void exportCollectPdf() throws DocumentException, IOException {
        // 获取单号
        String tbNo = this.getRequest().getParameter("tbNo");
        // Summary data.
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            // Summary report.
            TranBACollectReport export = new TranBACollectReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 导出汇总PDF
     */
    public void exportCollectPdf_194005() throws DocumentException, IOException {
        // 获取单号
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        // Same data, corp report.
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_194005 export = new TranBACollectReport_194005(this.getResponse());
            // Optional heading.
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    // 数据分组头汇总导出
    public void exportCollectPdf_230027() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        // Same data, grouped report.
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_230027 export = new TranBACollectReport_230027(getResponse());
            // 修改打印面头
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                // Heading override.
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Queues a print job for FrmSendPrint. Drafts (status "0") are refused when report security is
     * on, or when the BA option forbids draft printing. The job's parameters are stored in that
     * page's buffer.
     */
    public IPage sendPrint() {
        // FrmSendPrint's buffer holds the job.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            // Return URL.
            String url = String.format("TFrmTranBA.modify?tbNo=%s", tbNo);
            // Only drafts are checked.
            if ("0".equals(status)) { // 当单据为草稿状态的处理
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranBA.modify")) {
                    // 启用打印安全策略后一律不允许打印
                    if (EnableReportSecurity.isOn(this)) {
                        // Security refuses drafts.
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        // Asks whether BA allows draft printing.
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.BA.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        // Refused when not allowed.
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            // Job fields.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            // Print class from the link.
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BA.name());
            // Table name for the print.
            buff.setValue("tableName", "TranC2H");
            // Return URL.
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The key is the print class value and the value its type, e.g. "TRptTranBA":
            // "TranBA".
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            // JSON stored.
            buff.setValue("params", params.toString());
        }
        // Opens the print page.
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 合并打印，以实体打印类进行调用
    public IPage sendBatchPrint() {
        // Merge print of selected documents.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {

            buff.setValue("command", "printFile");
            // Fixed merge report.
            buff.setValue("printClassName", "TRptMergeBA");
            // Same list under both keys.
            buff.setValue("tbNos", this.getRequest().getParameter("tbNos"));
            // tbNo holds the list too.
            buff.setValue("tbNo", this.getRequest().getParameter("tbNos"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("lastUrl", "TFrmTranBA");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            // Merge print class.
            params.put("className", "TPrintMergeBA");
            params.put("tbNos", getRequest().getParameter("tbNos"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Approval history for one document, given as "TBNo".
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        // 隐藏原 WEB 页面的头部版块
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // Hides the header.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        // 必须传入单号
        String tbNo = this.getRequest().getParameter("TBNo");
        // Number required.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入领料单号！");
            return jspPage;
        }
        // History download.
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        // 获取签核历史
        if (!svr.exec()) {
            // Failure shown.
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // History head.
        DataRow cdsTranH = svr.dataOut().head();
        // Empty head means no history.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        UIText text1 = new UIText(line1);
        // Values escaped before output.
        text1.setText(String.format("领料单号：%s", escapeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        UIText text2 = new UIText(line2);
        text2.setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        UIComponent line3 = new UIComponent(section);
        UIText text3 = new UIText(line3);
        text3.setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        UIText text4 = new UIText(line4);
        text4.setText("<hr>签核记录：");
        // History text escaped.
        new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * @return 单据在进行审批时，进行的相关操作，完成之后再返回原页面
     */
    public IPage check() {
        // Approval submit. Refusal needs a remark. An empty number or the text "null" returns to
        // the list. With signing on, a signature is required to agree and reuse needs a day count.
        // Success sets work_flow_ in the edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            // Remark from the dialog.
            String remark = this.getRequest().getParameter("flowRemark");
            // "0" refuses; any other value agrees.
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // 拒签时必须填写备注
            if ("0".equals(isAgree)) {
                // Refusal requires a remark.
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            // Both empty and "null" count as missing.
            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                buffS.setValue("msg", "领料单号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "TFrmTranBA");
            }
            DataSet dataIn = new DataSet();
            // TB_ is the first two characters, e.g. BA0001 gives BA.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // Line with number and flow step.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // Signature fields only when signing is on.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // Reuse needs a day count.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // Agreeing needs a signature.
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                // Signature fields into the head.
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // Approval service.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Flag for the edit page.
            buff.setValue("work_flow_", true);
            // Back to the edit page.
            return new RedirectPage(this, "TFrmTranBA.modify?tbNo=" + tbNo);
        }
    }

    /**
     * @return 用于扫码添加单笔生产领料
     */
    public IPage scanQrcode() {
        // Scan handler for work-plan QR codes. With no document number it creates a new document
        // for the user's line department; otherwise it appends to that document. On success it
        // opens the edit page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            String wpNo = this.getRequest().getParameter("wpNo");
            String tbNo = this.getRequest().getParameter("tbNo");
            String procCode = this.getRequest().getParameter("procCode");
            // Department from the user option.
            String deptCode = LineDepartment.value(this);
            // Process name cache.
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

            ServiceSign service;
            DataSet dataSet = new DataSet();

            // 领料单号为空，则调用新建生产领料
            if (Utils.isEmpty(tbNo)) {
                // New document service.
                service = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute;
                dataSet.head().setValue("DeptCode_", deptCode);
            } else {
                // Append service.
                service = ManufactureServices.TAppTranBA_WKToBA.execute;
                dataSet.head().setValue("BANo_", tbNo);
            }

            // Process code and name.
            dataSet.head().setValue("ProcCode_", procCode);
            // Name from the process cache.
            dataSet.head().setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            // 单据添加一笔领料单，传 DataSet 数据集 Append 的方式调用服务
            dataSet.append();
            // One line with the plan number.
            dataSet.setValue("WKNo_", wpNo);

            // 获取到创建好的单号，重定向到领料单修改页面
            DataSet dataOut;
            // getDataOutElseThrow throws on failure.
            try {
                dataOut = service.callLocal(this, dataSet).getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                // Message to the page returned to.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", e.getMessage());
                } else {
                    buffM.setValue("msg", e.getMessage());
                }
                // List page for new, edit page for existing.
                return new RedirectPage(this, Utils.isEmpty(tbNo) ? "TFrmTranBA" : "TFrmTranBA.modify");
            }

            // Existing document gets a note.
            if (!Utils.isEmpty(tbNo)) {
                buffM.setValue("msg", "扫描添加完成！");
            } else {
                // New number from the current record.
                tbNo = dataOut.getString("TBNo_");
            }
            // Opens the document.
            return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Lines for a transfer order from the buffered document. Ticked lines post to create with the
     * chosen warehouses.
     */
    public IPage transferOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("生成调拨单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            // Script start-up.
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("page_main();");
            });
            // Script file.
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");

            // 自定义内容左移 0.4 em
            jspPage.appendContent((html) -> {
                // Hidden warehouse dialog.
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("调出仓别：<input id='SrcWHCode' name='SrcWHCode' readonly='readonly' placeholder='请选择调出仓别'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("调入仓别：<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='请选择调入仓别'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                // Confirm calls submitAppendToAH.
                html.println("<button onclick='submitAppendToAH()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("注：勾选所需要生成调拨单的商品明细");

            // Data for the transfer.
            ServiceSign svr = ManufactureServices.TAppTranBA.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            // Posts to create.
            form2.setAction("TFrmTranBA.create");
            form2.setId("form2");
            form2.addHidden("srcWHCode", "");
            form2.addHidden("tarWHCode", "");
            // Document type AH.
            form2.addHidden("tb", TBType.AH.name());
            // BA number.
            form2.addHidden("tbNo", buff.getString("tbNo"));

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Value "product`suggested quantity".
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                    record.getString("PartCode_"), record.getString("suggestNum_")));
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField str1 = new StringField(grid, "单位", "Unit_", 2);
            DoubleField stock = new DoubleField(grid, "仓存量", "Stock_", 4);
            DoubleField dou1 = new DoubleField(grid, "数量", "Num_", 4);
            // Suggested quantity editable.
            DoubleField suggestNum = new DoubleField(grid, "建议调拨数量", "suggestNum_", 4);
            // Not read-only.
            suggestNum.setReadonly(false);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(str1, dou1).setTable(true);
                grid.addLine().addItem(stock, suggestNum).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            // Check-all.
            footer.setCheckAllTargetId("checkBoxName");
            // Generate button.
            footer.addButton("生成调拨单", "javascript:appendToAH(true);");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 根据勾选的商品明细生成调拨单
    public IPage create() {
        // Creates the transfer from ticked lines. It needs a selection and both warehouses, and
        // notes the BA number as remark. On success it opens the new transfer order.
        String tb = getRequest().getParameter("tb");
        // Errors go to the edit buffer, which transferOrder reads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            UrlRecord urlRecord = new UrlRecord();
            // Return URL.
            urlRecord.setSite("TFrmTranBA.transferOrder").putParam("tbNo", getRequest().getParameter("tbNo"));
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Nothing ticked.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要生成的商品明细");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            DataSet dataIn = new DataSet();
            // Document type.
            dataIn.head().setValue("TB_", tb);
            String srcWHCode = getRequest().getParameter("srcWHCode");
            // Source required.
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", "请选择调出仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", "请选择调入仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            // BA number as remark.
            dataIn.head().setValue("Remark_", getRequest().getParameter("tbNo"));
            // 每项格式：料号`数量
            for (String item : items) {
                // Item "product`quantity".
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                // Quantity kept as string.
                dataIn.setValue("Num_", arr[1]);
            }
            // Create service.
            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            // Failure returns with message.
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }
            // New number.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            UrlRecord urlRecord1 = new UrlRecord();
            // Opens the transfer.
            urlRecord1.setSite("TFrmTranAH.modify").putParam("tbNo", tbNo);
            return new RedirectPage(this, urlRecord1.getUrl());
        }
    }

    // 调整领料数量
    public IPage changeNumber() {
        // Quantity adjustment page. Number and status come from the edit buffer; saves go to
        // updateNumber.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 设置头部标题
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("调整领料数量");
        // 加载所有【添加业务字段】的插件服务
        List<TFrmTranBA_changeNumberImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmTranBA_changeNumberImpl.class);

        // Edit buffer.
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            // Page buffer.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranBA.changeNumber")) {
                // 引入js文件
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                // Script file.
                jspPage.addScriptFile("js/modifyDocument-7.js");
                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                // 说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("注：对商品的领料数量进行调整");
                // 取值从modify页面
                String tbNo = buffM.getString("tbNo");
                // Status stored by updateBuffer.
                int status = buffM.getInt("status");
                // 服务调用
                ServiceSign svr = ManufactureServices.TAppTranBA.searchNumber.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                // Read before the failure check.
                DataSet dataOut = svr.dataOut();
                // Failure shown.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 网格数据
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "料号", "PartCode_", 3);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col5 = new DoubleField(grid, "仓存量", "Stock_", 5);
                DoubleField col6 = new DoubleField(grid, "包装量", "Rate1_", 4);
                DoubleField col7 = new DoubleField(grid, "件数", "Num1_", 4);
                // Editing calls onGridEdit.
                col7.getEditor().setOnUpdate("onGridEdit()");
                // Editable only for drafts.
                col7.setReadonly(status != 0);
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 5);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);

                // 插件扩展字段
                pluginsList.forEach(item -> item.changeNumber_attachField(grid, status));
                // 手机端
                if (getClient().isPhone()) {
                    // Phone inputs for drafts.
                    if (status == 0) {
                        col7.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s'"
                                    + " style='width: 5em' onclick='this.select()'"
                                    + " oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                        });
                        // Quantity input with JSON.
                        col4.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s'"
                                    + " style='width: 5em' onclick='this.select()' data-num_='%s'"
                                    + " oninput='onGridEdit_phone(this, \"%s\")')/>";
                            // Map of rate and product.
                            Map<String, String> map = new HashMap<>();
                            map.put("Rate1_", record.getString("Rate1_"));
                            map.put("PartCode_", record.getString("PartCode_"));
                            html.println(input, col4.getField(), record.getString(col4.getField()),
                                    new Gson().toJson(map), getCorpNo());
                        });
                    }
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                }

                // 插件扩展导出按钮
                pluginsList.forEach(item -> item.changeNumber_attachExport(toolbar, svr));
                // 底部按钮
                UIFooter footer = jspPage.getFooter();
                // Save button for drafts.
                if (status == 0) {
                    // PC and phone use different save scripts.
                    if (!getClient().isPhone()) {
                        footer.addButton("保存", "javascript:updateData('TFrmTranBA.updateNumber')");
                    } else {
                        footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.updateNumber',this)");
                    }
                }
            }
            return jspPage;
        }
    }

    /**
     * Queued export.
     */
    public IPage exportChangeNumber() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranBA.changeNumber", "TFrmTranBA.exportChangeNumber");
    }

    // 保存调整后的数量
    public void updateNumber() throws IOException {
        // Saves adjusted quantities. Empty input is refused; each posted line is sent with the
        // document number.
        ResultMessage result = new ResultMessage();

        // 当没有改动任何内容，拒绝处理
        String val = getRequest().getParameter("data");
        // JSON lines.
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // No lines means nothing changed.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        // Edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            // Document number.
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // From the first line.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                // Copies the posted line.
                dataIn.copyRecord(dataSet.current());
            }

            // Update service.
            ServiceSign svr = ManufactureServices.TAppTranBA.updateNumber.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    // 点击检验按钮，保存设定并跳转到扫条码页面
    public IPage saveInspection() {
        // Saves inspection settings and opens scanCheck.
        try (MemoryBuffer buffBA = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            String tbNo = buffBA.getString("tbNo");
            String cwCode = buffBA.getString("cwCode");
            // Save call.
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBA.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
            // Passes number and warehouse.
            return new RedirectPage(this, "TFrmTranBA.scanCheck").put("TBNo_", tbNo).put("CWCode_", cwCode);
        }
    }

    // 扫码检验页面
    public IPage scanCheck() {
        // 创建UICustomPage
        UICustomPage jspPage = new UICustomPage(this);
        // Inspection scan page. A submitted barcode is turned into a lot number and checked
        // against the document and lot records, then matching stock is written as inspected
        // quantity. Lines are split into pending and scanned lists.
        UIHeader header = jspPage.getHeader();
        // 设置页面标题
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        header.setPageTitle("扫描领料明细");
        // body
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
        // Buffer closed in finally.
        try {
            // Number from the buffer key "TBNo_".
            String key = jspPage.getValue(buff, "TBNo_");
            String cwCode = jspPage.getValue(buff, "CWCode_");
            // Empty number stops.
            if ("".equals(key)) {
                jspPage.setMessage("领料单号不允许为空");
                return jspPage;
            }

            // js
            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            // Starts scanning.
            jspPage.addScriptCode(html -> html.println("asyncSacn('form');"));

            // form
            UIFormHorizontal search = jspPage.createSearch(buff);
            // No waiting id.
            jspPage.setSearchWaitingId("");
            // Submits here.
            search.setAction("TFrmTranBA.scanCheck");
            StringField f1 = new StringField(search, "商品条码", "barcode");
            f1.setPlaceholder("请使用采集器扫描商品条码").setAutofocus(true);
            new ButtonField(search.getButtons(), "确定", "submit", "search");
            // Reads values.
            search.readAll();

            // 网格
            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            // Failure shown.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Current lines.
            DataSet dataSet = svr.dataOut();

            // Array lets the lambda read it.
            final boolean[] warn = { false };
            // Only a submit triggers processing.
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = getRequest().getParameter("barcode");
                try {
                    String lotNo = "";
                    // Codes containing http must be lot codes.
                    if (barcode.contains("http")) {
                        // Without lotNoInfo it is rejected.
                        if (barcode.indexOf("lotNoInfo") == -1) {
                            throw new DataValidateException("您扫描的二维码不是批号二维码，请重新扫描");
                        }
                        // Lot is the text after the first '=', e.g. "x=L001" gives L001.
                        lotNo = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                    } else {
                        lotNo = barcode;
                    }
                    // Empty lot rejected.
                    if (Utils.isEmpty(lotNo)) {
                        throw new DataValidateException("批号为空，请检查二维码是否正确，或重新扫描");
                    }

                    // 根据批号查询【下载】
                    DataSet dataLN = TradeServices.TAppInspection.download
                            .callLocal(this, DataRow.of("LotNo_", lotNo)).getDataOutElseThrow();
                    // No records means unknown lot.
                    if (dataLN.eof()) {
                        throw new DataQueryException("商品批号不存在！");
                    }

                    // Product of the lot.
                    String partCode = dataLN.getString("PartCode_");
                    // Matches an existing type-1 non-final record for this document, lot and
                    // product.
                    boolean contains = dataLN.locate("TBNo_;LotNo_;Type_;PartCode_;Final_",
                            dataSet.getString("TBNo_"), lotNo, 1, partCode, false);
                    // Already added.
                    if (contains) {
                        throw new DataValidateException("该商品批号已添加！");
                    }

                    // Product must be on the document.
                    if (!dataSet.locate("PartCode_", partCode)) {
                        throw new DataValidateException(String.format("当前领料单不存在启动批号管理的料号%s, 请重新扫描！", partCode));
                    }

                    // 扫描的料号在本领料单上，按该仓库已检的批次记录检验数量
                    DataSet data = new DataSet();
                    // Head for the update.
                    data.head().setValue("PartCode_", partCode);
                    // The lot number taken from the scan is sent as LotNo_, so for link codes
                    // only the parsed lot is sent.
                    data.head().setValue("LotNo_", lotNo);
                    // Warehouse.
                    data.head().setValue("CWCode_", cwCode);
                    data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                    // Line number.
                    data.head().setValue("It_", dataSet.getInt("It_"));

                    // Each lot record.
                    while (dataLN.fetch()) {
                        // The smaller of outgoing and line quantity: 30 and 20 give 20.
                        double checkNum = dataLN.getDouble("OutNum_") < dataSet.getDouble("Num_")
                                ? dataLN.getDouble("OutNum_")
                                : dataSet.getDouble("Num_");
                        // Same warehouse, positive, same product, final, type 0.
                        if (dataLN.getString("CWCode_").equals(cwCode) && checkNum > 0
                                && dataLN.getString("PartCode_").equals(partCode) && dataLN.getBoolean("Final_")
                                && dataLN.getInt("Type_") == 0) {
                            // Adds the record.
                            data.append();
                            data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                            data.setValue("CheckNum_", checkNum);
                        }
                    }

                    // Throws on failure.
                    TradeServices.TAppInspection.update.callLocal(this, data).getDataOutElseThrow();
                } catch (Exception e) {
                    // Any failure shown.
                    jspPage.setMessage(e.getMessage());
                    // Plays warning.
                    warn[0] = true;
                }
            }

            // Refreshes lines.
            ServiceSign svrRefresh = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svrRefresh.isFail()) {
                jspPage.setMessage(svrRefresh.dataOut().message());
                return jspPage;
            }

            // Clears old dataset.
            dataSet.clear();
            // New dataset.
            dataSet = svrRefresh.dataOut();
            DataSet pendingSet = new DataSet();
            DataSet scannedSet = new DataSet();
            // From the first line.
            dataSet.first();
            while (dataSet.fetch()) {
                // Pending when checked is below the absolute quantity: -5 and 3 is pending.
                if (dataSet.getDouble("CheckNum_") < Math.abs(dataSet.getDouble("Num_"))) {
                    pendingSet.append().copyRecord(dataSet.current());
                } else {
                    scannedSet.append().copyRecord(dataSet.current());
                }
            }

            // 待扫描商品网格
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText("<b>待扫描商品：</b>");
            // Pending grid.
            DataGrid pendingGrid = new DataGrid(jspPage.getContent());
            pendingGrid.setDataSet(pendingSet);
            ItField it = new ItField(pendingGrid);
            DescSpecField col1 = new DescSpecField(pendingGrid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col3 = new DoubleField(pendingGrid, "总数量", "Num_");
            DoubleField col4 = new DoubleField(pendingGrid, "已扫数量", "CheckNum_");
            // Tick image when above zero.
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                // Positive shows image.
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });
            // Phone lines.
            pendingGrid.addLine().addItem(it, col1);
            pendingGrid.addLine().addItem(col3, col4).setTable(true);

            // 已扫描商品网格
            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText("<b>已扫描商品：</b>");
            // Scanned grid.
            DataGrid scannedGrid = new DataGrid(jspPage.getContent());
            scannedGrid.setDataSet(scannedSet);
            ItField scannedIt = new ItField(scannedGrid);
            DescSpecField col5 = new DescSpecField(scannedGrid, "品名规格", "PartCode_");
            col5.setShortName("");
            DoubleField col7 = new DoubleField(scannedGrid, "总数量", "Num_");
            DoubleField col8 = new DoubleField(scannedGrid, "已扫数量", "CheckNum_");
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });
            scannedGrid.addLine().addItem(scannedIt, col5);
            scannedGrid.addLine().addItem(col7, col8).setTable(true);

            // 回显提示信息，出错时播放警告音
            if (!"".equals(buff.getString("msg"))) {
                // Shows buffer message.
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            // Warning script.
            if (warn[0]) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
            }

            // Returns page.
            return jspPage;
        } finally {
            // Closes buffer.
            buff.close();
        }
    }

    /**
     * 扫描批号录入领料明细
     */
    public IPage scanLotNo() {
        // Lot scanning for the edit page's document. Phones post barcodes to appendLotNoDetail and
        // PC uses a scanner component. The effect link sets status 1. Lines show with delete
        // links.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        header.setPageTitle("扫描批号");

        UIFooter footer = jspPage.getFooter();
        // Save scripts per client.
        if (getClient().isPhone()) {
            footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.saveLotNoDetail',this)");
        } else {
            footer.addButton("保存", "javascript:updateData('TFrmTranBA.saveLotNoDetail')");
        }
        // Effect link.
        footer.addButton("生效", "TFrmTranBA.scanLotNo?submit=true");
        // Scan button on phones.
        if (getClient().isPhone()) {
            footer.addButton("扫一扫", "javascript:scanAppendLotNo('TFrmTranBA.appendLotNoDetail');");
        }
        // Edit buffer name.
        String callBack = "TFrmTranBA.modify";
        // Edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), callBack})) {
            // This page's buffer, closed in finally.
            MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranBA.scanLotNo"});
            // Inner try.
            try {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                // Document number.
                String tbNo = jspPage.getValue(buff, "tbNo");
                jspPage.getValue(buff, "cwCode");
                // Empty number stops.
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage("领料单号不允许为空");
                    return jspPage;
                }
                // Phone scan form.
                if (getClient().isPhone()) {
                    UIFormHorizontal search = jspPage.createSearch(buff);
                    // Posts to appendLotNoDetail.
                    search.setAction("TFrmTranBA.appendLotNoDetail");
                    new StringField(search, "批号条码", "barcode").
                            setPlaceholder("请使用采集器扫描批号条码").setAutofocus(true);
                    new ButtonField(search.getButtons(), "确定", "submit", "search");
                    search.readAll();
                } else {
                    // PC scanner.
                    BarcodeScan bs = new BarcodeScan();
                    bs.setOwner(footer);
                }

                // 单据生效
                String submit = getRequest().getParameter("submit");
                // Effect request.
                if (submit != null && "true".equals(submit)) {
                    // Status 1.
                    ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                    if (svr.isFail()) {
                        // Failure stays here.
                        buffS.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                    } else {
                        // Success to edit page.
                        buff.setValue("msg", "单据生效成功！");
                        return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
                    }
                }

                // 查询明细
                ServiceSign svrScan = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
                // Failure shown.
                if (svrScan.isFail()) {
                    jspPage.setMessage(svrScan.dataOut().message());
                    return jspPage;
                }

                // 使用grid显示单据分录内容
                DataSet dataSet2 = svrScan.dataOut();
                // Grid.
                DataGrid grid2 = new DataGrid(jspPage.getContent());
                grid2.setDataSet(dataSet2);

                ItField it = new ItField(grid2);
                DescSpecField col1 = new DescSpecField(grid2, "品名规格", "PartCode_");
                col1.setShortName("");
                // Hidden fields for delete.
                new StringField(grid2, "", "CWCode_");
                new StringField(grid2, "", "PartCode_");
                StringField col2 = new StringField(grid2, "批号", "LotNo_", 4);
                DoubleField col3 = new DoubleField(grid2, "批号库存", "Stock");
                DoubleField col4 = new DoubleField(grid2, "长度", "length");
                DoubleField col5 = new DoubleField(grid2, "数量", "Num_");
                // Quantity editable.
                col5.setReadonly(false);
                OperaField opera = new OperaField(grid2);
                opera.setField("opera").setValue("删除");
                opera.setName("操作").setShortName("");
                // Delete link.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.deleteLotNoDetail");
                    url.putParam("CWCode_", record.getString("CWCode_"));
                    url.putParam("PartCode_", record.getString("PartCode_"));
                    url.putParam("LotNo_", record.getString("LotNo_"));
                });

                // Phone input.
                if (getClient().isPhone()) {
                    // 使用属性回调，实现html输出
                    col5.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' "
                                + "style='width: 5em' onclick='this.select()' "
                                + "data-num_='%s' "
                                + "oninput='onGridEdit_phone(this)'/>";
                        // 构造 Map 对象
                        Map<String, String> map = new HashMap<>();
                        // JSON map.
                        map.put("Stock", record.getString("Stock"));
                        map.put("PartCode_", record.getString("PartCode_"));
                        map.put("LotNo_", record.getString("LotNo_"));
                        map.put("CWCode_", record.getString("CWCode_"));
                        // Escaped value.
                        html.println(input, col5.getField(), escapeHtml(record.getString(col5.getField())), new Gson().toJson(map));
                    });

                    // Phone layout.
                    grid2.addLine().addItem(it, col1, opera);
                    grid2.addLine().addItem(col2, col3).setTable(true);
                    grid2.addLine().addItem(col4, col5).setTable(true);
                }
                // Shows and clears message.
                if (!"".equals(buffS.getString("msg"))) {
                    jspPage.setMessage(buffS.getString("msg"));
                    buffS.setValue("msg", "");
                }
            } finally {
                // Closes buffer.
                buffS.close();
            }
            return jspPage;
        }
    }

    /**
     * 按扫描的批号追加领料明细
     */
    public IPage appendLotNoDetail() {
        // Adds lines for a scanned lot to the document in the edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.scanLotNo"})) {
            // Edit buffer.
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranBA.modify"})) {

                // Document number.
                String tbNo = buffM.getString("tbNo");
                String barcode = getRequest().getParameter("barcode");
                // Http codes must be lot codes.
                if (barcode != null && barcode.contains("http")) {
                    if (barcode.indexOf("lotNoInfo") == -1) {
                        buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                        // Rejects.
                        return new RedirectPage(this, "TFrmTranBA.updateLotNo");
                    }
                    // After the first '='.
                    barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                }

                // Number required.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "领料单号不允许为空");
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }

                // Lot required.
                if (Utils.isEmpty(barcode)) {
                    buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }

                // 查询未录入批号商品明细
                ServiceSign svr = ManufactureServices.TAppTranBA.notScanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
                // Lines without lot numbers.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }
                // Candidate lines.
                DataSet dataSet = svr.dataOut();

                // 根据批号查询明细下载
                ServiceSign svrLot = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this,
                        DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
                // Lot records.
                if (svrLot.isFail()) {
                    buff.setValue("msg", svrLot.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }
                DataSet dataLN = svrLot.dataOut();

                // Request dataset.
                DataSet data = new DataSet();
                // Each lot record.
                while (dataLN.fetch()) {
                    String partCode = dataLN.getString("PartCode_");
                    // Product must be a candidate.
                    if (dataSet.locate("PartCode_", partCode)) {
                        // Head set from the matched line.
                        data.head().setValue("TBNo_", tbNo);
                        data.head().setValue("LotNo_", barcode);
                        data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                        // Same warehouse only.
                        if (dataLN.getString("CWCode_").equals(dataSet.getString("CWCode_"))) {
                            data.append();
                            data.setValue("PartCode_", partCode);
                            data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                            // Outgoing quantity.
                            data.setValue("Num_", dataLN.getDouble("OutNum_"));
                        }
                    }
                }
                // No match.
                if (data.eof()) {
                    buff.setValue("msg", "该商品批号不存在可以添加的明细！");
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }
                // Append call.
                ServiceSign svrAppend = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);

                if (svrAppend.isFail()) {
                    buff.setValue("msg", svrAppend.dataOut().message());
                } else {
                    buff.setValue("msg", "添加批号明细成功");
                }
                // Back.
                return new RedirectPage(this, "TFrmTranBA.scanLotNo");
            }
        }
    }

    /**
     * 保存批号领料明细
     */
    public void saveLotNoDetail() throws IOException {
        // Saves lot lines for the edit document.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Empty refused.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        // Edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String tbNo = buff.getString("tbNo");
            // Number required.
            if (Utils.isEmpty(tbNo)) {
                result.setMessage("领料单号不能为空！");
                getResponse().getWriter().print(result);
                return;
            }
            // Head.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            // From the first.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            // Save.
            ServiceSign svr = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * 工单计划派工进入
     */
    public IPage workPlanDetailBA() {
        // Phone page listing a work plan's draft lines.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.setPageTitle("派工领料明细");
        String callBack = "TFrmTranBA.workPlanDetailBA";
        // Page buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), callBack})) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranBA"});) {
                // Plan number.
                String wpNo = getRequest().getParameter("wpNo");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");

                // 添加按钮事件
                UIFooter footer = jspPage.getFooter();
                // Save.
                footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.saveWorkDetailBA',this)");
                // Encoded plan.
                footer.addButton("生效", String.format("TFrmTranBA.workPlanDetailBA?wpNo=%s&submit=true", encodeParam(wpNo)));
                // Scan.
                footer.addButton("扫一扫", "javascript:scanWorkPlan();");

                // Empty set.
                DataSet dataOut = new DataSet();
                // Query only with a plan.
                if (!Utils.isEmpty(wpNo)) {
                    // 查询明细
                    ServiceSign svr = ManufactureServices.TAppTranBA.workPlanDetailBA.callLocal(this, DataRow.of("wpNo", wpNo));
                    // Failure.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    // Lines.
                    dataOut = svr.dataOut();
                }

                // 单据生效
                String submit = getRequest().getParameter("submit");
                // Effect request.
                if (submit != null && "true".equals(submit)) {
                    // Sends lines.
                    ServiceSign svrAll = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataOut);
                    if (svrAll.isFail()) {
                        buff.setValue("msg", svrAll.dataOut().message());
                        return new RedirectPage(this, "TFrmTranBA.workPlanDetailBA").put("wpNo", wpNo);
                    } else {
                        // List message.
                        buffM.setValue("msg", "所有单据生效成功！");
                        return new RedirectPage(this, "TFrmTranBA");
                    }
                }

                // Grid.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                // Link.
                TBLinkField col5 = new TBLinkField(grid, "领料单号", "TBNo_", "It_");
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                StringField col13 = new StringField(grid, "仓别", "CWCode_", 4);
                DoubleField col4 = new DoubleField(grid, "包装量", "Rate1_", 4);
                DoubleField col6 = new DoubleField(grid, "件数", "Num1_", 4);
                DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                // Editable.
                col7.setReadonly(false);
                StringField col8 = new StringField(grid, "订单号", "OrdNo_", 6);
                StringField col9 = new StringField(grid, "订单单序", "OrdIt_", 6);
                DoubleField col10 = new DoubleField(grid, "轴数", "AxleNum_");
                DoubleField col11 = new DoubleField(grid, "单重", "SingleWeight_");
                DoubleField col12 = new DoubleField(grid, "单长", "SingleLength_");
                StringField col14 = new StringField(grid, "备注", "Remark_", 9);
                OperaField opera = new OperaField(grid);
                opera.setName("替换");
                opera.setValue("替换");
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                // Replace link.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.replacePartCode");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                    // choose true.
                    url.putParam("choose", "true");
                    url.putParam("wpNo", wpNo);
                });

                OperaField opera1 = new OperaField(grid);
                opera1.setName("批号选择");
                opera1.setShortName("");
                // Lot link.
                opera1.createText((record, html) -> {
                    String partCode = record.getString("PartCode_");
                    // Only lot-managed.
                    if (record.getBoolean("UseLotNumber_")) {
                        // Encoded params.
                        html.print("<a href=\"TFrmTranBA.updateLotNo?partCode=%s&whCode=%s&tbNo=%s&wpNo=%s\">选择</a>", encodeParam(partCode),
                                encodeParam(record.getString("CWCode_")), encodeParam(record.getString("TBNo_")), encodeParam(wpNo));
                    } else {
                        html.print(" ");
                    }
                });

                // 使用属性回调，实现html输出
                if (getClient().isPhone()) {
                    // Phone layout.
                    grid.addLine().addItem(it, col1, opera, opera1);
                    // Input.
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' "
                                + "style='width: 5em' onclick='this.select()' "
                                + "data-num_='%s' "
                                + "oninput='onGridEdit_phone(this)'/>";
                        // 构造 Map 对象
                        Map<String, String> map = new HashMap<>();
                        // "BA0001-3".
                        map.put("TBNo_", record.getString("TBNo_") + "-" + record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        html.println(input, col7.getField(), escapeHtml(record.getString(col7.getField())), new Gson().toJson(map));
                    });

                    // Remark input.
                    col14.createText((record, html) -> {
                        // Full-width space.
                        String input = "　<input type='text' role='%s' value='%s' "
                                + "style='width: 17em' onclick='this.select()' "
                                + "oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col14.getField(), escapeHtml(record.getString(col14.getField())));
                    });
                    grid.addLine().addItem(col5, col2).setTable(true);
                    grid.addLine().addItem(col3, col13).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                } else {
                    // PC hides empty remarks.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                // Help.
                section.addLine("派工单的草稿领料明细，修改实际领料数量后生效");

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * UTF-8 URL encoding; null becomes "". "A B&C" gives "A+B%26C".
     */
    private static String encodeParam(String value) {
        // Encodes.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    //进入批号模式

    public IPage updateLotNo() {
        // Lot edit page for one line.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Buffer shared with later pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            // Product.
            String partCode = jspPage.getValue(buff, "partCode");
            // Warehouse.
            jspPage.getValue(buff, "whCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String wpNo = jspPage.getValue(buff, "wpNo");
            // Back link.
            header.addLeftMenu(String.format("TFrmTranBA.workPlanDetailBA?wpNo=%s", wpNo), "派工领料明细");
            header.setPageTitle("批号修改");
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            UIFooter footer = jspPage.getFooter();

            // Select lots.
            footer.addButton("选择批号", "TFrmTranBA.selectLotNo");
            // Save.
            footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.workSaveLotNoDetail',this)");

            UIFormHorizontal search = jspPage.createSearch(buff);
            // Posts scans.
            search.setAction("TFrmTranBA.workScanAppendLotNo");
            new StringField(search, "批号条码", "barcode").setPlaceholder("请使用采集器扫描批号条码").setAutofocus(true);
            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();

            // Lots for the product.
            ServiceSign svr = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Grid.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it1 = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");

            StringField col2 = new StringField(grid, "单位", "Unit_", 3);

            DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);
            StringField col4 = new StringField(grid, "批号", "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            col5.setReadonly(false);

            OperaField opera = new OperaField(grid);
            opera.setField("opera").setValue("删除");
            opera.setName("操作").setShortName("");
            // Delete link.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBA.workDeleteLotNoDetail");
                url.putParam("CWCode_", record.getString("CWCode_"));
                url.putParam("LotNo_", record.getString("LotNo_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it1, col1, opera);

                // Phone input.
                col5.createText((record, html) -> {
                    // Template.
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), new Gson().toJson(map));
                });

                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("扫描批号，修改批号数量");

            // Message.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    //input:TBNo_,CWCode_,LotNo_,PartCode_
    public IPage workDeleteLotNoDetail() throws IOException {
        // Deletes a lot line.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            String lotNo = getRequest().getParameter("LotNo_");
            String cwCode = getRequest().getParameter("CWCode_");
            // From buffer.
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");
            // Delete call.
            ServiceSign svr = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this, DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        // Back.
        return new RedirectPage(this, "TFrmTranBA.updateLotNo");
    }

    /**
     * Deletes a lot line from scanLotNo.
     */
    public IPage deleteLotNoDetail() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.scanLotNo"});
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String lotNo = getRequest().getParameter("LotNo_");
            String cwCode = getRequest().getParameter("CWCode_");
            // Edit buffer number.
            String tbNo = buffM.getString("tbNo");
            // Product from link.
            String partCode = getRequest().getParameter("PartCode_");
            // Same service.
            ServiceSign svr = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this,
                    DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        // Back.
        return new RedirectPage(this, "TFrmTranBA.scanLotNo");
    }

    /**
     * Adds lines for a scanned lot to the single line.
     */
    public IPage workScanAppendLotNo() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            // Number.
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");
            String barcode = getRequest().getParameter("barcode");
            // Warehouse.
            String cwCode = buff.getString("whCode");
            // Http check.
            if (barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                    return new RedirectPage(this, "TFrmTranBA.updateLotNo");
                }
                // After '='.
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }
            // Empty.
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "领料单号不允许为空");
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            // Lot records.
            ServiceSign svr = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            DataSet dataLN = svr.dataOut();
            // Head.
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            data.head().setValue("LotNo_", barcode);
            data.head().setValue("CWCode_", cwCode);
            // Each.
            while (dataLN.fetch()) {
                // Same warehouse and product.
                if (dataLN.getString("CWCode_").equals(cwCode) && dataLN.getString("PartCode_").equals(partCode)) {
                    data.append();
                    data.setValue("PartCode_", partCode);
                    data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                    // Quantity.
                    data.setValue("Num_", dataLN.getDouble("OutNum_"));
                }
            }
            // None.
            if (data.eof()) {
                buff.setValue("msg", "该商品批号不存在可以添加的明细！");
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            // Append.
            ServiceSign svr1 = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
            } else {
                buff.setValue("msg", "添加批号明细成功");
            }
            // Back.
            return new RedirectPage(this, "TFrmTranBA.updateLotNo");
        }
    }

    /**
     * Saves lot quantities.
     */
    public void workSaveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Empty.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        // Page buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                result.setMessage("领料单号不能为空！");
                getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            // Head.
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            // Save.
            ServiceSign svr = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * 选择批号
     */
    public IPage selectLotNo() {
        // Lot selection for the line.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.updateLotNo", "批号修改");
        header.setPageTitle("批号选择");
        // Page buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.selectLotNo"})) {
            try (MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
                jspPage.addScriptCode((html) -> {
                    html.print("trCheck();");
                });
                // Product.
                String partCode = buffU.getString("partCode");
                // Warehouse.
                String cwCode = buffU.getString("whCode");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                // Import.
                footer.addButton("导入", "javascript:submitForm('form2');");

                // Lots with stock.
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this,
                        DataRow.of("PartCode_", partCode, "CWCode_", cwCode, "Stock", "Stock"));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Posts to appendLotNoBA.
                form2.setAction("TFrmTranBA.appendLotNoBA");
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                // Checkbox.
                selectField.createText((record, html) -> {
                    // Escaped lot number.
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s\"/>", escapeAttr(record.getString("LotNo_")));
                });

                ItField it1 = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it1, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("选择批号");

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds ticked lots.
     */
    public IPage appendLotNoBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.selectLotNo"});
             MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"});) {
            String[] items = this.getRequest().getParameterValues("tbNos");
            // Product.
            String partCode = buffU.getString("partCode");
            String cwCode = buffU.getString("whCode");
            String tbNo = buffU.getString("tbNo");
            // Empty.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranBA.selectLotNo");
            }
            // Head.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            dataIn.head().setValue("CWCode_", cwCode);
            dataIn.head().setValue("TBNo_", tbNo);
            // Lots.
            for (String item : items) {
                dataIn.append();
                // Lot.
                dataIn.setValue("LotNo_", item);
            }
            //添加通过批号选择的明细
            ServiceSign svr = ManufactureServices.TAppTranBA.workAppendLotNoBA.callLocal(this, dataIn);
            // Message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "导入成功");
            }
            // Back.
            return new RedirectPage(this, "TFrmTranBA.selectLotNo");
        }
    }

    /**
     * Saves work-plan lines.
     */
    public void saveWorkDetailBA() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // Empty.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        // Buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            // Dataset.
            DataSet dataIn = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                // 不管是新增或更新都直接将页面传回的数据保存
                dataIn.copyRecord(dataSet.current());
            }
            // Save.
            ServiceSign svr = ManufactureServices.TAppTranBA.saveWorkDetailBA.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Escapes five characters.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        // '&' first so later entities are not escaped again: "<" gives "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 批量生效、批量撤销
    public IPage batchActionOrCancel() {
        // Batch status change.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA"})) {
            String[] items = getRequest().getParameterValues("items");
            // Target status.
            String status = this.getRequest().getParameter("opera");
            // Empty.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "TFrmTranBA");
            }
            // Dataset.
            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                // First part.
                String[] tbNos = items[i].split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", tbNos[0]);
            }
            // Status in head.
            dataSet.head().setValue("status", status);
            // Message.
            String msg = "1".equals(status) ? "生效成功" : "撤销成功";
            // Service.
            ServiceSign svr = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataSet);
            // Failure.
            if (svr.isFail())
                msg = svr.dataOut().message();
            // Message.
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmTranBA");
        }
    }

    /**
     * Splits lines into a new document.
     */
    public IPage splitBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            // Ticked items.
            String[] items = this.getRequest().getParameterValues("checkboxName");
            // Empty.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的领料明细！");
                return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
            }
            // Remark.
            String remark = this.getRequest().getParameter("splitRemark");
            // Option.
            Boolean showNum1 = EnablePackageNumInput.isOn(this);
            // Dataset.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Remark_", remark);
            // 每个字段格式：单号`明细序号`拆分数量
            String oldTbNo = "";
            // Items.
            for (String item : items) {
                String[] arr = item.split("`");
                // 是否同一领料明细
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    // Different documents.
                    buff.setValue("msg", "请选择同一领料明细进行拆分！");
                    return new RedirectPage(
                            this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
                }
                // Number.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                // Line.
                dataIn.setValue("It_", arr[1]);
                // Three parts.
                if (arr.length == 3) {
                    // Positive.
                    if (Double.parseDouble(arr[2]) <= 0) {
                        buff.setValue("msg", "商品的拆分数量不能小于或者等于0");
                        return new RedirectPage(
                                this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
                    }
                    // Quantity.
                    dataIn.setValue("Num_", arr[2]);
                    // Pieces.
                    if (showNum1) {
                        // Same value.
                        dataIn.setValue("Num1_", arr[2]);
                    }
                }
                // Remembers.
                oldTbNo = arr[0];
            }
            // 拆分领料单
            ServiceSign svr = ManufactureServices.TAppTranBA.splitBADetail.callLocal(this, dataIn);
            // Failure.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // New number.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String resultText;
                // Link when returned.
                if (!"".equals(tbNo)) {
                    // Link.
                    String url = String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    resultText = String.format("拆分领料单成功，单号为：%s ", url);
                } else {
                    resultText = "拆分领料单执行完成";
                }
                buff.setValue("msg", resultText);
            }
            return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
        }
    }

    /**
     * Split page.
     */
    public IPage splitTranBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单 ");
        header.setPageTitle("领料单");
        // Number.
        String tbNo = this.getRequest().getParameter("tbNo");
        jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
        // Dialog.
        jspPage.appendContent(html -> {
            html.println("<div id='splitBA' style='display: none;'>");
            html.println("<div style='margin:0.2em 0 0 -1.3em'>");
            html.println("拆分备注：<input id='SplitRemark' name='SplitRemark'");
            html.println("placeholder='请输入拆分备注' required />");
            html.println("</div>");
            html.println("<div style='margin: 0.5em;'>");
            // Posts.
            html.println("<button onclick='submitBA(\"TFrmTranBA.splitBA\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });
        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
            // Start.
            html.print("page_main(0)");
        });
        // Options.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("领料单拆单明细");
        // Escaped.
        section.addLine("订单号：" + escapeHtml(tbNo));
        // footer
        UIFooter footer = jspPage.getFooter();
        // Check-all.
        footer.setCheckAllTargetId("checkboxName");
        // Button.
        footer.addButton("拆单", "javascript:splitBA();");
        // content
        ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        // Failure.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form");
        // Remark.
        form.addHidden("splitRemark", "");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
        // Checkbox.
        select.createText((record, html) -> {
            html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                    record.getString("TBNo_"), record.getString("It_"), record.getString("Num_"));
        });
        new StringField(grid, "corpNo", "CorpNo_");
        StringField code = new StringField(grid, "商品编号", "PartCode_", 4);
        DescSpecField Name = new DescSpecField(grid, "品名规格", "PartCode_");
        Name.setShortName("");
        StringField Unit = new StringField(grid, "单位", "Unit_", 3);
        StringField cwCode = new StringField(grid, "仓别", "CWCode_", 3);
        DoubleField CurStock_ = new DoubleField(grid, "仓存量", "CurStock_", 4);
        DoubleField Rate1_ = new DoubleField(grid, "包装量", "Rate1_", 4);
        DoubleField Num1_ = new DoubleField(grid, "件数", "Num1_", 4);
        // Pieces.
        Num1_.setReadonly(!showNum1);
        // Handler.
        Num1_.getEditor().setOnUpdate("onChangeNum()");
        DoubleField Num_ = new DoubleField(grid, "数量", "Num_", 4);
        // Quantity.
        Num_.setReadonly(false);
        Num_.getEditor().setOnUpdate("onChangeNum()");
        StringField ordNo = new StringField(grid, "订单号", "OrdNo_", 6);
        StringField ordIt = null;
        // Order line.
        if (!isBAop) {
            ordIt = new StringField(grid, "序", "OrdIt_", 3);
        }
        StringField remark = new StringField(grid, "备注", "Remark_", 5);
        // Phone.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(select, it, Name);
            grid.addLine().addItem(Unit).setTable(true);
            grid.addLine().addItem(cwCode).setTable(true);
            grid.addLine().addItem(CurStock_).setTable(true);
            grid.addLine().addItem(Rate1_, Num1_).setTable(true);
            grid.addLine().addItem(Num_, ordNo, ordIt).setTable(true);
            grid.addLine().addItem(code, remark).setTable(true);
        }
        return jspPage;
    }

    // 导出excel
    public IPage batchExportExcel() throws WorkingException {
        // Export.
        return new ExportExcelQueue(this) //
                .setFileName("生产领料明细").export("TFrmTranBA", "TFrmTranBA.batchExportExcel");
    }

    /**
     * Grid customisation.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranBA", "生产领料单");
        page.addMenuPath("TFrmTranBA.modify", "修改生产领料单");
        // Owner.
        page.setOwnerPage("TFrmTranBA.modify");
        page.setAction("TFrmTranBA.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Lot selection.
     */
    public IPage modifySelectLotNo() {
        // Status.
        int status = Integer.valueOf(this.getRequest().getParameter("status"));
        String tbNo = this.getRequest().getParameter("tbNo");
        // Bean.
        LotNo_BA lotNoBA = Application.getBean(this, LotNo_BA.class);
        // Delegates.
        return lotNoBA.selectLotNo(this, tbNo, status);
    }

    /**
     * BOM import.
     */
    public IPage importMaterialsBill() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        // 导航按钮
        UIToolbar toolBar = jspPage.getToolBar();
        // Help.
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择成品查询BOM材料清单");
        // Buffer.
        try (MemoryBuffer buffImport = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBA.importMaterialsBill")) {
            UIFooter footer = jspPage.getFooter();
            // Check-all.
            footer.setCheckAllTargetId("chkPartCode");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("addShortcuts();");
                // Select on click.
                html.println("$('#num').click(function(){this.select();});");
                // Number input.
                html.println("$('#num').prop('type','number');");
            });
            // 数量
            new UIText(footer.getOperation()).setText("&nbsp;数量：");
            // Default 1.
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            // Add.
            footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.BA.name()));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buffImport);
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            search.action("TFrmTranBA.importMaterialsBill");

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName("商品名称", "part_code_", DialogConfig.showProductDialog())));
            search.loadConfig(this);
            // Reads.
            search.readAll(getRequest(), "submit", "search");
            // 搜索
            String partCode = search.dataRow().getString("part_code_");
            // BOM.
            ServiceSign svr = PdmServices.TAppBOM.getBomByPartCode.callLocal(this, DataRow.of("part_code_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone.
            if (this.getClient().isPhone()) {
                // 内容
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block0 = new VuiBlock2101(chunk);
                // Checkbox.
                block0.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> dataOut.getString("Code_")));
                block0.slot1(commonStyle.getCustomString("", "Code_", () -> {
                    // Link.
                    UIUrl url = new UIUrl(null);
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.setText(dataOut.getString("Desc_"));
                    return url.toString();
                }));
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowString2("品牌", "Brand_"));
                block1.slot1(chunkStyle.getRowString2("商品编号", "Code_"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                block2.slot1(chunkStyle.getRowNumber("用量", "AssNum_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("可用库存", "Stock_"));
                block3.slot1(chunkStyle.getRowString2("包装单位", "BoxUnit_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber("包装量", "BoxNum_"));
            } else {
                // 内容
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Dataset.
                grid.setDataSet(dataOut);
                AbstractField chk = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // Field.
                chk.setField("select");
                chk.createText((record, html) -> {
                    // "P1`2.0`".
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value='%s`%s`'>", record.getString("Code_"),
                            record.getDouble("AssNum_"));
                });
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 6);
                new StringField(grid, "商品编号", "Code_", 5);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_", 3);
                // Usage.
                new StringField(grid, "用量", "AssNum_", 3);
                new DoubleField(grid, "可用库存", "Stock_", 3);
                new StringField(grid, "包装单位", "BoxUnit_", 4);
                new DoubleField(grid, "包装量", "BoxNum_", 3);
            }
        }
        return jspPage;
    }

    /**
     * Routes calls.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
