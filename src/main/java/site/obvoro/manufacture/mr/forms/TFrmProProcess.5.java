package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@LastModified(main = "李明", name = "李明", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    // 报工明细
    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmProProcess.class.getSimpleName(), "生产进度表");
        header.setPageTitle("报工明细");

        // The buffer key adds ".detail", so this page keeps the procCode, tbNo and it values apart
        // from the main list's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmProProcess.class.getSimpleName() + "." + "detail")) {

            // 取出点击的制程
            String procCode = jspPage.getValue(buff, "procCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            // 表单工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 工具条标题
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品报工单明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);

            ServiceSign callLocal = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                // The URL lambda reads dataOut's current row, so it relies on the chunk moving the
                // data set's cursor to each record as it renders.
                block11.slot0(chunkStyle.getRowString2("单据编号", "TBNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    // The first two characters of the slip number select the slip type for the
                    // link. A number shorter than two characters makes substring throw.
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getHref();
                }));

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowString2("单序", "It_"));
                block1.slot1(chunkStyle.getRowString2("制程", "ProcName_"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber("投产数量", "Num_"));
                block2.slot1(chunkStyle.getRowNumber("转出数量", "OutNum_"));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber("报废数量", "SrcapNum_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("单据日期", "TBDate_"));
                block4.slot1(chunkStyle.getRowString2("部门名称", "DeptName"));

                // 224023 显示报工人员，其余显示作业员
                if ("224023".equalsIgnoreCase(this.getCorpNo())) {
                    if (CorpConfig.enableOPFields(this)) {
                        block6.slot1(chunkStyle.getRowString2("技术员", "TechnicianName_"));
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(chunkStyle.getRowString2("报工人员", "StaffCodesName_"));
                    } else {
                        block6.slot1(chunkStyle.getRowString2("报工人员", "StaffCodesName_"));
                    }
                } else {
                    if (CorpConfig.enableOPFields(this)) {
                        block6.slot1(chunkStyle.getRowString2("技术员", "TechnicianName_"));
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(chunkStyle.getRowString2("作业员", "WatchStaffName_"));
                    } else {
                        block6.slot1(chunkStyle.getRowString2("作业员", "WatchStaffName_"));
                    }
                }
            } else {
                DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(dataGrid);
                // 明细
                new TBLinkField(dataGrid, "单据编号", "TBNo_");
                StringField it = new StringField(dataGrid, "单序", "It_", 3);
                it.setAlign("center");
                new DescSpecField(dataGrid, "品名规格", "PartCode_");
                new StringField(dataGrid, "制程", "ProcName_", 4);
                if (CorpConfig.enableOPFields(this))
                    new StringField(dataGrid, "技术员", "TechnicianName_", 4);
                new StringField(dataGrid, "作业员", "WatchStaffName_", 4);

                // On the grid, this company shows the reporting staff column in addition to the
                // operator column, not instead of it as on the phone layout.
                if ("224023".equalsIgnoreCase(this.getCorpNo()))
                    new StringField(dataGrid, "报工人员", "StaffCodesName_", 4);

                new DoubleField(dataGrid, "投产数量", "Num_", 4);
                new DoubleField(dataGrid, "转出数量", "OutNum_", 4);
                new DoubleField(dataGrid, "报废数量", "SrcapNum_", 4);
                new DateField(dataGrid, "单据日期", "TBDate_");
                new StringField(dataGrid, "部门名称", "DeptName", 4);
                OperaField line01 = new OperaField(dataGrid);
                line01.setWidth(3);
                line01.setField("opera2");
                line01.setValue("备注");
                line01.setName("备注");
                line01.setShortName("");
                // The link toggles the remark row for the current record by its record number,
                // e.g. record 3 toggles 'tr3_1'. It must match the id given to the second line.
                line01.createUrl((record, url) -> url
                        .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // The placeholder cell fills the first column of the remark row. The span on
                // getCell(1) therefore targets the remark cell, not this one.
                new StringField(dataGrid.getLine(1), "", "_blank");
                new StringField(dataGrid.getLine(1), "备注", "Remark_", 2).setReadonly(true);

                // The remark row's second cell spans as many columns as the master line has fields
                // at this point. Fields added to the master line after this call are not counted.
                dataGrid.getLine(1).getCell(1).setColSpan(dataGrid.getMasterLine().getFields().size());
                // The remark row is shown only when Remark_ is a non-empty string.
                dataGrid.setBeforeOutput(e -> {
                    e.setVisible(!"".equals(e.dataSet().getString("Remark_")));
                });
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The totals are computed from the same dataOut on both layouts, so the sums cover
            // every returned row, not only the visible ones.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();

            new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
        }
        return jspPage;
    }

    // 打开明细
    public IPage showDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        String manageNo = getRequest().getParameter("manageNo");

        String TBDate_From = "", TBDate_To = "";
        // The date range is read from the main page's buffer key, without a suffix, so detail
        // lookups reuse the dates last entered on the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmProProcess.class.getSimpleName())) {
            TBDate_From = jspPage.getValue(buff, "TBDate_From");
            TBDate_To = jspPage.getValue(buff, "TBDate_To");
        }

        ServiceSign callLocal = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this,
                DataRow.of("ManageNo_", manageNo, "TBDate_From", TBDate_From, "TBDate_To", TBDate_To));
        if (callLocal.isFail()) {
            jspPage.setMessage(callLocal.message());
            return jspPage;
        }

        DataSet dataOut = callLocal.dataOut();
        DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(dataGrid);
        new DescSpecField(dataGrid, "品名规格", "PartCode_");
        new DoubleField(dataGrid, "订单数", "Num_", 4);

        String str = dataOut.head().getString("set");
        // The "set" head value is read as a bracketed, comma-separated list; brackets are stripped
        // and the rest split on commas, so "[A01`Cut, A02`Sew]" gives "A01`Cut" and " A02`Sew". A
        // null "set" fails here before any column is added.
        str = str.replace("[", "").replace("]", "");
        String[] set = str.split(",");

        // 每项形如 制程代码`制程名称
        for (String item : set) {
            if (Utils.isEmpty(item)) {
                continue;
            }

            // Each item is trimmed and split on a backquote into code and name. An item with no
            // backquote gives a one-element array, and reading arr[1] then throws.
            String[] arr = item.trim().split("`");
            String procCode = arr[0];
            String procName = arr[1];
            // Each named process adds one numeric column whose field is the process code, so the
            // grid shape follows the service's process list. Items with an empty name get no
            // column.
            if (!Utils.isEmpty(procName)) {
                new DoubleField(dataGrid, procName, procCode, 4);
            }
        }

        new DoubleField(dataGrid, "入库数", "ADNum_", 4);
        return jspPage;
    }

    public IPage makeListAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmProProcess.class.getSimpleName(), "生产进度表");
        header.setPageTitle("订单用料分析");

        // 表单工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 工具条标题
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询订单用料分析及领料明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmProProcess.class.getSimpleName() + "." + "makeListAnalysis")) {

            // Called on page load before the form is built. Its effect lies in page script.
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow form = new DataRow();
            search.action("TFrmProProcess.makeListAnalysis").buffer(buff).dataRow(form).strict(false);
            // The "over-taken" filter starts hidden on phones and is selectable on PC. The PC
            // search also uses its own template id.
            int displayReset = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_makeListAnalysis_search");
            if (!isPhone()) {
                displayReset = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_makeListAnalysis_search_pc");

            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            // MaxRecord_ starts at 500 and the dates at the start of the current month and today.
            // These form values are set before loadConfig and readAll, which run later.
            form.setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString("订单单号", "TBNo_"));
            search.addBlock(formStyle.getDateRange("单据日期", "DateFrom_", "DateTo_").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(0);

            form.setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            form.setValue("DateTo_", new FastDate());

            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            // The empty key means all records, "1" means already over-taken and "2" means not
            // over-taken.
            search.addBlock(formStyle.getString("超领否", "OverTake").toMap("", "所有").toMap("1", "已超领")
                    .toMap("2", "未超领")).display(displayReset);

            search.loadConfig(this);
            // Request values are read into the form only when "submit" is present. The service is
            // called with the resulting row even on the first load.
            search.readAll(getRequest(), "submit");
            ServiceSign callLocal = ManufactureServices.TAppODToTB.searchMakeListAnalysis.callLocal(this, search.dataRow());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getCustomString("订单单号", "OrdNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));
                // The detail link passes the current row's order number as tbNo to analysisDetail,
                // matching the PC grid's link parameter.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmProProcess.analysisDetail");
                    url.putParam("tbNo", dataOut.getString("OrdNo_"));
                    return url.getUrl();
                }).text("明细"));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                block11.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                block11.slot2(chunkStyle.getNumber("标准材料成本", "CostAmount1"));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("实际领料成本", "CostAmount2"));
                block21.slot1(chunkStyle.getString2("完成否", "FinishName"));
                block21.slot2(chunkStyle.getString2("超领否", "TakeName"));

                // 214021 额外显示客户、型号及配置
                if ("214021".equalsIgnoreCase(this.getCorpNo())) {
                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getString2("客户名称", "CusName_"));
                    block31.slot1(chunkStyle.getString2("产品型号", "PartModel_"));
                    block31.slot2(chunkStyle.getString2("面料", "ConfigML_"));
                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle.getRowString2("规格", "ConfigGG_"));
                }

            } else {
                DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(dataGrid);
                // 明细
                new TBLinkField(dataGrid, "订单单号", "OrdNo_");
                new StringField(dataGrid, "管理编号", "ManageNo_", 6);

                new DateField(dataGrid, "订单日期", "TBDate_");
                // 214021 额外显示客户、型号及配置
                if ("214021".equalsIgnoreCase(this.getCorpNo())) {
                    new StringField(dataGrid, "客户名称", "CusName_", 6);
                    new StringField(dataGrid, "产品型号", "PartModel_", 6);
                    new StringField(dataGrid, "面料", "ConfigML_", 6);
                    new StringField(dataGrid, "规格", "ConfigGG_", 6);
                }

                new DoubleField(dataGrid, "标准材料成本", "CostAmount1", 6);
                new DoubleField(dataGrid, "实际领料成本", "CostAmount2", 6);
                new StringField(dataGrid, "完成否", "FinishName", 4);
                new StringField(dataGrid, "超领否", "TakeName", 4);
                OperaField opera = new OperaField(dataGrid, "内容", 3);
                opera.setValue("明细");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmProProcess.analysisDetail");

                    url.putParam("tbNo", record.getString("OrdNo_"));
                });

            }
        }
        return jspPage;
    }

}
