package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.BlockNumberField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIUrl;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.DynamicDoubleField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    @Override
    public IPage execute() {
        // This company is sent to its own progress page before anything else is built.
        if ("164003".equals(getCorpNo())) {
            return new RedirectPage(this, "Frm164003Process");
        }

        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("生产进度表");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("tbNos");
        footer.addButton("保存", "javascript:updateData('TFrmProProcess.save')");
        footer.addButton("结案", "javascript:switchAction(2)");
        footer.addButton("反结案", "javascript:switchAction(0)");
        footer.addButton("拆分订单", "javascript:splitMK();");
        if ("214011".equals(getCorpNo())) {
            footer.addButton("合并订单", "javascript:mergeMK();");
        }

        // Plugins can add footer buttons, menu links, totals, print and export entries. Each hook
        // is called at the matching point further down.
        var pluginsList = PluginsFactory.getPluginsList(this, TFrmProProcess_executeImpl.class);
        pluginsList.forEach(plugin -> plugin.execute_attachFooter(footer));

        // The buffer is scoped to the user and this form. Closing it at the end of the try block
        // persists the search values and the cleared message.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("Application.overallRefresh=true;");
            });
            jspPage.appendContent(html -> {
                html.println("<div id='splitMK' style='display: none;'>");
                html.println("<div>");
                html.println("订单交期：<input id='ReceiveDate_' name='ReceiveDate_'");
                html.println("placeholder='yyyy-MM-dd' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('ReceiveDate_')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("拆分备注：<input id='SplitRemark' name='SplitRemark'");
                html.println("placeholder='请输入拆分备注' required />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitMK()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            jspPage.appendContent(html -> {
                html.println("<div id='mergeMK' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("即将合并选中单据，请确认！");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitMerge()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // The same date string is used as the default in both closing-date inputs below, so
            // both show today when the page is built.
            final String date = new FastDate().toString();
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TFrmProProcess.update\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <div style='margin:0.2em 0 0 -1.3em'>备　　注：");
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" required/>");
                html.println("  </div>");
                html.println("  <div>结案日期：");
                html.println("  <input id='newFinishDate' name='newFinishDate' placeholder='yyyy-MM-dd' value=\"%s\"/>", date);
                html.println("  <span>");
                html.println("  <a href=\"javascript:showDateDialog('newFinishDate')\">");
                html.println("  <img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("  </a></span>");
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("       <button name=\"submit\">确认</button>");
                html.println("       <button type=\"button\" id=\"cancel\">取消</button>");
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });
            jspPage.appendContent(html -> {
                html.println("<div id='updateFinishDate' style='display: none;'>");
                html.println("<div>结案日期：");
                html.println("<input id='newFinishDate1' name='newFinishDate1' placeholder='yyyy-MM-dd' value=\"%s\"/>", date);
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newFinishDate1')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a></span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitFinishDate()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            DataRow dataRow = new DataRow();
            // By default the order date range starts on the first day of the month four months
            // back. For example, on 2024-06-15 it starts on 2024-02-01, and it runs to today with
            // at most 500 records.
            dataRow.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("MaxRecord_", 500);

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // Phones hide the optional search blocks by default, while other clients let the user
            // choose which of them to show. Each client also gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.action(TFrmProProcess.class.getSimpleName());
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .maxRecord("MaxRecord_").autofocus(true));
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(0);
            search.addBlock(style.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())).display(display);
            search.addBlock(style.getDateRange("订单交期", "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog")).display(display);
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog("showProductClassDialog")
                    .readonly(true));
            search.addBlock(style.getString("品名查询", "Desc_"));
            search.addBlock(style.getString("规格查询", "Spec_"));
            search.addBlock(style.getString("订单编号", "TBNo_"));
            search.addBlock(style.getString("结案状态", "MKFinish_").toMap("", "全部状态").toMap("0", "未完成")
                    .toMap("1", "已完成").toMap("2", "已结案").toMap("3", "未完成+已完成"));
            search.addBlock(style.getString("管理编号", "ManageNo"));
            search.addBlock(style.getDateRange("结案日期", "FinishDate_From", "FinishDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            if ("214011".equals(getCorpNo())) {
                search.addBlock(style.getBoolean("可结案明细", "CaseClosed"));
            }
            search.loadConfig(this);
            // With strict mode off, fields that the request does not carry are accepted instead of
            // being rejected. The values then fill dataRow in place.
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // The product class is a path such as "a->b->c". Up to three levels are copied into
            // Class1_ to Class3_ for the service call. An empty value still splits into one empty
            // element, so Class1_ is set to "".
            String[] partClass = dataRow.getString("partClass").split("->");

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("查询生产订单，销售订单的生产情况，结案备注可在【查看操作日志】菜单中查询");
            section.addLine("订单编号前的【结】字标记为：订单已结案");
            var section2 = new UISheetUrl(toolbar);
            section2.setCaption("相关操作");
            section2.addUrl().setSite("FrmWPProcess").setName("派工进度表").setTarget("_blank");
            section2.addUrl().setName("查看变更日志").setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
            section2.addUrl().setName("订单用料分析").setSite("TFrmProProcess.makeListAnalysis").setTarget("_blank");
            pluginsList.forEach(plugin -> plugin.execute_attachMenu(section2));
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The search is only run when the form was submitted or a page number was requested.
            // Otherwise the page shows just the search form, help and menus.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow dataIn = new DataRow();
                dataIn.copyValues(dataRow);
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                var svr = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The query used for this search is saved in the user's form buffer under
                // "searchField", so that later actions on this form can reuse it.
                buff.setValue("searchField", dataIn.toString());

                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                form.addHidden("receiveDate", "");
                form.addHidden("splitRemark", "");
                form.addHidden("finishDate1", "");

                // This holds only the dynamic process columns built in the PC grid. On phones it
                // stays empty, so the totals section then shows no per-process sums.
                List<DoubleField> cols = new ArrayList<>();

                // The head value "set" is read as a bracketed, comma-separated list. The brackets
                // are stripped and the rest is split on commas, so "[A`x,B`y]" becomes "A`x" and
                // "B`y". An empty value yields a single empty string, which the loops below skip.
                String setRaw = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] set = setRaw.split(",");

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiBlock2101 block7 = new VuiBlock2101(chunk);
                    // The checkbox value joins order number, line number and part code with
                    // backticks. This is the same format the PC grid uses, so the footer actions
                    // read either client alike.
                    block7.slot0(blockStyle.getCheckboxIt("tbNos",
                            () -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"))));
                    block7.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(chunkStyle.getTBLinkField("订单编号", "TBNo_").row());
                    block11.slot1(blockStyle.getRowString2("订序", "It_"));
                    block11.ratio(2, 1);
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(blockStyle.getRowString2("客户简称", "CusName_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("CusCode_"));
                        url.setTarget("_blank");
                        return url.getUrl();
                    }));
                    block21.slot1(blockStyle.getRowNumber("订单数", "Num_"));
                    block21.ratio(2, 1);
                    VuiBlock2101 block31 = new VuiBlock2101(chunk);
                    // When part images are enabled, the management number is left out on phones,
                    // just as the grid shows the image column instead of it.
                    if (!CorpConfig.showPartImage(this)) {
                        block31.slot0(blockStyle.getRowString2("管理编号", "ManageNo_"));
                    }
                    // The count only becomes a link when it is positive, so zero counts appear as
                    // plain text.
                    block31.slot1(chunkStyle.getCustomRowString("派工数", "PlanNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("PlanNum_"));
                        if (dataOut.getDouble("PlanNum_") > 0) {
                            url.setSite("TFrmProProcess.detailPlan");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    block31.ratio(2, 1);
                    VuiBlock2101 block41 = null;
                    int temp = 1;
                    for (String item : set) {
                        if (!Utils.isEmpty(item)) {
                            // Each entry of the "set" head value is split on a backtick into a
                            // field code and a caption. Entries that are blank or have no caption
                            // are skipped, so they add no block and do not advance temp.
                            String[] arr = item.trim().split("`");
                            String procCode = arr[0];
                            if (arr.length > 1 && !Utils.isEmpty(arr[1])) {
                                BlockNumberField procField = blockStyle.getRowNumber(arr[1], procCode).url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("TFrmProProcess.detailOP");
                                    url.putParam("procCode", procCode);
                                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                                    url.putParam("it", dataOut.getString("It_"));
                                    url.setTarget("_blank");
                                    return url.getUrl();
                                });
                                // The process fields are laid out two per row. An odd temp opens a
                                // new block and fills its left slot, and the following even temp
                                // fills the right slot of that same block. With three captioned
                                // processes this gives two blocks, the second holding only one
                                // field. Because temp starts at 1, block41 is always created
                                // before slot1 is used.
                                if (temp % 2 == 1) {
                                    block41 = new VuiBlock2101(chunk);
                                    block41.slot0(procField);
                                } else {
                                    block41.slot1(procField);
                                }
                                temp++;
                            }
                        }
                    }
                    VuiBlock2101 block51 = new VuiBlock2101(chunk);
                    block51.slot0(chunkStyle.getCustomRowString("入库数", "ADNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("ADNum_"));
                        if (dataOut.getDouble("ADNum_") > 0) {
                            url.setSite("TFrmProProcess.detailAD");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.putParam("tb", "MK");
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    block51.slot1(chunkStyle.getCustomRowString("欠交数", "NotFNum", () -> String.format("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", dataOut.getDouble("NotFNum")))));
                    VuiBlock2101 block61 = new VuiBlock2101(chunk);
                    if ("224005".equals(getCorpNo())) {
                        block61.slot0(chunkStyle.getCustomRowString("返工数量", "ReworkNum_", () -> {
                            UIUrl url = new UIUrl().setText(dataOut.getString("ReworkNum_"));
                            if (dataOut.getDouble("ReworkNum_") > 0) {
                                url.setSite("TFrmProProcess.detailRework");
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                url.putParam("it", dataOut.getString("It_"));
                                url.setTarget("_blank");
                            }
                            return url.toString();
                        }));
                    }
                    block61.slot1(chunkStyle.getCustomRowString("报废数", "SrcapNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("SrcapNum_"));
                        if (dataOut.getDouble("SrcapNum_") > 0) {
                            url.setSite("TFrmProProcess.detailSrcap");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    VuiBlock2101 block71 = new VuiBlock2101(chunk);
                    block71.slot0(blockStyle.getRowString2("订单交期", "OutDate_"));
                    block71.slot1(chunkStyle.getCustomRowString("领料日期", "BADate_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("BADate_"));
                        // The pick date only links to its detail when it is non-empty.
                        if (!"".equals(dataOut.getString("BADate_"))) {
                            url.setSite("TFrmProProcess.detailBA");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    VuiBlock2101 block81 = new VuiBlock2101(chunk);
                    block81.slot0(chunkStyle.getCustomRowString("结案否", "MKFinish_", () -> {
                        var finish = "";
                        // Status codes 0 to 2 map to labels. Any other value is shown as its raw
                        // number.
                        switch (dataOut.getInt("MKFinish_")) {
                            case 0:
                                finish = "<font style=\"color: red;\">未完成</font>";
                                break;
                            case 1:
                                finish = "<font style=\"color: #18de51;\">已完成</font>";
                                break;
                            case 2:
                                finish = "已结案";
                                break;
                            default:
                                finish = "" + dataOut.getInt("MKFinish_");
                        }
                        return finish;
                    }));
                    if (!StdCommon.CUSTOMER_HengWang(this)) {
                        block81.slot1(blockStyle.getRowNumber("库存量", "Stock_"));
                    }
                    VuiBlock2101 block91 = new VuiBlock2101(chunk);
                    block91.slot0(blockStyle.getRowString2("部门名称", "DeptName_"));
                    block91.slot1(chunkStyle.getCustomRowString("出库数量", "OutNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("OutNum_"));
                        if (dataOut.getDouble("OutNum_") > 0) {
                            url.setSite("TFrmProProcess.detailOut");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                        }
                        return url.toString();
                    }));
                    VuiBlock2101 block101 = new VuiBlock2101(chunk);
                    block101.slot0(blockStyle.getRowString2("单位", "Unit_"));
                    block101.slot1(blockStyle.getRowString2("生产交期", "MakeDate_"));
                    VuiBlock2101 block111 = new VuiBlock2101(chunk);
                    block111.slot0(blockStyle.getRowString2("结案原因", "FinishRemark_"));
                    block111.slot1(blockStyle.getRowString2("结案时间", "FinishDate_"));
                    VuiBlock1101 block121 = new VuiBlock1101(chunk);
                    block121.slot0(blockStyle.getRowString2("单身备注", "Remark_"));
                } else {
                    DataGrid grid = jspPage.createGrid(form, dataOut);
                    AbstractField selectField = new CustomField(grid, "选择", 3);
                    selectField.setShortName("");
                    selectField.setAlign("center");
                    selectField.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
                    });
                    new ItField(grid);
                    TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                    col1.createText(((dataSet, html) -> {
                        String tbNo = dataSet.getString("TBNo_");
                        UIUrl url = new UIUrl();
                        // The edit page is chosen from the first two characters of the order
                        // number, which are taken as the document type.
                        url.setSite("TFrmTran%s.modify", Utils.copy(tbNo, 1, 2));
                        url.putParam("tbNo", tbNo);
                        url.setTarget("_blank");
                        String urlText = tbNo;
                        // Orders whose Finish_ is 2 get a red "closed" tag in front of the number.
                        // This matches the help line about the closed marker.
                        if (dataSet.getInt("Finish_") == 2) {
                            urlText = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;' title='订单已结案'>结</span>" + urlText;
                        }
                        url.setText(urlText);
                        html.println(url.toString());
                    }));
                    col1.setWidth(8);
                    new StringField(grid, "订序", "It_", 3);
                    new CusField(grid, "客户简称", "CusCode_", "CusName_");
                    StringField col17 = null;
                    if (CorpConfig.showPartImage(this)) {
                        StringField col19 = new StringField(grid, "商品图片", "ImgUrl_", 7);
                        col19.createText((record, html) -> {
                            String url = record.getString("ImgUrl_");
                            if (!"".equals(url)) {
                                UIImage image = new UIImage();
                                image.setSrc(url).setWidth("100").setHeight("100");
                                image.output(html);
                            } else {
                                html.print("");
                            }
                        });
                    } else {
                        col17 = new StringField(grid, "管理编号", "ManageNo_", 6);
                        col17.createUrl(((record, url) -> {
                            String detailSite = String.format("TFrmProProcess.showDetail?manageNo=%s", record.getString("ManageNo_"));
                            url.setSite(String.format("javascript:showDetailed('%s','%s',1)", record.dataSet().recNo(), detailSite));
                        }));
                    }
                    DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col3.setShortName("");

                    if (CorpConfig.enableOPFields(this)) {
                        new DoubleField(grid, "线径", "Volume_");
                    }
                    new DoubleField(grid, "订单数", "Num_", 4);
                    DoubleField col6 = new DoubleField(grid, "派工数", "PlanNum_", 4);
                    col6.createUrl(((record, url) -> {
                        if (record.getDouble("PlanNum_") > 0) {
                            url.setSite("TFrmProProcess.detailPlan");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        }
                    }));
                    for (String item : set) {
                        if (!Utils.isEmpty(item)) {
                            String[] arr = item.trim().split("`");
                            String procCode = arr[0];
                            if (arr.length > 1 && !Utils.isEmpty(arr[1])) {
                                DynamicDoubleField col = new DynamicDoubleField(grid, arr[1], procCode, 4);
                                col.createUrl(((record, url) -> {
                                    url.setSite("TFrmProProcess.detailOP");
                                    url.putParam("procCode", procCode);
                                    url.putParam("tbNo", record.getString("TBNo_"));
                                    url.putParam("it", record.getString("It_"));
                                    url.setTarget("_blank");
                                }));
                                cols.add(col);
                            }
                        }
                    }
                    DoubleField col7 = new DoubleField(grid, "入库数", "ADNum_", 4);
                    col7.createUrl(((record, url) -> {
                        if (record.getDouble("ADNum_") > 0) {
                            url.setSite("TFrmProProcess.detailAD");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.putParam("tb", "MK");
                            url.setTarget("_blank");
                        }
                    }));
                    DoubleField col19 = null;
                    if ("224005".equals(getCorpNo())) {
                        col19 = new DoubleField(grid, "返工数量", "ReworkNum_", 4);
                        col19.createUrl(((record, url) -> {
                            if (record.getDouble("ReworkNum_") > 0) {
                                url.setSite("TFrmProProcess.detailRework");
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            }
                        }));
                    }
                    DoubleField col19_ = new DoubleField(grid, "报废数", "SrcapNum_", 4);
                    col19_.createUrl(((record, url) -> {
                        if (record.getDouble("SrcapNum_") > 0) {
                            url.setSite("TFrmProProcess.detailSrcap");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        }
                    }));
                    DoubleField col14 = new DoubleField(grid, "欠交数", "NotFNum", 4);
                    col14.createText((record, html) -> {
                        html.print("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", record.getDouble("NotFNum")));
                    });
                    if (!StdCommon.CUSTOMER_HengWang(this)) {
                        new DoubleField(grid, "库存量", "Stock_", 4);
                    }
                    DateField col8 = new DateField(grid, "订单交期", "OutDate_");
                    col8.setWidth(6);
                    if (CorpConfig.proProcessShowPrintTimes(this)) {
                        new StringField(grid, "印数", "PrintTimes_", 3);
                    }
                    StringField col10 = new StringField(grid, "结案否", "MKFinish_", 4);
                    col10.setAlign("center");
                    col10.createText((record, html) -> {
                        switch (record.getInt("MKFinish_")) {
                            case 0:
                                html.print("<font style=\"color: red;\">未完成</font>");
                                break;
                            case 1:
                                html.print("<font style=\"color: #18de51;\">已完成</font>");
                                break;
                            case 2:
                                html.print("已结案");
                                break;
                            default:
                                html.print("" + record.getInt("MKFinish_"));
                                break;
                        }
                    });
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank_");
                    StringField colMark = new StringField(line1, "备注", "Remark_", 2);
                    colMark.setReadonly(false);
                    ExpendField expend = new ExpendField(grid, "更多", "expend", 3);
                    expend.setShortName("");
                    OperaField opera2 = new OperaField(grid, "备注", 3);
                    opera2.setValue("备注");
                    // The toggle id "tr<recNo>_1" must match the id the grid gives to the second
                    // line of each record. Otherwise the remark button shows or hides nothing.
                    opera2.createUrl(((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()))));
                    DateField col9 = new DateField(grid.getExpender(), "领料日期", "BADate_");
                    col9.createUrl(((record, url) -> {
                        if (!"".equals(record.getString("BADate_"))) {
                            url.setSite("TFrmProProcess.detailBA");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        }
                    }));
                    new StringField(grid.getExpender(), "单位", "Unit_");
                    new StringField(grid.getExpender(), "部门名称", "DeptName_");
                    new StringField(grid.getExpender(), "单头备注", "RemarkH_");
                    new DateField(grid.getExpender(), "生产交期", "MakeDate_");
                    DoubleField col15 = new DoubleField(grid.getExpender(), "出库数量", "OutNum_", 4);
                    col15.createUrl(((record, url) -> {
                        if (record.getDouble("OutNum_") > 0) {
                            url.setSite("TFrmProProcess.detailOut");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                    }));
                    new StringField(grid.getExpender(), "结案原因", "FinishRemark_");
                    new StringField(grid.getExpender(), "结案时间", "FinishDate_");
                    // A remark line is only shown when Remark_ is non-empty, so rows without a
                    // remark take up no extra line.
                    grid.setBeforeOutput((line) -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                    // The remark line spans every master column except the first one, which holds
                    // the blank cell. This keeps its width in step with how many dynamic process
                    // columns were added.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                }

                // Changing the finish date is only offered when the filter is set to closed orders
                // (MKFinish_ = 2). Only then do all listed rows already carry a finish date.
                if (dataRow.getInt("MKFinish_") == 2) {
                    footer.addButton("修改结案日期", "javascript:updateFinishDate()");
                }

                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                // The totals cover every dynamic process column plus the scrap and outstanding
                // quantities, summed across the whole returned data set.
                SumRecord sum = new SumRecord(dataOut);
                cols.forEach(col -> sum.addField(col.getField()));
                sum.addField("SrcapNum_", "NotFNum").run();
                new StrongItem(section4).setName("<a href=\"TFrmProProcess.detailSrcapAll?procCode=\" style=\"margin-left: -0.5em;\" target=\"_blank\">报废数量</a>").setValue(sum.getDouble("SrcapNum_"));
                pluginsList.forEach(plugin -> plugin.execute_attachDataTotal(section4, dataOut));
                new StrongItem(section4).setName("未交数量").setValue(sum.getDouble("NotFNum"));
                cols.forEach(col -> new StrongItem(section4).setName(col.getName()).setValue(sum.getDouble(col.getField())));
                pluginsList.forEach(plugin -> plugin.execute_attachPrint(section2, svr));
                var section3 = new UISheetExportUrl(toolbar);
                var url1 = section3.addUrl();
                url1.setName("导出Excel");
                url1.setSite("TFrmProProcess.exportProc");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                pluginsList.forEach(plugin -> plugin.execute_attachExport(this, section3, svr));
            }
            // A message left in the buffer by an earlier action is shown once and then cleared, so
            // it does not show again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * This is the plugin contract for this page. Each method is called once per page build, at the
     * point named by its prefix. The totals and print hooks run only when a search was run.
     */
    public interface TFrmProProcess_executeImpl extends PluginsImpl {
        void execute_attachMenu(UISheetUrl sheetUrl);

        void execute_attachFooter(UIFooter footer);

        void execute_attachExport(IHandle handle, UISheetExportUrl exportUrl, ServiceSign svr);

        void execute_attachDataTotal(UISheetLine sheetLine, DataSet dataSet);

        void execute_attachPrint(UISheetUrl sheetUrl, ServiceSign svr);
    }
}
