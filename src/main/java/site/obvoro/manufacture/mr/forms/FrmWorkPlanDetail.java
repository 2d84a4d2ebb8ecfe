/*
 * Builds a manufacturing dispatch-detail query page and handles the actions posted back from it.
 * execute reads a search form, calls a local trade service for matching dispatch rows, and shows
 * them as a phone card list or a desktop grid, along with hidden inputs and hidden popup forms
 * that page scripts fill before posting. The action methods (save, date and department changes,
 * requisition creation, splitting, printing) read request parameters and call manufacture
 * services. Most of them then put a "msg" into the per-user memory buffer keyed
 * "FrmWorkPlanDetail" and redirect back, and execute shows that message once and clears it.
 * searchAllNotWork and appendAllNotWork form a second page and action pair that shares its own
 * buffer key for rows that have not been dispatched.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.mr.reports.TranWPReport;
import site.obvoro.manufacture.mr.reports.TranWPReport_194015;
import site.obvoro.manufacture.mr.reports.TranWPReport_214007;
import site.obvoro.manufacture.mr.reports.TranWPReport_222019;

/**
 * Spring's prototype scope below makes the container create a new instance for each lookup, so
 * request-specific state read through getRequest and getResponse is not shared between requests.
 */
@Webform(module = "TMake", name = "派工明细查询", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-01-31")
public class FrmWorkPlanDetail extends CustomForm {

    /**
     * Renders the main page in a fixed order: footer buttons, scripts, hidden popups, the search
     * form, the service call, the result layout, then totals and toolbar links. A failed service
     * call returns early with only the search form and the error message, so the result area and
     * the totals section are not built.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("派工明细查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("各车间查询派工给该车间的单据明细");

        // The passport for "make.stdcost.other" is used only further down: its isFinish result
        // decides whether the outsourcing unit price column in the desktop grid can be edited.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");

        // When this option is on, both the requisition button and the per-row selection checkbox
        // are left out on both layouts, so no "items" values are posted from the page.
        boolean isBAop = BAOrderPicking.isOn(this);
        // 页尾
        UIFooter footer = jspPage.getFooter();
        // Check-all acts on the inputs named "items", which is the name of the checkbox that both
        // the phone cards and the desktop grid emit for each row.
        footer.setCheckAllTargetId("items");
        if (!getClient().isPhone()) {
            // The save button posts through updateData to the save action. That action answers by
            // writing a ResultMessage straight into the response instead of redirecting, so the
            // script handles the reply.
            footer.addButton("保存", "javascript:updateData('FrmWorkPlanDetail.save')");
            footer.addButton("打印", "javascript:batchPrintWP()");
        }
        if (!isBAop)
            footer.addButton("生成领料单", "javascript:createBA()");
        if (getClient().isPhone()) {
            // Phone clients get a plain link to the undispatched-rows page here. Desktop clients
            // reach it through a toolbar link added near the end of execute.
            footer.addButton("未派明细", "FrmWorkPlanDetail.searchAllNotWork");
        } else {
            footer.addButton("变更部门", "javascript:updateDept()");
            footer.addButton("变更日期", "javascript:batchUpdateWKDate()");
        }

        // This buffer key is shared with updateWKDate, updateWorkDept, batchUpdateWKDate, createBA
        // and splitWorkNo. They write "msg" under the same user and key, then redirect here, where
        // the value is read near the end of this block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            // The inline calls below and the javascript: links on the buttons and popups invoke
            // functions that are not defined in this class, so the script file is registered
            // before the inline startup code.
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
                html.println("trCheck();");
                html.println("setTotal()");
            });

            // 显示生成领料单的表单
            jspPage.appendContent(html -> {
                // Hidden popup for creating material requisitions. The department dialog writes
                // its code into "deptCode", which is the hidden field of form2, and its name into
                // the visible input. The process dialog likewise targets form2's "procCode". The
                // confirm button passes the createBA action name to submitBA.
                html.println("<div id='createBA' style='display: none;'>");
                html.println("<div>");
                html.println("领料部门：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='点击选择部门' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("领料仓库：<input id='newCWCode' name='newCWCode'");
                html.println("readonly='readonly' placeholder='点击选择仓库' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div>");
                html.println("生产制程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择制程(不选导入全部材料)' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkBAMsg'></p>");
                html.println("<button onclick='submitBA(\"FrmWorkPlanDetail.createBA\")'>确认</button>");
                html.println("</div>");

                html.println("</div>");
            });
            // 显示变更日期的表单
            jspPage.appendContent(html -> {
                // Hidden popup for changing one row's online date. The hidden "action" input
                // carries the updateWKDate action name, and the date picker fills "newWKDate"
                // before submitWKDate runs.
                html.println("<div id='updateWKDate' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='workNo' name='workNo'/>");
                html.println("<input type='hidden' id='action' name='action' value='FrmWorkPlanDetail.updateWKDate'/>");
                html.println("上线日期：<input id='newWKDate' name='newWKDate'");
                html.println("readonly='readonly' placeholder='点击选择获取上线日期' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('newWKDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.DATE_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkWKDateMsg'></p>");
                html.println("<button onclick='submitWKDate();'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 变更部门显示表单
            jspPage.appendContent(html -> {
                // Hidden popup for moving the selected rows to another department. The dialog
                // fills "workDept". The updateWorkDept action reads its target from the
                // "workDeptCode" parameter, which matches form2's hidden field of that name.
                html.println("<div id='updateDept' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='workDept' name='workDept'/>");
                html.println("<input type='hidden' id='actionDept' name='actionDept' value='FrmWorkPlanDetail.updateWorkDept'/>");
                html.println("派工部门：<input id='workDeptName' name='workDeptName'");
                html.println("readonly='readonly' placeholder='点击选择获取派工部门' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('workDept,workDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkDeptMsg'></p>");
                html.println("<button onclick='submitWorkDept();'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 拆单
            jspPage.appendContent(html -> {
                // Hidden popup for splitting a dispatch order. The row's split link supplies the
                // order number and current quantity. The splitWorkNo action reads the "wkNo" and
                // "wkNum" parameters, which match form2's hidden fields.
                html.println("<div id='splitWorkNo' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='actionSplitWork' name='actionSplitWork' value='FrmWorkPlanDetail.splitWorkNo'/>");
                html.println("<input type='hidden' id='splitWKNo' name='splitWKNo'/>");
                html.println("拆分数量：<input id='workNum' name='workNum'");
                html.println("placeholder='请出入拆分数量' />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='checkSplitWorkNoMsg'></p>");
                html.println("<button onclick='submitSplitWorkNo();'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 输入查询框
            DataRow dataRow = new DataRow();
            // The default order-date range starts on the first day of the month six months back
            // and ends today. For example, a current day in month 8 gives a From date on the first
            // of month 2.
            dataRow.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new FastDate());
            // The requisition-status filter defaults to "0", so a first visit lists only rows
            // whose requisition has not yet been generated.
            dataRow.setValue("ToBA_", "0");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("FrmWorkPlanDetail");
            SsrFormStyleDefault style = search.defaultStyle();

            // Phone clients hide the secondary filters by default, while desktop clients let the
            // user choose which ones to show. Blocks given display(0) use the first ViewDisplay
            // value on both client types.
            int display;
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                // Phone and desktop use different template ids, so the form layouts for the two
                // client types are kept under separate names.
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(new SsrFormStyleExtends()
                            .getCustomSearchButton(
                                    style.getString("商品查询", "SearchText_").autofocus(true)));
            search
                    .addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                            .required(true)
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"))
                    .display(0);
            search.addBlock(style.getCodeName("订货客户", "CusCode_", DialogConfig.showCusDialog())).display(display);
            search
                    .addBlock(style.getDateRange("上线日期", "WKDate_From", "WKDate_To")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd"))
                    .display(display);
            // 特殊处理（上线日期默认本日）
            if ("194017".equals(getCorpNo()) || "224023".equals(getCorpNo())) {
                search.dataRow().setValue("WKDate_From", new FastDate());
                search.dataRow().setValue("WKDate_To", new FastDate());
            }
            search.addBlock(style.getString("订单单号", "TBNo_")).display(display);
            search
                    .addBlock(style.getString("派工单号", "WKNo_"))
                    .display(ViewDisplay.默认隐藏.ordinal());
            search.addBlock(style.getCodeName("派工部门", "DeptCode_", "showDepartmentDialog")).display(display);

            search.addBlock(style.getString("管理编号", "ManageNo_"));
            search.addBlock(style.getString("品名查询", "Desc_")).display(display);
            search.addBlock(style.getString("规格查询", "Spec_")).display(display);
            search.addBlock(style.getString("商品类别", "partClass")
                    .readonly(true).dialog("showProductClassDialog")).display(display);
            // These two corporation codes get the material filter here, the material block on
            // phone cards and the material column in the grid. The same test is repeated in
            // searchAllNotWork.
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom) {
                search.addBlock(style.getString("材质", "PartType_")).display(display);
            }
            // 查询领料单状态的设定
            search
                    .addBlock(style.getString("领料状态", "ToBA_")
                            .toMap("", "所有领料状态")
                            .toMap("0", "未领料")
                            .toMap("1", "已领料"))
                    .display(0);

            // 查询权限处理
            search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            // For the custom corporations and 224023, the creator filter is prefilled with the
            // current user. The code and display name are written both to the form row and to the
            // buffer, so the buffered search state starts with the same values.
            if (isCustom || "224023".equals(getCorpNo())) {
                search.dataRow().setValue("AppUser_", getUserCode());
                search.buffer().setValue("AppUser_", getUserCode());
                search.dataRow().setValue("AppUser__name", UserList.getName(getUserCode()));
                search.buffer().setValue("AppUser__name", UserList.getName(getUserCode()));
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The class path uses "->" as its separator. For example, "A->B" yields Class1_ "A"
            // and Class2_ "B" and leaves Class3_ unset. An empty value still splits into one empty
            // element, so Class1_ is then set to an empty string.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            // The service input is a copy of the search row, so the corporation flags and class
            // levels added to it below never appear in the search form.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());

            // Corporation 194005 always sends MKFinish_ 0 and ToMK_ 1 to the service, whatever the
            // user typed.
            if ("194005".equals(getCorpNo())) {
                headIn.setValue("MKFinish_", 0);
                headIn.setValue("ToMK_", 1);
            }
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // Runs the dispatch-detail search locally with the assembled criteria. The returned
            // service handle is reused later for the Excel export link's service id and export
            // key.
            ServiceSign svr = TradeServices.TAppTranOD.searchWorkDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 展示数据
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            // 此表单中内嵌了所有业务的操作，所以在表单方法开始先做出处理
            // 打印报表类型
            acForm.addHidden("printClassName", "");
            // 领料仓库
            acForm.addHidden("cwCode", "");
            // 领料制程
            acForm.addHidden("procCode", "");
            // 领料制程名称
            acForm.addHidden("procName", "");
            // 领料部门
            acForm.addHidden("deptCode", "");
            // 打印单号
            acForm.addHidden("tbNos", "");
            // 拆分单据单号
            acForm.addHidden("wkNo", "");
            // 拆分数量
            acForm.addHidden("wkNum", "");
            // 变更上线日期
            acForm.addHidden("wkDate", "");
            // 变更派工部门
            acForm.addHidden("workDeptCode", "");
            // 保存返回
            acForm.addHidden("url", "FrmWorkPlanDetail");

            // 手机API显示区分出来
            if (getClient().isPhone()) {

                // Phone layout: each record becomes a card made of several blocks that are bound
                // to the same dataset. The slot lambdas read the dataset's current record while
                // the chunk renders.
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block2 = new VuiBlock310101(chunk);
                if (!isBAop) {
                    // Checkbox value format is "WKNo`DeptCode`ManageNo", for example
                    // "WK01`D1`OD9". updateWorkDept, batchUpdateWKDate and createBA use part 0,
                    // and the 214007 branch of batchPrint compares part 2.
                    block2.slot0(chunkStyle.getCheckboxIt("items",
                            () -> String.format("%s`%s`%s", dataOut.getString("WKNo_"),
                                    dataOut.getString("DeptCode_"), dataOut.getString("ManageNo_"))));
                } else {
                    block2.slot0(chunkStyle.getIt());
                }
                block2.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The split link passes the dispatch number and current quantity to the page's
                // splitWKNo function, which opens the split popup.
                block2.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("javascript:splitWKNo(\"%s\",\"%s\")", dataOut.getString("WKNo_"),
                            dataOut.getDouble("Num_"));
                    return url.getUrl();
                }).text("拆单"));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                // Routes to the edit page named after the first two characters of the order
                // number. For example, "OD123" opens TFrmTranOD.modify with that number.
                block11.slot0(chunkStyle.getString2("订单单号", "TBNo_").url("_blank", () -> {
                    // 单据路由
                    UrlRecord url = new UrlRecord();
                    String tbNo = dataOut.getString("TBNo_");
                    String tb = tbNo.substring(0, 2);
                    url.setSite("TFrmTran%s.modify", tb);
                    url.putParam("tbNo", tbNo);
                    return url.getUrl();
                }));
                block11.slot1(chunkStyle.getString2("订序", "It_"));
                // The management number becomes a link only when it is longer than two characters
                // and its two-character prefix starts with the OD type name. Any other value is
                // returned as plain text.
                block11.slot2(chunkStyle2.getCustomString("管理编号", "ManageNo_", () -> {
                    String tbNo = dataOut.getString("ManageNo_");
                    String html = tbNo;
                    if (!"".equals(tbNo) && tbNo.length() > 2) {
                        // 判断单据跳转
                        String tb = tbNo.substring(0, 2);
                        if (tb.startsWith(TBType.OD.name())) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranOD.modify").putParam("tbNo", tbNo);
                            html = String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), tbNo);
                        }
                    }
                    return html;
                }));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber("制令数量", "MakeNum_"));
                block21.slot1(chunkStyle.getNumber("已派数量", "PlanNum_"));
                block21.slot2(chunkStyle.getNumber("派工数量", "Num_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // The online date can be changed only while no requisition exists (ToBA_ 0). The
                // link carries the date and the dispatch number. Once a requisition is generated,
                // the date is shown as plain text.
                block3.slot0(chunkStyle2.getCustomString("上线日期", "WKDate_", () -> {
                    if (dataOut.getInt("ToBA_") == 0) {
                        // 生成跳转连接
                        UrlRecord url = new UrlRecord();
                        url.setSite("javascript:updateWKDate(\"%s\", \"%s\");", dataOut.getFastDate("WKDate_").getDate(),
                                dataOut.getString("WKNo_"));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                dataOut.getFastDate("WKDate_").getDate());
                    } else {
                        return String.format(dataOut.getFastDate("WKDate_").getDate());
                    }
                }));
                block3.slot1(chunkStyle.getString2("部门", "DeptName"));
                // 派工单号
                block3.slot2(chunkStyle.getString2("派工单号", "WKNo_").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                // Maps ToBA_ 0, 1 and 2 to not generated, generated and finished, and shows any
                // other value as it is. When BANo_ is present, the text links to that requisition
                // and its tooltip shows the requisition number.
                block4.slot0(chunkStyle2.getCustomString("领料单", "ToBA_", () -> {
                    String text = "";
                    String baNo = dataOut.getString("BANo_");
                    switch (dataOut.getInt("ToBA_")) {
                        case 0:
                            text = "未生成";
                            break;
                        case 1:
                            text = "已生成";
                            break;
                        case 2:
                            text = "已完工";
                            break;
                        default:
                            text = dataOut.getString("ToBA_");
                            break;
                    }
                    if (!"".equals(baNo)) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmTranBA.modify");
                        url.putParam("tbNo", baNo);
                        return String.format("<a href=\"%s\" target=\"_blank\", title=\"领料单号：%s\">%s</a>", url.getUrl(),
                                baNo, text);
                    } else {
                        return text;
                    }
                }));
                block4.slot1(chunkStyle.getNumber("委外单价", "OriUP_"));
                // Only 194005 fills the third slot with the print count. For other corporations
                // the third slot is given ratio 0.
                if ("194005".equals(getCorpNo()))
                    block4.slot2(chunkStyle.getNumber("印数", "PrintTimes_"));
                else
                    block4.ratio(1, 2, 0);

                if ("224023".equals(getCorpNo())) {
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle.getRowString2("线别", "PlanWorker_"));
                }

                if (isCustom) {
                    VuiBlock1101 block6 = new VuiBlock1101(chunk);
                    block6.slot0(chunkStyle.getRowString2("材质", "PartType_"));

                }
                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle.getRowString2("备注", "WPRemark"));

            } else {
                // Desktop layout: columns are added to the grid in display order, so the position
                // of each constructor call decides the column order.
                DataGrid grid = jspPage.createGrid(acForm, dataOut);
                AbstractField fdSelect = null;
                if (!isBAop) {
                    // 一开始就进行复选框的处理使得其在第一个位置
                    fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    fdSelect.createText((DataRow record, HtmlWriter html) -> {
                        html.print(
                                "<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>",
                                record.getString("WKNo_"), record.getString("DeptCode_"),
                                record.getString("ManageNo_"));
                    });
                }

                new ItField(grid);
                AbstractField col1 = new StringField(grid, "订单单号", "TBNo_", 4);
                col1.createUrl((DataRow record, UrlRecord url) -> {
                    // 单据路由
                    String tbNo = record.getString("TBNo_");
                    String tb = tbNo.substring(0, 2);
                    url.setSite("TFrmTran%s.modify", tb);
                    url.putParam("tbNo", tbNo);
                    url.setTarget("_blank");
                });
                new StringField(grid, "订序", "It_", 2);
                AbstractField col3 = new StringField(grid, "管理编号", "ManageNo_", 6);
                col3.createText((DataRow record, HtmlWriter html) -> {
                    String tbNo = record.getString("ManageNo_");
                    if (!"".equals(tbNo) && tbNo.length() > 2) {
                        // 判断单据跳转
                        String tb = tbNo.substring(0, 2);
                        if (tb.startsWith(TBType.OD.name())) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranOD.modify").putParam("tbNo", tbNo);
                            html.println("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(), tbNo);
                        } else {
                            html.println(tbNo);
                        }
                    }
                });
                new DescSpecField(grid, "品名规格", "PartCode_");
                if (isCustom)
                    new StringField(grid, "材质", "PartType_", 5);
                new DoubleField(grid, "制令数量", "MakeNum_", 4);
                if ("184009".equals(getCorpNo()))
                    new DoubleField(grid, "已完成数", "InNum_");
                new DoubleField(grid, "已派数量", "PlanNum_", 4);
                new DoubleField(grid, "派工数量", "Num_", 4);
                DoubleField col13 = new DoubleField(grid, "委外单价", "OriUP_", 4);
                // Unit price is editable only when the "make.stdcost.other" passport reports
                // isFinish. save forwards OriUP_ only for rows whose posted data carries it.
                col13.setReadonly(!ps.isFinish());
                StringField col16 = null;
                if ("224023".equals(getCorpNo())) {
                    col16 = new StringField(grid, "线别", "PlanWorker_", 4);
                    // Corporation 224023 gets an editable production-line column, and save sends
                    // PlanWorker_ for that corporation only.
                    col16.setReadonly(false);
                }
                AbstractField col8 = new DateField(grid, "上线日期", "WKDate_");
                // Only corporation 184009 gets the clickable date, and with the same rule as on
                // phone: it is a link while ToBA_ is 0 and plain text otherwise.
                if ("184009".equals(getCorpNo())) {
                    col8.createText((DataRow record, HtmlWriter html) -> {
                        if (record.getInt("ToBA_") == 0) {
                            // 生成跳转连接
                            UrlRecord url = new UrlRecord();
                            url.setSite("javascript:updateWKDate('%s', '%s')", record.getFastDate("WKDate_").getDate(),
                                    record.getString("WKNo_"));
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(),
                                    record.getFastDate("WKDate_").getDate());
                        } else {
                            html.println(record.getFastDate("WKDate_").getDate());
                        }
                    });
                }
                new StringField(grid, "部门", "DeptName", 4);
                // 派工单号
                AbstractField col10 = new StringField(grid, "派工单号", "WKNo_", 4);
                col10.createUrl((DataRow record, UrlRecord url) -> {
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.setTarget("_blank");
                });
                if ("194005".equals(getCorpNo()))
                    new DoubleField(grid, "印数", "PrintTimes_", 2);
                // The labels are added in the order of ToBA_ values 0, 1 and 2. The link is set
                // only when a requisition number exists.
                RadioField col11 = new RadioField(grid, "领料单", "ToBA_", 4);
                col11.add("未生成", "已生成", "已完工");
                col11.createUrl((DataRow record, UrlRecord url) -> {
                    String baNo = record.getString("BANo_");
                    if (!"".equals(baNo)) {
                        url.setSite("TFrmTranBA.modify");
                        url.putParam("tbNo", baNo);
                        url.setTarget("_blank");
                        url.setTitle("领料单号：" + baNo);
                    }
                });
                OperaField opera = new OperaField(grid);
                opera.setValue("拆单").createUrl((DataRow ds, UrlRecord url) -> {
                    url.setSite("javascript:splitWKNo('%s','%s')", ds.getString("WKNo_"), ds.getDouble("Num_"));
                });

                // The remark button toggles the second grid line of the same record, whose id is
                // built from the dataset's current record number, for example "tr5_1" for record
                // 5.
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setValue("备注").setName("备注");
                opera2.createUrl((DataRow ds, UrlRecord url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
                });
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col14 = new StringField(line1, "备注", "WPRemark", 2);
                col14.setReadonly(false);
                // The remark cell spans every master column except the first one, which the blank
                // cell takes. With 16 master fields, for example, it spans 15.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The output callback runs per record and hides the target when WPRemark is empty,
                // so only rows that have a remark show the second line.
                grid.setBeforeOutput((self) -> {
                    self.setVisible(!"".equals(self.dataSet().getString("WPRemark")));
                });

            }

            // 写下面的表头
            SumRecord sum = new SumRecord(dataOut);

            // Sums Num_ over every returned row. The "selected total" item next to it starts at 0
            // and carries the id "totalNum", so scripts can locate it.
            sum.addField("Num_");
            sum.run();
            UISheetLine section4 = new UISheetLine(toolbar);
            new StrongItem(section4).setName("派工数量合计").setValue(sum.getDouble("Num_"));
            StrongItem total = new StrongItem(section4).setName("选中派工数量合计").setValue(0d);
            total.setId("totalNum");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Both batch-print links post to sendPrint with a print class name. sendPrint sets its
            // Batch flag only for "TRptWorkPlanBatch".
            section2.addUrl().setName("批次打印").setSite("javascript:batchPrint('FrmWorkPlanDetail.sendPrint','TRptWorkPlan')");
            section2.addUrl().setName("派工计划").setSite("TFrmWorkPlan");
            if (!getClient().isPhone()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link passes this search's service id and export key, so exportExcel
                // works from the same query.
                section3.addUrl().setName("导出到Excel").setSite("FrmWorkPlanDetail.exportExcel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                section2.addUrl().setName("未派工明细").setSite("FrmWorkPlanDetail.searchAllNotWork");
            } else {
                section2.addUrl().setName("变更日期").setSite("javascript:batchUpdateWKDate();");
                section2.addUrl().setName("变更部门").setSite("javascript:updateDept();");
            }
            section2.addUrl().setName("批次打印生产任务")
                    .setSite("javascript:batchPrint('FrmWorkPlanDetail.sendPrint','TRptWorkPlanBatch')");
            // Shows a message that an action stored before redirecting here, then blanks it so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export over to ExportExcelQueue, giving it this page's name and this action's
     * name.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWorkPlanDetail", "FrmWorkPlanDetail.exportExcel");
    }

    /**
     * Lists undispatched order rows so that some of them can be dispatched to a department on a
     * date. The selections post to appendAllNotWork, which stores its result under this page's
     * buffer key and redirects back here.
     */
    public IPage searchAllNotWork() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkPlanDetail", "派工明细查询");
        header.setPageTitle("未派工明细");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");

        // The default department comes from the user's LineDepartment option, and its name is
        // looked up through the department entity batch cache. The script below copies both into
        // the footer's department inputs.
        String deptCode = Application.getBean(LineDepartment.class).getValue(this);
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
        CodeNameField fdDeptCode = new CodeNameField(null, "部门", "deptCode");
        jspPage.addScriptCode(html -> {
            html.print("$('#deptCode').val('%s');", deptCode);
            html.print("$('#deptCode_name').val('%s');", deptName);
        });

        if (getClient().isPhone()) {
            // On phones the return button goes back to the main detail page.
            jspPage.addScriptFunction(html -> {
                html.println("function ReturnBtnClick() {");
                html.println("    window.location.href='%s';", "FrmWorkPlanDetail");
                html.println("    return 1;");
                html.println("}");
            });
        }
        // 本页面指定空的自动保存函数
        jspPage.addScriptFunction(html -> {
            // Defines an empty autoSaveIE, so any call to it does nothing on this page.
            html.println("function autoSaveIE(){};");
        });

        // 头部字段
        fdDeptCode.setPlaceholder("请点击获取部门");
        fdDeptCode.setDialog("showDepartmentDialog");
        fdDeptCode.setReadonly(true);
        // The department picker and the date field sit in the footer beside the dispatch button.
        // appendAllNotWork rejects the request when either deptCode or tbDate arrives empty.
        fdDeptCode.setOwner(footer);
        boolean isPhone = getClient().isPhone();
        if (isPhone) {
            UIText br = new UIText();
            br.setText("<br/><span style='padding-left: 1rem'></span>");
            br.setOwner(footer);
        }
        DateField date = new DateField(null, "日期", "date");
        date.setPlaceholder("yyyy-MM-dd");
        date.setPattern("\\d{4}-\\d{2}-\\d{2}");
        date.setValue(new FastDate().getDate());
        date.setReadonly(true);
        date.setOwner(footer);
        if (isPhone) {
            UIText nbsp = new UIText();
            nbsp.setText("&nbsp;&nbsp;");
            nbsp.setOwner(footer);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWorkPlanDetail.searchAllNotWork")) {

            // 特殊处理：查询条件缓存 4 小时
            if ("224023".equals(getCorpNo())) {
                // For corporation 224023 the buffered search conditions expire after 60 × 60 × 4 =
                // 14400 seconds, that is 4 hours.
                buff.setExpires(60 * 60 * 4);
            }

            // 输入查询框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("searchId");
            search.setAction("FrmWorkPlanDetail.searchAllNotWork");
            DateField fdDateFrom = new DateField(search, "单号起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Same default range as execute: from the first day of the month six months back until
            // today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "单号截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            CodeNameField fdCusCode = new CodeNameField(search, "订货客户", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            new StringField(search, "订单单号", "TBNo_");
            new StringField(search, "管理编号", "ManageNo_");
            StringField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, "品名查询", "Desc_");
            new StringField(search, "规格查询", "Spec_");
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom)
                new StringField(search, "材质", "PartType_");
            // With ShowAllCus on, any creator can be chosen. Otherwise the creator is a hidden
            // field fixed to the current user, which limits the search to that user's orders.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                AbstractField fdAppUser = new CodeNameField(search, "制单人员", "AppUser_");
                fdAppUser.setPlaceholder("请点击获取制单人员");
                fdAppUser.setDialog(DialogConfig.showUserDialog());
            } else {
                AbstractField fdAppUser = new StringField(search, "制单人员", "AppUser_");
                search.current().setValue(fdAppUser.getField(), getUserCode());
                fdAppUser.setHidden(true);
            }
            // 查询权限处理
            CodeNameField fdDeptCode2 = new CodeNameField(search, "部门查询", "DeptCode_");
            fdDeptCode2.setPlaceholder("请点击获取部门");
            fdDeptCode2.setDialog("showDepartmentDialog");
            // Corporation 214011 gets an extra checkbox, checked by default, that limits the
            // search to rows not yet fully dispatched.
            if ("214011".equals(getCorpNo())) {
                BooleanField fdShowAll = new BooleanField(search, "只查未派完明细", "ShowAll");
                search.current().setValue(fdShowAll.getField(), true);
            }
            // 查询笔数的限制处理
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // The number of loaded rows defaults to 500, and the user can change it in the search
            // form.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // Same class-path split as execute. An empty value produces one empty Class1_.
            String[] partClass = fdPartClass.getString().split("->");

            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
            });

            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = ManufactureServices.TAppMakePlan.searchAllNotWork.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 展示数据
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            // Selected rows and the hidden department and date fields post to appendAllNotWork.
            acForm.setAction("FrmWorkPlanDetail.appendAllNotWork");
            // 这里传的是明细部门哦
            acForm.addHidden("deptCode", "");
            acForm.addHidden("tbDate", "");

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // 一开始就进行复选框的处理使得其在第一个位置
            AbstractField fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center").setReadonly(true).setShortName("");
            // This page's checkbox value order differs from the main page: "OrdIt`WorkNum`OrdNo",
            // for example "3`10.0`OD1". The element id joins order number and line, for example
            // "OD13".
            fdSelect.createText((DataRow ds, HtmlWriter html) -> {
                html.print(
                        "<input type=\"checkbox\" name=\"items\" id='%s%s' value='%s`%s`%s'/>", ds.getString("OrdNo_"),
                        ds.getString("OrdIt_"), ds.getString("OrdIt_"), ds.getDouble("WorkNum_"), ds.getString("OrdNo_"));
            });
            AbstractField it = new ItField(grid);
            AbstractField col1 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            AbstractField col9 = new StringField(grid, "部门", "DeptName_", 4);
            AbstractField col8 = new StringField(grid, "管理编号", "ManageNo_", 5);
            AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");

            AbstractField col4 = new StringField(grid, "单位", "Unit_", 3);
            AbstractField col14 = new StringField(grid, "订单交期", "OutDate_", 4);
            // Colors the delivery date by days remaining. 1 to 3 days ahead is bold on yellow, a
            // past date is bold red, and today or more than 3 days ahead is plain. For example, 2
            // days ahead is highlighted yellow.
            col14.createText((DataRow ds, HtmlWriter html) -> {
                Datetime receiveDate = ds.getFastDate("OutDate_");
                Datetime today = new Datetime();
                if (receiveDate.subtract(Datetime.DateType.Day, today) <= 3 && receiveDate.subtract(Datetime.DateType.Day, today) > 0) {
                    html.println(
                            "<span style=\"background-color:yellow;font-weight: bold;padding-right:0em\">%s</span>",
                            receiveDate.getDate());
                } else {
                    if (receiveDate.subtract(Datetime.DateType.Day, today) < 0) {
                        html.println("<span style=\"color:red;font-weight: bold;padding-right:0em\">%s</span>",
                                receiveDate.getDate());
                    } else {
                        html.println(receiveDate.getDate());
                    }
                }
            });


            AbstractField col12 = null;
            if (isCustom)
                col12 = new StringField(grid, "材质", "PartType_", 5);
            AbstractField col5 = new DoubleField(grid, "制令数量", "MakeNum_", 4);

            AbstractField col6 = new DoubleField(grid, "已派数量", "PlanNum_", 4);
            AbstractField col13 = new DoubleField(grid, "已退数量", "BackNum_", 4);
            AbstractField col7 = new DoubleField(grid, "本次派工", "WorkNum_", 4);
            // Dispatch quantity is an editable input. On each change it calls newUpdateCheckBox
            // with the line and order number, which together form the matching checkbox id.
            col7.createText((DataRow ds, HtmlWriter html) -> {
                html.print(
                        "<input type=\"text\" value='%s' onclick='this.select()' oninput='newUpdateCheckBox(this,\"%s\",\"%s\")'/>",
                        ds.getDouble("WorkNum_"), ds.getString("OrdIt_"), ds.getString("OrdNo_"));
            });
            AbstractField col10 = null;
            AbstractField col11 = null;
            // 以下客户要显示，否则隐藏
            if ("204006".equals(getCorpNo()) || "214011".equals(getCorpNo())) {
                col10 = new DoubleField(grid, "账面库存", "Stock_");
                col11 = new DoubleField(grid, "材料库存", "MainMaterialStock");
            }
            // On phones each record is laid out as several lines that reuse the column objects
            // created above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col13, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col12, col10, col11).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
            }

            // 写下面的表头
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmWorkPlan.searchMake");

            // 页尾
            if (!dataOut.eof())
                footer.addButton("派工",
                        String.format("javascript:appendAllNotWork('%s')", jsQuote(fdCusCode.getString())));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;

    }

    /**
     * Dispatches the posted selections. It checks that there is a selection, a department and a
     * date, then parses each item. Any bad item aborts the whole request before the service is
     * called, and the outcome message goes into the buffer that searchAllNotWork reads.
     */
    public IPage appendAllNotWork() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmWorkPlanDetail.searchAllNotWork")) {
            String[] items = getRequest().getParameterValues("items");
            String deptCode = getRequest().getParameter("deptCode");
            String tbDate = getRequest().getParameter("tbDate");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择派工记录！");
                return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
            } else {
                if (deptCode == null || "".equals(deptCode)) {
                    buff.setValue("msg", "部门不允许为空！");
                    return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
                }
                if (tbDate == null || "".equals(tbDate)) {
                    buff.setValue("msg", "日期不允许为空！");
                    return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
                }
                DataSet dataIn = new DataSet();
                for (String item : items) {
                    // Each item must split into exactly three backtick parts. For example,
                    // "3`10`OD1" becomes OrdIt_ "3", Num_ "10" and OrdNo_ "OD1".
                    if (item.split("`").length != 3) {
                        // Request text is HTML-escaped because buffered messages are rendered back
                        // into the page, and createBA's message shows that markup in them is
                        // displayed.
                        buff.setValue("msg", String.format("单序 %s 数据有误，不允许导入", escapeHtml(item.split("`")[0])));
                        return new RedirectPage(this, "TFrmWorkPlan.searchAllNotWork");
                    }
                    dataIn.append();
                    dataIn.setValue("OrdIt_", item.split("`")[0]);
                    dataIn.setValue("OrdNo_", item.split("`")[2]);
                    dataIn.setValue("Num_", item.split("`")[1]);
                    dataIn.setValue("DeptCode_", deptCode);
                    dataIn.setValue("TBDate_", tbDate);
                    // The quantity is checked after the row is appended, but a failure returns at
                    // once, so the partly built dataset is discarded and nothing is sent.
                    if (!Utils.isNumeric(item.split("`")[1])) {
                        buff.setValue("msg",
                                String.format("单序 %s 派工数量 %s 不是数字，请输入数字!", escapeHtml(dataIn.getString("OrdIt_")), escapeHtml(item.split("`")[1])));
                        return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
                    }
                }
                ServiceSign svr = ManufactureServices.TAppMakePlan.appendAllNotWork.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "生产订单派工成功！");
                }

                return new RedirectPage(this, "FrmWorkPlanDetail.searchAllNotWork");
            }
        }
    }
    /**
     * Saves the grid edits posted as JSON in "data". An empty set writes a refusal message.
     * Otherwise each row keeps WKNo_, sends WPRemark as Remark_, and adds OriUP_ only when the row
     * carries it. The result is written straight to the response, and returning null means no page
     * is rendered.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return null;
        }

        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "WKNo_");
            dataIn.setValue("Remark_", dataSet.getString("WPRemark"));
            if (dataSet.current().hasValue("OriUP_")) {
                dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            }
            if ("224023".equals(getCorpNo())) {
                dataIn.setValue("PlanWorker_", dataSet.getString("PlanWorker_"));
            }
        }

        ServiceSign svr = ManufactureServices.TAppMakePlan.saveWorkPlanOriUP.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");

        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    /**
     * Changes one dispatch order's online date. The new date is sent as TBDate_, and the outcome
     * is reported through the shared buffer and a redirect to the main page.
     */
    public IPage updateWKDate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String wkNo = getRequest().getParameter("wkNo");
            String wkDate = getRequest().getParameter("wkDate");
            ServiceSign svr = ManufactureServices.TAppTranBA.updateWKDate.callLocal(this,
                    DataRow.of("WKNo_", wkNo, "TBDate_", wkDate));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "上线日期已变更");
            }
            return new RedirectPage(this, "FrmWorkPlanDetail");
        }
    }

    /**
     * Moves every selected dispatch order to the department given in "workDeptCode". The code goes
     * into the dataset head, and each item contributes its first backtick part as WKNo_.
     */
    public IPage updateWorkDept() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String []items = getRequest().getParameterValues("items");
            String newDeptCode = getRequest().getParameter("workDeptCode");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要更改部门的记录！");
                return new RedirectPage(this, "FrmWorkPlanDetail");
            } else {
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("DeptCode_", newDeptCode);
                for (String item : items) {
                    dataIn.append();
                    dataIn.setValue("WKNo_", item.split("`")[0]);
                }
                ServiceSign svr = ManufactureServices.TAppTranBA.updateWorkDept.callLocal(this,
                        dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "操作成功！");
                }
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }
        }

    }

    /**
     * Sets the same online date on all the selected dispatch orders. Both an empty selection and
     * an empty date return early with a message and no service call.
     */
    public IPage batchUpdateWKDate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String[] items = getRequest().getParameterValues("items");
            // 判断是否勾选记录
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选记录，再执行此操作！");
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }
            // 判断日期不能为空
            String wkDate = getRequest().getParameter("wkDate");
            if (wkDate == null || "".equals(wkDate)) {
                buff.setValue("msg", "上线日期不允许为空！");
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }
            DataSet dataIn = new DataSet();
            // 上线日期
            dataIn.head().setValue("TBDate_", wkDate);

            // 派工单号
            for (String wkNo : items) {
                dataIn.append();
                dataIn.setValue("WKNo_", wkNo.split("`")[0]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.batchUpdateWKDate.callLocal(this,
                    dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "上线日期已变更");
            }
            return new RedirectPage(this, "FrmWorkPlanDetail");
        }
    }

    /**
     * Creates requisitions for the selected dispatch orders. Without a warehouse code, the
     * department goes into the head and the no-warehouse batch service is used. With a warehouse
     * code, the warehouse batch service is used instead. The process code and name go into the
     * head in both cases.
     */
    public IPage createBA() {
        try (MemoryBuffer buffDetail = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buffDetail.setValue("msg", "请选择要生成领料单的记录！");
                return new RedirectPage(this, "FrmWorkPlanDetail");
            } else {
                // 领料仓库
                String cwCode = getRequest().getParameter("cwCode");
                String procCode = getRequest().getParameter("procCode");
                String procName = getRequest().getParameter("procName");
                // 领料部门
                String deptCode = getRequest().getParameter("deptCode");

                DataSet dataIn = new DataSet();
                dataIn.head().setValue("ProcCode_", procCode);
                dataIn.head().setValue("ProcName_", procName);
                for (String item : items) {
                    dataIn.append();
                    dataIn.setValue("WKNo_", item.split("`")[0]);
                }
                DataSet dataOut = new DataSet();
                if (cwCode == null || "".equals(cwCode)) {
                    dataIn.head().setValue("DeptCode_", deptCode);
                    ServiceSign svr = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute
                            .callLocal(this, dataIn);
                    if (svr.isFail()) {
                        buffDetail.setValue("msg", svr.message());
                        return new RedirectPage(this, "FrmWorkPlanDetail");
                    }
                    dataOut = svr.dataOut();
                } else {
                    dataIn.head().setValue("CWCode_", cwCode);
                    ServiceSign svr = ManufactureServices.TAppTranBA_batchAppend.execute.callLocal(this,
                            dataIn);
                    if (svr.isFail()) {
                        buffDetail.setValue("msg", svr.message());
                        return new RedirectPage(this, "FrmWorkPlanDetail");
                    }
                    dataOut = svr.dataOut();
                }

                // Builds one link per generated requisition. When the service returns no rows, the
                // stored message is an empty string, and execute then shows nothing.
                StringBuilder msg = new StringBuilder();
                dataOut.first();
                if (!dataOut.eof()) {
                    msg.append("生成领料单成功，领料单号为：");
                }
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                }
                buffDetail.setValue("msg", msg.toString());
                return new RedirectPage(this, "FrmWorkPlanDetail");
            }
        }
    }

    /**
     * Splits the given quantity off a dispatch order. On success the head of the service output
     * carries the new dispatch number, and the message reports both the old and the new number.
     */
    public IPage splitWorkNo() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
            String wkNo = getRequest().getParameter("wkNo");
            String wkNum = getRequest().getParameter("wkNum");
            ServiceSign svr = ManufactureServices.TAppMakePlan.splitWorkNo.callLocal(this,
                    DataRow.of("WKNo_", wkNo, "Num_", wkNum));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String newWkNo = svr.dataOut().head().getString("WKNo_");
                buff.setValue("msg", String.format("派工单已 %s 已拆分成新单 %s", wkNo, newWkNo));
            }
            return new RedirectPage(this, "FrmWorkPlanDetail");
        }
    }

    /**
     * Writes a PDF straight to the response and returns null. Corporation 214007 compares part 2
     * of the items to require that every selected row shares one management number. For example,
     * "…`OD1" and "…`OD2" together redirect with a message. Other corporations go through
     * printWorkPlan. A service failure is rendered as a PDF of the error.
     */
    public IPage batchPrint() throws IOException, DocumentException {

        if ("214007".equals(getCorpNo())) {
            String tbNos = getRequest().getParameter("tbNos");
            String[] items = getRequest().getParameterValues("items");
            String oldManageNo = "";
            for (String item : items) {
                String[] args = item.split("`");
                String manageNo = args[2];
                if (!Utils.isEmpty(oldManageNo) && !oldManageNo.equals(manageNo)) {
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkPlanDetail")) {
                        buff.setValue("msg", "请勾选相同管理编号明细进行打印");
                        return new RedirectPage(this, "FrmWorkPlanDetail");
                    }
                }
                oldManageNo = manageNo;
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.getWPData.callLocal(this,
                    DataRow.of("WKNos_", tbNos, "ManageNo_", oldManageNo));
            if (svr.isFail()) {
                // 打印失败告知生成PDF
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr.message());
            } else {
                TranWPReport_214007 export = new TranWPReport_214007(getResponse());
                export.export(svr.dataOut());
            }
        } else {
            printWorkPlan();
        }
        return null;
    }

    /**
     * Fetches print data for the dispatch numbers in "tbNos" and picks the report class by
     * corporation code, with the generic report used for all other codes. A failure is exported as
     * a PDF of the error message.
     */
    private void printWorkPlan() throws IOException, DocumentException {
        String tbNos = getRequest().getParameter("tbNos");
        ServiceSign svr = ManufactureServices.TAppMakePlan.getPrintData.callLocal(this,
                DataRow.of("WKNos_", tbNos));
        if (svr.isOk()) {
            if ("194015".equals(getCorpNo())) {
                TranWPReport_194015 export = new TranWPReport_194015(getResponse());
                export.export(svr.dataOut());
            } else if ("222019".equals(getCorpNo())) {
                TranWPReport_222019 export = new TranWPReport_222019(getResponse(), getCorpNo());
                export.export(svr.dataOut());
            } else {
                TranWPReport export = new TranWPReport(getResponse(), getCorpNo());
                export.export(svr.dataOut());
            }
        } else {
            // 打印失败告知生成PDF
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Plugin hook for sendPrint. Each registered plugin gets the current "tbNos" string and
     * returns the string to print, so plugins are chained in list order.
     */
    public interface FrmWorkPlanDetail_sendPrintImpl extends PluginsImpl {

        String sendPrint_attachSort(String tbNos);
    }

    /**
     * Prepares a print job for the shared print page. The return url is kept only if isLocalUrl
     * accepts it. An empty number list puts a message in the buffer keyed by that url, and
     * otherwise the job settings go into the "FrmSendPrint" buffer before the redirect.
     */
    public IPage sendPrint() {
        List<FrmWorkPlanDetail_sendPrintImpl> pluginsList = PluginsFactory.getPluginsList(this,
                FrmWorkPlanDetail_sendPrintImpl.class);
        String url = getRequest().getParameter("url");
        if (!isLocalUrl(url)) {
            url = "FrmWorkPlanDetail";
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), url)) {
            // 打印模版名称
            String printClassName = getRequest().getParameter("printClassName");
            // 单号
            String tbNos = getRequest().getParameter("tbNos");

            for (FrmWorkPlanDetail_sendPrintImpl plugin : pluginsList) {
                tbNos = plugin.sendPrint_attachSort(tbNos);
            }
            if (tbNos == null || "".equals(tbNos)) {
                buff3.setValue("msg", "请选择再进行打印");
                return new RedirectPage(this, url);
            } else {
                // 业务相同设置变量输出
                buff.setValue("tb", "BA");
                // 打印单据
                buff.setValue("command", "printFile");
                // 类名
                buff.setValue("printClassName", "TRptWorkPlan");
                // 单号
                buff.setValue("tbNos", tbNos);
                // 业务表名
                buff.setValue("tableName", "WorkPlan");

                // 保存执行后返回当前的界面
                buff.setValue("lastUrl", url);
                // 判断是否是批次打印
                if ("TRptWorkPlanBatch".equals(printClassName)) {
                    // The stored class name is always "TRptWorkPlan". Only this flag records
                    // whether the batch layout was requested.
                    buff.setValue("Batch", true);
                } else {
                    buff.setValue("Batch", false);
                }

                // 自定义打印服务
                ObjectMapper mapper = new ObjectMapper();
                // These parameters are stored as a JSON string so that the print page can call the
                // download service with the same dispatch numbers.
                ObjectNode params = mapper.createObjectNode();
                params.put("service", "TAppMakePlan.download");
                params.put("exportKey", "");
                params.put("className", "TExportWorkPlan");
                params.put("printType", "batchPrintWK");
                params.put("tbNos", tbNos);
                buff.setValue("params", params.toString());
            }
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    private static String jsQuote(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Returns null for null input. "&" is replaced first so the entities added afterwards are not
     * escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static boolean isLocalUrl(String url) {
        if (Utils.isEmpty(url) || url.startsWith("//")) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Passes the function id to the base class's default call handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
