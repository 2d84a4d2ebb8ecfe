/*
 * A web form for per-item serial numbers (barcodes) on production order lines (MK) and purchase
 * order lines (DA). It generates them, lists them, imports them, deletes them and prints them. The
 * list pages (execute, searchDA) render checkboxes whose values are "orderNo`line". The action
 * methods parse those values and call the SvrPartBarcode services, then redirect back to the list
 * page. They leave a message under key "msg" in the same per-user MemoryBuffer, and the page shows
 * it once and clears it. sendBatchPrint stores the print selection in the buffer named
 * FrmSendPrint, and the printPDF* methods read it back to build a PDF from a template.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The only field is the static logger, so instances keep no request state in fields. Prototype
 * scope gives each bean lookup its own instance. State that lives across requests is held only in
 * per-user MemoryBuffer entries keyed by the strings passed to each buffer's constructor.
 */
@Webform(module = "TMake", name = "商品防伪码生成", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Description("根据排产数量生成商品唯一序列号")
@Component
@Scope("prototype")


public class FrmPartBarcode extends CustomForm implements IimportExcel {
    /**
     * Used only by printPDF, to log an export failure it catches instead of rethrowing.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmPartBarcode.class);

    /**
     * List page for production order lines. Search input goes to SvrPartBarcode.searchOD, and the
     * result is drawn as cards on a phone or as a grid with checkboxes elsewhere. Any message left
     * by an action method is then shown.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码生成");

        UIFooter footer = jspPage.getFooter();
        // The footer's select-all targets inputs named checkBoxName, which both the phone cards
        // and the PC grid render, so it works in either layout.
        footer.setCheckAllTargetId("checkBoxName");
        // Generating goes through a script call, importing opens importExcel directly, and batch
        // printing submits form2 (checkboxes plus the hidden tb) to sendBatchPrint.
        footer.addButton("生成序列号", "javascript:updateStatus('FrmPartBarcode.createBarcode');");
        footer.addButton("导入序列号", "FrmPartBarcode.importExcel");
        footer.addButton("批量打印", "javascript:submitForm('form2', '1', 'FrmPartBarcode.sendBatchPrint');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("根据生产单号+序以及排产数量生成商品唯一序列号");

        // The buffer key "FrmPartBarcode" matches the one createBarcode writes "msg" into before
        // redirecting here, which is how its result reaches this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode")) {
            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            //查询区
            var search = new VuiForm(jspPage.getContent());
            // Both ends of the date range start as today's date.
            var dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().getDate())
                    .setValue("TBDate_To", new FastDate().getDate());
            search.action("FrmPartBarcode")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);

            // Phones keep the optional search fields hidden by default and use a template id
            // without the _pc suffix. Other clients switch to selectable display and the _pc
            // template id, so the two layouts keep separate configurations.
            int display = ViewDisplay.默认隐藏.ordinal();
            search
                    .templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search
                        .templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")
                    .autofocus(true)));

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.addBlock(formStyle.getString("订单编号", "TBNo_"))
                    .display(display);
            search.addBlock(formStyle.getString("序列号", "Barcode_"))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The row sent to searchOD is what the search form holds after loadConfig and readAll.
            // On failure only the message is shown and no list or form2 is built.
            var svr = ManufactureServices.SvrPartBarcode.searchOD.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //显示区
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The hidden tb value MK tells sendBatchPrint, via form2, that these are production
            // lines. sendBatchPrint stores it as TB_ for the print methods.
            form2.addHidden("tb", TBType.MK.name());
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut).strict(false);
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                var block3 = new VuiBlock310101(chunk);
                // The checkbox value is built in the same "TBNo`It" shape as the PC grid, so
                // createBarcode and the print methods can split either on the backtick.
                block3.slot0(blockStyle.getCheckboxIt("checkBoxName", () -> {
                    return String.format("%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"));
                }));
                block3.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_")
                        .hideTitle());
                // The detail link passes the order number and line as tbNo and it, which detail()
                // reads to preselect its search.
                block3.slot2(blockStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmPartBarcode.detail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    return url.getUrl();
                }).text("明细"));

                var block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getTBLinkField("订单编号", "TBNo_")
                        .row());
                block11.slot1(blockStyle.getRowString2("订序", "It_"));
                // Each two-slot row gives the first slot twice the width of the second.
                block11.ratio(2, 1);

                var block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString2("单位", "Unit_"));
                block21.slot1(blockStyle.getRowNumber("排产数量", "MakeNum_"));
                block21.ratio(2, 1);

                var block31 = new VuiBlock2101(chunk);
                block31.slot0(blockStyle.getRowBoolean("生成否", "IsCreate").trueText("已生成").falseText("未生成"));
                block31.slot1(blockStyle.getRowBoolean("打印否", "IsPrint").trueText("已打印").falseText("未打印"));
                block31.ratio(2, 1);

                var block41 = new VuiBlock1101(chunk);
                block41.slot0(blockStyle.getRowString2("管理编号", "ManageNo_"));

            } else {
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                new ItField(grid);
                var fdSelect = new CustomField(grid, "选择", 3)
                        .setAlign("center")
                        .setShortName("");
                // Each row's checkbox carries "order`line". For example TBNo_ "MK001" and It_ "3"
                // give the value "MK001`3".
                fdSelect.createText((dataRow, html) -> {
                    String ordNo = dataRow.getString("TBNo_");
                    String ordIt = dataRow.getString("It_");
                    html.print(
                            "<input type=\"checkbox\" name=\"checkBoxName\" id=\"checkBoxName\" value=\"%s`%s\"/>",
                            ordNo, ordIt);
                });
                new TBLinkField(grid, "订单编号", "TBNo_");
                new StringField(grid, "订序", "It_", 3);
                new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                new StringField(grid, "单位", "Unit_", 3);
                new DoubleField(grid, "排产数量", "MakeNum_");
                var col6 = new BooleanField(grid, "生成否", "IsCreate", 4);
                col6.setBooleanText("已生成", "未生成");
                var col7 = new BooleanField(grid, "打印否", "IsPrint", 4);
                col7.setBooleanText("已打印", "未打印");
                new StringField(grid, "管理编号", "ManageNo_", 5);
                var opera = new OperaField(grid);
                opera.setShortName("").setName("查看").setValue("明细");
                // Same tbNo/it parameters as the phone card's detail link.
                opera.createUrl((dataRow, record) -> {
                    record.setSite("FrmPartBarcode.detail");
                    record.putParam("tbNo", dataRow.getString("TBNo_"));
                    record.putParam("it", dataRow.getString("It_"));
                });
                // A second display line per record shows the remark under the main columns.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                // The remark cell spans all master columns but one, so with the blank first cell
                // the line is as wide as the master line. With the eleven columns added above, the
                // remark spans 10.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // The message is read once and then blanked in the buffer, so it appears only on the
            // first render after the action that set it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Barcode detail page for one production order line. It searches SvrPartBarcode.search, offers
     * delete, print and Excel export links, and lists each serial number with its print counts,
     * scan state and linked documents.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartBarcode", "商品防伪码生成");
        header.setPageTitle("序列号明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("根据生产单号+序查询序列号明细以及打印");
        // The help lines tell the two label sizes apart: 1# is the 70*40 small label and 2# the
        // 102*76 large one, matching SmallPrintTimes_ and BigPrintTimes_ in the grid.
        section1.addLine("1#印数指小条码70*40规格印数");
        section1.addLine("2#印数指大条码102*76规格印数");

        // The buffer key "FrmPartBarcode.detail" is shared with deleteBarcode, which reads the
        // current order and line from here and writes its result message back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode.detail")) {
            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // tbNo and it come in under these names from the list page's detail link.
            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");
            //查询区
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            search.action("FrmPartBarcode.detail")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search
                    .templateId(this.getClass().getSimpleName() + "_detail_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("订单编号", "TBNo_")));
            search.addBlock(formStyle.getString("订序", "It_"));
            // The values are copied into both the search row and the search buffer under TBNo_ and
            // It_. deleteBarcode reads exactly those keys from this buffer, so dropping the buffer
            // write would leave it with no order line to delete.
            dataIn.setValue("TBNo_", tbNo)
                    .setValue("It_", it);
            search.buffer()
                    .setValue("TBNo_",tbNo)
                    .setValue("It_",it);
            search.addBlock(formStyle.getString("序列号", "Barcode_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");


            // On failure only the message is shown, and no links or grid are added.
            var svr = ManufactureServices.SvrPartBarcode.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //按钮区
            boolean isPrint = dataOut.head().getBoolean("IsPrint"); //判断打印否

            UISheetUrl section2 = new UISheetUrl(toolbar);
            var url1 = section2.addUrl();
            // When the head marks the line as already printed, deletion goes through a script
            // confirmation. Otherwise the link calls deleteBarcode directly.
            var url = isPrint ? "javaScript:confirmDelete('FrmPartBarcode.deleteBarcode');"
                    : "FrmPartBarcode.deleteBarcode";
            url1.setSite(url).setName("删除序列号");
            // The print link is offered only when rows exist. It passes tbNo, it and tb=MK with no
            // checkBoxName values, so sendBatchPrint stores no multi-line selection and the print
            // methods take their single-line branch.
            if (dataOut.size() > 0) {
                var url2 = section2.addUrl();
                url2.setSite("FrmPartBarcode.sendBatchPrint").setName("打印报表");
                url2.putParam("tbNo", search.dataRow().getString("TBNo_"));
                url2.putParam("it", search.dataRow().getString("It_"));
                url2.putParam("tb", TBType.MK.name());
            }

            //显示区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var col0 = new ItField(grid);
            var col1 = new TBLinkField(grid, "订单编号", "TBNo_", "It_");
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var col4 = new StringField(grid, "单位", "Unit_", 3);
            var col5 = new StringField(grid, "序列号", "Barcode_", 4);
            var col7 = new DoubleField(grid, "1#印数", "SmallPrintTimes_", 4);
            var col8 = new DoubleField(grid, "2#印数", "BigPrintTimes_", 4);
            var col10 = new DoubleField(grid, "防伪码印数", "SecurityPrintTimes_", 5);
            var col9 = new TBLinkField(grid, "报工单号", "OPNo_");
            var col11 = new TBLinkField(grid, "出库单号", "BCNo_");
            var col6 = new BooleanField(grid, "扫描否", "IsScan", 4);
            col6.setBooleanText("已扫描", "未扫描");
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col0, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col10, col9).setTable(true);
                grid.addLine().addItem(col11).setTable(true);
            }
            // The export link carries the search service id and its export key to detailExport,
            // tying the exported file to this page's query.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            section3.addUrl()
                    .setName("导出防伪码明细")
                    .setSite("FrmPartBarcode.detailExport")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Excel export of the detail list, handed to ExportExcelQueue under the FrmPartBarcode /
     * FrmPartBarcode.detailExport identifiers.
     */
    public IPage detailExport() throws WorkingException {
        return new ExportExcelQueue(this).headIn("export", "export").export("FrmPartBarcode", "FrmPartBarcode.detailExport");
    }

    /**
     * Queues barcode generation for the checked production lines and redirects back to the list
     * with a message in the shared buffer.
     */
    public IPage createBarcode() {
        // tb is the hidden order type from form2 and is passed to the service as TB_.
        String tb = this.getRequest().getParameter("tb");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode")) {
            String[] tbNos;
            tbNos = this.getRequest().getParameterValues("checkBoxName");
            // getParameterValues returns null when no checkbox was posted, so the service is not
            // called and the user is told to select lines first.
            if (tbNos == null) {
                buff.setValue("msg", "请先勾选需要生成序列号的订单！");
                return new RedirectPage(this, "FrmPartBarcode");
            }
            // AsyncService only queues the work. A true result from exec means the request was
            // accepted, not that barcodes exist yet, hence the "processing" message.
            var svr = new AsyncService(this, ManufactureServices.SvrPartBarcode.createBarcode);
            DataSet dataIn = svr.dataIn();
            dataIn.head().setValue("TB_", tb);
            // Each value must hold a backtick. "MK001`3" appends a row with TBNo_ "MK001" and It_
            // "3". A value without one would make index 1 throw ArrayIndexOutOfBoundsException.
            for (String item : tbNos) {
                dataIn.append();
                dataIn.setValue("TBNo_", item.split("`")[0]);
                dataIn.setValue("It_", item.split("`")[1]);
            }
            svr.setSubject("生产订单批量生成商品条码");
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批量生成序列号 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
            return new RedirectPage(this, "FrmPartBarcode");
        }
    }

    /**
     * Deletes the barcodes of the order line currently held in the detail page's buffer, then
     * redirects back to detail, which shows the result message.
     */
    public IPage deleteBarcode() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode.detail")) {
            var tbNo = jspPage.getValue(buff, "TBNo_");
            var it = jspPage.getValue(buff, "It_");
            // Only TBNo_ and It_ are sent, so the delete covers the whole order line, not single
            // serial numbers.
            var svr = ManufactureServices.SvrPartBarcode.deleteBarcode.callLocal(this,
                    DataRow.of("TBNo_", tbNo,"It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "序列号已删除");
            }
            return new RedirectPage(this, "FrmPartBarcode.detail");
        }
    }

    /**
     * Streams a label PDF for one order line or for a comma-separated selection. The selection
     * comes from the FrmSendPrint buffer and the label type from the request.
     */
    public void printPDF() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // TB_, tbNo, it and tbNos are the values sendBatchPrint stored in this buffer.
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String tbNos = buff.getString("tbNos");
            String type = this.getRequest().getParameter("type");
            // Only the exact string "true" makes updatePrintTimes record print counts.
            String fastPrint = this.getRequest().getParameter("fastPrint"); //是否快速打印
            DataSet dataSet = new DataSet();
            boolean isBeyond = false;
            // An empty tbNos means single-line printing with the tbNo/it pair. Otherwise every
            // entry in tbNos is fetched and tbNo/it are ignored.
            if (tbNos.isEmpty()) {
                var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                String remark = svr.dataOut().getString("Remark_");
                // A remark longer than 16 characters on any fetched line sets isBeyond. For
                // example a 17-character remark makes big labels use PartBarcodeTemplateBig2.
                if (remark.length() > 16) {
                    isBeyond = true;
                }
                dataSet.appendDataSet(svr.dataOut());
                // Print counts are recorded before the PDF is generated. If the export below fails
                // it is only logged, and nothing here reverses the counts.
                updatePrintTimes(fastPrint, tbNo, it, type);
            } else {
                // For example "MK001`1,MK001`2" gives two getBarcodeData calls. A failing call
                // throws at once, leaving earlier rows unprinted but their counts already
                // recorded.
                String[] split = tbNos.split(",");
                for (String item : split) {
                    String[] arr = item.split("`");
                    var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                            DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    // Lines that return no rows skip both the remark check and the print count
                    // update.
                    if (!svr.dataOut().eof()) {
                        String remark = svr.dataOut().getString("Remark_");
                        if (remark.length() > 16) {
                            isBeyond = true;
                        }
                    }
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }
            // "small" picks the purchase (DA) or the production template by TB_, "big" picks Big
            // or Big2, and any other type, including null, falls back to the security-code
            // template.
            var export = new ExportPdf(this, this.getResponse());
            if ("small".equals(type)) {
                //判断是采购还是生产
                if(tb.equals(TBType.DA.name())){
                    export.setTemplateId("PartBarcodeTemplateDA");
                } else {
                    export.setTemplateId("PartBarcodeTemplate");
                }
            } else if ("big".equals(type)) {
                export.setTemplateId("PartBarcodeTemplateBig");
                if(isBeyond){
                    export.setTemplateId("PartBarcodeTemplateBig2");
                }
            } else {
                export.setTemplateId("PartSecurityTemplate"); //防伪码
            }
            export.getTemplate().setDataSet(dataSet);
            // Export errors are logged and swallowed here, unlike the printPDF_PB* methods, which
            // let them propagate.
            try {
                export.export();
            } catch (IOException | DocumentException e) {
                log.error("{}", e.getMessage(), e);
            }
        }
    }

    /**
     * Same fetching and count recording as printPDF, but always with the PB04 security-code
     * template, no remark-length check, and export errors passed to the caller.
     */
    public void printPDF_PB04() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String tbNos = buff.getString("tbNos");
            String type = this.getRequest().getParameter("type");
            String fastPrint = this.getRequest().getParameter("fastPrint"); //是否快速打印
            DataSet dataSet = new DataSet();
            if (tbNos.isEmpty()) {
                var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                dataSet.appendDataSet(svr.dataOut());
                updatePrintTimes(fastPrint, tbNo, it, type);
            } else {
                String[] split = tbNos.split(",");
                for (String item : split) {
                    String[] arr = item.split("`");
                    var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                            DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }
            var export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("PartSecurityTemplate_PB04"); //防伪码
            export.getTemplate().setDataSet(dataSet);
            export.export();
        }
    }

    /**
     * Same fetching as printPDF_PB04. It prints with the PB05 template and sets the head flag
     * IsMall_ to false.
     */
    public void printPDF_PB05() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String type = this.getRequest().getParameter("type");
            String tbNos = buff.getString("tbNos");
            String fastPrint = this.getRequest().getParameter("fastPrint"); //是否快速打印
            DataSet dataSet = new DataSet();
            if (tbNos.isEmpty()) {
                var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                dataSet.appendDataSet(svr.dataOut());
                updatePrintTimes(fastPrint, tbNo, it, type);
            } else {
                String[] split = tbNos.split(",");
                for (String item : split) {
                    String[] arr = item.split("`");
                    var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                            DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }
            // This head flag is the only thing that separates the PB05 output from PB06, which
            // shares the same template.
            dataSet.head().setValue("IsMall_",false);
            var export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("PartSecurityTemplate_PB05"); //防伪码
            export.getTemplate().setDataSet(dataSet);
            export.export();
        }
    }

    /**
     * Same as printPDF_PB05 except that the head flag IsMall_ is true.
     */
    public void printPDF_PB06() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String type = this.getRequest().getParameter("type");
            String tbNos = buff.getString("tbNos");
            String fastPrint = this.getRequest().getParameter("fastPrint"); //是否快速打印
            DataSet dataSet = new DataSet();
            if (tbNos.isEmpty()) {
                var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                dataSet.appendDataSet(svr.dataOut());
                updatePrintTimes(fastPrint, tbNo, it, type);
            } else {
                String[] split = tbNos.split(",");
                for (String item : split) {
                    String[] arr = item.split("`");
                    var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                            DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }
            dataSet.head().setValue("IsMall_",true);
            var export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("PartSecurityTemplate_PB05"); //防伪码
            export.getTemplate().setDataSet(dataSet);
            export.export();
        }
    }

    /**
     * Same as printPDF_PB06, with the extra head flag NoListUP set to true, still using the PB05
     * template.
     */
    public void printPDF_PB07() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tb = buff.getString("TB_");
            String tbNo = buff.getString("tbNo");
            String it = buff.getString("it");
            String type = this.getRequest().getParameter("type");
            String tbNos = buff.getString("tbNos");
            String fastPrint = this.getRequest().getParameter("fastPrint"); //是否快速打印
            DataSet dataSet = new DataSet();
            if (tbNos.isEmpty()) {
                var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", it, "Type", type, "TB_", tb));
                if (svr.isFail()) {
                    throw new WorkingException(svr.message());
                }
                dataSet.appendDataSet(svr.dataOut());
                updatePrintTimes(fastPrint, tbNo, it, type);
            } else {
                String[] split = tbNos.split(",");
                for (String item : split) {
                    String[] arr = item.split("`");
                    var svr = ManufactureServices.SvrPartBarcode.getBarcodeData.callLocal(this,
                            DataRow.of("TBNo_", arr[0], "It_", arr[1], "Type", type, "TB_", tb));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    dataSet.appendDataSet(svr.dataOut());
                    if (!svr.dataOut().eof()) {
                        updatePrintTimes(fastPrint, arr[0], arr[1], type);
                    }
                }
            }
            // Both flags go on the combined DataSet's head after all lines are appended, so they
            // apply to the whole print job.
            dataSet.head().setValue("IsMall_",true);
            dataSet.head().setValue("NoListUP",true);
            var export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("PartSecurityTemplate_PB05"); //防伪码
            export.getTemplate().setDataSet(dataSet);
            export.export();
        }
    }

    /**
     * Saves the print selection into the FrmSendPrint buffer and redirects to FrmSendPrint. The
     * printPDF* methods later read the stored values from that buffer.
     */
    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String it = this.getRequest().getParameter("it");
            String tb = this.getRequest().getParameter("tb");
            // Posted from form2 on the list pages. The detail pages' print links send tbNo/it/tb
            // instead, with no checkboxes.
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "FrmPartBarcode");
            buff.setValue("tbNo", tbNo);
            buff.setValue("it", it);
            buff.setValue("TB_", tb);
            // The order type is kept under TB_, which the print methods read, while tb is cleared.
            buff.setValue("tb", "");
            // Checked values are joined with commas. For example {"MK001`1", "MK001`2"} becomes
            // "MK001`1,MK001`2", which the print methods split on "," and then on "`".
            buff.setValue("tbNos", StringUtils.join(tbNos, ","));
            buff.setValue("lastUrl", "FrmPartBarcode.detail");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //采购单
    public IPage searchDA() {
        // List page for purchase order lines, built like execute but searching
        // SvrPartBarcode.searchDA, with a completion-state filter, DA as the order type and its
        // own buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDA", "采购订单");
        header.setPageTitle("采购条码维护");

        this.setName("采购订单");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // There is no import button here. Generating goes to createBarcodeDA, and batch printing
        // shares sendBatchPrint with the production list.
        footer.addButton("生成条码", "javascript:updateStatus('FrmPartBarcode.createBarcodeDA');");
        footer.addButton("批量打印", "javascript:submitForm('form2', '1', 'FrmPartBarcode.sendBatchPrint');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("根据采购单号+序以及采购数量生成商品唯一条码");

        // The buffer key "FrmPartBarcode.searchDA" matches the one createBarcodeDA writes its
        // message into before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode.searchDA")) {
            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            //查询头
            var search = new VuiForm(jspPage.getContent());
            // Finish_ starts at "0", so the page first shows unfinished orders dated today.
            var dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new FastDate().getDate())
                    .setValue("TBDate_To", new FastDate().getDate())
                    .setValue("Finish_", "0");
            search.action("FrmPartBarcode.searchDA")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);

            //查询体
            int display = ViewDisplay.默认隐藏.ordinal();
            search
                    .templateId(this.getClass().getSimpleName() + "_searchDA_search");

            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search
                        .templateId(this.getClass().getSimpleName() + "_searchDA_search_pc");
            }
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")
                    .autofocus(true)));

            search.addBlock(formStyle.getDateRange("起始日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));

            search.addBlock(formStyle.getString("订单编号", "TBNo_"))
                    .display(display);
            search.addBlock(formStyle.getString("条码搜索", "Barcode_"))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"))
                    .display(display);
            // An empty value lists all states, and "0", "1" and "2" filter unfinished, finished
            // and closed orders.
            search.addBlock(formStyle.getString("是否完成", "Finish_")
                    .toMap("",  "全部状态")
                    .toMap("0", "未完成")
                    .toMap("1", "已完成")
                    .toMap("2", "已结案"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            var svr = ManufactureServices.SvrPartBarcode.searchDA.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //显示
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            // The hidden tb value DA reaches sendBatchPrint and createBarcodeDA, and through TB_
            // it makes printPDF choose the DA small-label template.
            form2.addHidden("tb", TBType.DA.name());
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            var it = new ItField(grid);
            var fdSelect = new CustomField(grid, "选择", 3)
                    .setAlign("center")
                    .setShortName("");
            // Same "order`line" value format as the production list, which createBarcodeDA and
            // sendBatchPrint split on the backtick.
            fdSelect.createText((dataRow, html) -> {
                String purNo = dataRow.getString("TBNo_");
                String purIt = dataRow.getString("It_");
                html.print(
                        "<input type=\"checkbox\" name=\"checkBoxName\" id=\"checkBoxName\" value=\"%s`%s\"/>",
                        purNo, purIt);
            });
            var col1 = new TBLinkField(grid, "采购单号", "TBNo_");
            var col2 = new StringField(grid, "采序", "It_", 3);
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var col4 = new StringField(grid, "单位", "Unit_", 3);
            var col5 = new DoubleField(grid, "采购数量", "Num_");
            var col6 = new BooleanField(grid, "生成否", "IsCreate", 4);
            col6.setBooleanText("已生成", "未生成");
            var col7 = new BooleanField(grid, "打印否", "IsPrint", 4);
            col7.setBooleanText("已打印", "未打印");
            var col8 = new StringField(grid, "管理编号", "ManageNo_", 5);
            var opera = new OperaField(grid);
            opera.setShortName("").setName("查看").setValue("明细");
            // The detail link leads to detailDA with tbNo and it.
            opera.createUrl((dataRow, record) -> {
                record.setSite("FrmPartBarcode.detailDA");
                record.putParam("tbNo", dataRow.getString("TBNo_"));
                record.putParam("it", dataRow.getString("It_"));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, "备注", "Remark_");
            // The master line has the same eleven columns as execute's grid, so the remark again
            // spans 10 next to the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones regroup the columns into five lines, with checkbox, description and detail
            // link together on the first.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // Before output, a line is made invisible when the current record's Remark_ is
                // empty, so empty remark rows are not drawn.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Barcode detail page for one purchase order line. It mirrors detail(), but searches
     * SvrPartBarcode.searchDADetail and links delete to deleteBarcodeDA.
     */
    public IPage detailDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranDA", "采购订单");
        header.addLeftMenu("FrmPartBarcode.searchDA", "采购条码维护");

        header.setPageTitle("条码明细");
        this.setName("采购订单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("根据采购单号+序以及采购数量生成商品唯一条码");

        // The buffer key "FrmPartBarcode.detailDA" is shared with deleteBarcodeDA, which reads
        // TBNo_ and It_ from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode.detailDA")) {
            jspPage.addScriptFile("js/FrmPartBarcode-1.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = jspPage.getValue(buff, "it");

            //查询头
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            search.action("FrmPartBarcode.detailDA")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search
                    .templateId(this.getClass().getSimpleName() + "_detailDA_search");
            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("采购单号", "TBNo_")));
            search.addBlock(formStyle.getString("采序", "It_"));
            // As in detail(), the line is written to both the search row and the buffer, and
            // deleteBarcodeDA depends on the buffer copy.
            dataIn.setValue("TBNo_", tbNo)
                    .setValue("It_", it);
            search.buffer()
                    .setValue("TBNo_", tbNo)
                    .setValue("It_", it);
            search.addBlock(formStyle.getString("条码查询", "Barcode_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            //查询体
            var svr = ManufactureServices.SvrPartBarcode.searchDADetail.callLocal(this, search.dataRow());
            // On failure only the message is shown, with no links or grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            //按钮区
            boolean isPrint = dataOut.head().getBoolean("IsPrint"); //判断打印否

            UISheetUrl section2 = new UISheetUrl(toolbar);
            var url1 = section2.addUrl();
            // Lines the head marks as printed need a script confirmation before deleteBarcodeDA
            // runs.
            var url = isPrint ? "javaScript:confirmDelete('FrmPartBarcode.deleteBarcodeDA');"
                    : "FrmPartBarcode.deleteBarcodeDA";
            url1.setSite(url).setName("删除条码");
            // The print link passes tb=DA, which printPDF uses to choose the DA small-label
            // template.
            if (dataOut.size() > 0) {
                var url2 = section2.addUrl();
                url2.setSite("FrmPartBarcode.sendBatchPrint").setName("打印报表");
                url2.putParam("tbNo", search.dataRow().getString("TBNo_"));
                url2.putParam("it", search.dataRow().getString("It_"));
                url2.putParam("tb", TBType.DA.name());
            }

            //显示区
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var col0 = new ItField(grid);
            var col1 = new TBLinkField(grid, "采购单号", "TBNo_");
            var col2 = new StringField(grid, "采序", "It_", 3);
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var col4 = new StringField(grid, "单位", "Unit_", 3);
            var col5 = new StringField(grid, "条码", "Barcode_", 4);
            var col7 = new TBLinkField(grid, "进货单号", "ABNo_");
            var col6 = new BooleanField(grid, "扫描否", "IsScan", 4);
            col6.setBooleanText("已扫描", "未扫描");
            // The phone layout groups the eight columns into four lines. Other clients use the
            // grid's default line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col0, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Purchase-order counterpart of createBarcode. It differs only in buffer key, message texts,
     * subject and redirect target.
     */
    public IPage createBarcodeDA() {
        String tb = this.getRequest().getParameter("tb");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode.searchDA")) {
            String[] tbNos;
            tbNos = this.getRequest().getParameterValues("checkBoxName");
            if (tbNos == null) {
                buff.setValue("msg", "请先勾选需要生成条码的记录！");
                return new RedirectPage(this, "FrmPartBarcode.searchDA");
            }
            // The same createBarcode service as for production lines. Which kind of order is
            // processed comes from TB_, taken from the hidden tb.
            var svr = new AsyncService(this, ManufactureServices.SvrPartBarcode.createBarcode);
            DataSet dataIn = svr.dataIn();
            dataIn.head().setValue("TB_", tb);
            for (String item : tbNos) {
                dataIn.append();
                dataIn.setValue("TBNo_", item.split("`")[0]);
                dataIn.setValue("It_", item.split("`")[1]);
            }
            svr.setSubject("采购订单批量生成商品条码");
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批量生成序列号 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
            }
            return new RedirectPage(this, "FrmPartBarcode.searchDA");
        }
    }

    /**
     * Purchase-order counterpart of deleteBarcode. It calls the same service with TBNo_ and It_
     * read from the detailDA buffer.
     */
    public IPage deleteBarcodeDA() {
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartBarcode.detailDA")) {
            var tbNo = jspPage.getValue(buff, "TBNo_");
            var it = jspPage.getValue(buff, "It_");
            var svr = ManufactureServices.SvrPartBarcode.deleteBarcode.callLocal(this,
                    DataRow.of("TBNo_", tbNo,"It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "条码已删除");
            }
            return new RedirectPage(this, "FrmPartBarcode.detailDA");
        }
    }

    /**
     * Records a print of one order line for the given label type, but only when fastPrint is
     * exactly "true". A null or any other value does nothing. A failed service call throws
     * WorkingException, which ends the calling print method before any PDF is exported.
     */
    private void updatePrintTimes(String fastPrint, String tbNo, String it, String type) throws WorkingException {
        if ("true".equals(fastPrint)) {
            var svrTimes = new LocalService(this, "SvrPartBarcode.printTimes");
            if (!svrTimes.exec("OrdNo_", tbNo, "OrdIt_", it, "Type_", type)) {
                throw new WorkingException(svrTimes.message());
            }
        }
    }

    /**
     * Passes the function id straight to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /****条码导入*****/
    public IPage importExcel() throws Exception {
        // Builds the import page for menu code this.getId() and function "importExcel". The column
        // keys tbNo, it and barcode are the keys importExecute reads from each row.
        var page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.setPageTitle("序列号导入");
        page.addColumn("tbNo", "单号*");
        page.addColumn("it", "单序*");
        page.addColumn("barcode", "序列号*");
        return page.show();
    }

    /**
     * No preparation is needed before rows are imported.
     */
    @Override
    public void importBefore(IHandle handle) throws Exception {
    }

    /**
     * Checks and imports one spreadsheet row. Values are trimmed, and the first failing check
     * decides the message.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current){
        String tbNo = current.getString("tbNo").trim();
        String it = current.getString("it").trim();
        String barcode = current.getString("barcode").trim();
        if (tbNo.isEmpty()) {
            return ImportResult.fail("单号不能为空！");
        }
        if (it.isEmpty()) {
            return ImportResult.fail("单序不能为空！");
        }
        if (barcode.isEmpty()) {
            return ImportResult.fail("序列号不能为空！");
        }
        // The 20-character limit counts after trimming, so a 21-character serial fails while one
        // with surrounding spaces and 20 real characters passes.
        if (barcode.length() > 20) {
            return ImportResult.fail("序列号太长了，不能超过20位！");
        }
        DataRow headIn = new DataRow();
        headIn.setValue("TBNo_", tbNo);
        headIn.setValue("It_", it);
        // TB_ is fixed to MK, so every imported serial is attached to a production order line.
        headIn.setValue("TB_", TBType.MK.name());
        headIn.setValue("Barcode_", barcode);
        var svr = ManufactureServices.SvrPartBarcode.importBarcode.callLocal(handle, headIn);
        if (svr.isFail()) {
            return ImportResult.fail(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // A call that succeeds but returns no row still counts as a failure. Otherwise the first
        // row's UID_ identifies the imported record.
        if (dataOut.eof()) {
            return ImportResult.fail("导入失败！");
        }
        return ImportResult.succeed(dataOut.getInt("UID_"), "导入成功！");
    }

    /**
     * No follow-up work is done after the import finishes.
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage resultMessage)
            throws Exception {
    }

}
