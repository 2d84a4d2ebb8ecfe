package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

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
                String[] products = (String[]) this.getRequest().getAttribute("products");

                // 是否请求所有的BOM表
                String showAll = bomBuff.getString("showAll");

                // 定义新增商品的明细档
                String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
                String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

                for (String product : products) {
                    String ordIt = "";
                    String ordNo = "";
                    String procCode = "";
                    // Each product string is split on "=" as order number, order line and process
                    // code, in that order; missing trailing parts stay "". For example
                    // "OD001=3=P01" gives ordNo "OD001", ordIt "3", procCode "P01", while "OD001"
                    // alone gives empty line and process.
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
                    if (!"".equals(procCode)) {
                        headIn.setValue("ProcCode_", procCode);
                    }
                    headIn.setValue("DeptCode_", buff.getString("deptCode"));

                    // 当有请求所有的BOM表时
                    if (!"".equals(showAll)) {
                        headIn.setValue("ShowAll", showAll);
                    }
                    // A single failed lookup returns at once without calling modify, so rows
                    // already appended for earlier products in this loop are not saved and no
                    // success result is set.
                    ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet data = svr.dataOut();

                    dsOP.append();
                    // Values are copied from the service's current row by position: TBNo_ and It_
                    // of the source land in OrdNo_ and OrdIt_, the rest keep their names. Both
                    // arrays must stay the same length and order.
                    dsOP.copyRecord(data.current(), sourceFields, targetFields);
                    dsOP.setValue("CorpNo_", this.getCorpNo());
                    // TBNo_ and It_ are set after the copy so the row belongs to this report sheet
                    // and not to the source order; It_ takes the row's position in the data set.
                    dsOP.setValue("TBNo_", tbNo);
                    dsOP.setValue("TB_", TBType.OP.name());
                    dsOP.setValue("It_", dsOP.recNo());
                    dsOP.setValue("Final_", false);
                    // Transfer-in and scrap quantities start at zero; the user fills them in
                    // later.
                    dsOP.setValue("Num_", 0);//转入数量
                    dsOP.setValue("SrcapNum_", 0);//报废数量

                    // Null process code and unit price are replaced so later lookups and the
                    // amount below work on "" and 0 rather than null.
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
                        dsOP.setValue("OutNum_", data.getDouble("MakeNum_"));
                        dsOP.head().setValue("CheckToBA", true);
                    }

                    // 金额 = 单价 * 转出数量
                    dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
                    // A zero rate is forced to 1 so the piece count below never divides by zero.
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

                // Skipped duplicates are listed first, then a success note is appended; without
                // skips only the sheet number is shown.
                if (!"".equals(msg.toString())) {
                    sh.addMessage(msg + "添加成功!");
                } else {
                    sh.addMessage("已添加商品至单据 " + tbNo);
                }

                sh.setResult(true);
                // The row count reported includes rows already on the sheet, not only the ones
                // added now.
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
            // Default range runs from the first day of the current month to today, with at most
            // 500 records.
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

            // The service is called only on an explicit submit or a page change, so the first
            // visit shows just the search form.
            if (submit != null && !"".equals(submit) || pageno != null && !"".equals(pageno)) {
                // 获取查询单据汇总相关信息
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchOPProcess.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // 当勾选“只查未完成订单”时进行筛选，删除已完成或“差异数量”不大于0的数据
                if (headIn.hasValue("Diff")) {
                    while (dataOut.fetch()) {
                        // A row is kept only when it is unfinished and its difference quantity is
                        // above zero.
                        if (dataOut.getInt("MKFinish_") > 0 || dataOut.getDouble("DiffNum_") <= 0) {
                            dataOut.delete();
                        }
                    }
                }
                // The cursor is reset after the fetch loop so rendering and the totals below start
                // from the first row.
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
                        // Order numbers beginning with the OD prefix open the sales order page;
                        // any other prefix opens the manufacturing order page. This assumes every
                        // OrdNo_ has at least two characters.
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
                    // With the extra process fields on, defective count and rate are shown in an
                    // extra block; otherwise the third slot is dropped and the ratio spreads the
                    // remaining two.
                    if (CorpConfig.enableOPFields(this)) {
                        block41.slot2(chunkStyle.getNumber("不良数", "DefectiveNum_"));
                        var block51 = new VuiBlock1201(chunk);
                        // A missing defective rate is shown through the default of -2 passed to
                        // getDouble.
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

                    // The second grid line holds the remark, spanning every column of the master
                    // line except the blank first cell.
                    AbstractGridLine gridLine = grid.getLine(1);
                    new StringField(gridLine, "", "_blank");
                    new StringField(gridLine, "备注", "Remark_");
                    gridLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    // 在行输出之前判断是否输出，如果备注字段数据为空，则不输出该行，反之输出
                    grid.setBeforeOutput(line -> {
                        // The remark line is shown only when the remark is non-empty.
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });

                    // 锁定和隐藏某些字段 
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col16);

                    // 加载列配置
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The column layout saved under this page key is loaded; the last argument
                    // tells it whether any rows were returned.
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchOPProcess", items, grid.dataSet().size() > 0);
                }

                // 导出Excel
                UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName("导出Excel");
                url.setSite("TFrmBOMDayProduce.exportOPProcess");
                // Export reuses the service id and export key of this query so the export runs
                // against the same search.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                // 表格自定义
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url2 = section.addUrl();
                url2.setName("表格自定义").setSite("TFrmBOMDayProduce.setSearchCustomGrid");

                // 汇总数量
                UISheetLine section2 = new UISheetLine(toolbar);
                // Totals are summed over the rows left after the unfinished filter, so they match
                // what is displayed.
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
            // A pending message is shown once and then cleared from the buffer so it does not
            // reappear on refresh.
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
        // Export replays the search page from page one under the given export action.
        return new ExportExcelQueue(this).export(
                "TFrmBOMDayProduce.searchOPProcess?pageno=1",
                "TFrmBOMDayProduce.searchOPProcess",
                "TFrmBOMDayProduce.exportOPProcess");
    }

}
