package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@LastModified(name = "王明", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {
    /**
     * 本类的插件接口
     * 
     */
    public interface TFrmBOMDayProduce_appendToOPImpl extends PluginsImpl {
        public ServiceSign appendToOP_getService(ServiceSign svr);
    }

    public record Proc(String code, String name) {
    }

    /**
     * 按条码将订单制程加入当前报工单，数量为负时表示退回扫描
     */
    private void appendToOP(double num, String barcode, String procCode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBOMDayProduce.class.getSimpleName() + ".modify");
                BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String opNo = buff.getString("tbNo");
            double oldNum = num;
            LocalService svr1 = new LocalService(this, "SvrPartBarcode.searchBarcode");
            if (!svr1.exec("Barcode_", barcode)) {
                throw new WorkingException(svr1.message());
            }
            String ordNo = svr1.dataOut().getString("TBNo_");
            int ordIt = svr1.dataOut().getInt("It_");
            // Checks that the barcode direction fits its history. A forward scan (num > 0) must
            // pass checkBarcode. A return scan must fail it, which the code takes to mean the
            // barcode was scanned before. With num == 0 neither case throws.
            LocalService svr2 = new LocalService(this, "SvrPartBarcode.checkBarcode");
            if (!svr2.exec("Barcode_", barcode)) {
                if (num > 0) {
                    throw new WorkingException(svr2.message());
                }
            } else if (num < 0) {
                throw new WorkingException("该条码还未扫描过，不允许做退回扫描！");
            }
            DataSet dsOP = obj.open(opNo);
            // Status_ -1 marks a voided sheet; scans into it are refused.
            if (dsOP.head().getInt("Status_") == -1) {
                throw new WorkingException(String.format("报工单 %s 已作废，请重新打开一张草稿单扫描！", opNo));
            }
            String[] sourceFields = { "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_",
                    "Remark_" };
            String[] targetFields = { "OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "OriUP_", "Rate1_",
                    "Remark_" };
            // Plugins may swap the lookup service in turn, each one getting the sign returned by
            // the one before. With no plugins, the standard order-to-sheet search is used.
            ServiceSign sign = ManufactureServices.TAppODToTB.SearchODToOP;
            List<TFrmBOMDayProduce_appendToOPImpl> pluginsList = PluginsFactory.getPluginsList(this,
                    TFrmBOMDayProduce_appendToOPImpl.class);
            for (TFrmBOMDayProduce_appendToOPImpl plugins : pluginsList) {
                sign = plugins.appendToOP_getService(sign);
            }
            // DeptCode_ comes from the modify buffer, so the lookup is filtered by the department
            // chosen on the sheet being edited.
            ServiceSign svr3 = sign.callLocal(this, DataRow.of("TBNo_", ordNo, "It_", ordIt, "ProcCode_", procCode,
                    "DeptCode_", buff.getString("deptCode")));
            if (svr3.isFail()) {
                throw new WorkingException(svr3.message());
            }
            DataSet data = svr3.dataOut();
            // The service can succeed yet return no row, for example when the process is not on
            // that order line. Without this check copyRecord would run on an empty current record.
            if (data.eof()) {
                throw new WorkingException("未找到该制程对应的订单记录，无法添加！");
            }
            // One sheet line per order, order line and process: a repeat scan adds to that line
            // instead of appending a duplicate. For example, a line with Num_ 5 and a scan of -2
            // gives OutNum_ 3; with SrcapNum_ 0, Num_ becomes 3 and Amount_ becomes OriUP_ times
            // 3.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_", ordNo, ordIt, procCode)) {
                dsOP.edit();
                // The new count is based on Num_, which already includes SrcapNum_, and is then
                // written to OutNum_. Num_ is recomputed from that, so any scrap count is added in
                // again.
                num += dsOP.getDouble("Num_");
                dsOP.setValue("OutNum_", num);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
            } else {
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", getCorpNo());
                dsOP.setValue("TBNo_", opNo);
                dsOP.setValue("ProcCode_", procCode);
                dsOP.setValue("TB_", TBType.OP.name());
                // A new line's It_ is its position in the dataset at the moment it is appended.
                dsOP.setValue("It_", dsOP.recNo());
                dsOP.setValue("Final_", false);
                // copyRecord may bring null values. These defaults make sure Amount_ and the saved
                // row never get a null process code or a null unit price.
                if (dsOP.isNull("ProcCode_")) {
                    dsOP.setValue("ProcCode_", "");
                }
                if (dsOP.isNull("OriUP_")) {
                    dsOP.setValue("OriUP_", 0);
                }
                dsOP.setValue("OutNum_", num);
                dsOP.setValue("SrcapNum_", 0);
                dsOP.setValue("Num_", dsOP.getDouble("OutNum_") + dsOP.getDouble("SrcapNum_"));
                dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("Num_"));
                // A zero rate is changed to 1 so that the Num1_ division below never divides by
                // zero on a new line.
                if (dsOP.getDouble("Rate1_") == 0) {
                    dsOP.setValue("Rate1_", 1);
                }
            }
            // Num1_ is the quantity in the second unit: Num_ divided by Rate1_. New rows never
            // keep a zero rate (it becomes 1 above), so this divides by zero only if a row already
            // on the sheet holds a zero rate.
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));
            // When a return scan brings the reported quantity to zero or below, the line is
            // removed from the sheet instead of being kept with a non-positive count. The head
            // flag ScanBarcode is set before the delete so the save can tell this removal came
            // from a scan. The check reads OutNum_ as an int, so a fractional remainder below 1
            // also removes the line.
            if (dsOP.getInt("OutNum_") <= 0) {
                dsOP.head().setValue("ScanBarcode", true);
                dsOP.delete();
            }
            if (!obj.modify()) {
                throw new WorkingException(obj.getMessage());
            }
            DataRow headIn = DataRow.of("TBNo_", ordNo, "It_", ordIt, "Barcode_", barcode, "ProcCode_", procCode,
                    "OPNo_", opNo);
            // oldNum keeps the scanned quantity before it was added to the existing line's Num_,
            // so the sign still says forward scan or return scan. A forward scan records the
            // barcode against this sheet; a return scan (zero included) deletes that record.
            if (oldNum > 0) {
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn);
                if (svr4.isFail()) {
                    throw new WorkingException(svr4.message());
                }
            } else {
                ServiceSign svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn);
                if (svr4.isFail()) {
                    throw new WorkingException(svr4.message());
                }
            }
            // Updates the shopping-cart count for this sheet with the current number of lines,
            // after any delete above.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OP, opNo, dsOP.size());
        }
    }

    /**
     * Column settings page for the order search grid. Its owner page and action tie the saved
     * layout to the "TFrmBOMDayProduce.searchODToOP" key, which is loaded there with
     * loadFromMongo.
     */
    public IPage setODCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOMDayProduce", "生产报工单");
        page.addMenuPath("TFrmBOMDayProduce.modify", "修改生产报工单");
        page.addMenuPath("TFrmBOMDayProduce.searchODToOP", "查找订单");
        page.setOwnerPage("TFrmBOMDayProduce.searchODToOP");
        page.setAction("TFrmBOMDayProduce.setODCustomGrid");
        page.call();
        return page;
    }

    /**
     * 查找单据
     * 
     * @return page
     * @throws ServiceExecuteException
     */
    public IPage searchODToOP() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmBOMDayProduce.class.getSimpleName(), "生产报工单");
        header.addLeftMenu(TFrmBOMDayProduce.class.getSimpleName() + ".modify", "修改生产报工单");
        header.setPageTitle("查找订单");

        // 底部按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmBOMDayProduce.searchODToOP");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addShopping('OP')");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmBOMDayProduce.class.getSimpleName() + ".searchODToOP");
                MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        TFrmBOMDayProduce.class.getSimpleName() + ".modify");) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
                if ("194005".equals(getCorpNo())) {
                    html.println("$('#MKFinish_').attr('checked', 'checked');");
                }
            });
            // The search buffer keeps the user's filters for one day.
            buff.setExpires(24 * 3600L);
            boolean is204017 = "204017".equals(getCorpNo());
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action(TFrmBOMDayProduce.class.getSimpleName() + ".searchODToOP").buffer(buff).dataRow(dataIn)
                    .strict(false);
            // On phones the extra filters start hidden. On PC they can be chosen for display, and
            // a separate template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchODToOP_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 第1行
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));

            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true)).display(ViewDisplay.强制显示.ordinal());
            // The date filter starts at 7 days ago. For 204017 it starts at the first day of the
            // month six months back.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -7).getDate());
            if (is204017) {
                dataIn.setValue("TBDate_From",
                        new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            }
            dataIn.setValue("TBDate_To", new FastDate());
            // 第2行
            search.addBlock(formStyle.getString("订单单号", "TBNo_")).display(display);
            // 第3行
            search.addBlock(formStyle.getDateRange("交期日期", "OutDate_From", "OutDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(display);
            // 第3行
            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_", DialogConfig.showCusDialog()))
                    .display(display);

            // 第4行
            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog")
                    .field("ProcCode_,ProcName_")).display(display);
            // The process filter is filled in from getProcCode() before readAll, so values from
            // the request or the buffer can replace it.
            Proc proc = this.getProcCode();
            dataIn.setValue("ProcCode_", proc.code).setValue("ProcName_", proc.name);
            // 第5行
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            // 第6行
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            // 第7行
            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true));
            if (is204017) {
                search.addBlock(formStyle.getString("条码查询", "Barcode_"));
            }
            // 第8行
            search.addBlock(formStyle.getBoolean("查看所有订单", "ShowAll")).display(display);
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_")).display(display);
            search.addBlock(formStyle.getBoolean("已投大于生产数量不显示", "NotFinish")).display(display);

            // 开始读取字段信息
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service is called only on an explicit submit or a page change. The first visit
            // shows the form without querying.
            if (getRequest().getParameter("submit") != null || getRequest().getParameter("pageno") != null) {
                // DeptCode_ is set first; copyValues then lays the form fields over it, so a
                // DeptCode_ field in the form would win.
                DataRow headIn = new DataRow() //
                        .setValue("DeptCode_", modifyBuff.getString("deptCode"));
                headIn.copyValues(search.dataRow());

                ServiceSign svr = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(
                            chunkStyle.getCheckboxIt("chkPartCode", () -> String.format("%s=%s=%s", dataOut.getString("TBNo_"),
                                    dataOut.getString("It_"), dataOut.getString("ProcCode_"))));
                    block4.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    VuiBlock1101 block21 = new VuiBlock1101(chunk);
                    block21.slot0(chunkStyle2.getCustomRowString("订单单号", "TBNo_", () -> {
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }));
                    VuiBlock3201 block11 = new VuiBlock3201(chunk);
                    block11.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                    block11.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                    block11.slot2(chunkStyle.getString2("单位", "Unit_"));
                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getString2("计划交期", "OutDate_"));
                    block31.slot1(chunkStyle.getString2("制程", "ProcName_"));
                    block31.slot2(chunkStyle.getNumber("生产数量", "MakeNum_"));
                    VuiBlock3201 block41 = new VuiBlock3201(chunk);
                    block41.slot0(chunkStyle.getNumber("已投", "FinishNum"));
                    block41.slot1(chunkStyle.getNumber("加工单价", "OriUP_"));
                    if ("164003".equals(getCorpNo()) || "184009".equals(getCorpNo())) {
                        block41.slot2(chunkStyle.getString2("客户简称", "CusName").url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return url.getUrl();
                        }));

                        if ("164003".equals(getCorpNo())) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(chunkStyle.getRowNumber("订单数量", "Num_"));
                        }
                        // This check sits inside the branch for 164003 and 184009 only, so it can
                        // never be true here.
                        if ("131001".equals(getCorpNo())) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(chunkStyle.getRowString2("部门", "DeptName"));
                        }
                    } else if ("131001".equals(getCorpNo()))
                        block41.slot2(chunkStyle.getString2("部门", "DeptName"));
                    else
                        block41.ratio(1, 2, 0);
                } else {
                    DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                    AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        String ordNo = record.getString("TBNo_");
                        String it = record.getString("It_");
                        html.print(
                                "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s=%s=%s\"/>",
                                ordNo, it, record.getString("ProcCode_"));
                    });
                    new ItField(grid);
                    new TBLinkField(grid, "订单单号", "TBNo_", "It_");
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                    if ("164003".equals(getCorpNo()) || "184009".equals(getCorpNo()))
                        new CusField(grid, "客户简称", "CusCode_", "CusName");
                    new DateField(grid, "订单日期", "TBDate_");
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    new StringField(grid, "单位", "Unit_", 3);
                    new DateField(grid, "计划交期", "OutDate_");
                    new StringField(grid, "制程", "ProcName_", 5);
                    if ("131001".equals(getCorpNo()))
                        new StringField(grid, "部门", "DeptName", 4);
                    if ("164003".equals(getCorpNo()))
                        new DoubleField(grid, "订单数量", "Num_", 4);
                    new DoubleField(grid, "生产数量", "MakeNum_", 4);
                    new DoubleField(grid, "已投", "FinishNum", 3);

                    new DoubleField(grid, "加工单价", "OriUP_", 4);
                    if ("224005".equals(getCorpNo()))
                        new DoubleField(grid, "欠交数量", "NoPay_", 4).setReadonly(true).setShortName("欠交数量");
                    // The second grid line holds Remark_ across every column but the first. It is
                    // hidden whenever the remark is an empty string.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "_blank");
                    new StringField(line1, "备注", "Remark_");
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmBOMDayProduce.searchODToOP", null, true);
                }

                /* 表格自定义 */
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmBOMDayProduce.setODCustomGrid").setName("表格自定义");
            }
        }
        return jspPage;
    }

}
