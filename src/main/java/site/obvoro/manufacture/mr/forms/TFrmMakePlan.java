/*
 * Runs the production scheduling pages: a searchable list of orders with their scheduling,
 * purchasing and dispatch status; a per-order detail page for editing make quantities, statuses
 * and dates; a screen for merging detail lines into a new production order; and a material-total
 * view. Each page method builds the UI, binds a VuiForm to a per-user MemoryBuffer for its
 * filters, calls a local service, and renders the rows as a DataGrid on desktop or as VuiChunk
 * blocks on phones. Action methods read request parameters, call a service, store a result text
 * under "msg" in the buffer of the page they redirect to, and that page shows and clears it on its
 * next render. The buffer keyed by the class name is shared by the list page and its actions. The
 * ".modifyMake" buffer is shared by the detail page and its actions, and it holds the order number
 * that several of those actions read back, so the detail page has to be opened first.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableAutoMRP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIComboBox;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.MRPAutoLocker;

/**
 * Prototype scope makes Spring create a new instance for every lookup, so request-specific state
 * such as the current request and client never leaks between users. The Permission string gates
 * every entry point of the form.
 */
@Webform(module = "TMake", name = "排产计划", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2023-11-24")
public class TFrmMakePlan extends CustomForm {
    /**
     * Builds the order list. It reads the search form (falling back to buffered or default
     * values), turns the filters into a service query, renders the result for phone or desktop,
     * then adds toolbar links and shows any message left by an action that redirected here. If the
     * service call fails, the page returns early with only the service message and no result area.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("排产计划");
        // 是否环境启用 attach.footer
        var attachFooter = Plugins.attachFooter(this, jspPage.getFooter(), "execute");
        // Plugins are collected up front but only used at the end, where each one is handed the
        // finished search call so it can add its own toolbar links.
        var pluginsList = PluginsFactory.getPluginsList(this, TFrmMakePlan_executeImpl.class);

        // The check-all footer targets the "items" checkboxes, which are rendered only when the
        // footer is attached, so the footer and the checkbox column appear together or not at all.
        if (attachFooter) {
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("items");
        }

        // The key (user code plus class simple name) is also opened by batchMake, updateDept,
        // autoMRP and totalMakeList. Any "msg" they store is therefore read back here after their
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            // 添加JS样式
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            // These calls are emitted as inline script and refer to functions expected in the
            // script file added just above. The file must therefore load before the inline code
            // runs.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Hidden popup for entering a management number before batch scheduling. Its confirm
            // button calls submitMK(); form2 below carries the hidden manageNo field that
            // batchMake reads.
            jspPage.appendContent(html -> {
                html.println("<div id='updateMK' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("管理编号：<input id='NewManageNo_' name='NewManageNo_' placeholder='请输入管理编号' />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='updateMKMsg'></p>");
                html.println("<button onclick='submitMK();'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // Hidden department popup. The hidden actionDept input names updateDept as the target,
            // and updateDept reads the department from "workDeptCode", which form2 declares as a
            // hidden field.
            jspPage.appendContent(html -> {
                html.println("<div id='updateDept' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='workDept' name='workDept'/>");
                html.println("<input type='hidden' id='actionDept' name='actionDept' value='TFrmMakePlan.updateDept'/>");
                html.println("部门：<input id='workDeptName' name='workDeptName'");
                html.println("readonly='readonly' placeholder='点击选择获取部门' style=\"width:10rem;\"/>");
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
            VuiForm search = new VuiForm(jspPage.getContent());

            // Default filter values, used when neither the request nor the buffer supplies one.
            // The dates run from the first day of this month to today. For Process_ and ToDA_, -1
            // means "no filter"; ToMK_ starts at 0, so the list opens on orders still waiting to
            // be scheduled. MaxRecord_ caps the rows returned at 500.
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            dataIn.setValue("DateFrom_", new FastDate().toMonthBof()); // 本月1日
            dataIn.setValue("DateTo_", new FastDate()); // 当日
            dataIn.setValue("Process_", "-1"); //出货进度
            dataIn.setValue("ToMK_", "0"); //排产状态
            dataIn.setValue("ToDA_", "-1"); //采购状态
            // strict(false) lets the form carry fields that have no block of their own, such as
            // MaxRecord_, which only rides along with the search button.
            search.buffer(buff).dataRow(dataIn).strict(false);

            // 默认隐藏查询项
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(getClass().getSimpleName() + "_execute_search");
            // Desktop users get a separate template and can toggle the optional filters. On phones
            // those blocks stay hidden by default to save space.
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The search button block bundles the order-number input with the MaxRecord_ value, so
            // the row cap is submitted with every search.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("订货单号", "TBNo_"), "MaxRecord_"));
            // The date range is required and validated as yyyy-MM-dd. It is forced visible
            // regardless of the display mode chosen above, because the query cannot run without
            // it.
            search.addBlock(formStyle
                    .getDateRange("单号日期", "DateFrom_", "DateTo_")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd")
                    .required(true))
                    .display(ViewDisplay.强制显示.ordinal()); //强制显示
            search.addBlock(formStyle
                    .getCodeName("订货客户", "CusCode_",
                            new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户"))
                    .display(display);
            // The codes here must match what the list service expects for Process_. -1 is stripped
            // out below so that "all states" sends no condition at all.
            search.addBlock(formStyle.getString("出货进度", "Process_")
                    .toMap("-1", "所有状态")
                    .toMap("0", "等待出货")
                    .toMap("1", "部分出货")
                    .toMap("3", "未出货完成"))
                    .display(display);
            // Unlike the other status filters, this block offers no -1 entry. Unless the request
            // carries another value, a ToMK_ condition of 0, 1 or 2 is therefore sent on every
            // search.
            search.addBlock(formStyle.getString("排产状态", "ToMK_")
                    .toMap("0", "待排产")
                    .toMap("1", "已排产")
                    .toMap("2", "不需排产"));
            search.addBlock(formStyle.getString("采购状态", "ToDA_")
                    .toMap("-1", "所有状态")
                    .toMap("0", "待采购")
                    .toMap("1", "已采购")
                    .toMap("2", "不需采购"))
                    .display(display);
            search.addBlock(formStyle
                    .getCodeName("部门名称", "DeptCode_",
                            new String[]{"showDepartmentDialog"})
                    .placeholder("请点击获取部门"))
                    .display(display);
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));

            // The free-text condition is offered only to one specific corporation number. For
            // everyone else searchText stays empty but is still put into the query head.
            if ("214021".equals(getCorpNo())) {
                search.addBlock(formStyle.getString("查询条件", "searchText"));
            }

            // 加载配置数据
            search.loadConfig(this);
            // readAll merges the request and buffer into the form row. Its return value tells
            // whether the "submit" parameter was present, and it is used below to show the
            // "nothing found" message only after an explicit search.
            boolean button = search.readAll(getRequest(), "submit");

            // 根据模板中定义的字段获得查询条件的值
            FastDate dateFrom = search.dataRow().getFastDate("DateFrom_");
            FastDate dateTo = search.dataRow().getFastDate("DateTo_");
            String tbNo = search.dataRow().getString("TBNo_");
            String cusCode = search.dataRow().getString("CusCode_");
            String deptCode = search.dataRow().getString("DeptCode_");
            String manageNo = search.dataRow().getString("ManageNo_");
            int maxRecord = search.dataRow().getInt("MaxRecord_");
            int process = search.dataRow().getInt("Process_");
            int toMK = search.dataRow().getInt("ToMK_");
            int toDA = search.dataRow().getInt("ToDA_");

            // 组装查询条件
            DataRow head = new DataRow()
                    .setValue("TBDate_From", dateFrom)
                    .setValue("TBDate_To", dateTo)
                    .setValue("MaxRecord_", maxRecord)
                    .setValue("Status_", 1)
                    .setValue("MakePlan", true)
                    .setValue("searchText", search.dataRow().getString("searchText"));
            // Negative codes are the "all" sentinel and are left out of the head. For example,
            // Process_ = -1 adds no Process_ key, while Process_ = 3 sends 3 and the service
            // filters on it.
            if (process >= 0)
                head.setValue("Process_", process);
            if (toMK >= 0)
                head.setValue("ToMK_", toMK);
            if (toDA >= 0)
                head.setValue("ToDA_", toDA);
            // Empty text filters are skipped so that an empty value is not sent as a literal match
            // condition.
            if (!"".equals(deptCode))
                head.setValue("DeptCode_", deptCode);
            if (!"".equals(manageNo))
                head.setValue("ManageNo_", manageNo);
            if (!"".equals(cusCode))
                head.setValue("CusCode_", cusCode);
            if (!"".equals(tbNo))
                head.setValue("TBNo_", tbNo);

            // 调用本地服务
            ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                // 终端版按单号倒序
                dataOut.setSort(new String[]{"TBNo_ DESC"});
            }

            // form2 wraps the result rows. Its action is batchMake, and each checked "items" value
            // is an order number. The hidden manageNo and workDeptCode fields receive the popup
            // values before the form is submitted.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("manageNo", "");
            form2.addHidden("workDeptCode", "");

            // 修改表单的提交地址
            form2.setAction("TFrmMakePlan.batchMake");
            // The phone layout stacks small blocks per record instead of grid columns. Each lambda
            // below reads the chunk's current row of dataOut when it renders.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                if (attachFooter) {
                    // The checkbox is named "items" with the order number as its value, the same
                    // shape as the desktop checkbox, so batchMake and updateDept work the same
                    // from either layout.
                    block3.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("TBNo_")));
                } else {
                    block3.slot0(chunkStyle.getIt());
                }
                // The order-number link depends on TB_. Rows of type OD open the sales order
                // editor; every other type opens the production order editor.
                block3.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    if (TBType.OD.name().equals(dataOut.getString("TB_")))
                        url.setSite("TFrmTranOD.modify");
                    else
                        url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("订单日期", "TBDate_"));
                // The customer short name links to the customer page in a new tab, keyed by
                // CusCode_ rather than by the displayed name.
                block11.slot1(chunkStyle.getString2("客户简称", "CusName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));
                //出货进度
                List<String> list = new ArrayList<>();
                list.add("等待出货");
                list.add("部分出货");
                list.add("未出货完成");
                block11.slot2(chunkStyle.getNumber("出货进度", "Process_").toList(list));

                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                // Each status cell shows its label and links to the page that edits that aspect of
                // the order: scheduling (modifyMake on this form), purchasing (TFrmPurPlan) or
                // dispatch (TFrmWorkPlan), each given the row's order number.
                List<String> ToMK_list = new ArrayList<>();
                ToMK_list.add("待排产");
                ToMK_list.add("已排产");
                ToMK_list.add("不需排产");
                block21.slot0(chunkStyle.getNumber("排产", "ToMK_").toList(ToMK_list).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                List<String> ToDA_list = new ArrayList<>();
                ToDA_list.add("待采购");
                ToDA_list.add("已采购");
                ToDA_list.add("不需采购");
                block21.slot1(chunkStyle.getNumber("采购", "ToDA_").toList(ToDA_list).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                List<String> ToWK_list = new ArrayList<>();
                ToWK_list.add("待派工");
                ToWK_list.add("已派工");
                ToWK_list.add("不需派工");
                block21.slot2(chunkStyle.getNumber("派工", "ToWK_").toList(ToWK_list).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block31 = new VuiBlock3201(chunk);
                block31.slot0(chunkStyle.getString2("部门名称", "DeptName"));
                block31.slot1(chunkStyle.getString2("管理编号", "ManageNo_"));
                // When automatic MRP is enabled, its status fills the third slot of this block.
                // Otherwise the slot is either given to the model field for the specific
                // corporation or collapsed.
                if (EnableAutoMRP.isOn(this)) {
                    block31.slot2(chunkStyle2.getCustomString("自动MRP",
                            "AutoMRPStatus_",
                            () -> {
                                // Codes map to text: 0 not run, 1 running, 2 done (green), 3
                                // failed (red). Any other code is shown as its number, for example
                                // 5 shows as "5", because html starts as the number and only the
                                // listed cases overwrite it.
                                int mkFinish = dataOut.getInt("AutoMRPStatus_");
                                String html = "" + mkFinish;
                                switch (mkFinish) {
                                    case 0:
                                        html = "未执行";
                                        break;
                                    case 1:
                                        html = "执行中";
                                        break;
                                    case 2:
                                        html = "<font style=\"color: #18de51;\">已执行</font>";
                                        break;
                                    case 3:
                                        html = "<font style=\"color: red;\">执行失败</font>";
                                        break;
                                }
                                return html;
                            }));
                    // The extra product-configuration fields for this corporation start on a new
                    // block, because the MRP status has already taken the third slot of the
                    // previous block.
                    if ("214021".equals(getCorpNo())) {
                        VuiBlock3201 block4 = new VuiBlock3201(chunk);
                        block4.slot0(chunkStyle.getString2("型号", "PartModel_"));
                        block4.slot1(chunkStyle.getString2("规格", "ConfigGG_"));
                        block4.slot2(chunkStyle.getString2("皮色", "ConfigML_"));
                        VuiBlock2201 block5 = new VuiBlock2201(chunk);
                        block5.slot0(chunkStyle.getString2("特定要求", "ConfigTDYQ_"));
                        block5.slot1(chunkStyle.getString2("生产要求", "ConfigSCYQ_"));
                        // ratio(1, 2) gives the production-requirement text twice the width of the
                        // special-requirement text.
                        block5.ratio(1, 2);
                    }
                } else {
                    // Without the MRP column, the model field moves into the freed third slot and
                    // the remaining configuration fields shift up, with the production requirement
                    // on a full-width row.
                    if ("214021".equals(getCorpNo())) {
                        block31.slot2(chunkStyle.getString2("型号", "PartModel_"));
                        VuiBlock3201 block4 = new VuiBlock3201(chunk);
                        block4.slot0(chunkStyle.getString2("规格", "ConfigGG_"));
                        block4.slot1(chunkStyle.getString2("皮色", "ConfigML_"));
                        block4.slot2(chunkStyle.getString2("特定要求", "ConfigTDYQ_"));
                        VuiBlock1101 block5 = new VuiBlock1101(chunk);
                        block5.slot0(chunkStyle.getRowString2("生产要求", "ConfigSCYQ_"));
                    } else
                        block31.ratio(1, 2, 0);
                }
            } else {
                // Desktop results are paged at 200 rows per page inside form2, so the selection
                // checkboxes are submitted with that form.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                grid.getPages().setPageSize(200);

                AbstractField fdSelect = null;
                if (attachFooter) {
                    // The selection column is created only with the attached footer. Its checkbox
                    // value is the order number, the same as on phones.
                    fdSelect = new StringField(grid, "选择", "select", 2)
                            .setAlign("center")
                            .setShortName("");
                    fdSelect.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>",
                                record.getString("TBNo_"));
                    });
                }
                // 序号
                new ItField(grid);

                // The order-number column uses the same OD versus non-OD link rule as the phone
                // layout.
                AbstractField col1 = new TBNoField(grid, "订货单号", "TBNo_", "Status_")
                        .setShortName("");
                col1.createUrl((record, url) -> {
                    if (TBType.OD.name().equals(record.getString("TB_")))
                        url.setSite("TFrmTranOD.modify");
                    else
                        url.setSite("TFrmTranMK.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                new DateField(grid, "订单日期", "TBDate_").setShortName("");
                new CusField(grid, "客户简称", "CusCode_", "CusName");
                new StringField(grid, "部门名称", "DeptName", 4);
                new StringField(grid, "管理编号", "ManageNo_", 5);
                new DateField(grid, "订单交期", "OutDate_").setAlign("center");

                // RadioField shows the label for the stored code instead of the number.
                RadioField col4 = new RadioField(grid, "出货进度", "Process_", 6);
                col4.add("等待出货", "部分出货", "未出货完成").setAlign("center");

                StringField col10 = null;
                // The MRP status column uses the same code-to-text mapping as the phone block,
                // with an explicit default branch that prints unknown codes as numbers.
                if (EnableAutoMRP.isOn(this)) {
                    col10 = new StringField(grid, "自动MRP", "AutoMRPStatus_", 6);
                    col10.setAlign("center");
                    col10.createText((record, html) -> {
                        int mkFinish = record.getInt("AutoMRPStatus_");
                        switch (mkFinish) {
                            case 0:
                                html.print("未执行");
                                break;
                            case 1:
                                html.print("执行中");
                                break;
                            case 2:
                                html.print("<font style=\"color: #18de51;\">已执行</font>");
                                break;
                            case 3:
                                html.print("<font style=\"color: red;\">执行失败</font>");
                                break;
                            default:
                                html.print("" + mkFinish);
                                break;
                        }
                    });
                }

                // The scheduling, purchasing and dispatch status columns link to their editing
                // pages with the order number, matching the phone links.
                RadioField col5 = new RadioField(grid, "排产", "ToMK_", 4);
                col5.add("待排产", "已排产", "不需排产").setAlign("center");
                col5.createUrl((record, url) -> {
                    url.setSite("TFrmMakePlan.modifyMake");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                RadioField col6 = new RadioField(grid, "采购", "ToDA_", 4);
                col6.add("待采购", "已采购", "不需采购").setAlign("center");
                col6.createUrl((record, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                RadioField col7 = new RadioField(grid, "派工", "ToWK_", 4);
                col7.add("待派工", "已派工", "不需派工").setAlign("center");
                col7.createUrl((record, url) -> {
                    url.setSite("TFrmWorkPlan.modifyWork");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });

                AbstractField col20 = new StringField(grid, "备注", "Remark_", 5);
                // The optional columns gathered here (corporation-specific configuration fields
                // plus Remark_) are handed to GridColumnsManager so a saved column layout can
                // apply to them.
                List<AbstractField> items = new ArrayList<>();
                if ("214021".equals(getCorpNo())) {
                    items.add(new StringField(grid, "型号", "PartModel_", 4));
                    items.add(new StringField(grid, "规格", "ConfigGG_", 4));
                    items.add(new StringField(grid, "皮色", "ConfigML_", 4));
                    items.add(new StringField(grid, "特定要求", "ConfigTDYQ_", 8));
                    items.add(new StringField(grid, "生产要求", "ConfigSCYQ_", 8));
                }

                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, "成品", "Products");
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // Remark_ is added after the corporation fields, so it comes last in the managed
                // list for every corporation.
                items.add(col20);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The layout key "TFrmMakePlan" is the owner page that setExecuteCustomGrid edits.
                // The last argument tells the manager whether the grid has any rows.
                gcm.loadFromMongo("TFrmMakePlan", items, grid.dataSet().size() > 0);
                // The products row is hidden for records whose Products text is empty, so orders
                // without product details take a single line.
                grid.setBeforeOutput((line1) -> line1.setVisible(!"".equals(line.dataSet().getString("Products"))));
            }

            // An empty result only produces a message when the user pressed search, so simply
            // opening the page with no data stays silent.
            if (dataOut.eof()) {
                if (button)
                    jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
            }

            // The message is shown once and then cleared in the buffer, so a refresh does not
            // repeat the result of the previous action.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmMakePlan.class.getSimpleName());

            // The toolbar links go to the sales and production order lists and to the
            // column-layout page. Plugins and the menu hook then add their own entries to the same
            // section.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmTranOD").setName("销售订单");
            section.addUrl().setSite("TFrmTranMK").setName("生产订单");
            section.addUrl().setSite("TFrmMakePlan.setExecuteCustomGrid").setName("表格自定义");
            pluginsList.forEach(item -> item.execute_attachUrl(section, svr));
            Plugins.attachMenu(this, section, "execute");
        }
        return jspPage;
    }

    /**
     * Changes the department of the checked orders. The order numbers come from the "items"
     * checkboxes and the department from form2's hidden "workDeptCode". Every outcome is written
     * to the list buffer and then redirects back to the list.
     */
    public IPage updateDept() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("items");
            String newDeptCode = getRequest().getParameter("workDeptCode");

            // An empty selection stops here, before any service call, with a prompt to pick
            // records.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要更改部门的记录！");
                return new RedirectPage(this, "TFrmMakePlan");
            }
            // The new department goes in the head and each selected order number becomes its own
            // row, so one service call updates them all.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("DeptCode_", newDeptCode);
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", item);
            }
            ServiceSign svr = TradeServices.TAppTranOD.updateDept.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else
                buff.setValue("msg", "操作成功！");
        }
        return new RedirectPage(this, "TFrmMakePlan");
    }

    /**
     * 合并生产订单
     * 从生产明细中选择要合并的订单，合并到一个新的生产订单中
     */
    public IPage mergeMK() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmMakePlan", "排产计划");
        header.setPageTitle("合并生产订单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询生产明细并勾选合并到一张生产订单中");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("合并", "javascript:mergeMK();");

        // The ".mergeMK" key is shared with merge(), which reads CusCode_ from this buffer. The
        // customer filter therefore has to be searched here before a merge can pass its check.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".mergeMK")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.appendContent(html -> {
                html.println("<div id='updateMK' style='display: none;'>");
                html.println("<div>");
                html.println("<br/>");
                html.println("<input type='hidden' id='newDeptCode' name='newDeptCode'/>");
                html.println("部门名称：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='请点击选择部门' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('newDeptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style=\"margin-left:-1.3em;\">");
                html.println("管理编号：<input id='NewManageNo_' name='NewManageNo_' placeholder='请输入管理编号' />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<p style='color:red;' id='updateMKMsg'></p>");
                html.println("<button onclick='submitMK();'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults: both dates are today, and the product class starts at the semi-finished
            // category.
            dataIn.setValue("DateFrom_", new FastDate());
            dataIn.setValue("DateTo_", new FastDate());
            dataIn.setValue("partClass", "半成品类");
            search.action("TFrmMakePlan.mergeMK")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            // The template id separates this search layout from the list page's layout even though
            // both use the same form class.
            search.templateId(getClass().getSimpleName() + "_mergeMK_" + "search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("订货单号", "TBNo_")));
            search.addBlock(formStyle
                    .getDateRange("单号起始", "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            search.addBlock(formStyle
                    .getCodeName("订货客户", "CusCode_",
                            new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户"));
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog(new String[]{DialogConfig.showProductClassDialog()})
                    .placeholder("请点击选择大类")
                    .readonly(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The class path is split on "->". For example "A->B" sets Class1_ = A and Class2_ =
            // B, and a single name sets only Class1_. An empty value splits into one empty string,
            // so Class1_ is sent as "".
            String[] partClass = search.dataRow().getString("partClass").split("->");
            var submit = getRequest().getParameter("submit");
            var pageNo = getRequest().getParameter("pageno");
            // The detail query runs only when searching or paging. The first visit shows only the
            // search form and any pending message.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                DataRow headIn = new DataRow();
                // The whole search row is copied, so date, customer, management number and order
                // number reach the service under their form field names.
                headIn.copyValues(search.dataRow());
                if (partClass.length > 0)
                    headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    headIn.setValue("Class3_", partClass[2]);
                // 调用本地服务
                ServiceSign svr = ManufactureServices.TAppMakePlan.searchMergeMKDetails.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("manageNo", "");
                form2.addHidden("deptCode", "");
                form2.setAction("TFrmMakePlan.merge");

                // The grid lives in form2, whose action is merge(). The hidden manageNo and
                // deptCode fields carry the popup values with the checked items.
                DataGrid grid = jspPage.createGrid(form2,
                        dataOut);
                // The large page size keeps almost every detail line on one page, so lines from
                // different orders can be checked together.
                grid.getPages().setPageSize(2500);

                AbstractField select = new CustomField(grid, "选择", 2)
                        .setAlign("center")
                        .setShortName("");
                // Each checkbox value joins order number and line number with a backtick, for
                // example "OD01`3". merge() splits on that backtick and keeps only the order
                // number.
                select.createText((record, html) -> {
                    String ordNo = record.getString("TBNo_");
                    String it = record.getString("It_");
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s\"/>",
                            ordNo, it);
                });

                // 序号
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单单号", "TBNo_", "It_");
                StringField col2 = new StringField(grid, "管理编号", "ManageNo_", 5);
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");

                StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col5 = new DoubleField(grid, "数量", "MakeNum_", 4);
                StringField col6 = new StringField(grid, "采购订单", "DANos_", 0);

                // On phones the columns are regrouped into four lines per record. On desktop the
                // grid keeps the order in which the fields were created.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 合并生产单
     */
    public IPage merge() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".mergeMK")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要批次排产的订单");
                return new RedirectPage(this, "TFrmMakePlan.mergeMK");
            }
            String manageNo = getRequest().getParameter("manageNo");
            if (Utils.isEmpty(manageNo)) {
                buff.setValue("msg", "请填写管理编号");
                return new RedirectPage(this, "TFrmMakePlan.mergeMK");
            }
            String cusCode = buff.getString("CusCode_");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码为空，请重新查询");
                return new RedirectPage(this, "TFrmMakePlan.mergeMK");
            }
            // 判断解析合并的生产订单号，以及是否合并了至少两张单
            Set<String> set = new HashSet<>();
            for (var item : items) {
                set.add(item.split("`")[0]);
            }
            if (set.size() <= 1) {
                buff.setValue("msg", "请勾选两张单以上的明细进行合并！");
                return new RedirectPage(this, "TFrmMakePlan.mergeMK");
            }

            // The department is taken as submitted and may be empty; the service receives it in
            // the head together with the management number and customer.
            String deptCode = getRequest().getParameter("deptCode");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ManageNo_", manageNo);
            dataIn.head().setValue("CusCode_", cusCode);
            dataIn.head().setValue("DeptCode_", deptCode);

            // Only distinct order numbers are sent; the individual line numbers chosen in the grid
            // are dropped here.
            for (var tbNo : set) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.mergeMK.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                StringBuffer msg = new StringBuffer("已合并到新的生产订单：");
                // The service returns the new order numbers as one comma-separated string in the
                // head. Each one becomes a link to the production order editor in the success
                // message.
                String[] mkNos = svr.dataOut().head().getString("TBNo_").split(",");
                for (var mkNo : mkNos) {
                    msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a>，", mkNo, mkNo));
                }
                buff.setValue("msg", msg.toString());
            }
        }
        return new RedirectPage(this, "TFrmMakePlan.mergeMK");
    }

    /**
     * Schedules the checked orders in one batch. The management number comes from form2's hidden
     * field and is passed along without validation; only an empty selection is rejected.
     */
    public IPage batchMake() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            String manageNo = getRequest().getParameter("manageNo");
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要批次排产的订单");
                return new RedirectPage(this, "TFrmMakePlan");
            }

            // Each checked order number becomes one row under a head holding the management
            // number.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ManageNo_", manageNo);
            for (var tbNo : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.batchMake.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                StringBuilder msg = new StringBuilder();
                msg.append("批次排产完成！");

                // The output rows are purchase orders created as a side effect. The "and generated
                // purchase orders" text is added only when at least one row came back, followed by
                // one link per order.
                DataSet dataOut = svr.dataOut();
                if (!dataOut.eof()) {
                    msg.append("并生成采购单：");
                }
                for (var rs : dataOut) {
                    String daNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                            daNo, daNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmMakePlan");
        }
    }

    /**
     * 表格样式自定义
     *
     * @return CustomGridPage
     */
    public IPage setExecuteCustomGrid() {
        // Opens the column-layout editor for the list grid. The owner page "TFrmMakePlan" is the
        // same key execute() passes to loadFromMongo, which is how saved layouts reach that grid.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmMakePlan", "排产计划");
        page.setOwnerPage("TFrmMakePlan");
        page.setAction("TFrmMakePlan.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Shows the lines of one order for editing make quantities, statuses and dates. It relies on
     * the order number from the request or the ".modifyMake" buffer, filters the lines by
     * suggested and make quantity, and offers toolbar actions whose choice depends on whether the
     * order is of type OD.
     */
    public IPage modifyMake() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmMakePlan", "排产计划");
        header.setPageTitle("修改");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        // The desktop save button differs by corporation. Two specific corporation numbers go
        // through saveData(), which first asks for a department in a popup; all others post
        // directly to updateMakeNum.
        if (!getClient().isPhone()) {
            if ("164003".equals(getCorpNo()) || "184022".equals(getCorpNo())) {
                footer.addButton("保存", "javascript:saveData()");
            } else {
                footer.addButton("保存", "javascript:updateData('TFrmMakePlan.updateMakeNum')");
            }
        }

        // The ".modifyMake" buffer is shared with updateMakeNum, updateMakeDate, createDA,
        // createDB, createMK, autoMRP and updateMakeStatus. They report back through its "msg"
        // entry, and two of them read the order number from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            // 添加JS样式
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
                // The script walks every grid row except the header and, when the status cell
                // reads the scheduled label, makes the MakeNum_ input read-only. The matching
                // server check happens in updateMakePlan.
                html.println("$('.dbgrid tr:gt(0)').each(function(){");
                html.println("    var row = new GridRow(this);");
                // 已排产不能修改制单数量
                html.println("    if('已排产' == row.get('ToMK_'))");
                html.println("        row.getCell('MakeNum_').find('input').attr('readonly', true);");
                html.println("})");
            });

            // The order number is resolved through the buffer. updateMakeNum and updateMakeDate
            // later read "tbNo" straight from this buffer instead of from their own request.
            String tbNo = jspPage.getValue(buff, "tbNo");

            // The date popup posts to updateMakeDate. It pre-fills the production date as today
            // plus 4 days and the purchase date as today plus 3, so opening it on the 10th
            // suggests the 14th and the 13th.
            jspPage.appendContent(html -> {
                html.println("<div id='udpateMakeDate' style='display: none;'>");
                html.println("<br/>");
                html.println("<form method='post' action='TFrmMakePlan.updateMakeDate'>");
                html.println("<div>");
                html.println("生产交期：<input id='makeDate' name='makeDate' value='%s'",
                        new FastDate().inc(Datetime.DateType.Day, 4).getDate());
                html.println("readonly='readonly' placeholder='点击选择获取生产交期' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('makeDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.DATE_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<br/><br/>");
                html.println("采购交期：<input id='purDate' name='purDate' value='%s'",
                        new FastDate().inc(Datetime.DateType.Day, 3).getDate());
                html.println("readonly='readonly' placeholder='点击选择获取采购交期' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('purDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.DATE_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button>确认</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // Department popup used by saveData(). The chosen code goes into the form's hidden
            // deptCode field, which updateMakeNum reads as an optional department.
            jspPage.appendContent(html -> {
                html.println("<div id='saveData' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("部门名称：<input id='newDeptName' name='newDeptName'");
                html.println("readonly='readonly' placeholder='请点击选择部门' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitData()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // Popup for choosing a supplier before outsourcing checked lines; its confirm button
            // passes createDB as the target action to the script.
            jspPage.appendContent(html -> {
                html.println("<div id='createDB' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("<input type='hidden' id='newSupCode' name='newSupCode'/>");
                html.println("供应商名称：<input id='newSupName' name='newSupName'");
                html.println("readonly='readonly' placeholder='请点击选择供应商' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showSupDialog('newSupCode,newSupName','1')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");

                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitCreateDB(\"TFrmMakePlan.createDB\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // At most one plugin is taken; if present it may add columns to the desktop grid
            // before the suggested quantity column.
            Optional<TFrmMakePlan_modifyMakeImpl> plugins = PluginsFactory.getPluginsOne(this, TFrmMakePlan_modifyMakeImpl.class);

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both quantity filters default to -1, which leaves every line in place.
            dataIn.setValue("reqNum", "-1").setValue("makeNum", "-1");
            search.action("TFrmMakePlan.modifyMake")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search.templateId(getClass().getSimpleName() + "_modifyMake" + "_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("生产单号", "tbNo")));

            // The management number is shown read-only only for one specific corporation number;
            // its value is copied from the first line further down.
            if ("214007".equals(getCorpNo()))
                search.addBlock(formStyle.getString("管理编号", "ManageNo_").readonly(true));

            search.addBlock(formStyle
                    .getString("生产交期", "MakeDate_")
                    .readonly(true));

            search.addBlock(formStyle
                    .getString("采购交期", "PurDate_")
                    .readonly(true));

            search.addBlock(formStyle.getString("建议生产", "reqNum")
                    .toMap("-1", "所有")
                    .toMap("1", "大于0")
                    .toMap("0", "等于0"));

            search.addBlock(formStyle.getString("制令数量", "makeNum")
                    .toMap("-1", "所有")
                    .toMap("1", "大于0")
                    .toMap("0", "等于0"));

            if ("164003".equals(getCorpNo()))
                search.addBlock(formStyle.getString("生产部门", "DeptName_").readonly(true));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The check comes after readAll, so the search form still renders with the prompt when
            // no order number is known.
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入此页面");
                return jspPage;
            }

            ServiceSign svr = TradeServices.TAppTranOD.search_ODPlan.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // The type defaults to OD and is replaced by the TB_ of the row current after
            // filtering when one remains. The OD-only toolbar links and the status combo box
            // depend on this value.
            var tb = TBType.OD.name();
            DataSet dataOut = svr.dataOut();

            // 将生产交期的数据赋值到字段中
            boolean isPresent = dataOut.currentRow().isPresent();
            if (isPresent && dataOut.current().hasValue("MakeDate_")) {
                search.dataRow().setValue("MakeDate_", dataOut.getFastDate("MakeDate_").getDate());
            }
            // 将采购交期的数据赋值到字段中
            if (isPresent && dataOut.current().hasValue("PurDate_")) {
                search.dataRow().setValue("PurDate_", dataOut.getFastDate("PurDate_").getDate());
            }
            if ("164003".equals(getCorpNo()) && isPresent && dataOut.current().hasValue("DeptName_")) {
                search.dataRow().setValue("DeptName_", dataOut.getString("DeptName_"));
            }
            if (isPresent && dataOut.current().hasValue("ManageNo_") && "214007".equals(getCorpNo())) {
                search.dataRow().setValue("ManageNo_", dataOut.getString("ManageNo_"));
            }

            // "0" keeps only lines whose quantity is zero; any other value except "-1" keeps only
            // nonzero lines. For example, with lines having ReqNum_ 0 and 5, "0" keeps the first
            // and "1" keeps the second.
            String reqType = search.dataRow().getString("reqNum");
            String makeType = search.dataRow().getString("makeNum");
            dataOut.first();
            if (!"-1".equals(reqType)) {
                if ("0".equals(reqType)) {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("ReqNum_") != 0) {
                            dataOut.delete();
                        }
                    }
                } else {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("ReqNum_") == 0) {
                            dataOut.delete();
                        }
                    }
                }
            }
            // The make-quantity filter applies the same rule to MakeNum_ on the rows that survived
            // the first filter, so both conditions must hold for a line to stay.
            if (!"-1".equals(makeType)) {
                if ("0".equals(makeType)) {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("MakeNum_") != 0) {
                            dataOut.delete();
                        }
                    }
                } else {
                    while (dataOut.fetch()) {
                        if (dataOut.getDouble("MakeNum_") == 0) {
                            dataOut.delete();
                        }
                    }
                }
            }

            if (!dataOut.eof()) {
                tb = dataOut.getString("TB_");
            }

            // The grid's form posts to updateMakeStatus. The hidden tbNo field gives that action
            // the order number, because it reads tbNo from the request rather than from the
            // buffer.
            UIForm aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("TFrmMakePlan.updateMakeStatus");
            // 隐藏域属性，单号
            aForm.addHidden("tbNo", jspPage.getValue(buff, "tbNo"));
            aForm.addHidden("deptCode", "");

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(aForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block5 = new VuiBlock310101(chunk);
                // On phones the checkbox value is the line number It_, the same as on desktop, so
                // status and outsourcing actions receive line numbers, not order numbers.
                block5.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("It_")));
                block5.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The per-line operation link opens the single-line editor with both the order
                // number and the line number.
                block5.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmMakePlan.updateMakePlan");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    url.putParam("it", dataOut.getString("It_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("单位", "Unit_"));
                block11.slot1(chunkStyle.getNumber("当前库存", "Stock_"));
                // The suggested quantity links to the part's MRP page, where the basis for the
                // suggestion can be checked.
                block11.slot2(chunkStyle.getNumber("建议生产", "ReqNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfoMRP");
                    url.putParam("code", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber("订单数量", "Num_"));
                block21.slot1(chunkStyle.getNumber("制令数量", "MakeNum_"));

                List<String> toMK_list = new ArrayList<>();
                toMK_list.add("未排产");
                toMK_list.add("已排产");
                toMK_list.add("不需排产");
                block21.slot2(chunkStyle.getNumber("排产状态", "ToMK_").toList(toMK_list));

                VuiBlock3201 block31 = new VuiBlock3201(chunk);

                List<String> mkFinish_list = new ArrayList<>();
                mkFinish_list.add("未完成");
                mkFinish_list.add("已完成");
                mkFinish_list.add("已结案");

                block31.slot0(chunkStyle.getNumber("结案状态", "MKFinish_").toList(mkFinish_list));
                block31.slot1(chunkStyle.getNumber("已出数量", "OutNum_"));
                // The product-class slot appears only for one specific corporation number.
                // Otherwise the row collapses to two slots.
                if ("184022".equals(getCorpNo())) {
                    block31.slot2(chunkStyle2.getPartClassField());
                } else {
                    block31.ratio(1, 2, 0);
                }
            } else {
                // The page size is set high enough that every line of an order appears on one page
                // and can be saved or checked at once.
                DataGrid grid = new DataGrid(aForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                // The checkbox value is It_, so updateMakeStatus and createDB receive line numbers
                // within the current order.
                AbstractField fdSelect = new StringField(grid, "选择", "select", 2)
                        .setAlign("center")
                        .setShortName("").setReadonly(true);
                fdSelect.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", record.getString("It_"));
                });

                new ItField(grid);
                new StringField(grid, "订单序号", "It_");
                new TBLinkField(grid, "订单编号", "TBNo_");
                AbstractField col12 = null;
                if ("184022".equals(getCorpNo())) {
                    col12 = new StringField(grid, "商品类别", "Class1_", 6);
                    // The class levels are joined with "-" and empty lower levels are skipped. For
                    // example, "A", "B", "" shows as "A-B".
                    col12.createText((record, html) -> {
                        String partClass1 = record.getString("Class1_");
                        if (!"".equals(record.getString("Class2_")))
                            partClass1 = partClass1 + "-" + record.getString("Class2_");
                        if (!"".equals(record.getString("Class3_")))
                            partClass1 = partClass1 + "-" + record.getString("Class3_");
                        html.print(partClass1);
                    });
                }

                // The image column is added only when the corporation's config enables part
                // images. Rows without a URL print nothing.
                if (CorpConfig.showPartImage(this)) {
                    StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
                    col17.createText((record, html) -> {
                        String url = record.getString("ImgUrl_");
                        if (!"".equals(url)) {
                            UIImage image = new UIImage();
                            image.setSrc(url)
                                    .setWidth("100")
                                    .setHeight("100");
                            image.output(html);
                        } else {
                            html.print("");
                        }
                    });
                }

                new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
                new StringField(grid, "单位", "Unit_", 2).setShortName("");
                new DoubleField(grid, "当前库存", "Stock_", 3);
                new DoubleField(grid, "订单数量", "Num_", 3);
                new DoubleField(grid, "已出数量", "OutNum_", 3);
                // The plugin column goes here, so it sits between the shipped quantity and the
                // suggested quantity.
                if (plugins.isPresent()) {
                    plugins.get().modifyMake_addGridColumn(grid);
                }
                DoubleField col6 = new DoubleField(grid, "建议生产", "ReqNum_", 3);
                col6.createUrl((record, url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("PartCode_"));
                });

                // 用户自己输入的值
                new DoubleField(grid, "制令数量", "MakeNum_", 5).setReadonly(false);

                RadioField col9 = new RadioField(grid, "排产状态", "ToMK_", 3);
                col9.add("未排产", "已排产", "不需排产");

                RadioField col10 = new RadioField(grid, "结案状态", "MKFinish_", 3);
                col10.add("未完成", "已完成", "已结案");

                RadioField col14 = new RadioField(grid, "商品来源", "PartSource_", 4);
                col14.add(PartinfoEntity.PartSourceEnum.values());

                // The operation column links to the single-line editor, the same target as the
                // phone layout's operation button.
                AbstractField opera = new OperaField(grid)
                        .setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmMakePlan.updateMakePlan");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                });
                StringField col13 = new StringField(grid, "备注", "Remark_", 8);
                col13.setReadonly(true);

                // Remark_ and PartSource_ are the columns the saved layout may reposition or hide.
                // The key "TFrmMakePlan.modifyMake" is the owner page set in setCustomGrid.
                List<AbstractField> items = new ArrayList<>();
                items.add(col13);
                items.add(col14);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmMakePlan.modifyMake", items, true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmMakePlan.class.getSimpleName());
            UISheetUrl section = new UISheetUrl(toolbar);

            // The purchase-plan link opens in a new tab with the order number attached to the site
            // string.
            section.addUrl()
                    .setName("采购计划")
                    .setSite("TFrmPurPlan.modifyPur?tbNo=" + tbNo)
                    .setTarget("_blank");

            // The copy link runs only in the browser and fills make quantities from suggested
            // quantities; nothing is saved until the user presses save.
            section.addUrl()
                    .setName("建议生产->制令数量")
                    .setSite("javascript:copyReqNumToMakeNum()")
                    .setTitle("将建议生产栏位的值赋到制令数量栏位的值");

            section.addUrl()
                    .setName("设置交期")
                    .setSite("javascript:udpateMakeDate()");

            // Automatic MRP is offered only when the option is on and the order is of type OD.
            if (EnableAutoMRP.isOn(this)) {
                if (TBType.OD.name().equals(tb)) {
                    section.addUrl()
                            .setName("执行MRP自动计算")
                            .setSite("TFrmMakePlan.autoMRP")
                            .putParam("tbNo", tbNo);
                }
            }
            if (TBType.OD.name().equals(tb)) {
                Plugins.attachPrint(this, section, tbNo, null, null, "modifyMake");
            }

            if (!getClient().isPhone()) {
                section.addUrl()
                        .setName("表格自定义")
                        .setSite("TFrmMakePlan.setCustomGrid");
            }

            // Converting to a purchase order applies only to OD orders. Outsourcing is offered for
            // OD orders for every corporation except one specific number.
            if (TBType.OD.name().equals(tb)) {
                section.addUrl().setName("转采购单")
                        .setSite("TFrmMakePlan.createDA")
                        .putParam("tbNo", tbNo)
                        .setTitle("将订单中的外购产品按建议生产转采购订单");
                if (!"224023".equals(getCorpNo())) {
                    section.addUrl().setName("转委外单")
                            .setSite("javascript:createDB()");
                }

            }

            // The export link carries the service id and export key of this page's search, so
            // exportExcel can rebuild the same data in the export queue.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            var url1 = section2.addUrl();
            url1.setSite("TFrmMakePlan.exportExcel");
            url1.setName("导出Excel");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // The footer combo box offers the three scheduling marks (1 produce by order quantity,
            // 2 no production needed, 0 pending) only for OD orders. The empty first entry acts as
            // a caption.
            if (TBType.OD.name().equals(tb)) {
                UIComboBox box = new UIComboBox(footer);
                box.add("", "标识为:");
                box.add("1", "&nbsp;&nbsp;按订单量生产");
                box.add("2", "&nbsp;&nbsp;不需要生产");
                box.add("0", "&nbsp;&nbsp;待排产");
                box.setId("comboBox1");
                box.setChangeScript(true);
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
     * 转采购单
     *
     * @return IPage
     */
    public IPage createDA() {
        // Converts the order's purchased items to purchase orders and reports each created order
        // as a link. The order number comes from the request, and CreateBySelfToDA asks the
        // service to include the self-made items as well. The result goes to the detail page's
        // buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String tbNo = getRequest().getParameter("tbNo");
            ServiceSign svr = ManufactureServices.TAppMakePlan.createDA.callLocal(this,
                    DataRow.of(
                            "TBNo_", tbNo,
                            "CreateBySelfToDA", "true"
                    )
            );
            if (!svr.isOk()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer("外购产品或自制产品已生成采购订单，单号：");
                DataSet dataOut = svr.dataOut();
                for (var rs : dataOut) {
                    String daNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", daNo, daNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmMakePlan.modifyMake");
        }
    }

    /**
     * 转委外单
     *
     * @return IPage
     */
    public IPage createDB() {
        // Outsources the checked lines of the current order. It rejects, in order, an empty
        // selection, an empty supplier value and an empty order number. The head carries the order
        // number, supplier and isDB = true, and each checked line becomes a row.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {

            String[] items = getRequest().getParameterValues("items");
            String supCode = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("tbNo");

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要转委外的记录！");
                return new RedirectPage(this, "TFrmMakePlan.modifyMake");
            }
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "供应商不能为空！");
                return new RedirectPage(this, "TFrmMakePlan.modifyMake");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号不能为空！");
                return new RedirectPage(this, "TFrmMakePlan.modifyMake");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.head().setValue("SupCode_", supCode);
            dataIn.head().setValue("isDB", true);
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("It_", item);
            }
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                StringBuffer msg = new StringBuffer();
                // A non-empty TBNo_ in the result head means the order was split into a new
                // document. Its link goes to the sales order editor when the number starts with
                // "OD" and to the production order editor otherwise.
                String mkNo = svr.dataOut().head().getString("TBNo_");
                if (!Utils.isEmpty(mkNo)) {
                    msg.append("订单已拆单并生成委外采购订单，单号：");
                    String tb = mkNo.startsWith(TBType.OD.name()) ? TBType.OD.name() : TBType.MK.name();
                    msg.append(String.format("<a href=\"TFrmTran%s.modify?tbNo=%s\">%s</a>", tb, mkNo, mkNo));
                } else {
                    msg.append("订单已生成委外采购订单，单号：");
                }
                DataSet dataOut = svr.dataOut();
                // Each output row carries one created outsourcing document in DBNo_, and each
                // becomes a link in the message.
                for (var rs : dataOut) {
                    String dbNo = rs.getString("DBNo_");
                    msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", dbNo, dbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmMakePlan.modifyMake");
        }
    }

    /**
     * 转制令单
     *
     * @return IPage
     */
    public IPage createMK() {
        // Sends the scheduled lines of the order to a production order through a service named by
        // string. The order number is HTML-escaped because the success message is rendered as
        // markup.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String tbNo = getRequest().getParameter("tbNo");

            LocalService svr = new LocalService(this, "TAppODToTB.createMKByODIt");
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg",
                        String.format("该单 %s 已排产商品已转MK单进行生产！", escapeHtml(tbNo)));
            }
            return new RedirectPage(this, "TFrmMakePlan.modifyMake");
        }
    }

    /**
     * Queues automatic MRP for one order. Two buffers are open because a failure stays on the
     * detail page while success returns to the list, and each message has to land in the buffer of
     * the page the user ends up on.
     */
    public IPage autoMRP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmMakePlan.class.getSimpleName())
        ) {
            var tbNo = getRequest().getParameter("tbNo");

            var svr = TradeServices.TAppTranOD.autoMRP.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmMakePlan.modifyMake");
            } else {
                // The service only accepts the request; the calculation finishes later and the
                // user is notified separately, so the list shows a "request sent" message rather
                // than a result.
                buffSearch.setValue("msg", "MRP自动计算申请已发送，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
                return new RedirectPage(this, "TFrmMakePlan");
            }
        }
    }

    /**
     * JSON save endpoint for the desktop grid. The "data" parameter holds the edited rows as a
     * DataSet JSON, and the order number is taken from the ".modifyMake" buffer. Early failures
     * print the message straight to the response and return null; the normal path returns a
     * JsonPage with the result.
     */
    public Object updateMakeNum() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        var deptCode = getRequest().getParameter("deptCode");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 当前单号
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 加入分布式锁，避免多人同时更新
        try (var locker = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
            if (!locker.requestLock("更新用料数量", 3000)) {
                rm.setMessage(locker.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // 只复制如下字段
            FieldDefs defs = new FieldDefs();
            defs.add("MakeNum_");
            defs.add("It_");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // The department is added only when one was chosen; otherwise the service gets no
            // DeptCode_ key.
            if (deptCode != null && !"".equals(deptCode)) {
                dataIn.head().setValue("DeptCode_", deptCode);
            }
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), defs);
                // 标识为已排产
                dataIn.setValue("ToMK_", 1);
            }

            // 调用本地服务
            ServiceSign svr = ManufactureServices.TAppMakePlan.updateMakeNum
                    .callLocal(this, dataIn);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * 作用：生产明细移动端修改数据
     *
     * @return IPage
     */
    public IPage updateMakePlan() {
        // Edits a single order line, mainly from phones. It loads the line by order and line
        // number, shows stock figures read-only, and on submit saves the make quantity with the
        // line marked as scheduled. After a successful save on phones it returns to the detail
        // page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmMakePlan", "排产计划");
        header.addLeftMenu("TFrmMakePlan.modifyMake", "修改");

        header.setPageTitle("内容");
        String tbNo;
        String it;
        // This page keeps its own buffer key. Only the order number and line number are taken from
        // it before it closes.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".updateMakePlan")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            it = jspPage.getValue(buff, "it");
        }
        jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");

        // 部门选择弹窗
        jspPage.appendContent(html -> {
            html.println("<div id='saveData' style='display: none;'>");
            html.println("<br/>");
            html.println("<div>");
            html.println("部门名称：<input id='newDeptName' name='newDeptName'");
            html.println("readonly='readonly' placeholder='请点击选择部门' />");
            html.println("<span>");
            html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
            html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
            html.println("</a>");
            html.println("</span>");
            html.println("</div>");
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button onclick='submitData_phone()'>确认</button>");
            html.println("</div>");

            html.println("</div>");
        });
        if (!getClient().isPhone()) {
            jspPage.addScriptCode(html -> html.print("$('#MakeNum_').select();"));
        }

        // Without an order number the page stops after the popup markup, showing only the prompt.
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("单号为空，请重新进入此页面");
            return jspPage;
        }
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction("TFrmMakePlan.updateMakePlan");
        // 调用本地服务
        ServiceSign svr1 = TradeServices.TAppTranOD.search_ODPlan.callLocal(this,
                DataRow.of("TBNo_", tbNo, "It_", it));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }

        DataSet dataOut = svr1.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage(String.format("没能找到单号%s，it=%s的单身数据", escapeHtml(tbNo), escapeHtml(it)));
            return jspPage;
        }

        UIFooter footer = jspPage.getFooter();
        // The save button appears only when the order head has Status_ 0. Which button appears
        // depends on the corporation: one specific number uses the department popup, all others
        // submit the form directly.
        if (dataOut.head().getInt("Status_") == 0) {
            if ("164003".equals(getCorpNo()))
                footer.addButton("保存", "javascript:saveData()");
            else
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
        }

        search.setRecord(dataOut.current());
        new StringField(search, "部门代码", "deptCode").setHidden(true);
        new StringField(search, "单据编号", "TBNo_").setReadonly(true);
        new StringField(search, "品名规格", "descSpec")
                .createText((record, html) -> {
                    html.print(record.getString("Desc_"));
                    if (!"".equals(record.getString("Spec_")))
                        html.print(",%s", record.getString("Spec_"));
                })
                .setReadonly(true);
        new DoubleField(search, "最小安全库存", "WarnNum_").setReadonly(true);
        new DoubleField(search, "待出货量", "OrdNum_").setReadonly(true);
        new DoubleField(search, "待领料量", "PlanNum_").setReadonly(true);
        new DoubleField(search, "当前库存", "Stock_").setReadonly(true);
        new DoubleField(search, "待进货量", "PurNum_").setReadonly(true);
        new DoubleField(search, "待生产量", "SumMakeNum_").setReadonly(true);
        new StringField(search, "单位包装量", "BoxNum_").setReadonly(true);
        new StringField(search, "最大安全库存", "MaxStock_").setReadonly(true);

        AbstractField col1 = new DoubleField(search, "建议生产", "ReqNum_").setReadonly(true);
        // The label of the suggested quantity becomes a link to the part's MRP page, built from
        // the loaded line's part code.
        col1.setName(String.format("<a href='PartInfoMRP?code=%s'>%s</a>", dataOut.getString("PartCode_"), col1.getName()));
        // Once a line is scheduled (ToMK_ = 1), its make quantity is rendered read-only, the same
        // rule the detail grid enforces in the browser.
        AbstractField col3 = new DoubleField(search, "制令数量", "MakeNum_")
                .setOnclick("$(this).select()")
                .setReadonly(search.current().getInt("ToMK_") == 1);
        if (getClient().isPhone()) {
            col3.setHtmType("number");
        }

        OptionField col2 = new OptionField(search, "排产状态", "ToMK_");
        col2.put("0", "未排产");
        col2.put("1", "已排产");
        col2.put("2", "不需排产");

        new StringField(search, "备注信息", "Remark_").setReadonly(true);
        // A non-null readAll means the form was submitted. The edited values are copied into the
        // loaded line, and then the whole head and that one line are sent.
        if (search.readAll() != null) {
            dataOut.copyRecord(search.current());

            // 提交修改到服务器
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().setValue("TBNo_", tbNo);
            dataIn.append().copyRecord(dataOut.current());
            // 标识为已排产
            dataIn.setValue("ToMK_", 1);

            // 调用本地服务
            ServiceSign svr2 = ManufactureServices.TAppMakePlan.updateMakeNum.callLocal(this, dataIn);
            if (svr2.isFail())
                jspPage.setMessage(svr2.message());
            else {
                jspPage.setMessage("保存成功!");
                // 手机版保存后返回修改页面
                if (getClient().isPhone()) {
                    // On phones the success message is written into the detail page's buffer and
                    // the user is redirected there with the order number. On desktop the message
                    // is shown on this page.
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                            getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
                        buff.setValue("msg", "保存成功!");
                        return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
                    }
                }
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, TFrmMakePlan.class.getSimpleName() + ".updateMakePlan");

        return jspPage;
    }

    /**
     * Applies a scheduling mark to the checked lines of one order through the same service that
     * saves make quantities. The "opera" parameter chooses the value: "ToMK0" sets 0, "ToMK1" sets
     * 1, "ToMK2" sets 2. Any other value leaves ToMK_ off the rows.
     */
    public IPage updateMakeStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String[] items = getRequest().getParameterValues("items");
            String tbNo = getRequest().getParameter("tbNo");
            // The redirect puts the order number back into the URL so the detail page reopens on
            // the same order even after an empty selection.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要标识的记录！");
                return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (var item : items) {
                dataIn.append();
                dataIn.setValue("It_", item);
                if ("ToMK0".equals(getRequest().getParameter("opera"))) {
                    dataIn.setValue("ToMK_", 0);
                } else if ("ToMK1".equals(getRequest().getParameter("opera"))) {
                    dataIn.setValue("ToMK_", 1);
                } else if ("ToMK2".equals(getRequest().getParameter("opera"))) {
                    dataIn.setValue("ToMK_", 2);
                }
                dataIn.post();
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.updateMakeNum.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "更新成功！");
            return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
        }
    }

    /**
     * Saves the production and purchase due dates from the date popup. The order number comes from
     * the ".modifyMake" buffer because the popup form posts only the two dates.
     */
    public IPage updateMakeDate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName() + ".modifyMake")) {
            String tbNo = buff.getString("tbNo");
            String makeDate = getRequest().getParameter("makeDate");
            String purDate = getRequest().getParameter("purDate");

            ServiceSign svr = ManufactureServices.TAppMakePlan.updateMakeDate.callLocal(this,
                    DataRow.of("TBNo_", tbNo,
                            "MakeDate_", makeDate,
                            "PurDate_", purDate));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "更新成功！");
            return new RedirectPage(this, String.format("TFrmMakePlan.modifyMake?tbNo=%s", tbNo));
        }
    }

    /**
     * 给修改生产订单明细设计的自定义表格界面
     *
     * @return CustomGridPage
     */
    public IPage setCustomGrid() {
        // Column-layout editor for the detail grid. The owner page "TFrmMakePlan.modifyMake"
        // matches the key modifyMake passes to loadFromMongo, and the menu path leads back through
        // the list and the detail page.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmMakePlan", "排产计划");
        page.addMenuPath("TFrmMakePlan.modifyMake", "修改");
        page.setOwnerPage("TFrmMakePlan.modifyMake");
        page.setAction("TFrmMakePlan.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 用料汇总（查询勾选制令单对应的用料汇总情况）
     *
     * @return IPage
     */
    public IPage totalMakeList() throws ServiceExecuteException {
        // Shows the combined material needs of the checked orders. getDataIn takes the order
        // numbers from the request or, on a later visit or an export re-run, from the buffer.
        // getDataOutElseThrow raises an exception instead of returning a page when the service
        // fails.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmMakePlan", "排产计划");
        header.setPageTitle("用料汇总");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("显示勾选订单的订单用料汇总");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), TFrmMakePlan.class.getSimpleName())) {
            DataSet dataIn = getDataIn(buff, "items");
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchTotalMake.callLocal(this, dataIn);
            DataSet dataSet = svr.getDataOutElseThrow();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            // 序号
            ItField it = new ItField(grid);

            // The category column joins the class levels with "-" and skips empty lower levels,
            // the same as the detail grid.
            AbstractField col1 = new StringField(grid, "商品类别", "Class1_", 4);
            col1.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_")))
                    partClass1 = partClass1 + "-" + record.getString("Class2_");
                if (!"".equals(record.getString("Class3_")))
                    partClass1 = partClass1 + "-" + record.getString("Class3_");
                html.print(partClass1);
            });

            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 4);
            StringField col6 = new StringField(grid, "库存", "Stock_", 4);
            StringField col7 = new StringField(grid, "待领料量", "PlanNum_", 4);
            StringField col8 = new StringField(grid, "待进货量", "PurNum_", 4);
            StringField col9 = new StringField(grid, "安全上限", "MaxStock_", 4);
            StringField col10 = new StringField(grid, "安全下限", "WarnNum_", 4);
            DoubleField col3 = new DoubleField(grid, "需求数量", "NeedNum_", 4);
            DoubleField col4 = new DoubleField(grid, "已领数量", "TakeNum_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            // The export link carries the service id and export key so exportTotalList can rebuild
            // this result in the export queue.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            var u1 = section2.addUrl().setSite("TFrmMakePlan.exportTotalList");
            u1.setName("导出到XLS");
            u1.putParam("service", svr.id());
            u1.putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * 导出XLS格式数据
     *
     * @return 返回IPage
     * @throws WorkingException 异常
     */
    public IPage exportTotalList() throws WorkingException {
        // Queues an export whose data comes from totalMakeList. That method relies on the buffered
        // order numbers when the export request carries no "items".
        return new ExportExcelQueue(this).export("TFrmMakePlan.totalMakeList", "TFrmMakePlan.exportTotalList");
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps every other character. For
     * example, "A<B&'C" becomes "A&lt;B&amp;&#39;C". A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Request values win. When present, each becomes a TBNo_ row and the set is saved to the
     * buffer as JSON. With no request values the buffered JSON is restored instead. For example,
     * submitting items X and Y stores both, and a later call with no items rebuilds the same two
     * rows.
     */
    private DataSet getDataIn(MemoryBuffer buff, String key) {
        DataSet dataSet = new DataSet();
        String[] tbNos = getRequest().getParameterValues(key);
        if (tbNos == null) {
            String json = buff.getString(key);
            dataSet.setJson(json);
        } else {
            for (var tbNo : tbNos) {
                dataSet.append();
                dataSet.setValue("TBNo_", tbNo);
            }
            buff.setValue(key, dataSet.toString());
        }
        return dataSet;
    }

    /**
     * Queues an Excel export of the list. It forwards the "tbNos" request parameter into the
     * export head unchanged.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("tbNos", getRequest().getParameter("tbNos"))
                .export("TFrmMakePlan", "TFrmMakePlan.exportExcel");
    }

    /**
     * Dispatching goes entirely through the default handler, so each public method above is
     * reached by its function code.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }


    /**
     * Plugin hook for the list page. Implementations receive the toolbar section and the completed
     * search call so they can add links.
     */
    public interface TFrmMakePlan_executeImpl extends PluginsImpl {
        void execute_attachUrl(UISheetUrl section, ServiceSign svr);
    }

    /**
     * Plugin hook for the detail page. The single implementation that is found may add columns to
     * the desktop grid.
     */
    public interface TFrmMakePlan_modifyMakeImpl extends PluginsImpl {
        void modifyMake_addGridColumn(DataGrid grid);
    }
}
