/*
 * Serves the pages and actions for ECN change documents that alter a product's bill of materials.
 * They list and search documents, create one from a product that already has a BOM, and edit its
 * header and material lines. They also change its status or send it for sign-off, copy it to other
 * products, and follow up on affected orders, MRP analysis, purchase documents and picking
 * documents. Each public method is one page or action reached as FrmECNChange.<method>; the data
 * work is done by local service calls, while this class gathers request values, builds the UI and
 * routes results. Pages share state through MemoryBuffer entries keyed by user code and page name:
 * an action writes a "msg" entry into the target page's buffer and redirects, and the target page
 * shows that entry and then clears it. Creation runs execute, appendStep1, appendHead and then
 * modify; lines are added through importMeterial or selectProduct, then appendMeterial or
 * appendBody, which return to modify.
 */
package site.obvoro.manufacture.ecn.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ecn.entity.ECNChangeBEntity;
import site.obvoro.common.ecn.entity.ECNChangeMRPDetailEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.queue.QueueECNChangeMRP;
import site.obvoro.common.queue.data.ECNChangeMRPData;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.MRPAutoLocker;

/**
 * Registered as a web form that needs the make.base.data permission; prototype scope makes Spring
 * hand out a new instance for each lookup, so nothing set on one instance carries over to another
 * request.
 */
@Webform(module = "TMake", name = "ECN变更单", group = MenuGroupEnum.其它工具)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-07")
public class FrmECNChange extends CustomForm {
    /**
     * Renders the document list. The search row is seeded with the whole current month as the date
     * range, status "-2" and a 500-row limit, and then overlaid with submitted values. The result
     * is passed to the search service, and the rows are drawn as card blocks on phones or as a
     * grid elsewhere. A pending message left in this page's buffer by another action is shown at
     * the end and cleared.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("ECN变更单");
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("维护ECN变更单，对BOM材料清单进行变更处理");

        UIFooter footer = jspPage.getFooter();
        // The passport is checked against the same permission code as the class annotation; only
        // users allowed to append see the button that starts the appendStep1, appendHead creation
        // flow.
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        if (ps.isAppend()) {
            footer.addButton("增加", "FrmECNChange.appendStep1");
        }

        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptFile("js/base/product/ecn/FrmECNChange.js");
        // Emits a call to trCheck, a function expected from the FrmECNChange.js script registered
        // on the line above.
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        String userCode = getUserCode();
        // The buffer key pairs the user code with "FrmECNChange"; appendHead, copy and
        // batchUpdateStatus write their "msg" into a buffer with this same key, which is how their
        // results reach the list page after a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange"});) {
            DataRow dataRow = new DataRow();
            // The default range runs from the first day of the current month to its last day; the
            // date block below is marked required, so a search without dates is not meant to be
            // submitted.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmECNChange.class.getSimpleName());

            // Phones start with the extra filter blocks hidden and use the plain template id;
            // other clients switch to the selectable display mode and a template id ending in
            // "_pc", so each client type uses its own template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmECNChange.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmECNChange.class.getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);
            search.addBlock(style.getDateRange("单号时间", "TBDate_From", "TBDate_To").required(true).placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString("成品查询", "part_code_").autofocus(true)).display(display);
            var fdStatus = search.addBlock(StatusField.get("status_"));
            fdStatus.display(display);
            // Reads whether sign-off workflow is enabled for the CN document type.
            // getHeadOutElseThrow throws on a failed options call, so the list page does not
            // render at all when the options cannot be read.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(
                    "tb", TBType.CN.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // With workflow on, status value "2" is added to the status filter as an extra choice,
            // so documents under sign-off can be searched for.
            if (workFlowEnabled) {
                fdStatus.toMap("2", "签核状态");
            }

            search.loadConfig(this);
            search.strict(false);
            // Submitted request values are read into the search row, keyed on the "submit"
            // parameter; the row given to the service on the next line is what the user sees in
            // the form.
            search.readAll(this.getRequest(), "submit");

            var svr = PdmServices.SvrECNChange.search.callLocal(this, search.dataRow());
            // On failure the page is returned with only the service message and no list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // The phone branch builds card blocks, the PC branch a DataGrid; both read the same
            // dataOut returned by the search service.
            if (this.getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault s12 = chunk.defaultStyle();
                SsrChunkStyleCommon s13 = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(s12.getIt());
                    // The link lambda reads dataOut.getString, which returns the current record,
                    // so it relies on the chunk moving dataOut's cursor to each row while
                    // rendering; each card's number then links to modify with its own tb_no_.
                    block.slot1(s13.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmECNChange.modify");
                        url.putParam("tbNo", dataOut.getString("tb_no_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(s13.getCustomString("", "part_code_", () -> {
                        // A row with no product code yields an empty cell instead of a PartInfo
                        // link with an empty code. Otherwise the code goes into the URL through
                        // UrlRecord, while the description and spec shown as text are escaped
                        // first.
                        if (Utils.isEmpty(dataOut.getString("part_code_"))) {
                            return "";
                        }
                        String desc = dataOut.getString("Desc_");
                        String spec = dataOut.getString("Spec_");
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.putParam("code", dataOut.getString("part_code_"));
                        url.setTarget("_blank");
                        return String.format("<a href=\"%s\" target=\"_blank\">%s</a> %s", url.getUrl(), escapeHtml(desc),
                                escapeHtml(spec));
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(s12.getRowString2("变更日期", "tb_date_"));
                    block.slot1(s12.getRowString2("管理编号", "manage_no_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(s12.getRowString2("商品编号", "part_code_"));
                    block.slot1(s12.getRowString2("适用对象", "obj_name_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(s12.getRowBoolean("变更BOM", "change_bom_"));
                    block.slot1(s12.getRowBoolean("变更需求", "change_need_"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(s12.getRowString2("备注", "remark_"));
                }
            } else {
                // PC版
                UIForm gridForm = new UIForm(jspPage.getContent());
                // form2 is the form that the batch buttons' script call names, so the row
                // checkboxes inside it are the ones submitted to batchUpdateStatus.
                gridForm.setId("form2");
                DataGrid grid = new DataGrid(gridForm);
                grid.setDataSet(dataOut);
                // 若为未提交状态，则增加可直接生效和作废的功能
                if (dataRow.getInt("status_") == 0) {
                    // Batch buttons and row checkboxes are added only when the status filter holds
                    // 0. Each checkbox posts its tb_no_ under the name items. The script calls
                    // updateStatus with form2, the target status ("1" effective, "-1" void) and
                    // batchUpdateStatus, which reads items and the opera parameter.
                    footer.setCheckAllTargetId("items");
                    footer.addButton("批次生效", "javascript:updateStatus('form2','1','FrmECNChange.batchUpdateStatus')");
                    footer.addButton("批次作废", "javascript:updateStatus('form2','-1','FrmECNChange.batchUpdateStatus')");
                    // The select column carries the name items and the escaped document number per
                    // row; the footer's check-all target is the same items name, so ticking all
                    // selects these boxes.
                    AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    fdSelect.createText((row, html) -> {
                        html.print("<input type='checkbox' name='items' value='%s'/>", escapeHtml(row.getString("tb_no_")));
                    });
                }
                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, "变更单号", "tb_no_", "status_");
                // Uses dataOut.getString instead of the record argument, which gives the same row
                // only because the grid positions dataOut on the record being drawn.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmECNChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_");
                new StringField(grid, "商品编号", "part_code_", 6);
                new DescSpecField(grid, "品名规格", "part_code_");
                new StringField(grid, "适用对象", "obj_name_", 6);
                new BooleanField(grid, "变更BOM", "change_bom_", 4);
                new BooleanField(grid, "变更需求", "change_need_", 4);
                new StringField(grid, "管理编号", "manage_no_", 6);
                new StringField(grid, "备注", "remark_", 10);
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "签核进度", "CheckRecord", 2).setReadonly(true);
                // Hides the second row for records whose CheckRecord is empty, so documents never
                // sent for sign-off show one row each.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });
                // The span equals the number of master-line fields counted at this point, which is
                // why it is set after every master column has been added; a column added later
                // would not be covered.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows the message left by another action once and then empties it, so a refresh of
            // the list does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of creating a document: searches products that already have a BOM and lists them
     * with a link to appendHead. Each link carries the row's PartCode_ as partCode and CusCode_ as
     * objCode. The class picker gives a path joined by "->", which is split into Class1_ to
     * Class3_ on the search row before the service call.
     */
    public IPage appendStep1() {

        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange", "ECN变更单");
        header.setPageTitle("选择产品");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("选择已有BOM的产品登记ECN变更单");

        // This step keeps its own buffer, so its search values are stored apart from the list
        // page's filters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmECNChange.appendStep1"})) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action("FrmECNChange.appendStep1");
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "appendStep1_search");

            var style = search.defaultStyle();
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getString("商品类别", "PartClass_").dialog("showProductClassDialog").readonly(true));
            search.addBlock(style.getString("商品搜索", "SearchText_").autofocus(true)).display(0);
            search.addBlock(style.getString("品名搜索", "Desc_"));
            search.addBlock(style.getString("规格搜索", "Spec_"));
            search.addBlock(style.getNumber("载入笔数", "MaxRecord_"));
            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);

            search.readAll(this.getRequest(), "submit");
            // An empty PartClass_ splits to a single empty string, so Class1_ is set to "" rather
            // than left absent. For example, "A->B" sets Class1_ to "A" and Class2_ to "B", and
            // leaves Class3_ unset.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // The service receives the whole search row, including brand, text, description, spec
            // and MaxRecord_, plus the class levels set above.
            var svr = PdmServices.SvrECNChange.searchBOMPart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault s23 = chunk.defaultStyle();
                SsrChunkStyleCommon s25 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(s23.getIt());
                    block.slot1(s25.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    // The choose link's URL is built per row from dataOut's current record and
                    // opens appendHead with that product and customer code.
                    block.slot2(s23.getOpera(() -> new UrlRecord()
                            .setSite("FrmECNChange.appendHead")
                            .putParam("partCode", dataOut.getString("PartCode_"))
                            .putParam("objCode", dataOut.getString("CusCode_")).getUrl()).text("选择"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(s23.getString2("商品编号", "PartCode_"));
                    block.slot1(s23.getRowString2("适用对象", "ObjName"));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(s25.getPartClassField().row());
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(s23.getRowString2("品牌", "Brand_"));
                    block.slot1(s23.getRowString2("单位", "Unit_"));
                }
            } else {
                // PC版
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var opera = new OperaField(grid).setShortName("");
                // Same target as the phone link; the codes are HTML-escaped before being written
                // into the href.
                opera.createText((record, html) -> {
                    String partCode = record.getString("PartCode_");
                    html.print("<a href=\"FrmECNChange.appendHead?partCode=%s&objCode=%s\">选择</a>",
                            escapeHtml(partCode), escapeHtml(record.getString("CusCode_")));
                });
                new StringField(grid, "品牌", "Brand_", 4);
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the three class levels with "-" and skips empty ones; for example, Class1_
                // "A", Class2_ "" and Class3_ "C" display as "A-C".
                col2.createText((record, html) -> {
                    String classText = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        classText += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        classText += "-" + record.getString("Class3_");
                    }
                    html.print(escapeHtml(classText));
                });
                new StringField(grid, "商品编号", "PartCode_", 5);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_", 3);
                new StringField(grid, "适用对象", "ObjName", 4);
            }
        }
        return jspPage;
    }

    /**
     * Creates the document for the chosen product and object via the append service, then
     * redirects to modify with the new tb_no_ from the reply's head. Nothing is rendered here.
     */
    public IPage appendHead() {
        String partCode = getRequest().getParameter("partCode");
        String objCode = getRequest().getParameter("objCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {getUserCode(), "FrmECNChange"});) {
            // Both values come straight from the query string built by appendStep1; a null product
            // or object code is passed on to the service as it is.
            var svr = PdmServices.SvrECNChange.append.callLocal(this,
                    DataRow.of("part_code_", partCode, "obj_code_", objCode));
            // On failure the message goes into the list page's buffer and the user lands back on
            // the list, where execute shows it.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange");
            }

            String tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Edits one document. The number comes from the request or this page's buffer. The document is
     * downloaded, a submitted status button is applied, and the document is downloaded again so
     * the page shows what the service stored. Form buttons, editable columns, footer actions and
     * toolbar links then depend on status_: 0 is editable, 1 gets follow-up links, 2 gets sign-off
     * controls, and -1 is read-only.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange", "ECN变更单");
        header.setPageTitle("内容");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("维护ECN变更单内容");

        String userCode = getUserCode();
        // deleteBody, saveData and check read tbNo and the sign-off fields straight from this
        // buffer, so they depend on modify having run for the same document first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.modify"});) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // An empty number means neither the request nor this buffer held one; the page stops
            // with a message and does not call the service.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的变更单号！");
                return jspPage;
            }

            // This first download is needed before the submit is handled, because the revoke
            // button's value depends on the stored status.
            var svr = PdmServices.SvrECNChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The search form doubles as the header editor; its action posts back to modify, which
            // is how the status buttons below reach the submit handling.
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmECNChange.modify");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new DateField(search, "单据日期", "tb_date_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "成品编号", "part_code_").setReadonly(true);
            new StringField(search, "品名规格", "Desc_").setReadonly(true).createText((record, html)
                    -> html.print(escapeHtml(String.join(" ", record.getString("Desc_"), record.getString("Spec_")))));
            CodeNameField obj = new CodeNameField(search, "适用对象", "obj_code_");
            obj.setNameField("obj_name_");
            obj.setReadonly(true);
            obj.setDialog("showBOMObjDialog");
            obj.setPlaceholder("点击选择获取对象");
            new StringField(search, "管理编号", "manage_no_");
            new StringField(search, "备注", "remark_");
            new StringField(search, "摘要", "subject_");
            new BooleanField(search, "变更BOM", "change_bom_");
            new BooleanField(search, "变更需求", "change_need_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "app_user_", "app_name_").setReadonly(true);
            // The save button is a plain button that runs saveTran against saveData. It does not
            // submit this form, which matters because its data "save" is not a number and the
            // submit handling parses the data as an integer.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmECNChange.saveData',this)");
            // The effective button submits status 1 through the form, which update_status then
            // applies.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            // The void button is a plain button that runs cancelAlter; its data value is -1.
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // At status 2 the revoke button posts 2, which routes it to updateFlowH_B below;
            // otherwise it posts 0 and goes through update_status.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 修改状态
            ButtonField submit = search.readAll();
            // readAll returns the button that submitted the form, or null on a plain view; its
            // data is the target status, so the effective button yields 1.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // 提交签核
                if (updateStatus == 2) {
                    // Status 2 goes to updateFlowH_B with only the document number; success and
                    // failure messages both use the button's caption.
                    var flowSvr = PdmServices.SvrECNChange.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (flowSvr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), flowSvr.dataOut().message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    // 除2状态外的操作均为修改状态
                    var statusSvr = PdmServices.SvrECNChange.update_status.callLocal(this,
                            DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    // Other values go to update_status. On failure the message includes the button
                    // caption and the service's reason.
                    if (statusSvr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), statusSvr.message()));
                    } else {
                        // A WorkFlow_ value in the reply sends a message through the buffer and
                        // redirects to modify, so the page is rebuilt from a fresh request;
                        // otherwise the status is written into the downloaded head and the page
                        // continues.
                        if (statusSvr.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }

            // The second download replaces dataOut, so status, buttons and grid follow what the
            // service saved, including any change made by the submitted button.
            var reloadSvr = PdmServices.SvrECNChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (reloadSvr.isFail()) {
                jspPage.setMessage(reloadSvr.dataOut().message());
                return jspPage;
            }
            dataOut = reloadSvr.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            // Status_ is a hidden form field; page_main below receives the same status value for
            // the page script.
            search.current().setValue("Status_", status);
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");
            // initTran receives the auto-save interval read from the user's TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden dialog for sign-off remarks. Its confirm button passes the check action to
            // submitCheck, and check later reads the remark, agreement flag, line and document
            // number from this page's buffer.
            jspPage.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmECNChange.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 存在签核提示页面时直接返回
            var workFlowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            // If workFlowAltert returns a page, that page is sent instead and the rest of modify
            // is skipped. check sets work_flow_ in this same buffer before redirecting here.
            if (workFlowPage != null) {
                return workFlowPage;
            }
            // Status 0 keeps save, effective and void and drops revoke. Any other status drops
            // those three, and -1 also drops revoke, leaving no status buttons on a voided
            // document. At status 1 only revoke remains, posting 0.
            if (status == 0) {
                search.getButtons().remove(bt3);
            } else {
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // This form carries the hidden sign-off fields isAgree, flowRemark, flowIt and
            // flowTBNo. It is also passed to the workflow buttons at status 2, and those field
            // names are the keys check reads.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmECNChange.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // A page size of 10000 keeps all lines of the document in a single grid page.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");
            // opera_type_ is kept as a zero-width column holding the raw value, while the next
            // column prints the enum constant's name for the same value.
            new StringField(grid, "opera_type_", "opera_type_", 0);
            StringField col0 = new StringField(grid, "操作类型", "opera_type", 5);
            col0.setAlign("center");
            col0.createText((record, html) -> html.print(record.getEnum("opera_type_",
                    ECNChangeBEntity.OperaTypeEnum.class).name()));
            StringField col9 = new StringField(grid, "商品编号", "part_code_", 6);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setShortName("");
            // proc_code_ is a zero-width column; its field name is passed to selectProcess when
            // the visible process name is clicked, and both are read-only outside status 0.
            AbstractField col7 = new StringField(grid, "制程代码", "proc_code_", 0);
            // Every editable line field takes the same rule, read-only unless status is 0, so a
            // document that is effective, voided or under sign-off shows its lines as text.
            col7.setReadonly(status != 0);
            StringField col2 = new StringField(grid, "领料制程", "proc_name_", 4);
            col2.setShortName("制程");
            col2.setOnclick(String.format("selectProcess(this,'%s')", col7.getField()));
            col2.setReadonly(status != 0);
            DoubleField col3 = new DoubleField(grid, "用量", "ass_num_", 2);
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, "底数", "base_num_", 2);
            col4.setReadonly(status != 0);
            DoubleField col5 = new DoubleField(grid, "损耗率", "lose_rate_", 3);
            col5.setReadonly(status != 0);
            DoubleField col6 = new DoubleField(grid, "固定损耗", "fixed_loss_", 4);
            col6.setReadonly(status != 0);
            BooleanField col10 = new BooleanField(grid, "随单发货", "select_", 3);
            col10.setReadonly(status != 0);
            StringField col8 = new StringField(grid, "备注", "remark_", 8);
            col8.setReadonly(status != 0);
            OperaField fdDelete = null;
            // The delete column exists only at status 0; for any other status fdDelete stays null,
            // and the phone layout below receives that null.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                // Lines whose operation type is 原始数据 get no URL, so the BOM's original rows cannot
                // be deleted from here.
                fdDelete.createUrl((r, url) -> {
                    if (r.getEnum("opera_type_",
                            ECNChangeBEntity.OperaTypeEnum.class) == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        return;
                    }
                    String str = String.format("%s,'',()=>page_main(%s)", r.getInt("it_"), status);
                    url.setSite(String.format("javascript:deleteAlter('FrmECNChange.deleteBody',%s)", str));
                });
            }

            // Phones regroup the columns into five lines, with the first line holding line number,
            // description and delete link, and the other four laid out as tables.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col2, col10).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            // The material actions exist only at status 0. 新增材料 goes to selectProduct, while 数据变更,
            // 删除材料 and 替换材料 open importMeterial with the product, document and object codes.
            if (status == 0) {
                // One UrlRecord serves three buttons. operaType is put again with a new ordinal
                // before each getUrl call, and each call returns a separate string.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmECNChange.importMeterial");
                url.putParam("partCode", dataOut.head().getString("part_code_"));
                url.putParam("tbNo", tbNo);
                url.putParam("objCode", dataOut.head().getString("obj_code_"));
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.数据变更.ordinal()));
                footer.addButton("数据变更", url.getUrl());
                footer.addButton("新增材料", String.format("FrmECNChange.selectProduct?tbNo=%s&operaType=%s", tbNo,
                        ECNChangeBEntity.OperaTypeEnum.新增材料.ordinal()));
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.删除材料.ordinal()));
                footer.addButton("删除材料", url.getUrl());
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()));
                footer.addButton("替换材料", url.getUrl());
            }

            // 获取对应的未完成订单数
            var orderSvr = PdmServices.SvrECNChange.selectOrder.callLocal(this,
                    DataRow.of("tbNo", tbNo, "no_finish_", true));
            // The count of unfinished orders feeds the 订单明细 badge; if the query fails the page
            // returns with only its message.
            if (orderSvr.isFail()) {
                return jspPage.setMessage(orderSvr.message());
            }
            DataSet orderData = orderSvr.dataOut();

            UISheetUrl url2 = new UISheetUrl(toolBar);
            // The badge shows orderData.size(), the number of unfinished order rows returned, and
            // links to selectOrder with the product and document number.
            NumBadgeItem numBadgeItem = new NumBadgeItem("ordNum", orderData.size());
            numBadgeItem.setSite("FrmECNChange.selectOrder")
                    .putParam("partCode", dataOut.head().getString("part_code_"))
                    .putParam("tbNo", tbNo)
                    .setName("订单明细");
            url2.addUrl(numBadgeItem.addScriptCode(jspPage));
            // flowIt comes from the request, such as the redirect built by check, and tells the
            // workflow buttons which sign-off step to act on.
            String flowIt = this.getRequest().getParameter("flowIt");
            // 签核中操作
            if (status == 2) {
                // At status 2 the signature script and workflow buttons are added; the buttons
                // write into acform and post to check, and a toolbar link opens showFlowRecord
                // through a script call.
                UISheetUrl section3 = new UISheetUrl(toolBar);
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform,
                        "FrmECNChange" + ".check");
                section3.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // 有效操作
            if (status == 1) {

                // At status 1 the toolbar gains the copy link and, when change_need_ is set, the
                // MRP analysis link, followed by badges for order and picking replacements and a
                // print link.
                url2.addUrl().setName("复制此ECN变更单生成多个新的ECN变更单")
                        .setSite("FrmECNChange.copyECN")
                        .putParam("tbNo", tbNo)
                        .putParam("partCode", dataOut.head().getString("part_code_"));

                if (dataOut.head().getBoolean("change_need_")) {
                    url2.addUrl().setName("MRP数据分析")
                            .setSite("FrmECNChange.partAnalysis")
                            .putParam("tbNo", tbNo)
                            .putParam("partCode", dataOut.head().getString("part_code_"));
                }

                // 获取订单替换数量
                var replaceSvr = PdmServices.SvrECNChange.searchReplaceOD.callLocal(this,
                        DataRow.of("tb_no_", tbNo));
                // Each badge count is a separate service call; any failure stops the page with
                // that call's message, and later badges and the print link are then not added.
                if (replaceSvr.isFail()) {
                    return jspPage.setMessage(replaceSvr.message());
                }
                DataSet replaceData = replaceSvr.dataOut();
                numBadgeItem = new NumBadgeItem("ODNum", replaceData.size());
                numBadgeItem.setSite("FrmECNChange.searchReplaceOD")
                        .putParam("tbNo", tbNo)
                        .setName("订单材料替换");
                url2.addUrl(numBadgeItem.addScriptCode(jspPage));

                // 获取领料替换数量
                var baSvr = PdmServices.SvrECNChange.searchBA.callLocal(this,
                        DataRow.of("tb_no_", tbNo));
                // isFail with a consumer passes the failure message straight to setMessage before
                // the page is returned.
                if (baSvr.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet baData = baSvr.dataOut();
                numBadgeItem = new NumBadgeItem("BANum", baData.size());
                numBadgeItem.setSite("FrmECNChange.searchBA")
                        .putParam("tbNo", tbNo)
                        .setName("领料材料替换");
                url2.addUrl(numBadgeItem.addScriptCode(jspPage));

                // The print link carries the service id and export key of the first download call
                // (svr), not the reload. Along with them it passes fixed export and print class
                // names and the current status, all read later by sendPrint.
                url2.addUrl().setSite("FrmECNChange.sendPrint")
                        .setName("打印单据")
                        .putParam("service", svr.id())
                        .putParam("key", svr.getExportKey())
                        .putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status))
                        .putParam("class", "TExportTranCN")
                        .putParam("printClassName", "TRptTranCN");
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows MRP results for the document. Each record returned by searchECNMrp is one analysis
     * item whose MrpDetail column holds a JSON data set, drawn as its own numbered grid. deleteDA,
     * updateFinish and createPur later read tbNo from this page's buffer as the document number,
     * and each of them, like createTB and reCreateMrp, redirects back here.
     */
    public IPage partAnalysis() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查看变更料号的MRP数据");

        String userCode = getUserCode();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{userCode, "FrmECNChange.partAnalysis"})) {
            // With no document number from the request or buffer, the page stops before any
            // service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入此页面");
                return jspPage;
            }
            String partCode = jspPage.getValue(buff, "partCode");
            header.addLeftMenu("FrmECNChange.modify?tbNo=" + tbNo, "变更单内容");
            header.setPageTitle("MRP数据分析");

            jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");
            jspPage.addScriptCode(html-> {
                html.print("$('.content').css('display', 'block');");
                html.print("$('.scrollArea').css('min-height', '7.5rem');");
            });
            // Hidden form for closing an order line; it posts tbNo, it, newStatus and finishRemark
            // to updateFinish, and the script is expected to fill the hidden values.
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"FrmECNChange.updateFinish\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input type=\"hidden\" name=\"it\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <div>备注：");
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" required/>");
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("      <button name=\"submit\">确认</button>");
                html.println("      <button type=\"button\" id=\"cancel\">取消</button>");
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });
            // Hidden dialog for creating a purchase document; its element ids (ordNo, ordIt,
            // partCode, needNum, deptCode) match the parameters createPur reads.
            jspPage.appendContent((html) -> {
                html.println("<div id='createDA' style='display: none;'>");
                html.println("<br/>");
                html.println("<input id='ordNo' type='hidden' value=''/>");
                html.println("<input id='ordIt' type='hidden' value=''/>");
                html.println("<input id='partCode' type='hidden' value=''/>");
                html.println("<input id='needNum' type='hidden' value=''/>");
                html.println("<input id='deptCode' type='hidden' value=''/>");
                html.println("<div>");
                html.println("部门名称：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='请点击选择部门' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitDA()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            UIFooter footer = jspPage.getFooter();
            // The rebuild button calls reCreateMrp, which queues regeneration and comes back to
            // this page.
            footer.addButton("重新生成", "FrmECNChange.reCreateMrp?tbNo=" + tbNo);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.partAnalysis");
            new StringField(search, "ECN单号", "tb_no_").setReadonly(true);
            search.current().setValue("tb_no_", tbNo);
            new StringField(search, "生成时间", "update_date_").setReadonly(true);

            new StringField(search, "成品料号", "part_code_").setReadonly(true);
            search.current().setValue("part_code_", partCode);
            new TextAreaField(search, "品名规格", "desc_spec_").setReadonly(true);
            // The header is passed as the handle for the lookup. If the product is not found,
            // desc_spec_ stays empty and the page carries on.
            Optional<PartinfoEntity> option = EntityQuery.findOne(header, PartinfoEntity.class, partCode);
            if (option.isPresent()) {
                PartinfoEntity partinfo = option.get();
                search.current().setValue("desc_spec_",
                        String.join(" ", partinfo.getDesc_(), partinfo.getSpec_()));
            }

            var svr = PdmServices.SvrECNChange.searchECNMrp.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // No records means MRP data has not been generated for this document yet; the page
            // ends with a hint to rebuild.
            if (dataOut.eof()) {
                jspPage.setMessage("此ECN变更单还未生成MRP数据，请稍后查看或点击重新生成");
                return jspPage;
            }

            // The generation time is read before any fetch, so it comes from the first record.
            search.current().setValue("update_date_", dataOut.getDatetime("update_date_"));
            search.readAll();

            UISheetUrl url2 = new UISheetUrl(toolBar);
            // The export link passes the search call's service id and export key to export as the
            // service and exportKey parameters.
            url2.addUrl().setName("导出Excel")
                    .setSite(String.format("javascript:exportExcel('FrmECNChange.export?service=%s&exportKey=%s')",
                            svr.id(), svr.getExportKey()));

            // Plugins implementing FrmECNChangeImpl are called for every grid: once with isPhone
            // false, right after the manage_no_ column, and on phones once more with true after
            // the line layout.
            List<FrmECNChangeImpl> plugins = PluginsFactory.getPluginsList(this, FrmECNChangeImpl.class);
            while (dataOut.fetch()) {
                // Each item gets its own caption and grid; on PC the caption is padded so it does
                // not sit flush against the grid above.
                UIDiv div = new UIDiv(jspPage.getContent());
                // 使明细数据与上方隔出一行空格
                if (!this.getClient().isPhone()) {
                    div.setCssStyle("padding-top: 0.5rem;");
                }
                // The caption is the record number followed by "、" and Description_, so the third
                // item reads "3、" and its description.
                div.setText(dataOut.recNo() + "、" + dataOut.getString("Description_"));
                String json = dataOut.getString("MrpDetail");
                // Each MrpDetail is parsed into a separate DataSet, so the grids share no cursor
                // with dataOut or with each other.
                DataSet data = new DataSet().setJson(json);

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), data);

                new ItField(grid);
                RadioField col1 = new RadioField(grid, "类型", "src_type_", 4);
                col1.add(ECNChangeMRPDetailEntity.SrcTypeEnum.values())
                        .setAlign("center");
                StringField col8 = new StringField(grid, "单据类别", "src_tb_", 4);
                col8.setAlign("center");
                DateField col2 = new DateField(grid, "单据日期", "src_date_");
                TBLinkField col3 = new TBLinkField(grid, "单据编号", "src_no_");
                DoubleField col10 = new DoubleField(grid, "单序", "src_it_", 2);
                StringField col4 = new StringField(grid, "管理编号", "manage_no_", 5);
                plugins.forEach(item -> item.partAnalysis_dataGrid(this, grid, false));
                DoubleField col5 = new DoubleField(grid, "数量", "num_");
                DoubleField col6 = new DoubleField(grid, "完成数", "finish_num_");
                DoubleField col7 = new DoubleField(grid, "剩余数", "remain_num_");
                StringField col9 = new StringField(grid, "操作", "opera", 4);
                col9.setAlign("center");

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col1, col8).setTable(true);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    plugins.forEach(item -> item.partAnalysis_dataGrid(this, grid, true));
                }
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // MRP数据分析明细导出
    public IPage export() throws WorkingException {
        // Queues an Excel export through the exportECNMrp download service; the link built in
        // partAnalysis supplies the service and exportKey parameters.
        return new ExportExcelQueue(this)
                .setDownloadService(PdmServices.SvrECNChange.exportECNMrp)
                .export("FrmECNChange", "FrmECNChange.export");
    }

    /**
     * MRP数据生成
     */
    public IPage reCreateMrp() {
        String userCode = getUserCode();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{userCode, "FrmECNChange.partAnalysis"})) {
            String tbNo = getRequest().getParameter("tbNo");
            // ECN变更MRP数据生成
            QueueECNChangeMRP queue = new QueueECNChangeMRP();
            // Queues MRP regeneration for the number in the tbNo parameter, then returns to
            // partAnalysis with that number so the page can show it.
            queue.execute(this, new ECNChangeMRPData().setEcn_no_(tbNo));
            return new RedirectPage(this, "FrmECNChange.partAnalysis")
                    .put("tbNo", tbNo);
        }
    }

    /**
     * 复制此变更单新增新的ECN变更单
     */
    public IPage copyECN() {
        // Lists products that use this document's materials so it can be copied to them. Ticked
        // rows post PartCode_ and CusCode_ joined by a backtick to copy, along with tbNo and the
        // OnlyCopyPartCode flag.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", "变更单内容");
        header.setPageTitle("复制ECN变更单");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择共用材料的成品复制生成新的ECN变更单");

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all targets checkBoxName, the same name the row checkboxes use, and
        // its copy button submits form2.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("复制", "javascript:submitForm('form2')");

        String userCode = getUserCode();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.copyECN"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.copyECN");

            // Product and document number come from the request or this page's buffer, so later
            // searches on this page keep them.
            String partCode = jspPage.getValue(buff, "partCode");
            String tbNo = jspPage.getValue(buff, "tbNo");

            jspPage.addScriptFile("js/base/product/ecn/FrmECNChange.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();copyECN_page_main();");
            });
            try {
                // A missing product ends the page with the DataQueryException message instead of
                // letting the exception escape.
                PartinfoEntity entity = EntityQuery.findOne(header, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new DataQueryException("商品编号 %s 不存在", partCode));
                new StringField(search, "成品编号", "part_code_").setReadonly(true);
                search.current().setValue("part_code_", partCode);
                new StringField(search, "品名规格", "Desc_").setReadonly(true);
                search.current().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
                search.getBuffer().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
            } catch (DataQueryException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setPlaceholder("点击选择获取品牌");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            // When this box is ticked, form2 carries OnlyCopyPartCode as "true"; otherwise it
            // carries "false".
            new BooleanField(search, "只复制料号其它值保持不变", "OnlyCopyPartCode");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // Same class-path split as appendStep1; the document number is then added so the
            // service searches relative to this document.
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = search.current();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            headIn.setValue("tb_no_", tbNo);

            var svr = PdmServices.SvrECNChange.copyECNSearch.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // DataGrid部分
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmECNChange.copy");
            // The flag is stored as a string, read from the row that readAll filled.
            form2.addHidden("OnlyCopyPartCode", headIn.getBoolean("OnlyCopyPartCode") ? "true" : "false");
            form2.addHidden("tbNo", tbNo);

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            // Each value is "PartCode`CusCode"; copy splits on the backtick to rebuild product and
            // object.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" id=\"checkBoxName\" value=\"%s`%s\"/>",
                        escapeHtml(record.getString("PartCode_")),
                        escapeHtml(record.getString("CusCode_")));
            });
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            col2.createText((record, html) -> {
                String classText = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    classText += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    classText += "-" + record.getString("Class3_");
                }
                html.print(escapeHtml(classText));
            });
            StringField col6 = new StringField(grid, "商品编号", "PartCode_", 5);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            AbstractField col4 = new StringField(grid, "单位", "Unit_", 3);
            StringField col5 = new StringField(grid, "适用对象", "ObjName", 4);
            // Phones regroup the grid into a header line with line number, checkbox and
            // description, plus three table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Copies the document to each ticked product. Success writes "复制完成！" to the list page's buffer
     * and goes there; an empty selection or a service failure writes to copyECN's buffer and goes
     * back to copyECN.
     */
    public IPage copy() {
        String userCode = getUserCode();
        // Two buffers are opened because errors go back to copyECN and success goes to the list
        // page.
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.copyECN"});
                MemoryBuffer buffs = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange"});
        ) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String onlyCorpPartCode = getRequest().getParameter("OnlyCopyPartCode");
            String tbNo = getRequest().getParameter("tbNo");

            // Missing and empty selections are treated alike, so the service is not called without
            // lines.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要复制的成品明细");
                return new RedirectPage(this, "FrmECNChange.copyECN");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OnlyCopyPartCode", onlyCorpPartCode);
            dataIn.head().setValue("tb_no_", tbNo);
            // A value without a backtick gives an empty object code; "P01`C02" becomes part P01
            // with object C02, and "P01" becomes part P01 with object "".
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("part_code_", arr[0]);
                dataIn.setValue("obj_code_", arr.length > 1 ? arr[1] : "");
            }

            var svr = PdmServices.SvrECNChange.copyECN.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange.copyECN");
            }

            buffs.setValue("msg", "复制完成！");
            return new RedirectPage(this, "FrmECNChange");
        }
    }

    /**
     * First step of 替换材料: exactly one BOM material must be ticked on importMeterial. Its code and
     * the product code are kept in selectProduct's buffer, where appendBody reads MeterialCode and
     * partCode. Then selectProduct opens to choose the replacement.
     */
    public IPage replaceStep1() {
        String tbNo = getRequest().getParameter("tbNo");
        String operaType = getRequest().getParameter("operaType");
        // selectProduct's buffer stores the material and product for appendBody; importMeterial's
        // buffer receives the error message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                getUserCode(), "FrmECNChange.selectProduct"});
             MemoryBuffer buffI = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    getUserCode(), "FrmECNChange.importMeterial"})) {
            String partCode = getRequest().getParameter("partCode");
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Zero ticks or more than one both fail, and the redirect carries tbNo, partCode and
            // operaType back so importMeterial rebuilds the same list.
            if (items == null || items.length != 1) {
                buffI.setValue("msg", "进行材料替换时，请选择一个材料进行替换");
                return new RedirectPage(this, "FrmECNChange.importMeterial").put("tbNo", tbNo)
                        .put("partCode", partCode).put("operaType", operaType);
            }
            // 缓存替换的材料料号
            buff.setValue("MeterialCode", items[0]);
            // Only replaceStep1 writes this buffer's partCode entry, which appendBody sends as the
            // header's part_code_.
            buff.setValue("partCode", partCode);
        }
        return new RedirectPage(this, "FrmECNChange.selectProduct")
                .put("tbNo", tbNo).put("operaType", operaType);
    }

    /**
     * Lists stock products to add as new materials or to pick as the replacement. tbNo and
     * operaType come from the request or this page's buffer and are posted as hidden fields to
     * appendBody.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", "变更单内容");
        header.setPageTitle("选择商品");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择成品对应的材料清单，导入到变更单中");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2')");

        String userCode = getUserCode();
        // This buffer is shared with replaceStep1 and appendBody: MeterialCode and partCode are
        // stored here, and appendBody writes its error messages here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                userCode, "FrmECNChange.selectProduct"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.selectProduct");

            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            // Autofocus is set only for non-phone clients.
            fdSearchText.setAutofocus(!isPhone());
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            BooleanField fdBomLevel = new BooleanField(search, "制成品不显示", "BomLevel_");
            // Defaults are set before readAll, so submitted values replace them: manufactured
            // products hidden and 500 rows.
            search.current().setValue(fdBomLevel.getField(), true);
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // The product search uses the stock service, so this list draws on stock products
            // rather than BOM parts.
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // DataGrid部分
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmECNChange.appendBody");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("operaType", operaType);

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox posts the row's Code_, which appendBody uses as the new material or
            // the replacement.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(record.getString("Code_")));
            });
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            col2.createText((record, html) -> {
                String classText = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    classText += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    classText += "-" + record.getString("Class3_");
                }
                html.print(escapeHtml(classText));
            });
            StringField col5 = new StringField(grid, "商品编号", "Code_", 5);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName("");
            AbstractField col4 = new StringField(grid, "单位", "Unit_", 3);
            // Phones regroup the grid into a header line and two table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
            }
            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Writes selected products into the document as material lines and returns to modify with a
     * success message in modify's buffer. Errors go back to selectProduct with tbNo and operaType.
     */
    public IPage appendBody() {
        String userCode = getUserCode();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                userCode, "FrmECNChange.selectProduct"});
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    getUserCode(), "FrmECNChange.modify"});) {
            String tbNo = getRequest().getParameter("tbNo");
            String operaType = getRequest().getParameter("operaType");
            // MeterialCode was stored by replaceStep1 and is the original material being replaced.
            String meterialCode = buff.getString("MeterialCode");
            String[] items = getRequest().getParameterValues("checkBoxName");

            // For 替换材料, a stored original material and exactly one ticked replacement are checked
            // first.
            if(operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                if (Utils.isEmpty(meterialCode)) {
                    buff.setValue("msg", "替换材料时，原始材料不允许为空！");
                    return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo)
                            .put("operaType", operaType);
                } else if (items == null || items.length != 1) {
                    buff.setValue("msg", "进行材料替换时，请选择一个替换材料");
                    return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo)
                            .put("operaType", operaType);
                }

            }

            // For any other operation type, at least one tick is needed.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选商品明细");
                return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo)
                        .put("operaType", operaType);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            // part_code_ comes from the buffer rather than the request.
            dataIn.head().setValue("part_code_", buff.getString("partCode"));
            dataIn.head().setValue("opera_type_", operaType);
            // For 替换材料, Code_ holds the original and ReplaceCode_ the ticked code; otherwise Code_
            // holds the ticked code. Replacing M1 by ticking N1 sends one line with Code_ M1 and
            // ReplaceCode_ N1.
            for (String item : items) {
                dataIn.append();
                if(operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                    dataIn.setValue("Code_", meterialCode);
                    dataIn.setValue("ReplaceCode_", item);
                } else {
                    dataIn.setValue("Code_", item);
                }
            }

            // The same appendMeterial service is used by appendMeterial below, with Code_ lines
            // and a header carrying the operation type.
            var svr = PdmServices.SvrECNChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo)
                        .put("operaType", operaType);
            }
            // The success message goes to modify's buffer, so modify shows it after the redirect.
            buffM.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
        }
    }

    // 导入BOM材料
    public IPage importMeterial() {
        // Lists the BOM materials of the document's product for the chosen object. The footer
        // action depends on operaType: replacement goes to replaceStep1, other types submit form2
        // to appendMeterial.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", "变更单内容");
        header.setPageTitle("选择BOM材料");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择成品对应的材料清单，导入到变更单中");

        String userCode = getUserCode();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                userCode, "FrmECNChange.importMeterial"})) {
            // All four values come from the request or this page's buffer, so a redirect that
            // carries only tbNo and partCode still finds operaType and objCode from an earlier
            // visit.
            String partCode = jspPage.getValue(buff, "partCode");
            String objCode = jspPage.getValue(buff, "objCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");
            // For replacement the footer's next button passes replaceStep1 as the target; other
            // types use form2's own action, appendMeterial.
            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                footer.addButton("下一步", "javascript:submitForm('form2', '', 'FrmECNChange.replaceStep1')");
            }
            else {
                footer.addButton("添加", "javascript:submitForm('form2')");
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.importMeterial");

            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // A missing product ends the page with the exception's message.
            try {
                PartinfoEntity entity = EntityQuery.findOne(header, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new DataQueryException("商品编号 %s 不存在", partCode));
                new StringField(search, "成品编号", "part_code_").setReadonly(true);
                search.current().setValue("part_code_", partCode);
                new StringField(search, "品名规格", "Desc_").setReadonly(true);
                search.current().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
                search.getBuffer().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
            } catch (DataQueryException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataRow headIn = search.current();
            // The object code is added after readAll so it is always the document's object and not
            // a search input.
            headIn.setValue("obj_code_", objCode);

            // The service gets the search row, which holds product, description, search text and
            // object code.
            var svr = PdmServices.SvrECNChange.searchMeterial.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // DataGrid部分
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // Hidden fields carry document, product, operation type and object to appendMeterial.
            form2.setAction("FrmECNChange.appendMeterial");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("partCode", partCode);
            form2.addHidden("operaType", operaType);
            form2.addHidden("objCode", objCode);

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox posts the row's PartCode_, which becomes a Code_ line.
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(record.getString("PartCode_")));
            });
            StringField col8 = new StringField(grid, "商品编号", "PartCode_", 5);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "领料制程", "ProcName_", 5);
            DoubleField col3 = new DoubleField(grid, "用量", "AssNum_", 2);
            DoubleField col4 = new DoubleField(grid, "底数", "BaseNum_", 2);
            DoubleField col5 = new DoubleField(grid, "损耗率", "LoseRate_", 3);
            DoubleField col6 = new DoubleField(grid, "固定损耗", "FixedLoss_", 4);
            BooleanField col9 = new BooleanField(grid, "随单发货", "Select_", 3);
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col1);
                grid.addLine().addItem(col2, col9).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 将选中的材料写入变更单
    public IPage appendMeterial() {
        // Writes ticked BOM materials into the document, with tb, part, operation type and object
        // codes in the header. On success it returns to modify; on an empty selection or failure
        // it returns to importMeterial.
        String userCode = getUserCode();
        // importMeterial's buffer receives errors, and modify's buffer receives the success
        // message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                userCode, "FrmECNChange.importMeterial"});
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, new String[]{
                     userCode, "FrmECNChange.modify"});) {
            String tbNo = getRequest().getParameter("tbNo");
            String partCode = getRequest().getParameter("partCode");
            String operaType = getRequest().getParameter("operaType");
            String objCode = getRequest().getParameter("objCode");
            String[] items = getRequest().getParameterValues("checkBoxName");

            // The redirect carries only tbNo and partCode; importMeterial takes operaType and
            // objCode from its buffer.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要变更的材料");
                return new RedirectPage(this, "FrmECNChange.importMeterial").put("tbNo", tbNo)
                        .put("partCode", partCode);
            }

            /**
             * 调用传入单据及材料的服务
             */
            DataSet dataIn = new DataSet();
            // The header matches what importMeterial posted, so the service knows which operation
            // the lines belong to.
            dataIn.head().setValue("tb_no_", tbNo);
            dataIn.head().setValue("part_code_", partCode);
            dataIn.head().setValue("opera_type_", operaType);
            dataIn.head().setValue("obj_code_", objCode);
            // Each ticked code becomes one line with Code_ set.
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("Code_", item);
            }

            // Lines are appended by the service; this action only forwards them.
            var svr = PdmServices.SvrECNChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange.importMeterial").put("tbNo", tbNo)
                        .put("partCode", partCode);
            }
            // The success message is written to modify's buffer, which modify shows after the
            // redirect.
            buffM.setValue("msg", "添加成功！");
            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
        }
    }

    // 删除变更单明细
    public IPage deleteBody() throws IOException, DataValidateException {
        // Answers with JSON: a ResultMessage whose result is true only after a successful delete,
        // with a message in either case.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // The buffer is named from this form's id and ".modify"; it is modify's own buffer when
        // the id is FrmECNChange.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {this.getUserCode(),
                this.getId() + ".modify"})) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws DataValidateException, which the method declares, when the buffered
            // number is empty.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));
            // it is the line number passed by deleteAlter from the modify grid.
            String it = this.getRequest().getParameter("it");

            var deleteSvr = PdmServices.SvrECNChange.deleteBody.callLocal(this,
                    DataRow.of("it_", it, "tb_no_", tbNo));
            // On failure the service message is returned and result stays false.
            if (deleteSvr.isFail()) {
                rm.setMessage(deleteSvr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        return jsonPage;
    }

    // 保存更新
    public IPage saveData() {
        // Receives the page's edits as JSON in the data parameter and answers with a JSON
        // ResultMessage. The header is rebuilt from the stored header plus posted values, and each
        // posted line must match a stored one before anything is saved.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);
        // The buffer name follows the same form-id rule as deleteBody, so tbNo comes from what
        // modify stored.
        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), target})) {

            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            // The current document is downloaded so the saved header starts from stored values and
            // posted lines can be checked against stored line numbers.
            var downloadSvr = PdmServices.SvrECNChange.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (downloadSvr.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            DataSet dataOut = downloadSvr.dataOut();

            // 修改变更单
            DataSet dataIn = new DataSet();
            // Stored header values are copied first and posted ones second, so posted values win
            // wherever both have a field.
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().copyValues(dataSet.head());
            // The two flags become true or false depending on whether the posted header has a
            // value for them, so an unticked box saves as false.
            dataIn.head().setValue("change_need_", dataSet.head().hasValue("change_need_"));
            dataIn.head().setValue("change_bom_", dataSet.head().hasValue("change_bom_"));

            // 修改变更单明细
            String[] defs = new String[]{
                    "it_", "proc_code_", "ass_num_", "base_num_",
                    "lose_rate_", "fixed_loss_", "select_", "remark_"
            };
            // first() resets the cursor before fetch walks every posted line.
            for (dataSet.first(); dataSet.fetch(); ) {
                // A single posted it_ missing from the stored lines, for example it_ 5 when only 1
                // to 4 exist, aborts with a message before anything is saved.
                if (dataOut.locate("it_", dataSet.getInt("it_"))) {
                    dataIn.append().copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
            }

            // 修改
            var saveSvr = PdmServices.SvrECNChange.save.callLocal(this, dataIn);
            // Only the fields listed in defs are copied from each line; success is reported only
            // when the save service does not fail.
            if (!saveSvr.isFail(msg -> rm.setMessage(msg))) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
        }
        return jsonPage;
    }

    // 选择单据明细
    public IPage selectOrder() throws DataQueryException {
        // Lets the user pick which demand orders the change applies to. When the save button posts
        // opera=append, the picks are saved before the list is queried, so the list reflects the
        // saved state.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", "变更单内容");
        header.setPageTitle("选择订单");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("请勾选需要进行变更的需求订单，并点击保存");

        String userCode = getUserCode();
        // This page's buffer keeps tbNo and partCode from the badge link in modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                userCode, "FrmECNChange.selectOrder"})) {
            // Document and product come from the request or this page's buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String partCode = jspPage.getValue(buff, "partCode");

            // 头部数据
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("partCode", partCode);

            // A missing product throws DataQueryException, which the method declares.
            PartinfoEntity part = EntityQuery.findOne(header, PartinfoEntity.class, partCode)
                    .orElseThrow(() -> new DataQueryException("商品编号 %s 不存在", partCode));
            headIn.setValue("desc_spec_", String.join(" ", part.getDesc_(), part.getSpec_()));

            // The search row carries tbNo, partCode and desc_spec_ plus the no_finish_ flag.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.templateId(this.getId() + "_selectOrder_search");
            search.buffer(buff).dataRow(headIn);
            search.action(this.getId() + ".selectOrder");

            var style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString("单据编号", "tbNo").readonly(true));
            search.addBlock(style.getString("成品料号", "partCode").readonly(true));
            search.addBlock(style.getString("品名规格", "desc_spec_").readonly(true));
            search.addBlock(style.getBoolean("仅显示未完成", "no_finish_"));
            search.addColumn("单据编号", "成品料号", "品名规格", "仅显示未完成");
            search.strict(false);
            // Submitted values are read into the search row, keyed on the "submit" parameter.
            search.readAll(this.getRequest(), "submit");

            // 保存更新
            String opera = this.getRequest().getParameter("opera");
            // Saving happens only when opera is "append", which the footer's save call passes.
            if (!Utils.isEmpty(opera) && "append".equals(opera)) {
                // Ticked values are "TBNo_`It_".
                String[] checkBox = this.getRequest().getParameterValues("checkBoxName");

                DataSet dataIn = new DataSet();
                dataIn.head().setValue("tb_no_", tbNo);
                // With no ticks the service still receives a header with no lines.
                if (checkBox != null) {
                    for (String item : checkBox) {
                        String[] split = item.split("`");
                        // 此数组应当有两组值
                        if (split.length > 1) {
                            // Values without a backtick are skipped; "OD001`2", for example, adds
                            // TBNo_ OD001 and It_ 2.
                            dataIn.append().setValue("TBNo_", split[0]).setValue("It_", split[1]);
                        }
                    }
                }
                // A failure message replaces the page message; otherwise a success message is
                // shown.
                var saveOrderSvr = PdmServices.SvrECNChange.saveOrder.callLocal(this, dataIn);
                if (!saveOrderSvr.isFail(msg -> jspPage.setMessage(msg))) {
                    jspPage.setMessage("保存成功!");
                }
            }

            // The query runs after any save so the list shows the saved choices.
            var svr = PdmServices.SvrECNChange.selectOrder.callLocal(this, headIn);
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // status_ from the query's head decides whether the checkboxes stay enabled.
            int status = dataOut.head().getInt("status_");
            // Outside status 0 the script disables every checkbox, and the save button below is
            // not added.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                if (status != 0) {
                    html.println("$(\"input[name='checkBoxName']\").prop('disabled', true)");
                }
            });
            // 替换明细
            UIForm orderForm = new UIForm(jspPage.getContent());
            // form2 is what the footer's save call submits.
            orderForm.setId("form2");

            if (this.getClient().isPhone()) {
                // 手机版
                VuiChunk chunk = new VuiChunk(orderForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var s1 = chunk.defaultStyle();
                var s2 = new SsrChunkStyleCommon();
                {
                    var block = new VuiBlock2101(chunk);
                    // At status 0 the line-number slot becomes a checkbox carrying "TBNo_`It_".
                    if (status == 0) {
                        block.slot0(s1.getCheckboxIt("checkBoxName", () ->
                                String.join("`",
                                        dataOut.getString("TBNo_"),
                                        dataOut.getString("It_"))));
                    } else {
                        block.slot0(s1.getIt());
                    }
                    block.slot1(s2.getCustomString("", "TBNo_", () -> {
                        String ordNo = dataOut.getString("TBNo_");
                        String str = String.join("-", ordNo, dataOut.getString("It_"));
                        String tb = ordNo.substring(0, 2);
                        return String.format("<a href='TFrmTran%s.modify?tbNo=%s' target='_blank'>%s</a>",
                                escapeHtml(tb), escapeHtml(ordNo), escapeHtml(str));
                    }));
                }
                {
                    var block = new VuiBlock3201(chunk);
                    block.slot0(s1.getString2("完工数量", "InNum_"));
                    block.slot1(s1.getString2("制令数量", "MakeNum_"));
                    block.slot2(s1.getString2("结案状态", "MkFinish_")
                            .toMap("0", "未完成")
                            .toMap("1", "已完成"));
                }
            } else {
                // The PC grid adds an editable checkbox block whose value is "TBNo_`It_".
                VuiGrid grid = new VuiGrid(orderForm);
                grid.templateId(this.getId() + "_selectOrder_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();
                var cusStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getBoolean("选择", "checkBoxName", 2)
                        .value(() -> String.join("`", dataOut.getString("TBNo_"), dataOut.getString("It_")))
                        .readonly(false));
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(cusStyle.getCustomString("订单单号", "TBNo_", () -> {
                    String ordNo = dataOut.getString("TBNo_");
                    String str = String.join("-", ordNo, dataOut.getString("It_"));
                    String tb = ordNo.substring(0, 2);
                    return String.format("<a href='TFrmTran%s.modify?tbNo=%s' target='_blank'>%s</a>",
                            escapeHtml(tb), escapeHtml(ordNo), escapeHtml(str));
                }, 6));
                grid.addBlock(gridStyle.getString("完工数量", "InNum_", 4));
                grid.addBlock(gridStyle.getString("制令数量", "MakeNum_", 4));
                grid.addBlock(gridStyle.getString("结案状态", "MkFinish_", 4)
                        .toMap(Map.of("0", "未完成", "1", "已完成")));
                grid.loadConfig(this);
            }

            // The save button and check-all exist only at status 0.
            if (status == 0) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton("保存", "javascript:submitForm('form2','append')");
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 签核
    public IPage check() {
        // Records a sign-off decision. The values come from modify's buffer and the posted form. A
        // rejection needs a remark, and signature data is added when signatures are enabled. On
        // success work_flow_ is set in modify's buffer before returning to modify.
        UICustomPage jspPage = new UICustomPage(this);
        // The sign-off fields are posted from acform in modify and read here from the request or
        // this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                getUserCode(), "FrmECNChange.modify"})) {
            String remark = jspPage.getValue(buff, "flowRemark");
            String isAgree = jspPage.getValue(buff, "isAgree");
            String tbNo = jspPage.getValue(buff, "flowTBNo");
            String it = jspPage.getValue(buff, "flowIt");
            // An isAgree of "0" is a rejection and needs a remark; on failure the redirect keeps
            // tbNo and flowIt so the same sign-off step is rebuilt.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 传入单号
            DataSet dataIn = new DataSet();
            // IsAgree_ is true for any value other than "0"; TB_ takes the first two characters of
            // the document number.
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // One line names the document and sign-off step.
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // 启用签核签名时传入签名信息
            if (EnableWorkFlowSign.isOn(this)) {
                // Signature values are read only when the signature option is on.
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // 判断是否复用签名需要选择时间
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    // Reusing a signature needs a number of days.
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 同意签核时如果签核签字为空则不允许进行签核
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    // Approval needs a non-empty signature.
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 传入服务调用变更单签核服务
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            // A service failure returns to modify with the message and the same step.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // work_flow_ is set in modify's buffer, the same buffer workFlowAltert is given when
            // modify renders.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmECNChange.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows the sign-off record for the document in the tbNo parameter: number, subject, remark
     * and the accumulated record text.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // The page header is hidden by script.
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("tbNo");
        // Missing and empty numbers are both rejected before the service call.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入ECN变更单号！");
            return jspPage;
        }
        // 查询签核记录
        var svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        // Failures show only the message.
        if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
        }
        var cdsTranH = svr.dataOut().head();
        // A head with no fields means the service found no record.
        if (cdsTranH.size() == 0) {
            return jspPage.setMessage("暂无签核记录");
        }
        // 单据基本信息
        var section = new UISheetLine(jspPage.getContent());
        // Subject, remark and record text are escaped before display; the fixed "<hr>" markers are
        // not.
        section.setCaption("签核信息");
        var line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("变更单号：%s", escapeHtml(tbNo)));
        var line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        var line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        var line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    // 批次修改状态
    public IPage batchUpdateStatus() {
        // Applies one status to each ticked document. Each outcome is collected, and a summary is
        // written to the list page's buffer before redirecting there.
        String userCode = getUserCode();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {
                userCode, "FrmECNChange"})) {
            // items are the document numbers from the list checkboxes, and opera is the target
            // status.
            String[] items = getRequest().getParameterValues("items");
            String status = getRequest().getParameter("opera");
            // An empty selection redirects with a hint and calls nothing.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "FrmECNChange");
            }

            // Successes and failures are collected separately.
            List<String> sucList = new ArrayList<>();
            List<String> errList = new ArrayList<>();

            // One service call per document; a failure does not stop the rest.
            for (int i = 0; i < items.length; i++) {
                String tbNo = items[i];
                var svr = PdmServices.SvrECNChange.update_status.callLocal(this,
                        DataRow.of("status_", status, "tb_no_", tbNo));
                // isFail runs the consumer only on failure, which adds the number to the error
                // list; the service message itself is dropped.
                if (svr.isFail(msg -> errList.add(tbNo))) {
                    continue;
                } else {
                    sucList.add(items[i]);
                }
            }

            // Each list is printed as a JSON array. With A succeeding and B failing, the text is
            // 批次操作成功：["A"]<br>批次操作失败：["B"].
            StringBuilder build = new StringBuilder();
            if (!sucList.isEmpty()) {
                build.append("批次操作成功：").append(new Gson().toJson(sucList)).append("<br>");
            }
            if (!errList.isEmpty()) {
                build.append("批次操作失败：").append(new Gson().toJson(errList));
            }
            buff.setValue("msg", build.toString());

            return new RedirectPage(this, "FrmECNChange");
        }
    }

    /**
     * 按总需求创建订单
     */
    public IPage createTB() throws DataException {
        // Creates purchase or production documents for a total requirement under a per-corporation
        // lock. On success it links each new document in the message and queues MRP regeneration
        // for the document; the user always returns to partAnalysis.
        String userCode = getUserCode();
        String corpNo = getCorpNo();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.partAnalysis"})) {
            // reqNum, manageNo and byOne come from the caller's request.
            String partCode = getRequest().getParameter("partCode");
            String reqNum = getRequest().getParameter("reqNum");
            String tbNo = getRequest().getParameter("tbNo");
            String manageNo = getRequest().getParameter("manageNo");
            String byOne = getRequest().getParameter("byOne");

            // An empty product code stops before locking.
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", "商品编号不允许为空！");
                return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
            }
            // The lock key is the corporation number plus "DA", and deleteDA uses the same key
            // under another lock name. The try-with-resources block releases the lock before the
            // redirect.
            try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), corpNo + "DA")) {
                // 加锁
                if (!locker.requestLock("ECN变更", 3000)) {
                    // If the lock is not obtained within the timeout passed to requestLock, the
                    // locker's message is shown.
                    buff.setValue("msg", locker.message());
                    return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
                }
                DataSet dataIn = new DataSet();
                // ManageNo_ defaults to the document number.
                dataIn.head().setValue("ManageNo_", tbNo);
                // 按单生成时，管理编号取传入值，备注记录ECN单号
                if ("true".equals(byOne)) {
                    // With byOne "true", the given manageNo is used and the document number goes
                    // into Remark_.
                    dataIn.head().setValue("ManageNo_", manageNo);
                    dataIn.head().setValue("Remark_", tbNo);
                }
                // One line carries the product and required amount.
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("ReqNum_", reqNum);
                // The stock service creates the documents.
                var svr = StockServices.TAppStockCWT.createPur.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    StringBuffer msg = new StringBuffer("生成订单成功，订单单号为：");
                    var dataOut = svr.dataOut();
                    for (DataRow rs : dataOut) {
                        String objNo = rs.getString("TBNo_");
                        // Numbers starting with "DA" link to the DA page; any other prefix links
                        // to the MK page.
                        if (objNo.startsWith(TBType.DA.name())) {
                            msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a> ", escapeHtml(objNo),
                                    escapeHtml(objNo)));
                        } else {
                            msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a> ", escapeHtml(objNo),
                                    escapeHtml(objNo)));
                        }
                    }
                    // Links are written into the buffer for partAnalysis to show.
                    buff.setValue("msg", msg.toString());
                    // ECN变更MRP数据生成
                    new QueueECNChangeMRP().execute(this, new ECNChangeMRPData().setEcn_no_(tbNo));
                }
            }
            return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
        }
    }

    /**
     * Hands printing to FrmSendPrint by writing the command, document, print class, table, return
     * URL and a parameter JSON into FrmSendPrint's buffer.
     */
    public IPage sendPrint() {
        String userCode = getUserCode();
        // Errors go to modify's buffer; print settings go to FrmSendPrint's buffer.
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmSendPrint"});
                MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, new String[]{userCode, "FrmECNChange.modify"})){
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // The return URL goes back to modify for the same document.
            String url = String.format("FrmECNChange.modify?tbNo=%s", tbNo);

            String printClassName = getRequest().getParameter("printClassName");
            // An empty print class stops with a message and a return to modify.
            if (Utils.isEmpty(printClassName)) {
                buffM.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }
            // FrmSendPrint reads these keys.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.CN.name());
            buff.setValue("tableName", "t_ecn_change_h");
            buff.setValue("lastUrl", url);
            // The parameter JSON carries service id, export key, document number, status and
            // export class.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name becomes a key with an empty value, so "TRptTranCN" yields
            // {"TRptTranCN":""} within the object.
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            // The JSON is stored as text.
            buff.setValue("params", params.toString());
        }

        // The redirect happens after the buffers are closed.
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 替换订单材料
     */
    public IPage replaceOD() {
        // Replaces a material on a sales order line. The values come from the searchReplaceOD
        // dialog, whose hidden ids match these parameter names. On success, MRP regeneration is
        // queued for the document.
        String tbNo = getRequest().getParameter("tbNo");
        // 原始品号
        String origin = getRequest().getParameter("origin");
        // 替换品号
        String replace = getRequest().getParameter("replace");
        // 订单单号
        String ordNo = getRequest().getParameter("ordNo");
        String ordIt = getRequest().getParameter("ordIt");
        String num = getRequest().getParameter("num");

        // Messages go to searchReplaceOD's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmECNChange.searchReplaceOD"})) {
            // The service receives origin, replacement, order, line, quantity and document number.
            var svr = PdmServices.SvrECNChange.replaceOD.callLocal(this,
                    DataRow.of("Origin_", origin, "Replace_", replace, "OrdNo_", ordNo, "OrdIt_", ordIt,
                            "Num_", num, "TBNo_", tbNo));
            // Failure shows the message and queues nothing.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // On success MRP regeneration is queued for the document.
                buff.setValue("msg", "替换成功，并重新生成ECN料品分析数据");
                // ECN变更MRP数据生成
                QueueECNChangeMRP queue = new QueueECNChangeMRP();
                queue.execute(this, new ECNChangeMRPData().setEcn_no_(tbNo));
            }
            return new RedirectPage(this, "FrmECNChange.searchReplaceOD").put("tbNo", tbNo);
        }
    }

    /**
     * 删除采购单明细
     *
     * @throws ServiceExecuteException
     */
    public IPage deleteDA() throws ServiceExecuteException {
        // Deletes one purchase line that the MRP analysis points to. Related detail records are
        // cleared first, then the whole purchase document is saved without the line, and MRP
        // regeneration is queued.
        String corpNo = getCorpNo();
        // The lock uses the same corporation-plus-"DA" key as createTB, under the TFrmTranDA name.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmECNChange.partAnalysis"});
             Locker locker = new Locker("TFrmTranDA", corpNo + "DA")) {
            // ecnNo is the change document number from partAnalysis's buffer; tbNo here is the
            // purchase document number.
            String ecnNo = buff.getString("tbNo");
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            // If the lock is not obtained within the requested timeout, the locker's message is
            // shown.
            if (!locker.requestLock("删除采购订单单身", 3000)) {
                buff.setValue("msg", locker.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }
            // 查询采购单明细
            var detailSvr = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // Download failures stop with the message.
            if (detailSvr.isFail()) {
                buff.setValue("msg", detailSvr.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }
            DataSet dataOut = detailSvr.dataOut();
            // Only a located line is removed, together with its related records.
            if (dataOut.locate("It_", it)) {
                // The product code is read from the located line.
                DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dataOut.getString("PartCode_"));
                // isOkElseThrow throws on failure, declared on the method, so a failing cleanup
                // stops before the line is removed.
                StockServices.TAppTranAB.deleteProdayDetail.callLocal(this, headIn).isOkElseThrow();
                // 删除对应的分量
                TradeServices.SvrTranFA.clearObj.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "IsDelete_", true)).isOkElseThrow();
                // delete removes the located line from the data set that is saved next.
                dataOut.delete();
            }
            // 修改单据
            var modifySvr = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
            // The whole document is sent to modify.
            if (modifySvr.isFail()) {
                buff.setValue("msg", modifySvr.message());
            } else {
                buff.setValue("msg", String.format("单据%s-%s，删除成功！", tbNo, it));
                // On success MRP regeneration is queued for the change document.
                new QueueECNChangeMRP().execute(this, new ECNChangeMRPData().setEcn_no_(ecnNo));
            }
            return new RedirectPage(this, "FrmECNChange.partAnalysis");
        }
    }

    /**
     * Closes or reopens one order line from the hidden form in partAnalysis, then queues MRP
     * regeneration for the document kept in partAnalysis's buffer.
     */
    public IPage updateFinish() {
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");

        // partAnalysis's buffer holds the change document number and receives messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmECNChange.partAnalysis"})) {
            // ecnNo is the change document number; tbNo is the order number.
            String ecnNo = buff.getString("tbNo");
            // Only an empty string is rejected here.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }

            // newStatus is sent as Value with the remark.
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it)
                    .setValue("Value", newStatus).setValue("FinishRemark_", finishRemark);

            // Failure shows the message.
            var svr = TradeServices.TAppTranDA.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }
            // The message names the order and line.
            buff.setValue("msg", String.format("单据%s-%s，单项结案，执行完成！", tbNo, it));
            // ECN变更MRP数据生成
            new QueueECNChangeMRP().execute(this, new ECNChangeMRPData().setEcn_no_(ecnNo));
        }
        return new RedirectPage(this, "FrmECNChange.partAnalysis");
    }

    /**
     * Creates a purchase document for one order line from the createDA dialog. The make-plan
     * requirement is updated first, then documents are generated from it, and MRP regeneration is
     * queued for the change document.
     */
    public IPage createPur() {
        String userCode = this.getUserCode();
        // partAnalysis's buffer holds the change document number and receives messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{userCode, "FrmECNChange.partAnalysis"})) {
            String deptCode = this.getRequest().getParameter("deptCode");
            String ordNo = this.getRequest().getParameter("ordNo");
            String ordIt = this.getRequest().getParameter("ordIt");
            String partCode = this.getRequest().getParameter("partCode");
            String needNum = this.getRequest().getParameter("needNum");
            // ecnNo goes into the Remark_ of the created documents.
            String ecnNo = buff.getString("tbNo");

            // 指定帐套部门不允许为空
            if(("164003".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo()))) {
                // Department is required only for two specific corporation numbers.
                if (deptCode == null || "".equals(deptCode)) {
                    buff.setValue("msg", "部门不允许为空！");
                    return new RedirectPage(this, "FrmECNChange.partAnalysis");
                }
            }

            // 更新制令需求数量
            var reqSvr = ManufactureServices.TAppMakePlan.updateReqNum.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt, "PartCode_", partCode, "NeedNum_", needNum));
            // If the requirement update fails, no purchase is created.
            if (reqSvr.isFail()) {
                buff.setValue("msg", reqSvr.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }

            // The header names the order, department and change document; one line names the
            // product.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", ordNo).setValue("DeptCode_", deptCode)
                    .setValue("Remark_", ecnNo);
            dataIn.append();
            dataIn.setValue("PartCode_", partCode);

            // 按订单生成采购单
            var svr = TradeServices.TAppTranDA.AppendShopingCar.callLocal(this, dataIn);
            // Failure shows the message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer("生成订单成功，订单单号为：");
                var dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    // Links by prefix: "DA" to TFrmTranDA, "MK" to TFrmTranMK, anything else to
                    // FrmTranDB.
                    if (tbNo.startsWith(TBType.DA.name())) {
                        msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                                escapeHtml(tbNo), escapeHtml(tbNo)));
                    } else if (tbNo.startsWith(TBType.MK.name())) {
                        msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                                escapeHtml(tbNo), escapeHtml(tbNo)));
                    } else {
                        msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                                escapeHtml(tbNo), escapeHtml(tbNo)));
                    }
                }
                // On success the links go to the buffer and MRP regeneration is queued.
                buff.setValue("msg", msg.toString());
                // ECN变更MRP数据生成
                new QueueECNChangeMRP().execute(this, new ECNChangeMRPData().setEcn_no_(ecnNo));
            }
            return new RedirectPage(this, "FrmECNChange.partAnalysis");
        }
    }

    /**
     * 订单材料替换
     */
    public IPage searchReplaceOD() {
        // Lists sales order lines affected by the change and offers a replace link on rows that
        // have not been replaced yet. The link opens a hidden dialog whose values replaceOD
        // receives.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("订单材料替换");
        header.addLeftMenu("FrmECNChange.modify", "查看ECN变更单");
        jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");

        // The dialog's hidden inputs origin_, replace_, ordNo_, ordIt_, tbNo_ and num_ line up
        // with replaceOD's parameters.
        jspPage.appendContent((html) -> {
            html.print("<div id='replacePart' style='display: none;'>");
            html.print("<div>");
            html.print("<font>请确认是否要替换该订单的赠品材料？</font>");
            html.print("</div>");
            html.print("<div>");
            html.print("<input type='hidden' id='origin_'>");
            html.print("<input type='hidden' id='replace_'>");
            html.print("<input type='hidden' id='ordNo_'>");
            html.print("<input type='hidden' id='ordIt_'>");
            html.print("<input type='hidden' id='tbNo_'>");
            html.print("数量：<input type='number' id='num_' placeholder='请输入数量'>");
            html.print("</div>");
            html.print("<div style='margin: 0.5em;'>");
            html.print("<button onclick='submitConfirm()'>确认</button>");
            html.print("</div>");
            html.print("</div>");
        });

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("此次变更影响到销售订单的赠品材料，如需要变更赠品材料，请点替换");

        String userCode = getUserCode();
        // This buffer holds tbNo and the message from replaceOD.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.searchReplaceOD"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number the page ends with a message.
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }
            // Each row is an affected line, with RePartCode_ as the replacement.
            var svr = PdmServices.SvrECNChange.searchReplaceOD.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DoubleField col5 = new DoubleField(grid, "单序", "It_");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 5);
            DoubleField col8 = new DoubleField(grid, "单价", "OriUP_");
            DoubleField col3 = new DoubleField(grid, "数量", "Num_");
            StringField col6 = new StringField(grid, "备注", "ECNRemark_", 5);
            // The cast is needed because setShortName is declared on a parent type.
            OperaField col4 = (OperaField) new OperaField(grid).setValue("替换").setShortName("");
            // Rows with ECNRemark_ get no URL, so replaced lines cannot be replaced again.
            col4.createUrl((ds, url) -> {
                // 对已替换的数据不允许继续替换
                if (!ds.hasValue("ECNRemark_")) {
                    // For example, appendReplace('M1','N1','OD1','2','CN1',5.0) fills the dialog
                    // with origin, replacement, order, line, document and quantity; the quantity
                    // is passed unquoted as a number.
                    url.setSite("javascript:appendReplace('%s','%s','%s','%s','%s',%s)",
                            ds.getString("PartCode_"), ds.getString("RePartCode_"), ds.getString("TBNo_"),
                            ds.getString("It_"), tbNo, ds.getDouble("Num_"));
                }
            });

            // 提示信息
            String msg = buff.getString("msg");
            // The message from replaceOD is shown once and cleared.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(itField, col2);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

    //* 查询生产领料替换材料 *//
    public IPage searchBA() {
        // Lists picking lines affected by the change, with dialogs that regenerate picking
        // documents through reCreateBA.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("领料材料替换");
        header.addLeftMenu("FrmECNChange.modify", "查看ECN变更单");
        jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");

        String userCode = getUserCode();
        // This buffer holds tbNo and reCreateBA's messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.searchBA"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }
            // Failures are passed straight to setMessage.
            var svr = PdmServices.SvrECNChange.searchBA.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // The dialog text is chosen when the markup is written.
            jspPage.appendContent(html -> {
                html.print("<div id='replacePart' style='display: none;'>");
                html.print("<div>");
                // It reads OperaType from dataOut's current record; an empty list takes the else
                // branch.
                if (!dataOut.eof() && dataOut.getEnum("OperaType",
                        ECNChangeBEntity.OperaTypeEnum.class) == ECNChangeBEntity.OperaTypeEnum.替换材料) {
                    html.print("<font>请确认是否要替换该领料单的材料？</font>");
                } else {
                    html.print("<font>请输入需要更改材料的数量？</font>");
                }
                html.print("</div>");
                html.print("<div>");
                html.print("<input type='hidden' id='origin_'>");
                html.print("<input type='hidden' id='replace_'>");
                html.print("<input type='hidden' id='ordNo_'>");
                html.print("<input type='hidden' id='ordIt_'>");
                html.print("<input type='hidden' id='tbNo_'>");
                html.print("数量：<input type='number' id='num_' placeholder='请输入数量'>");
                html.print("</div>");
                html.print("<div style='margin: 0.5em;'>");
                html.print("<button onclick='submitConfirm()'>确认</button>");
                html.print("</div>");
                html.print("</div>");
            });
            // The createBA dialog picks department, warehouse and process, then calls submitBA
            // with reCreateBA.
            jspPage.appendContent((html) -> {
                html.println("<div id='createBA' style='display: none;'>");
                html.println("<div>");
                html.println("领料部门：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='点击选择部门' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("领料仓库：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='点击选择仓库' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div>");
                html.println("生产制程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择制程(不选导入全部材料)' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkBAMsg'></p>");
                html.println("<button onclick='submitBA(\"FrmECNChange.reCreateBA\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // form2's hidden fields cwCode, procCode, deptCode, procName, wkNo and tbNo match
            // reCreateBA's parameters.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.addHidden("cwCode", "");
            form.addHidden("procCode", "");
            form.addHidden("deptCode", "");
            form.addHidden("procName", "");
            form.addHidden("wkNo", "");
            form.addHidden("tbNo", "");

            // Each row is a picking line.
            DataGrid grid = jspPage.createGrid(form, dataOut);
            ItField itField = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DoubleField col5 = new DoubleField(grid, "单序", "It_");
            StringField col8 = new StringField(grid, "商品编号", "PartCode_", 5);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 5);
            DoubleField col3 = new DoubleField(grid, "数量", "Num_");
            StringField col10 = new StringField(grid, "派工单号", "WKNo_", 5);
            StringField col9 = new StringField(grid, "备注", "Remark_", 10);
            // The cast is needed because setAlign returns a parent type.
            StringField col4 = (StringField) new StringField(grid, "操作", "opera", 6).setAlign("center");

            // 提示信息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(itField, col2);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 领料单材料替换：作废原始领料单，重新生成领料单
     */
    public IPage reCreateBA() {
        // Voids each picking document in the comma-separated tbNo list, then generates new picking
        // documents in one batch for the work order. The service used depends on whether a
        // warehouse was chosen, and links to the new documents go to searchBA's buffer.
        String tbNos = getRequest().getParameter("tbNo");
        String wkNo = getRequest().getParameter("wkNo");
        String cwCode = getRequest().getParameter("cwCode");
        String procCode = getRequest().getParameter("procCode");
        String procName = getRequest().getParameter("procName");
        String deptCode = getRequest().getParameter("deptCode");

        String userCode = getUserCode();
        // Messages go to searchBA's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] {userCode, "FrmECNChange.searchBA"})) {
            // 原始领料单状态修改为作废
            for (String tbNo : tbNos.split(",")) {
                // Each document is voided in list order.
                var updateSvr = ManufactureServices.TAppTranBA.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", -1));
                // The loop stops at the first failure; documents earlier in the list stay voided.
                if (updateSvr.isFail(msg -> buff.setValue("msg", msg))) {
                    return new RedirectPage(this, "FrmECNChange.searchBA");
                }
            }
            // The header carries the process, and one line carries the work order.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ProcCode_", procCode);
            dataIn.head().setValue("ProcName_", procName);
            dataIn.append();
            dataIn.setValue("WKNo_", wkNo);

            DataSet dataOut = new DataSet();
            // With a warehouse, batchAppend gets CWCode_; otherwise batchAppendNoCWCode gets
            // DeptCode_.
            if (cwCode != null && !"".equals(cwCode)) {
                dataIn.head().setValue("CWCode_", cwCode);
                // 按制程批量生成领料单
                var svr = ManufactureServices.TAppTranBA_batchAppend.execute.callLocal(this, dataIn);
                // Failure shows the message.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmECNChange.searchBA");
                }
                dataOut = svr.dataOut();
            } else {
                dataIn.head().setValue("DeptCode_", deptCode);
                // 按制程批量生成领料单
                var svr = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute.callLocal(this, dataIn);
                // Failure shows the message.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmECNChange.searchBA");
                }
                dataOut = svr.dataOut();
            }

            // msg collects the heading and links.
            StringBuilder msg = new StringBuilder();
            // Adds the heading once, only when results exist.
            for (dataOut.first(); !dataOut.eof(); ) {
                msg.append("生成领料单成功，领料单号为：");
                break;
            }
            // With two results, for example, the heading is followed by two links.
            for (DataRow rs : dataOut) {
                String baNo = rs.getString("TBNo_");
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                        escapeHtml(baNo), escapeHtml(baNo)));
            }
            buff.setValue("msg", msg.toString());
            return new RedirectPage(this, "FrmECNChange.searchBA");
        }
    }

    /**
     * Converts text for safe placement in HTML bodies and quoted attributes. A null input yields
     * an empty string. The ampersand must be replaced first; otherwise the entities added by the
     * later replacements would be escaped a second time. For example, "<" becomes "&lt;" and not
     * "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Passes funcId straight to the base class's callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Plugin hook found by PluginsFactory for partAnalysis.
     */
    public interface FrmECNChangeImpl extends PluginsImpl {

        /**
         * The default does nothing, so implementations override only what they need.
         */
        default void partAnalysis_dataGrid(IHandle handle, DataGrid grid, boolean isPhone) {
        }
    }
}
