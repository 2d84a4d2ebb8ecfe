package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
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

    /**
     * 返工明细页面
     *
     * @return IPage
     */
    public IPage detailRework() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("返工明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.detailRework")) {
            // The order number and order sequence are read through a buffer keyed by user and by
            // this method. They feed both the help text and the service call.
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助区域
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品返工明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);
            // 调用服务
            ServiceSign svr = ManufactureServices.TAppODToTB.getReworkDetail.callLocal(this, DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            // When the service fails, the page returns with only the message and builds no grid or
            // totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 数据区域
            DataSet dataOut = svr.dataOut();
            // grid主体
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // grid明细
            StringField col1 = new StringField(grid, "报工单号", "TBNo_", 5);
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOMDayProduce.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            // An empty short name is set on the description and spec column.
            col3.setShortName("");
            StringField col4 = new StringField(grid, "制程", "ProcName_", 4);
            DoubleField col5 = new DoubleField(grid, "投产数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            DoubleField col8 = new DoubleField(grid, "进货价", "InUP_", 4);
            DoubleField col7 = new DoubleField(grid, "返工数量", "ReworkNum_", 4);
            DoubleField col9 = new DoubleField(grid, "返工金额", "ReworkAmount", 4);
            // The blank field fills the first cell of the second line. That cell is the one given
            // the full column span below.
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // The remark cell spans as many columns as the master line has fields at this point.
            // Fields added to the master line after this call fall outside the span.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // 手机版表格
            if (this.getClient().isPhone()) {
                // The phone layout stacks the fields two per line instead of one wide row. The
                // first line pairs the row number with the description and spec.
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                // PC终端，如果备注没有内容，不显示
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // 合计区域
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The totals are summed over every row returned by the service, regardless of which
            // rows the PC view hides.
            SumRecord sum = new SumRecord(dataOut);
            // 计算统计字段
            sum.addField("Num_", "OutNum_", "ReworkNum_", "ReworkAmount").run();
            // 合计
            new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("返工数量").setValue(sum.getDouble("ReworkNum_"));
            new StrongItem(section2).setName("返工金额").setValue(sum.getDouble("ReworkAmount"));
        }
        return jspPage;
    }

    /**
     * 报废汇总明细页面
     *
     * @return IPage
     */
    public IPage detailSrcapAll() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("报废汇总明细");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品报废汇总明细");
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmProProcess.class.getSimpleName() + ".detailSrcapAll")) {
            // The search conditions come from a second buffer keyed only by the class name, which
            // is the one the main progress page uses. They are parsed as JSON and then ProcCode_
            // from this page overrides them.
            try(MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmProProcess.class.getSimpleName())) {
                String procCode = jspPage.getValue(buff, "procCode");
                String str = buffSearch.getString("searchField");
                DataRow headIn = new DataRow().setJson(str);
                headIn.setValue("ProcCode_", procCode);

                ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetailAll.callLocal(this, headIn);
                // When the service fails, the page returns early with only the message. No grid,
                // totals or export link is added.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // 数据区域
                DataSet dataOut = svr.dataOut();
                // grid主体
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                // grid明细
                StringField col1 = new StringField(grid, "报工单号", "TBNo_", 5);
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                StringField col2 = new StringField(grid, "单序", "It_", 3);
                col2.setAlign("center");

                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "制程", "ProcName_", 4);
                DoubleField col5 = new DoubleField(grid, "投产数量", "Num_", 4);
                String field3 = "";
                // The OutNum_ column caption depends on whether a process code was given. An empty
                // code means "转出数量" and any other code means "组装报废". The same caption is reused
                // for the OutNum_ total, so both must stay in step.
                if ("".equals(procCode)) {
                    field3 = "转出数量";
                } else {
                    field3 = "组装报废";
                }
                DoubleField col6 = new DoubleField(grid, field3, "OutNum_", 4);
                DoubleField col8 = new DoubleField(grid, "进货价", "InUP_", 4);
                DoubleField col7 = new DoubleField(grid, "报废数量", "SrcapNum_", 4);
                DoubleField col9 = new DoubleField(grid, "报废金额", "SrcapAmount", 4);
                DoubleField col10 = null;
                // The scrap rate column is only built when the customer check is false. Otherwise
                // col10 stays null.
                if (!StdCommon.CUSTOMER_HengWang(this)) {
                    col10 = new DoubleField(grid, "报废率", "SrcapRate_", 4);
                    col10.createText((record, html) -> {
                        // The rate is printed as stored with a "%" appended, so a stored 2.5 shows
                        // as "2.5%". No scaling by 100 happens here.
                        html.println(record.getDouble("SrcapRate_") + "%");
                    });
                }
                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // 手机版表格
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                } else {
                    // PC终端，如果备注没有内容，不显示
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }
                // 合计区域
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                // 计算统计字段
                sum.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount").run();
                // 合计
                new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName(field3).setValue(sum.getDouble("OutNum_"));
                new StrongItem(section2).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
                new StrongItem(section2).setName("报废金额").setValue(sum.getDouble("SrcapAmount"));
                // 操作区域
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link carries the service id and export key of this call. exportSrcap
                // can then rebuild the same data through detailSrcapAll instead of taking the
                // search conditions again.
                section3.addUrl().setSite(TFrmProProcess.class.getSimpleName() + ".exportSrcap").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // 显示提示信息
                String msg = jspPage.getValue(buff, "msg");
                // A message left in the buffer is shown once and then cleared, so a reload does
                // not repeat it.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * 导出报废汇总明细
     *
     * @return IPage
     */
    public IPage exportSrcap() throws WorkingException {
        // The default template id is "TFrmProProcess.exportSrcap", derived from the class name.
        // Renaming the class changes the template that is looked up.
        String templateId = TFrmProProcess.class.getSimpleName() + ".exportSrcap";
        // 特定客户使用专用导出模板
        if(StdCommon.CUSTOMER_HengWang(this)) {
            // When the customer check is true, a separate template id replaces the default.
            templateId = TFrmProProcess.class.getSimpleName() + ".exportSrcap_184013";
        }
        // The export source is named as the detailSrcapAll page, which supplies the grid data for
        // the workbook.
        return new ExportExcelQueue(this)
                .export(TFrmProProcess.class.getSimpleName() + ".detailSrcapAll", templateId);
    }
}
