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

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {
    /**
     * Plugins implement this interface to add buttons to the page footer.
     */
    public interface TFrmBOMDayProduce_executeImpl extends PluginsImpl {
        void execute_attachFooter(UIFooter footer, boolean isPhone);
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产报工单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce");

        jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
        UISheetUrl section = new UISheetUrl(toolbar);
        // The progress query link is hidden for this one user code.
        if (!"18402016".equals(getUserCode())) {
            section.addUrl().setName("报工进度查询")
                    .setSite(TFrmBOMDayProduce.class.getSimpleName() + ".searchOPProcess");
        }
        // 针对 不同客户 显示定制化按钮
        Plugins.attachMenu(this, section, "execute");

        // Grid customisation is offered only on PC, since phones show cards rather than the grid.
        if (!getClient().isPhone()) {
            UrlRecord url = section.addUrl();
            url.setName("表格自定义")
                    .setSite(TFrmBOMDayProduce.class.getSimpleName() + ".setExecuteCustomGrid");
        }

        UIFooter footer = jspPage.getFooter();
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        // Buttons for adding and scanning documents appear only for users with append rights on
        // make.process.record.
        if (ps.isAppend()) {
            footer.addButton("增加单据", TFrmBOMDayProduce.class.getSimpleName() + ".appendStep1");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // The scan button passes the default process, the line department and the take
            // department, each as a code plus a name, to the page script.
            if (this.getClient().isPhone() && EnableScanWPQRCode.isOn(this)) {
                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                BatchCache<DeptEntity> dl;
                String procCode = BAOPDefaultProcCode.value(this);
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

            if (this.getClient().isPhone() && EnableProductSubmitCheck.isOn(this)) {
                footer.addButton("质检扫描", "javascript:scanQrcodeToCheck()");
            }
            // Plugins for this form can add their own footer buttons, but only when the user has
            // append rights.
            PluginsFactory.getPluginsList(this, TFrmBOMDayProduce_executeImpl.class)
                    .forEach(item -> item.execute_attachFooter(footer, this.isPhone()));

            // This check button is added only on phones for this one corp number.
            if (this.getClient().isPhone() && "224023".equals(this.getCorpNo())) {
                footer.addButton("入库核对", "javascript:checkScan()");
            }

        }

        // On PC for the same corp, a barcode scanner is attached to the footer instead.
        if ("224023".equals(this.getCorpNo()) && !this.getClient().isPhone()) {
            BarcodeScan bs = new BarcodeScan();
            bs.setOwner(footer);
        }

        // The buffer is closed when the block ends. The one-time message is read and cleared
        // inside it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmBOMDayProduce.class.getSimpleName())) {

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // Defaults for the first visit are today as both ends of the date range, status -2 and
            // at most 500 records.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());

            int display;
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action(TFrmBOMDayProduce.class.getSimpleName());

            // On phones the optional blocks start hidden. On PC the user can choose to show them.
            display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getString("报工单号", "TBNo_"));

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

            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(
                        style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()));
                // When ShowAllCus is on, the creator filter defaults to the current user, with the
                // name filled in for display.
                search.dataRow().setValue("AppUser_", getUserCode());
                search.dataRow().setValue("AppUser__name", UserList.getName(getUserCode()));

                search.addBlock(
                        style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            SsrBlock statusField = search.addBlock(StatusField.get("Status_"));
            // getHeadOutElseThrow throws if the workflow option lookup fails, so the page does not
            // render without it.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OP.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            // The "2" status entry is labelled as sign-off status only when workflow is enabled
            // for OP documents.
            if (workFlowEnabled)
                statusField.toMap("2", "签核状态");
            search.loadConfig(this);
            // Request parameters are read after the defaults and the saved config, so submitted
            // values take precedence over both.
            search.readAll(getRequest(), "submit");

            // The form row is copied so that the value set below goes only to the service, not to
            // the form.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // For this one user code the search is also limited to a fixed TakeDept value.
            if ("18402016".equals(getUserCode())) {
                headIn.setValue("TakeDept", "100500011004");
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.Search.callLocal(this, headIn);
            // On failure the page returns with only the service message. No result list and no
            // export links are added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                // The URL lambda reads TBNo_ from dataOut's current record, so it has to run while
                // each row is being rendered.
                block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBOMDayProduce.modify");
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
                List<String> workTypeList = new ArrayList<>();
                workTypeList.add("初始登记");
                workTypeList.add("制程移转");
                workTypeList.add("最终制程");
                // WorkType_ is a number shown as an index into this list. The label order must
                // match the RadioField on the PC grid.
                block0.slot1(chunkStyle.getNumber("类别", "WorkType_").toList(workTypeList));
                block0.slot2(chunkStyle.getString2("仓别", "WHCode_"));

                VuiBlock2201 block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getUserField("建档人员", "AppUser_", "AppName"));
                block4.slot1(chunkStyle2.getUserField("更新人员", "UpdateUser_", "UpdateName"));
                block4.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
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
                // This order must match workTypeList in the phone branch, so the same WorkType_
                // value shows the same label on both.
                col8.add("初始登记", "制程移转", "最终制程");
                new StringField(grid, "仓别", "WHCode_", 4);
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
                    // getLine(2) is the same line as line2, so the product fields go on the
                    // sign-off line rather than onto a line of their own.
                    AbstractGridLine line = grid.getLine(2);
                    new StringField(line, "", "blank");
                    new StringField(line, "成品", "Products");
                    // The product cell spans every master column except the first.
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                List<AbstractField> items = new ArrayList<>();
                items.add(col10);
                items.add(col13);
                items.add(col14);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument tells the manager whether the search returned any rows.
                gcm.loadFromMongo("TFrmBOMDayProduce", items, grid.dataSet().size() > 0);

                // Lines whose field list contains Remark_ are shown only when a remark exists.
                // Every other extra line, including line 2 with any product fields added to it, is
                // shown only when CheckRecord is non-empty.
                grid.setBeforeOutput(line3 -> {
                    if (line3.getFields().toString().contains("Remark_")) {
                        line3.setVisible(!"".equals(line3.dataSet().getString("Remark_")));
                    } else {
                        line3.setVisible(!"".equals(line3.dataSet().getString("CheckRecord")));
                    }
                });

                // 隐藏的列不计入备注行的跨列数
                int i = 2;
                // Only columns that the user's saved grid layout marks as not visible raise the
                // count, so this must run after loadFromMongo has applied that layout.
                for (ColumnDefine col : gcm.getDefines()) {
                    if (!col.isVisible()) {
                        i += 1;
                    }
                }

                // Worked example: with 15 fields on the master line and 3 hidden columns, the loop
                // above leaves i at 5, so the remark cell spans 15 - 5 = 10 columns. The starting
                // value of 2 is always subtracted, even when no column is hidden.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - i);
                // The sign-off line's second cell spans the full field count, with nothing
                // subtracted for hidden columns. This also replaces the span set earlier in the
                // HengWang branch, because both calls act on cell 1 of line 2.
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            //excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出所有的报工单明细").setSite(TFrmBOMDayProduce.class.getSimpleName() + ".exportDetail");
            // Each export link carries the search service id and its export key, so the export
            // repeats the same query that produced this list.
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
            // The message is shown once, then cleared so it does not appear again on the next
            // load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Only this export sets a download service. The other two exports call export without one.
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

}
