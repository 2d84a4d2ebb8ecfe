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

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public interface TFrmTranBA_executeImpl extends PluginsImpl {

        default void execute_attachFooter(IHandle handle, UIFooter footer, boolean isPhone) {
            footer.addButton("领料扫描", "TFrmTranBA.workPlanDetailBA");
        }

        default void execute_attachMenu(IHandle handle, UISheetUrl section, boolean isPhone) {
        }
    }

    public interface TFrmTranBA_modifyImpl extends PluginsImpl {
        void modify_attachPrint(UISheetUrl sheet, String tbNo, ExportFile file, String exportKey);

        void modify_attachMenu(UISheetUrl sheet, DataSet dataSet, boolean isPhone);
    }

    public interface TFrmTranBA_importLotNoImpl extends PluginsImpl {
        void importLotNo_attachColumn(DataGrid grid);
    }

    public interface TFrmTranBA_changeNumberImpl extends PluginsImpl {
        void changeNumber_attachExport(UIToolbar toolbar, ServiceSign svr);

        void changeNumber_attachField(DataGrid grid, int fixCol);
    }

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产领料单 ");
        List<TFrmTranBA_executeImpl> plugins = PluginsFactory.getPluginsList(this, TFrmTranBA_executeImpl.class);

        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranBA.appendStep1");
        }
        footer.setCheckAllTargetId("items");
        footer.addButton("合并打印", "javascript:mergePrint();");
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
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = BAOPDefaultProcCode.value(this);
            // If the default process code is missing from the cache, getOrDefault returns the code
            // itself. The scan call then still receives a non-empty label.
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            // The scan button is only added when no execute plugin is loaded. A plugin's
            // execute_attachFooter is expected to supply its own scan entry, so two scan buttons
            // never appear together.
            if (plugins.isEmpty()) {
                footer.addButton("扫一扫",
                        String.format("javascript:scanQrcode('','%s','%s');", procCode, procName));
            }
        }

        // The user-scoped buffer under the key "TFrmTranBA" keeps the search conditions between
        // visits. It also carries the one-shot "msg" that updataCWCode writes before redirecting
        // back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 指定仓别
            jspPage.appendContent(html -> {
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

            // These are the defaults for the first visit: today's date range, order numbers
            // matching "BA*", status "-2" and at most 500 rows. The buffer and the request
            // override them through readAll.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("TBNo_", "BA*");
            dataRow.setValue("SearchText_", "");
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmTranBA");
            // On phones the optional search blocks start hidden. On PC they can be chosen and
            // shown. The template id is switched in the same branch so each client keeps its own
            // saved layout.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString("领料单号", "TBNo_")).display(display);
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getCodeName("生产部门", "DeptCode_", "showDepartmentDialog"));
            boolean showAllCus = ShowAllCus.isOn(this);// 是否显示全部客户
            if (showAllCus) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
                search.addBlock(style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())).display(display);
            }
            SsrBlock fdStatus = search.addBlock(StatusField.get("Status_"));
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.BA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            // The "2" status option, for documents awaiting sign-off, is only offered when
            // workflow is enabled for BA documents. getHeadOutElseThrow throws if that option
            // lookup fails.
            if (workFlowEnabled) {
                fdStatus.toMap("2", "签核状态");
            }
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("派工单号", "WKNo_"));
            search.addBlock(style.getString("仓别查询", "WHCode_").dialog(DialogConfig.showPartStockDialog())).display(display);
            // 加载扩展字段
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The document type is set after readAll, so a request parameter can never change
            // which document type is searched.
            search.dataRow().setValue("TB_", TBType.BA.name());
            // 开始数据查询
            ServiceSign svr = ManufactureServices.TAppTranBA_search.execute.callLocal(this, search.dataRow());
            // If the search fails, the page returns early with the message set. It then has no
            // result list, toolbar or export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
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
                // The checkbox value joins order number, status and department with backticks.
                // updataCWCode splits on the backtick and reads index 0, so the order number has
                // to stay first.
                itemBlock.slot0(chunkStyle.getCheckboxIt("items", () -> String.format("%s`%s`%s",
                        dataOut.getString("TBNo_"), dataOut.getInt("Status_"), dataOut.getString("DeptCode_"))));
                itemBlock.slot1(chunkStyleCommon.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBA.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(chunkStyle.getString2("领料日期", "TBDate_"));
                dateBlock.slot1(chunkStyle.getString2("部门名称", "DeptName"));
                dateBlock.slot2(chunkStyle.getNumber("印数", "PrintTimes_"));

                VuiBlock3201 storeBlock = new VuiBlock3201(chunk);
                storeBlock.slot0(chunkStyle.getString2("仓别", "WHCode_"));
                storeBlock.slot1(chunkStyleCommon.getUserField("建档人员", "AppUser_", "AppName"));
                storeBlock.slot2(chunkStyleCommon.getUserField("更新人员", "UpdateUser_", "UpdateName"));

                if ("224023".equals(getCorpNo())) {
                    VuiBlock1101 wkBlock = new VuiBlock1101(chunk);
                    wkBlock.slot0(chunkStyle.getRowString2("派工单号", "WKNo_"));
                }

                VuiBlock1101 manageBlock = new VuiBlock1101(chunk);
                manageBlock.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                remarkBlock.slot0(chunkStyle.getRowString2("备注", "Remark_"));

                if (StdCommon.CUSTOMER_HengWang(this)) {
                    VuiBlock1101 productBlock = new VuiBlock1101(chunk);
                    productBlock.slot0(chunkStyle.getRowString2("品名规格", "Products"));
                }

                VuiBlock1101 recordBlock = new VuiBlock1101(chunk);
                recordBlock.slot0(chunkStyleCommon.getCustomString("", "CheckRecord", () -> {
                    String checkRecord = dataOut.getString("CheckRecord");
                    // On phones the sign-off progress block renders empty when there is no record,
                    // matching the hidden extra line on PC.
                    return Utils.isEmpty(checkRecord) ? "" : "<label>签核进度：</label>" + checkRecord;
                }));
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);

                AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // This must use the same backtick format and field order as the phone checkbox,
                // because the same "items" parameter is parsed by updataCWCode and by the batch
                // scripts.
                fdSelect.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("Status_"), record.getString("DeptCode_")
                ));
                new ItField(grid);
                TBNoField col1 = new TBNoField(grid, "领料单号", "TBNo_", "Status_");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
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
                if ("224023".equals(getCorpNo()) || "224005".equals(getCorpNo())) {
                    new StringField(grid, "派工单号", "WKNo_", 5);
                }
                // Line 1 is always created and holds "CheckRecord" in cell 1, unless the HengWang
                // branch moves it to line 2. The colspan covers every master-line column except
                // the leading blank, so it depends on how many fields were added above, including
                // the optional dispatch-number column.
                AbstractGridLine line1 = grid.getLine(1);
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line1, "", "blank");
                if (StdCommon.CUSTOMER_HengWang(this)) {
                    new StringField(line1, "品名规格", "Products");
                    new StringField(line2, "", "blank");
                    new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
                    // In the HengWang branch, line 1 shows the product text and line 2 shows the
                    // sign-off progress. Both spans are widened to the full row.
                    line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                } else {
                    new StringField(line1, "签核进度", "CheckRecord", 2).setReadonly(true);
                }
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col11);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The columns col7, col8, col11 and col12 are the ones the user may show or hide
                // through the stored column setup. The last argument passes whether the result has
                // any rows.
                gcm.loadFromMongo("TFrmTranBA", items, grid.dataSet().size() > 0);

                // The extra grid lines are hidden for a record whose "CheckRecord" is an empty
                // string, so rows with no sign-off history take one line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("CheckRecord"))));
            }

            // 加入左侧菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("生产物料的领用登记，查询、打印");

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
            if (!getClient().isPhone()) {
                // 表格自定义
                UrlRecord url4 = section2.addUrl();
                url4.setName("表格自定义");
                url4.setSite("TFrmTranBA.setExecuteCustomGrid");
            }
            // 加载插件configMenu
            Plugins.attachMenu(this, section2, "execute");
            // 加载实施定制连接
            plugins.forEach(item -> item.execute_attachMenu(this, section2, isPhone()));

            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord exportUrl = exportSection.addUrl();
            exportUrl.setName("导出Excel");
            exportUrl.setSite("TFrmTranBA.batchExportExcel");
            exportUrl.putParam("service", ManufactureServices.TAppTranBA.searchExportData.id());
            // The export reuses the search's export key, so Excel gets the same conditions as the
            // list currently shown.
            exportUrl.putParam("exportKey", svr.getExportKey());

            // The message is shown once and then cleared, so a page refresh does not repeat the
            // result of the last warehouse update.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    public IPage updataCWCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            String[] items = getRequest().getParameterValues("items");
            String cwCode = getRequest().getParameter("opera");
            // The warehouse is checked before the selection, so when both are missing only the
            // warehouse prompt is shown. Every path ends with a redirect back to the list, where
            // the buffered message is displayed.
            if (Utils.isEmpty(cwCode)) {
                buff.setValue("msg", "请选择仓别");
                return new RedirectPage(this, "TFrmTranBA");
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾需要修改仓别的单据");
                return new RedirectPage(this, "TFrmTranBA");
            }
            // The head carries the single target warehouse, and each body row carries one selected
            // order number. Duplicate selections produce duplicate rows.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("newCWCode", cwCode);
            for (String item : items) {
                // Each checkbox value is "TBNo`Status`DeptCode", as built in execute() for both
                // phone and PC. Only the first part, the order number, is sent to the service
                // here. A value with no backtick still yields arr[0] as the whole string.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.updateCWCode
                    .callLocal(this, dataIn);
            if (svr.isFail()) {
                // On failure the service's own message is stored for the list page. Otherwise a
                // fixed success text is stored.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "仓别修改成功！");
            }
            return new RedirectPage(this, "TFrmTranBA");
        }
    }

}
