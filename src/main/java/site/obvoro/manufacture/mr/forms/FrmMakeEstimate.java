/*
 * Serves a production material-shortage report as a web form with three entry points. execute
 * renders a filter form and a list of production order lines from the SvrMakeEstimate search
 * service. save takes edited remarks as JSON and passes them to the updateRemark service. detail
 * lists the materials of one order line through the detail service. Phone clients get card-style
 * chunk layouts and other clients get a grid. execute and detail each open a per-user MemoryBuffer
 * under their own key, and the rows in execute link to detail with tbNo and it parameters.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 *         生产预估欠料
 */
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产预估欠料", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@LastModified(name = "王小明", date = "2023-11-28")
public class FrmMakeEstimate extends CustomForm {

    /**
     * Builds the header, toolbar help and a footer save button, then the search form, then calls
     * the search service and renders its rows as phone chunks or a grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产预估欠料");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询生产商品材料欠料情况");

        UIFooter footer = jspPage.getFooter();
        // The button goes through updateData in the included script to FrmMakeEstimate.save, which
        // reads its rows from the "data" request parameter as JSON.
        footer.addButton("保存", "javascript:updateData('FrmMakeEstimate.save')");

        // The try-with-resources closes the buffer on every exit, including the early return when
        // the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeEstimate")) {
            jspPage.addScriptFile("js/make/report/FrmMakeEstimate.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // Initial filter values: DateFrom is the first day of the current month, DateTo is
            // today, MKFinish_ "0" (labelled 未完成 by the map below) and MaxRecord_ 500.
            var dataRow = new DataRow();
            dataRow.setValue("DateFrom", new Datetime().toMonthBof().getDate());
            dataRow.setValue("DateTo", new FastDate());
            dataRow.setValue("MKFinish_", "0");
            dataRow.setValue("MaxRecord_", 500);

            // 构建查询条件
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmMakeEstimate");
            var style = search.<SsrFormStyleDefault>defaultStyle();
            int display;
            // Phones use the 默认隐藏 display and a template id without suffix; other clients use 选择显示
            // and the "_pc" template id. The date range block always uses display 0.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            // The pattern accepts only dates written as four digits, two digits and two digits
            // separated by dashes, for example 2024-01-05.
            search.addBlock(style.getDateRange("日期范围", "DateFrom", "DateTo").required(true).patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);
            search.addBlock(
                    style.getString("商品类别", "partClass").dialog("showProductClassDialog").readonly(true))
                    .display(display);
            search.addBlock(style.getString("搜索客户", "CusCode_").dialog(DialogConfig.showCusDialog()))
                    .display(display);
            search.addBlock(style.getString("订单编号", "TBNo_")).display(display);
            search.addBlock(
                    style.getString("结案状态", "MKFinish_").toMap("", "全部结案状态").toMap("0", "未完成")
                            .toMap("1", "已完成").toMap("2", "已结案"))
                    .display(display);
            // Unlike its neighbours, the management-number block gets no display setting.
            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("领料状态", "ToBA_").toMap("", "所有领料状态").toMap("0", "未领料").toMap("1", "已领料"))
                    .display(display);
            // 加载自定义查询条件
            search.loadConfig(this);

            // Request values submitted under "submit" are read into the form's dataRow before the
            // service input is built from it.
            search.readAll(getRequest(), "submit");

            // 对接服务
            var headIn = new DataRow();
            // The service input is a copy, so the Class fields added below do not end up in the
            // search form's row.
            headIn.copyValues(search.dataRow());
            // partClass holds a category path joined by "->". "A->B->C" sets Class1_=A, Class2_=B
            // and Class3_=C, while "A->B" sets only the first two. An empty value splits into one
            // empty element, so Class1_ becomes "".
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // On failure only the service message is shown and no list is rendered.
            var svr = ManufactureServices.SvrMakeEstimate.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 100%+左2（序号）+右1
                var block2 = new VuiBlock310101(chunk);
                block2.slot0(chunkStyle.getIt());
                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The link is built per record from the current row of dataOut, so each card opens
                // detail for its own TBNo_ and It_.
                block2.slot2(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmMakeEstimate.detail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    return url.getUrl();
                }));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("订单单号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                block3.slot1(chunkStyle.getString2("订序", "It_"));
                block3.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getString2("客户简称", "CusName_").url("_blank", () -> {
                    var url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));
                block4.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                block4.slot2(chunkStyle.getString2("单位", "Unit_"));

                var block5 = new VuiBlock3201(chunk);
                block5.slot0(chunkStyle.getNumber("排产数量", "MakeNum_"));
                block5.slot1(chunkStyle.getNumber("派工数量", "WorkNum_"));
                block5.slot2(
                        chunkStyle2.getCustomString("领料状态", "ToBA_", () -> dataOut.getInt("ToBA_") == 1 ? "已领料" : "未领料"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, "订单单号", "TBNo_");
                new StringField(grid, "订序", "It_", 3);
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new CusField(grid, "客户简称", "CusCode_", "CusName_");
                new DateField(grid, "订单日期", "TBDate_");
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_", 3);
                new DoubleField(grid, "排产数量", "MakeNum_");
                new DoubleField(grid, "派工数量", "WorkNum_");

                var toBaCol = new StringField(grid, "领料状态", "ToBA_", 4);
                toBaCol.createText((record, html) -> html.print(record.getInt("ToBA_") == 1 ? "已领料" : "未领料"));

                var subLine = grid.getLine(1);
                new StringField(subLine, "", "blank_");
                var colMark = new StringField(subLine, "备注", "Remark_", 2);
                colMark.setReadonly(false);

                var opera = new OperaField(grid);
                opera.setShortName("");
                // Opens the detail page for this record's order number and sequence.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmMakeEstimate.detail");
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.putParam("it", ds.getString("It_"));
                });
                var opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                // Toggles the remark row of this record by element id. For record number 3 the
                // link is javascript:displaySwitchID('tr3_1').
                opera2.createUrl((record, url) -> {
                    url.setSite(
                            String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // Runs for each output line. A line whose record has an empty Remark_ is hidden,
                // so remark rows appear only where a remark exists or after the toggle link shows
                // them.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
                // Spans the remark cell over every master column except the first, which lines up
                // under the blank cell. With 13 master fields the remark spans 12.
                subLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // A message left in the buffer under "msg" is shown once. It is then cleared so it
            // does not show again on the next load.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Answers with a ResultMessage printed straight to the response, and returns null so no page
     * is rendered. The result is set to true only when updateRemark succeeds.
     */
    public IPage save() throws IOException {
        // 构建返回对象
        var result = new ResultMessage();
        // 从外部取得传入的文本
        var val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        // A payload that parses to no rows is refused before any service call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return null;
        }

        var dataIn = new DataSet();
        // Only TBNo_, It_ and Remark_ are copied from each posted row. Any other fields in the
        // JSON are ignored.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }

        var svr = ManufactureServices.SvrMakeEstimate.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    /**
     * Lists the material needs of one order line. tbNo and it come through this method's own
     * buffer. pid, PartCode and Num come from the request and are filled only when a grid row
     * expands a sub-material through showBillDetailed.
     */
    public IPage detail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMakeEstimate", "生产预估欠料");
        header.setPageTitle("材料明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmMakeEstimate.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = jspPage.getValue(buff, "it");
            String pid = getRequest().getParameter("pid");
            String partCode = getRequest().getParameter("PartCode");
            String num = getRequest().getParameter("Num");
            jspPage.addScriptFile("js/make/report/FrmMakeEstimate.js");
            UIToolbar toolBar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("订单编号：%s", tbNo);
            section.addLine("订序：%s", it);

            // isPhone is passed along so the service knows which layout the rows are for.
            var svr = ManufactureServices.SvrMakeEstimate.detail.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it, "PartCode_", partCode, "Num_", num, "isPhone",
                            getClient().isPhone()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var headOut = svr.dataOut().head();
            section.addLine("品名规格：%s", headOut.getString("DescSpec"));
            // These help lines state the formulas behind TNum and OweNum_. The values themselves
            // come from the service.
            section.addLine("未领总需求=已派工总需求-已领总数量");
            section.addLine("欠料数量=未领总需求+本单需求-已派需求-账面库存，计算结果小于零将显示为零");

            DataSet dataOut = svr.dataOut();
            // 是否启用可用库存
            final AvailableStockOption availableStock = Application.getBean(AvailableStockOption.class);
            // The available-stock slot and column are added only when the option value is exactly
            // "1".
            boolean available = "1".equals(availableStock.getValue(this));

            // 手机模板渲染
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.<SsrBlockStyleDefault>defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                // 100%+左2（序号）+右1
                var block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                var block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("编号", "It_"));
                block1.slot1(chunkStyle.getNumber("账面库存", "Stock_"));
                block1.slot2(chunkStyle.getNumber("本单需求", "NeedNum_"));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("派工需求", "WPNeedNum_"));
                block2.slot1(chunkStyle.getNumber("已领数量", "TakeNum_"));
                block2.slot2(chunkStyle.getNumber("差异数量", "DiffNum_"));

                var block3 = new VuiBlock2201(chunk);
                block3.slot0(chunkStyle.getNumber("欠料数量", "OweNum_"));
                // The 1:2 ratio is set only when the second slot is filled. With one slot the
                // block keeps its default layout.
                if (available) {
                    block3.slot1(chunkStyle.getNumber("可用库存", "AvaiStock_"));
                    block3.ratio(1, 2);
                }

                var block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getString2("材料料号", "PartCode_"));
                block4.slot1(chunkStyle.getNumber("未领总需求", "TNum"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var operaCol = new OperaField(grid);
                operaCol.setWidth(2);
                operaCol.setField("opera2");
                operaCol.setName("");

                // Runs per record. Rows with a non-empty IsPartCode_ get a "+" link that loads the
                // detail of that part inline. Other rows get an empty cell.
                operaCol.createUrl((record, url) -> {

                    if (record.getString("IsPartCode_") != null && !"".equals(record.getString("IsPartCode_"))) {
                        operaCol.setValue("+");
                        // Num joins the two needs with a comma, for example NeedNum_ 2 and
                        // WPNeedNum_ 1.5 give "2.0,1.5", because the doubles are concatenated as
                        // text.
                        String url1 = String.format("FrmMakeEstimate.detail?PartCode=%s&Num=%s",
                                record.getString("IsPartCode_"),
                                record.getDouble("NeedNum_") + "," + record.getDouble("WPNeedNum_"));
                        // Builds a nesting path for the expanded row. With no pid, record 3 gives
                        // "3". Inside a detail opened with pid "3", record 2 gives "3-2", and
                        // deeper levels keep appending.
                        String dIt = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                        // Both arguments are passed through jsText, so they cannot close the
                        // single-quoted string literals in the script URL.
                        url
                                .setSite(String.format("javascript:showBillDetailed('%s','%s')", jsText(dIt),
                                        jsText(url1)))
                                .setCssStyle("font-size: 1.6rem");
                    } else {
                        operaCol.setValue("");
                    }
                });
                new StringField(grid, "编号", "It_", 3);
                new StringField(grid, "材料料号", "PartCode_", 5);
                new DescSpecField(grid, "材料名称", "PartCode_");
                new DoubleField(grid, "账面库存", "Stock_");
                new DoubleField(grid, "未领总需求", "TNum");
                new DoubleField(grid, "本单需求", "NeedNum_");
                new DoubleField(grid, "派工需求", "WPNeedNum_");
                new DoubleField(grid, "已领数量", "TakeNum_");
                new DoubleField(grid, "差异数量", "DiffNum_");
                new DoubleField(grid, "欠料数量", "OweNum_");
                if (available) {
                    new DoubleField(grid, "可用库存", "AvaiStock_");
                }
            }
        }
        return jspPage;
    }

    /**
     * Dispatch of funcId is left to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String jsText(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

}
