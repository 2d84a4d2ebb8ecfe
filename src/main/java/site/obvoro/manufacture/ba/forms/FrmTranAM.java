/*
 * Serves the pages and AJAX actions for production material-return documents of type AM. It covers
 * a filtered list, creation after choosing a department, and an edit page that also runs status
 * changes and workflow sign-off. Helpers add rows from products, dispatch orders, picking
 * documents, lot numbers or scans, and the form can print and export to Excel. Requests share
 * state through per-user MemoryBuffers. The "FrmTranAM.modify" buffer carries the document number,
 * warehouse, department, status and a one-shot msg between the edit page and its helpers. Mutating
 * actions mostly leave a message and redirect, and the target page shows the message and then
 * clears it.
 */
package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * @Description 退料单登记
 */
@Webform(module = "TStock", name = "生产领料退回单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-28")
public class FrmTranAM extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page. It reads the search conditions into a VuiForm, asks TAppTranBA_search
     * for matching AM documents, and lays the rows out for phone or PC. It then adds toolbar
     * links. The "FrmTranAM" buffer holds the search conditions. It also receives the failure
     * message from appendHead, which this page shows once and clears.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产领料退回单");

        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        // The button that starts the create flow at appendStep1 appears only when the
        // stock.tran.ba passport allows appending.
        if (ps.isAppend()) {
            footer.addButton("增加单据", "FrmTranAM.appendStep1");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");

            // 动态条件
            var search = new VuiForm(jspPage.getContent());
            // Starting values for a first visit: numbers matching AM*, at most 500 rows, today as
            // both ends of the date range, and Status_ "-2". search.readAll runs later and reads
            // the request over this row.
            var dataIn = new DataRow();
            dataIn.setValue("TBNo_", "AM*").setValue("MaxRecord_", 500) //
                    .setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate()) //
                    .setValue("Status_", "-2");
            search.action("FrmTranAM").buffer(buff).dataRow(dataIn).strict(false);
            // 自适应显示
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            // The keyword box for the document number is combined with the MaxRecord_ limit into
            // one custom search button block.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("退料单号", "TBNo_"), "MaxRecord_"));
            search.addBlock(formStyle.getDateRange("单号起始", "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // 加上隐藏属性
            search.addBlock(formStyle.getCodeName("生产部门", "DeptCode_", "showDepartmentDialog")) //
                    .display(display);
            var showAllCus = ShowAllCus.isOn(this);
            // The creator and updater filters appear only when the user option ShowAllCus is on.
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())) //
                        .display(display);
                search.addBlock(formStyle.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())) //
                        .display(display);//
            }
            var statusBlock = search.addBlock(StatusField.get("Status_"));
            // 是否开启工作流
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.AM.name()))
                    .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusBlock.toMap("2", "签核状态");
            }
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("派工单号", "WKNo_")) //
                    .display(display);
            search.addBlock(formStyle.getString("仓别查询", "WHCode_") //
                    .dialog(DialogConfig.showPartStockDialog()) //
                    .placeholder("请点击获取仓别"))
                    .display(display);

            search.loadConfig(this);
            // 动态条件设置
            search.readAll(this.getRequest(), "submit");
            // TB_ is set after readAll, so the request cannot change the document type that is
            // sent to the search service.
            search.dataRow().setValue("TB_", TBType.AM.name());

            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, search.dataRow());
            // A failed search returns the page early with the service message only, so no grid or
            // toolbar is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "退料单号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each document number links to modify with its tbNo as a parameter.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranAM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "退料日期", "TBDate_");
            StringField col3 = new StringField(grid, "部门名称", "DeptName", 6);
            col3.setShortName("部门");
            col3.setAlign("center");
            new DoubleField(grid, "单据数量", "TNum_", 4);
            StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col5 = new StringField(grid, "备注", "Remark_", 12);
            DoubleField col6 = new DoubleField(grid, "印数", "PrintTimes_", 3);
            DateTimeField col7 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
            StringField col8 = new StringField(grid, "仓别", "WHCode_", 4);
            UserField col11 = new UserField(grid, "建档人员", "AppUser_", "AppName");
            UserField col12 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
            StringField col10 = null;
            // The dispatch-order column is created for two account numbers. The phone layout below
            // places it only for 224023, while on PC it stays among the grid columns.
            if ("224023".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
                col10 = new StringField(grid, "派工单号", "WKNo_", 5);
            }


            // On phones each document is spread over several grid lines, with most lines pairing
            // two fields in a table row. An empty result also shows a no-data notice.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                AbstractGridLine line = grid.addLine();
                line.addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col4, col8).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col5);
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(col10);
                }
            } else {
                // On PC, GridColumnsManager sets the column layout. It receives the update-time,
                // warehouse and two user columns as a list, plus whether the grid has any rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col11);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranAM", items, grid.dataSet().size() > 0);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("生产领料退回单");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("生产订单");
            url1.setSite("TFrmTranMK");
            UrlRecord url2 = section2.addUrl();
            url2.setName("完工入库单");
            url2.setSite("TFrmTranAD");
            UrlRecord url3 = section2.addUrl();
            url3.setName("生产报工单");
            url3.setSite("TFrmBOMDayProduce");
            UrlRecord url4 = section2.addUrl();
            url4.setName("生产领料单");
            url4.setSite("TFrmTranBA");
            // The grid-customisation link appears only off phone, which matches the PC-only
            // GridColumnsManager layout above.
            if (!getClient().isPhone()) {
                UrlRecord url5 = section2.addUrl();
                url5.setName("表格自定义");
                url5.setSite("FrmTranAM.setExecuteCustomGrid");
            }
            UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
            UrlRecord url10 = section5.addUrl();
            url10.setName("导出Excel");
            url10.setSite("FrmTranAM.batchExportExcel");
            // The Excel link passes the export service id and the export key of this search result
            // on to batchExportExcel.
            url10.putParam("service", ManufactureServices.TAppTranBA.searchExportData.id());
            url10.putParam("exportKey", svr.getExportKey());
            // Shows a one-shot message, such as a create failure written by appendHead, and clears
            // it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens the grid-customisation page for the list. It uses "FrmTranAM" as the owner page, the
     * same name execute passes to GridColumnsManager.loadFromMongo.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("FrmTranAM", "生产领料退回单");
        page.setOwnerPage("FrmTranAM");
        page.setAction("FrmTranAM.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 增加单据需要选择部门
     */
    public IPage appendStep1() {
        // First step of creating a document. It stores the user's default outgoing warehouse in
        // the buffer that appendHead reads. It then sets up the shared SelectDeptInfo page with a
        // title, the page to return to, and "FrmTranAM.appendHead" as the target, and redirects
        // there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.appendHead")) {
            var localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "登记领料退回");
            buff.setValue("proirPage", "FrmTranAM");
            buff.setValue("selectTarget", "FrmTranAM.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Second step of creating a document. It reads the chosen department and the remembered
     * warehouse from the "FrmTranAM.appendHead" buffer and asks SvrTranAM.append to create the
     * head. It then opens the new document in modify.
     */
    public IPage appendHead() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,//
                getUserCode(), "FrmTranAM.appendHead"); //
                var selectBuff = new MemoryBuffer(BufferType.getUserForm,//
                        getUserCode(), "FrmTranAM")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only remembered warehouse falls back to the corporate default
            // CW code. Otherwise the remembered value is used as stored, without trimming.
            String  def= Utils.isEmpty(localWH.trim()) ? DefaultCWCode.getString(this) : localWH;


            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("WHCode_", def);
            // Failure goes back to the list with the message in the "FrmTranAM" buffer, where
            // execute displays it once.
            ServiceSign svr = ManufactureServices.SvrTranAM.append.callLocal(this, headIn);
            if (svr.isFail()) {
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranAM");
            }
            // The new document number comes from the output head of the service and is passed to
            // modify in the query string.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranAM.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Extension point for the edit page. modify collects every registered implementation through
     * PluginsFactory and calls modify_attachMenu on each, but only while the stored status is 0.
     */
    public interface FrmTranAM_modifyImpl extends PluginsImpl {
        /**
         * The default implementation adds a link to scanBackPicking whatever the device.
         */
        default void modify_attachMenu(UISheetUrl section, boolean isPhone) {
            // 扫描退料
            section.addUrl().setSite("FrmTranAM.scanBackPicking").setName("退料扫描");
        }

    }

    /**
     * Edit and view page for one document. It downloads the document and lets the clicked status
     * button run its service call. It then downloads again, so the page shows the stored result,
     * and uses the status to pick buttons, editable columns and menus. It records tbNo, warehouse,
     * department and status in the "FrmTranAM.modify" buffer for the helper actions.
     */
    @SuppressWarnings("deprecation")
    public IPage modify() throws WorkingException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM", "生产领料退回单");
        header.setPageTitle("修改领料退回单");
        // Plugins are resolved at the start of the request but used only in the draft menu near
        // the end.
        var plugins = PluginsFactory.getPluginsList(this, FrmTranAM_modifyImpl.class);
        // 件数管理
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 仓位管理
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 生产领料扫描
        boolean isBAop= BAOrderPicking.isOn(this);
        // 多单位
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        // This buffer is not in try-with-resources. The finally block below closes it, so the
        // early returns inside the try still release it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranAM.modify");
        try {
            // The document number is supplied through jspPage.getValue with this buffer. Without
            // one, the page stops with a cache error message.
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的退料单号！");
                return jspPage;
            }

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");

            jspPage.setSearchWaitingId(search.getId());

            // The first download gives the stored status before any button is handled. bt3 and the
            // failure fallbacks below depend on it.
            ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 修改状态
            StringField fdStatus = new StringField(search, "单据状态", "Status_");
            fdStatus.setHidden(true);

            // 第一行
            StringField col1 = new StringField(search, "退料单号", "TBNo_");
            col1.setReadonly(true);

            // 第二行
            DateField col2_1 = new DateField(search, "单据日期", "TBDate_");
            col2_1.setDialog(DialogConfig.showDateDialog());
            col2_1.setPlaceholder("yyyy-MM-dd");
            col2_1.setPattern("\\d{4}-\\d{2}-\\d{2}");
            col2_1.setRequired(true);

            // 第三行
            CodeNameField col3_2 = new CodeNameField(search, "退料部门", "DeptCode_");
            col3_2.setNameField("DeptName");
            col3_2.setDialog("showDepartmentDialog");
            col3_2.setReadonly(true);
            StringField colWHCode = new StringField(search, "发货仓别", "WHCode_");
            colWHCode.setDialog(DialogConfig.showPartStockDialog());
            colWHCode.setReadonly(true);

            // 第四行
            StringField col5_1 = new StringField(search, "管理编号", "ManageNo_");
            StringField col5_2 = new StringField(search, "备注", "Remark_");

            // 第五行
            UserField col6_1 = new UserField(search, "更新人员", "UpdateUser_", "UpdateName");
            col6_1.setReadonly(true);
            UserField col6_2 = new UserField(search, "建档人员", "AppUser_", "AppName");
            col6_2.setReadonly(true);

            // 保存按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button");
            bt0.setOnclick("saveTran('FrmTranAM.saveData',this)");
            // 生效按钮
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            // 作废按钮
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button");
            bt2.setOnclick("cancelAlter(this)");
            // 撤销按钮
            ButtonField bt3;
            // The revoke button carries "2" when the stored status is already 2 and "0" otherwise.
            // So on a status-2 document it goes through updateFlowH_B below, and on any other
            // document through update_status with 0.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // search.readAll returns the button that submitted the form, or null on a plain load.
            // The status buttons carry number strings such as "1" for take effect and "-1" for
            // void.
            ButtonField submit = search.readAll();
            int updateStatus = 0;
            if (submit != null) {
                updateStatus = Integer.parseInt(submit.getData());
                // Status 2 goes through updateFlowH_B. Every other value goes through
                // update_status together with the document number.
                if (updateStatus == 2) {
                    ServiceSign svr2 = ManufactureServices.SvrTranAM.updateFlowH_B.callLocal(this,
                            DataRow.of("TBNo_", tbNo));
                    if (svr2.isFail()) {
                        // On failure, updateStatus falls back to the stored status, so the
                        // visibility rules below treat the request as if nothing changed.
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                    } else
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                } else {
                    ServiceSign svr2 = ManufactureServices.SvrTranAM.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr2.isFail()) {
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                    } else if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                        jspPage.addScriptCode(html -> html.println("$('button').val('2');"));
                        jspPage.setMessage("单据送签成功！");
                    } else
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }
            // The second download makes the head, grid and status reflect whatever the service
            // call just changed.
            svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            dataOut = svr.dataOut();

            // The form shows the freshly downloaded head, including its Status_, before any
            // override below.
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // ObvoroCommon.workFlowAltert may return a page. When it does, that page is shown and
            // the edit page is not built further.
            var workFlowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (workFlowPage != null)
                return workFlowPage;
            // 判断单据状态是否可以修改
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) {
                header.setPageTitle("修改领料退回单");
                search.getButtons().remove(bt3);
            } else {
                // Otherwise the page is read-only. After a successful change to 1, status becomes
                // 1 and is written into the form's Status_. With updateStatus 0 or a stored status
                // of 2, the downloaded value is kept. Save, take effect and void disappear, and a
                // voided document (-1) also loses revoke.
                if (updateStatus == 0 || status == 2)
                    ; // 撤回到草稿
                else {
                    status = updateStatus;
                    search.current().setValue("Status_", status);
                }
                header.setPageTitle("查看领料退回单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }
            // The status as finally shown goes to page_main in the page script, together with the
            // auto-save interval in seconds from TranAutoSave.
            String status1 = search.current().getString("Status_");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status1);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 显示商品明细
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranAM.deleteBody");
            // While the status is 2, the detail form carries hidden isAgree, flowRemark, flowIt
            // and flowTBNo fields. These are exactly the parameters that check reads.
            if (status == 2) {
                acform.addHidden("isAgree", "");
                acform.addHidden("flowRemark", "");
                acform.addHidden("flowIt", "");
                acform.addHidden("flowTBNo", "");
            }


            var grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps up to that many detail rows on a single page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField corpNo = new StringField(grid, "corpNo", "CorpNo_");
            DescSpecField col1_2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1_2.setShortName("");
            StringField col1_1 = new StringField(grid, "单位", "Unit_", 3);
            // 是否打开多单位报价
            StringField boxUnit = null;
            if (multiQuote)
                boxUnit = new StringField(grid, "包装单位", "BoxUnit_", 4);

            StringField cWCode;
            // With detail-level warehouses on and a non-phone client, CWCode_ opens selectCWCode
            // with the row's PartCode_. It is editable only when TWHControl is whcBody and the
            // status is 0. In every other case the column is created with width 0.
            if (cwctrl && (!jspPage.getForm().getClient().isPhone())) {
                cWCode = new StringField(grid, "仓别", "CWCode_", 4);
                boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                cWCode.setOnclick("selectCWCode(this)");
                cWCode.getEditor().getDataField().add("PartCode_");
                cWCode.setReadonly(!readonly);
            } else {
                cWCode = new StringField(grid, "仓别", "CWCode_", 0);
            }
            DoubleField col1_3 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            DoubleField col1_4 = new DoubleField(grid, "包装量", "Rate1_", 4);
            DoubleField col1_5 = new DoubleField(grid, "件数", "Num1_", 4);
            col1_5.getEditor().setOnUpdate("onGridEdit()");
            // Pieces can be edited only on a draft with package-number input enabled. Quantity can
            // be edited on any draft.
            col1_5.setReadonly(status != 0 || !showNum1);
            DoubleField col1_6 = new DoubleField(grid, "数量", "Num_", 4);
            col1_6.getEditor().setOnUpdate("onGridEdit()");
            col1_6.setReadonly(status != 0);
            StringField col1_7 = new StringField(grid, "订单号", "OrdNo_", 6);
            // For account 194005, order numbers link to takeDetail. The need column turns red and
            // bold when TakeNum_ plus Num_ exceeds NeedNum_, for example 8 + 3 = 11 against a need
            // of 10.
            if ("194005".equals(getCorpNo())) {
                col1_7.createUrl((record, url) -> {
                    url.setSite("FrmTranAM.takeDetail");
                    url.putParam("ordNo", record.getString("OrdNo_"));
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DoubleField col1_7_1 = new DoubleField(grid, "总需求", "NeedNum_");
                col1_7_1.createText((record, html) -> {
                    if (record.getDouble("TakeNum_") + record.getDouble("Num_") > record.getDouble("NeedNum_"))
                        html.print("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>", Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                    else
                        html.print(Utils.formatFloat("#.####", record.getDouble("NeedNum_")));
                });
                DoubleField col1_7_2 = new DoubleField(grid, "已领数量", "TakeNum_");
            }
            // 轴数、单重、单长、需求数量
            DoubleField col1_70_1 = null, col1_70_2 = null,col1_70_3 = null,col1_70_4 = null;
            if ("224023".equals(getCorpNo())){
                 col1_70_1 = new DoubleField(grid, "轴数","AxleNum_");
                 col1_70_2= new DoubleField(grid, "单重","SingleWeight_");
                 col1_70_3= new DoubleField(grid, "单长","SingleLength_");
                 col1_70_4= new DoubleField(grid, "需求数量","NeedNum_");
            }

            StringField col1_8=null;
            // The order-line column is added only when BAOrderPicking is off. Otherwise col1_8
            // stays null.
            if (!isBAop)
                 col1_8 = new StringField(grid, "序", "OrdIt_", 3);
            // 查看
            OperaField orderView = new OperaField(grid);
            orderView.setName("查看");
            orderView.setWidth(3);
            orderView.setField("opera");
            orderView.setShortName("");
            // The view link opens modifyBody for this row, passing both the document number and
            // It_.
            orderView.createUrl((record, url) -> {
                url.setSite("FrmTranAM.modifyBody");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
            OperaField fdDelete = null;
            // Delete links exist only on drafts. Each calls the page script's deleteAlter with
            // FrmTranAM.deleteBody and the row's It_.
            if (status == 0) {
                // 删除
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite(String
                        .format("javascript:deleteAlter('FrmTranAM.deleteBody',%s)",
                                record.getInt("It_")))
                );
            }
            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The remark toggle targets the row's second line by the id "tr<recNo>_1". It uses the
            // record number in the data set, not It_.
            opera2.createUrl((record, url) -> url.setSite(String
                    .format("javascript:displaySwitchID('tr%d_1')", record.dataSet()
                            .recNo()))
            );
            new StringField(grid.getLine(1), "", "").createText((record, html) -> {

            });
            // 备注输入框
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // On phones the delete cell is placed only for drafts, because fdDelete is null on any
            // other status.
            if (this.getClient().isPhone()) {
                if (status == 0)
                    grid.addLine().addItem(it, col1_2, orderView, fdDelete);
                else
                    grid.addLine().addItem(it, col1_2);

                // The phone inputs for pieces and quantity call onGridEdit_phone with the account
                // number. The quantity input also carries It_, Rate1_ and Remark_ as JSON in
                // data-num_.
                col1_5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col1_5.getField(), record.getString(col1_5.getField()),getCorpNo());
                });
                col1_6.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Rate1_", record.getString("Rate1_"));
                    map.put("Remark_", record.getString("Remark_"));
                    html.println(input, col1_6.getField(), record.getString(col1_6.getField()), new Gson().toJson(map),getCorpNo());
                });
                grid.addLine().addItem(col1_1, cWCode).setTable(true);
                if (multiQuote)
                    grid.addLine().addItem(boxUnit).setTable(true);
                grid.addLine().addItem(col1_3, col1_4).setTable(true);
                grid.addLine().addItem(col1_5, col1_6).setTable(true);
                grid.addLine().addItem(col1_7, col1_8).setTable(true);
                if ("224023".equals(getCorpNo())){
                    grid.addLine().addItem(col1_70_1,col1_70_2).setTable(true);
                    grid.addLine().addItem(col1_70_3,col1_70_4).setTable(true);
                }
            } else {
                // On PC the remark line is shown only for rows with a non-empty Remark_.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // Shows and clears the one-shot msg left by actions such as contentDeleteBody, the two
            // append-from helpers, sorting, print checks, sign-off and scanning.
            String msg = jspPage.getValue(buff, "msg");
            if ("".equals(msg))
                ;
            else {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            // flowIt from the request goes to the workflow buttons when the status is 2. check
            // redirects back here with flowIt after a failed sign-off.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                // 显示常规签核按钮
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranAM.check");
            }

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护生产领料退回单");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // Sums Num_ over every detail row. first() rewinds the cursor so the fetch loop starts
            // at row one. For example, rows of 2 and 3.5 give 5.5.
            double totalNum = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalNum += dataOut.getDouble("Num_");
            }
            new StrongItem(section2).setName("数量").setValue(totalNum).setId("totalNum");
            // The status is re-read from the stored head, so the menus below follow the saved
            // status rather than the value derived for the buttons.
            status = dataOut.head().getInt("Status_");
            UISheetUrl section = new UISheetUrl(toolbar);
            // The draft-only menu holds sorting, return by dispatch order, return by picking
            // document, quantity adjustment, and any plugin links.
            if (status == 0) {
                section.addUrl().setName("按类别及品名规格排序").setSite("FrmTranAM.setSortByClassDesc");
                section.addUrl().setSite("FrmTranAM.backProPlan").setName("按派工单退料");
                section.addUrl().setSite("FrmTranAM.backPicking").setName("按领料单退料");
                UrlRecord url9 = section.addUrl();
                url9.setName("调整退料数量");
                url9.setSite("FrmTranAM.changeNumber");
                plugins.forEach((t) -> {
                    t.modify_attachMenu(section, isPhone());
                });
            }
            if (status == 2) {
                UrlRecord url11 = section.addUrl();
                url11.setName("查看签核记录");
                // The document number is escaped with jsString before it goes inside the
                // JavaScript string literal.
                url11.setSite(String.format("javascript:showFlowRecord('%s')", jsString(tbNo)));
            }
            // Account 214021 gets a single-document export that uses the id and export key of the
            // second download call.
            if ("214021".equals(this.getCorpNo())) {
                UISheetExportUrl sectio4 = new UISheetExportUrl(toolbar);
                UrlRecord url12 = sectio4.addUrl();
                url12.setSite("FrmTranAM.exportExcel").setName("导出领料退回单").putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            // Both print links pass the status, so sendPrint can apply its draft-printing rule.
            // They differ only in report class and type.
            UrlRecord url7 = section3.addUrl();
            url7.setName("领料退回单明细");
            url7.setSite("FrmTranAM.sendPrint");
            url7.putParam("status", String.valueOf(status));
            url7.putParam("tbNo", tbNo);
            url7.putParam("class", "TExportTranBA");
            url7.putParam("printClassName", "TRptTranBA");
            url7.putParam("type", "TranBA");
            UrlRecord url8 = section3.addUrl();
            url8.setName("领料退回单汇总");
            url8.setSite("FrmTranAM.sendPrint");
            url8.putParam("tbNo", tbNo);
            url8.putParam("status", String.valueOf(status));
            url8.putParam("class", "TExportTranBA");
            url8.putParam("printClassName", "TRptTranBASum");
            url8.putParam("type", "sum");

            // These buffer values feed the helpers. cwCode is read by appendBody and importLotNo,
            // deptCode by backProPlan and backPicking, and status by changeNumber.
            DataRow head = dataOut.head();
            buff.setValue("cwCode", head.getString("WHCode_"));

            // 记录浏览历史
            var shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.AM, tbNo, dataOut.size());
            else
                shop.delete(TBType.AM, tbNo);

            buff.setValue("deptCode", head.getString("DeptCode_"));
            buff.setValue("deptName", head.getString("DeptName"));
            buff.setValue("status", status);
        } finally {
            buff.close();
        }

        // 自定义Dialog
        jspPage.appendContent(html -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");
            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"FrmTranAM.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });

        return jspPage;

    }

    /**
     * Edit form for a single detail row, built by BuildModifyRecord. It uses the owner page
     * "FrmTranAM", TAppTranBA.download to load and SvrTranAM.modify to save. The two option flags
     * are read once and captured by the anonymous class. initScript stores the head's status and
     * hands it to page_main.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", "修改生产领料退回单");
        header.setPageTitle("修改退料单单身");
        final boolean showNum1 = EnablePackageNumInput.isOn(this);
        final boolean cwctrl = EnableTranDetailCW.isOn(this);
        return new BuildModifyRecord() {
            int status = 0;

            @Override
            public void initScript(UIComponent component, UIFormVertical search) {
                DataRow headIn = search.current();
                status = headIn.getInt("Status_");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode((html) -> html.println("page_main(%s);", status));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow row) {
                StringField descSpec = new StringField(form, "品名规格", "descSpec");
                // Shows Desc_ joined to Spec_ with a full-width comma, HTML-escaped. For example,
                // "Bolt" and "M4" display as "Bolt，M4", while an empty Spec_ shows just "Bolt".
                descSpec.createText((rs, html) -> {
                    String descSpec1 = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec1 = descSpec1 + "，" + spec;
                    }
                    html.println(HtmlWriter.escape(descSpec1));
                });
                descSpec.setReadonly(true);
                StringField unit = new StringField(form, "单位", "Unit_");
                unit.setReadonly(true);

                DoubleField rate = new DoubleField(form, "包装量", "Rate1_");
                rate.setReadonly(true);
                DoubleField num1 = new DoubleField(form, "件数", "Num1_");
                // Pieces can be edited only with package-number input enabled. The oninput handler
                // receives the account number.
                num1.setOninput(String.format("Num1_oninput('%s')", FrmTranAM.this.getCorpNo()))
                        .setReadonly(!showNum1);

                DoubleField num = new DoubleField(form, "数量", "Num_");
                num.setAutofocus(true).setOnclick("this.select()").setOninput("Num_oninput()");

                // The warehouse field appears only with detail-level warehouses, and then it is
                // read-only with a stock dialog.
                if (cwctrl) {
                    StringField cwCode = new StringField(form, "仓别", "CWCode_");
                    cwCode.setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }
                DoubleField curStock = new DoubleField(form, "仓存量", "CurStock_", 4);
                curStock.setReadonly(true);
                StringField remark = new StringField(form, "备注", "Remark_");
                StringField ordNo = new StringField(form, "订单单号", "OrdNo_");
                ordNo.setReadonly(true);
                StringField ordIt= new StringField(form, "订序", "OrdIt_");
                ordIt.setReadonly(true);
                StringField wkNo = new StringField(form, "派工单号", "WKNo_");
                wkNo.setReadonly(true);
            }

            @Override
            public void beforePost(DataSet dataIn) {

            }

            @Override
            public void initRight(UIToolbar bar) {
                UISheetHelp section0 = new UISheetHelp(bar);
                section0.addLine("请依照实际情况填写");
            }

        }.build(jspPage, this, "FrmTranAM", "TAppTranBA.download", "SvrTranAM.modify");
    }

    /**
     * Deletes one detail row, identified by the tbNo in the modify buffer and the It_ request
     * parameter. It redirects to modify with the outcome as msg. deleteBody performs the same
     * service call but answers with a ResultMessage instead.
     */
    public IPage contentDeleteBody() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = ManufactureServices.SvrTranAM.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmTranAM.modify");
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // Opens the product picker. It reads cwCode from the buffer of the picker's owner page and
        // passes it as CWCode_, with TB_ set to AM.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranAM.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"), "TB_", TBType.AM.name());
    }

    // 增加条
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // ShoppingForm callback that adds picked products to the document named in the modify
        // buffer. It opens the document, checks the head warehouse, merges each item into the body
        // and saves once through SvrTranAM.modify. Every failure, including an exception, leaves
        // only a message on the handle. setResult(true) runs only after a successful save.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify");
             var obj = new TranBARecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            final DataSet dsAM = obj.open(tbNo);
            ServiceSign svr = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr.isFail()) {
                sh.addMessage(svr.message());
                return;
            }
            // The head's WHCode_ must be among the CWCode_ values returned by GetDfPartCWList.
            // Otherwise nothing is added.
            if (!svr.dataOut().locate("CWCode_", dsAM.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            // Whether detail-level warehouses are on decides below which warehouse a new row
            // takes.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.AM.name(), "PartCode_", partCode, "CWCode_", buff.getString("cwCode")));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // A product already in the body has its quantity increased on the first matching
                // row. For example, 10 present plus 5 picked gives 15.
                if (dsAM.locate("PartCode_", partCode)) {
                    dsAM.setValue("Num_", dsAM.getDouble("Num_") + num);
                } else if (!data.eof()) {
                    dsAM.append();
                    dsAM.copyRecord(data.current(),
                            new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_", "Rate1_",},
                            new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_", "Rate1_",}
                    );
                    dsAM.setValue("Num_", num);
                    dsAM.setValue("SpareNum_", 0);
                    dsAM.setValue("CorpNo_", dsAM.head().getString("CorpNo_"));
                    dsAM.setValue("It_", dsAM.recNo());
                    dsAM.setValue("TBNo_", tbNo);
                    dsAM.setValue("PartCode_", partCode);
                    if (cwctrl) // 明细仓位
                        dsAM.setValue("CWCode_", data.getString("CWCode_"));
                    else
                        dsAM.setValue("CWCode_", dsAM.head().getString("WHCode_"));
                    dsAM.setValue("CostUP_", 0);
                    dsAM.setValue("Final_", false);
                    // A zero pack rate on a new row becomes 1, so the pieces division below has a
                    // non-zero divisor.
                    if (dsAM.getDouble("Rate1_") == 0)
                        dsAM.setValue("Rate1_", 1);
                }
                // Pieces and amount are recomputed on the current row. With Num_ 15, Rate1_ 3 and
                // OriUP_ 2, Num1_ becomes 5 and OriAmount_ becomes 30.
                dsAM.setValue("Num1_", dsAM.getDouble("Num_") / dsAM.getDouble("Rate1_"));
                dsAM.setValue("OriAmount_", dsAM.getDouble("OriUP_") * dsAM.getDouble("Num_"));
            }
            // The whole data set, head and all rows, is saved in one call after every item is
            // merged.
            svr = ManufactureServices.SvrTranAM.modify.callLocal(this, dsAM);
            if (svr.isFail()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAM.size());
            var shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AM, tbNo, dsAM.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * AJAX delete of one detail row. The result flag is set true after the call either way, and
     * the message carries the outcome. The method returns null because the answer is printed to
     * the response.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = ManufactureServices.SvrTranAM.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * AJAX save of the edit grid. The posted JSON carries the head and the rows to change. The
     * stored document is downloaded and the posted head is copied over its head. From each posted
     * row, matched by It_, only Num_, Rate1_, Num1_, Remark_ and, with detail warehouses, CWCode_
     * are taken. Rows that were not posted stay as stored.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // The document number comes from the posted head. An empty one is rejected before any
            // service call.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();

            dataOut.head().copyValues(dataSet.head());

            // 仓位管理
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            dataSet.first();
            while (dataSet.fetch()) {
                //判断Num_,Num1是否为数字
                for (var f : new String[]{"Num_", "Num1_"}) {
                    // Num_ and Num1_ must pass the Utils numeric check. The first invalid value
                    // stops the whole save, and the message quotes that value.
                    if (Utils.isNotNumeric(dataSet.getString(f))) {
                        rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString(f)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // Every posted It_ must match a stored row. An unknown line number aborts the save
                // before anything is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // CWCode_ is taken only when detail warehouses are on and the posted data has that
                // field.
                if (cwctrl && dataSet.fields().exists("CWCode_"))
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
            }
            svr = ManufactureServices.SvrTranAM.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // cwCode in the buffer is refreshed from the head warehouse whether or not the save
            // succeeded.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Search page for returning materials by dispatch order. The conditions default to the
     * document's department from the modify buffer and to the current month. Results come from
     * TAppWorkPlan_search with ToBA_ set to 1. Checked rows post from form2 to backPlanAppendBody,
     * with the process code and name in hidden fields.
     */
    public IPage backProPlan() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", "修改生产领料退回单");
        header.setPageTitle("按派工单退料");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:backBA();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.backProPlan")) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranAM.modify")) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                jspPage.appendContent(html -> {
                    html.println("<div id='backBA' style='display: none;'>");
                    html.println("<br/>");
                    html.println("<div>");
                    html.println("制程：<input id='newProcName' name='newProcName'");
                    html.println("readonly='readonly' placeholder='点击选择制程(不选导入全部材料)' />");
                    html.println("<span>");
                    html.println(
                            "<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                    html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                    html.println("</span>");
                    html.println("</div>");
                    html.println("<div style='margin: 0.5em;'>");
                    html.println("<button onclick='submitBackBA()'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
                String deptCode = jspPage.getValue(modifyBuff, "deptCode");
                var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                var search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("FrmTranAM.backProPlan").buffer(buff).dataRow(dataIn).strict(false);
                // 自适应显示
                var display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_backProPlan_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_backProPlan_search_pc");
                }
                var formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "PartCode_")));
                search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog")
                        .placeholder("请点击获取部门"));
                // The department name is looked up by code. Code and name go both into the data
                // row and into the search buffer.
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataIn.setValue("DeptCode_", deptCode)//
                        .setValue("DeptCode__name", deptName);
                search.buffer().setValue("DeptCode_", deptCode);
                search.buffer().setValue("DeptCode__name", deptName);
                // 日期起止
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To") //
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                // The date range defaults from the first day of the current month to today.
                dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate())//
                        .setValue("TBDate_To", new FastDate());
                // 加上隐藏属性
                search.addBlock(formStyle.getString("订单单号", "OrdNo_")) //
                        .display(display);
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                // 材质（特定帐套的搜索字段）
                boolean isCustom = "204017".equals(getCorpNo())||"204020".equals(getCorpNo());
                if (isCustom)
                    search.addBlock(formStyle.getString("材质", "PartType_"));

                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                DataRow headIn = search.dataRow();
                // ToBA_ 1 is set on the row after readAll, so it is always sent whatever the
                // request holds.
                headIn.setValue("ToBA_", 1);
                ServiceSign svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm aForm = new UIForm(jspPage.getContent());
                aForm.setId("form2");
                aForm.setAction("FrmTranAM.backPlanAppendBody");
                aForm.addHidden("procCode", "");
                aForm.addHidden("procName", "");

                var grid = jspPage.createGrid(aForm, dataOut);
                grid.getPages().setPageSize(500);
                var fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // Each checkbox value is built as "TBNo`0", with the work order number followed by
                // a zero quantity.
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`0\"/>",
                            record.getString("TBNo_"));
                });
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "派工单号", "TBNo_", 4);
                TBLinkField col2 = new TBLinkField(grid, "订单单号", "OrdNo_");
                DateField col3 = new DateField(grid, "生产日期", "TBDate_");
                DoubleField col4 = new DoubleField(grid, "订单数量", "MakeNum_", 4);
                AbstractField col6 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col7 = new StringField(grid, "单位", "Unit_", 3).setShortName("");
                DoubleField col5 = new DoubleField(grid, "派工数量", "Num_", 4);
                DoubleField col11 = new DoubleField(grid, "已退数量", "BackedNum", 4);
                DoubleField col8 = new DoubleField(grid, "退料数量", "BackNum_", 4);
                // The return quantity can be edited in the grid, and each change calls the page
                // script's onGridEdit.
                col8.setReadonly(false);
                col8.getEditor().setOnUpdate("onGridEdit()");
                StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 6);
                StringField col10 = null;
                if (isCustom)
                    col10=new StringField(grid, "材质", "PartType_", 5);
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "_blank");
                new StringField(line, "备注", "Remark_", 10);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                if (this.getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    col8.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input, col8.getField(), record.getString(col8.getField()),getCorpNo());
                    });

                    grid.addLine().addItem(fdSelect, it, col6, col7);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col8).setTable(true);
                    grid.addLine().addItem(col9,col10).setTable(true);
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    // On PC the remark line appears only when Remark_ is non-empty.
                    grid.setBeforeOutput(line1 -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("查询已领料的派工单，输入退料数量，加入领料退回单进行退料");

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Sends the checked dispatch orders to TAppTranBA_WKToBackBA, which adds return rows to the
     * document whose number is in the modify buffer. Errors go back to backProPlan with the
     * message in that page's buffer. Success goes to modify with a message in its buffer.
     */
    public IPage backPlanAppendBody() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.backProPlan"); //
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "FrmTranAM.modify")) {
            String[] items = this.getRequest().getParameterValues("items");
            // With no checked rows nothing is sent, and the search page asks the user to choose.
            if (items == null || items.length == 0) {
                buff1.setValue("msg", "请选择要加入领料单的记录！");
                return new RedirectPage(this, "FrmTranAM.backProPlan");
            }

            String procCode = this.getRequest().getParameter("procCode");
            String procName = this.getRequest().getParameter("procName");

            var dataIn = new DataSet();
            // The head names the target document as BANo_ plus the process picked in the dialog.
            // These may be empty when no process was chosen.
            dataIn.head().setValue("BANo_", buff2.getString("tbNo"))
                    .setValue("ProcCode_", procCode)
                    .setValue("ProcName_", procName);
            for (var item : items) {
                // Checkbox values here are "WKNo`BackNum": backProPlan draws "WKNo`0", and the
                // dialog's 确认 (submitBackBA) puts the 退料数量 typed in the row in place of the 0.
                var arr = item.split("`");
                dataIn.append();
                dataIn.setValue("WKNo_", arr[0]);
                dataIn.setValue("BackNum_", arr[1]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA_WKToBackBA.execute.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranAM.backProPlan");
            }
            buff2.setValue("msg", "添加成功！");
            String msg = svr.dataOut().head().getString("MsgInfo");
            // Any MsgInfo from the service is appended on a new line after the success text.
            if (!"".equals(msg))
                buff2.setValue("msg", "添加成功！\r\n" + msg);
            return new RedirectPage(this, "FrmTranAM.modify");
        }

    }

    /**
     * Search page for returning materials against issued picking documents, through
     * TAppTranBA_search.backPicking. The department defaults to the document's and its block is
     * hidden (display 0). The date range defaults to the current month. Checked rows post from
     * form2 to backPickingAppendBody.
     */
    public IPage backPicking() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", "修改生产领料退回单");
        header.setPageTitle("按领料单退料");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料退回单", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.backPicking")) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranAM.modify")) {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                String deptCode = jspPage.getValue(modifyBuff, "deptCode");
                var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
                var search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("FrmTranAM.backPicking").buffer(buff).dataRow(dataIn).strict(false);
                // 自适应显示
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_backPicking_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_backPicking_search_pc");
                }
                var formStyle = search.defaultStyle();
                search.addBlock(
                        new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "PartCode_")));
                search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog")
                        .placeholder("请点击获取部门")).display(0);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                dataIn.setValue("DeptCode_", deptCode)//
                        .setValue("DeptCode__name", deptName);
                search.buffer().setValue("DeptCode_", deptCode);
                search.buffer().setValue("DeptCode__name", deptName);
                // 日期起止
                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To") //
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate())//
                        .setValue("TBDate_To", new FastDate());
                search.addBlock(formStyle.getString("商品品名", "Desc_"));
                search.addBlock(formStyle.getString("商品规格", "Spec_"));
                // 加上隐藏属性
                search.addBlock(formStyle.getString("订单单号", "OrdNo_")) //
                        .display(display);
                search.addBlock(formStyle.getString("领料单号", "TBNo_")) //
                        .display(display);
                search.addBlock(formStyle.getString("仓别", "CWCode_")
                                .dialog(DialogConfig.showPartStockDialog())
                                .placeholder("请点击获取仓别")) //
                        .display(display);
                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                DataRow headIn = new DataRow();
                // The search row's values are copied into a new DataRow, and that row is what the
                // service receives.
                headIn.copyValues(search.dataRow());
                ServiceSign svr = ManufactureServices.TAppTranBA_search.backPicking.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                UIForm aForm = new UIForm(jspPage.getContent());
                aForm.setId("form2");
                aForm.setAction("FrmTranAM.backPickingAppendBody");
                var grid = jspPage.createGrid(aForm, dataOut);
                grid.getPages().setPageSize(500);

                var fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                fdSelect.createText((record, html) -> {
                    // The checkbox value is "TBNo`BackNum`It": the source document, the return
                    // quantity as drawn, and its line number. backPickingAppendBody splits it in
                    // that same order.
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getString("BackNum_"),
                            record.getString("It_"));
                });
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "领料单号", "TBNo_", 4);
                StringField col11 = new StringField(grid, "领料单序", "It_", 3);
                TBLinkField col2 = new TBLinkField(grid, "订单单号", "OrdNo_");
                DateField col3 = new DateField(grid, "领料日期", "TBDate_");
                AbstractField col6 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                AbstractField col7 = new StringField(grid, "单位", "Unit_", 3).setShortName("");
                DoubleField col5 = new DoubleField(grid, "领料数量", "Num_", 4);
                if ("224023".equals(getCorpNo())) {
                    DoubleField needNum = new DoubleField(grid, "需求数量", "NeedNum_");
                }
                DoubleField col8 = new DoubleField(grid, "退料数量", "BackNum_", 4);
                col8.setReadonly(false);
                // Edits to the return quantity call onGridEdit1 rather than onGridEdit.
                col8.getEditor().setOnUpdate("onGridEdit1()");
                StringField col9 = new StringField(grid, "管理编号", "ManageNo_", 4);
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "_blank");
                new StringField(line, "备注", "Remark_", 10);
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                if (this.getClient().isPhone()) {
                    if (dataOut.eof()) {
                        new UINoData(jspPage.getContent());
                    }
                    grid.addLine().addItem(fdSelect, it, col6, col7);
                    grid.addLine().addItem(col1, col11).setTable(true);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col5, col8).setTable(true);
                    grid.addLine().addItem(col9).setTable(true);
                } else {
                    grid.setBeforeOutput(line1 -> {
                        String remark = line1.dataSet().getString("Remark_");
                        line1.setVisible(!"".equals(remark));
                    });
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("查询已生效的领料单，输入退料数量，加入领料单进行退料");

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Adds rows to the current document from the checked picking lines through
     * TAppTranBA.BAToBackBA. BANo_ comes from the modify buffer, and there is one input row per
     * checkbox. Failures go back to backPicking with the message, and success returns to modify.
     */
    public IPage backPickingAppendBody() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.backPicking"); //
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "FrmTranAM.modify")) {
            String[] items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff1.setValue("msg", "请选择要加入领料单的记录！");
                return new RedirectPage(this, "FrmTranAM.backPicking");
            }
            var dataIn = new DataSet();
            dataIn.head().setValue("BANo_", buff2.getString("tbNo"));
            for (var item : items) {
                var arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("BackNum_", arr[1]);
                dataIn.setValue("It_", arr[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.BAToBackBA.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranAM.backPicking");
            }
            buff2.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmTranAM.modify");
        }
    }

    // 按品名规格排序
    public IPage setSortByClassDesc() {
        // Reorders the current body by three class levels, then description and specification. It
        // renumbers It_ from 1 in that order and saves through SvrTranAM.modify. For example, rows
        // sorted as old It_ 3, 1, 2 are saved as 1, 2, 3. The outcome is left as msg for modify.
        var jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranAM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            ServiceSign svr1 = ManufactureServices.TAppTranBA.getSortData.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmTranAM.modify");
            }
            DataSet dataOut = svr1.dataOut();
            DataSet dataSort = new DataSet();
            // setSort orders the fetched rows. Each row is copied in that order into a fresh set,
            // whose record number becomes the new It_.
            dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            // The head is copied after the rows, so the saved set carries the document's head
            // values.
            dataSort.head().copyValues(dataOut.head());

            ServiceSign svr2 = ManufactureServices.SvrTranAM.modify.callLocal(this, dataSort);
            if (svr2.isFail())
                buff.setValue("msg", svr2.message());
            else
                buff.setValue("msg", "按类别及品名规格排序成功！");
            return new RedirectPage(this, "FrmTranAM.modify");
        }

    }

    /**
     * Search page for lot-numbered stock in the document's warehouse, taken from cwCode in the
     * modify buffer, through SvrLotNo.importLotNo. The import button passes the request's tbNo to
     * submitForm with FrmTranAM.importLotNo_AM as the action.
     */
    public IPage importLotNo() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", "修改领料退回单");
        header.setPageTitle("增加批号商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.importLotNo")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "FrmTranAM.modify")) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = this.getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("导入",
                        String.format("javascript:submitForm('form2','%s','FrmTranAM.importLotNo_AM');", jsString(tbNo)));

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });

                var search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                search.action("FrmTranAM.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                // 自适应显示
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }
                var formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("商品搜索", "SearchText_").autofocus(true)));
                // 加上隐藏属性
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("批号搜索", "LotNo_")).display(display);
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);
                //接收等级
                if ("224023".equals(getCorpNo())){
                    // Account 224023 can filter by grade: empty means all, and 1 to 4 are the
                    // listed grades. The grid column shows the same names, and a blank for any
                    // other value.
                    search.addBlock(formStyle.getString("等级","Reject_").toMap("","所有等级")
                            .toMap("1","合格").toMap("2","让步接收")
                            .toMap("3","不合格").toMap("4","废品"));
                }
                search.addBlock(formStyle.getString("商品类别", "PartClass_").dialog("showProductClassDialog")
                        .placeholder("请点击选择大类").readonly(true)).display(display);
                search.addBlock(formStyle.getBoolean("批号库存不等于零", "Stock")).display(display);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                // The hidden cwCode and tbNo blocks start from the buffer warehouse and the
                // request's document number.
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);

                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                // CWCode_ is set after readAll, so the search always uses the warehouse from the
                // modify buffer.
                search.dataRow().setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);
                var grid = jspPage.createGrid(form2, dataOut);
                var selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // The checkbox value is "PartCode`LotNo`cwCode", and importLotNo_AM reads it
                    // back in that order.
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("PartCode_"),
                            record.getString("LotNo_"),
                            cwCode);
                });
                ItField it = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                //异常明细
                if ("224023".equals(getCorpNo())) {
                    StringField jXLevel = null;
                    OperaField causeField = null;
                    AbstractGridLine line = null;
                    jXLevel = new StringField(grid, "等级", "Reject_", 3);
                    jXLevel.setAlign("center");
                    jXLevel.createText((record, html) -> {
                        int status = record.getInt("Reject_");
                        switch (status) {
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
                    // 异常原因
                    causeField = new OperaField(grid);
                    causeField.setField("opera2").setValue("展开");
                    causeField.setName("异常原因").setShortName("");
                    causeField.createUrl((record, url) -> url.setSite(String
                            .format("javascript:displaySwitchID('tr%d_1')", record.dataSet()
                                    .recNo()))
                    );
                    line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    new StringField(line, "异常原因", "Cause_");
                    if (!this.getClient().isPhone()) {
                        grid.setBeforeOutput(line1 -> line1.setVisible(!"".equals(line1.dataSet().getString("Cause_"))));
                        line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }



                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }

    }

    /**
     * Adds the checked lots to a document. Each lot is looked up again by part, lot and warehouse.
     * A lot already in the body, with the same PartCode_ and LotNo_, gains one unit, and a new one
     * is appended with Num_ 1. The document is saved once through the record object. Every outcome
     * redirects to importLotNo with tbNo and a warehouse.
     */
    public IPage importLotNo_AM() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.importLotNo"); //
             var obj = new TranBARecord(this)) {
            StringBuffer msg = new StringBuffer();
            String[] items = this.getRequest().getParameterValues("tbNos");
            // The document number comes from the "opera" request parameter, not from the modify
            // buffer.
            String tbNo = this.getRequest().getParameter("opera");
            final DataSet dataAM = obj.open(tbNo);
            final DataRow headAM = dataAM.head();
            var dataIn = new DataRow();
            // The document is opened before the empty-selection check, so its head warehouse is
            // available for that redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headAM.getString("WHCode_"));
            }
            for (var item : items) {
                var arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];
                // dataIn is a single row reused for every item. Each lookup overwrites its three
                // values.
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo)
                            .put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();
                if (!dataAM.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataAM.append();
                    // When copying, Code_ maps to PartCode_, Stock to CurStock_, TBNo_ to SrcNo_,
                    // InUP_ to OriUP_ and BoxNum_ to Rate1_. The other listed fields keep their
                    // names.
                    dataAM.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_", "Stock", "Remark_",
                                    "CostUP_", "LotNo_", "TBNo_","InUP_","BoxNum_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_", "CurStock_", "Remark_",
                                    "CostUP_", "LotNo_", "SrcNo_","OriUP_","Rate1_"});
                    dataAM.setValue("It_", dataAM.recNo());
                    dataAM.setValue("SpareNum_", 0);
                    dataAM.setValue("CWCode_", cwCode);
                    dataAM.setValue("Remark_", "");
                    dataAM.setValue("Final_", false);
                    dataAM.setValue("Num_", 1);
                } else {
                    // A lot already present with Num_ 4 becomes 5.
                    dataAM.setValue("Num_", dataAM.getDouble("Num_") + 1);
                }
                // Pieces and amount follow the new quantity. For example, Num_ 5 with Rate1_ 5
                // gives Num1_ 1, and OriAmount_ is Num_ times OriUP_.
                dataAM.setValue("Num1_", dataAM.getDouble("Num_") / dataAM.getDouble("Rate1_"));
                dataAM.setValue("OriAmount_", dataAM.getDouble("Num_") * dataAM.getDouble("OriUP_"));
            }

            // A failed save returns its message to the import page, and the shopping history is
            // then left unchanged.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo)
                        .put("cwCode", headAM.getString("WHCode_"));
            }
            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            }
            var shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.AM, tbNo, dataAM.size());
            return new RedirectPage(this, "FrmTranAM.importLotNo").put("tbNo", tbNo)
                    .put("cwCode", headAM.getString("WHCode_"));
        }
    }

    //打印明细
    public IPage sendPrint() {
        // Prepares the shared print page. A draft (status "0") can be printed only when report
        // security is off and GetAllowDraftPrint allows drafts for AM. Otherwise the reason goes
        // into the modify buffer and the user returns to the document. A printable request fills
        // the "FrmSendPrint" buffer and redirects there.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranAM.modify?tbNo=%s",tbNo);
            // Only status "0" is checked here, so any other status value proceeds to printing.
            if ("0".equals(status)) {
                try (var buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this,url);
                    }
                    var svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                    svr.dataIn().head().setValue("TB_", TBType.AM.name());
                    if (!svr.exec()) {
                        buff1.setValue("msg", svr.message());
                        return new RedirectPage(this,url);
                    }
                    if (!(svr.dataOut().head().getBoolean("AllowDraftPrint_"))) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this,url);
                    }
                }
            }
            // The buffer tells FrmSendPrint the command, document, report class, document type and
            // table name. lastUrl holds the edit-page URL of this document.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.AM.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl",url);
            // The print parameters go into the buffer as a JSON string. The printClassName value
            // also serves as a key whose value is the type, for example {"TRptTranBA":"TranBA"}
            // for the detail report.
            ObjectNode params = new ObjectMapper().createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Page for adjusting pieces and quantities of the current document, as listed by
     * TAppTranBA.searchNumber. tbNo and status come from the modify buffer. The inputs and the
     * save button, which posts to updateNumber, appear only when that status is 0.
     */
    public IPage changeNumber() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", "修改生产领料退回单");
        header.setPageTitle("调整领料数量");


        try (var buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranAM.modify")) {
            try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranAM.changeNumber")) {

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("注：对商品的领料数量进行调整");

                String tbNo = buffM.getString("tbNo");
                int status = buffM.getInt("status");
                // A failed searchNumber call shows its message without a grid or buttons.
                ServiceSign svr = ManufactureServices.TAppTranBA.searchNumber.callLocal(this, DataRow.of("TBNo_", tbNo));
                DataSet dataOut = svr.dataOut();
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "料号", "PartCode_", 3);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col5 = new DoubleField(grid, "仓存量", "Stock_", 5);
                DoubleField col6 = new DoubleField(grid, "包装量", "Rate1_", 4);
                DoubleField col7 = new DoubleField(grid, "件数", "Num1_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 5);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);
                //输入框
                if (this.getClient().isPhone()) {
                    if (status == 0) {
                        col7.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col7.getField(), record.getString(col7.getField()),getCorpNo());
                        });

                        col4.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                            Map<String, String> map = new HashMap<>();
                            map.put("Rate1_", record.getString("Rate1_"));
                            map.put("PartCode_", record.getString("PartCode_"));
                            html.println(input, col4.getField(), record.getString(col4.getField()),new Gson().toJson(map),getCorpNo());
                        });
                    }
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                }
                // 按钮
                UIFooter footer = jspPage.getFooter();
                // On phones the save button uses saveTran_phone, and elsewhere updateData. Both
                // target FrmTranAM.updateNumber.
                if (status == 0) {
                    if (!this.getClient().isPhone()) {
                        footer.addButton("保存", "javascript:updateData('FrmTranAM.updateNumber')");
                    } else {
                        footer.addButton("保存", "javascript:saveTran_phone('FrmTranAM.updateNumber',this)");
                    }
                }
            }
            return jspPage;
        }
    }

    //处理主体Body 请求
    public void updateNumber() throws IOException {
        // AJAX save for changeNumber. An empty posted set is refused. Otherwise every posted row
        // is copied under a head holding the document number from the modify buffer and sent to
        // TAppTranBA.updateNumber. The ResultMessage is printed after the buffer closes.
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = buff.getString("tbNo");
            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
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

    public IPage exportExcel() throws WorkingException {
        // Queues an Excel export under the "FrmTranAM" names, with an "export" entry in the head.
        return new ExportExcelQueue(this).headIn("export", "export").export("FrmTranAM", "FrmTranAM.exportExcel");
    }

    /**
     * Handles a sign-off decision posted from the workflow fields of modify. Validation and
     * service failures return to modify with tbNo, flowIt and a message. Success sets work_flow_
     * in the modify buffer and returns without flowIt.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranAM.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A refusal (isAgree "0") needs a non-null, non-empty remark.
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this,
                            String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }

            DataSet dataIn = new DataSet();
            // Any isAgree value other than "0" counts as agreement. TB_ is the first two
            // characters of the document number, for example "AM" for a number that starts with
            // AM.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // 允许电子签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // The decision goes to SvrMyWorkFlow.check as one row naming the document and the
            // workflow line It_.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("FrmTranAM.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranAM.modify?tbNo=" + tbNo);
        }
    }

    //退料扫描
    public IPage scanBackPicking() {
        // Scan page for returning lot-numbered material, with rows from TAppTranBA.scanLotNo. Save
        // and auto-save post to saveLotNoDetail with choose=true. The take-effect button reloads
        // this page with submit=true.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranAM.modify", "修改领料退回单");
        header.setPageTitle("退料扫描");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranAM.scanBackPicking")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranAM.modify")) {

                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modifyBody.js");
                jspPage.addScriptCode(html -> {
                    html.println("initAutoSave('FrmTranAM.saveLotNoDetail?choose=true');");
                });

                // 按钮
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", "javascript:updateData1('FrmTranAM.saveLotNoDetail?choose=true')");
                footer.addButton("生效", "FrmTranAM.scanBackPicking?submit=true");

                // 支持扫页面条码
                BarcodeScan bs = new BarcodeScan();
                bs.setOwner(footer);

                String tbNo = jspPage.getValue(buffM, "tbNo");
                ServiceSign svr = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                //生效
                String submit = getRequest().getParameter("submit");
                // Taking effect sets status 1 through update_status. The rows are loaded first, so
                // a failed load stops the page before this step. A failure stays on the scan page,
                // and success returns to modify with the message in its buffer.
                if (submit != null && "true".equals(submit)) {
                    var svr1 = ManufactureServices.SvrTranAM.update_status.callLocal(
                            this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                    if (svr1.isFail()) {
                        buff.setValue("msg", svr1.dataOut().message());
                        return new RedirectPage(this, "FrmTranAM.scanBackPicking");
                    }
                    buffM.setValue("msg", "单据生效成功！");
                    return new RedirectPage(this, "FrmTranAM.modify").put("tbNo", tbNo);
                }
                //列表
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);

                // Untitled columns keep PartCode_ and CWCode_ in each grid row beside the visible
                // ones.
                StringField hide = new StringField(grid, "", "PartCode_");
                StringField hide1 = new StringField(grid, "", "CWCode_");
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col3 = new StringField(grid, "批号", "LotNo_", 3);
                DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
                col7.setReadonly(false);
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col7).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("领料退回单退料扫描，扫描完，修改实际退料数量后生效");

                // The scan page's own buffer carries the take-effect failure message, which is
                // shown once here.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * AJAX save for scanned lots. It refuses an empty posted set or a missing document number in
     * the modify buffer. Otherwise it sends every posted row, with TBNo_ and the choose parameter
     * in the head, to TAppTranBA.saveLotNoDetail.
     */
    public void saveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAM.modify")) {
            String tbNo = buff.getString("tbNo");
            String choose = getRequest().getParameter("choose");
            //没有退料单号拒绝处理
            if (Utils.isEmpty(tbNo)) {
                result.setMessage("退料单号不能为空！");
                getResponse().getWriter().print(result);
                return;
            }
            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("choose", choose);

            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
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
     * Backs the list page's Excel link. The queue is registered under TFrmTranBA names and uses
     * the file name 生产退料明细.
     */
    public IPage batchExportExcel() throws WorkingException {
        return new ExportExcelQueue(this)
                .setFileName("生产退料明细")
                .export("TFrmTranBA","TFrmTranBA.batchExportExcel");
    }

    /**
     * Hands the function id to the base class's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
