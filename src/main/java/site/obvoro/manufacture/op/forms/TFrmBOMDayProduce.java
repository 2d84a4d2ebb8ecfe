/*
 * Serves every page and action of the production report (生产报工单) form: a searchable list, the edit
 * page for one report, and many endpoints that add detail lines from orders, dispatch sheets, an
 * earlier department, scrap history, barcodes and QR codes, plus box-lot maintenance, printing,
 * signing and export. Pages and actions share state through per-user MemoryBuffer objects keyed by
 * page names. The "TFrmBOMDayProduce.modify" buffer carries the current tbNo, deptCode, status and
 * a one-shot msg. Most actions load or change data through ManufactureServices.TAppODToTB calls or
 * a BOMDayProduceRecord opened by report number, put a message in a buffer and redirect; the
 * target page shows that message once and clears it.
 */
package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.admin.options.corp.EnableScanWPQRCode;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.OPDefaultTakeDept;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.ColumnDefine;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableABQualityManage;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.AllowScanBarcodeToOP;
import site.obvoro.common.admin.options.user.BomStaffCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.admin.options.user.OPDefaultMachineHead;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.LotNoInfoManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.qcManage.QCManageServices;
import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.other.UIComboBox;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.manufacture.op.reports.TranBOMDPReport;

/**
 * Registers the form under the TMake module and the make.process.record permission. The Spring
 * prototype scope makes the container create a new instance for each lookup instead of sharing
 * one.
 */
@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {
    /**
     * Plugin hook for the list page. execute() looks up every registered implementation and lets
     * each add buttons to the footer, passing whether the client is a phone. The call only happens
     * when the user may append reports.
     */
    public interface TFrmBOMDayProduce_executeImpl extends PluginsImpl {
        void execute_attachFooter(UIFooter footer, boolean isPhone);
    }

    /**
     * Builds the report list in this order: header and toolbar links, then footer buttons that
     * depend on permission, client type and options, then a search form remembered in a per-user
     * buffer. Next comes one call to TAppODToTB.Search with the merged criteria, then either phone
     * cards or a PC grid, export links tied to that search, and finally any message that an
     * earlier action left in the buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产报工单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce");

        // The same script is loaded again by the edit page's initScript, so the list and edit
        // pages share its client functions.
        jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
        UISheetUrl section = new UISheetUrl(toolbar);
        // One hard-coded user code does not get the progress-query link. The same code also forces
        // a fixed TakeDept filter on the search and adds a transfer-status column to the PC grid
        // further down.
        if (!"18402016".equals(getUserCode())) {
            section.addUrl().setName("报工进度查询")
                    .setSite(TFrmBOMDayProduce.class.getSimpleName() + ".searchOPProcess");
        }
        // 针对 不同客户 显示定制化按钮
        Plugins.attachMenu(this, section, "execute");

        // The grid-customization link is offered only on PC, because the phone list is a card
        // layout that does not go through GridColumnsManager.
        if (!getClient().isPhone()) {
            UrlRecord url = section.addUrl();
            url.setName("表格自定义")
                    .setSite(TFrmBOMDayProduce.class.getSimpleName() + ".setExecuteCustomGrid");
        }

        UIFooter footer = jspPage.getFooter();
        // Permission check for make.process.record. isAppend() gates every button below that
        // creates or scans a report on this page, including the plugin footers.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        if (ps.isAppend()) {
            // appendStep1 resets the append buffer and then sends the user either to department
            // selection or straight to appendHead.
            footer.addButton("增加单据", TFrmBOMDayProduce.class.getSimpleName() + ".appendStep1");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // Phone-only QR scan button. The default process, line department and default
            // take-over department codes, each followed by its name, are baked into the scanQrcode
            // JavaScript call in that order. The first argument is left empty here, while the edit
            // page puts the current report number in that position.
            if (this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                // Both caches serve lookups by code. The department cache is reused for the line
                // department and for the take-over department.
                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                BatchCache<DeptEntity> dl;
                String procCode = BAOPDefaultProcCode.value(this);
                // getOrDefault reads the name of the cached entity with this code, so a missing
                // code still yields a value for the script call instead of failing.
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                dl = EntityQuery.findBatch(this, DeptEntity.class);

                String deptCode = LineDepartment.value(this);
                String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);
                String takeDeptCode = OPDefaultTakeDept.value(this);
                String takeDeptName = dl.getOrDefault(DeptEntity::getName_, takeDeptCode);
                footer.addButton("扫一扫", String.format(
                        "javascript:scanQrcode('','%s','%s','%s','%s','%s','%s')",
                        procCode, procName, deptCode, deptName, takeDeptCode, takeDeptName));
            }

            // Quality-check scanning is offered on phones only when EnableProductSubmitCheck is
            // on. The server side of that flow is scanQrcodeToCheck(), which looks up inspection
            // documents by dispatch number.
            if (this.getClient().isPhone() && EnableProductSubmitCheck.isOn(this)) {
                footer.addButton("质检扫描", "javascript:scanQrcodeToCheck()");
            }
            // Every execute plugin is asked to add its own footer buttons. This sits inside the
            // append-permission block, so users without that right see none of them.
            PluginsFactory.getPluginsList(this, TFrmBOMDayProduce_executeImpl.class)
                    .forEach(item -> item.execute_attachFooter(footer, this.isPhone()));

            // For corporation number 224023, phones also get an inbound-check button.
            if (this.getClient().isPhone() && "224023".equals(this.getCorpNo())) {
                footer.addButton("入库核对", "javascript:checkScan()");
            }

        }

        // For the same corporation on PC, a BarcodeScan input is attached to the footer. This is
        // outside the permission block, so every user of that corporation gets it.
        if ("224023".equals(this.getCorpNo()) && !this.getClient().isPhone()) {
            BarcodeScan bs = new BarcodeScan();
            bs.setOwner(footer);
        }

        // The buffer named after the class holds this user's search criteria between requests,
        // plus the one-shot msg that appendHead, scanQrcode, selectProdayDetail and
        // scanQrcodeToCheck leave for this page. It is closed when the block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmBOMDayProduce.class.getSimpleName())) {

            // Client-side initializers run after the page loads. The same calls appear on the
            // import and edit pages of this form.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // Default criteria apply before any saved or submitted values: today for both date
            // bounds, status filter "-2" and at most 500 rows.
            DataRow dataRow = new DataRow();
            // Both bounds are today, so the first visit lists only today's reports until the user
            // widens the range.
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());

            // Phones hide optional blocks by default and use the _phone template. PC lets the user
            // pick them and uses the _pc template. The chosen display value is applied to the
            // optional blocks below.
            int display;
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action(TFrmBOMDayProduce.class.getSimpleName());

            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            // The text search button also carries the MaxRecord_ limit field, which is how the
            // 500-row default reaches the service.
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString("报工单号", "TBNo_"));

            // The date range is required and must match yyyy-MM-dd. It gets the fixed display
            // value 0 rather than the phone/PC value chosen above.
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true))
                    .display(0);

            search.addBlock(
                    style.getCodeName("报工单位", "DeptCode_", "showDepartmentDialog"));
            search.addBlock(
                    style.getCodeName("转至部门", "TakeDept_", "showDepartmentDialog"))
                    .display(display);

            // When ShowAllCus is on, a creator filter is added and pre-filled with the current
            // user's code and name, along with an updater filter. Without the option, neither
            // filter exists and the search sends no AppUser_.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(
                        style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()));
                // The creator default is written into the form row before readAll, so a submitted
                // or saved value can still replace it.
                search.dataRow().setValue("AppUser_", getUserCode());
                search.dataRow().setValue("AppUser__name", UserList.getName(getUserCode()));

                search.addBlock(
                        style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            // workflowEnabled is asked for the TBType.OP document type. getHeadOutElseThrow makes
            // a failed call abort the page with an exception instead of showing a message. With
            // workflow on, status option "2" is added to the status filter under the label 签核状态.
            SsrBlock statusField = search.addBlock(StatusField.get("Status_"));
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OP.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled)
                statusField.toMap("2", "签核状态");
            // loadConfig applies stored settings first, then readAll overlays request values for
            // the "submit" button. The search below runs on every visit, not only after submit.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The criteria are copied into a separate row. This way the forced TakeDept value for
            // the hard-coded user goes only to the service and never back into the visible form.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            if ("18402016".equals(getUserCode())) {
                headIn.setValue("TakeDept", "100500011004");
            }
            // On failure the message is shown and the page is returned without results or export
            // links.
            ServiceSign svr = ManufactureServices.TAppODToTB.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone branch: one VuiChunk card per record of dataOut. Slot lambdas read dataOut
            // while it is positioned on the card being rendered, so each link uses that row's
            // TBNo_.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBOMDayProduce.modify");
                    // The edit link is rebuilt per card from the current row, giving
                    // TFrmBOMDayProduce.modify with that report's tbNo.
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(chunkStyle.getString2("报工单位", "DeptName"));
                block2.slot2(chunkStyle.getString2("转至部门", "TakeDeptName"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getNumber("总工时", "WorkTime_"));
                block3.slot1(chunkStyle.getNumber("印数", "PrintTimes_"));
                block3.slot2(chunkStyle.getNumber("编制人数", "PlanNum_"));

                VuiBlock3201 block0 = new VuiBlock3201(chunk);
                block0.slot0(chunkStyle.getNumber("作业人数", "WorkNum_"));
                // WorkType_ is an index into this list: 0 shows 初始登记, 1 shows 制程移转 and 2 shows
                // 最终制程, the same order as the PC radio column.
                List<String> workTypeList = new ArrayList<>();
                workTypeList.add("初始登记");
                workTypeList.add("制程移转");
                workTypeList.add("最终制程");
                block0.slot1(chunkStyle.getNumber("类别", "WorkType_").toList(workTypeList));
                block0.slot2(chunkStyle.getString2("仓别", "WHCode_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                block4.slot1(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName"));
                block4.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // The report-number cell links to modify, passing the row's TBNo_ as tbNo.
                TBNoField col1 = new TBNoField(grid, "异动单号", "TBNo_", "Status_");
                col1.createUrl((DataRow dataSet, UrlRecord url) -> {
                    url.setSite(TFrmBOMDayProduce.class.getSimpleName() + ".modify");
                    url.putParam("tbNo", dataSet.getString("TBNo_"));
                });
                new DateField(grid, "单据日期", "TBDate_");
                new StringField(grid, "报工单位", "DeptName", 6);
                new StringField(grid, "转至部门", "TakeDeptName", 6);
                new DoubleField(grid, "编制人数", "PlanNum_", 4);
                new DoubleField(grid, "作业人数", "WorkNum_", 4);
                new DoubleField(grid, "总工时", "WorkTime_", 4);
                new DoubleField(grid, "印数", "PrintTimes_", 3);
                RadioField col8 = new RadioField(grid, "类别", "WorkType_", 4);
                col8.setAlign("center");
                col8.add("初始登记", "制程移转", "最终制程");
                new StringField(grid, "仓别", "WHCode_", 4);
                // The transfer-status column exists only for the hard-coded user code. Process_
                // values 0, 1 and 2 map to the three labels in order.
                if ("18402016".equals(getUserCode())) {
                    RadioField col11 = new RadioField(grid, "转完否", "Process_", 4);
                    col11.add("未转完", "部分转完", "已转完");
                }
                DateTimeField col10 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                UserField col13 = new UserField(grid, "建档人员", "AppUser_", "AppName");
                UserField col14 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核记录", "CheckRecord");

                if (StdCommon.CUSTOMER_HengWang(this)) {
                    AbstractGridLine line = grid.getLine(2);
                    new StringField(line, "", "blank");
                    new StringField(line, "成品", "Products");
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // These three fields are handed to the column manager together with the saved
                // layout under the key "TFrmBOMDayProduce".
                List<AbstractField> items = new ArrayList<>();
                items.add(col10);
                items.add(col13);
                items.add(col14);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument tells the manager whether the search returned any rows.
                gcm.loadFromMongo("TFrmBOMDayProduce", items, grid.dataSet().size() > 0);

                // Sub-lines are shown only when they have content. A line whose field list
                // mentions Remark_ is hidden when the remark is empty; any other sub-line is
                // hidden when CheckRecord is empty.
                grid.setBeforeOutput(line3 -> {
                    if (line3.getFields().toString().contains("Remark_")) {
                        line3.setVisible(!"".equals(line3.dataSet().getString("Remark_")));
                    } else {
                        line3.setVisible(!"".equals(line3.dataSet().getString("CheckRecord")));
                    }
                });

                // 隐藏的列不计入备注行的跨列数
                int i = 2;
                // Starting from 2, each hidden column in the loaded layout adds one. For example,
                // 16 master fields with 3 hidden columns give i = 5, so the remark cell spans 16 -
                // 5 = 11 columns.
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible()) {
                        i += 1;
                    }
                }

                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                // The signing-record line spans the full master field count, hidden columns
                // included.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            //excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // Each export link carries the search call's id and export key, so the export method
            // can refer back to the search that filled this page. The three links differ only in
            // the method they open.
            UrlRecord url = section3.addUrl();
            url.setName("导出所有的报工单明细").setSite(TFrmBOMDayProduce.class.getSimpleName() + ".exportDetail");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());


            UrlRecord url3 = section3.addUrl();
            url3.setName("导出所有的报工单明细(新)").setSite(TFrmBOMDayProduce.class.getSimpleName() + ".exportDetailNew");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());

            UrlRecord url2 = section3.addUrl();
            url2.setName("导出所有的报工单清单").setSite(TFrmBOMDayProduce.class.getSimpleName() + ".exportList");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // A msg left by another action is shown once and then blanked, so it does not reappear
            // on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Queues the detail export through ExportExcelQueue, naming TAppODToTB.download as the
     * download service. exportDetailNew and exportList queue the same way, without a download
     * service and with their own export names.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(ManufactureServices.TAppODToTB.download)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportDetail");
    }

    public IPage exportDetailNew() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportDetailNew");
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(TFrmBOMDayProduce.class.getSimpleName(), "TFrmBOMDayProduce.exportExcel");
    }

    /**
     * Plugin hooks for the edit page: footer buttons after the built-in ones for draft and
     * effective reports, extra toolbar links, head fields placed after the total-hours field, and
     * extra grid columns that are returned so they can be laid out with the built-in ones.
     */
    public interface TFrmBOMDayProduce_modifyImpl extends PluginsImpl {
        // 自定义的页脚处理
        void modify_attachFooter(CustomModifyDocument page, UIFooter footer, DataRow head);

        // 地址栏附加的链接
        void modify_attachUrl(IHandle handle, UISheetUrl urlBar, DataSet dsOP);

        // 数据头追加显示字段
        void modify_attachHead(UIFormHorizontal h, StringField it);

        // 日生产明细表追加显示的列
        Collection<? extends AbstractField> modify_attachGrid(IForm form, DataGrid gridDetail);
    }

    /**
     * Edit page for one report. A CustomModifyDocument subclass supplies the head fields, body
     * grid, scripts, footer, toolbar links, totals, print links and buffer updates. The service
     * names set at the end tell it which TAppODToTB services download, save and change status, and
     * build.execute() runs the whole page.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 网页头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.setPageTitle("修改生产报工单");

        //判断该功能是否有新增权限
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        //判断ticket内是否有存储，如果有则复制
        if ("1".equals(super.getRequest().getParameter("ticket"))) {
            // With ticket=1, a copied document kept by TicketFactory is pasted into the report
            // named by tbNo through TAppODToTB.copyTicket. A failure only becomes the page
            // message, so the page still opens.
            try {
                TicketFactory.copyTicket(this, getCorpNo(), "TAppODToTB.copyTicket", TBType.OP.name(),
                        super.getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        //设置参数
        boolean showNum1 = EnablePackageNumInput.isOn(this); //配置开关：启用并件数填报，显示包数信息
        // These flags are read once and captured by the hook methods below. showNum1 unlocks the
        // piece-count column; allowScan locks the quantities that come from barcode scanning and
        // hides delete and add actions.
        boolean allowScan = AllowScanBarcodeToOP.isOn(this); //配置开关：允许扫码填报

        //获得报表配置数据
        ReportOptions report = new ReportOptions(this);
        // showInUP is compared with TUserUPControl.upReadWrite when deciding whether some
        // corporations may edit the processing price.
        TUserUPControl showInUP = report.getShowInUP(); //获得配置开关：显示加工单价字段

        // One plugin list is shared by the head, grid, footer and link hooks.
        List<TFrmBOMDayProduce_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmBOMDayProduce_modifyImpl.class);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initHeadFields(UIFormHorizontal form) {
                new StringField(form, "异动单号", "TBNo_").setReadonly(true);
                new DateField(form, "单号日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                CodeNameField fdDeptCode = new CodeNameField(form, "报工单位", "DeptCode_");
                fdDeptCode.setNameField("DeptName_");
                fdDeptCode.setPlaceholder("请点击获取报工单位");
                fdDeptCode.setDialog("showDepartmentDialog");
                CodeNameField fdTakeDept = new CodeNameField(form, "转至部门", "TakeDept_");
                fdTakeDept.setNameField("TakeDeptName_");
                fdTakeDept.setPlaceholder("请点击获取转至部门");
                fdTakeDept.setDialog("showDepartmentDialog");
                new StringField(form, "单据状态", "Status_").setHidden(true);
                // WorkType_ is shown with the keys "0", "1" and "2". The head value is compared
                // with 2 just below and again in the footer and link hooks.
                OptionField fdIndex = new OptionField(form, "类别", "WorkType_");
                fdIndex.put("0", "初始登记");
                fdIndex.put("1", "制程移转");
                fdIndex.put("2", "最终制程");
                //最终制程显示仓别
                if (dataOut().head().getInt("WorkType_") == 2) {
                    // Only a report of work type 2 shows its warehouse, and even then read-only.
                    // The dialog hook is set, but the field cannot be typed into.
                    AbstractField fdWHCode = new StringField(form, "仓别", "WHCode_");
                    fdWHCode.setPlaceholder("请点击获取仓别");
                    fdWHCode.setDialog("showWHCodeDialog");
                    fdWHCode.setReadonly(true);
                }
                StringField fdWorkTime = new StringField(form, "总工时", "WorkTime_");
                // Plugins receive the total-hours field so they can place their fields next to it,
                // before the remaining head fields are added.
                pluginsList.forEach(item -> item.modify_attachHead(form, fdWorkTime));
                new StringField(form, "管理编号", "ManageNo_");
                new StringField(form, "备注", "Remark_");
                // Fields added to form.getExpender() from here on belong under the 其他内容 expander
                // rather than the main head area.
                new ExpendField(form, "其他内容", "other");
                new StringField(form.getExpender(), "物流公司", "Logistics_").setDialog("showLogisticsDialog");
                new StringField(form.getExpender(), "快递单号", "FastMail_");
                new StringField(form.getExpender(), "货运方式", "FreightWay_");
                new DoubleField(form.getExpender(), "作业人数", "WorkNum_");
                new DoubleField(form.getExpender(), "编制人数", "PlanNum_");
                new UserField(form.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(form.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            // Lays out the detail grid. status is the report status, and most editable columns
            // turn read-only when it is not 0. Phones get explicit input markup and a line-by-line
            // layout; PC gets the saved column layout. Plugin columns join either way. The delete
            // column is added only for draft reports when scanning is off.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField fdSeq = (StringField) new StringField(grid, "序", "It_", 2).setAlign("center").setShortName("");
                new StringField(grid, "corpNo", "CorpNo_");
                AbstractField fdPartCode = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField fdPartCode3 = new StringField(grid, "商品编号", "PartCode_", 6);
                // English-name text is EnDesc_ alone, or EnDesc_ and EnSpec_ joined by a
                // full-width comma when a spec exists. Both pass through escapeHtml.
                StringField fdEnName = (StringField) new StringField(grid, "英文名称", "EnDescSpec", 8).createText((record, html) ->
                {
                    if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                        html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                    } else {
                        html.print(escapeHtml(record.getString("EnDesc_")));
                    }
                });
                AbstractField fdPartCode2 = new StringField(grid, "单位", "Unit_", 3);
                new DoubleField(grid, "包装量", "Rate1_", 0);
                AbstractField fdOrderNo = new StringField(grid, "订单号", "OrdNo_", 6);
                AbstractField fdOrderSeq = new StringField(grid, "订序", "OrdIt_", 3);
                AbstractField fdPartCode4 = new StringField(grid, "管理编号", "ManageNo", 6);
                StringField fdProcessCode = new StringField(grid, "制程代码", "ProcCode_", 0);

                fdProcessCode.setReadonly(status != 0);
                StringField fdProcessName = new StringField(grid, "制程", "ProcName_", 4);
                // Clicking the process name calls selectProcess with the code field's name, so the
                // script can set both the name and the code for that row.
                fdProcessName.setOnclick(String.format("selectProcess(this,'%s')", fdProcessCode.getField()));
                fdProcessName.setReadonly(status != 0);
                AbstractField fdMakeNum = new DoubleField(grid, "生产", "MakeNum", 3).setShortName("生产数量");
                AbstractField fdProduceNum = new DoubleField(grid, "已投", "FinishNum", 3).setShortName("已投数量");
                // The rework quantity column exists only for corporation 224005. Editing it runs
                // onGridEdit(), like the other quantity inputs.
                if ("224005".equals(getCorpNo())) {
                    DoubleField fdReturnNum = new DoubleField(grid, "返工数量", "ReworkNum_", 3);
                    fdReturnNum.getEditor().setOnUpdate("onGridEdit()");
                    fdReturnNum.setReadonly(status != 0).setShortName("返工数量");
                }

                //件数
                DoubleField fdProcessFN1 = new DoubleField(grid, "件数", "Num1_", 3);
                fdProcessFN1.getEditor().setOnUpdate("onGridEdit()");
                // The piece count is editable only for a draft, with scanning off and
                // EnablePackageNumInput on. If any of the three conditions fails, it is locked.
                fdProcessFN1.setReadonly(status != 0 || allowScan || !showNum1);
                // These optional columns stay null unless CorpConfig.enableOPFields is on. The PC
                // branch adds them to its layout list only under the same check.
                DoubleField fdProcessFN = null;
                DoubleField fdWeightKg = null;
                DoubleField fdDia = null;
                StringField fdWIRENo = null;
                StringField fdTechnician = null;
                StringField fdTechnicianName = null;
                DoubleField fdDefectQty = null;
                if (CorpConfig.enableOPFields(this)) {
                    //公斤
                    fdProcessFN = new DoubleField(grid, "公斤", "Kilograms_", 4);
                    fdProcessFN.getEditor().setOnUpdate("onGridEdit()");
                    // Kilograms and the following OP-field inputs follow the usual rule: editable
                    // only while the report is a draft.
                    fdProcessFN.setReadonly(status != 0);
                    //小目
                    fdWeightKg = new DoubleField(grid, "小目", "Num2_", 4);
                    fdWeightKg.getEditor().setOnUpdate("onGridEdit()");
                    fdWeightKg.setReadonly(status != 0);
                    //线径
                    fdDia = new DoubleField(grid, "线径", "Volume_");
                    //线材
                    fdWIRENo = new StringField(grid, "线材", "MachineNo_", 4);
                    fdWIRENo.setReadonly(status != 0);
                    //技术员代码
                    fdTechnician = new StringField(grid, "技术员代码", "Technician_", 0);
                    fdTechnician.setReadonly(status != 0);
                    //技术员
                    fdTechnicianName = new StringField(grid, "技术员", "TechnicianName_", 5);
                    // Clicking the technician name opens selectDepartment with mode 'Technician'
                    // and the code field's name, mirroring the operator columns below.
                    fdTechnicianName.setOnclick(String.format("selectDepartment(this,'%s','Technician')", fdTechnician.getField()));
                    fdTechnicianName.setReadonly(status != 0);
                    //不良数量
                    fdDefectQty = new DoubleField(grid, "不良数", "DefectiveNum_", 4);
                    fdDefectQty.setReadonly(status != 0);
                }
                //作业员代码
                StringField fdWatchStaff = new StringField(grid, "作业员代码", "WatchStaff_", 0);
                fdWatchStaff.setReadonly(status != 0);
                //作业员
                StringField fdWatchStaffName = new StringField(grid, "作业员", "WatchStaffName_", 5);
                // Clicking the operator name passes the operator code field's name and mode
                // 'WatchStaff' to selectDepartment, so both cells of the row are filled.
                fdWatchStaffName.setOnclick(String.format("selectDepartment(this,'%s','WatchStaff')", fdWatchStaff.getField()));
                fdWatchStaffName.setReadonly(status != 0);
                //员工代码
                StringField fdStaffCodes = null;
                //辅助人员
                StringField fdStaffCodesName = null;
                //机台长代码
                StringField fdMachineHead = null;
                //机台长
                StringField fdMachineHeadName = null;
                // Assistant staff and machine-head columns exist only for corporation 224023. For
                // every other corporation the four variables stay null.
                if ("224023".equals(getCorpNo())) {
                    fdStaffCodes = new StringField(grid, "员工代码", "StaffCodes_", 0);
                    fdStaffCodesName = new StringField(grid, "辅助人员", "StaffCodesName_", 8);
                    // The assistant code is read-only outside drafts. Its visible partner opens
                    // selectStaffCode with the code field's name and the target 'StaffCodes_'.
                    fdStaffCodes.setReadonly(status != 0);
                    fdStaffCodesName.setOnclick(String.format("selectStaffCode(this,'%s','StaffCodes_')", fdStaffCodes.getField()));
                    fdStaffCodesName.setReadonly(status != 0);
                    fdMachineHead = new StringField(grid, "机台长代码", "MachineHead_", 0);
                    fdMachineHead.setReadonly(status != 0);
                    fdMachineHeadName = new StringField(grid, "机台长", "MachineHeadName_", 8);
                    fdMachineHeadName.setReadonly(status != 0);
                    fdMachineHeadName.setOnclick("selectStaff(this,'MachineHead_')");
                }
                //默认储位
                StringField fdDefaultCW = new StringField(grid, "默认储位", "DefaultCW_", 4);
                fdDefaultCW.setReadonly(status != 0);
                DoubleField fdOutQty = new DoubleField(grid, "转出", "OutNum_", 4);
                fdOutQty.getEditor().setOnUpdate("onGridEdit()");
                // Transfer-out quantity is locked when scanning is on, because appendToOP then
                // maintains OutNum_ from scanned barcodes.
                fdOutQty.setReadonly(status != 0 || allowScan).setShortName("转出数量");
                //欠交数量
                if ("224005".equals(getCorpNo())) {
                    // The shortfall column for corporation 224005 is always read-only.
                    DoubleField fdNoPay = new DoubleField(grid, "欠交数量", "NoPay_", 4);
                    fdNoPay.setReadonly(true).setShortName("欠交数量");
                }
                DoubleField fdSrcapNum = new DoubleField(grid, "报废", "SrcapNum_", 3);
                fdSrcapNum.getEditor().setOnUpdate("onGridEdit()");
                fdSrcapNum.setReadonly(status != 0).setShortName("报废数量");

                //投产数量
                DoubleField fdNum = new DoubleField(grid, "投产", "Num_", 3);
                fdNum.getEditor().setOnUpdate("onGridEdit()");
                // The input quantity is read-only in every status. saveData takes whatever Num_
                // the client script sends with each row.
                fdNum.setReadonly(true).setShortName("投产数量");

                // EnableABQualityManage holds a comma-separated list of quality labels. An empty
                // value switches quality management off, which hides the inspection-return and
                // quality columns.
                String qualitiesStr = Application.getBean(EnableABQualityManage.class).getValue(this);
                boolean isQualityManage = !"".equals(qualitiesStr);
                if (isQualityManage) {
                    //验退数量
                    DoubleField fdReturnNum = new DoubleField(grid, "验退数量", "QCRetNum_", 4);
                    fdReturnNum.setReadonly(status != 0);
                }

                //在制库存
                AbstractField fdDeptNumber = new DoubleField(grid, "在制", "DeptNum_", 3).setShortName("在制库存");
                //单价
                DoubleField fdPrice = new DoubleField(grid, "单价", "OriUP_", 4);
                fdPrice.getEditor().setOnUpdate("onGridEdit()");
                // For corporation numbers in the CustomerList set checked here, the price is also
                // locked unless the report options grant upReadWrite. Other corporations lock it
                // only outside draft status.
                if (CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
                    fdPrice.setReadonly((status != 0) || showInUP != TUserUPControl.upReadWrite).setShortName("加工单价");
                } else {
                    fdPrice.setReadonly(status != 0).setShortName("加工单价");
                }
                //单价固定不准修改
                if ("131033".equals(getCorpNo())) {
                    fdPrice.setReadonly(true);
                }
                //金额
                DoubleField fdAmount = new DoubleField(grid, "金额", "Amount_", 3);

                // The ToBA_ radio shows 0 as 未领 and 1 as 已领, and is labelled 领料状态 when shortened.
                RadioField fdBA = new RadioField(grid, "状态", "ToBA_", 3);
                fdBA.add("未领", "已领").setShortName("领料状态");
                // The overdue-days column is for corporation 214011. importFromWP fills OverDays_
                // when lines come from dispatch sheets.
                if ("214011".equals(getCorpNo())) {
                    DoubleField fdOverDays = new DoubleField(grid, "逾期天数", "OverDays_", 4);
                    fdOverDays.setReadonly(status != 0);
                }
                // 品质状况
                if (isQualityManage) {
                    StringField fdStatus = new StringField(grid, "品质状况", "Quality_", 4);
                    // Clicking the quality cell calls selectQualities with the whole configured
                    // label list.
                    fdStatus.setOnclick(String.format("selectQualities('%s', this)", qualitiesStr));
                    fdStatus.setReadonly(status != 0);
                    // An empty Quality_ is displayed as the first label of the configured list, so
                    // a fresh line reads as that default grade. For example, a setting of "A,B,C"
                    // shows A until the user picks another.
                    fdStatus.createText((record, html) ->
                    {
                        String str = record.getString("Quality_");
                        if ("".equals(str)) {
                            String[] arr = qualitiesStr.split(",");
                            html.print(escapeHtml(arr[0]));
                        } else {
                            html.print(escapeHtml(str));
                        }
                    });
                }
                // 添加插件，让动态数据可以扩充显示字段
                List<AbstractField> list = new ArrayList<>();
                // Each plugin returns extra columns already attached to the grid. They are
                // collected here so the layout code below can place them.
                pluginsList.forEach(plugins -> list.addAll(plugins.modify_attachGrid(this.jspPage.getForm(), grid)));
                // The delete column appears only for draft reports without scanning, matching the
                // locked quantity columns.
                if (status == 0 && allowScan == false) {
                    grid.addComponent(fdDelete);
                }
                OperaField fdOpera2 = new OperaField(grid);
                fdOpera2.setField("opera2").setValue("备注").setName("备注").setShortName("");
                fdOpera2.createUrl((record, url) ->
                {
                    // The remark button toggles this row's sub-line, whose id is 'tr' + recNo +
                    // '_1'; for example, 'tr3_1' for the third row.
                    int nextLine = record.dataSet().recNo();
                    // The link is a javascript: call, so no request is made; only the sub-line's
                    // visibility changes.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", nextLine));
                });
                //复制项次按钮
                OperaField opera3 = null;
                // The copy column exists when CorpConfig.showOPCopyOpera is on, but only draft
                // rows get a link to copyItem with the row's TBNo_ and It_. In other statuses the
                // URL gets no site.
                if (CorpConfig.showOPCopyOpera(this)) {
                    opera3 = new OperaField(grid);
                    opera3.setValue("复制").setShortName("");
                    opera3.createUrl((record, url) ->
                    {
                        if (status == 0) {
                            url.setSite("TFrmBOMDayProduce.copyItem");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                    });
                }

                // 增加备注字段 cells
                new StringField(grid.getLine(1), "", "blank");
                StringField fdRemark = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                fdRemark.setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);


                // Phone branch: editable cells are rendered as raw inputs whose role attribute
                // names the field, and read-only figures as spans with the same role. The phone
                // script can therefore find and update values by field name. Every displayed value
                // passes through escapeHtml first.
                if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                    fdOutQty.createText((record, html) ->
                    {
                        // The transfer-out input also carries a data-out_num_ attribute holding
                        // It_, Rate1_, OriUP_, Remark_ and SrcapNum_ as JSON for the phone script.
                        // With scanning on, the same markup is made read-only.
                        String textBox = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s'  style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        if (allowScan == true)
                            textBox = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' readonly='readonly' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";

                        Map<String, String> data = new HashMap<>();
                        data.put("It_", record.getString("It_"));
                        data.put("Rate1_", record.getString("Rate1_"));
                        data.put("OriUP_", record.getString("OriUP_"));
                        // The remark and scrap count travel in the JSON too, so the script has
                        // what it needs for a row even when those cells are on other lines.
                        data.put("Remark_", record.getString("Remark_"));
                        data.put("SrcapNum_", record.getString("SrcapNum_"));
                        html.println(textBox, escapeHtml(record.getString(fdOutQty.getField())), new Gson().toJson(data));
                    });
                    fdProcessFN1.createText((record, html) ->
                    {
                        html.println("<span role='%s'>%s</span>", fdProcessFN1.getField(), escapeHtml(record.getString(fdProcessFN1.getField())));
                    });
                    fdAmount.createText((record, html) ->
                    {
                        html.println("<span role='%s'>%s</span>", fdAmount.getField(), escapeHtml(record.getString(fdAmount.getField())));
                    });
                    fdNum.createText((record, html) ->
                    {
                        html.println("<span role='%s'>%s</span>", fdNum.getField(), escapeHtml(record.getString(fdNum.getField())));
                    });
                    fdSrcapNum.createText((record, html) ->
                    {
                        String textBox = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(textBox, fdSrcapNum.getField(), escapeHtml(record.getString(fdSrcapNum.getField())));
                    });
                    fdWatchStaffName.createText((record, html) ->
                    {
                        // A visible name input plus a hidden code input, with ids prefixed by the
                        // row number. For example, row 3 gives '3WatchStaffName_' and
                        // '3WatchStaff_', so selectDepartment_phone can fill both for the right
                        // row.
                        String textBox = "<input type='text' id='%s' role='%s' value='%s' style='width: 7em' onclick=\"selectDepartment_phone(this,'%s','%s')\"/>";
                        html.println(textBox, record.dataSet().recNo() + fdWatchStaffName.getField(), fdWatchStaffName.getField(), escapeHtml(record.getString(fdWatchStaffName.getField())), fdWatchStaff.getField(), fdWatchStaff.getField());
                        textBox = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                        html.println(textBox, record.dataSet().recNo() + fdWatchStaff.getField(), fdWatchStaff.getField(), escapeHtml(record.getString(fdWatchStaff.getField())));
                    });
                    //制程
                    fdProcessName.createText((record, html) ->
                    {
                        //制程
                        String textBox = "<input type='text' id='%s' role='%s' value='%s' style='width: 7em' onclick=\"selectProcess_phone(this,'%s')\"/>";
                        // The process name and hidden code inputs use the same recNo-prefixed ids,
                        // and selectProcess_phone receives the code field's name.
                        html.println(textBox, record.dataSet().recNo() + fdProcessName.getField(), fdProcessName.getField(), escapeHtml(record.getString(fdProcessName.getField())), fdProcessCode.getField());
                        //制程代码
                        textBox = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                        html.println(textBox, record.dataSet().recNo() + fdProcessCode.getField(), fdProcessCode.getField(), escapeHtml(record.getString(fdProcessCode.getField())));
                    });

                    // Corporation 224023 gets custom inputs for assistants and machine head, but
                    // only in drafts. In other statuses these columns keep their default text.
                    if ("224023".equals(getCorpNo())) {
                        //员工代码+辅助人员
                        final String role1 = fdStaffCodesName.getField();
                        final String role2 = fdStaffCodes.getField();
                        if (status == 0) {
                            fdStaffCodesName.createText((record, html) ->
                            {
                                String textBox = "<input type='text' id='%s' role='%s' value='%s' style='width: 19em'\n" +
                                        "onclick=\"selectStaffCode_phone(this,'%s','%s')\"/>\n";
                                html.println(textBox, record.dataSet().recNo() + role1, role1, escapeHtml(record.getString(role1)), role2, role2);
                                textBox = "<input type='text' id='%s' role='%s' value='%s' style='display: none;'/>";
                                html.println(textBox, record.dataSet().recNo() + role2, role2, escapeHtml(record.getString(role2)));
                            });
                            // textBox1 takes id, role, value, width in em, a function name and
                            // three arguments. For the machine head it becomes
                            // selectStaffCode_phone(this, code field, code field, "1") at 5em,
                            // placed after a hidden code input built from textBox2.
                            final String textBox1 = "<input id='%s' type='text' role='%s' value='%s' style='width: %sem' onclick='%s(this,\"%s\",\"%s\",\"%s\")' oninput='onGridEdit_phone(this)'/>\n";
                            final String textBox2 = "<input id='%s' type='text' role='%s' value='%s' style='display: none;' onclick='this.select()' oninput='onGridEdit_phone(this)'/>\n";
                            final String role3 = fdMachineHead.getField();
                            final String role4 = fdMachineHeadName.getField();
                            fdMachineHeadName.createText((record, html) ->
                            {
                                // The hidden code input comes first, with id recNo +
                                // 'MachineHead_', so the picker can write the chosen code into it.
                                html.print(textBox2, record.dataSet().recNo() + role3, role3, escapeHtml(record.getString(role3)));
                                html.print(textBox1, record.dataSet().recNo() + role4, role4, escapeHtml(record.getString(role4)), 5, "selectStaffCode_phone", role3, role3, "1");
                            });
                        }
                    }

                    fdDefaultCW.createText((record, html) ->
                    {
                        String textBox = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        html.println(textBox, fdDefaultCW.getField(), escapeHtml(record.getString(fdDefaultCW.getField())));
                    });
                    // The first phone line holds the sequence number and part, plus, for editable
                    // drafts, the delete and copy cells. opera3 is null when the copy column is
                    // off.
                    if (status == 0 && allowScan == false)
                        grid.addLine().addItem(fdSeq, fdPartCode, fdDelete, opera3);
                    else
                        grid.addLine().addItem(fdSeq, fdPartCode);
                    // The following lines pair columns side by side as small tables: process and
                    // unit, produce and put-in quantities, pieces and input, out and scrap, price
                    // and amount, stock and picking state.
                    grid.addLine().addItem(fdProcessName, fdPartCode2).setTable(true);
                    grid.addLine().addItem(fdMakeNum, fdProduceNum).setTable(true);
                    grid.addLine().addItem(fdProcessFN1, fdNum).setTable(true);

                    grid.addLine().addItem(fdOutQty, fdSrcapNum).setTable(true);


                    grid.addLine().addItem(fdPrice, fdAmount).setTable(true);
                    grid.addLine().addItem(fdDeptNumber, fdBA).setTable(true);
                    // Corporation 224023 places the management number, assistants and machine head
                    // on separate lines. Other corporations pair the management number with the
                    // operator.
                    if ("224023".equals(getCorpNo())) {
                        grid.addLine().addItem(fdPartCode4).setTable(true);
                        grid.addLine().addItem(fdStaffCodesName).setTable(true); //员工代码+辅助人员放在一行
                        grid.addLine().addItem(fdMachineHeadName).setTable(true); //机台长代码+机台长放在一行
                    } else {
                        grid.addLine().addItem(fdPartCode4, fdWatchStaffName).setTable(true);
                    }
                    // Plugin columns are laid out two per line, and an odd last column gets its
                    // own line. For example, 3 columns give (0,1) and then 2 alone.
                    for (int i = 0; i < list.size(); i = i + 2) {
                        if (i == (list.size() - 1)) {
                            grid.addLine().addItem(list.get(i));
                        } else {
                            grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }
                    }
                    grid.addLine().addItem(fdEnName);
                    grid.addLine().addItem(fdDefaultCW);
                } else {
                    // PC branch: these columns are handed to GridColumnsManager for the
                    // "TFrmBOMDayProduce.modify" layout, so the user's saved column settings
                    // decide what shows.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(fdPartCode3);
                    items.add(fdOrderNo);
                    items.add(fdOrderSeq);
                    items.add(fdWatchStaff);
                    items.add(fdWatchStaffName);
                    items.add(fdStaffCodes); //员工代码
                    items.add(fdStaffCodesName); //辅助人员
                    items.add(fdPartCode4);
                    items.add(fdEnName);
                    items.addAll(list);
                    // Machine-head columns are listed only for 224023, and the OP-field columns
                    // only when enableOPFields is on — the same conditions under which they were
                    // created.
                    if ("224023".equals(getCorpNo())) {
                        //机台长代码+机台长
                        items.add(fdMachineHead);
                        items.add(fdMachineHeadName);
                    }
                    if (CorpConfig.enableOPFields(this)) {
                        items.add(fdProcessFN); //公斤
                        items.add(fdWeightKg);  //小目
                        items.add(fdDia);       //线径
                        items.add(fdWIRENo);    //线材
                        items.add(fdTechnician); //技术员代码
                        items.add(fdTechnicianName); //技术员
                        items.add(fdDefectQty);
                    }
                    items.add(fdDefaultCW);

                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(dsLines -> dsLines.setVisible(!"".equals(dsLines.dataSet().getString("Remark_"))));

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // status == 0 is passed as the manager's flag, so drafts and other statuses
                    // are loaded differently.
                    gcm.loadFromMongo("TFrmBOMDayProduce.modify", items, (status == 0));
                }
                // The hook returns null as its OperaField result; the delete column has already
                // been placed above when it is allowed.
                return null;
            }

            @Override
            public void initScript(UIFormHorizontal form) {
                // The status read from the head record drives page_main in the script. The inline
                // code also publishes SupplyQuotationGrade and starts auto-save with the
                // TranAutoSave interval.
                int status = form.current().getInt("Status_");
                this.jspPage.addScriptFile("js/pur/TFrmBOMDayProdu_modify.js");
                this.jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
                this.jspPage.addScriptCode(html ->
                {
                    boolean supply = SupplyQuotationGrade.isOn(this);
                    html.println("Application.SupplyQuotationGrade=%s;", supply);
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trCheck();");
                    html.println("trPosition();");
                    // initTran receives the auto-save interval configured for this user through
                    // TranAutoSave.getSecond.
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
                //签核弹框
                this.jspPage.appendContent(html ->
                {
                    // Hidden signing dialog. Its button posts the remark to examine() through
                    // submitCheck.
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"TFrmBOMDayProduce.examine\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                // 领料弹框
                this.jspPage.appendContent(html ->
                {
                    // Hidden picking dialog. A department and a process are picked through dialogs
                    // into the hidden newDeptCode and procCode inputs before submitBA runs.
                    html.println("<div id='appendBA' style='display: none;'>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                    html.println("领料部门：<input type='text' id='newDeptCode_name'");
                    html.println("placeholder='点击选择领料部门' readonly='readonly'/>");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptCode_name')\">");
                    html.println("<img src='%s'></a>", ImageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div>");
                    html.println("<input type='hidden' id='procCode' name='procCode'/>");
                    html.println("领料制程：<input type='text' id='newProcName' name='newProcName'");
                    html.println("readonly='readonly' placeholder='点击选择领料制程' />");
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
            }

            // Footer of the edit page. flowIt and tbNo come from the request for the workflow
            // buttons shown while the report is in status 2.
            @Override
            public void initBottom(UIFooter footer, int status) {

                //流程档ID
                String flowIt = getRequest().getParameter("flowIt");
                //单号
                String tbNo = getRequest().getParameter("tbNo");
                if (status == 2) {
                    // Workflow buttons are built for this flow line and point their decision at
                    // examine().
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer,
                            null, "TFrmBOMDayProduce.examine");
                }
                int workType = dataOut().head().getInt("WorkType_");
                // The add button appears only for a draft, with append permission, not for the
                // hard-coded user code, and not when scanning is on for a work-type-2 report,
                // where lines come from scanBarcode instead.
                if (status == 0 && ps.isAppend() && !"18402016".equals(getUserCode()) && !(allowScan && workType == 2)) {
                    footer.addButton("增加", "TFrmBOMDayProduce.searchODToOP");
                    // Phone users with QR scanning on also get a scan button that targets this
                    // report.
                    if (TFrmBOMDayProduce.this.getClient().isPhone()) {
                        if (EnableScanWPQRCode.isOn(this)) {
                            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                            String procCode = BAOPDefaultProcCode.value(this);
                            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                            // The scan call carries this report's number and the default process,
                            // and leaves the department arguments empty because the report already
                            // has its department.
                            footer.addButton("扫一扫",
                                    String.format("javascript:scanQrcode('%s','%s','%s','','','','')",
                                            dataOut().head().getString("TBNo_"), procCode, procName));
                        }
                    }
                }
                // Plugin and customer footers are added only for status 0 or 1.
                if (status == 1 || status == 0) {
                    Plugins.attachFooter(getForm(), footer, "modify");
                    DataRow dataRow = new DataRow();
                    // Plugins get a row holding only tbNo and status, not the whole head.
                    dataRow.setValue("tbNo", dataOut().head().getString("TBNo_"));
                    dataRow.setValue("status", status);
                    pluginsList.forEach(plugins -> plugins.modify_attachFooter(this, footer, dataRow));
                }

                //快印按钮只在手机端显示
                if (TFrmBOMDayProduce.this.isPhone() && "224023".equals(getCorpNo())) {
                    // Quick print on phones for 224023 goes through sendPrint like the toolbar
                    // print link, with the same export class and TRptTranOP.
                    UrlRecord urlrecord = new UrlRecord();
                    urlrecord.setName("快印"); // 手机端导出数据快速打印
                    urlrecord.setSite("TFrmBOMDayProduce.sendPrint");
                    urlrecord.putParam("service", getServiceDownload());
                    urlrecord.putParam("key", getServiceDownloadExportKey());
                    // tbNo and status are passed so sendPrint can apply its draft-print rules and
                    // return to this report afterwards.
                    urlrecord.putParam("tbNo", dataOut().head().getString("TBNo_"));
                    urlrecord.putParam("status", String.valueOf(status));
                    urlrecord.putParam("class", "TExportTranOP");
                    urlrecord.putParam("printClassName", "TRptTranOP");
                    footer.addButton("快印", urlrecord.getUrl());
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                // Help lines. The abbreviation legend is shown on PC only, where the short column
                // captions appear.
                UISheetHelp pnlHelp = new UISheetHelp(toolbar);
                pnlHelp.addLine("修改生产报工单");
                if (!jspPage.getForm().getClient().isPhone()) {
                    pnlHelp.addLine("栏位简写说明：");
                    pnlHelp.addLine("生产数量->生产 | 已报数量->已报");
                    pnlHelp.addLine("投产数量->投产 | 转出数量->转出");
                    pnlHelp.addLine("报废数量->报废 | 在制库存->在制");
                    pnlHelp.addLine("领料状态->状态 | 加工单价->单价");
                }
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Totals are summed over every row of the body. For example, rows with Amount_
                // 10.5 and 4.5 give 15.0. The element ids let the page script refresh the totals
                // after edits.
                double amount = 0;
                double num = 0;
                double outNum = 0;
                double srcapNum = 0;
                // first() resets the cursor, so the fetch loop starts from the first row
                // regardless of where earlier code left it.
                dataOut.first();
                while (dataOut.fetch()) {
                    amount = amount + dataOut.getDouble("Amount_");
                    num = num + dataOut.getDouble("Num_");
                    outNum = outNum + dataOut.getDouble("OutNum_");
                    srcapNum = srcapNum + dataOut.getDouble("SrcapNum_");
                }

                UIComponent div = new UIComponent(section);
                // totalAmount and totalNum are the ids the page script uses to update these
                // figures in place.
                new StrongItem(div).setName("本单金额").setValue(amount).setId("totalAmount");
                new StrongItem(div).setName("，投产数量").setValue(num).setId("totalNum");

                div = new UIComponent(section);
                new StrongItem(div).setName("转出数量").setValue(outNum).setId("totalOutNum");
                new StrongItem(div).setName("，报废数量").setValue(srcapNum).setId("totalSrcapNum");

            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Toolbar links by status: the signing record for status 2; price update, import,
                // scan, scrap and inspection links for drafts; box maintenance for work type 2
                // when the FrmPartLotNo menu is ordered; copy/paste tickets; createOP for
                // effective reports for one user; and grid customization always.
                DataRow head = dataOut.head();
                int status = head.getInt("Status_");
                int workType = head.getInt("WorkType_");
                String tbNo = head.getString("TBNo_");

                UISheetUrl pnlUrl = new UISheetUrl(toolbar);
                //查看签核记录
                if (status == 2) {
                    // The signing record opens through showFlowRecord in the page script with this
                    // report number.
                    pnlUrl.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
                if (status == 0) {
                    // updateOriUP re-prices every line of the report in the edit buffer and saves
                    // it.
                    pnlUrl.addUrl().setName("更新加工单价").setSite("TFrmBOMDayProduce.updateOriUP");
                    pnlUrl.addUrl().setName("导入上部门报工明细").setSite("TFrmBOMDayProduce.importFromDept");
                    // 扫描条码按钮
                    if (workType == 2 && allowScan) {
                        pnlUrl.addUrl().setName("条码扫描").setSite("TFrmBOMDayProduce.scanBarcode");
                    }
                    pnlUrl.addUrl().setName("报废录入").setSite("TFrmBOMDayProduce.importSrcap");
                    // 送检功能
                    pnlUrl.addUrl().setSite("TFrmBOMDayProduce.submission").setName("送检").putParam("tbNo", tbNo);
                    Plugins.attachMenu(getForm(), pnlUrl, "modify");
                }

                // Box-data maintenance needs the FrmPartLotNo menu and a work-type-2 report.
                // prodayDetail reads the tbNo and status passed here through the edit-page buffer.
                if (CusMenus.isOrderMenu(this, "FrmPartLotNo"))
                {
                    if (workType == 2) {
                        pnlUrl.addUrl().setName("分箱数据维护").setSite("TFrmBOMDayProduce.prodayDetail").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
                    }
                }

                pluginsList.forEach(plugins -> plugins.modify_attachUrl(this, pnlUrl, dataOut));

                if (!"18402016".equals(getUserCode())) {
                    // A ticket for this report is compared with the one in memory. Copy is offered
                    // only when they differ, and paste only for drafts when a memory ticket
                    // exists.
                    CredentialTicket currentTicket = TicketFactory.create(head.getString("TB_"));
                    CredentialTicket memoryTicket = TicketFactory.load(this);
                    // The report number is set before the comparison, so two tickets of the same
                    // document type but different reports count as different.
                    currentTicket.setTBNo(tbNo);
                    if (!currentTicket.equals(memoryTicket)) {
                        UrlRecord item = pnlUrl.addUrl();
                        item.setName("复制此单到内存");
                        item.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));

                        if (status == 0 && memoryTicket != null) {
                            UrlRecord item2 = pnlUrl.addUrl();
                            item2.setName("粘贴");
                            // The paste link comes from the memory ticket and targets this edit
                            // page with the current report number.
                            item2.setSite(memoryTicket.getPasteUrl("TFrmBOMDayProduce.modify", tbNo));
                        }
                    }
                }

                if (status == 1) {
                    // A final-process report can be created from this one only for the hard-coded
                    // user code, and only while Process_ is not 2.
                    if (head.getInt("Process_") != 2 && head.getInt("Process_") != 2) {
                        if ("18402016".equals(getUserCode())) {
                            pnlUrl.addUrl().setName("生成报工单").setSite("TFrmBOMDayProduce.createOP").putParam("tbNo", tbNo);
                        }
                    }
                }


                UrlRecord item2 = pnlUrl.addUrl();
                item2.setName("表格自定义");
                item2.setSite("TFrmBOMDayProduce.setCustomGrid");
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile exportFile) {
            }

            // Print link to sendPrint with this report's export service and key. sendPrint decides
            // from status whether a draft may be printed.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                UrlRecord item = section.addUrl();
                item.setName("生产报工单");
                item.setSite("TFrmBOMDayProduce.sendPrint");
                item.putParam("service", export.getService());
                item.putParam("key", export.getKey());
                item.putParam("tbNo", tbNo);
                item.putParam("status", status);
                item.putParam("class", "TExportTranOP");
                item.putParam("printClassName", "TRptTranOP");

                //批号打印
                if ("224023".equals(getCorpNo()) && TFrmBOMDayProduce.this.isPhone()) {
                    // Phone label print for 224023. label=true makes sendPrint collect every box
                    // UID of the report itself instead of reading checked boxes.
                    UrlRecord item2 = section.addUrl();
                    item2.setName("批号打印");
                    item2.setSite("TFrmBOMDayProduce.sendPrint");
                    item2.putParam("service", export.getService());
                    item2.putParam("key", export.getKey());
                    item2.putParam("tbNo", tbNo);
                    item2.putParam("status", status);
                    item2.putParam("class", "TExportTranOP");
                    item2.putParam("printClassName", "TRptTranOPDetail");
                    item2.putParam("label", "true");
                }

                // Customer-specific print links are appended last.
                Plugins.attachPrint(getForm(), section, tbNo, export, status, "modify");
            }

            // Runs with the downloaded report. It records draft reports in the shopping cart with
            // their line count and removes other statuses, stores DeptCode_ in the edit buffer for
            // the import and scan actions, and fills each row's DeptNum_ with the department stock
            // for the report's year-month.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // 记录当前购物车
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    // A draft keeps its cart entry with the current line count.
                    shop.write(TBType.OP, tbNo, dataOut.size());
                } else {
                    // Any non-draft status removes the cart entry, so effective or voided reports
                    // no longer accept cart additions.
                    shop.delete(TBType.OP, tbNo);
                }

                // 设置当前部门，用来显示部门库存
                buff.setValue("deptCode", head.getString("DeptCode_"));

                // 获得部门库存
                dataOut.first();
                // Stock is queried once per row with the report month, the row's part and the head
                // department, so a long report makes one lookup per line.
                while (dataOut.fetch()) {
                    dataOut.setValue("DeptNum_", ManufactureTools.getDeptStock(this,
                            head.getFastDate("TBDate_").getYearMonth(),
                            dataOut.getString("PartCode_"),
                            head.getString("DeptCode_")));
                }
            }
        };

        // Service names the document uses: download loads the report, Modify saves it,
        // update_status changes status, and updateFlowH_B serves the workflow status.
        build.setFormId("TFrmBOMDayProduce");
        build.setFormName("生产报工单");
        build.setServiceDownload("TAppODToTB.download");
        build.setServiceModify("TAppODToTB.Modify");
        build.setServiceUpdateStatus("TAppODToTB.update_status");
        build.setServiceWorkFlowStatus("TAppODToTB.updateFlowH_B");
        return build.execute();
    }

    /**
     * HTML-escapes &, <, >, the double quote and the single quote, one character at a time; null
     * stays null. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends the report named by tbNo to quality inspection through FrmTranQC.submission, passing
     * this form's simple name.
     */
    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, TFrmBOMDayProduce.class.getSimpleName(), tbNo);
    }

    /**
     * 分箱数据维护，表格字段自定义
     */
    public IPage setExecuteProdayDetail() {
        // Column customization for the box-data grid, stored under the owner page
        // TFrmBOMDayProduce.prodayDetail.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOMDayProduce.prodayDetail", "分箱数据维护");
        // The owner page key must match the one prodayDetail loads its layout from, or the
        // customization would not apply.
        page.setOwnerPage("TFrmBOMDayProduce.prodayDetail");
        page.setAction("TFrmBOMDayProduce.setExecuteProdayDetail");
        page.call();
        return page;
    }

    /**
     * 分箱资料维护
     */
    public IPage prodayDetail() {
        // Box-lot maintenance for one report. tbNo and status come through the edit buffer. A
        // draft gets grade editing, save, confirm and barcode input; other statuses are read-only.
        // submit1=true confirms the report; otherwise the box rows from searchProdayDetail are
        // listed in a form that can post checked rows to sendPrint.
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护批号产品分箱数据信息");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            var tbNo = page.getValue(buff, "tbNo");
            var value = page.getValue(buff, "status");
            // A missing tbNo or status means the page was not reached through the edit page or a
            // lot scan, so nothing else is built.
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存异常，单号为空，请重新进入此页面！");
                return page;
            }

            if (Utils.isEmpty(value)) {
                page.setMessage("缓存异常，单据状态为空，请重新进入此页面！");
                return page;
            }

            // 单据状态
            int status = Integer.valueOf(value);

            // 判断单据若为草稿单(状态等级为0)，则允许修改等级
            UIFooter footer = page.getFooter();
            // Only drafts (status 0) can regrade or edit boxes.
            if (status == 0) {
                footer.setCheckAllTargetId("checkBoxName");

                // Grade values 1 to 4 match the labels printed by the 等级 column. The empty entry
                // only serves as a caption.
                UIComboBox box = new UIComboBox(footer);
                box.add("", "修改为:");
                box.add("1", "&nbsp;&nbsp;合格");
                box.add("2", "&nbsp;&nbsp;让步接收");
                box.add("3", "&nbsp;&nbsp;不合格");
                box.add("4", "&nbsp;&nbsp;废品");
                box.setId("comboBox1");
                box.setChangeScript(true);

                // Save posts the edited rows as JSON to saveProdayDetail. Phones and PC use
                // different script helpers.
                if (getClient().isPhone()) {
                    footer.addButton("保存", "javascript:saveTran_phone('TFrmBOMDayProduce.saveProdayDetail',this)");
                } else {
                    footer.addButton("保存", "javascript:updateData('TFrmBOMDayProduce.saveProdayDetail')");
                }
                // Confirm reloads this page with submit1=true, which is handled further down
                // before the grid is built.
                footer.addButton("生效", "TFrmBOMDayProduce.prodayDetail?submit1=true");

                // The barcode input is attached to the footer on PC only, but its id is still used
                // by the focus script.
                BarcodeScan bs = new BarcodeScan();
                if (!getClient().isPhone()) {
                    bs.setOwner(footer);
                }

                // 打开页面时，默认聚焦在输入框内
                page.addScriptCode(html -> {
                    // Focuses and selects the barcode input and keeps it selected on click, so
                    // consecutive scans replace the text. Auto-save targets saveProdayDetail.
                    html.print("$('#%s').select();", bs.getId());
                    html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    html.println("initAutoSave('TFrmBOMDayProduce.saveProdayDetail');");
                });

                // 设置异常原因
                page.appendContent(html -> {
                    html.println("<div id='causeRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("异常原因：<input id='causeRemark' name='causeRemark'");
                    html.println("placeholder='在此输入异常原因' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='causeMsg'></p>");
                    html.println("<button onclick='causeRemark(\"TFrmBOMDayProduce.updateReject\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
            }

            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmBOMDayProduce.modify?tbNo=" + tbNo, "修改报工单");
            header.setPageTitle("分箱数据维护");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("打印标签");
            url1.setSite("javascript:submitForm('form2')");

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> {
                html.println("trCheck();");
            });

            // Box-detail plugins may add search fields, grid columns after Num_, and phone
            // rendering for those columns.
            List<TFrmBOMDayProduce_prodayDetailImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TFrmBOMDayProduce_prodayDetailImpl.class);

            UIFormSearch search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, "报工单号", "TBNo_");
            fdTBNo.setReadonly(true);
            // The report number is shown read-only in the search area so the user sees which
            // report the boxes belong to.
            search.current().setValue("TBNo_", tbNo);
            pluginsList.forEach(item -> item.prodayDetail_attachSearch(this, search));

            // 生效
            String submit = getRequest().getParameter("submit1");
            // Confirm path: sets Status_ to 1 through update_status. On failure the user stays on
            // this page with the message; on success they return to the edit page for the same
            // report.
            if (submit != null && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                ServiceSign svr = ManufactureServices.TAppODToTB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    // The failure message is read from dataOut() here, while most other calls in
                    // this form use svr.message().
                    return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                } else {
                    buff.setValue("msg", "单据生效成功！");
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                }
            }

            // Loads the box rows of the report. On failure the message is shown without a grid.
            ServiceSign svr = ManufactureServices.TAppODToTB.searchProdayDetail
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // 打印用表单，记录生产报工单号
            UIForm form2 = new UIForm(page.getContent());
            // form2 wraps the grid so checked boxes post to sendPrint as a TRptTranOPDetail label
            // print. status is fixed to "0", so sendPrint applies its draft-print checks. No label
            // flag is sent, so only the checked rows are printed.
            form2.setId("form2");
            // The report number travels as a hidden field because sendPrint reads tbNo from the
            // request, not from the buffer.
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmBOMDayProduce.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            form2.addHidden("cause", "");

            DataGrid grid = page.createGrid(form2, dataOut);
            // The selection column renders its own checkbox; the name checkBoxName is also the
            // footer's check-all target.
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value is UID_ and Reject_ joined by a backtick. updateReject and
            // sendPrint both keep only the part before the first backtick.
            select.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", ds.getString("UID_"), ds.getString("Reject_"));
            });
            new StringField(grid, "商品编号", "PartCode_", 0);
            // 隐藏列
            new StringField(grid, "UID_", "UID_", 0);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("").setWidth(10);
            StringField col2 = new StringField(grid, "描述", "EnDesc_", 8);
            // Description, quantity, remark and actual product are editable only in drafts.
            col2.setReadonly(status != 0);

            StringField col3 = new StringField(grid, "批号", "LotNo_", 5);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            // 已审核则不允许编辑
            col4.setReadonly(status != 0);

            // 其他字段 插件，默认添加在数量后
            List<AbstractField> colList = new ArrayList<>();
            pluginsList.forEach(item -> {
                colList.addAll(item.prodayDetail_attachGrid(grid, status));
            });

            StringField col12 = new StringField(grid, "备注", "Remark_", 9);
            col12.setReadonly(status != 0);

            StringField col15 = new StringField(grid, "", "RealityPartCode_");
            col15.setReadonly(status != 0);
            // 实际品号
            StringField col14 = new StringField(grid, "实际产品", "RealityPartCode_Name_", 8);
            // Clicking the actual-product name calls selectPartCode1 with this field's name. The
            // untitled RealityPartCode_ column before it holds the code.
            col14.setOnclick(String.format("selectPartCode1(this,'%s')", col14.getField()));
            col14.setReadonly(status != 0);

            // 等级
            AbstractField col11 = null;
            col11 = new OptionField(grid, "等级", "Reject_", 3);
            col11.setAlign("center");
            // Reject_ values 1 to 4 print as 合格, 让步接收, 不合格 and 废品; any other value prints nothing.
            col11.createText((ds, html) -> {
                int reject = ds.getInt("Reject_");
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
                        html.print("");
                        break;
                }
            });
            // 复制按钮
            OperaField opera1 = null;
            // 删除按钮
            OperaField opera2 = null;
            // Copy and delete links exist only for drafts. Otherwise both variables stay null, and
            // the phone line holds just the checkbox, number and part.
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue("复制").setShortName("");
                opera1.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.copyDetailItem");
                    url.putParam("uid", ds.getString("UID_"));
                });
                opera2 = new OperaField(grid);
                opera2.setField("fdDelete");
                opera2.setValue("删除").setShortName("");
                opera2.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    url.putParam("uid", ds.getString("UID_"));
                });
            }

            // Phone layout: drafts render the description, quantity and remark as inputs keyed by
            // role, and the quantity input carries the row's UID_ in data-num_ as JSON.
            if (getClient().isPhone()) {
                if (status == 0) {
                    col2.createText(((ds, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' "
                                + "oninput='onGridEdit_phone(this)')/>";
                        html.println(input, col2.getField(), encodeAttribute(ds.getString(col2.getField())));
                    }));
                    col4.createText(((ds, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' "
                                + "data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("UID_", ds.getString("UID_"));
                        html.println(input, col4.getField(), ds.getString(col4.getField()), new Gson().toJson(map));
                    }));
                    col12.createText(((ds, html) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' "
                                + "onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col12.getField(), encodeAttribute(ds.getString(col12.getField())));
                    }));
                    pluginsList.forEach(item -> {
                        item.prodayDetail_cusPhoneField(colList);
                    });
                    // The first line of a draft card holds the checkbox, number, part and the copy
                    // and delete links.
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                } else {
                    grid.addLine().addItem(select, it, col1);
                }
                grid.addLine().addItem(col3, col11).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                // Plugin columns follow the quantity: the first shares the quantity's line, and
                // the rest go two per line. For example, 4 plugin columns give (Num_, c0), (c1,
                // c2) and (c3).
                if (colList.isEmpty()) {
                    grid.addLine().addItem(col4).setTable(true);
                } else {
                    grid.addLine().addItem(col4, colList.remove(0)).setTable(true);
                    for (int i = 0; i < colList.size(); i = i + 2) {
                        PhoneLine addLine = grid.addLine().setTable(true);
                        addLine.addItem(colList.get(i));
                        if (i + 1 < colList.size()) {
                            addLine.addItem(colList.get(i + 1));
                        }
                    }
                }
                grid.addLine().addItem(col12).setTable(true);
            } else {
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // PC uses only the saved layout for the prodayDetail key, with no special field
                // list.
                gcm.loadFromMongo("TFrmBOMDayProduce.prodayDetail", null, true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName("表格自定义").setSite("TFrmBOMDayProduce.setExecuteProdayDetail");

            // 处理结果消息提示
            var msg = page.getValue(buff, "msg");
            // A message from updateReject, copy, delete or a failed confirm is shown once and
            // cleared.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 批号扫描显示信息
     *
     * @return 页面
     */
    public IPage setLotNoShowInfo() {
        // Edits which lot-number fields are shown when a lot is scanned. opera=modify replaces the
        // stored definitions with the rows posted as JSON; opera=restoreDefault saves the
        // manager's definitions without applying posted rows. The grid then lists the current
        // definitions with up and down buttons for reordering.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/CustomGridPage.js");
        jspPage.addCssFile("css/CustomGridPage.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改报工单");
        header.setPageTitle("设置批号扫描显示信息");
        jspPage.addScriptFunction(html -> {
            // lotPost marks every data row as edited, serializes the dbgrid table into
            // showColumns, sets opera and submits the form.
            html.println("function lotPost(opera) {");
            html.println("  $('tr:gt(0)').each(function(){$(this).attr('role','edit')});");
            html.println("    var dataSet = tableGetData('dbgrid');");
            html.println("    $(\"input[name=opera]\").val(opera);");
            html.println("    $(\"input[name=showColumns]\").val(JSON.stringify(dataSet.getJSON()));");
            html.println("    $(\"form\").submit();");
            html.println("}");
        });

        UIFooter footer = jspPage.getFooter();

        footer.addButton("保存", "javascript:lotPost('modify')");

        footer.addButton("恢复默认", String.format("javascript:lotPost('restoreDefault')"));

        LotNoInfoManager lm = new LotNoInfoManager(this);
        String opera = getRequest().getParameter("opera");
        // An empty showColumns leaves everything unchanged and shows no message.
        if ("modify".equals(opera)) {
            String data = getRequest().getParameter("showColumns");
            if (data != null && !"".equals(data)) {
                // Definitions are cleared and the stored copy deleted before the posted rows are
                // added, so the result holds exactly what was posted.
                lm.getDefines().clear();
                lm.delete();
                DataSet dataSet = new DataSet();
                dataSet.setJson(data);
                // Rows are added in posted order, so the order set with the up and down buttons is
                // kept.
                while (dataSet.fetch()) {
                    lm.addItem(dataSet.getString("field_"),
                            dataSet.getString("title_"),
                            dataSet.getBoolean("show_"));
                }
                lm.saveToMongo();
                jspPage.setMessage("保存成功！");
            }
        } else if ("restoreDefault".equals(opera)) {
            lm.saveToMongo();
            jspPage.setMessage("重置成功！");
        }

        UIForm form = new UIForm(jspPage.getContent());
        new UIInput(form).setName("showColumns").setHidden(true);
        new UIInput(form).setName("opera").setHidden(true);
        DataSet dataOut = new DataSet();
        // Definitions are copied into a plain DataSet so the grid can edit the title and the
        // visibility flag.
        lm.loadLotNoInfo().forEach(item -> {
            dataOut.append();
            dataOut.setValue("it_", item.getIt_());
            dataOut.setValue("field_", item.getField_());
            dataOut.setValue("title_", item.getTitle_());
            dataOut.setValue("show_", item.isShow_());
        });
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new StringField(grid, "序号", "it_", 2);
        new StringField(grid, "字段", "field_", 4);
        new StringField(grid, "列名", "title_", 4).setReadonly(false);
        new BooleanField(grid, "显示", "show_", 4).setReadonly(false);
        new OperaField(grid).createText((ds, html) -> {
            UIButton upper = new UIButton(null).setText("向上↑").setOnclick("upper(this)");
            UIButton lower = new UIButton(null).setText("向下↓").setOnclick("lower(this)");
            html.print("%s %s", upper.toString(), lower.toString());
        });

        return jspPage;
    }

    /**
     * 分箱产品的等级修改
     */
    public IPage updateReject() {
        // Regrades the checked box rows. Every UID_ goes into one DataSet, with the grade (opera)
        // and cause in its head, and updateReject is called once for all of them. With nothing
        // checked, no service runs. Either way, the message goes to the edit buffer and the user
        // returns to prodayDetail.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            // 获取勾选的uid
            var items = getRequest().getParameterValues("checkBoxName");
            // 获取要修改的等级
            var reject = getRequest().getParameter("opera");
            // 获取异常原因
            var cause = getRequest().getParameter("cause");

            // 判断是否勾选
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要修改等级的明细");
                return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
            } else {
                DataSet dataSet = new DataSet();
                dataSet.head().setValue("Reject_", reject);
                dataSet.head().setValue("Cause_", cause);
                // The value format is UID`Reject; for example, "U17`2" yields UID_ U17.
                for (String item : items) {
                    dataSet.append();
                    // 由于勾选项的 value值是 {UID_}`{Reject_}，此处只需要再切割即可获取uid
                    dataSet.setValue("UID_", item.split("`")[0]);
                }
                // The grade and cause sit in the head, so every checked row gets the same grade.
                ServiceSign svr = ManufactureServices.TAppODToTB.updateReject.callLocal(this, dataSet);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "修改成功");
                }
                return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
            }
        }
    }

    /**
     * 保存体整体所有的修改
     *
     * @throws IOException
     */
    public void saveProdayDetail() throws IOException {
        // Saves box rows posted as JSON in the data parameter and writes a ResultMessage to the
        // response. An empty set is refused before any service call. Otherwise every posted row is
        // copied under a head carrying the report number from the edit buffer.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            // The report number comes from the buffer, not the post, so the rows are always saved
            // against the report that prodayDetail showed.
            var tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                // Whole posted rows are copied, including any plugin fields the client sent.
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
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
     * Attribute-escapes the same five characters as escapeHtml, but with chained replace calls,
     * and turns null into an empty string instead of null. & is replaced first so the entities
     * added later are not escaped again.
     */
    private static String encodeAttribute(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Plugin hooks for prodayDetail. The columns returned by the grid hook are also passed to the
     * phone hook for custom rendering.
     */
    public interface TFrmBOMDayProduce_prodayDetailImpl extends PluginsImpl {
        /**
         * 分箱明细的查询条件插件
         *
         * @param page   页对象
         * @param search 检索框对象
         */
        void prodayDetail_attachSearch(IForm page, UIFormSearch search);

        /**
         * 分箱明细的表格列插件, 默认添加在数量后
         *
         * @param grid   表格对象
         * @param status 单据状态
         * @return 列对象
         */
        List<AbstractField> prodayDetail_attachGrid(DataGrid grid, int status);

        /**
         * 分箱明细的移动端显示插件
         *
         * @param colList 列对象
         */
        void prodayDetail_cusPhoneField(List<AbstractField> colList);
    }

    // 复制底下具体商品明细信息
    public IPage copyDetailItem() {
        // Copies one box row by UID_ through copyProdayDetail and returns to prodayDetail with the
        // outcome in the edit buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            // prodayDetail reads tbNo and status from the same buffer, so it reopens the same
            // report.
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    public IPage deleteDetailItem() {
        // sourcePage lets scanLotNo reuse this delete. The message goes to the buffer named after
        // that page, which is the one the returning page reads.
        String sourcePage = getRequest().getParameter("sourcePage");
        String page = Utils.isEmpty(sourcePage) ? "TFrmBOMDayProduce.prodayDetail" : sourcePage;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), page)) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, page);
        }
    }

    public IPage copyItem() {
        // Copies one body line identified by tbNo and It_ and returns to the edit page. It is
        // reached only through the draft-only copy link.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // The service does the copy; this method only reports its outcome through the edit
            // buffer.
            ServiceSign svr = ManufactureServices.TAppODToTB.copyItem.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    public IPage transferOrder() {
        // Lists the lines that the transferOrder service returns for the report in the edit
        // buffer, each with a checkbox. A dialog lets the user pick source and target warehouses
        // before createTransferOrder is posted.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改报工单");
        header.setPageTitle("生成调拨单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            // 引用外部JS文件
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            // 选择调出与调入仓别的弹出框
            jspPage.appendContent(html -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                // The source warehouse input starts with the fixed text 成品仓.
                html.println("调出仓别：<input id='SrcWHCode' name='SrcWHCode' value='成品仓' readonly='readonly'");
                html.println("placeholder='请选择调出仓别' style='width:13em'/>");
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
                html.println("<button onclick='submitAppendToAH()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("注：勾选所需要生成调拨单的商品明细");
            // The report number comes from the edit buffer; a failed lookup shows its message
            // without a grid.
            ServiceSign svr = ManufactureServices.TAppODToTB.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmBOMDayProduce.createTransferOrder");
            form.setId("form2");
            form.addHidden("srcWHCode", "");
            form.addHidden("tarWHCode", "");
            // The report number is posted along so createTransferOrder can write it as the remark
            // and return here on errors.
            form.addHidden("tbNo", buff.getString("tbNo"));

            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // The checkbox value joins PartCode_, Num_ and LotNo_ with backticks, and
            // createTransferOrder splits it back in that order.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getDouble("Num_"), record.getString("LotNo_"));
            });
            ItField it = new ItField(grid);
            StringField lotNo = new StringField(grid, "批号", "LotNo_", 2);
            DescSpecField descField = new DescSpecField(grid, "品名规格", "PartCode_");
            descField.setShortName("");
            StringField unitField = new StringField(grid, "单位", "Unit_", 2);
            DoubleField numField = new DoubleField(grid, "数量", "Num_", 4);
            OptionField rejectField = new OptionField(grid, "等级", "Reject_", 3);
            rejectField.setAlign("center");
            rejectField.createText((record, html) -> {
                int reject = record.getInt("Reject_");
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
                        html.print("");
                        break;
                }
            });

            // Only phones get explicit lines; PC shows the grid's default columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, descField);
                grid.addLine().addItem(lotNo, unitField).setTable(true);
                grid.addLine().addItem(numField, rejectField).setTable(true);
            }
            // 底部固定区域
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("生成调拨单", "javascript:appendToAH(false);");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 根据勾选的明细生成调拨单
    public IPage createTransferOrder() {
        // Creates a transfer document from checked lines. Nothing checked, or a missing warehouse,
        // returns to transferOrder with a message. Otherwise one createAH call gets the source,
        // the target, the report number as remark and one row per checked line, and success opens
        // the new document.
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmBOMDayProduce.transferOrder").putParam("tbNo", tbNo);
            String[] items = getRequest().getParameterValues("checkBoxName");
            // 消息提示
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要生成的商品明细");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String srcWHCode = getRequest().getParameter("srcWHCode");
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", "请选择调出仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", "请选择调入仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            dataIn.head().setValue("Remark_", tbNo);
            for (String item : items) {
                // The -1 limit keeps trailing empty parts, so a line without a lot number still
                // has three parts: "P1`5.0`" becomes P1, 5.0 and an empty lot.
                String[] arr = item.split("`", -1);
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("Num_", arr[1]);
                dataIn.setValue("LotNo_", arr[2]);
            }
            // All checked lines go into one createAH call, so they end up in a single transfer
            // document or none.
            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String newTbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranAH.modify").put("tbNo", newTbNo);
        }
    }

    public IPage createBA() {
        // Creates a picking document for the report in the edit buffer from the deptCode and
        // procCode parameters. The success message embeds a link to the new document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号为空，请重新进入此页面！");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }
            String deptCode = getRequest().getParameter("deptCode");
            String procCode = getRequest().getParameter("procCode");
            // The report number, department and process are all the service receives; which lines
            // are picked is decided there.
            ServiceSign svr = ManufactureServices.TAppODToTB.createBA.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "DeptCode_", deptCode, "ProcCode_", procCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // 提示超链接到BA单
                String baNo = svr.dataOut().head().getString("BANo_");
                buff.setValue("msg", String.format(
                        "生成领料单成功，单号：<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a>", baNo, baNo));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        }
    }

    public IPage createOP() {
        // Builds a final-process report (WorkType_ 2) from an existing one. The new head takes
        // today's date, the source's WHCode_ and the source's TakeDept_ as its department, with
        // all totals zero. Lines marked Finish_ are skipped. The rest keep their order and process
        // references but start with zero quantities and Rate1_ 1, and OPNo_/OPIt_ point back to
        // the source line.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord record = new BOMDayProduceRecord(this)) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet dataSet = record.open(tbNo);
            DataSet dataIn = new DataSet();
            // DeptCode_ of the new report is the source's TakeDept_, so the new report is reported
            // by the department the work was handed to.
            dataIn.head().setValue("TB_", TBType.OP.name()).setValue("CorpNo_", this.getCorpNo())
                    .setValue("TBDate_", new FastDate()).setValue("Status_", 0).setValue("Final_", false)
                    .setValue("PlanNum_", 0).setValue("WorkNum_", 0).setValue("PrintTimes_", 0)
                    .setValue("WorkTime_", 0).setValue("TAmount_", 0).setValue("WorkType_", 2)
                    .setValue("GetPrice", true).setValue("WHCode_", dataSet.head().getString("WHCode_"))
                    .setValue("DeptCode_", dataSet.head().getString("TakeDept_"));
            while (dataSet.fetch()) {
                if (dataSet.getBoolean("Finish_"))
                    continue;
                dataIn.append();
                // Only these seven fields come from the source line; everything else is set
                // explicitly below.
                dataIn.copyRecord(dataSet.current(), new String[] { "It_", "CorpNo_", "ProcCode_", "PartCode_",
                        "Remark_", "OrdNo_", "OrdIt_" });
                dataIn.setValue("Final_", false);
                dataIn.setValue("Num_", 0);
                dataIn.setValue("Num1_", 0);
                dataIn.setValue("OutNum_", 0);
                dataIn.setValue("Amount_", 0);
                dataIn.setValue("SrcapNum_", 0);
                dataIn.setValue("Rate1_", 1);
                dataIn.setValue("OPNo_", tbNo);
                dataIn.setValue("OPIt_", dataSet.getInt("It_"));
            }
            // Append creates the new report. The message goes to the edit buffer, and the page
            // opens the new report number on success or returns to the edit page on failure.
            ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            } else {
                buff.setValue("msg", "已生成最终制程报工单");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + svr.dataOut().head().getString("TBNo_"));
            }
        }
    }

    public String saveData() throws IOException, DataValidateException {
        // Saves the edit grid posted as JSON. The current report is downloaded, head values are
        // overlaid from the post, and each posted row is matched by It_ and copied onto the stored
        // row for a fixed field list. Numeric fields are checked first and then written as
        // doubles. A single missing row or bad number stops the save with a message, and nothing
        // is sent to Modify.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // Downloading first means fields the client never sends keep their stored values.
            LocalService downloadSvr = new LocalService(this, "TAppODToTB.download");
            downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
            if (!downloadSvr.exec()) {
                rm.setMessage(downloadSvr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = downloadSvr.dataOut();
            // All posted head values overwrite the downloaded head.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these fields are copied as posted; quantities, price and amount are handled
            // separately below, after validation.
            List<String> headers = Arrays.asList("It_", "ProcCode_", "Remark_", "Quality_", "QCRetNum_", "Kilograms_",
                    "Num2_", "WatchStaff_", "MachineNo_", "Technician_", "DefectiveNum_", "OverDays_", "DefaultCW_");
            for (String code : headers) {
                defs.add(code);
            }

            dataSet.first();
            // This field-to-label map decides which fields must be numeric and also names them in
            // the error. For example, OutNum_ posted as "abc" gives 转出数量(abc)传入错误 请检查并输入数字.
            DataRow labelRow = DataRow.of("Num_", "投产数量", "OutNum_", "转出数量", "SrcapNum_", "报废数量", "OriUP_", "加工单价",
                    "Amount_", "金额", "Rate1_", "包装量", "Num1_", "件数");

            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // copyRecord with defs writes just the listed fields onto the located stored row.
                dataOut.copyRecord(dataSet.current(), defs);

                for (FieldMeta field : labelRow.getFields()) {
                    if (Utils.isNotNumeric(dataSet.getString(field.code()))) {
                        rm.setMessage(labelRow.getString(field.code()) + "(" + dataSet.getString(field.code()) + ")" + "传入错误 请检查并输入数字");
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // 数值字段按浮点数写入
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataSet.getDouble("SrcapNum_"));
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                dataOut.setValue("Amount_", dataSet.getDouble("Amount_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                if ("224005".equals(getCorpNo())) {
                    dataOut.setValue("ReworkNum_", dataSet.getDouble("ReworkNum_"));
                }
                // An empty operator name clears the code, so removing the name on the client also
                // removes the operator.
                if ("".equals(dataSet.getString("WatchStaffName_")))
                    dataOut.setValue("WatchStaff_", "");

                // For 224023, an empty assistant name clears StaffCodes_, a non-empty name with
                // codes replaces them, and a name with empty codes keeps the stored codes.
                // MachineHead_ is always taken from the post.
                if ("224023".equals(getCorpNo())) {
                    String staffCodes = dataSet.getString("StaffCodes_");
                    if (Utils.isEmpty(dataSet.getString("StaffCodesName_"))) {
                        dataOut.setValue("StaffCodes_", "");
                    } else {
                        if (!Utils.isEmpty(dataSet.getString("StaffCodes_"))) {
                            dataOut.setValue("StaffCodes_", staffCodes);
                        }
                    }
                    dataOut.setValue("MachineHead_", dataSet.getString("MachineHead_"));
                }
            }
            // Modify receives the full downloaded set with the posted changes merged in.
            ServiceSign svr = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // deptCode is refreshed in the edit buffer after the reply is written, so later
            // imports use the saved department.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
        }
        return null;
    }

    public IPage setExecuteCustomGrid() {
        // Column customization for the list page, owner TFrmBOMDayProduce.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOMDayProduce", "生产报工单");
        page.setOwnerPage("TFrmBOMDayProduce");
        page.setAction("TFrmBOMDayProduce.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * appendStep1 passes the page name through every implementation in turn. Each receives the
     * previous result, so the last plugin decides where department selection happens.
     */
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

    public IPage setCustomGrid() {
        // Column customization for the edit grid, owner TFrmBOMDayProduce.modify, the key the edit
        // grid loads from.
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
        // Deletes the body line whose It_ matches the it parameter from the report in the edit
        // buffer and saves through BOMDayProduceRecord.modify. An unmatched It_ deletes nothing
        // but still saves.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            JspPageDialog jspPage = new JspPageDialog(this);
            String tbNo = jspPage.getValue(buff, "tbNo");

            DataSet dataSet = obj.open(tbNo);
            String it = getRequest().getParameter("it");

            // locate moves to the matching line, and delete removes it from the opened set before
            // the save.
            if (dataSet.locate("It_", it))
                dataSet.delete();

            ResultMessage rm = new ResultMessage();

            // A failed save puts the record's message into the reply.
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }

            // The JSON reply carries the outcome only in its message text.
            rm.setResult(true);
            getResponse().getWriter().print(rm);

            return null;
        }
    }

    public IPage modifyBody() {
        // Single-line edit page built by BuildModifyRecord against TAppODToTB.download and Modify.
        // The piece count follows EnablePackageNumInput, and transfer-out is locked while scanning
        // is on, as in the grid.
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
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) {
                // The name and spec are joined by a full-width comma when a spec exists, and
                // escaped before output.
                new StringField(form, "品名规格", "descSpec").createText((item, html) -> {
                    String descSpec = item.getString("Desc_");
                    String sepc = item.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec += "，" + sepc;
                    }
                    html.println(escapeHtml(descSpec));
                }).setReadonly(true);

                new StringField(form, "单位", "Unit_").setReadonly(true);
                CodeNameField col = new CodeNameField(form, "制程名称", "ProcCode_");
                col.setNameField("ProcName_");
                col.setDialog("showBOMProcessDialogDialog");
                col.setReadonly(true);
                new DoubleField(form, "包装量", "Rate1_", 4).setReadonly(true);
                new DoubleField(form, "件数", "Num1_", 4).setOninput("Num1_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(!showNum1);
                new DoubleField(form, "转出数量", "OutNum_", 4)
                        .setOninput("OutNum_oninput()")
                        .setOnclick("this.select()")
                        .setReadonly(allowScan);
                new DoubleField(form, "报废数量", "SrcapNum_", 4)
                        .setOninput("SrcapNum_oninput()")
                        .setOnclick("this.select()");
                // The input quantity is read-only here too; the script handlers on pieces, out,
                // scrap and price drive the other figures.
                new DoubleField(form, "投产数量", "Num_", 4).setReadonly(true);
                AbstractField col1 = new DoubleField(form, "加工单价", "OriUP_", 4).setOninput("OriUP_oninput()")
                        .setOnclick("this.select()");
                // The same fixed-price rule for 131033 as in the grid.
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
        // The same delete as deleteBody, but for a form post: the outcome goes to the edit buffer
        // and the user is redirected to the edit page.
        JspPageDialog jspPage = new JspPageDialog(this);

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
        // The append buffer is cleared in its own block and closed before it is opened again for
        // writing, so stale values from an earlier append are gone.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead")) {
            buff.clear();
        }

        String deptCode;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead")) {
            // Stores the local default inbound warehouse and the line department for appendHead.
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            // deptCode is kept outside the block because it decides the redirect below.
            deptCode = Application.getBean(LineDepartment.class).getValue(this);
            buff.setValue("deptCode", deptCode);
        }

        // Without a line department, the user picks one on SelectDeptInfo, which is told to return
        // to appendHead. Its title and prior page are set in that page's buffer.
        if ("".equals(deptCode)) {
            // 如果部门代码为空，则去访问部门选择信息
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "SelectDeptInfo")) {
                buff.setValue("selectTarget", "TFrmBOMDayProduce.appendHead");
                buff.setValue("proirPage", "TFrmBOMDayProduce");
                buff.setValue("selectTitle", "选择部门");
            }


            String pageUrl = "SelectDeptInfo";

            for (var api : PluginsFactory.getPluginsList(this, TFrmBOMDayProduct_appendStep1Impl.class)) {
                pageUrl = api.appendStep1_getRedirectPage(pageUrl);
            }

            return new RedirectPage(this, pageUrl);
        }

        // With a department already set, appendHead runs directly.
        return new RedirectPage(this, "TFrmBOMDayProduce.appendHead");
    }

    public IPage appendHead() {
        // Creates a new draft report from the append buffer: department, warehouse (falling back
        // to DefaultCWCode) and cost corporation, today's date, zero totals and work type 2 — or
        // type 1 with TakeDept_ when a default take-over department is configured. Failure returns
        // to the list with the message; success opens the new report.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.appendHead");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmBOMDayProduce");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");

            // trim() lets a blank-only warehouse fall back to the default.
            if (localWH.trim().isEmpty()) {
                localWH = DefaultCWCode.getString(this);
            }

            DataRow headIn = obj.dataSet.head();
            // The head of the record's own DataSet is filled directly, so append() saves exactly
            // these values.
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
            // A configured default take-over department turns the report into work type 1.
            if (!Utils.isEmpty(defTakeDept)) {
                headIn.setValue("TakeDept_", defTakeDept);
                headIn.setValue("WorkType_", 1);
            }


            headIn.setValue("WHCode_", localWH);
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("CostCorpNo_", corpCode);

            // The failure message goes to the list page's buffer, because that is where the user
            // lands.
            if (!obj.append()) {
                buffSelect.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }

            String tbNo = obj.dataSet.head().getString("TBNo_");

            return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
        }
    }

    public IPage importWP() throws ServiceExecuteException {
        // Dispatch-sheet search. Criteria stay in the importWP buffer, the department comes from
        // the edit buffer, and results are listed only after submit or paging. Checked rows go to
        // importFromWP through the footer's shop_addTBNo call, with WP as the source type and OP
        // as the target type.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
        header.setPageTitle("选择派工单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // shop_addTBNo collects the checked chkPartCode values; the two type names tell it the
        // source and target document types.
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

            // The result is discarded. Reading redirectPage stores the request value in this
            // buffer, where importFromWP picks it up and clears it after adding lines.
            jspPage.getValue(buff, "redirectPage");

            VuiForm search = new VuiForm(jspPage.getContent());

            // 查询表信息
            DataRow dataIn = new DataRow();

            // The search is bound to the importWP buffer, so criteria persist between visits.
            search.action("TFrmBOMDayProduce.importWP")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);


            int display;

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
            // Dates default to the last seven days up to today.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            dataIn.setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle.getString("订单单号", "TBNo_"));

            search.addBlock(formStyle.getDateRange("交期日期", "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);

            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);

            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", new String[]{"showBOMProcessDialogDialog"})
                    .field("ProcCode_,ProcName_"));
            // The process filter defaults to the user's BAOPDefaultProcCode option and its name.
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

            // A plain visit makes no service call; only a submit or a page change runs the search.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                DataRow headIn = new DataRow();

                headIn.copyValues(search.dataRow());
                // SearchWK true asks SearchODToOP for dispatch-sheet rows, limited by the edit
                // page's department.
                headIn.setValue("DeptCode_", modifyBuff.getString("deptCode")).setValue("SearchWK", true);

                // The same service serves searchODToOP and the scan paths, with different flags in
                // the head.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // The checkbox value joins the order number, order line, process and dispatch
                // number with '='. importFromWP splits on '=' in the same order.
                select.createText((record, html) -> {
                    String ordNo = record.getString("TBNo_");
                    String it = record.getString("It_");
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
                // The remark cell spans every master column except the leading blank one.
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
                    // PC hides the remark sub-line for rows without a remark.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }

            }

        }
        return jspPage;
    }

	public void importFromWP() throws IOException {
		// Adds checked dispatch lines to the report in the edit buffer and answers with JSON: msg,
		// the new line count, a rebuilt menu bar and, when set, a redirect url. Each product is
		// parsed and searched again through SearchODToOP. It is skipped if its dispatch number and
		// process are already present; otherwise it is appended with zero quantities and the
		// computed overdue days. Everything is saved once at the end.
		JspPageDialog jspPage = new JspPageDialog(this);
		Map<String, Object> map = new HashMap<>();
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
				MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importWP");
				BOMDayProduceRecord obj = new BOMDayProduceRecord(this)
		) {
			String tbNo = jspPage.getValue(buff, "tbNo");
			StringBuilder msg = new StringBuilder();

			DataSet dsOP = obj.open(tbNo);
			FastDate tbDate = dsOP.head().getFastDate("TBDate_");
			// products holds the checked '='-joined values sent by the page script.
			String[] products = getRequest().getParameterValues("products");
			// Order fields are renamed on copy: TBNo_ and It_ of the search row become OrdNo_ and
			// OrdIt_ of the report line.
			String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
			String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

			// A missing products parameter returns at once with nothing saved.
			if (products == null) {
				map.put("msg", "提交的数据为空！");
				this.getResponse().getWriter().print(new Gson().toJson(map));
				return;
			}

			String defalutStaffCode = BomStaffCode.value(this);
			String machineHead = OPDefaultMachineHead.value(this);
			for (String item : products) {
				String ordNo = "";
				String ordIt = "";
				String procCode = "";
				String wkNo = "";
				String[] items = item.split("=");
				// Missing trailing parts stay empty strings. For example, "N1=3" gives ordNo N1,
				// ordIt 3, and an empty process and dispatch number.
				if (items.length > 3) {
					wkNo = items[3];
				}
				if (items.length > 2) {
					procCode = items[2];
				}
				if (items.length > 1) {
					ordIt = items[1];
				}
				if (items.length > 0) {
					ordNo = items[0];
				}

				//查询待报工单据
				DataRow headIn = new DataRow()
						.setValue("TBNo_", ordNo)
						.setValue("It_", ordIt)
						.setValue("ProcCode_", procCode)
						.setValue("WKNo_",wkNo)
						.setValue("DeptCode_", buff.getString("deptCode"));
				// The show-all flag saved by the importWP search is forwarded, so the lookup sees
				// the same rows as the list.
				if (!"".equals(bomBuff.getString("showAll"))) {
					headIn.setValue("ShowAll", bomBuff.getString("showAll"));
				}
				headIn.setValue("SearchWK", true);
				// Any lookup failure ends the whole import without saving, including products
				// already appended in this call.
				ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
				if (svr.isFail()) {
					map.put("msg", svr.message());
					this.getResponse().getWriter().print(new Gson().toJson(map));
					return;
				}

				DataSet data = svr.dataOut();
				// Duplicates are judged by dispatch number and process. A duplicate is reported in
				// msg, and the other products continue.
				if (dsOP.locate("WPNo_;ProcCode_", wkNo, procCode)) {
					msg.append(String.format("派工单号%s已经添加，不允许重复添加！<br/>", escapeHtml(wkNo)));
				} else {
					//计算迟损天
					int diff = tbDate.subtract(Datetime.DateType.Day, data.getFastDate("WKDate_"));
					// Overdue days = days from the dispatch date to the report date, minus
					// DeliveryCycle_, minus the Sundays in between, floored at 0. For example,
					// dispatched on a Monday, reported 10 days later, with a cycle of 5: one
					// Sunday falls within days 1 to 10, so 10 - 5 - 1 = 4.
					int produceDay = data.getInt("DeliveryCycle_");
					int sunDayCount = 0;
					// Days 1 to diff after the dispatch date are checked, so the dispatch day
					// itself never counts as a Sunday, but the report day can.
					for (int i = 1; i <= diff; i++) {
						String day = getWeekOfDate(data.getFastDate("WKDate_").inc(Datetime.DateType.Day, i).asBaseDate());
						if ("星期日".equals(day)) {
							sunDayCount += 1;
						}
					}
					int overDays = diff - produceDay - sunDayCount;

					dsOP.append();
					dsOP.copyRecord(data.current(), sourceFields, targetFields);
					dsOP.setValue("CorpNo_", getCorpNo());
					dsOP.setValue("TBNo_", tbNo);
					// The line number is the record position after append; for example, 6 when
					// five lines already exist.
					dsOP.setValue("It_", dsOP.recNo());
					dsOP.setValue("Final_", false);
					dsOP.setValue("Num_", 0);
					dsOP.setValue("SrcapNum_", 0);
					dsOP.setValue("OutNum_", 0);

					if (dsOP.isNull("ProcCode_")) {
						dsOP.setValue("ProcCode_", "");
					}
					if (dsOP.isNull("OriUP_")) {
						dsOP.setValue("OriUP_", 0);
					}
					dsOP.setValue("Amount_", 0);
					// A Rate1_ of 0 becomes 1 so the piece count below never divides by zero; with
					// Num_ 0 the piece count is 0.
					if (dsOP.getDouble("Rate1_") == 0) {
						dsOP.setValue("Rate1_", 1);
					}
					// Num_ was just set to 0, so Num1_ is always 0 for imported lines.
					dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
					dsOP.setValue("Num2_", data.getDouble("Num2_"));
					dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
					dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
					dsOP.setValue("Technician_", data.getString("Technician_"));
					// The dispatch number is written both as the remark and as WPNo_; WPNo_ is
					// what the duplicate check searches.
					dsOP.setValue("Remark_", wkNo);//插入来源单号
					dsOP.setValue("WPNo_", wkNo);//插入来源单号
					// A negative result, meaning the work finished inside the allowed days, is
					// stored as 0.
					dsOP.setValue("OverDays_", overDays < 0 ? 0 : overDays);//异常天数
					dsOP.setValue("StaffCodes_", defalutStaffCode);//默认人员代码
					dsOP.setValue("MachineHead_", machineHead);//默认机头
				}
			}

			// One save covers all appended lines; if it fails, the JSON carries only the error.
			if (!obj.modify()) {
				map.put("msg", obj.getMessage());
				this.getResponse().getWriter().print(new Gson().toJson(map));
				return;
			}

			if (!"".equals(msg.toString())) {
				map.put("msg", msg + "添加成功！");
			} else {
				map.put("msg", "添加成功！");
			}

			// 记忆订单数量
			Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
			map.put("num", dsOP.size());
			map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
			// redirectPage is returned once and then cleared, so a later import from the edit page
			// does not jump again.
			if (bomBuff.hasValue("redirectPage")) {
				map.put("url", bomBuff.getString("redirectPage"));
				bomBuff.setValue("redirectPage", "");
			}
			this.getResponse().getWriter().print(new Gson().toJson(map));
		}
	}

	/**
	 * 根据日期 找到对应的星期几
	 *
	 * @param date 日期
	 * @return String 返回星期的名称
	 */
	private String getWeekOfDate(Date date) {
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); minus one indexes this array,
		// so 1 gives 星期日.
		String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) {
			w = 0;
		}

		return weekDays[w];
	}

	public IPage importSrcap() {
		// Scrap-entry search over earlier reports of the edit page's department. Checked rows go
		// to importSrcapData, with OP as both the source and target types.
		UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
		header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
		header.setPageTitle("报废录入");

		UIFooter footer = jspPage.getFooter();
		footer.setCheckAllTargetId("chkPartCode");
		// Both type names are OP because the rows come from earlier reports of the same kind.
		footer.addButton("加入", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OP.name(), TBType.OP.name()));

		UIToolbar toolbar = jspPage.getToolBar(this);
		UISheetHelp section = new UISheetHelp(toolbar);
		section.addLine("查询本报工部门历史报工明细，导入报工单，录入报废数量与负数转出数量");

		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importSrcap");
			 MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")
		) {
			jspPage.addScriptCode(html -> html.println("trCheck();"));

			BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

			// The department comes from the edit buffer and is shown by name only, read-only. The
			// name is also put in the search buffer so it survives reloads.
			String deptCode = jspPage.getValue(modifyBuff, "deptCode");
			String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);

			// 在此处搜索框布置
			VuiForm search = new VuiForm(jspPage.getContent());
			DataRow dataIn = new DataRow();
			search.action("TFrmBOMDayProduce.importSrcap").buffer(buff).dataRow(dataIn).strict(false);
			int display = ViewDisplay.默认隐藏.ordinal();
			search.templateId(this.getClass().getSimpleName() + "_importSrcap_search");
			if (!isPhone()) {
				display = ViewDisplay.选择显示.ordinal();
				search.templateId(this.getClass().getSimpleName() + "_importSrcap_search_pc");
			}
			SsrFormStyleDefault formStyle = search.defaultStyle();
			search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")));//搜索框

			search.addBlock(formStyle.getString("报工部门", "DeptName").readonly(true));//换成部门汉字
			search.dataRow().setValue("DeptName", deptName);
			search.buffer().setValue("DeptName", deptName);

			search.addBlock(formStyle.getDateRange("报工起始", "TBDate_From", "TBDate_To")
					.placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(0);//日期控件
			dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
			dataIn.setValue("TBDate_To", new FastDate());

			search.addBlock(formStyle.getString("订单单号", "OrdNo_"))
					.display(display);

			//制程名称
			search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog").field("ProcCode_,ProcName_"))
					.display(0);

			search.addBlock(formStyle.getString("管理编号", "ManageNo_")
					.autofocus(true));


			search.loadConfig(this);
			search.readAll(this.getRequest(), "submit");
			String submit = getRequest().getParameter("submit");

			String pageNo = this.getRequest().getParameter("pageno");
			// The search runs only after submit or paging.
			if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
				DataRow headIn = new DataRow();
				headIn.copyValues(search.dataRow());
				// The edit page's department always overrides whatever the form row holds.
				headIn.setValue("DeptCode_", deptCode);

				// 执行搜索
				ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
				if (svr.isFail()) {
					jspPage.setMessage(svr.message());
					return jspPage;
				}
				DataSet dataOut = svr.dataOut();

				DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

				//选择
				AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
				// The checkbox value is the order number, order line, process and department
				// joined by backticks — the four parts importSrcapData reads.
				select.createText((record, html) -> {
					String ordNo = record.getString("OrdNo_");
					String it = record.getString("OrdIt_");
					html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>", ordNo, it, record.getString("ProcCode_"), deptCode);
				});

				//项次
				ItField it = new ItField(grid);
				TBLinkField col1 = new TBLinkField(grid, "报工单号", "TBNo_", "It_");
				DateField col2 = new DateField(grid, "报工日期", "TBDate_");
				DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
				col3.setShortName("");
				StringField col4 = new StringField(grid, "单位", "Unit_", 3);
				StringField col5 = new StringField(grid, "制程", "ProcName_", 4);
				DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_");
				DoubleField col7 = new DoubleField(grid, "单价", "OriUP_");
				StringField col8 = new StringField(grid, "作业员", "WatchStaffName_", 4);

				if (this.getClient().isPhone()) {
					grid.addLine().addItem(select, it, col3);
					grid.addLine().addItem(col1, col2).setTable(true);
					grid.addLine().addItem(col4, col5).setTable(true);
					grid.addLine().addItem(col6, col7).setTable(true);
					grid.addLine().addItem(col8).setTable(true);
				}
			}
		}
		return jspPage;
	}

	/**
	 * 导入报废录入数据
	 *
	 * @throws IOException 输出结果失败时
	 */
	public void importSrcapData() throws IOException {
		// Adds checked scrap-entry rows to the report in the edit buffer and replies with JSON.
		// Rows whose order, line and process already exist are reported and skipped. Others are
		// looked up again through searchDeptOP and appended with zero quantities, with MakeUP_
		// becoming the line's OriUP_.
		JspPageDialog jspPage = new JspPageDialog(this);
		Map<String, Object> map = new HashMap<>();
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
			try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
				String tbNo = jspPage.getValue(buff, "tbNo");
				StringBuilder msg = new StringBuilder();
				DataSet dsOP = obj.open(tbNo);

				String[] products = getRequest().getParameterValues("products");
				// MakeUP_ from the earlier report is mapped to OriUP_, so the new line starts at
				// that unit price.
				String[] sourceFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "MakeUP_", "Rate1_", "Remark_"};
				String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

				if (products == null) {
					map.put("msg", "提交的数据为空！");
					this.getResponse().getWriter().print(new Gson().toJson(map));
					return;
				}

				for (String item : products) {
					// Expects exactly four backtick parts, as produced by the importSrcap
					// checkbox.
					String[] items = item.split("`");
					String ordNo = items[0];
					String ordIt = items[1];
					String procCode = items[2];
					String deptCode = items[3];

					// The duplicate key here is order number, order line and process.
					if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
						msg.append(String.format("%s 单序 %s 制程 %s 已经存在，不允许添加！<br/>", escapeHtml(ordNo),
								escapeHtml(ordIt), escapeHtml(procCode)));
					} else {
						DataRow headIn = new DataRow()
								.setValue("OrdNo_", ordNo)
								.setValue("OrdIt_", ordIt)
								.setValue("ProcCode_", procCode)
								.setValue("DeptCode_", deptCode);
						// The lookup uses the department from the checkbox value, which
						// importSrcap set to the edit page's department.
						ServiceSign svr = ManufactureServices.TAppODToTB.searchDeptOP.callLocal(this, headIn);
						if (svr.isFail()) {
							map.put("msg", svr.message());
							this.getResponse().getWriter().print(new Gson().toJson(map));
							return;
						}

						DataSet data = svr.dataOut();
						dsOP.append();
						// Only the current row of the lookup result is copied.
						dsOP.copyRecord(data.current(), sourceFields, targetFields);
						dsOP.setValue("CorpNo_", getCorpNo());
						dsOP.setValue("TBNo_", tbNo);
						dsOP.setValue("TB_", TBType.OP.name());
						dsOP.setValue("It_", dsOP.recNo());
						dsOP.setValue("Final_", false);
						dsOP.setValue("Num_", 0);
						dsOP.setValue("SrcapNum_", 0);
						dsOP.setValue("OutNum_", 0);

						if (dsOP.isNull("ProcCode_")) {
							dsOP.setValue("ProcCode_", "");
						}
						if (dsOP.isNull("OriUP_")) {
							dsOP.setValue("OriUP_", 0);
						}
						dsOP.setValue("Amount_", 0);
						if (dsOP.getDouble("Rate1_") == 0) {
							dsOP.setValue("Rate1_", 1);
						}
						// Num_ is 0 here, so the piece count is 0 and the user enters quantities
						// afterwards.
						dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
						dsOP.setValue("Num2_", data.getDouble("Num2_"));

						dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
						dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
						dsOP.setValue("Technician_", data.getString("Technician_"));
					}
				}

				if (!obj.modify()) {
					map.put("msg", obj.getMessage());
					this.getResponse().getWriter().print(new Gson().toJson(map));
					return;
				}

				if (!"".equals(msg.toString())) {
					map.put("msg", msg + "添加成功！");
				} else {
					map.put("msg", "添加成功！");
				}

				//记忆订单数量
				Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
				map.put("num", dsOP.size());
				map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
				this.getResponse().getWriter().print(new Gson().toJson(map));
			}
		}
	}

    public IPage importFromDept() throws ServiceExecuteException {
        // Searches lines that the previous department reported, with the edit page's department as
        // the default. Checked rows go to importLastDept through shop_addTBNo, with OD as the
        // source type and OP as the target type.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu(String.format("%s.modify", TFrmBOMDayProduce.class.getSimpleName()), "修改生产报工单");
        header.setPageTitle("从上部门导入");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The three arguments are the source type name, the target type name and the checkbox name
        // to collect.
        footer.addButton("加入", String.format("javascript:shop_addTBNo(getParams('%s', '%s', '%s'))",
                TBType.OD.name(), TBType.OP.name(), "chkPartCode"));

        // 操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选中上一个部门报工的产品明细加入报工单，报工部门与制程查询条件必须选择！");

        // 显示内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.importFromDept");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            String deptCode = jspPage.getValue(modifyBuff, "deptCode");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            buff.setExpires(60 * 60 * 24L);
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // 默认查询最近7天
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            dataIn.setValue("TBDate_To", new FastDate());
            search.action("TFrmBOMDayProduce.importFromDept").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_importFromDept_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_importFromDept_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton()
                    .field("SearchText_")
                    .title("请输入商品搜索"));
            search.addBlock(formStyle.getDateRange("报工日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true));
            // The hard-coded user cannot change the department: a read-only name block plus a
            // hidden code field replace the dialog.
            if (!"18402016".equals(getUserCode())) {
                search.addBlock(formStyle.getCodeName("报工部门", "DeptCode_", "showDepartmentDialog")
                        .placeholder("请点击获取部门"));
            } else {// 个性化需求：报工部门只读
                search.addBlock(formStyle.getString("报工部门", "DeptCode__name").readonly(true));
                search.addBlock(formStyle.getHiddenField("报工部门_", "DeptCode_"));
            }
            // The department code and name are written to both the form row and the buffer.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deptName);
            search.addBlock(formStyle.getString("订单单号", "OrdNo_")).display(display);
            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog")
                    .field("ProcCode_,ProcName_")
                    .placeholder("请点击获取制程")).display(0);
            Proc proc = this.getProcCode();
            dataIn.setValue("ProcCode_", proc.code());
            dataIn.setValue("ProcName_", proc.name());

            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true));
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_")).display(display);
            search.loadConfig(this);
            boolean button = search.readAll(getRequest(), "submit");
            // readAll reports whether submit was pressed. A submit or a page change runs
            // searchLastDept with the form row as it is.
            if (button || getRequest().getParameter("pageno") != null) {
                // The form row goes to the service directly, including the department the user
                // chose.
                ServiceSign svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 显示表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, "选择", 2)
                        .setAlign("center").setShortName("");
                // The department part of the checkbox comes from what the service received, so it
                // matches the department actually searched.
                select.createText((record, html) -> {
                    String ordNo = record.getString("OrdNo_");
                    String it = record.getString("OrdIt_");
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                            ordNo, it, record.getString("ProcCode_"), svr.dataIn().head().getString("DeptCode_"));
                });
                ItField itField = new ItField(grid);
                TBLinkField tbNo = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
                // For the hard-coded user, the order link shows OrdNo_-OrdIt_, for example N1-3.
                if ("18402016".equals(getUserCode())) {// 显示订单单号+订单序号
                    tbNo.createText((record, html) -> html.println(record.getString("OrdNo_") + "-" + record.getString("OrdIt_")));
                }
                DateField tbDate = new DateField(grid, "订单日期", "TBDate_");
                DescSpecField partCode = new DescSpecField(grid, "品名规格", "PartCode_");
                partCode.setShortName("");
                StringField unit = new StringField(grid, "单位", "Unit_", 3);
                StringField procName = new StringField(grid, "制程", "ProcName_", 5);
                DoubleField makeNum = new DoubleField(grid, "生产数量", "MakeNum_", 4);
                DoubleField inNum = new DoubleField(grid, "转入数量", "InNum_", 4);
                DoubleField outNum = new DoubleField(grid, "转出数量", "OutNum_", 4);
                DoubleField procUP = new DoubleField(grid, "加工单价", "ProcUP_", 4);
                // 第二行显示备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                if (getClient().isPhone()) {
                    grid.addLine()
                            .addItem(select, itField, partCode);
                    grid.addLine()
                            .addItem(tbNo, tbDate).setTable(true);
                    grid.addLine()
                            .addItem(unit, procName).setTable(true);
                    grid.addLine()
                            .addItem(inNum, outNum).setTable(true);
                    grid.addLine()
                            .addItem(makeNum, procUP).setTable(true);
                } else {
                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
            }
        }
        return jspPage;
    }

    /**
     * 将选中的上部门报工明细导入当前报工单，以JSON返回结果
     */
    public void importLastDept() throws IOException {
        // Adds checked previous-department lines to the report in the edit buffer and replies with
        // JSON. With enableOPFields on, an existing order/line/process is added again; otherwise
        // it is reported and skipped. New lines take ProcUP_ as OriUP_ and start with zero input
        // and scrap.
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            //  接收单据编号
            String tbNo = jspPage.getValue(buff, "tbNo");
            StringBuilder msg = new StringBuilder();
            DataSet dsOP = obj.open(tbNo);
            String[] products = getRequest().getParameterValues("products");
            // 两部分的属性名称
            String[] sourceFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "ProcUP_", "Rate1_", "Remark_"};
            // The copy maps ProcUP_ of the previous department's row to OriUP_ and keeps the other
            // names.
            String[] targetFields = {"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            for (String item : products) {
                // Four backtick parts, as built by the importFromDept checkbox.
                String[] items = item.split("`");
                String ordNo = items[0];//订单单号
                String ordIt = items[1];//订单项次
                String procCode = items[2];//制程编号
                String deptCode = items[3];
                // 判断制程明细是否已经存在
                if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode) && !CorpConfig.enableOPFields(this)) {
                    // 已经存在，不允许再添加
                    msg.append(String.format("%s 单序 %s 制程 %s 已经存在，不允许添加！<br/>", ordNo, ordIt, procCode));
                } else {
                    // 查询上一部门的报工记录
                    DataRow headIn = new DataRow();
                    headIn.setValue("OrdNo_", ordNo)//订单单号
                            .setValue("OrdIt_", ordIt)//商品项次
                            .setValue("ProcCode_", procCode)//本次报工制程
                            .setValue("DeptCode_", deptCode);//本次报工部门
                    ServiceSign svr = ManufactureServices.TAppODToTB.searchLastDept.callLocal(this, headIn);
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    DataSet data = svr.dataOut();
                    // The line is appended before the copy, and recNo afterwards gives its
                    // position as It_.
                    dsOP.append();
                    // 从查询上部门拉取出数据匹配到当前单据
                    dsOP.copyRecord(data.current(), sourceFields, targetFields);
                    dsOP.setValue("CorpNo_", getCorpNo());
                    dsOP.setValue("TBNo_", tbNo);
                    dsOP.setValue("TB_", TBType.OP.name());
                    dsOP.setValue("It_", dsOP.recNo());
                    dsOP.setValue("Final_", false);
                    dsOP.setValue("Num_", 0);//入账数量
                    dsOP.setValue("SrcapNum_", 0);
                    if (dsOP.isNull("ProcCode_")) dsOP.setValue("ProcCode_", "");
                    if (dsOP.isNull("OriUP_")) dsOP.setValue("OriUP_", 0);
                    // 转出数量默认取入账数量
                    dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));//转出数量
                    // OutNum_ first copies Num_, which is 0. For 204017 and 204020, both OutNum_
                    // and Num_ take the previous MakeNum_. The amount is then OriUP_ × OutNum_,
                    // for example 2.5 × 40 = 100, or 0 for other corporations.
                    if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                        dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                        dsOP.setValue("Num_", data.getDouble("MakeNum_"));
                    }
                    // 金额 = 单价 * 转出数量
                    dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
                    if (dsOP.getDouble("Rate1_") == 0) {
                        // 默认换算比率为1
                        dsOP.setValue("Rate1_", 1);
                    }
                    // The piece count uses Num_, so it stays 0 except for the two corporations
                    // above; a Rate1_ of 0 was replaced by 1 first.
                    dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_")); //计价数量
                    // 个性化需求：记录原生产报工单编号OPNo_和项次OPIt_
                    if ("18402016".equals(getUserCode())) {
                        // For the hard-coded user, the source report number and line are recorded
                        // — the same fields createOP fills.
                        dsOP.setValue("OPNo_", data.getString("TBNo_"));
                        dsOP.setValue("OPIt_", data.getInt("It_"));
                    }
                    // 带入上一部门记录中的额外信息
                    dsOP.setValue("Num2_", data.getDouble("Num2_"));//合格数量
                    dsOP.setValue("MachineNo_", data.getString("MachineNo_"));//机台号
                    dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));//跟线人员
                    dsOP.setValue("Technician_", data.getString("Technician_"));//修机技术员
                }
            }
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            if (!"".equals(msg.toString())) {
                map.put("msg", msg + "添加成功！");
            } else {
                map.put("msg", "添加成功！");
            }
            Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
            map.put("num", dsOP.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    public IPage scanBarcode() {
        // Barcode scanning page: a process picker, a barcode field and two radios for +1 (入库) and
        // -1 (退回) post to scanGoods. Values and one-shot flags come from the scanBarcode buffer;
        // warn and success play a sound once and are then reset.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu(String.format("%s.modify", TFrmBOMDayProduce.class.getSimpleName()), "修改生产报工单");
        header.setPageTitle("条码扫描");
        // 操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("通过条码扫描添加报工产品");
        // 显示窗体
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.scanBarcode")) {
            // The script file and the inline calls below drive the scanning form on the client.
            jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce_scanBarcode.js");
            // js的辅助数
            String num = jspPage.getValue(buff, "num");
            // Gson turns the stored value into a quoted JavaScript string literal with quotes
            // escaped, so it can be placed inside page_main(...).
            String numLiteral = new Gson().toJson(num);
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('content #form1');");
                html.println("page_main(%s);", numLiteral);
                html.println("clearNearHidden();");
            });
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmBOMDayProduce.scanGoods");
            form.setId("form1");
            // 制程名称
            CodeNameField col1 = new CodeNameField(form, "制程名称", "ProcCode_");
            col1.setNameField("ProcName_");
            col1.setDialog("showBOMProcessDialogDialog");
            col1.setReadonly(true).setPlaceholder("请点击选择制程");
            // The process and barcode are refilled from the buffer, so repeated scans keep the
            // chosen process.
            form.current().setValue(col1.getField(), jspPage.getValue(buff, "ProcCode_"));
            form.current().setValue(col1.getNameField(), jspPage.getValue(buff, "ProcName_"));
            // 条码
            StringField col2 = new StringField(form, "条码", "Barcode_");
            col2.setAutofocus(true).setOnclick("this.select()");
            form.current().setValue(col2.getField(), jspPage.getValue(buff, "Barcode_"));
            // 扫入数量的加减
            StringField col3 = new StringField(form, "入库", "num1");
            // The radios carry the signed step: 1 adds a scanned unit, -1 returns one.
            col3.setHtmType("radio").setValue("1");
            StringField col4 = new StringField(form, "退回", "num2");
            col4.setHtmType("radio").setValue("-1");
            // 错误信息的提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 警告的语音
            if (buff.getBoolean("warn")) {
                // The warn flag is cleared right after queuing the sound, so a reload stays
                // silent.
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                buff.setValue("warn", false);
            }
            // 成功的语音
            if (buff.getBoolean("success")) {
                jspPage.addScriptCode(html -> html.print("playSuccessVoice();"));
                buff.setValue("success", false);
            }
        }
        return jspPage;
    }

    public IPage scanGoods() {
        // Handles one scan. num defaults to 1 when missing or not numeric; an empty barcode or
        // process raises a validation error; appendToOP does the work. Every outcome, including
        // exceptions from appendToOP, becomes a buffered message with a success or warn flag
        // before the user returns to scanBarcode.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.scanBarcode")) {
            // strToDoubleDef returns 1 when the value cannot be read as a number.
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            try {
                String barcode = jspPage.getValue(buff, "Barcode_");
                if ("".equals(barcode))
                    throw new DataValidateException("条码不允许为空！");
                // 读取制程名称并存入缓存
                jspPage.getValue(buff, "ProcName_");
                String procCode = jspPage.getValue(buff, "ProcCode_");
                if (procCode == null || "".equals(procCode))
                    throw new DataValidateException("制程不允许为空！");
                appendToOP(num, barcode, procCode);
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                buff.setValue("warn", true);
            }
        }
        return new RedirectPage(this, "TFrmBOMDayProduce.scanBarcode");
    }

    /**
     * 本类的插件接口
     * 
     */
    public interface TFrmBOMDayProduce_appendToOPImpl extends PluginsImpl {
        /**
         * Each plugin receives the service chosen so far and returns the one to use; appendToOP
         * starts from SearchODToOP.
         */
        public ServiceSign appendToOP_getService(ServiceSign svr);
    }

    /**
     * 按条码将订单制程加入当前报工单，数量为负时表示退回扫描
     */
    private void appendToOP(double num, String barcode, String procCode) throws WorkingException {
        // Scan steps: resolve the barcode to an order line, check its scan state against the
        // direction, reject a voided report, look up the order line for the process, add to or
        // create the report line, save, and then record or remove the barcode scan. Any failure
        // throws a WorkingException for scanGoods to show.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBOMDayProduce.class.getSimpleName() + ".modify");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String opNo = buff.getString("tbNo");
            // The original sign is kept because num is changed when an existing line is updated,
            // and the sign decides below whether the barcode is saved or removed.
            double oldNum = num;
            LocalService svr1 = new LocalService(this, "SvrPartBarcode.searchBarcode");
            // searchBarcode maps the barcode to the order number and order line it belongs to.
            if (!svr1.exec("Barcode_", barcode)) {
                throw new WorkingException(svr1.message());
            }
            String ordNo = svr1.dataOut().getString("TBNo_");
            int ordIt = svr1.dataOut().getInt("It_");
            LocalService svr2 = new LocalService(this, "SvrPartBarcode.checkBarcode");
            // checkBarcode succeeding means the barcode may be scanned in. A failure blocks a
            // positive scan, while a success blocks a return (negative) scan because there is
            // nothing to return.
            if (!svr2.exec("Barcode_", barcode)) {
                if (num > 0) {
                    throw new WorkingException(svr2.message());
                }
            } else if (num < 0) {
                throw new WorkingException("该条码还未扫描过，不允许做退回扫描！");
            }
            DataSet dsOP = obj.open(opNo);
            // Reports with status -1 cannot receive scans.
            if (dsOP.head().getInt("Status_") == -1) {
                throw new WorkingException(String.format("报工单 %s 已作废，请重新打开一张草稿单扫描！", opNo));
            }
            // Order fields are renamed on copy: TBNo_/It_ of the search row become OrdNo_/OrdIt_.
            String[] sourceFields = { "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_",
                    "Remark_" };
            String[] targetFields = { "OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_",
                    "Remark_" };
            // Plugins may swap this service for another before the lookup.
            ServiceSign sign = ManufactureServices.TAppODToTB.SearchODToOP;
            List<TFrmBOMDayProduce_appendToOPImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TFrmBOMDayProduce_appendToOPImpl.class);
            for (TFrmBOMDayProduce_appendToOPImpl plugins : pluginsList) {
                sign = plugins.appendToOP_getService(sign);
            }
            // The lookup is limited to the edit page's department from the buffer.
            ServiceSign svr3 = sign.callLocal(this, DataRow.of("TBNo_", ordNo, "It_", ordIt, "ProcCode_", procCode,
                    "DeptCode_", buff.getString("deptCode")));
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            // An empty result means the order line has no such process for this department.
            if (data.eof()) {
                throw new WorkingException("未找到该制程对应的订单记录，无法添加！");
            }
            // For example, OutNum_ 5 and SrcapNum_ 2 with a +1 scan give OutNum_ 6 and Num_ 8; a
            // -1 scan gives OutNum_ 4 and Num_ 6.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                dsOP.edit();
                // The new count is based on OutNum_, which excludes SrcapNum_, and is then
                // written to OutNum_. Num_ is recomputed from that, so the scrap count is added
                // once.
                num += dsOP.getDouble("OutNum_");
                dsOP.setValue("OutNum_", num);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
            } else {
                // New line: the order fields are copied, OutNum_ = num and there is no scrap, so
                // Num_ = num and Amount_ = OriUP_ × num.
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", getCorpNo());
                dsOP.setValue("TBNo_", opNo);
                dsOP.setValue("ProcCode_", procCode);
                dsOP.setValue("TB_", TBType.OP.name());
                dsOP.setValue("It_", dsOP.recNo());
                dsOP.setValue("Final_", false);
                if (dsOP.isNull("ProcCode_")) {
                    dsOP.setValue("ProcCode_", "");
                }
                if (dsOP.isNull("OriUP_")) {
                    dsOP.setValue("OriUP_", 0);
                }
                dsOP.setValue("OutNum_", num);
                dsOP.setValue("SrcapNum_", 0);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
                if (dsOP.getDouble("Rate1_") == 0) {
                    dsOP.setValue("Rate1_", 1);
                }
            }
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            // getInt truncates, so a line left with less than one unit out (for example 0 after
            // returning the last unit, or 0.5) is deleted and the head is flagged ScanBarcode.
            if (dsOP.getInt("OutNum_") <= 0) {
                dsOP.head().setValue("ScanBarcode", true);
                dsOP.delete();
            }
            // The report is saved before the barcode record changes, so a failed save leaves the
            // barcode state untouched.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            DataRow headIn = DataRow.of("TBNo_", ordNo, "It_", ordIt, "Barcode_", barcode, "ProcCode_", procCode,
                    "OPNo_", opNo);
            // Positive scans save the barcode against this report; negative scans delete that
            // link.
            if (oldNum > 0) {
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
                if (svr4.isFail()) {
                    throw new WorkingException(svr4.message());
                }
            } else {
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
                if (svr4.isFail()) {
                    throw new WorkingException(svr4.message());
                }
            }
            // The cart count is refreshed with the line count after the scan.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OP, opNo, dsOP.size());
        }
    }

    public IPage setODCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOMDayProduce", "生产报工单");
        page.addMenuPath("TFrmBOMDayProduce.modify", "修改生产报工单");
        page.addMenuPath("TFrmBOMDayProduce.searchODToOP", "查找订单");
        page.setOwnerPage("TFrmBOMDayProduce.searchODToOP");
        page.setAction("TFrmBOMDayProduce.setODCustomGrid");
        page.call();
        return page;
    }

    /**
     * 查找单据
     * 
     * @return page
     * @throws ServiceExecuteException
     */
    public IPage searchODToOP() throws ServiceExecuteException {
        // Order search for adding lines. Criteria stay in the searchODToOP buffer for a day, the
        // department comes from the edit buffer, and the search runs only on submit or paging.
        // Checked rows carry the order number, line and process joined by '=', the format
        // appendBody parses.
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmBOMDayProduce.class.getSimpleName(), "生产报工单");
        header.addLeftMenu(TFrmBOMDayProduce.class.getSimpleName() + ".modify", "修改生产报工单");
        header.setPageTitle("查找订单");

        // 底部按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchODToOP");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addShopping('OP')");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBOMDayProduce.class.getSimpleName() + ".searchODToOP");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        TFrmBOMDayProduce.class.getSimpleName() + ".modify");) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
                // For 194005, the unfinished-only box is ticked on load by script.
                if ("194005".equals(getCorpNo())) {
                    html.println("$('#MKFinish_').attr('checked', 'checked');");
                }
            });
            // 24 * 3600 is passed as the buffer's expiry, so saved criteria outlive a single
            // visit.
            buff.setExpires(24 * 3600L);
            // 204017 searches from the first day of the month six months back instead of seven
            // days back, and gets a barcode filter.
            boolean is204017 = "204017".equals(getCorpNo());
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(TFrmBOMDayProduce.class.getSimpleName() + ".searchODToOP").buffer(buff).dataRow(dataIn)
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 第1行
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(ViewDisplay.强制显示.ordinal());
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            if (is204017) {
                dataIn.setValue("TBDate_From",
                        new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            }
            dataIn.setValue("TBDate_To", new FastDate());
            // 第2行
            search.addBlock(formStyle.getString("订单单号", "TBNo_")).display(display);
            // 第3行
            search.addBlock(formStyle.getDateRange("交期日期", "OutDate_From", "OutDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(display);
            // 第3行
            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);

            // 第4行
            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog")
                    .field("ProcCode_,ProcName_")).display(display);
            Proc proc = this.getProcCode();
            // The process filter starts at the user's default process from getProcCode.
            dataIn.setValue("ProcCode_", proc.code).setValue("ProcName_", proc.name);
            // 第5行
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            // 第6行
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            // 第7行
            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true));
            if (is204017) {
                search.addBlock(formStyle.getString("条码查询", "Barcode_"));
            }
            // 第8行
            search.addBlock(formStyle.getBoolean("查看所有订单", "ShowAll")).display(display);
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_")).display(display);
            search.addBlock(formStyle.getBoolean("已投大于生产数量不显示", "NotFinish")).display(display);

            // 开始读取字段信息
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The department is set before the form row is copied, so a DeptCode_ in the form row
            // would override it.
            if (getRequest().getParameter("submit") != null || getRequest().getParameter("pageno") != null) {
                DataRow headIn = new DataRow() //
                        .setValue("DeptCode_", modifyBuff.getString("deptCode"));
                headIn.copyValues(search.dataRow());

                // The result feeds either phone cards or the PC grid below.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    // The phone checkbox value is built per card from the current dataOut row as
                    // TBNo_=It_=ProcCode_.
                    block4.slot0(
                            chunkStyle.getCheckboxIt("chkPartCode", () -> String.format("%s=%s=%s", dataOut.getString("TBNo_"),
                                    dataOut.getString("It_"), dataOut.getString("ProcCode_"))));
                    block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    VuiBlock1101 block21 = new VuiBlock1101(chunk);
                    block21.slot0(chunkStyle2.getCustomRowString("订单单号", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }));
                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                    block11.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                    block11.slot2(chunkStyle.getString2("单位", "Unit_"));
                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getString2("计划交期", "OutDate_"));
                    block31.slot1(chunkStyle.getString2("制程", "ProcName_"));
                    block31.slot2(chunkStyle.getNumber("生产数量", "MakeNum_"));
                    VuiBlock3201 block41 = new VuiBlock3201(chunk);
                    block41.slot0(chunkStyle.getNumber("已投", "FinishNum"));
                    block41.slot1(chunkStyle.getNumber("加工单价", "OriUP_"));
                    // 164003 and 184009 show the customer, linked to CusInfo; 164003 also shows
                    // the order quantity.
                    if ("164003".equals(getCorpNo()) || "184009".equals(getCorpNo())) {
                        block41.slot2(chunkStyle.getString2("客户简称", "CusName").url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return url.getUrl();
                        }));

                        if ("164003".equals(getCorpNo())) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(chunkStyle.getRowNumber("订单数量", "Num_"));
                        }
                        if ("131001".equals(getCorpNo())) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(chunkStyle.getRowString2("部门", "DeptName"));
                        }
                    } else if ("131001".equals(getCorpNo()))
                        block41.slot2(chunkStyle.getString2("部门", "DeptName"));
                    else
                        block41.ratio(1, 2, 0);
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        String ordNo = record.getString("TBNo_");
                        String it = record.getString("It_");
                        html.print(
                                "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s\"/>",
                                ordNo, it, record.getString("ProcCode_"));
                    });
                    new ItField(grid);
                    new TBLinkField(grid, "订单单号", "TBNo_", "It_");
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                    if ("164003".equals(getCorpNo()) || "184009".equals(getCorpNo()))
                        new CusField(grid, "客户简称", "CusCode_", "CusName");
                    new DateField(grid, "订单日期", "TBDate_");
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    new DateField(grid, "计划交期", "OutDate_");
                    new StringField(grid, "制程", "ProcName_", 5);
                    if ("131001".equals(getCorpNo()))
                        new StringField(grid, "部门", "DeptName", 4);
                    if ("164003".equals(getCorpNo()))
                        new DoubleField(grid, "订单数量", "Num_", 4);
                    new DoubleField(grid, "生产数量", "MakeNum_", 4);
                    new DoubleField(grid, "已投", "FinishNum", 3);

                    new DoubleField(grid, "加工单价", "OriUP_", 4);
                    if ("224005".equals(getCorpNo()))
                        new DoubleField(grid, "欠交数量", "NoPay_", 4).setReadonly(true).setShortName("欠交数量");
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "_blank");
                    new StringField(line1, "备注", "Remark_");
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    // Remark sub-lines are hidden for rows without a remark.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchODToOP", null, true);
                }

                /* 表格自定义 */
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmBOMDayProduce.setODCustomGrid").setName("表格自定义");
            }
        }
        return jspPage;
    }

    /**
     * ShoppingForm callback: adds the products chosen on searchODToOP to the report in the edit
     * buffer. Each '='-joined product is checked for a duplicate (skipped unless enableOPFields is
     * on), looked up through SearchODToOP with the edit department and the saved show-all flag,
     * and appended; a failed lookup stops without saving. Results and the new count go to the
     * handle passed in, and any exception becomes its message.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.searchODToOP")
        ) {
            try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                StringBuilder msg = new StringBuilder();

                // 获取当前的明细档
                DataSet dsOP = obj.open(tbNo);
                // Products come from a request attribute, not a parameter.
                String[] products = (String[]) this.getRequest().getAttribute("products");

                // 是否请求所有的BOM表
                String showAll = bomBuff.getString("showAll");

                // 定义新增商品的明细档
                String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

                // Up to three '='-separated parts are read; missing ones stay empty.
                for (String product : products) {
                    String ordIt = "";
                    String ordNo = "";
                    String procCode = "";
                    String[] items2 = product.split("=");
                    if (items2.length > 2) {
                        procCode = items2[2];
                    }
                    if (items2.length > 1) {
                        ordIt = items2[1];
                    }
                    if (items2.length > 0) {
                        ordNo = items2[0];
                    }

                    // 先判断订单是否在生产管理单中已经插入过了
                    if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode) && !CorpConfig.enableOPFields(this)) {
                        msg.append(String.format("%s 单序 %s 制程 %s 已经存在，不允许添加！<br/>", ordNo, ordIt, procCode));
                        continue;
                    }

                    // 检索该订单最新的bom档案
                    DataRow headIn = new DataRow().setValue("TBNo_", ordNo).setValue("It_", ordIt);
                    // An empty process is left out of the lookup instead of being sent as empty.
                    if (!"".equals(procCode)) {
                        headIn.setValue("ProcCode_", procCode);
                    }
                    headIn.setValue("DeptCode_", buff.getString("deptCode"));

                    // 当有请求所有的BOM表时
                    if (!"".equals(showAll)) {
                        headIn.setValue("ShowAll", showAll);
                    }
                    ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        // Returning here skips obj.modify(), so lines appended earlier in this
                        // call are not saved.
                        return;
                    }
                    DataSet data = svr.dataOut();

                    dsOP.append();
                    // Only the current row of the lookup result is copied onto the new line.
                    dsOP.copyRecord(data.current(), sourceFields, targetFields);
                    dsOP.setValue("CorpNo_", this.getCorpNo());
                    dsOP.setValue("TBNo_", tbNo);
                    dsOP.setValue("TB_", TBType.OP.name());
                    // It_ is the new line's position in the report.
                    dsOP.setValue("It_", dsOP.recNo());
                    dsOP.setValue("Final_", false);
                    dsOP.setValue("Num_", 0);//转入数量
                    dsOP.setValue("SrcapNum_", 0);//报废数量

                    if (dsOP.isNull("ProcCode_")) {
                        dsOP.setValue("ProcCode_", "");
                    }
                    if (dsOP.isNull("OriUP_")) {
                        dsOP.setValue("OriUP_", 0);
                    }

                    // 给出数量，默认转出数量
                    dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
                    // 若自动审核，则给分配数量自动生成
                    if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {
                        // For 204017 and 204020, OutNum_ takes MakeNum_ and the head asks for
                        // CheckToBA; other corporations keep OutNum_ = Num_ = 0.
                        dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                        dsOP.head().setValue("CheckToBA", true);
                    }

                    // 金额 = 单价 * 转出数量
                    dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
                    if (dsOP.getDouble("Rate1_") == 0) {
                        dsOP.setValue("Rate1_", 1);
                    }
                    // 生产件数 = 预计转入数量 / 转换率
                    dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));

                    dsOP.setValue("Num2_", data.getDouble("Num2_"));
                    dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                    dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                    dsOP.setValue("Technician_", data.getString("Technician_"));
                }

                // 检查数据，并保存数据
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }

                if (!"".equals(msg.toString())) {
                    // Duplicate notes come first, followed by the success text.
                    sh.addMessage(msg + "添加成功!");
                } else {
                    sh.addMessage("已添加商品至单据 " + tbNo);
                }

                sh.setResult(true);
                sh.setNum(dsOP.size());
                Application.getBean(this, ShoppingImpl.class).write(TBType.OP, tbNo, dsOP.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 报工进度查询
     */
    public IPage searchOPProcess() {
        // Progress per order line and department: a month-to-date default range; submit or paging
        // runs SearchOPProcess; an optional filter drops finished or non-positive-difference rows;
        // then come the cards or grid, an export link, a customization link, and totals of input,
        // out and scrap over the rows kept.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.setPageTitle("报工进度查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchOPProcess");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.searchOPProcess")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            DataRow dataRow = new DataRow();
            // The range starts on the first day of the current month.
            dataRow.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmBOMDayProduce.searchOPProcess");
            search.templateId(this.getClass().getSimpleName() + "searchOPProcess_search");
            
            var style = search.defaultStyle();
            search.addBlock(style.getString("订单单号", "OrdNo_"));
            search.addBlock(style.getDate("单号起始", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getDate("单号截止", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")).display(0);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog"));
            search.addBlock(style.getString("商品搜索", "SearchText_"));
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("报工单号", "TBNo_"));
            search.addBlock(style.getBoolean("只查未完成订单", "Diff"));
            search.addBlock(style.getSubmitButton());
            
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");

            if (submit != null && !"".equals(submit) || pageno != null && !"".equals(pageno)) {
                // 获取查询单据汇总相关信息
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The whole form row goes to the service; Diff is also checked locally below.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchOPProcess.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // 当勾选“只查未完成订单”时进行筛选，删除已完成或“差异数量”不大于0的数据
                if (headIn.hasValue("Diff")) {
                    // With Diff ticked, rows with MKFinish_ above 0 or DiffNum_ at or below 0 are
                    // dropped; for example, DiffNum_ 0 is dropped and 3 is kept unless finished.
                    while (dataOut.fetch()) {
                        if (dataOut.getInt("MKFinish_") > 0 || dataOut.getDouble("DiffNum_") <= 0) {
                            dataOut.delete();
                        }
                    }
                }
                // The cursor goes back to the first row before rendering.
                dataOut.first();

                if (this.getClient().isPhone()) {
                    var chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    
                    var block7 = new VuiBlock310101(chunk);
                    block7.slot0(chunkStyle.getIt());
                    block7.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    block7.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmBOMDayProduce.detailOP");
                        url.putParam("deptCode", dataOut.getString("DeptCode_"));
                        url.putParam("tbNo", dataOut.getString("OrdNo_"));
                        url.putParam("it", dataOut.getString("OrdIt_"));
                        return url.getUrl();
                    }).text("明细"));
                    
                    var block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString2("订单单号", "OrdNo_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        // The first two characters of the order number choose the page: if they
                        // equal TBType.OD's name, TFrmTranOD.modify opens; anything else opens
                        // TFrmTranMK.modify.
                        if (TBType.OD.name().equals(dataOut.getString("OrdNo_").substring(0, 2))) {
                            url.setSite("TFrmTranOD.modify");
                        } else {
                            url.setSite("TFrmTranMK.modify");
                        }
                        url.putParam("tbNo", dataOut.getString("OrdNo_"));
                        return url.getUrl();
                    }));

                    block11.slot1(chunkStyle.getString2("序", "OrdIt_"));
                    block11.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));
                    
                    var block21 = new VuiBlock3201(chunk);
                    block21.slot0(chunkStyle.getNumber("排产数", "MakeNum_"));
                    block21.slot1(chunkStyle.getString2("报工单位", "DeptName"));
                    block21.slot2(chunkStyle.getString2("单位", "Unit_"));

                    var block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getNumber("转入数量", "Num_"));
                    block31.slot1(chunkStyle.getNumber("转出数量", "OutNum_"));
                    block31.slot2(chunkStyle.getNumber("报废数量", "SrcapNum_"));
                    
                    var block41 = new VuiBlock3201(chunk);
                    block41.slot0(chunkStyle.getNumber("差异数量", "DiffNum_"));
                    block41.slot1(chunkStyle.getNumber("件数", "Num1_"));
                    if (CorpConfig.enableOPFields(this)) {
                        block41.slot2(chunkStyle.getNumber("不良数", "DefectiveNum_"));
                        var block51 = new VuiBlock1201(chunk);
                        // The defect rate is printed through getDouble(..., -2) with a percent
                        // sign appended.
                        block51.slot0(chunkStyle2.getCustomString("不良率", "DefectiveRate_", () -> dataOut.getDouble("DefectiveRate_", -2) + "%"));
                    } else {
                        block41.ratio(1, 2, 0);
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                    new ItField(grid);
                    AbstractField col1 = new StringField(grid, "订单单号", "OrdNo_", 6).setShortName("");
                    col1.createUrl((line, url) -> {
                        if (TBType.OD.name().equals(line.getString("OrdNo_").substring(0, 2))) {
                            url.setSite("TFrmTranOD.modify");
                        } else {
                            url.setSite("TFrmTranMK.modify");
                        }
                        url.putParam("tbNo", line.getString("OrdNo_"));
                    });
                    new StringField(grid, "序", "OrdIt_", 2);
                    AbstractField col16 = new StringField(grid, "英文名称", "EnDescSpec", 8);
                    col16.createText((line, html) -> {
                        if (!Utils.isEmpty(line.getString("EnSpec_"))) {
                            html.print(line.getString("EnDesc_") + "，" + line.getString("EnSpec_"));
                        } else {
                            html.print(line.getString("EnDesc_"));
                        }
                    });
                    new StringField(grid, "管理编号", "ManageNo_", 6);
                    new StringField(grid, "报工单位", "DeptName", 6);
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 2);
                    new DoubleField(grid, "排产数", "MakeNum_", 3);
                    new DoubleField(grid, "件数", "Num1_", 3);
                    new DoubleField(grid, "转入数量", "Num_", 3);
                    new DoubleField(grid, "转出数量", "OutNum_", 3);
                    new DoubleField(grid, "报废数量", "SrcapNum_", 3);
                    new DoubleField(grid, "差异数量", "DiffNum_", 3);
                    DoubleField col12 = new DoubleField(grid, "报废率", "SrcapRate_", 4);
                    // The scrap rate is shown as the stored number followed by %, for example
                    // 2.5%.
                    col12.createText((line, html) -> html.println(line.getDouble("SrcapRate_") + "%"));
                    
                    AbstractField col14 = null;
                    if (CorpConfig.enableOPFields(this)) {
                        new DoubleField(grid, "不良数", "DefectiveNum_", 3);
                        col14 = new DoubleField(grid, "不良率", "DefectiveRate_", 3);
                        col14.createText((line, html) -> html.println(line.getDouble("DefectiveRate_") + "%"));
                    }

                    OperaField opera2 = new OperaField(grid);
                    opera2.setWidth(3);
                    opera2.setField("opera2");
                    opera2.setValue("明细");
                    opera2.setShortName("");
                    opera2.createUrl((line, url) -> {
                        url.setSite("TFrmBOMDayProduce.detailOP");
                        url.putParam("deptCode", line.getString("DeptCode_"));
                        url.putParam("tbNo", line.getString("OrdNo_"));
                        url.putParam("it", line.getString("OrdIt_"));
                        url.setTarget("TFrmBOMDayProduce.detailOP");
                    });

                    AbstractGridLine gridLine = grid.getLine(1);
                    new StringField(gridLine, "", "_blank");
                    new StringField(gridLine, "备注", "Remark_");
                    gridLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    // 在行输出之前判断是否输出，如果备注字段数据为空，则不输出该行，反之输出
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });

                    // 锁定和隐藏某些字段 
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col16);

                    // 加载列配置
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The English-name column is the special field handed to the manager; the flag
                    // says whether any rows came back.
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchOPProcess", items, grid.dataSet().size() > 0);
                }

                // 导出Excel
                UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName("导出Excel");
                url.setSite("TFrmBOMDayProduce.exportOPProcess");
                // The export link reuses this search call's id and export key.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // 表格自定义
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url2 = section.addUrl();
                url2.setName("表格自定义").setSite("TFrmBOMDayProduce.setSearchCustomGrid");

                // 汇总数量
                UISheetLine section2 = new UISheetLine(toolbar);
                // Totals run over the rows left after the Diff filter.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OutNum_", "SrcapNum_");
                sum.run();
                UIComponent line2 = new UIComponent(section2);
                new StrongItem(line2).setName("转入数量").setValue(sum.getDouble("Num_"));
                UIComponent line3 = new UIComponent(section2);
                new StrongItem(line3).setName("转出数量").setValue(sum.getDouble("OutNum_"));
                UIComponent line4 = new UIComponent(section2);
                new StrongItem(line4).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
            }

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 进度查询-设置自定义表格
     */
    public IPage setSearchCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOMDayProduce", "生产报工单");
        page.addMenuPath("TFrmBOMDayProduce.searchOPProcess", "报工进度查询");
        page.setOwnerPage("TFrmBOMDayProduce.searchOPProcess");
        page.setAction("TFrmBOMDayProduce.setSearchCustomGrid");
        page.call();
        return page;
    }

    /**
     * 导出Excel
     */
    public IPage exportOPProcess() throws WorkingException {
        // Exports progress by replaying searchOPProcess from page 1 through the export queue.
        return new ExportExcelQueue(this).export(
                "TFrmBOMDayProduce.searchOPProcess?pageno=1",
                "TFrmBOMDayProduce.searchOPProcess",
                "TFrmBOMDayProduce.exportOPProcess");
    }

    /**
     * Marker plugin with no methods: check() only tests whether one is present.
     */
    public interface TFrmBOMDayProcuce_checkImpl extends PluginsImpl {
    }

    public IPage detailOP() {
        // Lists the report lines of one order line for one department from getPartOPDetail;
        // deptCode, tbNo and it are taken through this page's buffer.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu("TFrmBOMDayProduce.searchOPProcess", "报工进度查询");
        header.setPageTitle("报工进度明细");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.detailOP")) {

            String deptCode = jspPage.getValue(buff, "deptCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("报工进度明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);

            // The department key sent here is DeptCode, without the trailing underscore the other
            // fields use.
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                    DataRow.of("DeptCode", deptCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单据编号", "TBNo_")
                        .url(() -> {
                            UIUrl url = new UIUrl();
                            // The document link type comes from the first two characters of TBNo_.
                            TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getHref();
                        }));
                block1.slot1(chunkStyle.getString2("单序", "It_"));
                block1.slot2(chunkStyle.getString2("制程", "ProcName_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("投产数量", "Num_"));
                block2.slot1(chunkStyle.getNumber("转出数量", "OutNum_"));
                block2.slot2(chunkStyle.getNumber("报废数量", "SrcapNum_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, "单据编号", "TBNo_");
                StringField col3 = new StringField(grid, "单序", "It_", 3);
                col3.setAlign("center");
                new StringField(grid, "报工单位", "DeptName", 6);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "制程", "ProcName_", 4);
                new DoubleField(grid, "投产数量", "Num_", 4);
                new DoubleField(grid, "转出数量", "OutNum_", 4);
                new DoubleField(grid, "报废数量", "SrcapNum_", 4);

                var col10 = new OperaField(grid);
                col10.setWidth(3);
                col10.setField("opera2");
                col10.setValue("备注");
                col10.setName("备注");
                col10.setShortName("");
                // The remark toggle uses row id 'tr' + recNo + '_1', as on the edit page.
                col10.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }

        return jspPage;
    }

    public IPage updateOriUP() {
        // Re-prices the report in the edit buffer. Each line asks getProcUP with the department,
        // process, part, OutNum_ as Num_, MakeNum and the order reference. A non-zero price
        // replaces OriUP_ and sets Amount_ = OutNum_ × price rounded to two decimals; a zero price
        // leaves the line unchanged. Any lookup failure stops before saving; otherwise the whole
        // set goes to Modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBOMDayProduce.modify")) {
            ServiceSign svr1 = ManufactureServices.TAppODToTB.download.callLocal(this, DataRow.of(
                    "TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // 给每个制程赋值单价，更新单价
            var deptCode = dataOut.head().getString("DeptCode_");
            for (DataRow ds : dataOut) {
                var partCode = ds.getString("PartCode_");

                var headIn = new DataRow();
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("ProcCode_", ds.getString("ProcCode_"));
                headIn.setValue("PartCode_", partCode);
                // The out quantity is sent as Num_, so quantity-dependent pricing is based on what
                // was handed on.
                headIn.setValue("Num_", ds.getDouble("OutNum_"));
                headIn.setValue("MakeNum", ds.getDouble("MakeNum"));
                headIn.setValue("OrdNo_", ds.getString("OrdNo_"));
                headIn.setValue("OrdIt_", ds.getString("OrdIt_"));

                var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }

                double oriUP = svr3.dataOut().getDouble("OriUP_");
                if (oriUP != 0) {
                    ds.setValue("OriUP_", oriUP);
                    // For example, OutNum_ 7 at price 0.333 gives 2.331, stored as 2.33.
                    ds.setValue("Amount_", Utils.roundTo(ds.getDouble("OutNum_") * oriUP, -2));
                }
            }

            var svr2 = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    public IPage getOriUP() {
        // Price lookup for the page script: returns getProcUP's OriUP_ as JSON, or 0 when the
        // service fails. The order line is read from a parameter named OrdIt_, unlike the others.
        String partCode = this.getRequest().getParameter("partCode");
        String deptCode = this.getRequest().getParameter("deptCode");
        String procCode = this.getRequest().getParameter("procCode");
        String num = this.getRequest().getParameter("num");
        String makeNum = this.getRequest().getParameter("makeNum");
        String ordNo = this.getRequest().getParameter("ordNo");
        String ordIt = this.getRequest().getParameter("OrdIt_");

        var headIn = new DataRow();
        headIn.setValue("DeptCode_", deptCode)
                .setValue("ProcCode_", procCode)
                .setValue("PartCode_", partCode)
                .setValue("Num_", num)
                .setValue("MakeNum", makeNum)
                .setValue("OrdNo_", ordNo)
                .setValue("OrdIt_", ordIt);

        double oriUP = 0d;
        var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
        if (svr3.isOk()) {
            oriUP = svr3.dataOut().getDouble("OriUP_");
        }

        return new JsonPage(this).setData(oriUP);
    }

    // 报工单生效检测单据数量
    public IPage check() {
        // Confirmation check before the report becomes effective. download with Check true returns
        // the lines whose input plus the amount already put in exceeds the quantity to produce. If
        // there are such lines and no submit, a check plugin turns them into a message listing
        // their It_ values; otherwise a confirmation page lists them. With no such lines, or after
        // submit, update_status sets status 1.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('系统正在处理您的请求...');");
            html.print("});");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String submit = this.getRequest().getParameter("submit");

            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，报工单号不存在！");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            var svr = ManufactureServices.TAppODToTB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Check", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            var dataOut = svr.dataOut();
            // 遇到报工单数量有问题的，显示异常，否则直接过
            if (!dataOut.eof() && (submit == null || "".equals(submit))) {
                // With any check plugin registered, the user cannot confirm over the warning and
                // is sent back with the list.
                Optional<TFrmBOMDayProcuce_checkImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TFrmBOMDayProcuce_checkImpl.class);
                if (pluginsOne.isPresent()) {
                    StringBuilder msg = new StringBuilder();
                    while (dataOut.fetch()) {
                        msg.append(dataOut.getString("It_")).append(",");
                    }
                    buff.setValue("msg", String.format("序 %s 投产数量+已投数量已大于生产数量，请确认！", msg.toString()));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }

                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
                header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
                header.setPageTitle("生效检测");

                UIFooter footer = jspPage.getFooter();
                footer.addButton("生效", "TFrmBOMDayProduce.check?submit=true");

                UIToolbar toolbar = jspPage.getToolBar(this);
                var section = new UISheetHelp(toolbar);
                section.addLine(String.format("系统检测到您这张报工单 %s 有如下几项的 投产数量 + 已投数量 大于 生产数量，请确认！", tbNo));
                section.addLine("确认无误后，您可以点击左下方生效按钮，继续生效此报工单，也可以点击左上方修改生产报工单的链接返回修改！");

                boolean showNum1 = EnablePackageNumInput.isOn(this);

                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField col0 = new StringField(grid, "序", "It_", 2);
                col0.setAlign("center").setShortName("");
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                AbstractField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col3 = new StringField(grid, "制程名称", "ProcName_", 4);
                AbstractField col11 = new DoubleField(grid, "生产", "MakeNum", 3).setShortName("生产数量");
                AbstractField col4 = new DoubleField(grid, "已投", "FinishNum", 3).setShortName("已报数量");
                DoubleField col5 = new DoubleField(grid, "件数", "Num1_", 3);
                col5.setReadonly(!showNum1);
                DoubleField col6 = new DoubleField(grid, "投产", "Num_", 3);
                col6.setShortName("投产数量");

                DoubleField col12 = new DoubleField(grid, "转出", "OutNum_", 3);
                col12.setShortName("转出数量");
                DoubleField col7 = new DoubleField(grid, "报废", "SrcapNum_", 3);
                col7.setShortName("报废数量");

                // The inspection-return column is shown for 131001 and 912004.
                if ("131001".equals(getCorpNo()) || "912004".equals(getCorpNo())) {
                    new DoubleField(grid, "验退数量", "QCRetNum_", 4);
                }

                DoubleField col8 = new DoubleField(grid, "单价", "OriUP_", 3);
                col8.setShortName("加工单价");
                if ("131033".equals(getCorpNo())) {// 该帐套单价只读
                    col8.setReadonly(true);
                }
                DoubleField col9 = new DoubleField(grid, "金额", "Amount_", 3);

                RadioField col10 = new RadioField(grid, "状态", "ToBA_", 3);
                col10.add("未领", "已领").setShortName("领料状态");

                // Same quality display as the edit grid: an empty value shows the first configured
                // label.
                String value = Application.getBean(EnableABQualityManage.class).getValue(this);
                boolean isQualityManage = !"".equals(value);
                if (isQualityManage) {
                    var col22 = new StringField(grid, "品质状况", "Quality_", 5);
                    col22.createText((record, html) -> {
                        var quality = record.getString("Quality_");
                        if ("".equals(quality)) {
                            var arr = value.split(",");
                            html.print(arr[0]);
                        } else {
                            html.print(quality);
                        }
                    });
                }

                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col11, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col12, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                }
            } else {
                // 单据提交
                var svr2 = ManufactureServices.TAppODToTB.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1));
                // A failed status change is reported through the edit buffer.
                if (svr2.isFail()) {
                    buff.setValue("msg", String.format("单据生效失败，原因：%s", svr2.message()));
                } else {
                    // 报工单送签成功，返回到报工单的修改页
                    if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                        // A WorkFlow_ value in the reply means the report went to signing. The
                        // message is set on this page object, not the buffer, before redirecting.
                        jspPage.setMessage("单据送签成功！");
                        return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                    } else {
                        buff.setValue("msg", "单据生效成功！");
                        // 提取生成的销售单号，生成对应链接
                        var bcNo = svr2.dataOut().head().getString("BCNo_");
                        // Generated sales numbers arrive comma-joined and become links. For
                        // example, "B1,B2" yields two anchors joined by a comma; substring drops
                        // the trailing comma.
                        if (!"".equals(bcNo)) {
                            var bcNos = bcNo.split(",");
                            StringBuilder strs = new StringBuilder();
                            for (var str : bcNos) {
                                strs.append(String.format("<a href=\"TFrmTranBC.modify?tbNo=%s\" target=\"_blank\">%s</a>", str, str)).append(",");
                            }
                            buff.setValue("msg", "单据生效成功！并生成销售单：" + strs.substring(0, strs.length() - 1));
                        }
                    }
                }
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }
        }

        return jspPage;
    }

    public IPage exportPdf() throws DocumentException, IOException {
        // Builds the PDF from GetReportData; on failure, ExportPdf writes the service message
        // instead.
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");

        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport export = new TranBOMDPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

        return null;
    }

    /**
     * The default methods keep the QR flow unchanged: the dispatch number passes through and no
     * fields are added.
     */
    public interface TFrmBOMDayProduce_scanQrcodeImpl extends PluginsImpl {
        default String scanQrcode_checkWPNo(IHandle handle, String wpNoAdv) throws DataException {
            return wpNoAdv;
        }

        default void scanQrcode_attachField(IHandle handle, DataSet dsOP) {
        }
    }

    /**
     * @return 扫码后的逻辑
     */
    public IPage scanQrcode() {
        // QR entry point for phones. A barcode of the form dispatch_department (or a lone number
        // with onlyWpNo) supplies the dispatch number and department; numbers starting with
        // TBType.MK or TBType.OD redirect to importWP instead. Without tbNo, a new draft report is
        // created first. The dispatch sheet is downloaded, its order line looked up for the
        // process, and one line appended unless already present.
        try (MemoryBuffer bufferM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this);) {
            //获取请求参数
            String tbNo = getRequest().getParameter("tbNo");
            String wpNo = getRequest().getParameter("wpNo");
            String deptCode = getRequest().getParameter("deptCode");
            String takeDept = getRequest().getParameter("takeDept");
            String procCode = getRequest().getParameter("procCode");

            // 从二维码获取派工单号与报工部门
            String barcode = getRequest().getParameter("barcode");
            String onlyWpNo = getRequest().getParameter("onlyWpNo");
            if (!Utils.isEmpty(barcode)) {
                String[] prgArray = barcode.split("_");
                // Splitting "W1_D2" on '_' gives W1 and D2. A single part is used only when
                // onlyWpNo is set; otherwise the barcode is ignored and the request parameters
                // stand.
                if (prgArray.length > 1 || !Utils.isEmpty(onlyWpNo)) {
                    wpNo = prgArray[0];

                    // Order-type numbers go to importWP with a six-month range up to today, the
                    // order number, the default process, and redirectPage set so that importFromWP
                    // returns to the edit page.
                    if (wpNo.startsWith(TBType.MK.name()) || wpNo.startsWith(TBType.OD.name())) {
                        FastDate curDate = new FastDate();
                        Datetime beginDate = curDate.inc(Datetime.DateType.Month, -6);

                        procCode = BAOPDefaultProcCode.value(this);

                        // beginDate and curDate are put into the URL as text, and importWP's
                        // search reads them as its date bounds.
                        UIUrl ui = new UIUrl()
                                .setSite("TFrmBOMDayProduce.importWP")
                                .putParam("TBDate_From", beginDate.toString())
                                .putParam("TBDate_To", curDate.toString())
                                .putParam("TBNo_", wpNo)
                                .putParam("redirectPage", "TFrmBOMDayProduce.modify");
                        // The process name is added only when the default process exists in the
                        // process table.
                        var procOpt = EntityQuery.findOne(this, BomProcessEntity.class, procCode);
                        if (procOpt.isPresent()) {
                            ui.putParam("ProcCode_", procCode)
                                    .putParam("ProcName_", procOpt.get().getName_());
                        }
                        return new RedirectPage(this, ui.getHref());
                    }

                    if (Utils.isEmpty(wpNo)) {
                        buffer.setValue("msg", "派工单号为空，请核查！");
                        return new RedirectPage(this, "TFrmBOMDayProduce");
                    }

                    // The scanned path always uses the user's default take-over department and
                    // default process, overriding the request values.
                    takeDept = OPDefaultTakeDept.value(this);
                    procCode = BAOPDefaultProcCode.value(this);
                    if (!Utils.isEmpty(onlyWpNo)) {
                        deptCode = takeDept;
                    } else {
                        deptCode = prgArray[1];
                        // The department taken from the barcode must exist before a report is
                        // created for it.
                        EntityOne<DeptEntity> deptOpt = EntityOne.open(this, DeptEntity.class, deptCode);
                        if (deptOpt.isEmpty()) {
                            buffer.setValue("msg", "报工部门不存在，请核查！");
                            return new RedirectPage(this, "TFrmBOMDayProduce");
                        }
                    }
                }
            }

            // A new report takes today's date, the default warehouse, zero totals and work type 2,
            // or type 1 when a take-over department is known.
            if (Utils.isEmpty(tbNo)) {
                if (Utils.isEmpty(deptCode)) {
                    buffer.setValue("msg", "报工部门不允许为空！");
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }

                //连接数据库添加记录
                DataRow headIn = obj.dataSet.head();
                // The head of the record's own DataSet is filled so append() saves it.
                headIn.setValue("TB_", TBType.OP.name());
                headIn.setValue("CorpNo_", getCorpNo());
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("Status_", 0);
                headIn.setValue("Final_", false);
                headIn.setValue("PlanNum_", 0);
                headIn.setValue("WorkNum_", 0);
                headIn.setValue("PrintTimes_", 0);
                headIn.setValue("WorkTime_", 0);
                headIn.setValue("TAmount_", 0);
                headIn.setValue("WHCode_", DefaultCWCode.getString(this));
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("WorkType_", 2);
                if (!Utils.isEmpty(takeDept)) {
                    headIn.setValue("TakeDept_", takeDept);
                    headIn.setValue("WorkType_", 1);
                }

                // 新增失败时提示错误信息
                if (!obj.append()) {
                    buffer.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }
                // The new report number is used for the rest of the scan and for every redirect
                // below.
                tbNo = obj.dataSet.head().getString("TBNo_");
            }

            List<TFrmBOMDayProduce_scanQrcodeImpl> impls = PluginsFactory.getPluginsList(this,
                    TFrmBOMDayProduce_scanQrcodeImpl.class);

            DataSet dataWP;
            try {
                // Plugins may rewrite the dispatch number before the download; a failure there, or
                // in the download, sends the user back to the edit page with the message.
                for (var impl : impls) {
                    wpNo = impl.scanQrcode_checkWPNo(this, wpNo);
                }
                // getDataOutElseThrow turns a failed download into an exception caught just below.
                dataWP = ManufactureServices.TAppMakePlan.download
                        .callLocal(this, DataRow.of("TBNo_", wpNo))
                        .getDataOutElseThrow();
            } catch (Exception e) {
                bufferM.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }
            // An empty download means the dispatch sheet no longer exists.
            if (dataWP.eof()) {
                bufferM.setValue("msg", String.format("没有找到派工单 %s 对应的记录，请检查此派工单是否已被删除", wpNo));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            DataSet dsOP = obj.open(tbNo);
            // The report's own department replaces the scanned one for the order lookup.
            deptCode = dsOP.head().getString("DeptCode_");

            var ordNo = dataWP.getString("OrdNo_");
            var ordIt = dataWP.getInt("OrdIt_");

            // The order line of the dispatch sheet and the chosen process select the row to copy.
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", ordNo);
            headIn.setValue("It_", ordIt);
            headIn.setValue("ProcCode_", procCode);
            headIn.setValue("DeptCode_", deptCode);
            var service = ManufactureServices.TAppODToTB.SearchODToOP;
            DataSet data;
            try {
                data = service.callLocal(this, headIn).getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                bufferM.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // An empty result means the process is not in that order line's process list.
            if (data.eof()) {
                bufferM.setValue("msg", "派工单BOM制程清单中不存在当前制程");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // An existing order, line and process is refused, so rescanning the same sheet adds
            // nothing.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                bufferM.setValue("msg",
                        String.format("%s 单序 %s 制程 %s 已经存在，请扫描其它二维码！", ordNo, ordIt, procCode));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            dsOP.append();
            // Order fields are renamed on copy: TBNo_/It_ of the lookup row become OrdNo_/OrdIt_.
            dsOP.copyRecord(data.current(), sourceFields, targetFields);

            dsOP.setValue("CorpNo_", getCorpNo());
            dsOP.setValue("TBNo_", tbNo);
            dsOP.setValue("TB_", TBType.OP.name());
            dsOP.setValue("It_", dsOP.recNo());
            dsOP.setValue("Final_", false);
            dsOP.setValue("Num_", 0);
            dsOP.setValue("SrcapNum_", 0);
            if (dsOP.isNull("OriUP_")) {
                dsOP.setValue("OriUP_", 0);
            }
            // OutNum_ copies Num_ (0), except for 204017 and 204020, which take MakeNum_ and flag
            // CheckToBA on the head.
            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            // 指定帐套报工默认为上报数量
            if ("204017".equals(getCorpNo()) || "204020".equals(getCorpNo())) {
                dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                dsOP.head().setValue("CheckToBA", true);
            }
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            if (dsOP.getDouble("Rate1_") == 0) {
                dsOP.setValue("Rate1_", 1);
            }
            // Num_ is 0 here, so the piece count is 0.
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            dsOP.setValue("Num2_", data.getDouble("Num2_"));
            dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
            dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
            dsOP.setValue("Technician_", data.getString("Technician_"));
            // The dispatch number is written both as WPNo_ and as the remark, matching
            // importFromWP.
            dsOP.setValue("WPNo_", wpNo);
            dsOP.setValue("Remark_", wpNo);

            // 由插件追加明细字段
            impls.forEach(item -> item.scanQrcode_attachField(this, dsOP));

            //保存单据
            if (!obj.modify()) {
                // Success and failure both land on the edit page of this report.
                bufferM.setValue("msg", obj.getMessage());
            } else {
                bufferM.setValue("msg", "扫描添加完成！");
            }
            //重定向页面
            return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);

        }
    }

    /**
     * @return 通过批号查询日生产成品
     */
    public IPage selectProdayDetail() {
        // Resolves a scanned lot number to its report through selectProdayDetail, stores tbNo and
        // status in the edit buffer, and opens prodayDetail, which reads them from there.
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             MemoryBuffer bufferModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");) {
            String barcode = getRequest().getParameter("barcode");
            if (Utils.isEmpty(barcode)) {
                buffer.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            ServiceSign callLocal=ManufactureServices.TAppODToTB.selectProdayDetail.callLocal(this,DataRow.of("LotNo_",barcode));
            if(callLocal.isFail()) {
                buffer.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            bufferModify.setValue("tbNo",callLocal.dataOut().getString("TBNo_"));
            bufferModify.setValue("status",callLocal.dataOut().getString("Status_"));
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    public IPage sendPrint() {
        // Prepares a print job for FrmSendPrint. A draft (status "0") is refused when report
        // security is on, or when the document options do not allow draft printing. printClassName
        // is required. For TRptTranOPDetail, the box UIDs to print come from the checked boxes, or
        // from all box rows of the report when label=true. The request's service, key, class and
        // status are packed into a JSON params string in the FrmSendPrint buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(),
                "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(),
                     "TFrmBOMDayProduce.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo);
            // Only status "0" is checked here; other statuses print without these checks.
            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                    return new RedirectPage(this, url);
                } else {
                    // Without report security, the TBType.OP document options decide whether
                    // drafts may be printed.
                    LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.OP.name());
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

            // 记录打印类型类名与链接地址
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }

            // These buffer values tell FrmSendPrint what to print and where to return (lastUrl is
            // this report's edit page).
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.OP.name());
            buff.setValue("tableName", "ProDayH");
            buff.setValue("lastUrl", url);
            //标签打印时查询出打印的内容
            if ("TRptTranOPDetail".equals(printClassName)) {
                // Without label=true, the UIDs come from the boxes checked on prodayDetail; with
                // it, every box row of the report is printed.
                if (!"true".equals(getRequest().getParameter("label"))) {
                    String[] checkBox = getRequest().getParameterValues("checkBoxName");
                    if (checkBox == null || checkBox.length == 0) {
                        buff1.setValue("msg", "请先勾选需要打印的明细");
                        return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                    }
                    // Keeps the UID before each backtick and joins them with commas; for example,
                    // "U1`2" and "U5`1" give U1,U5.
                    StringBuilder uids = new StringBuilder();
                    for (String uid : checkBox) {
                        uids.append(uid.split("`")[0]).append(",");
                    }
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                } else {
                    // The label path loads all box rows itself and refuses an empty set.
                    ServiceSign svr = ManufactureServices.TAppODToTB.searchProdayDetail
                            .callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr.isFail()) {
                        buff1.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    DataSet dataOut = svr.dataOut();
                    if (dataOut.eof()) {
                        buff1.setValue("msg", "分箱数据为空，打印失败，请核查！");
                        return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s", tbNo));
                    }
                    StringBuilder uids = new StringBuilder();
                    while (dataOut.fetch()) {
                        uids.append(dataOut.getString("UID_")).append(",");
                    }
                    buff.setValue("UIDS", uids.toString().substring(0, uids.toString().length() - 1));
                }
            }
            // Jackson builds the params object so the values are properly JSON-encoded.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name becomes a key of its own, with an empty value.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage examine() {
        // Records one signing decision. isAgree "0" is a rejection and needs a remark. The data
        // row carries TBNo_ and the flow line; the head carries agreement, remark, and the first
        // two characters of the report number as TB_. With EnableWorkFlowSign on, reuse needs an
        // expiration and an approval needs a signature. Errors return to the edit page with flowIt
        // kept.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // Only a rejection requires a remark; an approval may have none.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            // One row per decision, addressed by report number and flow line.
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // IsAgree_ is true for anything other than "0", so a missing value counts as
            // agreement.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // SvrMyWorkFlow.check applies the decision; flowIt stays in the URL on failure so the
            // user can retry.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("msg", "签核处理完成！");
            // After success the edit page reopens without flowIt.
            return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        }
    }

    // 流程记录处理
    public IPage showFlowRecord() {
        // Hides the page header by script and shows the workflow head of the report given as TBNo:
        // subject, remark and signing record, all escaped.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入生产单号！");
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head means the report has no signing data.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        section.setCaption("签核信息");

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("生产报工单号：%s", escapeHtml(tbNo), Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));

        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Reads the user's BAOPDefaultProcCode option through a remote admin call with a CenterToken;
     * no row gives an empty code. The name comes from the process cache. A failed call throws
     * ServiceExecuteException to the calling page.
     */
    private Proc getProcCode() throws ServiceExecuteException {
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // The option is read remotely with the current user's code and the option class's simple
        // name as the key.
        DataSet ds = AdminServices.SvrUserOption.getOptionValue.callRemote(new CenterToken(this), DataRow.of("UserCode_",
                        getUserCode(), "Code_", BAOPDefaultProcCode.class.getSimpleName()))
                .getDataOutElseThrow();
        // eof means the user has no stored option.
        String code = ds.eof() ? "" : ds.getString("Value_");
        return new Proc(code, procBatch.getOrDefault(BomProcessEntity::getName_, code));
    }

    public IPage scanLotNo() {
        // Lot-number scanning for the report in the edit buffer. Scans post to appendLotNoDetail,
        // confirm sets status 1, and the box rows are listed with editable quantities that are
        // saved through saveLotNoNum. The chosen process and messages live in the scanLotNo
        // buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
        header.setPageTitle("扫描批号");
        UIFooter footer = jspPage.getFooter();
        // 手机保存
        if (getClient().isPhone())
            footer.addButton("保存", "javascript:saveTran_phone('TFrmBOMDayProduce.saveLotNoNum',this)");
        else
            footer.addButton("保存", "javascript:updateData('TFrmBOMDayProduce.saveLotNoNum')");
        footer.addButton("生效", "TFrmBOMDayProduce.scanLotNo?submit=true");
        if (getClient().isPhone())
            footer.addButton("扫一扫",
                    "javascript:scanAppendLotNo('TFrmBOMDayProduce.appendLotNoDetail');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify"); MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.scanLotNo")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("报工单号不允许为空");
                return jspPage;
            }
            String value = jspPage.getValue(buff, "status");
            if (Utils.isEmpty(value)) {
                jspPage.setMessage("单据状态不允许为空");
                return jspPage;
            }
            int status = Integer.parseInt(value);

            // 搜索条件
            UIFormHorizontal search = jspPage.createSearch(buffS);
            search.setAction("TFrmBOMDayProduce.appendLotNoDetail");
            new StringField(search, "批号条码", "barcode").setPlaceholder("请使用采集器扫描批号条码").setAutofocus(true);

            new CodeNameField(search, "制程", "ProcCode_").setDialog("showBOMProcessDialogDialog");
            // The process code remembered by appendLotNoDetail is shown with its name.
            String procCode = buffS.getString("ProcCode_");
            BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
            search.current().setValue("ProcCode__name",
                    processList.getOrDefault(BomProcessEntity::getName_, procCode));

            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();
            String submit = getRequest().getParameter("submit");
            // Confirm sets status 1; a failure stays on this page, success opens the edit page for
            // the report.
            if (submit != null && "true".equals(submit)) {
                ServiceSign svr = ManufactureServices.TAppODToTB.update_status
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr.isFail()) {
                    buffS.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
                }
                buff.setValue("msg", "单据生效成功！");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // Box rows of the report are listed below the scan form.
            ServiceSign svr2 = ManufactureServices.TAppODToTB.searchProdayDetail
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            DataSet dataSet2 = svr2.dataOut();
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            ItField it = new ItField(grid2);
            DescSpecField col1 = new DescSpecField(grid2, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col3 = new StringField(grid2, "", "UID_", 0);
            StringField col2 = new StringField(grid2, "批号", "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid2, "数量", "Num_");
            // The quantity is editable here regardless of status.
            col5.setReadonly(false);
            OperaField opera = null;
            // 已生效的单据不允许删除
            if (status == 0) {
                opera = new OperaField(grid2);
                opera.setField("fdDelete").setValue("删除").setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    url.putParam("uid", record.getString("UID_")).putParam("sourcePage", "TFrmBOMDayProduce.scanLotNo");
                });
            }

            if (getClient().isPhone()) {
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' "
                            + "style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), new Gson().toJson(map));
                });

                var first = grid2.addLine();
                first.addItem(it, col1, opera);
                var two = grid2.addLine();
                two.addItem(col2, col5);
                two.setTable(true);

                String hideInput = "<input id='%s' type='text' role='%s' value='%s' style='display: none;'"
                        + " onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                String col3Field = col3.getField();
                // A hidden UID input per row, with id recNo + 'UID_' (for example '2UID_'), lets
                // the save script pair quantities with rows.
                col3.createText((ds, html) -> html.print(hideInput, ds.dataSet().recNo() + col3Field, col3Field,
                        ds.getInt(col3Field)));
                var three = grid2.addLine();
                three.addItem(col3);
            }
            if (!"".equals(buffS.getString("msg"))) {
                jspPage.setMessage(buffS.getString("msg"));
                buffS.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage appendLotNoDetail() {
        // Adds a scanned lot to the report in the edit buffer with the chosen process, which is
        // also remembered for the next scan. A scanned web address must contain lotNoInfo, and the
        // text after its first '=' is taken as the lot number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.scanLotNo"); MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buffM.getString("tbNo");
            String barcode = getRequest().getParameter("barcode");
            String procCode = getRequest().getParameter("ProcCode_");
            buff.setValue("ProcCode_", procCode);
            // Plain lot numbers pass through unchanged; only values containing http are trimmed.
            if (barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                    return new RedirectPage(this, "TFrmBOMDayProduce.updateLotNo");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "报工单号不允许为空");
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }

            // The service attaches the lot to the report under the chosen process; the outcome is
            // shown on scanLotNo.
            ServiceSign svr2 = ManufactureServices.TAppODToTB.appendLotNoDetail
                    .callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo, "ProcCode_", procCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", "添加批号成功");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
        }
    }

    public void saveLotNoNum() throws IOException {
        // Saves quantities per box row: each posted row gives Num_ and UID_ to saveLotNoNum under
        // the report number from the edit buffer. An empty post is refused.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                // Only the quantity and row identifier are sent for each row.
                dataIn.setValue("Num_", dataSet.getDouble("Num_"));
                dataIn.setValue("UID_", dataSet.getDouble("UID_"));
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.saveLotNoNum.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    //扫描工票二维码检测质检单据的状态  如果有质检单就跳转到相应的质检页面，如果没有则返回并提示
    public IPage scanQrcodeToCheck() {
        // Looks for quality-check documents whose source is the scanned dispatch number. The first
        // match opens its page; no match returns to the list with a message.
        String wpNo = getRequest().getParameter("wpNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce")) {
            // The dispatch number is matched against the inspection documents' source numbers.
            ServiceSign svr = QCManageServices.SvrTranQC.search.callLocal(this, DataRow.of("src_nos_", wpNo));
            DataSet dataOut = svr.dataOut();
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            // QCCheckRegisterType.buildUrl picks the page from the current inspection row.
            if (!dataOut.eof())
                return new RedirectPage(this, QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(dataOut.current(), new UIUrl()).getHref());
            buff.setValue("msg", "该派工单不存在质检单");
            return new RedirectPage(this, "TFrmBOMDayProduce");
        }
    }

    public IPage modifyWorker() {
        // Edits the assistants and machine head of one line, addressed by tbNo and it through this
        // page's buffer. The line is downloaded into the form; readAll returns the pressed button,
        // and only then does modifyWorker save the form row.
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("修改报工人员");
        header.addLeftMenu("TFrmBOMDayProduce.modify", "返回上一级");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modifyWorker")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return page.setMessage("缓存出错，找不到单据编号");
            }
            String it = page.getValue(buff, "it");
            if (Utils.isEmpty(it)) {
                return page.setMessage("缓存出错，找不到单序");
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.downloadBody //
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                return page.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal horizontal = page.createSearch();
            // The downloaded head becomes the form record, so the pickers show the stored codes
            // and names.
            horizontal.setRecord(dataOut.head());
            new StringField(horizontal, "报工单号", "TBNo_").setHidden(true);
            new StringField(horizontal, "报工单序", "It_").setHidden(true);
            CodeNameField col1 = new CodeNameField(horizontal, "辅助人员", "StaffCodes_");
            col1.setNameField("StaffCodesName_");
            col1.setDialog("showWorkers");
            CodeNameField col2 = new CodeNameField(horizontal, "机台长", "MachineHead_");
            col2.setNameField("MachineHeadName_");
            col2.setDialog("showWorker");
            new ButtonField(horizontal.getButtons(), "保存", "submit", "search");
            ButtonField submit = horizontal.readAll();
            // No button pressed means a first visit: the form is shown without saving.
            if (submit == null) {
                return page;
            }
            ServiceSign svr2 = ManufactureServices.TAppODToTB.modifyWorker //
                    .callLocal(this, horizontal.current());
            return page.setMessage(svr2.isFail() ? svr2.message() : "修改成功");
        }
    }

    /**
     * Dispatches page calls by function name through the base form's default handler.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
