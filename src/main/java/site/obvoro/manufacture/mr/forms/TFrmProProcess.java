/*
 * Serves a production progress report and the drill-down, print and maintenance actions around it.
 * The main page fills a search form from defaults, request and a per-user buffer, calls a search
 * service, then draws either a phone chunk layout or a desktop grid. Both layouts add one column
 * per process, parsed from the "set" text in the result head. Action methods read the checked
 * "tbNos" values (order number, item and part code joined by backticks), call a service, and write
 * a "msg" into the user buffer keyed "TFrmProProcess" before redirecting back. The main page then
 * shows that message once and clears it. Export methods pass an Excel queue the page that produced
 * the data, so that page's search path must keep working.
 */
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
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.util.LinkedList;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.manufacture.mr.reports.TranMKDetailReport_214011;
import site.obvoro.manufacture.mr.reports.TranMKProcTaskReport_214011;
import site.obvoro.manufacture.mr.reports.TranProcCostReport;

/**
 * 生产进度表
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    /**
     * Builds the main report. It first checks the corporation number for a redirect, then adds
     * footer buttons, the hidden dialogs, the help and links, and the search form. Only when a
     * "submit" or "pageno" parameter is present does it query and render rows, totals and export
     * links. Plugins that implement the nested interface are called at fixed points, so a plugin
     * sees the footer before any data and sees the totals section after the scrap total but before
     * the outstanding total.
     */
    @Override
    public IPage execute() {
        // Requests from this corporation number go to a separate form, so nothing below is built
        // for them.
        if ("164003".equals(getCorpNo())) {
            return new RedirectPage(this, "Frm164003Process");
        }

        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("生产进度表");
        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the per-row checkboxes, which are also named "tbNos"
        // further down; renaming one side breaks select-all.
        footer.setCheckAllTargetId("tbNos");
        // "TFrmProProcess.save" names this class's save method. The close and reopen buttons pass
        // 2 and 0, the same newStatus values that update() gives distinct messages for.
        footer.addButton("保存", "javascript:updateData('TFrmProProcess.save')");
        footer.addButton("结案", "javascript:switchAction(2)");
        footer.addButton("反结案", "javascript:switchAction(0)");
        footer.addButton("拆分订单", "javascript:splitMK();");
        // The merge button appears only for this corporation number, but mergeDetail itself does
        // not check the corporation.
        if ("214011".equals(getCorpNo())) {
            footer.addButton("合并订单", "javascript:mergeMK();");
        }

        // The plugin list is fetched once and reused for the footer, menu, totals, print and
        // export hooks below. An empty list simply makes every hook call a no-op.
        var pluginsList = PluginsFactory.getPluginsList(this, TFrmProProcess_executeImpl.class);
        pluginsList.forEach(plugin -> plugin.execute_attachFooter(footer));

        // This buffer (user code plus "TFrmProProcess") is shared with update, splitMK,
        // mergeDetail, updateFinishDate and the print actions, which leave "msg" in it. The search
        // form also persists its values here, and showDetail and detailSrcapAll read saved values
        // back from it. try-with-resources closes it when the request ends.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            // These calls run on page load and name functions that come from the script file added
            // on the line above.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("Application.overallRefresh=true;");
            });
            jspPage.appendContent(html -> {
                // Split dialog. splitMK reads the request parameters "receiveDate" and
                // "splitRemark", which are the hidden fields added to form2 below, not the
                // ReceiveDate_ and SplitRemark inputs declared here.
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
                // The merge confirmation carries no inputs of its own; mergeDetail works only from
                // the rows checked in the list.
                html.println("<div id='mergeMK' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -1.3em'>");
                html.println("即将合并选中单据，请确认！");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitMerge()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // Today's date is computed once so both closing-date inputs start with the same
            // default.
            final String date = new FastDate().toString();
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                // This form posts straight to update(). Its field names tbNo, newStatus,
                // checkboxName, finishRemark and newFinishDate are exactly the parameters update()
                // reads, so renaming any of them here requires the same change there.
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
                // Dialog for changing the closing date. updateFinishDate reads "finishDate1",
                // which is the hidden field on form2, not the "newFinishDate1" input shown here.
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

            // Default search: from the first day of the month four months back, up to today, with
            // at most 500 records. For example, a search made in June starts on February 1st.
            // Submitted or buffered values replace these once readAll runs.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("MaxRecord_", 500);

            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // Phones get the phone template with optional blocks hidden by default; other clients
            // get the pc template with selectable blocks. The ordinal stored in display is then
            // passed to each optional block.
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
            // The document date range uses a fixed display value of 0 rather than the
            // client-dependent value used by the other date and code blocks.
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
            // Status codes sent as MKFinish_: empty means all, 0, 1 and 2 are single states, and 3
            // combines unfinished and finished. The filtering itself is done by the service; the
            // page only compares the code to 2 when deciding whether to offer the closing-date
            // change.
            search.addBlock(style.getString("结案状态", "MKFinish_").toMap("", "全部状态").toMap("0", "未完成")
                    .toMap("1", "已完成").toMap("2", "已结案").toMap("3", "未完成+已完成"));
            search.addBlock(style.getString("管理编号", "ManageNo"));
            search.addBlock(style.getDateRange("结案日期", "FinishDate_From", "FinishDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            // The closable-detail checkbox exists only for this corporation; when present, its
            // CaseClosed value reaches the service through the copied search row.
            if ("214011".equals(getCorpNo())) {
                search.addBlock(style.getBoolean("可结案明细", "CaseClosed"));
            }
            search.loadConfig(this);
            search.strict(false);
            // readAll fills dataRow from the request, with "submit" as the trigger parameter.
            // partClass is split on the next line, after this call, so it sees the submitted value
            // rather than the default.
            search.readAll(getRequest(), "submit");
            // The category dialog stores a path joined by "->". For example "A->B->C" becomes
            // Class1_=A, Class2_=B and Class3_=C, and any level beyond the third is ignored. An
            // empty value still splits into one empty element, so Class1_ is set to an empty
            // string.
            String[] partClass = dataRow.getString("partClass").split("->");

            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help text tells users that closing remarks appear in the operation log and that
            // a 结 mark before an order number flags a closed order. That mark is drawn in the
            // desktop order column below.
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
            // The query runs only when a search was submitted or a page number is present, so a
            // first visit shows just the search form. Paging links, and the export path
            // "TFrmProProcess?pageno=1", reach the query through the pageno test.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                DataRow dataIn = new DataRow();
                // Copying into a separate row keeps the Class1_ to Class3_ additions out of the
                // form's own row.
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
                // The search conditions are saved as text under "searchField". detailSrcapAll
                // parses this back with setJson to repeat the same filter with a process code
                // added, so that page depends on this line having run for the current search.
                buff.setValue("searchField", dataIn.toString());

                // form2 wraps the list so the checked tbNos and the hidden receiveDate,
                // splitRemark and finishDate1 fields submit together. These are the parameter
                // names splitMK and updateFinishDate read.
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                form.addHidden("receiveDate", "");
                form.addHidden("splitRemark", "");
                form.addHidden("finishDate1", "");

                // Only the desktop branch fills this list with process columns. On a phone it
                // stays empty, so the toolbar totals there cover just scrap and outstanding
                // quantities.
                List<DoubleField> cols = new ArrayList<>();

                // The head "set" is a bracketed, comma-separated list of code`name pairs. For
                // example "[P01`Cut, P02`Sew]" splits into "P01`Cut" and " P02`Sew", and each item
                // is trimmed before splitting on the backtick. The code becomes the field name and
                // the name becomes the caption.
                String setRaw = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] set = setRaw.split(",");

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form);
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                    VuiBlock2101 block7 = new VuiBlock2101(chunk);
                    // The checkbox value joins order number, item and part code with backticks.
                    // update, splitMK, mergeDetail, updateFinishDate and the print methods all
                    // split on this format, so its order must not change.
                    block7.slot0(blockStyle.getCheckboxIt("tbNos",
                            () -> String.format("%s`%s`%s", dataOut.getString("TBNo_"), dataOut.getString("It_"), dataOut.getString("PartCode_"))));
                    block7.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());
                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(chunkStyle.getTBLinkField("订单编号", "TBNo_").row());
                    block11.slot1(blockStyle.getRowString2("订序", "It_"));
                    // ratio(2, 1) gives the first slot twice the width of the second, the same
                    // split used by the next two blocks.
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
                    // When part images are enabled the management number is left out here,
                    // matching the desktop grid, where the image column replaces that column.
                    if (!CorpConfig.showPartImage(this)) {
                        block31.slot0(blockStyle.getRowString2("管理编号", "ManageNo_"));
                    }
                    block31.slot1(chunkStyle.getCustomRowString("派工数", "PlanNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("PlanNum_"));
                        // The planned count links to its detail only when it is positive;
                        // otherwise the cell is plain text.
                        if (dataOut.getDouble("PlanNum_") > 0) {
                            url.setSite("TFrmProProcess.detailPlan");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    block31.ratio(2, 1);
                    // Process fields are placed two to a block. An odd counter opens a new block
                    // and fills slot0; an even counter fills slot1 of the block just opened. For
                    // example, three processes give one block holding the first and second, and a
                    // second block holding only the third. Because the counter starts at 1, a
                    // block always exists before any slot1 is filled.
                    VuiBlock2101 block41 = null;
                    int temp = 1;
                    for (String item : set) {
                        if (!Utils.isEmpty(item)) {
                            String[] arr = item.trim().split("`");
                            String procCode = arr[0];
                            // Items with no name part, or an empty one, get no field and do not
                            // advance the counter, so the pairing counts only the fields actually
                            // shown.
                            if (arr.length > 1 && !Utils.isEmpty(arr[1])) {
                                // Each lambda captures its own procCode, so every process cell
                                // links detailOP with its own process code and the current row's
                                // order and item.
                                BlockNumberField procField = blockStyle.getRowNumber(arr[1], procCode).url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("TFrmProProcess.detailOP");
                                    url.putParam("procCode", procCode);
                                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                                    url.putParam("it", dataOut.getString("It_"));
                                    url.setTarget("_blank");
                                    return url.getUrl();
                                });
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
                    // The outstanding count is formatted with "0.####": at most four decimals with
                    // trailing zeros dropped, so 2.50 shows as 2.5. It is wrapped in red.
                    block51.slot1(chunkStyle.getCustomRowString("欠交数", "NotFNum", () -> String.format("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", dataOut.getDouble("NotFNum")))));
                    VuiBlock2101 block61 = new VuiBlock2101(chunk);
                    // The rework quantity appears only for this corporation number; otherwise this
                    // block holds only the scrap count, in slot1.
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
                        // The pick date links to the pick detail only when it is non-empty; a
                        // record with no picking shows blank text.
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
                        // Status display: 0 in red as unfinished, 1 in green as finished, 2 as
                        // closed. Any other value is shown as its raw number.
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
                    // The stock column is hidden when this customer check is true; the desktop
                    // grid uses the same rule.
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
                    // The checkbox value here uses the same backtick format as the phone layout,
                    // so the action methods handle both clients the same way.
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
                        // The target page name is built from a slice of the order number taken by
                        // Utils.copy(tbNo, 1, 2), so each order opens the modify form for its own
                        // order type.
                        url.setSite("TFrmTran%s.modify", Utils.copy(tbNo, 1, 2));
                        url.putParam("tbNo", tbNo);
                        url.setTarget("_blank");
                        String urlText = tbNo;
                        // Finish_ is a different field from the MKFinish_ shown in the status
                        // column. Only a Finish_ of 2 adds the red 结 mark in front of the number.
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
                    // With part images enabled, a 100×100 image column replaces the
                    // management-number column and col17 stays null. Rows without an image URL
                    // print nothing.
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
                            // showDetailed receives the row number and a URL for showDetail
                            // filtered by this row's management number, which then lists every
                            // item under that number.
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
                    // Desktop process columns use the same code`name parsing as the phone layout.
                    // Each column is also kept in cols so its total can be shown in the toolbar.
                    for (String item : set) {
                        if (!Utils.isEmpty(item)) {
                            String[] arr = item.trim().split("`");
                            String procCode = arr[0];
                            if (arr.length > 1 && !Utils.isEmpty(arr[1])) {
                                DynamicDoubleField col = new DynamicDoubleField(grid, arr[1], procCode, 4);
                                // The URL is set unconditionally, so process cells link to
                                // detailOP even when the quantity is zero, unlike the planned and
                                // stock-in columns.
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
                            // The extra "tb" of "MK" tells detailAD to place this report in its
                            // back menu instead of the order plan query.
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
                    // The outstanding count is printed in red with the same "0.####" formatting as
                    // the phone layout.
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
                    // The button toggles the element with id tr{recNo}_1, the id used for this
                    // record's second grid line.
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
                    // A remark row is hidden when the remark is empty; the 备注 button above can
                    // still toggle it.
                    grid.setBeforeOutput((line) -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                    // The remark cell spans all master columns minus one, because the blank cell
                    // fills the first column. The count is taken here, after the dynamic process
                    // columns are added, so this line must stay after all master columns are
                    // created.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                }

                // Changing the closing date is offered only when the search filtered on status 2.
                if (dataRow.getInt("MKFinish_") == 2) {
                    footer.addButton("修改结案日期", "javascript:updateFinishDate()");
                }

                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                // Totals are computed over the whole result: the process columns collected in cols
                // (none on a phone), plus scrap and outstanding. The scrap caption links to
                // detailSrcapAll with an empty procCode, which makes that page label OutNum_ as
                // 转出数量.
                SumRecord sum = new SumRecord(dataOut);
                cols.forEach(col -> sum.addField(col.getField()));
                sum.addField("SrcapNum_", "NotFNum").run();
                new StrongItem(section4).setName("<a href=\"TFrmProProcess.detailSrcapAll?procCode=\" style=\"margin-left: -0.5em;\" target=\"_blank\">报废数量</a>").setValue(sum.getDouble("SrcapNum_"));
                pluginsList.forEach(plugin -> plugin.execute_attachDataTotal(section4, dataOut));
                new StrongItem(section4).setName("未交数量").setValue(sum.getDouble("NotFNum"));
                cols.forEach(col -> new StrongItem(section4).setName(col.getName()).setValue(sum.getDouble(col.getField())));
                // Print and export plugins receive the search's ServiceSign, so they only run
                // after a successful query.
                pluginsList.forEach(plugin -> plugin.execute_attachPrint(section2, svr));
                var section3 = new UISheetExportUrl(toolbar);
                var url1 = section3.addUrl();
                url1.setName("导出Excel");
                url1.setSite("TFrmProProcess.exportProc");
                // The export link carries the service id and export key of this search.
                // printMKDetail reads the saved search data back through that same export key.
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                pluginsList.forEach(plugin -> plugin.execute_attachExport(this, section3, svr));
            }
            String msg = jspPage.getValue(buff, "msg");
            // The message left by an action method is shown once and then cleared, so a refresh
            // does not repeat it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hooks a plugin implements to extend the report. The menu and footer hooks run on every
     * request. attachDataTotal, attachPrint and attachExport run only after a successful search,
     * with the totals section, the link section or the export section as appropriate.
     */
    public interface TFrmProProcess_executeImpl extends PluginsImpl {
        void execute_attachMenu(UISheetUrl sheetUrl);

        void execute_attachFooter(UIFooter footer);

        void execute_attachExport(IHandle handle, UISheetExportUrl exportUrl, ServiceSign svr);

        void execute_attachDataTotal(UISheetLine sheetLine, DataSet dataSet);

        void execute_attachPrint(UISheetUrl sheetUrl, ServiceSign svr);
    }

    /**
     * 导出Excel
     */
    public IPage exportProc() throws WorkingException {
        // Points the export queue at the main page with pageno=1, the parameter that makes execute
        // run its search branch.
        return new ExportExcelQueue(this).export("TFrmProProcess?pageno=1", "TFrmProProcess", "TFrmProProcess.export");
    }

    // 保存
    public IPage save() throws IOException {
        // Saves edited remarks. It reads a JSON dataset from "data", copies only TBNo_, It_ and
        // Remark_ from each row, and calls updateRemark. The ResultMessage is written straight
        // into the response body, and returning null means no page is rendered.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // eof right after setJson means the JSON held no rows; the request is rejected before any
        // service call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return null;
        }
        DataSet dataIn = new DataSet();
        // Rewinds the parsed rows so fetch visits each one from the first.
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }

        ServiceSign svr = ManufactureServices.TAppProProcess.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    //打印
    public IPage printPDF() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");

            if (tbNos == null) {
                buff.setValue("msg", "请先勾选需要打印的记录！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // index is the number of rows per group: 3, or 4 for one corporation number. The same
            // value is also sent to the service as "Index".
            int index = 3;
            if ("184020".equals(getCorpNo())) {
                index = 4;
            }

            // 去掉参数中的方括号后按逗号拆分
            String arr = tbNos[0].replace("[", "").replace("]", "");
            // After this split, each element is one order, item and part-code string.
            tbNos = arr.split(",");

            DataSet dataSet;

            ServiceSign processSvr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
            if (processSvr.isFail()) {
                throw new WorkingException(processSvr.message());
            } else {
                dataSet = processSvr.dataOut();
            }

            // Without any maintained process there is nothing to loop over, so the user is sent
            // back with a message.
            if (dataSet.eof()) {
                String msg = "请先在【生产工序管理】中维护好相应工序再进行打印！";
                buff.setValue("msg",msg);
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }
            List<DataSet> list = new LinkedList<>();
            for (String item : tbNos) {
                // Each element must contain a backtick, since the item is taken from the second
                // part.
                String tbNo = item.split("`")[0].trim();
                String it = item.split("`")[1].trim();
                dataSet.first();
                while (dataSet.fetch()) {
                    DataRow headIn = new DataRow().setValue("OrdNo_", tbNo).setValue("OrdIt_", it)
                            .setValue("ProcCode_", dataSet.getString("Code_")).setValue("Index", index);
                    ServiceSign svr = ManufactureServices.TAppODToTB.getPrintData.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }
                    DataSet dataOut = svr.dataOut();
                    DataSet data = new DataSet();
                    while (dataOut.fetch()) {
                        // A new group starts at rows 1, 1+index, 1+2·index and so on. With index 3
                        // and 7 rows: row 1 starts group A (nothing to flush yet), row 4 flushes A
                        // (rows 1–3), row 7 flushes B (rows 4–6), and the flush after the loop
                        // adds C (row 7). An empty result adds no group.
                        if ((dataOut.recNo() - 1) % index == 0) {
                            if (!data.eof()) {
                                list.add(data);
                            }
                            data = new DataSet();
                        }
                        // Every group gets the service's head values, so each printed group
                        // carries its own copy of the header.
                        data.head().copyValues(dataOut.head());
                        data.append().copyRecord(dataOut.current());
                    }
                    if (!data.eof()) {
                        list.add(data);
                    }

                }
            }
            // An empty list means no process returned rows for any selected item.
            if (list.size() == 0) {
                buff.setValue("msg", "没有符合条件的数据，请确认勾选商品是否存在工序报价！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            String fastPrint = getRequest().getParameter("fastPrint");
            // With fastPrint set, the print count is recorded for each selected item before the
            // PDF is generated. The first failure stops printing and reports that service's
            // message.
            if ("true".equals(fastPrint)) {
                for (String item : tbNos) {
                    // 记录打印次数
                    String tbNo = item.split("`")[0].trim();
                    String it = item.split("`")[1].trim();
                    LocalService printSvr = new LocalService(this, "TAppODToTB.proProcessPrintTimes");
                    if (!printSvr.exec("OrdNo_", tbNo, "OrdIt_", it)) {
                        buff.setValue("msg", printSvr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }
                }
            }

            TranProcCostReport export = new TranProcCostReport(getResponse());
            export.setList(list);
            // The report receives the full list of groups and the first group; returning null
            // leaves the response as written by the report.
            export.export(list.get(0));
            return null;
        }
    }

    // 单项结案、反结案
    public IPage update() {
        // 获取表单提交上来的变量
        String chk = getRequest().getParameter("checkboxName");
        // Handles single-item closing and reopening from the finishRemark dialog. tbNo is a
        // comma-separated list of backtick triples. Every row sent to update_finish carries the
        // same status, remark and closing date.
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        String newFinishDate = getRequest().getParameter("newFinishDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String tbNoStr = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNoStr)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            String[] tbNos = tbNoStr.split(",");
            // checkboxName is only tested for presence; its value is not used further.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            DataSet dataIn = new DataSet();
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    // At least order number and item are required. A missing part code becomes an
                    // empty string, as the existing note explains.
                    if (arr.length < 2) {
                        buff.setValue("msg", String.format("数据 %s 不正确，请刷新后重试！", tbNo));
                        return new RedirectPage(this, "TFrmProProcess");
                    }
                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                    dataIn.setValue("It_", arr[1]);
                    // 料号为空时 split 会丢掉末尾的空段
                    dataIn.setValue("PartCode_", arr.length > 2 ? arr[2] : "");
                    dataIn.setValue("Value", newStatus);
                    dataIn.setValue("FinishRemark_", finishRemark);
                    dataIn.setValue("FinishDate_", newFinishDate);
                }
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcess");
            } else {
                // On success, status 2 shows the service's checkMsg when it returned one,
                // otherwise a fixed completion text. Status 0 shows the reopen text. Any other
                // status leaves the buffered message unchanged.
                if ("2".equals(newStatus)) {
                    String checkMsg = svr.dataOut().head().getString("checkMsg");
                    buff.setValue("msg", Utils.isEmpty(checkMsg)? "单项结案，执行完成！" : checkMsg);
                }
                if ("0".equals(newStatus)) {
                    buff.setValue("msg", "单项反结案，执行完成！");
                }
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    //拆分
    public IPage splitMK() {
        // Splits checked lines of one order onto a new delivery date. The order number goes in the
        // head, the items become rows, and splitMKDetail either returns a new order number or an
        // empty one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的订单记录！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            String receiveDate = getRequest().getParameter("receiveDate");
            if (receiveDate == null || "".equals(receiveDate)) {
                buff.setValue("msg", "订单交期为空，不允许进行拆分！");
                // This redirect adds submit=true, so the main page reruns its search. The other
                // redirects in this method return to the bare form.
                return new RedirectPage(this, "TFrmProProcess?submit=true");
            }
            String remark = getRequest().getParameter("splitRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ReceiveDate_", receiveDate);
            dataIn.head().setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");
                // All checked items must share one order number. For example MK1`1 then MK1`3
                // passes, while MK1`1 then MK2`1 is rejected at the second item. The first item is
                // never rejected because oldTbNo starts empty.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一生产订单的明细进行拆分！");
                    return new RedirectPage(this, "TFrmProProcess");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String str, tbNo = svr.dataOut().head().getString("TBNo_");
                // A returned order number means a new order was created and is linked in the
                // message. An empty one means the service only changed the delivery date.
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format("拆分订单成功，单号为：%s ", url);
                } else {
                    str = "订单交期变更完成";
                }
                buff.setValue("msg", str);
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * 领料明细
     */
    public IPage detailBA() throws DataValidateException {
        // 创建页面对象
        UICustomPage jspPage = new UICustomPage(this);

        // Lists pick records for an order item. The page can nest: rows with a sub-part code get a
        // "+" control that loads this same method filtered by that part, and pid carries the
        // parent row path.
        jspPage.addScriptFile("js/make/report/TFrmProProcess.js");

        // 指定页头内容
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("领料明细");

        // 单据信息
        String tbNo = getRequest().getParameter("tbNo");
        String its = getRequest().getParameter("it");
        String partCode = getRequest().getParameter("partCode");
        String pid = getRequest().getParameter("pid");
        // Both null and empty are rejected for order number and item; stopRun throws, so nothing
        // below runs without them.
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, its);
        DataValidateException.stopRun("订单单序不允许为空！", "", its);

        //领料单信息
        DataRow dataRow = DataRow.of(
                "TB_", TBType.BA.name(),
                "TBNo_", tbNo,
                "It_", its);
        // partCode is set only when non-blank, so the top-level call lists all picks and nested
        // calls narrow to one part.
        if (!Utils.isBlank(partCode)) {
            dataRow.setValue("PartCode_", partCode);
        }
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataRow);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        OperaField col0 = new OperaField(grid, "", 2);
        col0.setField("opera2");
        // The value is reset for every row because the same field object renders all rows; only
        // rows with IsPartCode_ show "+". The row id extends the parent path, so pid "2" and
        // record 3 give "2-3", and a top-level record 3 gives "3".
        col0.createUrl((record, url) -> {
            col0.setValue("");
            if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                col0.setValue("+");
                String detailUrl = String.format("TFrmProProcess.detailBA?tbNo=%s&it=%s&partCode=%s", tbNo, its, record.getString("IsPartCode_"));
                String it = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                // Both values are escaped by jsString because they are placed inside single-quoted
                // JavaScript arguments in the link.
                url.setSite(String.format("javascript:showBillDetailed('%s','%s')", jsString(it), jsString(detailUrl)))
                        .setCssStyle("font-size: 1.6rem");
            }
        });
        TBLinkField col1 = new TBLinkField(grid, "领料单号", "TBNo_");
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col8 = new DoubleField(grid, "应领数量", "NeedNum_", 4);
        DoubleField col5 = new DoubleField(grid, "已领数量", "Num_", 4);
        DoubleField col9 = new DoubleField(grid, "超领数量", "OutstripNum", 4);
        DateField col6 = new DateField(grid, "单据日期", "TBDate_", 5);
        StringField col7 = new StringField(grid, "部门名称", "DeptName_", 4);
        UserField col10 = new UserField(grid, "制单人员", "AppUser_", "AppName_");
        UserField col11 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");

        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col10, col11).setTable(true);
        }

        // 建立 Bottom 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("领料明细列表！");

        // The total covers Num_, the picked quantity, only; the required and excess quantities are
        // not summed.
        double numSum = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            numSum += dataOut.getDouble("Num_");
        }
        UISheetLine sheetLine = new UISheetLine(toolbar);
        sheetLine.setCaption("数据合计");
        new StrongItem(sheetLine).setName("数量").setValue(numSum);
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord url = sheetUrl.addUrl();
        url.setName("生产领料单");
        url.setSite("TFrmTranBA");
        return jspPage;

    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Lists stock-in records for an order item, with a phone chunk layout or a desktop grid.
     */
    public IPage detailAD() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        String tbType = this.getRequest().getParameter("tb");
        // "tb" chooses the back link: "MK" returns to this report, and any other value or none
        // goes to the order plan query.
        if (TBType.MK.name().equals(tbType))
            header.addLeftMenu("TFrmProProcess", "生产进度表");
        else
            header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        header.setPageTitle("入库明细");
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        // SearchDetail is the same service detailBA uses, here with the AD document type instead
        // of BA.
        ServiceSign smvr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this,
                DataRow.of("TB_", TBType.AD.name(), "TBNo_", tbNo, "It_", it));
        if (smvr.isFail()) {
            page.setMessage(smvr.message());
            return page;
        }
        DataSet dataOut = smvr.dataOut();
        if (this.getClient().isPhone()) {
            VuiChunk band = new VuiChunk(page.getContent());
            band.dataSet(dataOut);
            band.strict(false);
            SsrBlockStyleDefault bsDefault = band.defaultStyle();
            SsrChunkStyleCommon bsCommon = new SsrChunkStyleCommon();
            VuiBlock2101 line0 = new VuiBlock2101(band);
            line0.slot0(bsDefault.getIt());
            line0.slot1(bsCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
            VuiBlock3201 line1 = new VuiBlock3201(band);
            line1.slot0(bsCommon.getCustomString("入库单号", "TBNo_",
                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
            line1.slot1(bsDefault.getString2("单序", "It_"));
            line1.slot2(bsDefault.getString2("单位", "Unit_"));

            VuiBlock3201 line2 = new VuiBlock3201(band);
            line2.slot0(bsDefault.getNumber("入库数量", "Num_"));
            line2.slot1(bsDefault.getString2("部门代码", "DeptCode_"));
            line2.slot2(bsDefault.getString2("部门名称", "DeptName_"));
        } else {
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            TBLinkField link = new TBLinkField(grid, "入库单号", "TBNo_");

            StringField tbIt = new StringField(grid, "单序", "It_", 3);
            // 品名规格
            new DescSpecField(grid, "品名规格", "PartCode_");
            StringField unit = new StringField(grid, "单位", "Unit_", 3);
            unit.setAlign("center");
            new DoubleField(grid, "入库数量", "Num_", 4);

            new StringField(grid, "部门代码", "DeptCode_", 4);
            new StringField(grid, "部门名称", "DeptName_", 4);
        }
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("入库明细列表！");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord link = sheetUrl.addUrl();
        link.setName("完工入库单");
        link.setSite("TFrmTranAD");
        return page;
    }

    /**
     * Lists work orders dispatched for an order item, totalling dispatched quantity Num_ in the
     * toolbar.
     */
    public IPage detailPlan() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("派工明细");
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        // This service takes OrdNo_ and OrdIt_ rather than the TBNo_ and It_ used by SearchDetail.
        ServiceSign smvr = ManufactureServices.TAppODToTB.getDetailPlan.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (smvr.isFail()) {
            page.setMessage(smvr.message());
            return page;
        }
        DataSet dataOut = smvr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);

        // 订单单号
        TBLinkField ordNo = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
        // 派工单号
        StringField tbNo2 = new StringField(grid, "派工单号", "TBNo_", 5);
        tbNo2.createUrl((record, link) -> {
            link.setSite("TFrmWorkPlan.modifyWork");
            link.putParam("tbNo", record.getString("TBNo_"));
        });
        // 派工单序
        StringField it2 = new StringField(grid, "派工单序", "It_", 3);
        // 品名规格
        DescSpecField item = new DescSpecField(grid, "品名规格", "PartCode_");
        item.setShortName("");
        StringField unit = new StringField(grid, "单位", "Unit_", 3);
        unit.setAlign("center");
        DoubleField planNum = new DoubleField(grid, "派工数量", "Num_", 4);
        DoubleField retNum = new DoubleField(grid, "退料数量", "BackNum_", 4);
        DoubleField prodNum = new DoubleField(grid, "实际派工数量", "RealNum_", 4);
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(item);
            grid.addLine().addItem(ordNo).setTable(true);
            grid.addLine().addItem(tbNo2, it2).setTable(true);
            grid.addLine().addItem(unit, planNum).setTable(true);
            grid.addLine().addItem(retNum, prodNum).setTable(true);
        }
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("派工明细列表！");

        // 统计数量
        double SumNum = 0;
        // Rewinds after the grid was built over the same dataset, so the sum starts from the first
        // row.
        dataOut.first();// 把指针移到最前
        while (dataOut.fetch()) {
            SumNum += dataOut.getDouble("Num_");
        }

        // 增加合计行
        UISheetLine line = new UISheetLine(toolbar);
        line.setCaption("数据合计");
        new StrongItem(line).setName("数量").setValue(SumNum);

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord link1 = sheetUrl.addUrl();
        link1.setName("生产订单");
        link1.setSite("TFrmTranMK");
        UrlRecord link2 = sheetUrl.addUrl();
        link2.setName("销售订单");
        link2.setSite("TFrmTranOD");
        return page;
    }

    /**
     * Lists outbound records for an order item; on a phone the grid is regrouped into three lines.
     */
    public IPage detailOut() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("出货明细");
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        ServiceSign smvr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (smvr.isFail()) {
            page.setMessage(smvr.message());
            return page;
        }
        DataSet dataOut = smvr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);

        ItField id = new ItField(grid);

        // 出库单号
        TBLinkField tbNo1 = new TBLinkField(grid, "出库单号", "TBNo_");
        // 单序
        StringField it1 = new StringField(grid, "单序", "It_", 3);
        // 品名规格
        DescSpecField item = new DescSpecField(grid, "品名规格", "PartCode_");
        item.setShortName("");
        StringField unit1 = new StringField(grid, "单位", "Unit_", 3);
        unit1.setAlign("center");
        // 数量
        DoubleField planNum1 = new DoubleField(grid, "出库数量", "Num_", 4);
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(id, item);
            grid.addLine().addItem(tbNo1, it1).setTable(true);
            grid.addLine().addItem(unit1, planNum1).setTable(true);

        }
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("出库明细列表！");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord link1 = sheetUrl.addUrl();
        link1.setName("销售单");
        link1.setSite("TFrmTranBC");
        return page;
    }

    /**
     * Lists scrap records for an order item, with totals of input, transferred, scrapped quantity
     * and scrap amount.
     */
    public IPage detailSrcap() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("报废明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmProProcess.detailSrcap")) {
            // Order and item come through page.getValue with this method's own buffer key, while
            // the links from the main page pass them as the tbNo and it parameters.
            String ordNo = page.getValue(buff, "tbNo");
            String ordIt = page.getValue(buff, "it");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine("商品报废明细");
            sheetHelp.addLine("订单号：" + ordNo);
            sheetHelp.addLine("订序：" + ordIt);

            ServiceSign smvr = ManufactureServices.TAppODToTB.getSrcapDetail.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (smvr.isFail()) {
                page.setMessage(smvr.message());
                return page;
            }
            DataSet dataOut = smvr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk band = new VuiChunk(page.getContent());
                band.dataSet(dataOut);
                band.strict(false);
                SsrBlockStyleDefault bsDefault = band.defaultStyle();
                SsrChunkStyleCommon bsCommon = new SsrChunkStyleCommon();
                // 第一行
                VuiBlock2101 line0 = new VuiBlock2101(band);
                line0.slot0(bsDefault.getIt());
                line0.slot1(bsCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // 第二行
                VuiBlock3201 line1 = new VuiBlock3201(band);
                line1.slot0(bsCommon.getCustomString("入库单号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                line1.slot1(bsDefault.getString2("单序", "It_"));
                line1.slot2(bsDefault.getString2("制程", "ProcName_"));
                // 第三行
                VuiBlock3201 line2 = new VuiBlock3201(band);
                line2.slot0(bsDefault.getNumber("投产数量", "Num_"));
                line2.slot1(bsDefault.getNumber("转出数量", "OutNum_"));
                line2.slot2(bsDefault.getNumber("报废数量", "SrcapNum_"));
                // 第四行
                VuiBlock2201 line3 = new VuiBlock2201(band);
                line3.slot0(bsDefault.getNumber("进货价", "InUP_"));
                line3.slot1(bsDefault.getNumber("报废金额", "SrcapAmount"));
                line3.ratio(1, 2);
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                ItField ii = new ItField(grid);
                // 报工单号
                StringField tbNo = new StringField(grid, "报工单号", "TBNo_", 5);
                tbNo.createUrl((Record, link) -> {
                    link.setSite("TFrmBOMDayProduce.modify");
                    link.putParam("tbNo", Record.getString("TBNo_"));
                });
                // 单序
                StringField ord = new StringField(grid, "单序", "It_", 3);
                ord.setAlign("center");
                // 品名规格
                DescSpecField desc = new DescSpecField(grid, "品名规格", "PartCode_");
                // 制程
                StringField proc = new StringField(grid, "制程", "ProcName_", 4);
                // 数量
                DoubleField PlanNum = new DoubleField(grid, "投产数量", "Num_", 4);
                // 转出数量
                DoubleField OutNum = new DoubleField(grid, "转出数量", "OutNum_", 4);
                // 进货价
                DoubleField Price = new DoubleField(grid, "进货价", "InUP_", 4);
                // 报废数量
                DoubleField SrcapNum = new DoubleField(grid, "报废数量", "SrcapNum_", 4);
                // 报废金额
                DoubleField SrcapAmount = new DoubleField(grid, "报废金额", "SrcapAmount", 4);
                // The remark line holds a blank cell and a read-only Remark_. Here the remark
                // spans the full field count, unlike the main page, which subtracts one.
                StringField mark = new StringField(grid.getLine(1), "", "_blank");
                mark = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                mark.setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // Rows with an empty remark get no remark line.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // 增加合计行
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            SumRecord sums = new SumRecord(dataOut);
            sums.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount");
            sums.run();
            new StrongItem(line).setName("投产数量").setValue(sums.getDouble("Num_"));
            new StrongItem(line).setName("转出数量").setValue(sums.getDouble("OutNum_"));
            new StrongItem(line).setName("报废数量").setValue(sums.getDouble("SrcapNum_"));
            new StrongItem(line).setName("报废金额").setValue(sums.getDouble("SrcapAmount"));
        }
        return page;
    }

    /**
     * 返工明细页面
     *
     * @return IPage
     */
    public IPage detailRework() {
        // Lists rework records for an order item. It mirrors detailSrcap with rework quantity and
        // amount, and its grid keeps the remark line on both clients.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("返工明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.detailRework")) {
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
            DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            DoubleField col8 = new DoubleField(grid, "进货价", "InUP_", 4);
            DoubleField col7 = new DoubleField(grid, "返工数量", "ReworkNum_", 4);
            DoubleField col9 = new DoubleField(grid, "返工金额", "ReworkAmount", 4);
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // Set before the phone layout lines are added, so the span uses the master line's
            // field count.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            // 手机版表格
            if (this.getClient().isPhone()) {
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
        // Shows scrap records across the whole current main-page search, optionally for one
        // process, with totals and an Excel export.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("报废汇总明细");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品报废汇总明细");
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmProProcess.class.getSimpleName() + ".detailSrcapAll")) {
            // The second buffer is the main page's, where execute saved the last search under
            // "searchField". Without a prior search the string may be empty, which leaves headIn
            // without search conditions.
            try(MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmProProcess.class.getSimpleName())) {
                String procCode = jspPage.getValue(buff, "procCode");
                String str = buffSearch.getString("searchField");
                DataRow headIn = new DataRow().setJson(str);
                // The process code is the only value added to the saved search before calling the
                // service.
                headIn.setValue("ProcCode_", procCode);

                ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetailAll.callLocal(this, headIn);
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
                // An empty process code labels OutNum_ as 转出数量; any process code labels it 组装报废.
                // The same caption is used in the totals below.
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
                if (!StdCommon.CUSTOMER_HengWang(this)) {
                    // The scrap rate is printed with a "%" appended, and the column exists only
                    // when this customer check is false. On a phone its line is added only if the
                    // column exists.
                    col10 = new DoubleField(grid, "报废率", "SrcapRate_", 4);
                    col10.createText((record, html) -> {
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
                    if (col10 != null) {
                        grid.addLine().addItem(col10).setTable(true);
                    }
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
                // The export link carries this search's service id and export key for exportSrcap.
                section3.addUrl().setSite(TFrmProProcess.class.getSimpleName() + ".exportSrcap").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

                // 显示提示信息
                String msg = jspPage.getValue(buff, "msg");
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
        // Exports the scrap summary through the queue, re-rendering detailSrcapAll with either the
        // default template or, when the customer check is true, the alternative template.
        String templateId = TFrmProProcess.class.getSimpleName() + ".exportSrcap";
        // 特定客户使用专用导出模板
        if(StdCommon.CUSTOMER_HengWang(this)) {
            templateId = TFrmProProcess.class.getSimpleName() + ".exportSrcap_184013";
        }
        return new ExportExcelQueue(this)
                .export(TFrmProProcess.class.getSimpleName() + ".detailSrcapAll", templateId);
    }

    // 报工明细
    public IPage detailOP() {
        // Lists work reports for one process of an order item, with quantity totals. Layout
        // depends on the client, on one corporation number, and on whether extra OP fields are
        // enabled.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmProProcess.class.getSimpleName(), "生产进度表");
        header.setPageTitle("报工明细");

        // The buffer key is "TFrmProProcess.detail", not this method's name, so its stored values
        // live under that shared key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmProProcess.class.getSimpleName() + "." + "detail")) {

            // 取出点击的制程
            String procCode = jspPage.getValue(buff, "procCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            // 表单工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 工具条标题
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品报工单明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);

            ServiceSign callLocal = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString2("单据编号", "TBNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    // The link type is taken from the first two characters of the document number,
                    // so each row opens the form for its own document type.
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("TBNo_").substring(0, 2)));
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getHref();
                }));

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowString2("单序", "It_"));
                block1.slot1(chunkStyle.getRowString2("制程", "ProcName_"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber("投产数量", "Num_"));
                block2.slot1(chunkStyle.getRowNumber("转出数量", "OutNum_"));
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowNumber("报废数量", "SrcapNum_"));
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("单据日期", "TBDate_"));
                block4.slot1(chunkStyle.getRowString2("部门名称", "DeptName"));

                // 224023 显示报工人员，其余显示作业员
                if ("224023".equalsIgnoreCase(this.getCorpNo())) {
                    if (CorpConfig.enableOPFields(this)) {
                        block6.slot1(chunkStyle.getRowString2("技术员", "TechnicianName_"));
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(chunkStyle.getRowString2("报工人员", "StaffCodesName_"));
                    } else {
                        block6.slot1(chunkStyle.getRowString2("报工人员", "StaffCodesName_"));
                    }
                } else {
                    if (CorpConfig.enableOPFields(this)) {
                        block6.slot1(chunkStyle.getRowString2("技术员", "TechnicianName_"));
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(chunkStyle.getRowString2("作业员", "WatchStaffName_"));
                    } else {
                        block6.slot1(chunkStyle.getRowString2("作业员", "WatchStaffName_"));
                    }
                }
            } else {
                DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(dataGrid);
                // 明细
                new TBLinkField(dataGrid, "单据编号", "TBNo_");
                StringField it = new StringField(dataGrid, "单序", "It_", 3);
                it.setAlign("center");
                new DescSpecField(dataGrid, "品名规格", "PartCode_");
                new StringField(dataGrid, "制程", "ProcName_", 4);
                // The desktop grid always shows the operator, adds the technician when OP fields
                // are enabled, and adds 报工人员 only for this corporation.
                if (CorpConfig.enableOPFields(this))
                    new StringField(dataGrid, "技术员", "TechnicianName_", 4);
                new StringField(dataGrid, "作业员", "WatchStaffName_", 4);

                if ("224023".equalsIgnoreCase(this.getCorpNo()))
                    new StringField(dataGrid, "报工人员", "StaffCodesName_", 4);

                new DoubleField(dataGrid, "投产数量", "Num_", 4);
                new DoubleField(dataGrid, "转出数量", "OutNum_", 4);
                new DoubleField(dataGrid, "报废数量", "SrcapNum_", 4);
                new DateField(dataGrid, "单据日期", "TBDate_");
                new StringField(dataGrid, "部门名称", "DeptName", 4);
                OperaField line01 = new OperaField(dataGrid);
                line01.setWidth(3);
                line01.setField("opera2");
                line01.setValue("备注");
                line01.setName("备注");
                line01.setShortName("");
                // The button toggles the remark line whose id is built from the record number, the
                // same convention the main page uses.
                line01.createUrl((record, url) -> url
                        .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                new StringField(dataGrid.getLine(1), "", "_blank");
                new StringField(dataGrid.getLine(1), "备注", "Remark_", 2).setReadonly(true);

                dataGrid.getLine(1).getCell(1).setColSpan(dataGrid.getMasterLine().getFields().size());
                dataGrid.setBeforeOutput(e -> {
                    e.setVisible(!"".equals(e.dataSet().getString("Remark_")));
                });
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();

            new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
        }
        return jspPage;
    }

    // 打开明细
    public IPage showDetail() {
        // Lists every item under one management number with its process quantities. It is opened
        // from the management-number link on the main grid.
        UICustomPage jspPage = new UICustomPage(this);

        String manageNo = getRequest().getParameter("manageNo");

        String TBDate_From = "", TBDate_To = "";
        // The date range is read from the main page's buffer, so the breakdown uses the range of
        // the last main-page search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmProProcess.class.getSimpleName())) {
            TBDate_From = jspPage.getValue(buff, "TBDate_From");
            TBDate_To = jspPage.getValue(buff, "TBDate_To");
        }

        // This is the same search service as the main page, here filtered by ManageNo_ and the
        // date range only.
        ServiceSign callLocal = ManufactureServices.TAppODToTB.SearchProPeocess.callLocal(this,
                DataRow.of("ManageNo_", manageNo, "TBDate_From", TBDate_From, "TBDate_To", TBDate_To));
        if (callLocal.isFail()) {
            jspPage.setMessage(callLocal.message());
            return jspPage;
        }

        DataSet dataOut = callLocal.dataOut();
        DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(dataGrid);
        new DescSpecField(dataGrid, "品名规格", "PartCode_");
        new DoubleField(dataGrid, "订单数", "Num_", 4);

        // The head "set" is parsed as on the main page, and each named process becomes a quantity
        // column.
        String str = dataOut.head().getString("set");
        str = str.replace("[", "").replace("]", "");
        String[] set = str.split(",");

        // 每项形如 制程代码`制程名称
        for (String item : set) {
            if (Utils.isEmpty(item)) {
                continue;
            }

            String[] arr = item.trim().split("`");
            String procCode = arr[0];
            String procName = arr[1];
            if (!Utils.isEmpty(procName)) {
                new DoubleField(dataGrid, procName, procCode, 4);
            }
        }

        new DoubleField(dataGrid, "入库数", "ADNum_", 4);
        return jspPage;
    }

    /**
     * Searches order material usage against standard cost. Unlike the main page, it calls the
     * service on every request, with this month's range as the default.
     */
    public IPage makeListAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmProProcess.class.getSimpleName(), "生产进度表");
        header.setPageTitle("订单用料分析");

        // 表单工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 工具条标题
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询订单用料分析及领料明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmProProcess.class.getSimpleName() + "." + "makeListAnalysis")) {

            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow form = new DataRow();
            search.action("TFrmProProcess.makeListAnalysis").buffer(buff).dataRow(form).strict(false);
            int displayReset = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_makeListAnalysis_search");
            if (!isPhone()) {
                displayReset = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_makeListAnalysis_search_pc");

            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            // MaxRecord_ is set after its block is added but before readAll, so the default still
            // applies when the request carries none.
            form.setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString("订单单号", "TBNo_"));
            search.addBlock(formStyle.getDateRange("单据日期", "DateFrom_", "DateTo_").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")).display(0);

            form.setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            form.setValue("DateTo_", new FastDate());

            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            // The over-pick filter maps empty to all, "1" to over-picked and "2" to not
            // over-picked.
            search.addBlock(formStyle.getString("超领否", "OverTake").toMap("", "所有").toMap("1", "已超领")
                    .toMap("2", "未超领")).display(displayReset);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            ServiceSign callLocal = ManufactureServices.TAppODToTB.searchMakeListAnalysis.callLocal(this, search.dataRow());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getCustomString("订单单号", "OrdNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "OrdNo_")));
                // The detail link opens analysisDetail for this row's order number.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmProProcess.analysisDetail");
                    url.putParam("tbNo", dataOut.getString("OrdNo_"));
                    return url.getUrl();
                }).text("明细"));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("管理编号", "ManageNo_"));
                block11.slot1(chunkStyle.getString2("订单日期", "TBDate_"));
                block11.slot2(chunkStyle.getNumber("标准材料成本", "CostAmount1"));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("实际领料成本", "CostAmount2"));
                block21.slot1(chunkStyle.getString2("完成否", "FinishName"));
                block21.slot2(chunkStyle.getString2("超领否", "TakeName"));

                // 214021 额外显示客户、型号及配置
                if ("214021".equalsIgnoreCase(this.getCorpNo())) {
                    VuiBlock3201 block31 = new VuiBlock3201(chunk);
                    block31.slot0(chunkStyle.getString2("客户名称", "CusName_"));
                    block31.slot1(chunkStyle.getString2("产品型号", "PartModel_"));
                    block31.slot2(chunkStyle.getString2("面料", "ConfigML_"));
                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    block4.slot0(chunkStyle.getRowString2("规格", "ConfigGG_"));
                }

            } else {
                DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(dataGrid);
                // 明细
                new TBLinkField(dataGrid, "订单单号", "OrdNo_");
                new StringField(dataGrid, "管理编号", "ManageNo_", 6);

                new DateField(dataGrid, "订单日期", "TBDate_");
                // 214021 额外显示客户、型号及配置
                if ("214021".equalsIgnoreCase(this.getCorpNo())) {
                    new StringField(dataGrid, "客户名称", "CusName_", 6);
                    new StringField(dataGrid, "产品型号", "PartModel_", 6);
                    new StringField(dataGrid, "面料", "ConfigML_", 6);
                    new StringField(dataGrid, "规格", "ConfigGG_", 6);
                }

                new DoubleField(dataGrid, "标准材料成本", "CostAmount1", 6);
                new DoubleField(dataGrid, "实际领料成本", "CostAmount2", 6);
                new StringField(dataGrid, "完成否", "FinishName", 4);
                new StringField(dataGrid, "超领否", "TakeName", 4);
                OperaField opera = new OperaField(dataGrid, "内容", 3);
                opera.setValue("明细");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmProProcess.analysisDetail");

                    url.putParam("tbNo", record.getString("OrdNo_"));
                });

            }
        }
        return jspPage;
    }

    /**
     * Lists the material lines of one order with required, picked and difference quantities and
     * amounts. Picked quantities link to takeDetail.
     */
    public IPage analysisDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.addLeftMenu("TFrmProProcess.makeListAnalysis", "订单用料分析");
        header.setPageTitle("领料明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess.analysisDetail")) {
            // The order number comes through getValue with this method's own buffer key; the links
            // pass it as tbNo.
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
            // This corporation gets an extra column linking the part code to PartInfo with the
            // description and spec beside it. On a phone it is placed on its own final line.
            if ("194005".equals(getCorpNo())) {
                col0 = new StringField(grid, "品名规格", "Code_", 10);
                col0.createText((record, html) -> html.print("<a href=\"PartInfo?code=%s\">%s</a>  %s",
                        record.getString("Code_"), record.getString("PDesc"), record.getString("PSpec")));
            }
            // When the per-item option is on, the order item column is shown; its OrdIt_ value is
            // also passed by the picked-quantity link.
            if (EnableMakelistbByIt.isOn(this)) {
                new StringField(grid, "订序", "OrdIt_", 3).setAlign("center");
            }
            StringField col11 = new StringField(grid, "料品编号", "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, "材料名称", "PartCode_");
            col1.setShortName("");

            DoubleField col10 = new DoubleField(grid, "账面库存", "Stock_", 4);
            DoubleField col2 = new DoubleField(grid, "需求数量", "NeedNum_", 4);
            DoubleField col3 = new DoubleField(grid, "已领数量", "TakeNum_", 4);
            // The link passes part, order and order item to takeDetail, which uses all three to
            // filter the pick records.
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
                    // The totals cover cost, pick and difference amounts only; quantities are not
                    // summed.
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

            // The phone line layout is added after the toolbar is built; it depends only on the
            // columns created above.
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
        // Exports the analysis detail through the queue, re-rendering analysisDetail with its
        // export template.
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.analysisDetail", "TFrmProProcess.exportAnalysisDetail");
    }

    //领料明细
    public IPage takeDetail() {
        // Lists the pick records behind one picked quantity. It reads ordNo, ordIt and partCode
        // directly from the request, as sent by analysisDetail's link.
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
        // Shows output value of unfinished orders. It uses the older search service with the
        // status forced to unfinished, and queries only on submit or when a page number is
        // present.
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
            // Defaults match the main page: four months back to the month start, up to today, and
            // 500 records.
            dataIn.setValue("MaxRecord_", 500)
                    .setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            search.action("TFrmProProcess.notFinishAnalysis")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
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
            if (!(submit == null || "".equals(submit)) || !(pageno == null || "".equals(pageno))) { //判断是否查询还是已转页
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // MKFinish_ is fixed at 0 after copying the form values, so only unfinished lines
                // are returned.
                headIn.setValue("MKFinish_", 0);
                // The category path is split into up to three class levels, as on the main page.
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
                    // Totals cover the outstanding quantity and the amount OutUPAmount.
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
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportNotFinish() throws WorkingException {
        // Re-runs notFinishAnalysis with pageno=1 so its search branch executes for the export.
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.notFinishAnalysis?pageno=1", "TFrmProProcess.notFinishAnalysis", "TFrmProProcess.exportNotFinish");
    }

    public IPage exportPiecework() throws WorkingException {
        // Uses the same main-page source as exportProc, with a different template.
        return new ExportExcelQueue(this)
                .export("TFrmProProcess?pageno=1", "TFrmProProcess", "TFrmProProcess.exportPiecework");
    }

    // 批量打印
    public IPage sendBatchPrint() {
        // Hands the checked items to the print-sending page through its "FrmSendPrint" buffer. A
        // missing selection instead leaves a message in the main buffer and returns there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess");) {
            String[] tbNos = this.getRequest().getParameterValues("tbNos");
            if (tbNos == null) {
                buff2.setValue("msg", "请先勾选需要打印的记录！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            } else {
                // These buffer values tell the print page what to print and where to return;
                // "tbNos" holds the raw checkbox values in backtick format.
                buff.setValue("command", "printFile");
                buff.setValue("printClassName", "TFrmProProcess");
                buff.setValue("tbNos", tbNos);
                buff.setValue("tb", "");
                buff.setValue("lastUrl", "TFrmProProcess");
            }
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    //打印生产明细
    public IPage printMKDetail() throws DocumentException, IOException {
        // Prints production details for the search behind an export key. It reads the saved
        // request data from the export-key buffer, flags it for printing, calls the service by id,
        // and writes a PDF report or, on failure, a PDF holding the message.
        String service = getRequest().getParameter("service");
        String exportKey = getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, new String[]{this.getUserCode(), exportKey})) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
            dataIn.head().setValue("_printMK_", true);
        }

        // Printing requires the search to have been filtered by management number, the "ManageNo"
        // search field of the main page.
        if (!dataIn.head().hasValue("ManageNo")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
                buff.setValue("msg", "请按管理编号查询后再打印！");
                return new RedirectPage(this, "TFrmProProcess");
            }
        }

        ServiceSign svr = new ServiceSign(service).callLocal(this, dataIn);
        if (svr.isOk()) {
            DataSet dataOut = svr.dataOut();
            // Rows are sorted by description and then spec before numbering, so RecNo reflects the
            // printed order. For example, three rows sorted to B, A, C by name would still be
            // numbered 1, 2, 3 in sorted order.
            dataOut.setSort(new String[]{"Desc_", "Spec_"});
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("RecNo", dataOut.recNo());
            }
            TranMKDetailReport_214011 export = new TranMKDetailReport_214011(getResponse());
            // The management number is copied from the request head the service received into the
            // output head for the report.
            dataOut.head().setValue("ManageNo_", svr.dataIn().head().getString("ManageNo"));
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    //打印派工单
    public IPage printProcTask() throws IOException, DocumentException {
        // Prints work tasks for the checked items. It sends their order numbers and items as rows
        // to getProcTaskData, and the report writes directly to the response.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            if (tbNos == null) {
                buff.setValue("msg", "请先勾选需要打印的记录！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }
            DataSet dataIn = new DataSet();
            for (String item : tbNos) {
                String tbNo = item.split("`")[0].trim();
                String it = item.split("`")[1].trim();
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("It_", it);
            }
            // 调用类获取数据
            ServiceSign svr = ManufactureServices.TAppODToTB.getProcTaskData.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }
            DataSet dataOut = svr.dataOut();
            TranMKProcTaskReport_214011 export = new TranMKProcTaskReport_214011(getResponse());
            export.export(dataOut);
        }
        return null;
    }

    //订单追踪
    public IPage orderTrack() {

        // 创建自定义页面
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("订单追踪表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 创建工具栏，并设置提示语
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询订单交期排产追踪");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess.orderTrack")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 创建默认单据日期范围，默认本月初至今天
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            // 查询设置，分别为action提交地址，buffer缓冲区，dataRow初始值，strict是否为精确查询
            search.action("TFrmProProcess.orderTrack").buffer(buff).dataRow(dataIn)
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_orderTrack_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_orderTrack_search_pc");
            }
            // 加入查询框
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "SearchText_").autofocus(true)));
            // 加入查询条件框
            search.addBlock(formStyle.getDateRange("单据日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(0);
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_",
                    new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击选择获取客户"))
                    .display(display);
            search.addBlock(formStyle.getDateRange("交期范围", "OutDate_From", "OutDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(new String[]{"showProductClassDialog"})
                    .placeholder("请点击选择大类")
                    .readonly(true))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            // 加载工具类配置文件并读取所有变量至底层中
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The category path is split into up to three levels, as on the main page.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // 重组查询条件生成入参传递至后端
            DataRow headIn = new DataRow();
            //传查询框里的值
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // 调用类获取数据
            ServiceSign svr = ManufactureServices.TAppODToTB.searchODTrack.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 获取返回的数据
            DataSet dataOut = svr.dataOut();
            // 创建列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 设置列表行号列
            ItField it = new ItField(grid);

            //增加订单额外信息
            StringField col1 = new StringField(grid, "订单", "ManageNo_", 5);

            StringField col2 = new StringField(grid, "成品编码", "PartCode_", 5);

            DateField col3 = new DateField(grid, "交期", "OutDate_");

            CusField col4 = new CusField(grid, "客户", "CusCode_", "CusName_");
            col4.setWidth(3);

            DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
            col5.setShortName("");

            DoubleField col6 = new DoubleField(grid, "数量", "MakeNum_", 3);
            DoubleField col7 = new DoubleField(grid, "入库", "InNum_", 3);
            DoubleField col8 = new DoubleField(grid, "尾数", "NotFNum", 3);
            DateField col9 = new DateField(grid, "下单", "TBDate_");
            DateField col10 = new DateField(grid, "完成时间", "FinishDate");
            DateField col11 = new DateField(grid, "入库时间", "InDate");

            RadioField col12 = new RadioField(grid, "装配", "MKFinish_", 3);
            col12.add("未完成", "已完成", "已结案")
                    .setAlign("center");

            BooleanField col13 = new BooleanField(grid, "BOM", "HasBOM", 3);
            col13.setBooleanText("是", "否");

            RadioField col14 = new RadioField(grid, "采购", "ToDA_", 4);
            col14.add("待采购", "已采购", "不需采购").setAlign("center");
            col14.createUrl((record, url) -> {
                url.setSite("TFrmPurPlan.modifyPur");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            RadioField col15 = new RadioField(grid, "派工", "ToWK_", 4);
            col15.add("待派工", "已派工", "不需派工").setAlign("center");
            col15.createUrl((record, url) -> {
                url.setSite("TFrmWorkPlan.modifyWork");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            //从dataOut表头的set中获取要展示的部门，再从dataOut中拿到对应值
            List<StringField> cols = new ArrayList<>();
            String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
            String[] set = str.split(",");  //如：[5031`外协] 获取外协
            for (String item : set) {
                if (!Utils.isEmpty(item)) {
                    String[] arr = item.trim().split("`");
                    String deptCode = arr[0];
                    String deptName = arr[1];
                    if (!Utils.isEmpty(deptName)) {
                        StringField col = new StringField(grid, deptName, deptCode, 4);
                        // Each department's value is read from a per-row field named management
                        // number, a backtick and department code. For example ManageNo_ "M1" with
                        // code "5031" reads field "M1`5031", so rows with another management
                        // number leave the cell blank.
                        col.setAlign("center").createText((record, html) -> {
                            String manageNo = record.getString("ManageNo_");
                            String filed = manageNo + "`" + deptCode;//字段名为 管理编号`部门代码
                            html.print(record.getString(filed));   //按动态字段名取值
                        });
                        cols.add(col);
                    }
                }
            }

            StringField col16 = new StringField(grid, "采购", "Pur", 3);
            col16.setAlign("center");

            // 手机版本行布局
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15, col16).setTable(true);
                // Department columns are paired two per phone line by advancing i a second time
                // inside the loop. For example, three columns give lines (0, 1) and (2). An odd
                // count leaves the last column alone on its line.
                for (int i = 0; i < cols.size(); i++) {
                    StringField col_0 = cols.get(i);
                    i++;
                    if (i == cols.size())
                        grid.addLine().addItem(col_0).setTable(true);
                    else {
                        StringField col_1 = cols.get(i);
                        grid.addLine().addItem(col_0, col_1).setTable(true);
                    }
                }

            }
        }
        return jspPage;
    }

    //订单追踪-派工进度表
    public IPage searchWorkPlan() {

        // 创建自定义页面
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页头标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("派工进度查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 创建工具栏，并设置提示语
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询派工进度");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess.searchWorkPlan")) {
            // 赋值JS代码
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            // 创建默认单据日期范围，默认本月初至今天
            DataRow dataIn = new DataRow();
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            // 查询设置，分别为action提交地址，buffer缓冲区，dataRow初始值，strict是否为精确查询
            search.action("TFrmProProcess.searchWorkPlan").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_searchWorkPlan_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getCodeName("生产部门", "DeptCode_", new String[]{"showDepartmentDialog"})));
            // 加入查询条件框
            search.addBlock(formStyle.getDateRange("派工日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // 加入普通框
            search.addBlock(formStyle.getString("管理编号", "ManageNo_").autofocus(true))
                    .display(0);
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            search.addBlock(formStyle.getString("结案状态", "MKFinish_")
                    .toMap("", "全部状态")
                    .toMap("0", "未完成")
                    .toMap("1", "已完成")
                    .toMap("2", "已结案"));
            // 加载工具类配置文件并读取所有变量至底层中
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询条件作为入参传递至后端
            DataRow headIn = search.dataRow();
            // 调用类获取数据
            ServiceSign svr = ManufactureServices.TAppODToTB.searchWorkPlan.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 获取返回的数据
            DataSet dataSet = svr.dataOut();
            // 创建列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            // 设置列表行号列
            ItField it = new ItField(grid);

            //增加订单额外信息
            TBLinkField col1 = new TBLinkField(grid, "生产订单", "OrdNo_", "OrdIt_");

            StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 4);

            DateField col3 = new DateField(grid, "派工时间", "TBDate_");

            StringField col4 = new StringField(grid, "派工单号", "TBNo_", 5);

            DescSpecField col5 = new DescSpecField(grid, "品名规格", "PartCode_");
            col5.setShortName("");

            DoubleField col6 = new DoubleField(grid, "派工数量", "Num_");
            DoubleField col7 = new DoubleField(grid, "退料数量", "BackNum_");
            DoubleField col8 = new DoubleField(grid, "完工数量", "OutNum_");
            DoubleField col9 = new DoubleField(grid, "报废数量", "SrcapNum_");

            DateField col12 = new DateField(grid, "完工日期", "OPDate");

            DateField col10 = new DateField(grid, "交期", "ReceiveDate");
            // The delivery date is red only for unfinished rows that are past due and whose
            // completed quantity is at most 80% of the dispatched quantity. For example, with Num_
            // 100, OutNum_ 80 is flagged and 81 is not. Finished rows, and rows not yet due, print
            // the plain date.
            col10.createText((record5, html) -> {
                //没完工、已过交期、完工数量不超过派工数量80% 的单据标红
                if (record5.getInt("MKFinish_") == 0) {
                    if (new FastDate().subtract(Datetime.DateType.Day, record5.getFastDate("ReceiveDate")) > 0
                            && record5.getDouble("OutNum_") <= (record5.getDouble("Num_") * 0.8))
                        html.println("<span style=\"color:red;padding-right:0em\">%s</span>", record5.getFastDate("ReceiveDate"));
                    else
                        html.print(record5.getFastDate("ReceiveDate").getDate());
                } else {
                    html.print(record5.getFastDate("ReceiveDate").getDate());
                }
            });

            DoubleField col11 = new DoubleField(grid, "逾期天数", "OverDays_");

            // 手机版本行布局
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            }
            // 创建Excel导出按钮工具栏
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // 创建Excel导出按钮
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出Excel");
            url1.setSite("TFrmProProcess.exportWorkPlan");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // 设置消息提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 合并明细
    public IPage mergeDetail() {
        // Merges checked production-order lines. Every checked order number must start with the MK
        // type name. The message links each order number returned by mergeDetail.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要合并的生产记录！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            DataSet dataIn = new DataSet();
            for (var item : items) {
                String[] args = item.split("`");
                // A single non-MK line rejects the whole request before any service call.
                if (!args[0].startsWith(TBType.MK.name())) {
                    buff.setValue("msg", "只可以勾选MK单进行合并操作！");
                    return new RedirectPage(this, "TFrmProProcess");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[1]);
            }
            var svr = TradeServices.TAppTranOD.mergeDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                var msg = new StringBuilder("合并明细成功，合并后单号：");
                DataSet dataOut = svr.dataOut();
                for (var rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href='TFrmTranMK.modify?tbNo=%s'>%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmProProcess");
        }
    }

    /**
     * Shows pass-rate statistics per work report. It queries only on submit or when a page number
     * is present, and totals each process and each reject category.
     */
    public IPage proPassRate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("生产合格率统计");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.proPassRate")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            row.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("MaxRecord_", 500);
            search.action("TFrmProProcess.proPassRate").buffer(buff).dataRow(row).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_proPassRate_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_proPassRate_search_pc");//按自己的名字加尾区分
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange("单据日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog("showProductClassDialog").readonly(true)).display(display);
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_",
                    DialogConfig.showCusDialog()).placeholder("请点击选择获取客户")).display(display);
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            search.addBlock(formStyle.getString("管理编号", "ManageNo"));
            search.addBlock(formStyle.getCodeName("报工部门", "DeptCode_",
                    "showDepartmentDialog").placeholder("请点击获取生产部门"))
                    .display(display);
            // The staff caption depends on the corporation number. The same title labels both the
            // search field and the grid column.
            String staffCodeTitle = "224023".equals(getCorpNo()) ? "辅助人员" : "报工人员";
            search.addBlock(formStyle.getCodeName(staffCodeTitle, "StaffCode_",
                    "showWorker"))
                    .display(display);
            search.addBlock(formStyle.getString("结案状态", "MKFinish_")
                    .toMap("", "全部状态").toMap("0", "未完成")
                    .toMap("1", "已完成").toMap("2", "已结案").toMap("3", "未完成+已完成"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String[] partClass = search.dataRow().getString("partClass").split("->");
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                var dataIn = new DataRow();
                dataIn.copyValues(search.dataRow());
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                var svr = ManufactureServices.TAppODToTB.searchProPassRate.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // Saved under this page's own buffer, not the main page's, so detailSrcapAll keeps
                // using the main report's search.
                buff.setValue("searchField", dataIn.toString());

                // 数据合计
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);

                // 数据列表
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                col1.setWidth(8);
                StringField col2 = new StringField(grid, "订序", "It_", 3);
                CusField col3 = new CusField(grid, "客户简称", "CusCode_",
                        "CusName_");
                StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 8);
                StringField col5 = new StringField(grid, "报工部门", "DeptName_", 6);
                StringField col6 = new StringField(grid, "派工单号", "WPNo_", 8);
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmWorkPlan.modifyWork");//查看派工单
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.setTarget("_blank");
                });

                StringField col7 = new StringField(grid, "报工单号", "PBNo", 8);
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");//查看报工单
                    url.putParam("tbNo", ds.getString("PBNo"));
                    url.setTarget("_blank");
                });

                DescSpecField col8 = new DescSpecField(grid, "品名规格", "PartCode_");
                col8.setShortName("");
                DoubleField col9 = new DoubleField(grid, "订单数", "Num_", 4);
                DoubleField col10 = new DoubleField(grid, "派工数", "PlanNum_", 4);
                List<DoubleField> cols = new ArrayList<>();
                // Each named process becomes a linked column, and its code is added to the sum
                // here, before run() is called below.
                String procSetText = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] procItems = procSetText.split(",");
                for (String item : procItems) {
                    if (!Utils.isEmpty(item)) {
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        if (!Utils.isEmpty(procName)) {
                            DynamicDoubleField col = new DynamicDoubleField(grid, procName, procCode, 4);
                            col.createUrl((record, url) -> {
                                // 查看生产工序详情列表串查到生产工序流水记录表
                                url.setSite("TFrmProProcess.detailOP");
                                url.putParam("procCode", procCode);
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            });
                            sum.addField(procCode);
                            cols.add(col);
                        }
                    }
                }
                DoubleField col11 = new DoubleField(grid, "合格", "Reject_1", 4);
                col11.createUrl((record, url) -> {
                    if (record.getDouble("Reject_1") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col12 = new DoubleField(grid, "让步接收", "Reject_2", 4);
                col12.createUrl((record, url) -> {
                    if (record.getDouble("Reject_2") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col13 = new DoubleField(grid, "不合格", "Reject_3", 4);
                col13.createUrl((record, url) -> {
                    if (record.getDouble("Reject_3") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col14 = new DoubleField(grid, "废品", "Reject_4", 4);
                col14.createUrl((record, url) -> {
                    if (record.getDouble("Reject_4") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });

                StringField col15 = new StringField(grid, staffCodeTitle, "StaffCodesName_", 4);
                DoubleField col16 = new DoubleField(grid, "合格率(%)", "Passrate", 4);
                StringField col17 = new StringField(grid, "结案否", "MKFinish_", 4);
                col17.setAlign("center");
                col17.createText((record, html) -> {
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
                        case 0 -> html.print("<font style=\"color: red;\">未完成</font>");
                        case 1 -> html.print("<font style=\"color: #18de51;\">已完成</font>");
                        case 2 -> html.print("已结案");
                        default -> html.print(mkFinish + "");
                    }
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);

                    // 工序列每行放两列
                    for (int i = 0; i < cols.size(); i++) {
                        DoubleField procCol = cols.get(i);
                        if (++i == cols.size()) {
                            grid.addLine().addItem(procCol).setTable(true);
                        } else {
                            grid.addLine().addItem(procCol, cols.get(i)).setTable(true);
                        }
                    }

                    grid.addLine().addItem(col8, col7).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                }

                // The reject fields are added after the process codes, then run() computes every
                // total in one pass.
                sum.addField("Reject_1", "Reject_2", "Reject_3", "Reject_4");
                sum.run();
                // The head list is parsed again so the totals appear in the same order and with
                // the same names as the columns.
                for (String item : procItems) {
                    if (!Utils.isEmpty(item)) {
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        if (!Utils.isEmpty(procName)) {
                            new StrongItem(section4).setName(procName).setValue(sum.getDouble(procCode));
                        }
                    }
                }

                new StrongItem(section4).setName("合格数").setValue(sum.getDouble("Reject_1"));
                new StrongItem(section4).setName("让步接收数").setValue(sum.getDouble("Reject_2"));
                new StrongItem(section4).setName("不合格数").setValue(sum.getDouble("Reject_3"));
                new StrongItem(section4).setName("废品数").setValue(sum.getDouble("Reject_4"));
            }

            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 表格导出
    public IPage exportWorkPlan() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.searchWorkPlan", "TFrmProProcess.exportWorkPlan");
    }

    // 修改结案日期
    public IPage updateFinishDate() {
        // Changes the closing date of the checked lines. It reads "finishDate1" from form2, puts
        // the date in the head and sends one row per order number and item to the service.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要修改结案日期的订单记录！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            String finishDate = getRequest().getParameter("finishDate1");
            if (Utils.isEmpty(finishDate)) {
                buff.setValue("msg", "结案日期为空，请选择结案日期！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            var dataIn = new DataSet();
            dataIn.head().setValue("FinishDate_", finishDate);
            for (var item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            var svr = ManufactureServices.TAppProProcess.updateFinishDate.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "修改结案日期成功!");
            }

        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    public String _call(String funcId) throws Exception {
        // Dispatches a function id to the inherited default handler.
        return super.callDefault(funcId);
    }
}
