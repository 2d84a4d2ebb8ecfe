package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIUrl;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableABQualityManage;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.manufacture.op.reports.TranBOMDPReport;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    public interface TFrmBOMDayProcuce_checkImpl extends PluginsImpl {
    }

    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
        header.addLeftMenu("TFrmBOMDayProduce.searchOPProcess", "报工进度查询");
        header.setPageTitle("报工进度明细");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.detailOP")) {

            String deptCode = jspPage.getValue(buff, "deptCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("报工进度明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);

            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                    DataRow.of("DeptCode", deptCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock3201 block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("单据编号", "TBNo_")
                        .url(() -> {
                            UIUrl url = new UIUrl();
                            // The document type is taken from the first two characters of TBNo_,
                            // so shorter numbers make substring throw.
                            TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getHref();
                        }));
                block1.slot1(chunkStyle.getString2("单序", "It_"));
                block1.slot2(chunkStyle.getString2("制程", "ProcName_"));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getNumber("投产数量", "Num_"));
                block2.slot1(chunkStyle.getNumber("转出数量", "OutNum_"));
                block2.slot2(chunkStyle.getNumber("报废数量", "SrcapNum_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new TBLinkField(grid, "单据编号", "TBNo_");
                StringField col3 = new StringField(grid, "单序", "It_", 3);
                col3.setAlign("center");
                new StringField(grid, "报工单位", "DeptName", 6);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "制程", "ProcName_", 4);
                new DoubleField(grid, "投产数量", "Num_", 4);
                new DoubleField(grid, "转出数量", "OutNum_", 4);
                new DoubleField(grid, "报废数量", "SrcapNum_", 4);

                var col10 = new OperaField(grid);
                col10.setWidth(3);
                col10.setField("opera2");
                col10.setValue("备注");
                col10.setName("备注");
                col10.setShortName("");
                // Each note link toggles the row whose id is built from the record number, and
                // that matches the second grid line holding Remark_.
                col10.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                // The note cell spans every column of the master line.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // The note line is shown only when Remark_ is not empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
        }

        return jspPage;
    }

    /**
     * Gets the price for each process on the current document, recalculates the amounts, saves the
     * whole document and reports the result on the modify page.
     */
    public IPage updateOriUP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBOMDayProduce.modify")) {
            ServiceSign svr1 = ManufactureServices.TAppODToTB.download.callLocal(this, DataRow.of(
                    "TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // 给每个制程赋值单价，更新单价
            var deptCode = dataOut.head().getString("DeptCode_");
            for (DataRow ds : dataOut) {
                var partCode = ds.getString("PartCode_");

                var headIn = new DataRow();
                headIn.setValue("DeptCode_", deptCode);
                headIn.setValue("ProcCode_", ds.getString("ProcCode_"));
                headIn.setValue("PartCode_", partCode);
                headIn.setValue("Num_", ds.getDouble("OutNum_"));
                headIn.setValue("MakeNum", ds.getDouble("MakeNum"));
                headIn.setValue("OrdNo_", ds.getString("OrdNo_"));
                headIn.setValue("OrdIt_", ds.getString("OrdIt_"));

                // Any single failed price lookup returns at once, before Modify runs, so no row of
                // the document is saved.
                var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
                if (svr3.isFail()) {
                    buff.setValue("msg", svr3.message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }

                double oriUP = svr3.dataOut().getDouble("OriUP_");
                // A zero price from the service leaves the row's existing OriUP_ and Amount_
                // unchanged.
                if (oriUP != 0) {
                    ds.setValue("OriUP_", oriUP);
                    // The amount is the transferred quantity times the unit price, rounded to two
                    // decimals; for example 12 × 1.255 = 15.06.
                    ds.setValue("Amount_", Utils.roundTo(ds.getDouble("OutNum_") * oriUP, -2));
                }
            }

            // All rows, with or without a new price, are written back in one Modify call.
            var svr2 = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    /**
     * Returns the process unit price as JSON, or 0 when the service call fails.
     */
    public IPage getOriUP() {
        String partCode = this.getRequest().getParameter("partCode");
        String deptCode = this.getRequest().getParameter("deptCode");
        String procCode = this.getRequest().getParameter("procCode");
        String num = this.getRequest().getParameter("num");
        String makeNum = this.getRequest().getParameter("makeNum");
        String ordNo = this.getRequest().getParameter("ordNo");
        String ordIt = this.getRequest().getParameter("OrdIt_");

        var headIn = new DataRow();
        headIn.setValue("DeptCode_", deptCode)
                .setValue("ProcCode_", procCode)
                .setValue("PartCode_", partCode)
                .setValue("Num_", num)
                .setValue("MakeNum", makeNum)
                .setValue("OrdNo_", ordNo)
                .setValue("OrdIt_", ordIt);

        double oriUP = 0d;
        var svr3 = ManufactureServices.TAppODToTB.getProcUP.callLocal(this, headIn);
        if (svr3.isOk()) {
            oriUP = svr3.dataOut().getDouble("OriUP_");
        }

        return new JsonPage(this).setData(oriUP);
    }

    // 报工单生效检测单据数量
    public IPage check() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("$('#button1').click(function() { ");
            html.print("showMsg('系统正在处理您的请求...');");
            html.print("});");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String submit = this.getRequest().getParameter("submit");

            // The document number comes from the modify page's buffer; when it is empty there is
            // nothing to check.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，报工单号不存在！");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            var svr = ManufactureServices.TAppODToTB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "Check", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            var dataOut = svr.dataOut();
            // 遇到报工单数量有问题的，显示异常，否则直接过
            if (!dataOut.eof() && (submit == null || "".equals(submit))) {
                // When this plugin is present, the flagged rows are only listed in a message and
                // the user is sent back to the modify page, so the confirm-and-submit page is
                // never shown.
                Optional<TFrmBOMDayProcuce_checkImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TFrmBOMDayProcuce_checkImpl.class);
                if (pluginsOne.isPresent()) {
                    StringBuilder msg = new StringBuilder();
                    // Every flagged line number is joined with a trailing comma, for example
                    // "2,5,".
                    while (dataOut.fetch()) {
                        msg.append(dataOut.getString("It_")).append(",");
                    }
                    buff.setValue("msg", String.format("序 %s 投产数量+已投数量已大于生产数量，请确认！", msg.toString()));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify");
                }

                UIHeader header = jspPage.getHeader();
                header.addLeftMenu("TFrmBOMDayProduce", "生产报工单");
                header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
                header.setPageTitle("生效检测");

                UIFooter footer = jspPage.getFooter();
                // The button sends submit=true back to this method, and that takes the
                // status-change branch on the next request.
                footer.addButton("生效", "TFrmBOMDayProduce.check?submit=true");

                UIToolbar toolbar = jspPage.getToolBar(this);
                var section = new UISheetHelp(toolbar);
                section.addLine(String.format("系统检测到您这张报工单 %s 有如下几项的 投产数量 + 已投数量 大于 生产数量，请确认！", tbNo));
                section.addLine("确认无误后，您可以点击左下方生效按钮，继续生效此报工单，也可以点击左上方修改生产报工单的链接返回修改！");

                boolean showNum1 = EnablePackageNumInput.isOn(this);

                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                StringField col0 = new StringField(grid, "序", "It_", 2);
                col0.setAlign("center").setShortName("");
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                AbstractField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col3 = new StringField(grid, "制程名称", "ProcName_", 4);
                AbstractField col11 = new DoubleField(grid, "生产", "MakeNum", 3).setShortName("生产数量");
                AbstractField col4 = new DoubleField(grid, "已投", "FinishNum", 3).setShortName("已报数量");
                DoubleField col5 = new DoubleField(grid, "件数", "Num1_", 3);
                // The piece count can only be edited when package-number input is turned on.
                col5.setReadonly(!showNum1);
                DoubleField col6 = new DoubleField(grid, "投产", "Num_", 3);
                col6.setShortName("投产数量");

                DoubleField col12 = new DoubleField(grid, "转出", "OutNum_", 3);
                col12.setShortName("转出数量");
                DoubleField col7 = new DoubleField(grid, "报废", "SrcapNum_", 3);
                col7.setShortName("报废数量");

                if ("131001".equals(getCorpNo()) || "912004".equals(getCorpNo())) {
                    new DoubleField(grid, "验退数量", "QCRetNum_", 4);
                }

                DoubleField col8 = new DoubleField(grid, "单价", "OriUP_", 3);
                col8.setShortName("加工单价");
                if ("131033".equals(getCorpNo())) {// 该帐套单价只读
                    col8.setReadonly(true);
                }
                DoubleField col9 = new DoubleField(grid, "金额", "Amount_", 3);

                RadioField col10 = new RadioField(grid, "状态", "ToBA_", 3);
                col10.add("未领", "已领").setShortName("领料状态");

                String value = ((EnableABQualityManage) (Application.getBean(EnableABQualityManage.class))).getValue(this);
                // Quality columns appear only when the quality-grade option has a value; an empty
                // Quality_ shows the first comma-separated entry of that value.
                boolean isQualityManage = !"".equals(value);
                if (isQualityManage) {
                    var col22 = new StringField(grid, "品质状况", "Quality_", 5);
                    col22.createText((record, html) -> {
                        var quality = record.getString("Quality_");
                        if ("".equals(quality)) {
                            var arr = value.split(",");
                            html.print(arr[0]);
                        } else {
                            html.print(quality);
                        }
                    });
                }

                // On phones the fields are regrouped into paired lines instead of one wide row.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col0, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col11, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col12, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                }
            } else {
                // 单据提交
                var svr2 = ManufactureServices.TAppODToTB.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr2.isFail()) {
                    buff.setValue("msg", String.format("单据生效失败，原因：%s", svr2.message()));
                } else {
                    // 报工单送签成功，返回到报工单的修改页
                    if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                        jspPage.setMessage("单据送签成功！");
                        return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                    } else {
                        buff.setValue("msg", "单据生效成功！");
                        // 提取生成的销售单号，生成对应链接
                        var bcNo = svr2.dataOut().head().getString("BCNo_");
                        if (!"".equals(bcNo)) {
                            // When set, BCNo_ holds comma-separated document numbers; each becomes
                            // its own link and the trailing comma is cut off before the message is
                            // stored.
                            var bcNos = bcNo.split(",");
                            StringBuilder strs = new StringBuilder();
                            for (var str : bcNos) {
                                strs.append(String.format("<a href=\"TFrmTranBC.modify?tbNo=%s\" target=\"_blank\">%s</a>", str, str)).append(",");
                            }
                            buff.setValue("msg", "单据生效成功！并生成销售单：" + strs.substring(0, strs.length() - 1));
                        }
                    }
                }
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }
        }

        return jspPage;
    }

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");

        // When the report data loads, the PDF is written straight to the response; otherwise a PDF
        // holding the error message is written. Both paths return null because the response is
        // already written.
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport export = new TranBOMDPReport(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }

        return null;
    }
}
