package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.stock.lotNo.LotNo_BA;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission(value = "stock.tran.ba")
@Scope("prototype")
@Component
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * Splits the checked lines of one picking slip into a new slip. Each "checkboxName" value is
     * "slip no`line no`quantity", built by the checkbox in splitTranBA. Every exit redirects back
     * to the modify page of the slip held in the buffer, with the outcome left in "msg".
     */
    public IPage splitBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            // The checkbox name must match the one rendered in splitTranBA, or nothing is
            // received.
            String[] items = this.getRequest().getParameterValues("checkboxName");
            // No selection means there is nothing to split, so the service is never called.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的领料明细！");
                return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
            }
            String remark = this.getRequest().getParameter("splitRemark");
            Boolean showNum1 = EnablePackageNumInput.isOn(this);
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Remark_", remark);
            // 每个字段格式：单号`明细序号`拆分数量
            String oldTbNo = "";
            for (String item : items) {
                // String.split drops trailing empty parts. "BA001`3`" (a line with an empty
                // quantity) gives only two parts, so arr.length is 2 and no Num_ is sent for that
                // line.
                String[] arr = item.split("`");
                // 是否同一领料明细
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一领料明细进行拆分！");
                    return new RedirectPage(
                            this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
                }
                // The head keeps the slip number of the last item, which the loop has forced to be
                // the same for all items.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                if (arr.length == 3) {
                    // Rejects zero and negative quantities before anything is sent. A value that
                    // is not a number makes parseDouble throw instead of producing a message.
                    if (Double.parseDouble(arr[2]) <= 0) {
                        buff.setValue("msg", "商品的拆分数量不能小于或者等于0");
                        return new RedirectPage(
                                this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
                    }
                    dataIn.setValue("Num_", arr[2]);
                    // When package-count input is on, the piece count is given the same value as
                    // the quantity.
                    if (showNum1) {
                        dataIn.setValue("Num1_", arr[2]);
                    }
                }
                oldTbNo = arr[0];
            }
            // 拆分领料单
            ServiceSign svr = ManufactureServices.TAppTranBA.splitBADetail.callLocal(this, dataIn);
            // On failure the service message is shown unchanged. On success the message names the
            // new slip, if one came back.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String resultText;
                // An empty TBNo_ from the service means there is no new slip number to link to, so
                // only a completion note is shown.
                if (!"".equals(tbNo)) {
                    // The message holds raw HTML so the new slip number appears as a link to its
                    // modify page.
                    String url = String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    resultText = String.format("拆分领料单成功，单号为：%s ", url);
                } else {
                    resultText = "拆分领料单执行完成";
                }
                buff.setValue("msg", resultText);
            }
            return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s", buff.getString("tbNo")));
        }
    }

    /**
     * Lists the lines of slip "tbNo" with checkboxes, so the user can choose lines and post them
     * to splitBA together with a remark.
     */
    public IPage splitTranBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单 ");
        header.setPageTitle("领料单");
        String tbNo = this.getRequest().getParameter("tbNo");
        jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
        jspPage.appendContent(html -> {
            // A hidden panel that collects the split remark. The script file opens it and submits
            // it to TFrmTranBA.splitBA.
            html.println("<div id='splitBA' style='display: none;'>");
            html.println("<div style='margin:0.2em 0 0 -1.3em'>");
            html.println("拆分备注：<input id='SplitRemark' name='SplitRemark'");
            html.println("placeholder='请输入拆分备注' required />");
            html.println("</div>");
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button onclick='submitBA(\"TFrmTranBA.splitBA\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });
        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
            html.print("page_main(0)");
        });
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isBAop = BAOrderPicking.isOn(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("领料单拆单明细");
        // The slip number comes from the request, so it is escaped before it is placed into the
        // page text.
        section.addLine("订单号：" + escapeHtml(tbNo));
        // footer
        UIFooter footer = jspPage.getFooter();
        // Check-all must target the same "checkboxName" boxes that splitBA reads.
        footer.setCheckAllTargetId("checkboxName");
        footer.addButton("拆单", "javascript:splitBA();");
        // content
        ServiceSign svr = ManufactureServices.TAppTranBA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        UIForm form = new UIForm(jspPage.getContent());
        form.setId("form");
        // Empty placeholder named "splitRemark", the parameter splitBA reads as the remark. It
        // sits inside the form so that it is submitted with the boxes.
        form.addHidden("splitRemark", "");
        DataGrid grid = jspPage.createGrid(form, dataOut);
        StringField it = new StringField(grid, "序", "It_", 2);
        it.setAlign("center");
        it.setShortName("");
        AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
        select.createText((record, html) -> {
            // Value layout "slip`line`quantity" is the contract parsed in splitBA. An empty
            // quantity leaves a trailing backtick.
            html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s`%s\"/>",
                    record.getString("TBNo_"), record.getString("It_"), record.getString("Num_"));
        });
        new StringField(grid, "corpNo", "CorpNo_");
        StringField code = new StringField(grid, "商品编号", "PartCode_", 4);
        DescSpecField Name = new DescSpecField(grid, "品名规格", "PartCode_");
        Name.setShortName("");
        StringField Unit = new StringField(grid, "单位", "Unit_", 3);
        StringField cwCode = new StringField(grid, "仓别", "CWCode_", 3);
        DoubleField CurStock_ = new DoubleField(grid, "仓存量", "CurStock_", 4);
        DoubleField Rate1_ = new DoubleField(grid, "包装量", "Rate1_", 4);
        DoubleField Num1_ = new DoubleField(grid, "件数", "Num1_", 4);
        // Piece count can be edited only when package-count input is on. Both quantity inputs call
        // onChangeNum() when they change.
        Num1_.setReadonly(!showNum1);
        Num1_.getEditor().setOnUpdate("onChangeNum()");
        DoubleField Num_ = new DoubleField(grid, "数量", "Num_", 4);
        Num_.setReadonly(false);
        Num_.getEditor().setOnUpdate("onChangeNum()");
        StringField ordNo = new StringField(grid, "订单号", "OrdNo_", 6);
        StringField ordIt = null;
        // The order line column is created only when order picking is off, so ordIt stays null
        // otherwise.
        if (!isBAop) {
            ordIt = new StringField(grid, "序", "OrdIt_", 3);
        }
        StringField remark = new StringField(grid, "备注", "Remark_", 5);
        // Only the phone layout is arranged here into stacked lines. Other clients keep the grid's
        // own column layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(select, it, Name);
            grid.addLine().addItem(Unit).setTable(true);
            grid.addLine().addItem(cwCode).setTable(true);
            grid.addLine().addItem(CurStock_).setTable(true);
            grid.addLine().addItem(Rate1_, Num1_).setTable(true);
            grid.addLine().addItem(Num_, ordNo, ordIt).setTable(true);
            grid.addLine().addItem(code, remark).setTable(true);
        }
        return jspPage;
    }

    // 导出excel
    public IPage batchExportExcel() throws WorkingException {
        // Export goes through the queue under the key "TFrmTranBA", with batchExportExcel as the
        // handler.
        return new ExportExcelQueue(this) //
                .setFileName("生产领料明细").export("TFrmTranBA", "TFrmTranBA.batchExportExcel");
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TStock", "库存管理");
        page.addMenuPath("TFrmTranBA", "生产领料单");
        page.addMenuPath("TFrmTranBA.modify", "修改生产领料单");
        // The custom-grid page is tied to the modify page, so column settings saved here apply to
        // that grid.
        page.setOwnerPage("TFrmTranBA.modify");
        page.setAction("TFrmTranBA.setCustomGrid");
        page.call();
        return page;
    }

    public IPage modifySelectLotNo() {
        // "status" is required. A missing or non-numeric value makes Integer.valueOf throw.
        int status = Integer.valueOf(this.getRequest().getParameter("status"));
        String tbNo = this.getRequest().getParameter("tbNo");
        LotNo_BA lotNoBA = Application.getBean(this, LotNo_BA.class);
        return lotNoBA.selectLotNo(this, tbNo, status);
    }

    /**
     * Looks up the BOM material list of a finished product, so that chosen materials can be added
     * to a BA slip.
     */
    public IPage importMaterialsBill() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        // 导航按钮
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择成品查询BOM材料清单");
        // The buffer keeps the search values of this page for the user between requests.
        try (MemoryBuffer buffImport = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBA.importMaterialsBill")) {
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
                html.println("$('#num').prop('type','number');");
            });
            // 数量
            new UIText(footer.getOperation()).setText("&nbsp;数量：");
            // Default quantity 1. The script above switches the #num input to a number type and
            // selects its text on click.
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            // Posts the checked part codes with the BA slip type through the gathering script
            // loaded above.
            footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.BA.name()));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buffImport);
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            search.action("TFrmTranBA.importMaterialsBill");

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName("商品名称", "part_code_", DialogConfig.showProductDialog())));
            search.loadConfig(this);
            // Reads the request into the search row; the "submit" and "search" arguments are
            // passed to readAll.
            search.readAll(getRequest(), "submit", "search");
            // 搜索
            String partCode = search.dataRow().getString("part_code_");
            ServiceSign svr = PdmServices.TAppBOM.getBomByPartCode.callLocal(this, DataRow.of("part_code_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // 内容
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block0 = new VuiBlock2101(chunk);
                // The phone layout reads the current record of dataOut in each supplier, so the
                // values follow the chunk's iteration over the records.
                block0.slot0(chunkStyle.getCheckboxIt("chkPartCode", () -> dataOut.getString("Code_")));
                block0.slot1(commonStyle.getCustomString("", "Code_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.setText(dataOut.getString("Desc_"));
                    return url.toString();
                }));
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowString2("品牌", "Brand_"));
                block1.slot1(chunkStyle.getRowString2("商品编号", "Code_"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                block2.slot1(chunkStyle.getRowNumber("用量", "AssNum_"));
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("可用库存", "Stock_"));
                block3.slot1(chunkStyle.getRowString2("包装单位", "BoxUnit_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber("包装量", "BoxNum_"));
            } else {
                // 内容
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.setDataSet(dataOut);
                AbstractField chk = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                chk.setField("select");
                chk.createText((record, html) -> {
                    // Value is "code`usage`" with a trailing backtick, in the format the gathering
                    // script takes for each checked part.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value='%s`%s`'>", record.getString("Code_"),
                            record.getDouble("AssNum_"));
                });
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 6);
                new StringField(grid, "商品编号", "Code_", 5);
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "单位", "Unit_", 3);
                new StringField(grid, "用量", "AssNum_", 3);
                new DoubleField(grid, "可用库存", "Stock_", 3);
                new StringField(grid, "包装单位", "BoxUnit_", 4);
                new DoubleField(grid, "包装量", "BoxNum_", 3);
            }
        }
        return jspPage;
    }

    /**
     * Every function id goes to the default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML-special characters. Null stays null, and "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

}
