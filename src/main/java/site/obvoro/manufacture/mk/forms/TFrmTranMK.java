/*
 * Serves the production-order (MK) screens: a searchable list, conversion of open sales-order (OD)
 * lines into production orders, and head and line editing. It also covers workflow sign-off,
 * outsourced purchase creation, Excel import and printing. Each page builds UI parts and calls
 * local services. Action methods write a one-shot "msg" into a per-user MemoryBuffer keyed by a
 * page name and then redirect; the target page shows that message and clears it. Some pages share
 * buffer keys to pass state. "TFrmTranMK.changeODToMK" links the conversion page and createMK,
 * "TFrmTranMK.searchMKToDB" carries tbNo into createDB, and "TFrmTranMK.modify" carries tbNo and
 * cwCode to the edit actions.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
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
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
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
import site.obvoro.common.utils.MRPAutoLocker;
import site.obvoro.manufacture.mk.reports.PTNoticeMKReport;
import site.obvoro.manufacture.mk.reports.TranMKMaterialReport;
import site.obvoro.manufacture.mk.reports.TranMKReport;

/**
 * Registered as a web form under permission make.plan.manage with prototype scope, so each request
 * works on its own instance. Implementing ShoppingForm lets the product picker hand chosen items
 * back through appendBody.
 */
@Webform(module = "TMake", name = "生产订单", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-02")
public class TFrmTranMK extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: a search form, a service query, and either a phone chunk layout or a
     * desktop grid, followed by toolbar links and any pending one-shot message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产订单");
        // 创建插件
        List<TFrmTranMK_executeImpl> list = PluginsFactory.getPluginsList(this, TFrmTranMK_executeImpl.class);
        //创建底部
        UIFooter footer = jspPage.getFooter();

        // The "add document" footer button appears only when the passport grants append rights; it
        // links to appendHead.
        PassportRecord ps = new PassportRecord(this, "make.plan.manage");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranMK.appendHead");
        }

        // This buffer key "TFrmTranMK" is also written by calAvaiStock, split and appendHead, so
        // their messages show up here after their redirects.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK")) {
            // Client-side helpers run once the page loads; they are defined in the shared page
            // scripts.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Default search values: order numbers matching the MK* pattern, a date range of today
            // only, the MK document type, and a cap of 500 records. readAll below reads the
            // submitted values into this row.
            DataRow searchHead = new DataRow();
            searchHead.setValue("TBNo_", "MK*");
            searchHead.setValue("TBDate_From", new FastDate());
            searchHead.setValue("TBDate_To", new FastDate());
            searchHead.setValue("Status_", "-2");
            searchHead.setValue("TB_", TBType.MK.name());
            searchHead.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(searchHead);
            search.action("TFrmTranMK");
            search.strict(false);
            // Optional blocks start hidden. On desktop they switch to selectable display. Phone
            // and desktop use different template ids, so each device keeps its own search layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var form = search.defaultStyle();
            var formStyle = new SsrFormStyleExtends();

            // Combines the order-number text box with the search button and the MaxRecord_ field
            // into one block.
            var block0 = formStyle.getCustomSearchButton(form.getString("订货单号", "TBNo_"), "MaxRecord_");
            search.addBlock(block0);

            // The date range only accepts yyyy-MM-dd text, for example 2-digit months such as 01
            // through 12. display(0) sets this block's display mode directly.
            var block1 = form.getDateRange("单号日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}");
            search.addBlock(block1).display(0);
            var block8 = form.getCodeName("搜索客户", "CusCode_", new String[]{DialogConfig.showCusDialog()});
            search.addBlock(block8);

            // The creator filter is offered only when the user option ShowAllCus is on.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                var block3 = form.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()});
                search.addBlock(block3).display(display);
            }

            var block9 = form.getCodeName("业务人员", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()});
            search.addBlock(block9).display(display);
            var block2 = form.getString("发货仓别", "WHCode_").dialog(DialogConfig.showPartStockDialog()).readonly(true);
            search.addBlock(block2).display(display);
            var block5 = StatusField.get("Status_");
            search.addBlock(block5);
            var block10 = form.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"});
            search.addBlock(block10).display(display);
            var block11 = form.getString("管理编号", "ManageNo_");
            search.addBlock(block11);

            //装载自定义查询条件
            search.loadConfig(this);

            // 读取查询表单栏目
            search.readAll(getRequest(), "submit");

            // 执行查询动作
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, search.dataRow());
            // When the search service fails, its message is shown and the page returns without a
            // result list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked chunks, other clients a grid; both read the same dataOut.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var chunkStyle = chunk.defaultStyle();
                var commStyle = new SsrChunkStyleCommon();

                // Each VuiBlock2101 holds two slots per record.
                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getIt());
                // The URL supplier runs while the chunk walks dataOut, so dataOut.getString reads
                // the number of the record being drawn.
                block4.slot1(commStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    var url = new UrlRecord();
                    url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block12 = new VuiBlock2101(chunk);
                block12.slot0(chunkStyle.getRowString2("订单日期", "TBDate_"));
                // The customer short name opens that customer's info page in a new tab, keyed by
                // the current row's CusCode_.
                block12.slot1(chunkStyle.getRowString2("客户简称", "CusName").url("_blank", () -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));

                var block6 = new VuiBlock2101(chunk);
                block6.slot0(commStyle.getUserField("业务人员", "SalesCode_", "SalesName").row());
                block6.slot1(chunkStyle.getRowString2("发货仓别", "WHCode_"));

                var block7 = new VuiBlock2101(chunk);
                block7.slot0(chunkStyle.getRowString2("部门名称", "DeptName"));
                block7.slot1(chunkStyle.getRowNumber("印数", "PrintTimes_"));

                var block13 = new VuiBlock2101(chunk);
                block13.slot1(chunkStyle.getRowNumber("总数量", "MakeNums_"));
            } else {
                // Desktop path: one grid row per order, plus a second line per row for the remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                @SuppressWarnings("unused")
                ItField item = new ItField(grid);

                // 订货单号
                TBNoField fdTBNo = new TBNoField(grid, "订货单号", "TBNo_", "Status_");
                // The order number links to the modify page for that row, using rs rather than the
                // dataSet cursor.
                fdTBNo.createUrl((rs, url) -> {
                    url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", rs.getString("TBNo_"));
                });

                new DateField(grid, "订单日期", "TBDate_");

                new DateField(grid, "计划交期", "OutDate_");

                // 客户简称
                new CusField(grid, "客户简称", "CusCode_", "CusName");

                // 业务人员
                new UserField(grid, "业务人员", "SalesCode_", "SalesName");

                // 发货仓别
                new StringField(grid, "发货仓别", "WHCode_", 4);

                // 部门名称
                new StringField(grid, "部门名称", "DeptName", 6);

                // 插件
                list.forEach(impl -> impl.execute_attachGrid(grid));

                // 总数量
                new DoubleField(grid, "总数量", "MakeNums_");

                // 管理编号
                new StringField(grid, "管理编号", "ManageNo_", 6);

                // 印数
                StringField fdPrintTimes = new StringField(grid, "印数", "PrintTimes_", 3);
                // The print-count column is centred.
                fdPrintTimes.setAlign("center");

                // 更新日期
                DateTimeField dUpdate = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);

                // grid.getLine(1) is the second line of each record. Its first cell is a blank
                // spacer, so the remark starts under the second column.
                AbstractGridLine oneRow = grid.getLine(1);
                new StringField(oneRow, "", "blank");
                // 备注
                var fdRemark = new StringField(oneRow, "备注", "Remark_");

                // Only the update-time field goes into this list, which is handed to
                // GridColumnsManager together with the saved column settings under key
                // "TFrmTranMK".
                List<AbstractField> fields = new ArrayList<>();
                fields.add(dUpdate);

                // 检查自定义Grid设置
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument is true only when the query returned at least one row.
                gcm.loadFromMongo("TFrmTranMK", fields, grid.dataSet().size() > 0);
                // Only lines whose field list mentions Remark_ are toggled, so the main line
                // always shows. The remark line stays hidden when Remark_ is empty.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });

                // The remark cell spans every master column except the first, which the blank
                // spacer takes. With 12 master fields the remark spans 11.
                oneRow.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            var toolbar = jspPage.getToolBar(this);

            // Help text and the link menu are attached to the page toolbar.
            var sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine("生产订单");

            var urlDown = new UISheetUrl(toolbar);

            var url = urlDown.addUrl();
            // Opens the OD-to-MK conversion page in a new tab.
            url.setName("订单转生产单").setSite("TFrmTranMK.changeODToMK").setTarget("_blank");

            var url01 = urlDown.addUrl();
            url01.setName("生产订单").setSite("TFrmTranMK");

            var url02 = urlDown.addUrl();
            url02.setName("完工入库单").setSite("TFrmTranAD");

            var url03 = urlDown.addUrl();
            url03.setName("生产报工单").setSite("TFrmBOMDayProduce");

            // Grid customisation is offered only on non-phone clients, because the phone layout
            // has no grid.
            if (!getClient().isPhone()) {
                var url04 = urlDown.addUrl();
                url04.setName("表格自定义").setSite("TFrmTranMK.setExecuteCustomGrid");
            }

            // The MRP recalculation link needs the "finish" right under make.plan.manage.
            if (SecurityPolice.check(this, "make.plan.manage", "finish")) {
                var url05 = urlDown.addUrl();
                url05.setName("MRP量及可用库存回算").setSite("TFrmTranMK.calAvaiStock");
            }

            // Plugins may add their own menu entries under the "execute" slot.
            Plugins.attachMenu(this, urlDown, "execute");

            // Shows a message left by a redirecting action once, then blanks it so a refresh does
            // not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // The buffer is closed by try-with-resources before the page is returned.
        return jspPage;
    }

    // MRP量及可用库存回算
    public IPage calAvaiStock() {
        // Queues the MRP quantity and available-stock recalculation as an async task instead of
        // running it inline. It stores a confirmation message and redirects to the list, where
        // execute shows that message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK")) {
            AsyncService app = new AsyncService(this);
            app.setSign(StockServices.TAppTaskPartStock.calMrpNum);
            app.setSubject("MRP量及可用库存回算");
            // The task takes no arguments, so an empty array is passed.
            app.exec(new Object[0]);
            buff.setValue("msg", "MRP量及可用库存回算 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            return new RedirectPage(this, "TFrmTranMK");
        }
    }

    // 订单转生产单
    public IPage changeODToMK() {
        // Lists sales-order lines that can still go to production. Desktop rows carry checkboxes,
        // and the footer button posts them to createMK.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranMK", "生产订单");
        header.setPageTitle("订单转生产单");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("将未排产的销售订单转成生产单，进行分批次排产");

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all box toggles every input with id chkPartCode.
        footer.setCheckAllTargetId("chkPartCode");
        // Submits form2 to createMK; the checked chkPartCode values are the request parameters it
        // reads.
        footer.addButton("转生产单", "javascript:submitForm('form2', '1', 'TFrmTranMK.createMK')");
        // This buffer key is shared with createMK, which writes its result message here before
        // redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.changeODToMK")) {
            jspPage.addScriptFile("js/make/mk/TFrmTranMK_changeMK.js");
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow searchRow = new DataRow();
            // Defaults: OD* order numbers, today's dates, MKNos_ "false" to show lines not fully
            // converted, and filterReqNum_ turned on for one corporation number only.
            searchRow.setValue("TBNo_", "OD*").setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate()).setValue("MKNos_", "false").setValue("filterReqNum_", "231185".equals(getCorpNo()));

            search.action("TFrmTranMK.changeODToMK").buffer(buff).dataRow(searchRow).strict(false);

            // Same phone and desktop display rule as the list page, with the same template ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();

            var block0 = formStyle.getSearchTextButton().field("SearchText_").autofocus(true);
            search.addBlock(block0);
            var block1 = formStyle.getString("订单单号", "TBNo_");
            search.addBlock(block1);

            var block2 = formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true);
            search.addBlock(block2);
            var block3 = formStyle.getString("订单单号", "TBNo_");
            search.addBlock(block3);
            var block4 = formStyle.getCodeName("客户简称", "CusCode_", new String[]{DialogConfig.showCusDialog()}).placeholder("点击选择获取客户");
            search.addBlock(block4).display(display);

            // The conversion-status select maps "false" to not yet converted and "true" to fully
            // converted. The value also decides below whether checkboxes are drawn.
            var block5 = formStyle.getString("转单状态", "MKNos_").toMap("false", "未转完").toMap("true", "已转完");
            search.addBlock(block5);
            // The "greater than" quantity filter is shown for one corporation number only and
            // accepts digits, commas and dots.
            if ("214011".equals(getCorpNo())) {
                var block6 = formStyle.getString("生产大于", "ReqNum").placeholder("请输入数字").patten("[0-9,.]*");
                search.addBlock(block6).display(display);
            }
            var block7 = formStyle.getBoolean("建议生产数量不为0", "filterReqNum_");
            search.addBlock(block7).display(display);

            //装载自定义查询条件
            search.loadConfig(this);

            // 读取查询表单栏目
            search.readAll(getRequest(), "submit");

            // 执行查询动作
            DataSet dataIn = new DataSet();
            // The search row becomes the service head. It gets the extra flags ToMK_ 0, MakePlan
            // true and Finish_ true that SearchODInfo receives for this query.
            dataIn.head().copyValues(search.dataRow());
            dataIn.head().setValue("ToMK_", 0).setValue("MakePlan", true).setValue("Finish_", true);
            ServiceSign call = TradeServices.TAppTranOD.SearchODInfo.callLocal(this, dataIn);

            if (call.isFail()) {
                jspPage.setMessage(call.message());
                return jspPage;
            }
            DataSet dataOut = call.dataOut();

            // Results sit inside form2, so checkbox values are posted when the footer button
            // submits it.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);

                var chunkStyle = chunk.defaultStyle();
                var commStyle = new SsrChunkStyleCommon();

                var block10 = new VuiBlock2101(chunk);
                if ("false".equals(search.dataRow().getString("MKNos_"))) {
                    block10.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> {
                        String ordNo = dataOut.getString("TBNo_");
                        String ordIt = dataOut.getString("It_");

                        return String.format("%s`%s`%s", ordNo, ordIt, dataOut.getString("RemainNum"));
                    }));
                } else {
                    block10.slot0(chunkStyle.getIt());
                }
                block10.slot1(commStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                var block11 = new VuiBlock1101(chunk);
                // The order number links to the sales-order edit page of the current row.
                block11.slot0(chunkStyle.getRowString2("订单单号", "TBNo_").url(() -> {
                    var url01 = new UrlRecord();
                    url01.setSite("TFrmTranOD.modify");
                    url01.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url01.getUrl();
                }));

                var block12 = new VuiBlock3201(chunk);
                block12.slot0(chunkStyle.getString2("订序", "It_"));
                block12.slot1(chunkStyle.getString2("单位", "Unit_"));
                block12.slot2(chunkStyle.getNumber("包装量", "BoxNum_"));

                var block13 = new VuiBlock3201(chunk);
                block13.slot0(chunkStyle.getNumber("订单数量", "Num_"));
                block13.slot1(chunkStyle.getNumber("已转数量", "ODToMKNum_"));
                block13.slot2(chunkStyle.getNumber("库存", "Stock_"));


                var block14 = new VuiBlock1101(chunk);
                block14.slot0(chunkStyle.getRowString2("生产单号", "MKNos_"));
            } else {
                // Up to 500 lines fit on one grid page.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                grid.getPages().setPageSize(500);

                AbstractField fdSelect = null;

                // Desktop checkbox column, drawn only for unconverted lines, with the same
                // backtick-joined value that createMK splits.
                if ("false".equals(search.dataRow().getString("MKNos_"))) {
                    fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                    fdSelect.createText((s, h) -> {
                        String ordNo = s.getString("TBNo_");
                        String ordIt = s.getString("It_");
                        h.print("<input type=\"checkbox\" name=\"chkPartCode\" id=\"chkPartCode\" value=\"%s`%s`%s\"/>", ordNo, ordIt, s.getString("RemainNum"));
                    });
                }

                // Adds the row-number column after the optional checkbox column.
                new ItField(grid);

                // 订单单号
                StringField fdTBNo = new StringField(grid, "订单单号", "TBNo_", 6);
                fdTBNo.createUrl((rs, use) -> {
                    use.setSite("TFrmTranOD.modify");
                    use.putParam("tbNo", rs.getString("TBNo_"));
                });

                StringField fdIt = new StringField(grid, "订序", "It_", 3);

                DescSpecField spec = new DescSpecField(grid, "品名规格", "PartCode_");
                spec.setShortName("");

                StringField fdUnit = new StringField(grid, "单位", "Unit_", 3);

                DoubleField fdStock = new DoubleField(grid, "库存", "Stock_");

                DoubleField packNum = new DoubleField(grid, "包装量", "BoxNum_", 3);

                DoubleField fdNum = new DoubleField(grid, "订单数量", "Num_", 3);

                // The suggested quantity links to the MRP view of that part.
                DoubleField fdReqNum = new DoubleField(grid, "建议生产", "ReqNum_", 3);
                fdReqNum.createUrl((rs, use) -> {
                    use.setSite("PartInfoMRP");
                    use.putParam("code", rs.getString("PartCode_"));
                });

                // The conversion quantity is editable in the grid, and each edit calls
                // onGridEdit() in the page script.
                DoubleField fdRemainNum = new DoubleField(grid, "转单数量", "RemainNum", 3);
                fdRemainNum.setReadonly(false);
                fdRemainNum.getEditor().setOnUpdate("onGridEdit()");

                DoubleField fdToMKNum = new DoubleField(grid, "已转数量", "ODToMKNum_", 4);

                StringField fdMKNos = new StringField(grid, "生产单号", "MKNos_", 8);

                // Second line per record for the remark, with a blank spacer cell first.
                AbstractGridLine oneRow = grid.getLine(1);
                new StringField(oneRow, "", "blank");
                // 备注
                new StringField(oneRow, "备注", "Remark_", 2);

                // The remark spans all master columns but the spacer's.
                oneRow.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The suggested-quantity field is handed to GridColumnsManager with the settings
                // saved under "TFrmTranMK.changeODToMK".
                List<AbstractField> fields = new ArrayList<>();
                fields.add(fdReqNum);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmTranMK.changeODToMK", fields, grid.dataSet().size() > 0);
                // Every second line is hidden when its record's remark is empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // Desktop-only links: grid customisation, and a script that copies suggested
            // quantities into the conversion-quantity column.
            if (!getClient().isPhone()) {
                var urlDown = new UISheetUrl(toolbar);
                urlDown.addUrl().setName("表格自定义").setSite("TFrmTranMK.setCustomGrid");
                urlDown.addUrl().setName("建议生产->转单数量").setSite("javascript:copyReqNum();");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 生产单
    public IPage createMK() {
        // Turns the checked OD lines into one production order, then always redirects back to the
        // conversion page with a message in the shared buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.changeODToMK")) {
            String[] products = getRequest().getParameterValues("chkPartCode");
            // getParameterValues returns null when no checkbox was ticked, so the user is sent
            // back with a prompt.
            if (products == null) {
                buff.setValue("msg", "请先勾选需要转生产单的记录");
                return new RedirectPage(this, "TFrmTranMK.changeODToMK");
            }

            // A Redis lock named after MRPAutoLocker with the corporation number plus "DA" lets
            // only one conversion per corporation run at a time. If it is not obtained within
            // 3000, the locker's message is shown.
            try (Locker locker = new Locker(MRPAutoLocker.class.getSimpleName(), this.getCorpNo() + "DA")) {
                if (!locker.requestLock("生产订单", 3000)) {
                    buff.setValue("msg", locker.message());
                    return new RedirectPage(this, "TFrmTranMK.changeODToMK");
                }

                DataSet dataIn = new DataSet();
                // Each value must have three backtick-separated parts. "OD0001`2`10" becomes a row
                // with TBNo_ OD0001, It_ 2 and Num_ 10.
                for (String item : products) {
                    dataIn.append();
                    dataIn.setValue("TBNo_", item.split("`")[0]);
                    dataIn.setValue("It_", item.split("`")[1]);
                    dataIn.setValue("Num_", item.split("`")[2]);
                }

                ServiceSign call = TradeServices.TAppTranOD.createMKByOD.callLocal(this, dataIn);
                if (call.isFail()) {
                    buff.setValue("msg", call.message());
                } else {
                    // The new MK number is wrapped in a link that opens its edit page in a new
                    // tab.
                    String mkNo = call.dataOut().head().getString("MKNo_");
                    mkNo = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", mkNo, mkNo);
                    buff.setValue("msg", "转生产单成功，单号为：" + mkNo);
                }
            }
            // Reached after the lock is released, on both success and failure.
            return new RedirectPage(this, "TFrmTranMK.changeODToMK");
        }
    }

    // 修改生产单
    @SuppressWarnings("serial")
    public IPage modify() throws WorkingException, DataValidateException {
        // Edit page for one production order, built by an anonymous CustomModifyDocument. The
        // overridden hooks supply scripts, head fields, line columns, footer buttons, totals,
        // links, export and print entries, and buffer updates. build.execute runs after the
        // service names are set.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranMK", "生产订单");
        header.setPageTitle("修改生产订单");

        // When per-line warehouse control is on, lines get their own CWCode_ column.
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        var build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal form) {
                this.jspPage.addScriptFile("js/modifyDocument-7.js");
                this.jspPage.addScriptFile("js/make/mk/TFrmTranMK_modify.js");
                // The document status is passed to the page script. The auto-save interval comes
                // from the user's TranAutoSave option.
                int status = form.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal form) {
                new StringField(form, "单据状态", "Status_").setHidden(true);
                new StringField(form, "订单单号", "TBNo_").setReadonly(true);
                new DateField(form, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new CodeNameField(form, "客户简称", "CusCode_").setNameField("CusName_").setDialog(DialogConfig.showCusDialog()).setReadonly(true);
                new CodeNameField(form, "部门名称", "DeptCode_").setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
                new StringField(form, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
                new CodeNameField(form, "业务人员", "SalesCode_").setNameField("SalesName_").setDialog(DialogConfig.showUserDialog()).setReadonly(true);
                new DateField(form, "计划交期", "OutDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                // 管理编号
                StringField fdManageNo = new StringField(form, "管理编号", "ManageNo_");
                // Outside one corporation number, the management number is locked once MakeToMK_
                // is true on the head.
                if (!"214011".equals(getCorpNo())) {
                    fdManageNo.setReadonly(dataOut().head().getBoolean("MakeToMK_"));
                }
                new StringField(form, "备注", "Remark_");
                new UserField(form, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(form, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {

                // Line columns: sequence, part, unit, optional warehouse, stock and quantity.
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                AbstractField partCode = new DescSpecField(grid, "品名规格", "PartCode_");
                partCode.setShortName("");

                StringField fdUnit = new StringField(grid, "单位", "Unit_", 3);

                // The warehouse column exists only on desktop with per-line control. It is
                // editable only when warehouse control is at body level and the order is a draft
                // (status 0).
                StringField cwCode = null;
                if (cwctrl && !this.jspPage.getForm().getClient().isPhone()) {
                    cwCode = new StringField(grid, "仓别", "CWCode_", 4);
                    cwCode.setOnclick("selectCWCode(this)");
                    // PartCode_ is sent along with the warehouse editor, so selectCWCode knows
                    // which part the line holds.
                    cwCode.getEditor().getDataField().add("PartCode_");
                    boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                    cwCode.setReadonly(!readonly);
                }
                DoubleField fdStockNum = new DoubleField(grid, "仓存量", "CurStock_", 4);
                // Without warehouse management the stock column is relabelled as current stock.
                if (!EnableWHManage.isOn(this)) {
                    fdStockNum.setName("当前库存");
                }

                DoubleField fdNum = new DoubleField(grid, "数量", "MakeNum_", 4);
                fdNum.getEditor().setOnUpdate("onGridEdit()");
                // Quantity can be edited only while the order is a draft; edits call onGridEdit().
                fdNum.setReadonly(status != 0);

                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                // The delete column fdDelete from the base class is added only for drafts.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                // The remark link toggles the element tr{recNo}_1, the remark line of that record.
                // For the third record that is tr3_1.
                opera2.createUrl((rs, reuse) -> reuse.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo())));

                var fdRemark = new StringField(grid.getLine(1), "", "").createText((rs, reuse) -> {
                });

                var fdRemark1 = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                fdRemark1.setReadonly(status != 0);

                // The remark line's first cell spans every master column.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones the fields are regrouped into three stacked lines per record, with
                // delete only on drafts.
                if (TFrmTranMK.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, partCode, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, partCode);
                    }
                    grid.addLine().addItem(fdUnit, cwCode).setTable(true);
                    grid.addLine().addItem(fdStockNum, fdNum).setTable(true);
                } else {
                    // On desktop the remark line is hidden whenever Remark_ is empty.
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                // The "view" operation column is returned to CustomModifyDocument.
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // Drafts get an add-items button leading to selectProduct. For one corporation
                // number they also get a split button that calls split.
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "make.plan.manage");
                    if (ps.isAppend()) {
                        footer.addButton("增加", "TFrmTranMK.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                    }
                    if ("194005".equals(getCorpNo())) {
                        footer.addButton("分单", "TFrmTranMK.split?tbNo=" + dataOut().head().getString("TBNo_"));
                    }
                }

                // Status 2 adds workflow approval buttons built from the request's flowIt and
                // tbNo; their action is TFrmTranMK.check.
                if (status == 2) {
                    // 工作流审批按钮
                    String flowIt = getRequest().getParameter("flowIt");
                    String tbNo = getRequest().getParameter("tbNo");

                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmTranMK.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                var sheetHelp = new UISheetHelp(toolbar);
                sheetHelp.addLine("维护生产订单");
            }

            @Override
            public void initDataTotal(UISheetLine line, DataSet dataOut) {
                // Sums MakeNum_ over every line, moving the cursor from the first row. Lines of
                // 10, 5 and 2.5 show a total of 17.5 in the element totalNum.
                double totalNum = 0d;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("MakeNum_");
                }

                new StrongItem(line).setName("数量").setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                var head = dataOut.head();
                int status = head.getInt("Status_");
                var tbNo = head.getString("TBNo_");

                // Links offered for every status: safe-stock warning, production scheduling, and
                // refreshing part names and specs from the part master.
                var sheetTools = new UISheetUrl(toolbar);
                var url = sheetTools.addUrl();
                url.setName("安全库存预警");
                url.setSite("TSchSafeStock");
                url.putParam("tb", TBType.MK.name());
                url.putParam("resultUrl", "TFrmTranMK.modify");
                url.putParam("resultName", "修改生产订单");
                url.setTarget("_blank");

                var item = sheetTools.addUrl();
                item.setName("排产计划");
                item.setSite("TFrmMakePlan");
                item.setTarget("_blank");

                var url1 = sheetTools.addUrl();
                url1.setName("更新商品资料品名规格").setSite("TFrmTranMK.updateDescSpec").putParam("tbNo", tbNo);

                // Confirmed orders (status 1) add the purchase-plan link. All corporations except
                // one number also get the outsourced-purchase conversion.
                if (status == 1) {
                    var item1 = sheetTools.addUrl();
                    item1.setName("采购计划");
                    item1.setSite("TFrmPurPlan.modifyPur");
                    item1.putParam("tbNo", tbNo);
                    item1.setTarget("_blank");

                    if (!"224023".equals(getCorpNo())) {
                        var url2 = sheetTools.addUrl();
                        url2.setName("转委外采购").setSite("TFrmTranMK.searchMKToDB").putParam("tbNo", tbNo);
                    }
                }

                // 从Excel导入
                var url3 = sheetTools.addUrl();
                url3.setName("从Excel导入").setSite("TFrmTranMK.importBatchExcel").putParam("tbNo", tbNo);

                // Status 2 documents can open their sign-off history in an iframe dialog, served
                // by showFlowRecord.
                if (status == 2) {
                    sheetTools.addUrl().setName("查看签核记录").setSite(String.format("javascript:showIFrameDialog('生产订单签核记录','TFrmTranMK.showFlowRecord?TBNo=%s')", tbNo));
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl export, DataRow headIn, String tbNo, ExportFile f) {
                // Detail export goes through exportDetail, carrying the download service and
                // export key of this document.
                var url = export.addUrl();
                url.setName("导出订单明细");
                url.setSite("TFrmTranMK.exportDetail");
                url.putParam("tbNo", tbNo);
                url.putParam("service", this.getServiceDownload());
                url.putParam("exportKey", this.getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl export, DataRow head, String tbNo, ExportFile f) {
                // The print link carries the status so sendPrint can block draft printing. Plugins
                // and extra print entries are attached only for status "1".
                String status = head.getString("Status_");
                var urlPrint = export.addUrl();
                urlPrint.setName("打印生产通知单");
                urlPrint.setSite("TFrmTranMK.sendPrint");
                urlPrint.putParam("service", f.getService());
                urlPrint.putParam("key", f.getKey());
                urlPrint.putParam("tbNo", tbNo);
                urlPrint.putParam("status", status);
                urlPrint.putParam("class", "TExportTranMK");
                urlPrint.putParam("printClassName", "TRptStockCWOD");

                if ("1".equals(status)) {
                    PluginsFactory.getPluginsList(this.getForm(), TFrmTranMK_modifyImpl.class).forEach(plugins -> plugins.modify_attachPrint(export, tbNo, null, null));
                    Plugins.attachPrint(this.getForm(), export, tbNo, null, null, "modify");
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // The customer and head warehouse are kept in the modify buffer. selectProduct
                // reads cwCode back as the picker's default warehouse.
                DataRow head = dataOut.head();
                buff.setValue("cusCode", head.getString("CusCode_"));
                buff.setValue("cwCode", head.getString("WHCode_"));

                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);

                // Drafts register their line count with the shopping cart so picked items can be
                // appended; other statuses remove the cart entry.
                if (status == 0) {
                    shop.write(TBType.MK, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.MK, tbNo);
                }
            }
        };

        // 添加工作流签核HTML面板
        jspPage.appendContent(html -> {
            // Hidden sign-off panel with a remark box; its confirm button calls submitCheck, which
            // posts to TFrmTranMK.check.
            html.println("<div id='checkRemarkHtml' style='display: none;'>");

            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");

            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmTranMK.check\")'>确认</button>");
            html.println("</div>");

            html.println("</div>");
        });

        // These service names drive download, save and status changes. execute must be called
        // last, after all settings.
        build.setFormId("TFrmTranMK");
        build.setFormName("生产订单");
        build.setServiceDownload("TAppTranOD.download");
        build.setServiceModify("TAppTranOD_modify");
        build.setServiceUpdateStatus("TAppTranOD.update_status");
        build.setServiceWorkFlowStatus("TAppTranOD.update_status");
        build.execute();
        return jspPage;
    }

    // 签核功能
    public IPage check() {
        // Handles an approve or reject from the workflow panel. Errors redirect back to the modify
        // page with flowIt so the approval buttons stay; success redirects without flowIt.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 校验拒签备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // A rejection (isAgree "0") needs a non-empty remark.
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            // One row names the document line. TB_ is taken from the first two characters of tbNo,
            // so "MK0001" gives "MK"; tbNo must therefore hold at least two characters.
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));

            // 设置了工作流签名时，校验和设置参数
            if (EnableWorkFlowSign.isOn(this)) {
                // With workflow signatures enabled, the signature, reuse flag, validity days and
                // choice are validated and passed on.
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                // Reusing a signature requires a number of days.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                // An approval (isAgree "1") requires a signature.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign call = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (call.isFail()) {
                buff.setValue("msg", call.message());
                return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // After a successful check, work_flow_ is set in the modify buffer before the
            // redirect.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranMK.modify?tbNo=" + tbNo);
        }
    }


    /**
     * Read-only sign-off history for one order, meant for the iframe dialog opened from the edit
     * page.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // The page header is hidden because the content sits inside a dialog.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = this.getRequest().getParameter("TBNo");

        // Without a TBNo parameter there is nothing to look up.
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入生产订单号！");
            return jspPage;
        }

        LocalService call = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        call.dataIn().head().setValue("TBNo_", tbNo);

        if (!call.exec()) {
            jspPage.setMessage(call.message());
            return jspPage;
        }

        DataRow cdsTranH = call.dataOut().head();

        // A head with no fields means the workflow service returned no record for this order.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        UISheetLine line = new UISheetLine(jspPage.getContent());
        line.setCaption("签核信息");

        var caption1 = new UIComponent(line);
        // Every value from the request or service is HTML-escaped before it is put into the page
        // text.
        new UIText(caption1).setText(String.format("生产订单号：%s", escapeHtml(tbNo)));

        var caption2 = new UIComponent(line);
        new UIText(caption2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));

        var caption3 = new UIComponent(line);
        new UIText(caption3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));

        var caption5 = new UIComponent(line);
        // Only the fixed separators are raw markup; the history text between them is escaped.
        new UIText(caption5).setText("<hr>签核记录：");
        new UIText(caption5).setText(escapeHtml(cdsTranH.getString("Remark")));
        new UIText(caption5).setText("<hr>");

        return jspPage;
    }

    /**
     * Replaces &, <, >, double and single quotes with entities and copies other characters as they
     * are. "a<b" becomes "a&lt;b". text must not be null.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Lists the lines of one production order with checkboxes. A hidden supplier panel then posts
     * the chosen lines to createDB.
     */
    public IPage searchMKToDB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranMK.modify", "修改生产订单");
        header.setPageTitle("转委外采购");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("选择生产订单明细生成委外采购订单");
        UIFooter footer = jspPage.getFooter();
        // The check-all box targets inputs named items, which carry each line's It_.
        footer.setCheckAllTargetId("items");
        footer.addButton("生成委外订单", "javascript:createDB();");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.searchMKToDB")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");

            // Supplier picker panel, shown by the page script; submitCreateDB posts to
            // TFrmTranMK.createDB.
            jspPage.appendContent(html -> {
                html.println("<div id='createDB' style='display: none;'>");
                html.println("<br/>");

                html.println("<div>");
                html.println("<input type='hidden' id='newSupCode' name='newSupCode'/>");
                html.println("供应商名称：<input id='newSupName' name='newSupName'");
                html.println("readonly='readonly' placeholder='请点击选择供应商' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName','1')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitCreateDB(\"TFrmTranMK.createDB\")'>确认</button>");
                html.println("</div>");

                html.println("</div>");
            });

            // tbNo is read through getValue with this page's buffer. createDB reads tbNo back from
            // the same buffer key.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // Loads the whole order; on failure only the message is shown.
            ServiceSign call = TradeServices.TAppTranOD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (call.isFail()) {
                jspPage.setMessage(call.message());
                return jspPage;
            }
            DataSet dataOut = call.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmTranMK.createDB");
            // The grid sits in form2, whose action is createDB, so the checked items are part of
            // the post.
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((rs, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", rs.getString("It_")));

            TBLinkField fdTBNo = new TBLinkField(grid, "订单编号", "TBNo_");

            StringField fdIt = new StringField(grid, "订序", "It_", 3);

            DateField fdOutDate = new DateField(grid, "计划交期", "OutDate_");

            DescSpecField spec = new DescSpecField(grid, "品名规格", "PartCode_");
            spec.setShortName("");

            StringField fdUnit = new StringField(grid, "单位", "Unit_", 3);

            DoubleField fdStock = new DoubleField(grid, "仓存量", "CurStock_", 4);

            DoubleField fdNum = new DoubleField(grid, "订单数量", "MakeNum_", 4);

            // Phones get the fields regrouped into four stacked lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, spec);
                grid.addLine().addItem(fdTBNo, fdIt).setTable(true);
                grid.addLine().addItem(fdOutDate, fdUnit).setTable(true);
                grid.addLine().addItem(fdStock, fdNum).setTable(true);
            }

            // One-shot message from createDB, shown and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates outsourced purchase orders from the selected MK lines. Validation failures and
     * results go back as a message on searchMKToDB.
     */
    public IPage createDB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.searchMKToDB")) {
            String[] items = getRequest().getParameterValues("items");
            String supCode = getRequest().getParameter("opera");
            String tbNo = buff.getString("tbNo");

            // Checks run in order: at least one line, then a supplier code, then the order number
            // saved in the buffer.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要转委外的记录！");
                return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
            }

            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商不能为空！");
                return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
            }

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号不能为空！");
                return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
            }

            // The head names the order and supplier, and isDB marks the split as outsourced; each
            // selected line becomes one row holding only It_.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            dataIn.head().setValue("isDB", true);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("It_", item);
            }

            ServiceSign call = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (call.isFail())
                buff.setValue("msg", call.dataOut().message());
            else {
                StringBuffer msg = new StringBuffer();
                String mkNo = call.dataOut().head().getString("TBNo_");
                // A returned TBNo_ means the order was split. The link goes to the OD or MK edit
                // form according to its prefix: "OD0007" opens TFrmTranOD.modify and any other
                // prefix opens TFrmTranMK.modify.
                if (!Utils.isEmpty(mkNo)) {
                    msg.append("订单已拆单并生成委外采购订单，单号：");
                    String tb = mkNo.startsWith(TBType.OD.name()) ? TBType.OD.name() : TBType.MK.name();
                    msg.append(String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tb, mkNo, mkNo));
                } else {
                    msg.append("订单已生成委外采购订单，单号：");
                }
                DataSet dataOut = call.dataOut();
                // Each result row's DBNo_ becomes a link to its purchase order.
                for (DataRow rs : dataOut) {
                    String dbNo = rs.getString("DBNo_");
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranMK.searchMKToDB");
        }
    }

    /**
     * Shows the upload form and also handles its posts: a template download, or an import of one
     * or more files into the order named by tbNo.
     */
    public IPage importBatchExcel() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranMK", "生产订单");
        header.addLeftMenu("TFrmTranMK.modify", "修改生产订单");
        header.setPageTitle("从Excel导入");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // 设置Form：表单上传类型设置成：multipart/form-data
        form.setEnctype("multipart/form-data");// 用来表单含有上传文件
        // 隐藏
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // tbNo is carried as a hidden field, so the post still knows the target order.
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        // 提示
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        // The help notes a limit of 500 lines per import.
        sheetHelp.addLine("注：导入生产订单一次不能超过500笔");
        // 添加上传文件按钮
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 创建导出模板按钮
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 创建导入按钮
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Clicking import shows a "please wait" note in spanMsg.
        jspPage.addScriptCode((html) -> {
            // 增加用户提示信息
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            // 创建Excel导入模块
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranMK.importBatchExcel");
            // 初始化数据
            imp.init();
            // 导出模版时直接下载
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written to the response, so null is returned and no page is
                // drawn.
                imp.exportTemplate();
                return null;
            }
            String tbNo = this.getRequest().getParameter("tbNo");
            /* 读取excle数据，并追加明细行 */
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty dataset means no file was posted.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }
                // Each row describes one uploaded file. Its rows are read and merged into the
                // order, and the order is saved once per file.
                while (dataSet.fetch()) {
                    DataSet data = imp.readFileData(dataSet.current());
                    this.excelAppend(data, tbNo);
                }
                // 导入成功跳转页面事件
                return new RedirectPage(this, "TFrmTranMK.modify").put("tbNo", tbNo);
            }
        } catch (ColumnValidateException err) {
            // The column number is shown 1-based, so an error at column 0 reads as column 1.
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format("第%s行第%s列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure, including the WorkingException from excelAppend, is printed under
            // the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 提取excel数据追加到明细中
    private void excelAppend(DataSet data, String tbNo) throws WorkingException {
        // Opens the order, checks that its head warehouse exists, and merges the Excel rows into
        // the order. It then saves once. Any problem throws WorkingException to the caller.
        try (
                MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify");
                TranMKRecord obj = new TranMKRecord(this)) {
            DataSet dataMK = obj.open(tbNo);

            ServiceSign callDb = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (callDb.isFail()) {
                throw new WorkingException(callDb.message());
            } else {
                // The head warehouse must appear in the part-warehouse list from GetDfPartCWList.
                if (!callDb.dataOut().locate("CWCode_", dataMK.head().getString("WHCode_"))) {
                    throw new WorkingException("仓别不存在");
                }
            }
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            for (DataRow item : data.records()) {
                String partCode = item.getString("PartCode_");
                String remark = item.getString("Remark_");
                double num = item.getDouble("MakeNum_");

                // 判断商品编码中是否有数量，有的话用数量替换
                String[] safeStock = partCode.split(",");
                // A part code may carry a quantity as "code,qty": "A001,5" gives 5. A non-number
                // or value of 0 or less becomes 1, so "A001,x" gives 1.
                if (safeStock.length > 1) {
                    num = Utils.strToDoubleDef(safeStock[1], 0d);
                    num =  num <= 0D ? 1D : num;
                }

                if (safeStock.length > 0) {
                    partCode = safeStock[0];
                }

                ServiceSign callChild = TradeServices.TAppTranOD.SelectProduct.callLocal(
                        this, DataRow.of("Code_", partCode));
                if (callChild.isFail()) {
                    throw new WorkingException(callChild.message());
                }

                // Part fields copy straight across, except that the source TBNo_ and It_ land in
                // CusPurNo_ and CusPurIt_.
                String[] sourceFields = {"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "TBNo_", "It_", "Rate1_"};
                String[] targetFields = {"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "CusPurNo_", "CusPurIt_", "Rate1_"};
                DataSet data1 = callChild.dataOut();
                // An empty lookup means the part is unknown or disabled, and the whole import
                // stops.
                if (data1.eof()) {
                    throw new WorkingException(String.format("未找到商品 %s，请检查商品是否已停用!", partCode));
                }

                // locate moves the cursor to the matching line, so the quantity is added to that
                // line. Lines appended earlier in this same loop match too: rows A001 3 and A001 2
                // become one line of 5.
                if (dataMK.locate("PartCode_", partCode)) {
                    // 如在已选数据中已经出现，处理数量的合并
                    dataMK.setValue("MakeNum_", dataMK.getDouble("MakeNum_") + num);
                    continue;
                }
                dataMK.append();
                dataMK.copyRecord(data1.current(), sourceFields, targetFields);
                dataMK.setValue("MakeNum_", num);
                dataMK.setValue("SpareNum_", 0);
                dataMK.setValue("Discount_", 1);
                dataMK.setValue("OriAmount_", 0);
                dataMK.setValue("GoodUP_", 0);
                dataMK.setValue("OriUP_", 0);
                dataMK.setValue("InNum_", 0);
                // It_ is the new row's position. With 4 existing lines, the appended line gets 5.
                dataMK.setValue("It_", dataMK.recNo());
                dataMK.setValue("TBNo_", tbNo);
                dataMK.setValue("Final_", false);
                dataMK.setValue("IsFree_", false);
                dataMK.setValue("PartCode_", partCode);
                dataMK.setValue("Remark_", remark);
                // With per-line warehouse control the part's own CWCode_ is used; otherwise the
                // head warehouse.
                if (cwctrl) {
                    dataMK.setValue("CWCode_", data1.getString("CWCode_"));
                } else {
                    dataMK.setValue("CWCode_", dataMK.head().getString("WHCode_"));
                }

                // The planned delivery date defaults to the order date plus three days.
                dataMK.setValue("OutDate_", dataMK.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                // Stock is looked up in the head warehouse even when the line uses another
                // warehouse.
                dataMK.setValue("CurStock_", this.getStockNum(dataMK.head().getString("WHCode_"), partCode));
            }

            // One save for all rows. On success the cart count is refreshed and a message is left
            // for the modify page.
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            } else {
                buff.setValue("msg", "添加成功！");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.MK, tbNo, dataMK.size());
            }

        }
    }

    /**
     * Asks the service to split the order. Failure returns to the edit page with the error;
     * success goes to the list page with a done message.
     */
    public IPage split() {
        try (
                MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = getRequest().getParameter("tbNo");

            ServiceSign call = TradeServices.TAppTranOD.splitMK.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (call.isFail()) {
                buffModify.setValue("msg", call.message());
                return new RedirectPage(this, "TFrmTranMK.modify");
            }
            buffSearch.setValue("msg", tbNo + "已分单完成！");
            return new RedirectPage(this, "TFrmTranMK");
        }
    }

    // 打印生产通知单
    public void printPTNotice() throws IOException, DocumentException {
        // Prints the production notice PDF from getPTNoticeData with IsMaterial false. On failure
        // a PDF holding the error message is written instead.
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranOD.getPTNoticeData");
        if (svr.exec("TBNo_", tbNo, "IsMaterial", false)) {
            PTNoticeMKReport export = new PTNoticeMKReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    // 打印领料单
    public void printMaterial() throws IOException, DocumentException {
        // Same service with IsMaterial true, rendered as the material requisition report.
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppTranOD.getPTNoticeData");
        if (svr.exec("TBNo_", tbNo, "IsMaterial", true)) {
            TranMKMaterialReport export = new TranMKMaterialReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Saves the grid's JSON posted in "data" and writes a ResultMessage straight to the response.
     * It returns null, so no page is rendered.
     */
    @SuppressWarnings("resource")
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // An empty order number ends the call with a message.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // The stored order is loaded first, and the posted head values are copied over it.
            LocalService svr1 = new LocalService(this, "TAppTranOD.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            // Only It_, MakeNum_ and Remark_ are taken from each posted line.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "MakeNum_", "Remark_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // Posted lines are matched by It_. An unknown It_ stops before anything is saved.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                } else {
                    dataOut.copyRecord(dataSet.current(), defs);

                    // The warehouse is copied only with per-line control on and when the posted
                    // data has a CWCode_ field.
                    if (cwctrl) {
                        if (dataSet.fields().exists("CWCode_"))
                            dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    }
                }
            }

            // 保存当前信息
            ServiceSign svr = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataOut);
            // ResultMessage result is true only when the modify service succeeds.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else
                rm.setMessage(svr.message());

            // The buffer warehouse follows the head, so the next product pick uses it.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));

            getResponse().getWriter().print(rm);
            return null;
        }
    }

    // 删除单身记录
    public IPage deleteBody() throws IOException {
        // Deletes one line (It_ from the request, tbNo via the modify buffer) and reports through
        // a JSON ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            DataRow headIn = new DataRow().setValue("TBNo_", tbNo).setValue("It_", it);
            ServiceSign call = TradeServices.TAppTranOD.deleteBody.callLocal(this, headIn);

            if (call.isFail()) {
                rm.setMessage(call.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Single-line edit page built by BuildModifyRecord over the download and modify services.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranMK", "生产订单");
        header.addLeftMenu("TFrmTranMK.modify", "修改生产订单");
        header.setPageTitle("修改生产订单单身");

        boolean cwctrl = EnableTranDetailCW.isOn(this);

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent toolbar, UIFormVertical form) {
                DataRow headIn = form.current();
                jspPage.addScriptFile("js/make/mk/TFrmTranMK_modifyBody.js");
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow headIn) {
                // 品名规格
                new StringField(form, "品名规格", "descSpec").createText((rs, html) -> {
                    // Joins description and spec with a full-width comma when spec is non-empty:
                    // "Bolt" and "M6" give "Bolt，M6".
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec = descSpec + "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);

                // 单位
                new StringField(form, "单位", "Unit_").setReadonly(true);

                // 数量
                new DoubleField(form, "数量", "MakeNum_").setAutofocus(true).setOnclick("this.select()");

                // 计划交期
                new StringField(form, "计划交期", "OutDate_").setReadonly(true)
                        .createText((rs, html) -> html.print(rs.getFastDate("OutDate_").getDate()));

                // The warehouse field appears only with per-line warehouse control.
                if (cwctrl) {
                    // 仓别
                    new StringField(form, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                }

                new DoubleField(form, "仓存量", "CurStock_", 4).setReadonly(true);

                // 备注
                new StringField(form, "备注", "Remark_");

                new StringField(form, "订单单号", "CusPurNo_").setReadonly(true);
                new StringField(form, "订序", "CusPurIt_").setReadonly(true);
            }

            // No extra changes before posting.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // 注意
                var sheetHelp = new UISheetHelp(toolbar);
                sheetHelp.addLine("请依照实际情况填写");
            }
        }.build(jspPage, this, "TFrmTranMK", "TAppTranOD.download", "TAppTranOD_modify");
    }

    @SuppressWarnings("resource")
    public IPage contentDeleteBody() {
        // Same line deletion as deleteBody, but the result goes to the modify buffer and the
        // browser is redirected back to the edit page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            DataRow headIn = new DataRow().setValue("TBNo_", tbNo).setValue("It_", it);
            ServiceSign call = TradeServices.TAppTranOD.deleteBody.callLocal(this, headIn);

            if (call.isFail()) {
                buff.setValue("msg", call.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranMK.modify");
    }

    /**
     * Creates a new draft production order with default customer, department, salesperson and
     * warehouse. It then opens its edit page, or returns to the list with a message.
     */
    public IPage appendHead() throws CusNotFindException, ServiceExecuteException {
        try (
                MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK");
                TranMKRecord obj = new TranMKRecord(this)) {
            var defaultWhOut = Application.getBean(LocalDefaultWHOut.class);
            String localWHCode = defaultWhOut.getValue(this);

            // The user's local default outgoing warehouse wins; if it is blank, the corporation
            // default is used.
            String whCode = localWHCode.trim().isEmpty() ? DefaultCWCode.getString(this) : localWHCode;

            DataRow head = obj.dataSet.head();

            // 客户代码
            ServiceSign callCus = CrmServices.TAppCusInfo.CusMKDefault.callLocal(this, DataRow.of("CusName_", "生产客户"));
            // CusMKDefault supplies the customer used for production orders; receiver fields copy
            // the same code and name.
            if (callCus.isFail()) {
                searchBuff.setValue("msg", callCus.message());
                return new RedirectPage(this, "TFrmTranMK");
            }
            String cusCode = callCus.dataOut().head().getString("CusCode_");
            head.setValue("CusCode_", cusCode);
            head.setValue("CusName_", callCus.dataOut().head().getString("CusName_"));
            head.setValue("RecCode_", callCus.dataOut().head().getString("CusCode_"));
            head.setValue("RecName_", callCus.dataOut().head().getString("CusName_"));

            // The department comes from the MK document-type defaults.
            ServiceSign callD = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, DataRow.of("TB_", TBType.MK.name(), "TBName_", "生产订单"));
            if (callD.isFail()) {
                searchBuff.setValue("msg", callD.message());
                return new RedirectPage(this, "TFrmTranMK");
            }
            head.setValue("DeptCode_", callD.dataOut().head().getValue("DeptCode_"));
            head.setValue("SalesCode_", this.getUserCode());
            head.setValue("SellsName_", this.getSession().getUserName());

            // With SalesValueByCusInfo on, a non-empty salesperson on the customer record replaces
            // the current user. A missing customer raises CusNotFindException.
            if (SalesValueByCusInfo.isOn(this)) {
                var sch = EntityQuery.findBatch(this, CusInfoEntity.class);
                var code = sch.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_();
                if (!Utils.isEmpty(code)) {
                    head.setValue("SalesCode_", code);
                    head.setValue("SellsName_", UserList.getName(code));
                }
            }

            // 特有属性
            head.setValue("ID_", Utils.newGuid());
            // Draft defaults: status 0, rate 1, tax 0, CNY, today's date, not final and not yet
            // from conversion.
            head.setValue("TB_", TBType.MK.name());
            head.setValue("WHCode_", whCode);
            head.setValue("PayType_", 1);
            head.setValue("ExRate_", 1);
            head.setValue("Tax_", 0);
            head.setValue("Status_", 0);
            head.setValue("TBDate_", new FastDate());
            head.setValue("Currency_", "CNY");
            head.setValue("Final_", false);
            head.setValue("MakeToMK_", false);

            if (!obj.append()) {
                searchBuff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranMK");
            }

            // The order number is read from the head once append has succeeded.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranMK.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product picker. Its default warehouse is the cwCode stored under the buffer key of
     * the picker's owner page, read directly from Redis.
     */
    public IPage selectProduct() throws TBNotSupportException {
        var gather = SelectPageFactory.get(this, "TFrmTranMK.selectProduct");
        var buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("CWCode_", buff.getString("cwCode"));
    }

    /**
     * ShoppingForm callback that merges picked items into the order in the modify buffer, the same
     * way excelAppend does. Errors become messages on sh instead of exceptions, and any exception
     * is caught as a message.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try {
            try (
                    MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify");
                    TranMKRecord obj = new TranMKRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dataMK = obj.open(tbNo);

                // The head warehouse must exist, as in excelAppend.
                ServiceSign callDb = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
                if (callDb.isFail()) {
                    sh.addMessage(callDb.message());
                    return;
                } else {
                    if (!callDb.dataOut().locate("CWCode_", dataMK.head().getString("WHCode_"))) {
                        sh.addMessage("仓别不存在");
                        return;
                    }
                }

                boolean cwctrl = EnableTranDetailCW.isOn(this);

                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    double num = item.getNum();

                    // 判断商品编码中是否有数量，有的话用数量替换
                    String[] safeStock = partCode.split(",");
                    if (safeStock.length > 1) {
                        num = Utils.strToDoubleDef(safeStock[1], 0d);
                        num =  num <= 0D ? 1D : num;
                    }

                    if (safeStock.length > 0) {
                        partCode = safeStock[0];
                    }

                    ServiceSign callChild = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode));
                    if (callChild.isFail()) {
                        sh.addMessage(callChild.message());
                        return;
                    }

                    String[] sourceFields = {"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "TBNo_", "It_", "Rate1_"};
                    String[] targetFields = {"Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "CusPurNo_", "CusPurIt_", "Rate1_"};
                    DataSet data = callChild.dataOut();

                    // Repeated parts add to the existing line's quantity instead of adding a line.
                    if (dataMK.locate("PartCode_", partCode)) {
                        // 如在已选数据中已经出现，处理数量的合并
                        dataMK.setValue("MakeNum_", dataMK.getDouble("MakeNum_") + num);
                        continue;
                    }
                    dataMK.append();
                    dataMK.copyRecord(data.current(), sourceFields, targetFields);
                    dataMK.setValue("MakeNum_", num);
                    dataMK.setValue("SpareNum_", 0);
                    dataMK.setValue("Discount_", 1);
                    dataMK.setValue("OriAmount_", 0);
                    dataMK.setValue("GoodUP_", 0);
                    dataMK.setValue("OriUP_", 0);
                    dataMK.setValue("InNum_", 0);
                    dataMK.setValue("It_", dataMK.recNo());
                    dataMK.setValue("TBNo_", tbNo);
                    dataMK.setValue("Final_", false);
                    dataMK.setValue("IsFree_", false);
                    dataMK.setValue("PartCode_", partCode);
                    if (cwctrl) {
                        dataMK.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dataMK.setValue("CWCode_", dataMK.head().getString("WHCode_"));
                    }
                    dataMK.setValue("OutDate_", dataMK.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    dataMK.setValue("CurStock_", this.getStockNum(dataMK.head().getString("WHCode_"), partCode));
                }

                // One save for all items. On success sh reports the new line count and the cart is
                // updated to match.
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                } else {
                    sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                    sh.setResult(true);
                    sh.setNum(dataMK.size());
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    shop.write(TBType.MK, tbNo, dataMK.size());
                }
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Detail export is queued through ExportExcelQueue.
     */
    public IPage exportDetail() throws WorkingException {
        ExportExcelQueue export = new ExportExcelQueue(this);
        return export.export("TFrmTranMK.modify", "TFrmTranMK.exportDetail");
    }

    /**
     * Grid-column settings page whose owner key "TFrmTranMK" matches the key execute loads.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmTranMK", "生产订单");
        page.setOwnerPage("TFrmTranMK");
        page.setAction("TFrmTranMK.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Settings for the conversion grid, under the same key that changeODToMK loads.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmTranMK", "生产订单");
        page.addMenuPath("TFrmTranMK.changeODToMK", "订单转生产单");
        page.setOwnerPage("TFrmTranMK.changeODToMK");
        page.setAction("TFrmTranMK.setCustomGrid");
        page.call();
        return page;
    }

    // 提取指定商品的当前库存数量
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        // Stock of one part in one warehouse, from Stock_ in the service head. A service failure
        // throws WorkingException.
        DataRow dataIn = new DataRow().setValue("PartCode_", partCode).setValue("CWCode_", cwCode);
        ServiceSign call = StockServices.TAppPartStock.GetStockNum.callLocal(this, dataIn);
        if (call.isFail()) {
            throw new WorkingException(call.message());
        }
        return call.dataOut().head().getDouble("Stock_");
    }

    /**
     * Writes the order PDF from GetReportData5, or a PDF of the error message, then returns null.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppStockCW.GetReportData5");
        if (svr.exec("TBNo_", tbNo)) {
            TranMKReport export = new TranMKReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    // 生产订单更新品名规格
    public IPage updateDescSpec() {
        // Refreshes part names and specs on the order's lines. The result message goes to the
        // modify buffer, and the browser is redirected there.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty buffer number means there is no order to update.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }

            ServiceSign call = TradeServices.TAppTranOD.updateDescSpec.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (call.isFail()) {
                buff.setValue("msg", call.message());
            } else {
                buff.setValue("msg", "品名规格更新成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranMK.modify");
    }

    // 打印
    public IPage sendPrint() {
        // Hands printing to FrmSendPrint through its buffer. Drafts are checked first, and a
        // refusal redirects back to the edit page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");

            String url = String.format("TFrmTranMK.modify?tbNo=%s", tbNo);

            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranMK.modify")) {
                    // With report security on, drafts are never printed; otherwise the MK type
                    // option AllowDraftPrint_ decides.
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        // 根据业务类型配置判断草稿能否打印
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.MK.name());

                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        } else {
                            if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                                buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                                return new RedirectPage(this, url);
                            }
                        }
                    }
                }
            }

            // Tells FrmSendPrint what to print and where to return afterwards.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.MK.name());
            buff.setValue("tableName", "OrdH");
            buff.setValue("lastUrl", url);

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name itself is used as a key with an empty value.
            params.put(this.getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Dispatches a function code through the base form's default handler.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugins of this type add columns to the list grid in execute, between department and total
     * quantity.
     */
    public interface TFrmTranMK_executeImpl extends PluginsImpl {
        public void execute_attachGrid(DataGrid grid);
    }

    /**
     * Plugins of this type add print entries on the edit page of confirmed orders.
     */
    public interface TFrmTranMK_modifyImpl extends PluginsImpl {
        public void modify_attachPrint(UISheetUrl export, String tbNo, ExportFile f, String key);
    }
}
