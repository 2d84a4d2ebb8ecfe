package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.ba.reports.TranBACollectReport;
import site.obvoro.manufacture.ba.reports.TranBACollectReport_194005;
import site.obvoro.manufacture.ba.reports.TranBAReport;

@Component
@Scope("prototype")
@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@LastModified(main = "王小明", name = "陈大伟", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage showPartDetail() {
        // 领料明细，当前领料单的BOM结构
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.addLeftMenu("TFrmTranBA.searchProPlan", "查找生产排程");
        header.setPageTitle("领料明细");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:appendBAByDetail();");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.showPartDetail"})) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });
            String wkNo = jspPage.getValue(buff, "wkNo");

            // 帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("选择BOM材料明细加入领料单");
            section1.addLine("总需求栏位为该订单号生成采购计划导入BOM表材料后的总需求量");

            // 条件输入区
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("TFrmTranBA.showPartDetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showPartDetail_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品类别", "partClass")
                            .dialog(DialogConfig.showProductClassDialog())
                            .placeholder("请点击选择大类")
                            .readonly(true)));
            search.addBlock(formStyle.getString("派工单号", "wkNo").readonly(true));

            // wkNo is read from the buffer and written back to it. The read-only field is never
            // refilled by the form, so the work order survives every search submit.
            dataIn.setValue("wkNo", wkNo);
            buff.setValue("wkNo", wkNo);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The category picker returns a path like "A->B->C", which fills Class1_ to Class3_. A
            // path with fewer levels leaves the deeper filters unset. An empty value still splits
            // to a single "" element, so Class1_ is set to empty.
            String[] partClass = search.dataRow().getString("partClass")
                    .split("->");
            DataRow headIn = new DataRow();
            headIn.setValue("WKNo_", wkNo);
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            ServiceSign svr = ManufactureServices.TAppTranBA.searchPartBOMDetail.callLocal(this, headIn);
            // If the service fails, the page still returns with its header, help and search form,
            // but with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm aform = new UIForm(jspPage.getContent());
            aform.setId("form2");
            aform.setAction("TFrmTranBA.workAppendBody");
            aform.addHidden("procCode", "");
            aform.addHidden("procName", "");
            DataGrid grid = jspPage.createGrid(aform, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center")
                    .setShortName("");
            // The checkbox value is "wkNo`PartCode_" with a backtick separator. appendBAByDetail
            // and workAppendBody depend on that format to rebuild each picked line.
            fdSelect.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                    wkNo, record.getString("PartCode_")));
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "制程", "ProcName", 4);
            TBLinkField col2 = new TBLinkField(grid, "订单号", "TBNo_");
            StringField col3 = new StringField(grid, "客户简称", "CusName", 6);
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.setTarget("_blank");
            });

            AbstractField col10 = new StringField(grid, "商品类别", "Class1_", 6);
            col10.createText((ds, html) -> {
                String partClass1 = ds.getString("Class1_");
                if (!"".equals(ds.getString("Class2_")))
                    partClass1 += "-" + ds.getString("Class2_");
                if (!"".equals(ds.getString("Class3_")))
                    partClass1 += "-" + ds.getString("Class3_");
                html.print(partClass1);
            });
            AbstractField col4 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col9 = new DoubleField(grid, "总需求", "NeedNum_");
            DoubleField col7 = new DoubleField(grid, "已领", "TakeNum_");
            DoubleField col8 = new DoubleField(grid, "未领", "DiffNum");
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // The remark row spans every master column, so the second line fills the full width
            // under each record.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col6, col9).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                // On the desktop, the remark line is shown only for records whose Remark_ is not
                // empty. The opera2 link toggles its row with the id tr<recNo>_1.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }
        return jspPage;
    }

    /**
     * 商品替用，查找查询商品的可替用商品
     */
    public IPage selectProductReplace() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单 ");
        header.setPageTitle("商品替用");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            // 获取查询的商品与仓库
            String partCode = jspPage.getValue(buff, "partCode");
            String cwCode = jspPage.getValue(buff, "cwCode");
            ServiceSign svr = ManufactureServices.TAppTranBA.getPartCodeReplace
                    .callLocal(this, DataRow.of(
                            "PartCode_", partCode,
                            "CWCode_", cwCode));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // When the list is empty, no columns are built. Only the notice is shown, but the
            // empty list is still cached below.
            if (dataOut.size() > 0) {
                AbstractField it = new ItField(grid);
                AbstractField col1 = new StringField(grid, "品牌", "Brand_", 6);
                AbstractField col2 = new DescSpecField(grid, "品名规格", "Code_").setShortName("");
                AbstractField col3 = new StringField(grid, "商品类别", "", 12);
                col3.createText((record, html) -> {
                    String partClass = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass += "-" + record.getString("Class3_");
                    html.print(partClass);
                });
                AbstractField col4 = new DoubleField(grid, "总库存", "Stock_", 4);
                AbstractField col5 = new DoubleField(grid, "标准价", "GoodUP_", 3).setReadonly(true);
                AbstractField col6 = new DoubleField(grid, "折数", "Discount_", 3);
                AbstractField col7 = new DoubleField(grid, "单价", "OriUP_", 3);
                AbstractField col8 = new StringField(grid, "单位", "Unit_", 3);
                OperaField opera = new OperaField(grid);
                opera.setValue("选择").setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.productReplace");
                    url.putParam("newCode", record.getString("Code_"));
                });
                // Only phones get explicit multi-line layouts. The desktop uses the grid's default
                // single-row order of the columns created above.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            } else {
                jspPage.setMessage("此商品没有替用商品！");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            // 帮助说明
            PageHelp.get(toolbar, "TFrmTranBA.selectProductReplace");
            // This stores the whole candidate list, including an empty one. productReplace later
            // resolves the chosen newCode against this stored list, not against the service, so
            // the page must be rendered before a choice is accepted.
            buff.setValue("productList", dataOut.json());

            // The message is cleared after it is shown, so a redirect notice from productReplace
            // appears once and then goes away on the next refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 商品替用，更换单据中当前商品的完制及变更库存数量
     */
    public IPage productReplace() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"}); TranBARecord obj = new TranBARecord(this)) {
            // 获取要替换的商品信息
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString("productList"));

            // 查询出原单据内容
            String partCode = jspPage.getValue(buff, "partCode");
            // The bill number and the part to replace come from the same buffer key,
            // "TFrmTranBA.modify", that selectProductReplace and the modify page use. All three
            // pages therefore work on one shared user-level state.
            DataSet dsBA = obj.open(jspPage.getValue(buff, "tbNo"));
            String newCode = this.getRequest().getParameter("newCode");
            if (newCode == null || "".equals(newCode)) {
                // Returning here stops the later steps: nothing is copied into the body and
                // obj.modify() is never called, so the form is not saved.
                buff.setValue("msg", "请先选择一个替用的商品！");
                return new RedirectPage(this, "TFrmTranBA.selectProductReplace");
            }
            // Both lookups must succeed. newCode must match exactly one row in the list that
            // selectProductReplace cached under "productList", and the form body must still hold
            // the line for the old partCode. A second click after a successful swap fails the
            // second lookup, because that line's PartCode_ is now newCode.
            if (dataOut.locateOnlyOne("Code_", newCode) && dsBA.locate("PartCode_", partCode)) {
                // 替换内容，多余的商品资料暂时不取
                dsBA.copyRecord(dataOut.current(), new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "Stock_", "UPControl_"}
                        , new String[]{"Desc_", "Spec_", "Unit_", "OriUP_", "CurStock_", "UPControl_"});
                // 依当前仓别库存数量
                dsBA.setValue("CWCode_", buff.getString("cwCode"));
                // PartCode_ is written last. Before that, the located record is still the original
                // line, and every copied value lands on that line.
                dsBA.setValue("PartCode_", newCode);
            } else {
                buff.setValue("msg", "没有找到要替换的商品");
                return new RedirectPage(this, "TFrmTranBA.selectProductReplace");
            }
            // This redirect points at modify, not at the replace page, so a message set in msg is
            // only shown if the modify page reads it.
            if (obj.modify()) {
                return new RedirectPage(this, "TFrmTranBA.modify");
            } else {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranBA.selectProductReplace");
            }
        }
    }

    /**
     * 更新已完仓别的库存数量，更新仓别的功能
     */
    public IPage updateStock() throws WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 读取出现有的领料单内容
            ServiceSign svr = ManufactureServices.TAppTranBA.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
            DataSet dataOut = svr.dataOut();
            // 查询出新仓别的库存
            while (dataOut.fetch()) {
                dataOut.setValue("CurStock_", this.getStockNum(dataOut.getString("CWCode_"),
                        dataOut.getString("PartCode_")));
            }
            // 保存并更新仓别
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute
                    .callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            } else {
                buff.setValue("msg", "已更新单身仓别库存数量");
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
        }
    }


    /**
     * 根据单身的类别/品名排序功能
     */
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty bill number means the buffer written by the modify page is gone, for
            // example after it expired or was never set. Without this check the service would be
            // queried with an empty number.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            // 服务重新查询一次数据
            LocalService svr1 = new LocalService(this, "TAppTranBA.getSortData");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
            // 将读取出来的单身依排序
            DataSet dataOut = svr1.dataOut();
            DataSet dataSort = new DataSet();
            // The sort order is class levels first, then name and spec. Lines with the same keys
            // keep whatever relative order setSort gives them.
            dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
            // first() sets the cursor. fetch() then walks every record in sorted order into a new
            // set.
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered to the new position. For example, the third record in sorted
                // order gets It_ = 3, whatever its old number was, so saving rewrites the body
                // sequence to match the sort.
                dataSort.setValue("It_", dataSort.recNo());
            }

            // 将单头重新赋值
            dataSort.head().copyValues(dataOut.head());

            // 已经将数据排序完成，直接保存即可
            ServiceSign svr2 = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
            return new RedirectPage(this, "TFrmTranBA.modify");
        }
    }

    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranBA", "生产领料单");
        page.setOwnerPage("TFrmTranBA");
        page.setAction("TFrmTranBA.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * 获取仓库的商品库存数量
     */
    private double getStockNum(String cwCode, String partCode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(this,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // This is the stock of one part in one warehouse, read from the service head's Stock_.
        return svr.dataOut().head().getDouble("Stock_");
    }

    /**
     * 导出PDF功能
     */
    public IPage exportPdf() throws DocumentException, IOException {
        // 获取单号
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport export = new TranBAReport(this.getResponse());
            // An optional report title replaces CorpName_ in the PDF head. A missing or empty
            // parameter keeps the value from the service.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            export.export(svr.dataOut());
        } else {
            // A failed query still sends a PDF, one that contains only the service message.
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        // The PDF has already been written to the response, so no page is returned.
        return null;
    }

    /**
     * 导出汇总PDF
     */
    public void exportCollectPdf() throws DocumentException, IOException {
        // 获取单号
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport export = new TranBACollectReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * 导出汇总PDF
     */
    public void exportCollectPdf_194005() throws DocumentException, IOException {
        // 获取单号
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportRptHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_194005 export = new TranBACollectReport_194005(this.getResponse());
            // The title override works the same way as in exportPdf. The data comes from the same
            // summary service as exportCollectPdf, only the layout differs.
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }
}
