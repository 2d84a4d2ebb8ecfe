/*
 * Builds the production goods statistics page: a search form, a summary list grouped by department
 * or by day, drill-down detail pages and Excel export endpoints. execute reads the chosen tab and
 * filters, calls SvrProduceCount.search, and renders either mobile chunk blocks or a desktop grid,
 * followed by totals and an export link. Each row's quantity links to detail (department plus
 * part) or dailyDetail (date plus part), which call their own services and list line-level records
 * with totals and export links. All three pages open a MemoryBuffer keyed by the user code and
 * "FrmProduceCount". detail takes its date range from that buffer, and a "msg" value in it is
 * shown once and then cleared.
 */
package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The Spring prototype scope gives every lookup of this form a fresh instance, so per-request page
 * state is never shared between callers.
 */
@Webform(module = "TMake", name = "生产商品统计", group = MenuGroupEnum.管理报表)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name= "王明", date = "2024-04-25")
public class FrmProduceCount extends CustomForm {

    /**
     * The ordinal is what the search tab stores as text: "0" selects 部门 (group by department) and
     * "1" selects 每日 (group by document date).
     */
    public enum ProduceCountTypeEnum {
        部门, 每日;
    }

    /**
     * Builds the summary page in a fixed order: search form, service call, list, toolbar totals,
     * then export link. A failed service call returns after the search form, with only the
     * message.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 对一级页面进行初始化的创建
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产商品统计");
        // 传递用户信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProduceCount")) {

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });
            // The tab value is read through the shared buffer. When it is empty the department
            // ordinal is used, so a first visit groups by department.
            String searchTab = jspPage.getValue(buff, "searchTab");

            var search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("searchTab",
                    Utils.isEmpty(searchTab) ? ProduceCountTypeEnum.部门.ordinal() : searchTab);
            // getEnum turns the stored ordinal back into the enum. For example, a stored "1" gives
            // 每日, which makes isDaily true and switches the label column, the drill-down target
            // and the export target.
            ProduceCountTypeEnum type = dataIn.getEnum("searchTab", ProduceCountTypeEnum.class);
            boolean isDaily = type == ProduceCountTypeEnum.每日;
            // A LinkedHashMap keeps insertion order, so the tabs render as department then daily.
            // Its keys are ordinal strings, matching the values that searchTab holds.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put(String.valueOf(ProduceCountTypeEnum.部门.ordinal()), ProduceCountTypeEnum.部门.name());
            map.put(String.valueOf(ProduceCountTypeEnum.每日.ordinal()), ProduceCountTypeEnum.每日.name());
            search.action("FrmProduceCount").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the department code and level fields start hidden and a phone template is
            // used. Other clients get the selectable display and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getSearchTabs("searchTab",
                    "SearchText_")).toMap(map);
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd"));
            // Both ends of the date range default to today. They are set before readAll runs, so
            // values read from the request can replace them.
            dataIn.setValue("TBDate_From", new FastDate());
            dataIn.setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle.getCodeName("报工单位", "DeptCode_", "showDepartmentDialog"))
                    .display(display);
            // An empty level means all levels. Each deeper level adds 4 to the value, from 8 for
            // the first level to 28 for the sixth.
            search.addBlock(formStyle.getString("部门层级", "DeptLevel_")
                    .toMap("", "所有层级")
                    .toMap("8", "一级部门")
                    .toMap("12", "二级部门")
                    .toMap("16", "三级部门")
                    .toMap("20", "四级部门")
                    .toMap("24", "五级部门")
                    .toMap("28", "六级部门"))
                    .display(display);
            // Saved configuration is loaded before readAll reads the request, and "submit" is the
            // field readAll is given.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 创建服务
            ServiceSign svr = ManufactureServices.SvrProduceCount.search.callLocal(this, search.dataRow());
            // On failure the page keeps only the search form and the message. No list, totals or
            // export link are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 创建数据表格
            DataSet dataOut = svr.dataOut();
            // Phones get stacked chunk blocks instead of a grid. Both layouts show the same
            // columns and link to the same drill-down endpoints.
            if (this.getClient().isPhone()) {
                // 创建载体
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                // 加载数据
                chunk.dataSet(dataOut).strict(false);
                // 创建风格
                var blockStyle = chunk.defaultStyle();
                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                block2.slot0(blockStyle.getIt());
                block2.slot1(new SsrChunkStyleCommon()
                        .getDescSpecField(dataOut, "PartCode_").hideTitle());
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // The first cell shows the document date in daily mode and the department name
                // otherwise, matching how the service grouped the rows.
                block11.slot0(blockStyle.getRowString2(isDaily ? "单据日期" : "部门名称", isDaily ? "TBDate_" : "Name_"));
                // 数量
                block11.slot1(blockStyle.getRowNumber("投产数量", "TotalNum").url(() -> {
                    var url = new UrlRecord();
                    if (isDaily) {
                        url.setSite("FrmProduceCount.dailyDetail")
                                .putParam("date", dataOut.getString("TBDate_"))
                                .putParam("partCode", dataOut.getString("PartCode_"));
                    } else {
                        url.setSite("FrmProduceCount.detail")
                                .putParam("deptCode", dataOut.getString("DeptCode_"))
                                .putParam("partCode", dataOut.getString("PartCode_"));
                    }
                    return url.getUrl();
                }));
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString2("重量", "Weight_"));
                block21.slot1(blockStyle.getRowString2("总重量", "TotalWeight"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString2("转出数量", "TotalOutNum"));
                block3.slot1(blockStyle.getRowString2("报废数量", "TotalSrcapNum"));
                // The wire diameter field appears only when the corporation number equals this
                // literal. The desktop grid makes the same check.
                if ("174003".equals(getCorpNo())) {
                    new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("线径", "Volume_"));
                }
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("商品编号", "PartCode_"));
            } else {
                // The desktop grid lists columns in declaration order; the wire diameter column is
                // inserted before the quantities only for the matching corporation.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, isDaily ? "单据日期" : "部门名称", isDaily ? "TBDate_" : "Name_", 6);
                new StringField(grid, "商品编号", "PartCode_", 5);
                new DescSpecField(grid, "品名规格", "PartCode_");
                if ("174003".equals(getCorpNo())) {
                    new DoubleField(grid, "线径", "Volume_");
                }

                DoubleField col3 = new DoubleField(grid, "投产数量", "TotalNum", 4);
                // The callback gets each row's record and opens the drill-down in a new tab. The
                // parameters it passes are the same pair that detail or dailyDetail rejects when
                // empty.
                col3.createUrl((record, url) -> {
                    url.setTarget("_blank");
                    if (isDaily) {
                        url.setSite("FrmProduceCount.dailyDetail")
                                .putParam("date", record.getString("TBDate_"))
                                .putParam("partCode", record.getString("PartCode_"));
                    } else {
                        url.setSite("FrmProduceCount.detail");
                        url.putParam("deptCode", record.getString("DeptCode_"));
                        url.putParam("partCode", record.getString("PartCode_"));
                    }
                });
                new DoubleField(grid, "转出数量", "TotalOutNum");
                new DoubleField(grid, "报废数量", "TotalSrcapNum");
                new DoubleField(grid, "重量", "Weight_", 4);
                new DoubleField(grid, "总重量", "TotalWeight", 4);
            }
            // 创建工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("生产商品统计");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // SumRecord adds up the four quantity and weight columns over every row of dataOut.
            // For example, TotalNum values 3 and 5 give a total of 8.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("TotalNum", "TotalWeight", "TotalOutNum", "TotalSrcapNum");
            sr.run();
            new StrongItem(new UIComponent(section2)).setName("投产数量").setValue(sr.getDouble("TotalNum"));
            new StrongItem(new UIComponent(section2)).setName("转出数量").setValue(sr.getDouble("TotalOutNum"));
            new StrongItem(new UIComponent(section2)).setName("报废数量").setValue(sr.getDouble("TotalSrcapNum"));
            new StrongItem(new UIComponent(section2)).setName("重量合计").setValue(sr.getDouble("TotalWeight"));

            // 导出excel
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export endpoint follows the active tab. The service id and export key come from
            // this search call, so the export refers to the same query.
            UrlRecord url = section.addUrl();
            url.setSite(isDaily ? "FrmProduceCount.exportDaily" : "FrmProduceCount.export")
                    .setName("导出到Excel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the form name "FrmProduceCount" for the department summary
     * endpoint.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmProduceCount",
                "FrmProduceCount.export");
    }

    /**
     * Same as export, but registered for the daily summary endpoint.
     */
    public IPage exportDaily() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmProduceCount",
                "FrmProduceCount.exportDaily");
    }

    /**
     * Lists the report lines behind one department-and-part summary row. deptCode and partCode
     * must be non-empty, otherwise stopRun throws DataValidateException before any service call.
     */
    public IPage detail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // 对一级页面进行初始化的创建
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCount", "生产商品统计");
        header.setPageTitle("生产商品数量明细");
        // 传递用户信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProduceCount")) {

            // 部门编号检验
            String deptCode = jspPage.getValue(buff, "deptCode");
            DataValidateException.stopRun("部门代码不允许为空！", Utils.isEmpty(deptCode));
            // 商品检验
            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));

            // 数据加载
            DataRow dataIn = new DataRow()
                    .setValue("DeptCode_", deptCode)
                    .setValue("PartCode_", partCode)
                    .setValue("TBDate_From", buff.getString("TBDate_From"))
                    .setValue("TBDate_To", buff.getString("TBDate_To"));
            // 创建服务
            ServiceSign svr = ManufactureServices.SvrProduceCount.detail.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 创建数据表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col1 = new StringField(grid, "单号", "TBNo_", 6);
            // The bill number links to the daily produce document's modify page, identified by
            // tbNo.
            col1.createUrl((record, url) -> {
                String tbNo = record.getString("TBNo_");
                url.setSite("TFrmBOMDayProduce.modify");
                url.putParam("tbNo", tbNo);
            });
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "投产数量", "Num_", 4);
            DoubleField col9 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            DoubleField col10 = new DoubleField(grid, "报废数量", "SrcapNum_", 4);
            DoubleField col5 = new DoubleField(grid, "重量", "Weight_", 4);
            DoubleField col6 = new DoubleField(grid, "总重量", "TotalWeight", 4);
            StringField col7 = new StringField(grid, "部门代码", "DeptCode_", 5);
            StringField col8 = new StringField(grid, "部门名称", "Name_", 3);
            // On phones the columns are regrouped into lines. Lines marked as tables pair two
            // fields each, and the description takes a line of its own. Other clients keep the
            // plain column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            // 创建工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("报工明细列表！");

            // 数据合计
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Num_", "TotalWeight", "OutNum_", "SrcapNum_");
            sr.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("投产数量").setValue(sr.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sr.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sr.getDouble("SrcapNum_"));
            new StrongItem(section2).setName("重量").setValue(sr.getDouble("TotalWeight"));

            // 导出excel
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            // The export link carries this detail call's service id and export key, so it exports
            // the lines shown here and not the summary.
            url.setSite("FrmProduceCount.exportDetail").setName("导出到Excel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Works like detail but is keyed by document date and part code, with no department or date
     * range. Its last column shows the document date instead of department code and name.
     */
    public IPage dailyDetail() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        // 对一级页面进行初始化的创建
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmProduceCount", "生产商品统计");
        header.setPageTitle("生产商品数量明细");
        // 传递用户信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmProduceCount")) {
            // 查询日期检验
            String date = jspPage.getValue(buff, "date");
            // stopRun stops the request when the date or part code passed from the summary link is
            // empty.
            DataValidateException.stopRun("查询日期不允许为空！", Utils.isEmpty(date));
            // 商品检验
            String partCode = jspPage.getValue(buff, "partCode");
            DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
            // 数据加载
            DataRow dataIn = new DataRow()
                    .setValue("PartCode_", partCode)
                    .setValue("TBDate_", date);
            // 创建服务
            ServiceSign svr = ManufactureServices.SvrProduceCount.dailyDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 创建数据表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col1 = new StringField(grid, "单号", "TBNo_", 6);
            col1.createUrl((record, url) -> {
                String tbNo = record.getString("TBNo_");
                url.setSite("TFrmBOMDayProduce.modify");
                url.putParam("tbNo", tbNo);
            });
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, "投产数量", "Num_", 4);
            DoubleField col9 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            DoubleField col10 = new DoubleField(grid, "报废数量", "SrcapNum_", 4);
            DoubleField col5 = new DoubleField(grid, "重量", "Weight_", 4);
            DoubleField col6 = new DoubleField(grid, "总重量", "TotalWeight", 4);
            StringField col7 = new StringField(grid, "单据日期", "TBDate_", 5);
            // The phone layout matches detail's, without the department name line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }
            // 创建工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("报工明细列表！");

            // 数据合计
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Num_", "TotalWeight", "OutNum_", "SrcapNum_");
            sr.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("投产数量").setValue(sr.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sr.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sr.getDouble("SrcapNum_"));
            new StrongItem(section2).setName("重量").setValue(sr.getDouble("TotalWeight"));

            // 导出excel
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setSite("FrmProduceCount.exportDailyDetail").setName("导出到Excel");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());
            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes three strings to the export queue: the detail page, the form name and this export
     * endpoint.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmProduceCount.detail",
                "FrmProduceCount", "FrmProduceCount.exportDetail");
    }

    /**
     * Passes the daily detail page and this endpoint as the export queue's two arguments.
     */
    public IPage exportDailyDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmProduceCount.dailyDetail",
                "FrmProduceCount.exportDailyDetail");
    }

    /**
     * Function codes are dispatched through callDefault with no custom handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
