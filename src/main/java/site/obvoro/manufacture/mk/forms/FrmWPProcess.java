/*
 * Builds the dispatch progress report and the pages it links to. execute renders a search form
 * and, once the form is submitted or paged, calls the SearchWPProcess service; it shows the rows
 * as block cards on phones or as a data grid on desktops, with one numeric column for each process
 * listed in the result head's "set" string. The other public methods are drill-down pages opened
 * from links in that report, plus two post actions: save stores edited line remarks, and update
 * closes or reopens the checked lines. execute, update and showDetail share a per-user
 * MemoryBuffer keyed "FrmWPProcess". update leaves a "msg" there and redirects; execute shows that
 * message once and clears it; showDetail reads the date range execute's search stored there.
 * Plugins that implement the two nested interfaces add columns or blocks to the main report and to
 * detailOP.
 */
package site.obvoro.manufacture.mk.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.BlockNumberField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the page under the TMake module and requires the make.plan.manage permission.
 * Prototype scope means every lookup of this bean creates a new instance, so request-bound state
 * read through getRequest is never shared between lookups.
 */
@Webform(module = "TMake", name = "派工进度表", group = MenuGroupEnum.定制菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-12-14")
public class FrmWPProcess extends CustomForm {

    /**
     * Builds the page chrome and footer actions, then the search form inside a user buffer. Only
     * when the request carries a non-empty submit or pageno parameter does it query and render
     * results, totals and export links. Without them the page is just the form plus any pending
     * message. On a service failure it returns early with only the message.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("派工进度表");

        // The plugin list is fetched once here and used by whichever branch renders, the phone
        // blocks or the desktop grid.
        List<FrmWPProcess_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmWPProcess_executeImpl.class);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询生产订单，派工单的派工情况，结案备注可在【查看操作日志】菜单中查询");
        UIFooter footer = jspPage.getFooter();
        // The footer's check-all control targets the checkbox name "tbNos". Both the phone blocks
        // and the desktop grid use this name for their row checkboxes.
        footer.setCheckAllTargetId("tbNos");
        // Save posts the edited grid to FrmWPProcess.save. The two switchAction buttons pass 2 for
        // closing and 0 for reopening, the same newStatus values update() checks when it picks its
        // result message.
        footer.addButton("保存", "javascript:updateData('FrmWPProcess.save')");
        footer.addButton("结案", "javascript:switchAction(2)");
        footer.addButton("反结案", "javascript:switchAction(0)");

        // 建立内存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess")) {
            // The buffer stays open for the whole page build. search.buffer(buff) can then restore
            // and remember filters, and the trailing read and reset of "msg" happens before the
            // buffer closes.
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            // A hidden dialog form posting to FrmWPProcess.update. Its four inputs (tbNo,
            // newStatus, checkboxName, finishRemark) are exactly the parameters update() reads.
            // newStatus defaults to "0", and the remark input is marked required in the browser.
            jspPage.appendContent((html) -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"FrmWPProcess.update\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <div>备注：");
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" required/>");
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("       <button name=\"submit\">确认</button>");
                html.println("       <button type=\"button\" id=\"cancel\">取消</button>");
                html.println("   </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            // Defaults for a first visit: at most 500 records, TBDate_From as the first day of the
            // current month (a zero-month increment followed by toMonthBof), and TBDate_To as
            // today.
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500).//
                    setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, 0).toMonthBof().getDate()).//
                    setValue("TBDate_To", new FastDate());
            search.action("FrmWPProcess").buffer(buff).dataRow(dataIn).strict(false);
            // Phones hide the optional blocks by default, desktops let the user choose which to
            // show. Separate template ids keep the phone and desktop layouts configured
            // independently.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getDateRange("单据日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd"));
            search.addBlock(
                    formStyle.getCodeName("搜索客户", "CusCode_", new String[] { DialogConfig.showCusDialog() }).placeholder("请点击选择获取客户"))
                    .display(display);
            search.addBlock(formStyle.getDateRange("订单交期", "OutDate_From", "OutDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(display);
            search.addBlock(formStyle.getCodeName("派工部门", "DeptCode_", new String[] { "showDepartmentDialog" }).placeholder("请点击获取生产部门"))
                    .display(display);
            // The class filter is read-only and filled only through the class dialog. Its value is
            // a "->"-joined path that is split into Class1_..Class3_ before the query.
            search.addBlock(formStyle.getString("商品类别", "partClass").placeholder("请点击选择大类")
                    .dialog("showProductClassDialog").readonly(true));
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            search.addBlock(formStyle.getString("派工单号", "TBNo_"));
            search.addBlock(formStyle.getString("管理编号", "ManageNo"));
            // The status codes are "" for all, 0 not finished, 1 finished, 2 closed, and 3 for not
            // finished plus finished. The status column later renders codes 0–2 with the same
            // meanings.
            search.addBlock(formStyle.getString("结案状态", "MKFinish_").toMap("", "全部状态").toMap("0", "未完成").toMap("1", "已完成").toMap("2", "已结案")
                    .toMap("3", "未完成+已完成"));
            search.addBlock(formStyle.getDateRange("结案日期", "FinishDate_From", "FinishDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd"))
                    .display(display);
            // The process filter block is added only for one specific account number. The setTotal
            // script and the selected-process total further down are gated on the same account and
            // on a non-empty Proc_.
            if ("224005".equals(getCorpNo())) {
                search.addBlock(
                        formStyle.getCodeName("制程查询", "Proc_", new String[] { "showBOMProcessDialogDialog" }).placeholder("点击选择获取制程"));
            }
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", new String[] { DialogConfig.showUserDialog() }).placeholder("请点击获取制单人员"))
                    .display(display);

            // Blocks must all be added before loadConfig and readAll. readAll fills the form's
            // data row from the request, treating "submit" as the submit parameter, so the row
            // passed to the service holds the user's filters.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // Results are queried only on an explicit submit or a page change. exportProc replays
            // this page with pageno=1 so the condition holds when the export runs.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                if ("224005".equals(getCorpNo()) && !Utils.isEmpty(search.dataRow().getString("Proc_"))) {
                    jspPage.addScriptCode(html -> html.println("setTotal(" + toJsString(search.dataRow().getString("Proc_")) + ")"));
                }
                // String.split always returns at least one element, so Class1_ is always set, to
                // an empty string when nothing was chosen. For example, "A->B" sets Class1_ to "A"
                // and Class2_ to "B", and leaves Class3_ unset.
                String[] partClass = search.dataRow().getString("partClass").split("->");
                if (partClass.length > 0) {
                    search.dataRow().setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    search.dataRow().setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    search.dataRow().setValue("Class3_", partClass[2]);
                }
                // The whole search row, including the derived class fields, is the service input.
                // On failure the page shows the service message and skips the result, totals and
                // export sections.
                ServiceSign svr = ManufactureServices.SvrWPProcess.SearchWPProcess.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // form2 wraps the results, so the row checkboxes and editable remarks sit in one
                // form. It also carries two hidden fields that start empty.
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");

                // 动态列参数
                List<DoubleField> cols = new ArrayList<DoubleField>();
                // The head value "set" is a bracketed, comma-separated list of code`name pairs.
                // For example, "[P1`Cut, P2`Sew]" becomes "P1`Cut" and " P2`Sew"; each item is
                // later trimmed and split on the backtick. The code is the row field holding that
                // process's quantity, and the name is the column title.
                String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] set = str.split(",");

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form2);
                    // The chunk renders one card per record of dataOut. The lambdas below read
                    // dataOut's current record at render time, which is why they call
                    // dataOut.getString instead of capturing values now.
                    chunk.dataSet(dataOut).strict(false);
                    SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                    // 第一行 品名+多选框
                    VuiBlock2101 block8 = new VuiBlock2101(chunk);
                    // The checkbox value is OrdNo`It`PartCode, the same as the desktop grid, and
                    // update() reads position 0 as TBNo_.
                    block8.slot0(blockStyle.getCheckboxIt("tbNos", () -> String.format("%s`%s`%s", //
                            dataOut.getString("OrdNo_"), //
                            dataOut.getString("It_"), //
                            dataOut.getString("PartCode_")//
                    )));
                    // The item's description and spec fill the rest of the first card row, next to
                    // the checkbox, without a title.
                    block8.slot1(chunkStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    // 第二行 订单编号+订序
                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    // Order number as a link field, beside the order line number. The 2:1 ratio
                    // gives the first slot twice the width of the second.
                    block11.slot0(chunkStyle.getTBLinkField("订单编号", "OrdNo_").row());
                    block11.slot1(blockStyle.getRowString2("订序", "It_"));
                    block11.ratio(2, 1);

                    // 第三行 客户简称+订单数
                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    // The customer name opens that customer's CusInfo page in a new tab, keyed by
                    // CusCode_ from the same record.
                    block21.slot0(blockStyle.getRowString2("客户简称", "CusName_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("CusInfo");
                        url.putParam("code", dataOut.getString("CusCode_"));
                        url.setTarget("_blank");
                        return url.getUrl();
                    }));
                    block21.slot1(blockStyle.getRowNumber("订单数", "Num_"));
                    block21.ratio(2, 1);

                    // 第四行 管理编号
                    VuiBlock1101 block31 = new VuiBlock1101(chunk);
                    block31.slot0(blockStyle.getRowString2("管理编号", "ManageNo_"));

                    // 第五行 派工单号+派工数
                    VuiBlock2101 block41 = new VuiBlock2101(chunk);
                    // The dispatch number's link opens TFrmWorkPlan.modifyWork with the record's
                    // OrdNo_ as tbNo, the same target the desktop grid's dispatch column uses.
                    block41.slot0(blockStyle.getRowString2("派工单号", "TBNo_").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmWorkPlan.modifyWork");
                        url.putParam("tbNo", dataOut.getString("OrdNo_"));
                        return url.getUrl();
                    }));
                    // The planned quantity becomes a new-tab link to detailPlan only when it is
                    // above zero. A zero or negative value renders as plain text.
                    block41.slot1(chunkStyle.getCustomRowString("派工数", "PlanNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("PlanNum_"));
                        if (dataOut.getDouble("PlanNum_") > 0) {
                            url.setSite("FrmWPProcess.detailPlan");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    block41.ratio(2, 1);

                    // Plugin blocks are laid out two per row. With three blocks, i=0 pairs blocks
                    // 0 and 1, and i=2 equals size-1, so block 2 gets a single-slot row. With an
                    // empty list no row is added.
                    List<ISupplierBlock> list = new ArrayList<>();
                    pluginsList.forEach(plugin -> list.addAll(plugin.execute_attachGrid_phone(blockStyle)));
                    for (int i = 0; i < list.size(); i += 2) {
                        if (i == list.size() - 1) {
                            VuiBlock1101 block5 = new VuiBlock1101(chunk);
                            block5.slot0(list.get(i));
                        } else {
                            VuiBlock2101 blockPair = new VuiBlock2101(chunk);
                            blockPair.slot0(list.get(i));
                            blockPair.slot1(list.get(i + 1));
                        }
                    }

                    // Process fields also go two per row. An odd counter opens a new two-slot
                    // block and an even counter fills slot1 of the block opened just before. With
                    // three processes the rows hold (P1,P2) and (P3) with slot1 empty. Items
                    // skipped for an empty code or name do not advance the counter, so pairing is
                    // not broken.
                    VuiBlock2101 block61 = null;
                    int temp = 1;
                    for (String item : set) {
                        if (Utils.isEmpty(item)) {
                            continue;
                        }
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        if (Utils.isEmpty(procName))
                            continue;

                        // Each process cell links to detailOP with that process code and the
                        // record's TBNo_. procCode is a fresh local in each iteration, so every
                        // lambda keeps its own code.
                        BlockNumberField procField = blockStyle.getRowNumber(procName, procCode).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmWPProcess.detailOP");
                            url.putParam("procCode", procCode);
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.setTarget("_blank");
                            return url.getUrl();
                        });

                        if (temp % 2 == 1) {
                            block61 = new VuiBlock2101(chunk);
                            block61.slot0(procField);
                        } else {
                            block61.slot1(procField);
                        }
                        temp++;
                    }

                    VuiBlock2101 block71 = new VuiBlock2101(chunk);
                    // The stock-in quantity links to detailAD only when positive. tb=WK tells
                    // detailAD to offer this report as its back menu.
                    block71.slot0(chunkStyle.getCustomRowString("入库数", "ADNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("ADNum_"));
                        if (dataOut.getDouble("ADNum_") > 0) {
                            url.setSite("FrmWPProcess.detailAD");
                            url.putParam("ordNo", dataOut.getString("OrdNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.putParam("tb", "WK");
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    // Already-dispatched quantity, shown as a plain number.
                    block71.slot1(blockStyle.getRowNumber("已派数量", "FHNum_"));

                    VuiBlock2101 block81 = new VuiBlock2101(chunk);
                    block81.slot0(chunkStyle.getCustomRowString("报废数", "SrcapNum_", () -> {
                        // The "0.####" pattern drops trailing zeros and keeps at most four
                        // decimals, so 2.50000 shows as 2.5. The link to detailSrcap is added only
                        // for positive scrap.
                        UIUrl url = new UIUrl().setText(Utils.formatFloat("0.####", dataOut.getDouble("SrcapNum_")));
                        if (dataOut.getDouble("SrcapNum_") > 0) {
                            url.setSite("FrmWPProcess.detailSrcap");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));
                    // The outstanding quantity is always red and formatted with the same
                    // four-decimal pattern, without a link.
                    block81.slot1(chunkStyle.getCustomRowString("欠交数", "NotFNum", () -> String.format("<font style=\"color: red;\">%s</font>",
                            Utils.formatFloat("0.####", dataOut.getDouble("NotFNum")))));

                    VuiBlock2101 block91 = new VuiBlock2101(chunk);
                    block91.slot0(blockStyle.getRowString2("订单交期", "OutDate_"));
                    // The picking date links to detailBA only when it is non-empty. The order
                    // number and line are passed as tbNo and it, the two parameters detailBA
                    // requires.
                    block91.slot1(chunkStyle.getCustomRowString("领料日期", "BADate_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("BADate_"));
                        if (!"".equals(dataOut.getString("BADate_"))) {
                            url.setSite("FrmWPProcess.detailBA");
                            url.putParam("tbNo", dataOut.getString("OrdNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                            url.setTarget("_blank");
                        }
                        return url.toString();
                    }));

                    VuiBlock2101 block101 = new VuiBlock2101(chunk);
                    // Same status codes as the search filter: 0 red "not finished", 1 green
                    // "finished", 2 plain "closed". Any other code, such as 3, is shown as its
                    // number.
                    block101.slot0(chunkStyle.getCustomRowString("结案否", "MKFinish_", () -> {
                        int mkFinish = dataOut.getInt("MKFinish_");
                        String finish;
                        switch (mkFinish) {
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
                            finish = mkFinish + "";
                            break;
                        }
                        return finish;
                    }));
                    block101.slot1(blockStyle.getRowNumber("库存量", "Stock_"));

                    VuiBlock2101 block111 = new VuiBlock2101(chunk);
                    block111.slot0(blockStyle.getRowString2("部门名称", "DeptName_"));
                    // The outbound quantity links to detailOut only when positive. Unlike the
                    // other drill-downs this link sets no target, so it opens in the same tab.
                    block111.slot1(chunkStyle.getCustomRowString("出库数量", "OutNum_", () -> {
                        UIUrl url = new UIUrl().setText(dataOut.getString("OutNum_"));
                        if (dataOut.getDouble("OutNum_") > 0) {
                            url.setSite("FrmWPProcess.detailOut");
                            url.putParam("tbNo", dataOut.getString("OrdNo_"));
                            url.putParam("it", dataOut.getString("It_"));
                        }
                        return url.toString();
                    }));

                    VuiBlock2101 block121 = new VuiBlock2101(chunk);
                    block121.slot0(blockStyle.getRowString2("单位", "Unit_"));
                    block121.slot1(blockStyle.getRowString2("生产交期", "MakeDate_"));

                    VuiBlock1101 block131 = new VuiBlock1101(chunk);
                    block131.slot0(blockStyle.getRowString2("单身备注", "Remark_"));
                } else {
                    // 电脑端
                    DataGrid grid = jspPage.createGrid(form2, dataOut);

                    // Each checkbox value is OrdNo`It`PartCode. update() splits the posted list on
                    // commas and then on backticks, and uses the three parts as TBNo_, It_ and
                    // PartCode_.
                    AbstractField selectField = new CustomField(grid, "选择", 3);
                    selectField.setShortName("");
                    selectField.setAlign("center");
                    selectField.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>", //
                                record.getString("OrdNo_"), //
                                record.getString("It_"), //
                                record.getString("PartCode_")//
                        );
                    });
                    // Row sequence column.
                    new ItField(grid);// 序列号

                    // 订单编号
                    new TBLinkField(grid, "订单编号", "OrdNo_");
                    new StringField(grid, "订序", "It_", 3);

                    // The manage number calls the page script showDetailed with the record number
                    // and a showDetail URL carrying the manage number. showDetail then lists every
                    // row for that manage number.
                    StringField col17 = new StringField(grid, "管理编号", "ManageNo_", 6);
                    col17.createUrl((record, url) -> {
                        String url11 = String.format("FrmWPProcess.showDetail?manageNo=%s", record.getString("ManageNo_"));
                        url.setSite(String.format("javascript:showDetailed('%s','%s',1)", record.dataSet().recNo(), url11));
                    });

                    // As on phones, the dispatch number links to TFrmWorkPlan.modifyWork with the
                    // record's OrdNo_ as tbNo.
                    AbstractField col20 = new StringField(grid, "派工单号", "TBNo_", 5);
                    col20.createUrl((ds, url) -> {
                        url.setSite("TFrmWorkPlan.modifyWork");
                        url.putParam("tbNo", ds.getString("OrdNo_"));
                    });

                    // The customer field is given both the code and the name field, showing
                    // CusName_ for CusCode_.
                    new CusField(grid, "客户简称", "CusCode_", "CusName_"); // 客户简称

                    DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                    col3.setShortName("");
                    new DoubleField(grid, "订单数", "Num_", 4);
                    // Links to detailPlan only for a positive planned quantity; zero leaves the
                    // cell unlinked.
                    DoubleField col6 = new DoubleField(grid, "派工数", "PlanNum_", 4);
                    col6.createUrl((record, url) -> {
                        if (record.getDouble("PlanNum_") > 0) {
                            url.setSite("FrmWPProcess.detailPlan");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.setTarget("_blank");
                        }
                    });

                    // Desktop version of the process columns, parsed from the same "set" items as
                    // the phone branch. Each column links to detailOP for its process and the
                    // row's TBNo_, and is also collected in cols.
                    for (String item : set) {
                        if (Utils.isEmpty(item)) {
                            continue;
                        }
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        if (Utils.isEmpty(procName))
                            continue;

                        DynamicDoubleField col = new DynamicDoubleField(grid, procName, procCode, 4);
                        col.createUrl((record, url) -> {
                            url.setSite("FrmWPProcess.detailOP");
                            url.putParam("procCode", procCode);
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.setTarget("_blank");
                        });
                        cols.add(col);
                    }

                    // Same rule as the phone card: the stock-in link appears only for positive
                    // values and carries tb=WK.
                    DoubleField col7 = new DoubleField(grid, "入库数", "ADNum_", 4);
                    col7.createUrl((record, url) -> {
                        if (record.getDouble("ADNum_") > 0) {
                            url.setSite("FrmWPProcess.detailAD");
                            url.putParam("ordNo", record.getString("OrdNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.putParam("tb", "WK");
                            url.setTarget("_blank");
                        }
                    });
                    // The scrap link goes to detailSrcap with the dispatch number and line, again
                    // only when positive.
                    DoubleField col19 = new DoubleField(grid, "报废数", "SrcapNum_", 4);
                    col19.createUrl((record, url) -> {
                        if (record.getDouble("SrcapNum_") > 0) {
                            url.setSite("FrmWPProcess.detailSrcap");
                            url.putParam("tbNo", record.getString("TBNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        }
                    });

                    // Replaces the default number rendering with red text formatted to at most
                    // four decimals.
                    DoubleField col14 = new DoubleField(grid, "欠交数", "NotFNum", 4);
                    col14.createText((record, html) -> {
                        html.print("<font style=\"color: red;\">%s</font>", Utils.formatFloat("0.####", record.getDouble("NotFNum")));
                    });
                    new DoubleField(grid, "库存量", "Stock_", 4);
                    new DateField(grid, "订单交期", "OutDate_");
                    new DoubleField(grid, "已派数量", "FHNum_", 4);

                    // Plugin columns are created here, after 已派数量 and before the status column.
                    // The returned fields are collected but not otherwise used.
                    List<AbstractField> list = new ArrayList<>();
                    pluginsList.forEach(plugin -> list.addAll(plugin.execute_attachGrid(grid)));

                    // Renders MKFinish_ with the same code-to-label mapping as the phone branch;
                    // unknown codes print as numbers.
                    StringField col10 = new StringField(grid, "结案否", "MKFinish_", 4);
                    col10.setAlign("center");
                    col10.createText((record, html) -> {
                        int planStatus = record.getInt("MKFinish_");
                        switch (planStatus) {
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
                            html.print("" + planStatus);
                            break;
                        }
                    });

                    // 备注位
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank_");
                    StringField colMark = new StringField(line1, "备注", "Remark_", 2);
                    colMark.setReadonly(false);

                    // The expander holds the fields created on grid.getExpender() below, shown
                    // when a row is expanded.
                    ExpendField expend = new ExpendField(grid, "更多", "expend", 3);
                    expend.setShortName("");

                    // The remark button toggles the element tr<recNo>_1, which is this record's
                    // remark row.
                    OperaField opera2 = new OperaField(grid, "备注", 3);
                    opera2.setValue("备注");
                    opera2.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    // Picking date inside the expander, linked to detailBA only when non-empty,
                    // the same rule as on phones.
                    DateField col9 = new DateField(grid.getExpender(), "领料日期", "BADate_");
                    col9.createUrl((record, url) -> {
                        if (!"".equals(record.getString("BADate_"))) {
                            url.setSite("FrmWPProcess.detailBA");
                            url.putParam("tbNo", record.getString("OrdNo_"));
                            url.putParam("it", record.getString("It_"));
                            url.setTarget("_blank");
                        }
                    });
                    StringField col11 = new StringField(grid.getExpender(), "单位", "Unit_");

                    StringField col21 = new StringField(grid.getExpender(), "部门名称", "DeptName_");
                    StringField col22 = new StringField(grid.getExpender(), "单头备注", "RemarkH_");
                    DateField col23 = new DateField(grid.getExpender(), "生产交期", "MakeDate_");
                    // Outbound quantity inside the expander. It links to detailOut only when
                    // positive and opens in the same tab.
                    DoubleField col18 = new DoubleField(grid.getExpender(), "出库数量", "OutNum_", 4);
                    col18.createUrl((record, url) -> {
                        if (record.getDouble("OutNum_") > 0) {
                            url.setSite("FrmWPProcess.detailOut");
                            url.putParam("tbNo", record.getString("OrdNo_"));
                            url.putParam("it", record.getString("It_"));
                        }
                    });

                    // Before output, each line is made visible only when the current record's
                    // Remark_ is non-empty.
                    grid.setBeforeOutput((line) -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                    // The remark cell spans all master-line fields but one, because the spacer
                    // cell takes the first column. With 20 master fields the remark spans 19.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // The totals and links below are built on both phone and desktop.
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                // SumRecord adds up the listed fields over every record of the result, and the
                // values are read back by field name.
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("SrcapNum_", "NotFNum", "Num_", "ADNum_", "PlanNum_").run();

                // The scrap total label links to TFrmProProcess.detailSrcapAll with an empty
                // procCode.
                new StrongItem(section4).setName(
                        "<a href=\"TFrmProProcess.detailSrcapAll?procCode=\" style=\"margin-left: -0.5em;\" target=\"_blank\">报废数量</a>")
                        .setValue(sum.getDouble("SrcapNum_"));
                // Plugins may insert their own totals at this point, between the scrap and
                // outstanding totals.
                Plugins.attachDataTotal(this, section4, dataOut, "execute");
                new StrongItem(section4).setName("未交数量").setValue(sum.getDouble("NotFNum"));
                if ("224005".equals(getCorpNo()) && !Utils.isEmpty(search.dataRow().getString("Proc_"))) {
                    // A zero-valued total with id totalNum is placed for page script to update. It
                    // is added only under the same account and Proc_ condition that emits the
                    // setTotal call.
                    StrongItem total = new StrongItem(section4).setName("选中制程数量合计").setValue(0);
                    total.setId("totalNum");
                }
                // For one specific account, order, dispatch and stock-in totals are added, plus
                // one total per process. Each process total is computed by streaming all records
                // and summing the field named by the process code.
                if ("224023".equals(getCorpNo())) {
                    new StrongItem(section4).setName("订单数量").setValue(sum.getDouble("Num_"));
                    new StrongItem(section4).setName("派工数量").setValue(sum.getDouble("PlanNum_"));
                    new StrongItem(section4).setName("入库数量").setValue(sum.getDouble("ADNum_"));
                    for (String item : set) {
                        if (Utils.isEmpty(item)) {
                            continue;
                        }
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        double num = dataOut.records().stream().mapToDouble(m -> m.getDouble(procCode)).sum();
                        new StrongItem(section4).setName(String.format("%s数量合计", procName)).setValue(num);
                    }
                }

                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("相关操作");
                section2.addUrl().setName("查看变更日志")
                        .setSite("TSchViewUserLogs.searchTBChangeLog")
                        .setTarget("_blank");
                section2.addUrl().setName("订单用料分析")
                        .setSite("FrmWPProcess.makeListAnalysis")
                        .setTarget("_blank");

                // The export link carries this search's service id and export key, so the exported
                // data matches the search just run.
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url = section3.addUrl();
                url.setName("导出Excel");
                url.setSite("FrmWPProcess.exportProc");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // 提示文字
            String msg = jspPage.getValue(buff, "msg");
            // The message left by update() or a failed step is shown once and then cleared, so a
            // refresh does not repeat it. This check also runs when no search was submitted, which
            // is the case after update()'s redirect.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export that replays FrmWPProcess with pageno=1, which meets execute's query
     * condition, and FrmWPProcess.export as the export handler.
     */
    public IPage exportProc() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWPProcess?pageno=1", "FrmWPProcess", "FrmWPProcess.export");
    }

    /**
     * Stock-in detail for one order line. tb=WK, sent by the report's stock-in links, makes the
     * back menu point here; any other value points to the order progress page.
     */
    public IPage detailAD() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        String tb = getRequest().getParameter("tb");
        if (TBType.WK.name().equals(tb)) {
            header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        } else {
            header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        }
        header.setPageTitle("入库明细");

        String ordNo = getRequest().getParameter("ordNo");
        String it = getRequest().getParameter("it");
        // Each stopRun call throws when the parameter equals the given value. Checking both null
        // and "" rejects a missing or empty order number or line before the service is called.
        DataValidateException.stopRun("订单单号不允许为空！", null, ordNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", ordNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);
        DataRow headIn = new DataRow();
        // The shared SearchDetail service is told to return stock-in documents (AD) for this order
        // line. detailBA uses the same service with BA.
        headIn.setValue("TB_", TBType.AD.name());
        headIn.setValue("TBNo_", ordNo);
        headIn.setValue("It_", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 构建table
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        TBLinkField col1 = new TBLinkField(grid, "入库单号", "TBNo_");
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, "入库数量", "Num_", 4);
        StringField col6 = new StringField(grid, "部门代码", "DeptCode_", 4);
        StringField col7 = new StringField(grid, "部门名称", "DeptName_", 4);

        // On phones the grid is regrouped into stacked lines. Desktops keep the default
        // one-column-per-field layout.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("入库明细列表！");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("完工入库单");
        url.setSite("TFrmTranAD");

        return jspPage;
    }

    /**
     * Lists dispatch detail rows for one dispatch number, which must be present and non-empty, and
     * totals their quantities.
     */
    public IPage detailPlan() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWPProcess", "派工进度表");
        header.setPageTitle("派工明细");

        String tbNo = getRequest().getParameter("tbNo");
        DataValidateException.stopRun("派工单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("派工单号不允许为空！", "", tbNo);
        DataRow headIn = new DataRow();
        headIn.setValue("TBNo_", tbNo);
        ServiceSign svr = ManufactureServices.SvrWPProcess.getDetailPlan.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 构建table
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // Order number link built from OrdNo_ together with the order line field OrdIt_.
        TBLinkField col1 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
        StringField col2 = new StringField(grid, "派工单号", "TBNo_", 5);
        col2.createUrl((ds, url) -> {
            url.setSite("TFrmWorkPlan.modifyWork");
            url.putParam("tbNo", ds.getString("OrdNo_"));
        });
        StringField col3 = new StringField(grid, "派工单序", "It_", 3);
        DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
        col4.setShortName("");
        StringField col5 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col6 = new DoubleField(grid, "派工数量", "Num_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("派工明细列表！");

        // Walks every record from the first to total Num_. An empty result gives 0.
        double totalNum = 0;
        for (dataOut.first(); dataOut.fetch();) {
            totalNum += dataOut.getDouble("Num_");
        }

        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption("数据合计");
        new StrongItem(section2).setName("数量").setValue(totalNum);

        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url1 = section3.addUrl();
        url1.setName("生产订单");
        url1.setSite("TFrmTranMK");

        UrlRecord url2 = section3.addUrl();
        url2.setName("销售订单");
        url2.setSite("TFrmTranOD");

        return jspPage;
    }

    /**
     * Process report detail for one process of one dispatch. procCode and tbNo are read through
     * the page's getValue with a buffer scoped to this method. Plugin columns are added, and on
     * desktop the saved column layout from setCustomGrid is applied.
     */
    public IPage detailOP() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        header.setPageTitle("报工明细");

        List<FrmWPProcess_detailOPImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmWPProcess_detailOPImpl.class);

        // 建立内存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess.detailOP")) {
            String procCode = jspPage.getValue(buff, "procCode");
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品报工单明细");
            // The dispatch number read from the buffer is echoed in the help text.
            section.addLine("派工单号：" + tbNo);

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // Opens the grid customisation page, whose owner page is this detail view.
            section3.addUrl().setName("表格自定义").setSite("FrmWPProcess.setCustomGrid");

            DataRow headIn = new DataRow();
            headIn.setValue("ProcCode_", procCode);
            headIn.setValue("TBNo_", tbNo);
            // The process code and dispatch number go to the getPartOPDetail service. A failure
            // shows its message and returns without a grid.
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "制程", "ProcName_", 4);
            StringField col8 = null;
            // The technician column exists only when the account enables OP fields. Otherwise col8
            // stays null and the phone layout leaves it out.
            if (CorpConfig.enableOPFields(this)) {
                col8 = new StringField(grid, "技术员", "TechnicianName_", 4);
            }
            StringField col9 = new StringField(grid, "作业员", "WatchStaffName_", 4);

            DoubleField col5 = new DoubleField(grid, "投产数量", "Num_", 4);
            DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            DoubleField col7 = new DoubleField(grid, "报废数量", "SrcapNum_", 4);

            // Plugin columns for this view are collected in list, which drives the extra phone
            // lines further down.
            List<AbstractField> list = new ArrayList<>();
            pluginsList.forEach(plugin -> list.addAll(plugin.detailOP_attachGrid(grid)));
            // Remark toggle for the remark row tr<recNo>_1, as in the main grid.
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // Here the read-only remark cell spans the full master-line field count.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phone layout. Plugin fields are paired two per line, and an odd last field gets its
            // own line, the same pairing as execute's phone blocks.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                if (col8 != null) {
                    grid.addLine().addItem(col8, col9).setTable(true);
                } else {
                    grid.addLine().addItem(col9).setTable(true);
                }
                for (int i = 0; i < list.size(); i += 2) {
                    if (i == list.size() - 1) {
                        grid.addLine().addItem(list.get(i));
                    } else {
                        grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                    }
                }
            } else {
                // Desktop rows keep only the lines whose record has a non-empty remark visible.
                // Then GridColumnsManager applies the column layout saved under the key
                // FrmWPProcess.detailOP, the page setCustomGrid edits.
                grid.setBeforeOutput((line) -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
                List<AbstractField> items = new ArrayList<>();
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmWPProcess.detailOP", items, true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            SumRecord sum = new SumRecord(dataOut);
            // Sums the input, transferred and scrap quantities over all records for the totals
            // section.
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();

            new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
        }

        return jspPage;
    }

    /**
     * Column-customisation page for detailOP. It sets the back-menu path and owner page, and posts
     * back to this same action before page.call() builds the content.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("FrmWPProcess", "派工进度表");
        page.addMenuPath("FrmWPProcess.detailOP", "报工明细");
        page.setOwnerPage("FrmWPProcess.detailOP");
        page.setAction("FrmWPProcess.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Saves edited remarks. The "data" parameter is JSON loaded into a DataSet. The result is
     * written straight to the response as a ResultMessage, and null is returned because the
     * response is already written.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();

        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 防呆
        if (dataSet.eof()) {
            // An empty posted dataset means nothing changed. A message is returned without calling
            // the service, and the result flag is left unset.
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return null;
        }

        DataSet dataIn = new DataSet();
        for (dataSet.first(); dataSet.fetch();) {
            dataIn.append();
            // The grid row's OrdNo_ is sent as TBNo_ to the remark update, with the row's own work plan
            // (WKNo_), so the remark goes to that work plan of the order line.
            dataIn.setValue("TBNo_", dataSet.getString("OrdNo_"));
            // Each posted row becomes one input row, with its order line number and new remark
            // carried over unchanged.
            dataIn.setValue("WKNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }

        // All changed rows go to updateRemark in one call. The result flag is set to true only
        // when the service succeeds; otherwise the service's message is returned.
        ServiceSign svr = ManufactureServices.SvrWPProcess.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    /**
     * Closes or reopens the checked lines. tbNo is the comma-joined list of checkbox values in the
     * OrdNo`It`PartCode form. Results and validation errors are left as "msg" in the shared
     * buffer, and execute shows them after the redirect.
     */
    public IPage update() {
        String chk = getRequest().getParameter("checkboxName");
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess")) {
            // No checkbox name means nothing was selected, so the page redirects with a message
            // and no service call.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, FrmWPProcess.class.getSimpleName());
            }

            // An empty remark stops the request. The check is a plain equality with "", so it
            // rejects only an exact empty string.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, FrmWPProcess.class.getSimpleName());
            }

            // Rows are de-duplicated on order number plus line. For example, "A`1`X,A`1`Y"
            // produces one row with PartCode_ X. Every row gets the same target status and remark.
            DataSet dataset = new DataSet();
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    if (!dataset.locate("TBNo_;It_", arr[0], arr[1])) {
                        dataset.append();
                        dataset.setValue("TBNo_", arr[0]);
                        dataset.setValue("It_", arr[1]);
                        dataset.setValue("PartCode_", arr[2]);
                        dataset.setValue("Value", newStatus);
                        dataset.setValue("FinishRemark_", finishRemark);
                    }
                }
            }

            // On failure the service message replaces any status message. On success only
            // newStatus 2 (closed) and 0 (reopened) set a completion message.
            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataset);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, FrmWPProcess.class.getSimpleName());
            }
            if ("2".equals(newStatus)) {
                buff.setValue("msg", "单项结案，执行完成！");
            }
            if ("0".equals(newStatus)) {
                buff.setValue("msg", "单项反结案，执行完成！");
            }
        }
        // Every path ends by redirecting to execute, which shows and clears the buffered message.
        return new RedirectPage(this, FrmWPProcess.class.getSimpleName());
    }

    /**
     * Material usage analysis per order. Unlike execute it queries on every visit, starting from
     * the first day of the month to today with a 500-record cap. The date range is a required
     * field.
     */
    public IPage makeListAnalysis() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        header.setPageTitle("订单用料分析");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询订单用料分析及领料明细");

        // 建立内存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess.makeListAnalysis")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500).//
                    setValue("DateFrom_", new Datetime().toMonthBof().getDate()).//
                    setValue("DateTo_", new FastDate());
            search.action("FrmWPProcess.makeListAnalysis").buffer(buff).dataRow(dataIn).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_makeListAnalysis_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_makeListAnalysis_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // A custom search button wraps the product text field and takes MaxRecord_ as its
            // record limit.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_"), "MaxRecord_"));
            search.addBlock(formStyle.getString("订单单号", "TBNo_"));
            search.addBlock(formStyle.getDateRange("单据日期", "DateFrom_", "DateTo_").patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd")
                    .required(true));
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("超领否", "OverTake").toMap("", "所有").toMap("1", "已超领").toMap("2", "未超领")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataset = new DataSet();
            // The service takes a DataSet whose head is a copy of the search row, rather than the
            // DataRow itself.
            dataset.head().copyValues(search.dataRow());
            ServiceSign svr = ManufactureServices.TAppODToTB.searchMakeListAnalysis.callLocal(this, dataset);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 构建table
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "订单单号", "OrdNo_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 6);

            DateField col3 = new DateField(grid, "订单日期", "TBDate_");

            DoubleField col4 = new DoubleField(grid, "标准材料成本", "CostAmount1", 6);
            DoubleField col5 = new DoubleField(grid, "实际领料成本", "CostAmount2", 6);
            StringField col6 = new StringField(grid, "完成否", "FinishName", 4);
            StringField col7 = new StringField(grid, "超领否", "TakeName", 4);

            // Each row's detail link opens analysisDetail with the order number as tbNo.
            OperaField opera = new OperaField(grid, "内容", 3);
            opera.setValue("明细");
            opera.createUrl((record, url) -> {
                url.setSite("FrmWPProcess.analysisDetail");
                url.putParam("tbNo", record.getString("OrdNo_"));
            });

            // Phone layout only; desktops keep the default column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Picking detail against requirements for one order. tbNo is read through getValue with this
     * method's buffer. Demand, picked and difference amounts are totalled over all rows.
     */
    public IPage analysisDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        header.addLeftMenu("FrmWPProcess.makeListAnalysis", "订单用料分析");
        header.setPageTitle("领料明细");

        // 建立内存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess.analysisDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataRow headIn = new DataRow();
            headIn.setValue("OrdNo_", tbNo);
            ServiceSign svr = ManufactureServices.TAppODToTB.searchAnalysisDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 构建table
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);

            // 指定帐套的专用字段
            StringField col0 = null;
            // For one specific account an extra column shows the part code as a PartInfo link
            // followed by the PDesc and PSpec fields. Otherwise col0 stays null and is added
            // nowhere.
            if ("194005".equals(getCorpNo())) {
                col0 = new StringField(grid, "品名规格", "Code_", 10);
                col0.createText((record, html) -> {
                    html.print("<a href=\"PartInfo?code=%s\">%s</a>  %s", record.getString("Code_"), record.getString("PDesc"),
                            record.getString("PSpec"));
                });
            }
            DescSpecField col1 = new DescSpecField(grid, "材料名称", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "需求数量", "NeedNum_", 4);
            DoubleField col3 = new DoubleField(grid, "已领数量", "TakeNum_", 4);
            // The picked quantity opens takeDetail for that material. The order number is the tbNo
            // captured for this page, the same for every row.
            col3.createUrl((record, url) -> {
                url.setSite("FrmWPProcess.takeDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("ordNo", tbNo);
            });
            DoubleField col4 = new DoubleField(grid, "差异数量", "DiffNum_", 4);
            DoubleField col5 = new DoubleField(grid, "成本单价", "CostUP_", 4);
            DoubleField col6 = new DoubleField(grid, "金额", "CostAmount_", 4);
            DoubleField col7 = new DoubleField(grid, "领料金额", "BAAmount_", 4);
            DoubleField col8 = new DoubleField(grid, "差异金额", "DiffAmount_", 4);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("订单领料明细，单号：%s", tbNo);

            // The three amounts are summed in one pass over all records; an empty result leaves
            // them at 0.
            double amount = 0;
            double baAmount = 0;
            double diffAmount = 0;
            for (dataOut.first(); dataOut.fetch();) {
                amount += dataOut.getDouble("CostAmount_");
                baAmount += dataOut.getDouble("BAAmount_");
                diffAmount += dataOut.getDouble("DiffAmount_");
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("需求金额").setValue(amount);
            new StrongItem(section2).setName("领料金额").setValue(baAmount);
            new StrongItem(section2).setName("差异金额").setValue(diffAmount);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                // On phones the account-specific column gets its own last line, under the same
                // account check that created it.
                if ("194005".equals(getCorpNo())) {
                    grid.addLine().addItem(col0);
                }
            }
        }

        return jspPage;
    }

    /**
     * Lists picking documents for one material of one order, using the ordNo and partCode request
     * parameters as given.
     */
    public IPage takeDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        header.addLeftMenu("FrmWPProcess.makeListAnalysis", "订单用料分析");
        header.addLeftMenu("FrmWPProcess.analysisDetail", "领料明细");
        header.setPageTitle("已领明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("已领数量明细");

        String ordNo = getRequest().getParameter("ordNo");
        String partCode = getRequest().getParameter("partCode");

        DataRow headIn = new DataRow();
        headIn.setValue("OrdNo_", ordNo);
        headIn.setValue("PartCode_", partCode);
        ServiceSign svr = ManufactureServices.TAppODToTB.takeDetail.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 构建table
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
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6).setTable(true);
        }

        return jspPage;
    }

    /**
     * Outbound detail for one order line. Order number and line must both be present and
     * non-empty, and they are passed to the service as OrdNo_ and OrdIt_.
     */
    public IPage detailOut() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        header.setPageTitle("出货明细");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        DataRow headIn = new DataRow();
        headIn.setValue("OrdNo_", tbNo);
        headIn.setValue("OrdIt_", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 构建table
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField itCol = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "出库单号", "TBNo_");
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col5 = new DoubleField(grid, "出库数量", "Num_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(itCol, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("出库明细列表！");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("销售单");
        url.setSite("TFrmTranBC");

        return jspPage;
    }

    /**
     * Picking detail for one order line through SearchDetail with TB_ set to BA. Shows required,
     * picked and over-picked quantities, and the toolbar total adds up Num_.
     */
    public IPage detailBA() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmWPProcess.class.getSimpleName(), "派工进度表");
        header.setPageTitle("领料明细");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        DataRow headIn = new DataRow();
        headIn.setValue("TB_", TBType.BA.name());
        headIn.setValue("TBNo_", tbNo);
        headIn.setValue("It_", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, headIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 构建table
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        TBLinkField col1 = new TBLinkField(grid, "领料单号", "TBNo_");
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col8 = new DoubleField(grid, "应领数量", "NeedNum_", 4);
        DoubleField col5 = new DoubleField(grid, "已领数量", "Num_", 4);
        DoubleField col9 = new DoubleField(grid, "超领数量", "OutstripNum", 4);
        StringField col6 = new StringField(grid, "部门代码", "DeptCode_", 4);
        StringField col7 = new StringField(grid, "部门名称", "DeptName_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("领料明细列表！");

        double totalNum = 0;
        for (dataOut.first(); dataOut.fetch();) {
            totalNum += dataOut.getDouble("Num_");
        }

        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption("数据合计");
        new StrongItem(section2).setName("数量").setValue(totalNum);

        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url = section3.addUrl();
        url.setName("生产领料单");
        url.setSite("TFrmTranBA");

        return jspPage;

    }

    /**
     * Opened from the manage-number link. Lists every report row for that manage number within the
     * date range the main search last stored in the shared buffer. The buffer is closed before the
     * service call.
     */
    public IPage showDetail() {
        UICustomPage jspPage = new UICustomPage(this);

        // 前端参数接收
        String manageNo = getRequest().getParameter("manageNo");

        // 上一个界面的参数取出
        String dateFrom;
        String dateTo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWPProcess")) {
            dateFrom = jspPage.getValue(buff, "TBDate_From");
            dateTo = jspPage.getValue(buff, "TBDate_To");
        }

        // 服务调用
        DataRow headIn = new DataRow();
        headIn.setValue("ManageNo_", manageNo);
        headIn.setValue("TBDate_From", dateFrom);
        headIn.setValue("TBDate_To", dateTo);
        // Calls the same search service as execute, but with only the manage number and the date
        // range.
        ServiceSign svr = ManufactureServices.SvrWPProcess.SearchWPProcess.callLocal(this, headIn);

        // 服务调取错误
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();

        // 构建grid
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        new ItField(grid);
        new DescSpecField(grid, "品名规格", "PartCode_");
        new DoubleField(grid, "订单数", "Num_", 4);

        // Parses the head's "set" list the same way as execute, adding one numeric column per
        // named process.
        String str = dataOut.head().getString("set").replace("[", "").replace("]", "");
        String[] set = str.split(",");
        for (String item : set) {
            if (Utils.isEmpty(item)) {
                continue;
            }
            String[] arr = item.trim().split("`");
            String procCode = arr[0];
            String procName = arr[1];
            if (Utils.isEmpty(procName)) {
                continue;
            }

            new DoubleField(grid, procName, procCode, 4);
        }
        new DoubleField(grid, "入库数", "ADNum_", 4);

        return jspPage;
    }

    /**
     * Dispatches the requested function id through the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ' ')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.append('"').toString();
    }

    /**
     * Plugin hook for execute. execute_attachGrid adds fields to the desktop grid and returns
     * them. execute_attachGrid_phone returns blocks that execute lays out two per row on phones.
     */
    public interface FrmWPProcess_executeImpl extends PluginsImpl {
        Collection<? extends AbstractField> execute_attachGrid(DataGrid grid);

        Collection<? extends ISupplierBlock> execute_attachGrid_phone(SsrBlockStyleDefault blockStyle);
    }

    /**
     * Plugin hook for detailOP. It returns the fields it adds to the grid, and detailOP pairs them
     * into lines on phones.
     */
    public interface FrmWPProcess_detailOPImpl extends PluginsImpl {
        Collection<? extends AbstractField> detailOP_attachGrid(DataGrid grid);
    }
}
