package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    public IPage analysisDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", "订单用料分析");
        header.setPageTitle("领料明细");
        // tbNo comes through this per-user buffer, so a later visit without the parameter can
        // still reuse the last order number.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.analysisDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr = ManufactureServices.TAppODToTB.searchAnalysisDetail.callLocal(this, DataRow.of("OrdNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            StringField col0 = null;
            // The combined name/spec link column is built only for this one corporation number.
            // The phone layout later adds it under the same condition, so both checks must stay in
            // step.
            if ("194005".equals(getCorpNo())) {
                col0 = new StringField(grid, "品名规格", "Code_", 10);
                col0.createText((record, html) -> html.print("<a href=\"PartInfo?code=%s\">%s</a>  %s",
                        record.getString("Code_"), record.getString("PDesc"), record.getString("PSpec")));
            }
            // The order-line column appears only when the option is on. It is not placed in the
            // phone layout.
            if (EnableMakelistbByIt.isOn(this)) {
                new StringField(grid, "订序", "OrdIt_", 3).setAlign("center");
            }
            StringField col11 = new StringField(grid, "料品编号", "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, "材料名称", "PartCode_");
            col1.setShortName("");

            DoubleField col10 = new DoubleField(grid, "账面库存", "Stock_", 4);
            DoubleField col2 = new DoubleField(grid, "需求数量", "NeedNum_", 4);
            DoubleField col3 = new DoubleField(grid, "已领数量", "TakeNum_", 4);
            // The drill-down URL carries the part, the order number read from the buffer, and the
            // row's order line. takeDetail reads them back as partCode, ordNo and ordIt.
            col3.createUrl((record, url) -> {
                url.setSite("TFrmProProcess.takeDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordNo", tbNo);
                url.putParam("ordIt", record.getString("OrdIt_"));
            });
            DoubleField col4 = new DoubleField(grid, "差异数量", "DiffNum_", 4);
            DoubleField col5 = new DoubleField(grid, "成本单价", "CostUP_", 4);
            DoubleField col6 = new DoubleField(grid, "金额", "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "领料金额", "BAAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "差异金额", "DiffAmount_", 4);
            {
                // 底部工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                {
                    UISheetHelp section = new UISheetHelp(toolbar);
                    section.addLine("订单领料明细，单号：%s", tbNo);
                }
                {
                    // These totals are summed row by row from the service output before rendering.
                    // They cover every returned row, not only the visible page. The cursor is
                    // reset with first() so the fetch loop starts at the first row.
                    double amount = 0, baAmount = 0, diffAmount = 0;
                    dataOut.first();
                    while (dataOut.fetch()) {
                        amount += dataOut.getDouble("CostAmount_");
                        baAmount += dataOut.getDouble("BAAmount_");
                        diffAmount += dataOut.getDouble("DiffAmount_");
                    }
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption("数据合计");
                    new StrongItem(section).setName("需求金额").setValue(amount);
                    new StrongItem(section).setName("领料金额").setValue(baAmount);
                    new StrongItem(section).setName("差异金额").setValue(diffAmount);
                }
                {
                    UISheetExportUrl section = new UISheetExportUrl(toolbar);
                    section.addUrl()
                            .setSite("TFrmProProcess.exportAnalysisDetail")
                            .setName("导出到Excel")
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());
                }
            }

            // Explicit lines are added only for phones. Other clients use the default grid layout
            // built from the fields as they were created.
            if (getClient().isPhone()) {
                grid.addLine()
                        .addItem(it, col11, col1);
                grid.addLine()
                        .addItem(col10, col2)
                        .setTable(true);
                grid.addLine()
                        .addItem(col3, col4)
                        .setTable(true);
                grid.addLine()
                        .addItem(col5, col6)
                        .setTable(true);
                grid.addLine()
                        .addItem(col7, col8)
                        .setTable(true);
                if ("194005".equals(getCorpNo())) {
                    grid.addLine().addItem(col0);
                }
            }
        }
        return jspPage;
    }

    // 导出
    public IPage exportAnalysisDetail() throws WorkingException {
        // The export replays the analysisDetail page, so the service id and export key in its link
        // must match that page's query.
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.analysisDetail", "TFrmProProcess.exportAnalysisDetail");
    }

    //领料明细
    public IPage takeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", "订单用料分析");
        header.addLeftMenu("TFrmProProcess.analysisDetail", "领料明细");
        header.setPageTitle("已领明细");

        // 底部工具栏
        {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("已领数量明细");
        }
        // All three parameters are forwarded to the service as they are, with no checks; a missing
        // one is passed on as null.
        String ordNo = getRequest().getParameter("ordNo");
        String ordIt = getRequest().getParameter("ordIt");
        String partCode = getRequest().getParameter("partCode");

        ServiceSign svr = ManufactureServices.TAppODToTB.takeDetail.callLocal(this, DataRow.of(
                "OrdNo_", ordNo,
                "PartCode_", partCode,
                "OrdIt_", ordIt));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        AbstractField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "领料单号", "TBNo_");
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, "领料数量", "Num_", 3);
        StringField col6 = new StringField(grid, "部门", "DeptName_", 3);

        if (getClient().isPhone()) {
            grid.addLine()
                    .addItem(it, col1);
            grid.addLine()
                    .addItem(col2, col3)
                    .setTable(true);
            grid.addLine()
                    .addItem(col4, col5)
                    .setTable(true);
            grid.addLine()
                    .addItem(col6)
                    .setTable(true);
        }
        return jspPage;
    }


    // 未完工订单分析表
    public IPage notFinishAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("在线产值分析");
        // 底部工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询未完成订单商品在线产值");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmProProcess.notFinishAnalysis")) {
            // 查询区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These are the defaults for a first visit: at most 500 rows, with documents dated
            // from the start of the month four months back up to today. For example, in June the
            // range starts on the first day of February.
            dataIn.setValue("MaxRecord_", 500)
                    .setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            search.action("TFrmProProcess.notFinishAnalysis")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // The optional blocks use "默认隐藏" on phones and "选择显示" on other clients. The matching
            // template id is switched as well, so the saved layouts for the two stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_notFinishAnalysis_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_notFinishAnalysis_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getDateRange("单据日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getDateRange("交期范围", "OutDate_From", "OutDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}).placeholder("请点击获取生产部门")).display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass").placeholder("请点击选择大类").dialog(new String[]{"showProductClassDialog"}).readonly(true)).display(display);
            search.addBlock(formStyle.getString("订单编号", "TBNo_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // 查询区结束
            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");
            // A query runs only when the form was submitted or a page number is present; a plain
            // first visit shows the search form without calling the service. Export and paging
            // links pass pageno so they reach this branch.
            if (!(submit == null || "".equals(submit)) || !(pageno == null || "".equals(pageno))) { //判断是否查询还是已转页
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // MKFinish_ is always forced to 0 after copying the search values, so a value of
                // the same name from the request cannot override it.
                headIn.setValue("MKFinish_", 0);
                // A value like "A->B->C" fills Class1_ to Class3_ in that order. Shorter paths
                // fill only the leading levels, and an empty value sets only Class1_ to an empty
                // string.
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocessOld.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_", "It_");

                StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 6);

                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                DoubleField col4 = new DoubleField(grid, "订单数", "Num_");
                DoubleField col5 = new DoubleField(grid, "入库数", "ADNum_");
                DoubleField col6 = new DoubleField(grid, "欠交数", "NotFNum");
                DoubleField col7 = new DoubleField(grid, "出厂价", "OutUP_");
                DoubleField col8 = new DoubleField(grid, "金额", "OutUPAmount");

                // Line 1 is the second grid line, used for the remark. Its first cell is the empty
                // "blank_" field, which keeps the remark starting under column two.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                StringField col10 = new StringField(line1, "备注", "Remark_", 2);
                col10.setReadonly(true);
                if (getClient().isPhone()) {
                    grid.addLine()
                            .addItem(it, col3);
                    grid.addLine()
                            .addItem(col1, col2).setTable(true);
                    grid.addLine()
                            .addItem(col4, col5).setTable(true);
                    grid.addLine()
                            .addItem(col6, col7).setTable(true);
                    grid.addLine()
                            .addItem(col6, col7).setTable(true);
                    grid.addLine()
                            .addItem(col8).setTable(true);
                } else {
                    // 备注行
                    grid.setBeforeOutput(item -> {
                        String remark = item.dataSet().getString("Remark_");
                        item.setVisible(!"".equals(remark));
                    });
                    // 备注栏：合并单元格
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                {
                    UISheetLine section = new UISheetLine(toolbar);
                    section.setCaption("数据合计");
                    SumRecord sum = new SumRecord(dataOut);
                    sum.addField("OutUPAmount", "NotFNum").run();
                    new StrongItem(section).setName("欠交数量").setValue(sum.getDouble("NotFNum"));
                    new StrongItem(section).setName("金额").setValue(sum.getDouble("OutUPAmount"));
                }
                {
                    UISheetExportUrl section = new UISheetExportUrl(toolbar);
                    section.addUrl()
                            .setSite("TFrmProProcess.exportNotFinish")
                            .setName("导出到Excel")
                            .putParam("service", svr.id())
                            .putParam("exportKey", svr.getExportKey());
                }

            }
            // A message left in this form's buffer by another action is shown once and then
            // cleared, so it does not show again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportNotFinish() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.notFinishAnalysis?pageno=1", "TFrmProProcess.notFinishAnalysis", "TFrmProProcess.exportNotFinish");
    }

    public IPage exportPiecework() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmProProcess?pageno=1", "TFrmProProcess", "TFrmProProcess.exportPiecework");
    }

    // 批量打印
    public IPage sendBatchPrint() {
        // Two buffers are opened: "FrmSendPrint" receives the print job, and the "TFrmProProcess"
        // buffer carries a message back to the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess");) {
            String[] tbNos = this.getRequest().getParameterValues("tbNos");
            // With nothing selected, a message is left in the list form's buffer and the user is
            // sent back to page 1. Otherwise the selected numbers are queued for FrmSendPrint,
            // with lastUrl pointing back to this form.
            if (tbNos == null) {
                buff2.setValue("msg", "请先勾选需要打印的记录！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            } else {
                buff.setValue("command", "printFile");
                buff.setValue("printClassName", "TFrmProProcess");
                buff.setValue("tbNos", tbNos);
                buff.setValue("tb", "");
                buff.setValue("lastUrl", "TFrmProProcess");
            }
        }
        return new RedirectPage(this, "FrmSendPrint");
    }
}
