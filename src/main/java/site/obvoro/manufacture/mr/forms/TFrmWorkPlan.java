/*
 * Serves the dispatch planning screens. execute lists sales or production orders that are already
 * scheduled and lets the user dispatch checked orders in one batch. modifyWork shows the dispatch
 * lines of one production order, and updateWorkNum edits a single line. The remaining actions
 * (batchMake, importMake, appendWorkPlan, deleteWork, createBA, save, sendPrint) call local
 * services and then redirect back. Pages and actions share per-user MemoryBuffer entries keyed by
 * form name: the order number travels under "tbNo", and a one-shot message under "msg" is shown
 * once by the target page and then cleared. Most pages branch between a phone chunk layout and a
 * PC grid layout.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.StdCommon;
import site.obvoro.common.admin.options.corp.BAOrderPicking;
import site.obvoro.common.admin.options.corp.EnableProductSubmitCheck;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.qcManage.QCManageServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a prototype-scoped Spring component, so each lookup of the bean creates a new form
 * instance. Every action of this form requires the make.plan.manage permission.
 */
@Webform(module = "TMake", name = "派工计划", group = MenuGroupEnum.日常操作)
@Permission(value = "make.plan.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-12-30")
public class TFrmWorkPlan extends CustomForm {

    /**
     * Builds the order list page. It sets default search values, reads the submitted filters,
     * queries orders through TAppTranOD.search_od and renders them as a chunk on phone or a grid
     * on PC. When the dispatch status filter is 0 it also adds checkboxes and a batch dispatch
     * button. Everything sits inside form2, which posts to batchMake.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("派工计划");
        UIFooter footer = jspPage.getFooter();
        // This buffer key is also written by batchMake, so the message batchMake leaves under
        // "msg" is shown further down on the next visit.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmWorkPlan")) {
            {
                // Name of the row checkbox inputs. The footer check-all control targets it, and
                // batchMake reads the checked values with getParameterValues("items").
                String checkAllTargetId = "items";
                jspPage.addScriptFile("js/make/wk/TFrmWorkPlan-1.js");
                // These startup calls run functions expected from the script file added just
                // above, so the file must be added as well.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                // Hidden block holding the batch dispatch dialog fields. The ids passed to the
                // dialog functions (makeDeptCode, procCode) match hidden inputs of form2, which
                // batchMake reads as request parameters.
                jspPage.appendContent(html -> {
                    html.println("<div id='selectDept' style='display: none;'>");
                    html.println("<ul>");
                    html.println("<li>");
                    html.println("派工线别：<input id='lineName' name='lineName' readonly='readonly' placeholder='点击选择获取派工部门' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showDepartmentDialog('makeDeptCode,lineName')\">");
                    html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</li>");
                    html.println("<li>");
                    // The online date input is prefilled with today's date.
                    html.println("上线日期：<input id='date' name='date' value='%s'", new FastDate());
                    html.println("readonly='readonly' placeholder='点击选择获取上线时间' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showDateDialog('date')\">");
                    html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("<br/>");
                    html.println("</li>");
                    html.println("<li>");
                    html.println("领料仓库：<input id='newCWCode' name='newCWCode'");
                    html.println("readonly='readonly' placeholder='点击选择仓库' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showPartStockDialog('newCWCode')\">");
                    html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("<br/>");
                    html.println("</li>");
                    html.println("<li>");
                    html.println("生产制程：<input id='newProcName' name='newProcName'");
                    html.println("readonly='readonly' placeholder='点击选择制程(不选导入全部材料)' />");
                    html.println("<span>");
                    html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                    html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                    html.println("</a>");
                    html.println("</span>");
                    html.println("</li>");
                    html.println("<li>");
                    html.println("<button onclick='batchSubmit()'>确认</button>");
                    html.println("</li>");
                    html.println("</ul>");
                    html.println("</div>");
                });
                //开始配置数据
                {
                    //默认查询条件配置
                    DataRow dataRow = new DataRow();
                    // Default filters: document date from the first day of the current month to
                    // today, shipping progress "3" (未出货完成, not fully shipped), dispatch status "0"
                    // (待派工, pending), and at most 500 records. Values kept in the buffer or
                    // submitted by the user replace these defaults.
                    dataRow.setValue("TBDate_From", new FastDate().toMonthBof());
                    dataRow.setValue("TBDate_To", new FastDate());
                    dataRow.setValue("Process_", "3");
                    dataRow.setValue("ToWK_", "0");
                    dataRow.setValue("MaxRecord_", 500);
                    // The search form stores its values in the "TFrmWorkPlan" buffer, so the
                    // filters survive redirects such as the one back from batchMake.
                    VuiForm search = new VuiForm(jspPage.getContent());
                    search.buffer(buff);
                    search.strict(false);
                    search.dataRow(dataRow);
                    search.action("TFrmWorkPlan");
                    // On phone the customer and department blocks start hidden, and on PC they can
                    // be shown by choice. The template id also differs per device, so saved
                    // layouts are kept apart.
                    int display = ViewDisplay.默认隐藏.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_phone");
                    if (!isPhone()) {
                        display = ViewDisplay.选择显示.ordinal();
                        search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                    }
                    var style = search.defaultStyle();
                    // Combines the order number field and the MaxRecord_ limit into one custom
                    // search button block.
                    search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(//
                            style.getString("订货单号", "TBNo_"), //
                            "MaxRecord_"));
                    // The date range is required and must match yyyy-MM-dd. display(0) shows it
                    // regardless of device.
                    search.addBlock(//
                            style.getDateRange("单号日期", "TBDate_From", "TBDate_To")//
                                    .patten("\\d{4}-\\d{2}-\\d{2}")//
                                    .required(true))//
                            .display(0);//
                    search.addBlock(style.getCodeName("订货客户", "CusCode_", DialogConfig.showCusDialog())).display(display);//
                    // The codes 0 to 3 defined here are the same ones the result list maps to
                    // labels below.
                    search.addBlock(style.getString("出货进度", "Process_")//
                            .toMap("0", "等待出货")//
                            .toMap("1", "部分出货")//
                            .toMap("2", "全部出货")//
                            .toMap("3", "未出货完成")//
                    );//
                    search.addBlock(style.getString("派工状态", "ToWK_")//
                            .toMap("0", "待派工")//
                            .toMap("1", "已派工"));
                    search.addBlock(style.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog")).display(display);
                    search.addBlock(style.getString("管理编号", "ManageNo_"));
                    // Blocks must be added before loadConfig and readAll, because readAll fills
                    // only the fields the form knows about when "submit" is present.
                    search.loadConfig(this);
                    search.readAll(getRequest(), "submit");
                    //根据配置完成查询数据
                    DataRow headIn = new DataRow();
                    // The service input copies every search value and then forces Status_=1
                    // (effective documents) and ToMK_=1 (already scheduled). These overwrite any
                    // same-named search values.
                    headIn.copyValues(search.dataRow());
                    headIn.setValue("Status_", 1);//已经生效的单据
                    headIn.setValue("ToMK_", 1);//已排产的单据
                    // Extra filters that apply only when the corporation code equals these
                    // literals.
                    if ("224023".equals(this.getCorpNo())) {
                        headIn.setValue("ToDA", 3);
                    }
                    if ("194005".equals(this.getCorpNo())) {//要把未完工的查询出来
                        headIn.setValue("MKFinish_", 0);
                    }
                    ServiceSign svr = TradeServices.TAppTranOD.search_od.callLocal(this, headIn);
                    // On a service failure only the message is shown. The page returns before the
                    // form, footer and toolbar are built.
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    DataSet dataOut = svr.dataOut();
                    // The phone list shows newest order numbers first.
                    if (this.getClient().isPhone()) {
                        dataOut.setSort(new String[]{"TBNo_ DESC"});
                    }
                    // form2 wraps the list so the checked "items" and the hidden dialog values
                    // post together to batchMake.
                    UIForm form = new UIForm(jspPage.getContent());
                    form.setId("form2");
                    form.setAction("TFrmWorkPlan.batchMake");
                    {
                        form.addHidden("makeDeptCode", "");
                        // Defaults the online date to today in case the dialog leaves it
                        // unchanged.
                        form.addHidden("tbDate", new FastDate().getDate());
                        form.addHidden("cwCode", "");
                        form.addHidden("procCode", "");
                        form.addHidden("procName", "");
                    }
                    //展示数据-分电脑版和手机版
                    if (this.getClient().isPhone()) {
                        VuiChunk chunk = new VuiChunk(form);
                        chunk.dataSet(dataOut);
                        chunk.strict(false);
                        var chunkStyle = chunk.defaultStyle();
                        var chunkStyle2 = new SsrChunkStyleCommon();
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        // Checkboxes appear only when listing pending (ToWK_=0) orders, because
                        // only those can be batch dispatched. Otherwise the slot just shows the
                        // row number.
                        if (headIn.getInt("ToWK_") == 0) {
                            block.slot0(chunkStyle.getCheckboxIt(checkAllTargetId, () -> dataOut.getString("TBNo_")));
                        } else {
                            block.slot0(chunkStyle.getIt());
                        }
                        // The order number links to the sales order editor when TB_ equals the OD
                        // type name, and to the production order editor for any other type.
                        block.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                            //单号单身查询窗口
                            UrlRecord url = new UrlRecord();
                            if (TBType.OD.name().equals(dataOut.getString("TB_"))) {
                                url.setSite("TFrmTranOD.modify");
                            } else {
                                url.setSite("TFrmTranMK.modify");
                            }
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                        var block2 = new VuiBlock3201(chunk);
                        block2.slot0(chunkStyle.getString2("订单日期", "TBDate_"));
                        block2.slot1(chunkStyle.getString2("客户简称", "CusName").url("_blank", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("CusCode_"));
                            return url.getUrl();
                        }));
                        // The labels are listed in the order of codes 0 to 3 used by the search
                        // options. For example, Process_ = 2 displays 全部出货.
                        List<String> ProcessList = new ArrayList<>();
                        ProcessList.add("等待出货");
                        ProcessList.add("部分出货");
                        ProcessList.add("全部出货");
                        ProcessList.add("未出货完成");
                        block2.slot2(chunkStyle.getNumber("出货进度", "Process_").toList(ProcessList));
                        //再加一行
                        VuiBlock3201 block3 = new VuiBlock3201(chunk);
                        // Scheduling codes 0/1/2 map to pending, scheduled and not needed. The
                        // value links to the production scheduling editor of the same order.
                        List<String> ToMK_List = new ArrayList<>();
                        ToMK_List.add("待排产");
                        ToMK_List.add("已排产");
                        ToMK_List.add("不需排产");
                        block3.slot0(chunkStyle.getNumber("排产", "ToMK_").toList(ToMK_List).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmMakePlan.modifyMake");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                        // Purchasing codes 0/1/2 use the same pattern and link to the purchase
                        // plan editor.
                        List<String> ToDA_List = new ArrayList<>();
                        ToDA_List.add("待采购");
                        ToDA_List.add("已采购");
                        ToDA_List.add("不需采购");
                        block3.slot1(chunkStyle.getNumber("采购", "ToDA_").toList(ToDA_List).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmPurPlan.modifyPur");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                        // Dispatch codes 0/1/2 link to modifyWork of this form, passing the order
                        // number as tbNo.
                        List<String> ToWK_List = new ArrayList<>();
                        ToWK_List.add("待派工");
                        ToWK_List.add("已派工");
                        ToWK_List.add("不需派工");
                        block3.slot2(chunkStyle.getNumber("派工", "ToWK_").toList(ToWK_List).url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmWorkPlan.modifyWork");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                        var block4 = new VuiBlock2201(chunk);
                        block4.slot0(chunkStyle.getString2("部门名称", "DeptName"));
                        block4.slot1(chunkStyle.getString2("管理编号", "ManageNo_"));
                        // The second slot of this block gets twice the width of the first.
                        block4.ratio(1, 2);
                    } else {
                        // PC layout: one grid row per record inside form2.
                        var grid = jspPage.createGrid(form, dataOut);
                        AbstractField fdSelect = null;
                        // The checkbox column exists only for pending orders. Its value is the
                        // order number that batchMake receives.
                        if (headIn.getInt("ToWK_") == 0) {//待派工，才需选择框
                            fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                            fdSelect.createText((ds, html) -> {
                                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", ds.getString("TBNo_"));
                            });
                        }
                        // Adds the row number column after the optional checkbox column.
                        fdSelect = new ItField(grid);
                        AbstractField col = new TBNoField(grid, "订货单号", "TBNo_", "Status_").setShortName("");
                        // Same link rule as the phone layout: OD-type documents open the sales
                        // order editor, and all others open the production order editor.
                        col.createUrl((record, url) -> {
                            if (TBType.OD.name().equals(record.getString("TB_"))) {
                                url.setSite("TFrmTranOD.modify");
                            } else {
                                url.setSite("TFrmTranMK.modify");
                            }
                            url.putParam("tbNo", record.getString("TBNo_"));
                        });
                        col = new DateField(grid, "订单日期", "TBDate_").setShortName("");
                        col = new CusField(grid, "客户简称", "CusCode_", "CusName");
                        col = new StringField(grid, "部门名称", "DeptName", 4);
                        col = new StringField(grid, "管理编号", "ManageNo_", 5);
                        var col2 = new RadioField(grid, "出货进度", "Process_", 5);
                        // RadioField shows the label at the position given by the code, so the
                        // labels must stay in code order 0 to 3.
                        col2.add("等待出货", "部分出货", "全部出货", "未出货完成").setAlign("center");

                        var col3 = new RadioField(grid, "排产", "ToMK_", 3);
                        col3.add("待排产", "已排产", "不需排产").setAlign("center");
                        col3.createUrl((row, url) -> {
                            url.setSite("TFrmMakePlan.modifyMake");
                            url.putParam("tbNo", row.getString("TBNo_"));
                        });
                        var col4 = new RadioField(grid, "采购", "ToDA_", 3);
                        col4.add("待采购", "已采购", "不需采购").setAlign("center");
                        col4.createUrl((row, url) -> {
                            url.setSite("TFrmPurPlan.modifyPur");
                            url.putParam("tbNo", row.getString("TBNo_"));
                        });
                        // The dispatch status column links to modifyWork, which is the page where
                        // dispatch lines of that order are edited.
                        var col5 = new RadioField(grid, "派工", "ToWK_", 3);
                        col5.add("待派工", "已派工", "不需派工").setAlign("center");
                        col5.createUrl((row, url) -> {
                            url.setSite("TFrmWorkPlan.modifyWork");
                            url.putParam("tbNo", row.getString("TBNo_"));

                        });
                        //显示操作按钮
                        var fdOpera1 = new OperaField(grid).setWidth(4).setShortName("").setName("报表");
                        //显示 欠料分析
                        fdOpera1.setValue("欠料分析");
                        // Each row gets a shortage analysis link to TFrmPlan for its order.
                        fdOpera1.createUrl((ds, url) -> {
                            url.setSite("TFrmPlan");
                            url.putParam("tbNo", ds.getString("TBNo_"));
                        });
                        //指定帐套增加显示成品
                        if ("174012".equals(this.getCorpNo())
                                || "214007".equals(this.getCorpNo())
                                || "184021".equals(this.getCorpNo())
                                || "184009".equals(this.getCorpNo())
                                || "194017".equals(this.getCorpNo())||StdCommon.CUSTOMER_HengWang(this)) {
                            var line = grid.getLine(1);
                            new StringField(line, "", "blank");
                            new StringField(line, "成品", "Products");
                            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                        }
                        //创建自定义的列展示表主控
                        var items = new ArrayList<AbstractField>();
                        // Applies the user's saved column layout stored under "TFrmWorkPlan".
                        // setCustomGrid edits this layout under the same owner page name. The last
                        // argument tells the manager whether the grid has any rows.
                        var gcm = new GridColumnsManager(this, grid);
                        gcm.loadFromMongo("TFrmWorkPlan", items, grid.dataSet().size() > 0);
                    }
                    // The check-all control and the batch dispatch button are added only for
                    // pending orders, matching the checkbox columns above.
                    if (headIn.getInt("ToWK_") == 0) {//待派工，才需批次派工
                        footer.setCheckAllTargetId(checkAllTargetId);
                        footer.addButton("批次派工", "javascript:selectDept()");
                    }
                    // 显示缓存的提示信息并清除
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }

                    UIToolbar toolbar = jspPage.getToolBar(this);
                    // Toolbar links to related manufacturing pages, plus this form's own grid
                    // customization action.
                    PageHelp.get(toolbar, "TFrmWorkPlan");
                    {
                        var sheet = new UISheetUrl(toolbar);
                        sheet.addUrl().setSite("FrmWorkPlanDetail").setName("派工明细查询");
                        sheet.addUrl().setSite("TFrmTranBA").setName("生产领料单");
                        sheet.addUrl().setSite("TFrmBOMDayProduce").setName("生产报工单");
                        sheet.addUrl().setSite("TFrmTranAD").setName("完工入库单");
                        sheet.addUrl().setSite("TFrmTranMR").setName("备料分析");
                        sheet.addUrl().setSite("TFrmWorkPlan.setCustomGrid").setName("表格自定义");
                    }
                }
            }
        }
        return jspPage;
    }

    /**
     * Opens the shared grid customization page for the execute grid. The owner page "TFrmWorkPlan"
     * must match the key execute passes to GridColumnsManager.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmWorkPlan", "派工计划");
        page.setOwnerPage("TFrmWorkPlan");
        page.setAction("TFrmWorkPlan.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Ajax endpoint for the save button on modifyWork's PC grid. It expects a JSON dataset in the
     * "data" parameter and writes a ResultMessage straight to the response. It returns null, so no
     * page is rendered.
     */
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty dataset means nothing was changed. The result keeps its default failure flag
        // and only carries this message.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return null;
        }
        var dataIn = new DataSet();
        dataSet.first();
        // Builds a new dataset holding only what the service needs: the dispatch number, the
        // remark typed into the editable WPRemark column (sent as Remark_), and the unit price.
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), "WKNo_");
            dataIn.setValue("Remark_", dataSet.getString("WPRemark"));
            //有单价时一并保存
            if (dataSet.current().hasValue("OriUP_")) {
                dataIn.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            }
        }
        // The success flag is set only when the service reports no failure. Otherwise the service
        // message is returned to the browser.
        ServiceSign svr = ManufactureServices.TAppMakePlan.saveWorkPlanOriUP.callLocal(this, dataIn);
        if (!svr.isFail()) {
            result.setResult(true);

            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    // 记号 修改派工表
    public IPage modifyWork() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.setPageTitle("修改");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.modifyWork")) {
            // The order number comes from the request or from the buffer. Actions that redirect
            // here without a tbNo parameter rely on the buffered value.
            String tbNo = jspPage.getValue(buff, "tbNo");
            jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });
            //整单导入选择部门
            jspPage.addScriptFunction(html -> {
                html.println("var supHtml;");
                html.println("function selectDept() {");
                html.println("    if(!supHtml) {");
                html.println("        supHtml = $('#selectDept').html();");
                html.println("        $('#selectDept').remove();");
                html.println("    }");
                html.println("    var box = new MessageDialog('整单导入：');");
                html.println("    box.content = supHtml;");
                html.println("    box.showButton = false;");
                html.println("    box.show();");
                html.println("}");
            });
            jspPage.appendContent(html -> {
                html.println("<div id='selectDept' style='display: none;'>");
                // Unlike the execute dialog, this one is a real form that posts makeDeptCode and
                // tbDate straight to importMake.
                html.println("<form method='post' action='TFrmWorkPlan.importMake'>");
                html.println("<div>");
                html.println("<input type='hidden' id='makeDeptCode' name='makeDeptCode'/>");
                html.println("派工线别：<input id='lineName' name='lineName' readonly='readonly' placeholder='点击选择获取派工部门' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('makeDeptCode,lineName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<br/>");
                html.println("上线日期：<input id='tbDate' name='tbDate' value='%s'", new FastDate());
                html.println("readonly='readonly' placeholder='点击选择获取上线时间' style=\"width:10rem;\"/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDateDialog('tbDate')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button>确认</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            // The pick-list dialog is not a form. Its button passes the createBA action to
            // submitBA, and createBA reads cwCode, procCode and procName from form2's hidden
            // inputs.
            jspPage.appendContent(html -> {
                html.println("<div id='createBA' style='display: none;'>");
                html.println("<div>");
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
                html.println("<button onclick='submitBA(\"TFrmWorkPlan.createBA\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // deleteWork sets "pass" when the chosen lines have quality inspection documents. The
            // flag is cleared before the confirmation script is added, so the prompt appears only
            // once. The prompt then lets the user resubmit the delete with pass=true.
            if (EnableProductSubmitCheck.isOn(this) && buff.hasValue("pass")) {
                buff.setValue("pass", "");//清空标识
                jspPage.addScriptCode(html -> html.print("isDeleteWork()"));
            }
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                dataIn.setValue("MaxRecord_", 500);//默认取前500条
                search.action("TFrmWorkPlan.modifyWork").buffer(buff).dataRow(dataIn).strict(false);
                //手机版使用指定模板
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    //PC上面
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                var style = search.defaultStyle();
                //设置默认值
                search.dataRow().setValue("OrdNo_", tbNo);
                search.buffer().setValue("OrdNo_", tbNo);
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(//
                        style.getString("生产单号", "OrdNo_"), "MaxRecord_"));
                search.addBlock(style.getDateRange("派工日期", "DateFrom_", "DateTo_")
                        .patten("\\d{4}-\\d{2}-\\d{2}"));
                search.addBlock(style.getCodeName("派工部门", "DeptCode_", "showDepartmentDialog")
                        .placeholder("请点击获取部门"));
                // Only for this corporation code, a read-only management number is shown. It is
                // filled from the response head below.
                if ("214007".equals(this.getCorpNo())) {
                    search.addBlock(style.getString("管理编号", "ManageNo_").readonly(true));
                }
                //增加生产交期
                search.addBlock(style.getString("生产交期", "MakeDate_").readonly(true));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                //根据配置完成查询数据
                ServiceSign svr = ManufactureServices.TAppMakePlan.download.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();
                //回写单头自定义栏位的值
                var dataHead = dataOut.head();
                // The head values are written back into the search row after readAll. Since the
                // form renders later, the read-only fields show the order's delivery date and, for
                // that corporation, its management number.
                if (dataHead.hasValue("MakeDate_")) {
                    search.dataRow().setValue("MakeDate_", dataHead.getFastDate("MakeDate_").getDate());
                }
                if (dataHead.hasValue("ManageNo_") && "214007".equals(this.getCorpNo())) {
                    search.dataRow().setValue("ManageNo_", dataHead.getString("ManageNo_"));
                }
                // form2 carries the checked lines and the hidden pick-list values. Footer buttons
                // submit it to other actions (deleteWork, createBA, sendPrint), and the hidden
                // "url" tells sendPrint where to return.
                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("form2");
                acForm.setAction("TFrmWorkPlan.deleteMakeList");
                {
                    acForm.addHidden("cwCode", "");
                    acForm.addHidden("procCode", "");
                    acForm.addHidden("procName", "");
                    acForm.addHidden("tbNos", "");
                    acForm.addHidden("url", "TFrmWorkPlan.modifyWork");
                }
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(acForm);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // Each checkbox carries the dispatch line's TBNo_. deleteWork, createBA and
                    // batch print receive these values as "items".
                    block.slot0(chunkStyle.getCheckboxIt("items", () -> dataOut.getString("TBNo_")));
                    // The dispatch number opens updateWorkNum with WKNo_ passed as tbNo.
                    block.slot1(chunkStyle.getString2("派工单号", "WKNo_").hideTitle(true).url(() -> {
                        //单号单身查询窗口
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmWorkPlan.updateWorkNum");
                        url.putParam("tbNo", dataOut.getString("WKNo_"));
                        return url.getUrl();
                    }));
                    var block1 = new VuiBlock1101(chunk);
                    block1.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_").row());
                    //再加一行
                    var block2 = new VuiBlock3201(chunk);
                    block2.slot0(chunkStyle.getString2("上线日期", "TBDate_"));
                    block2.slot1(chunkStyle.getString2("派工部门", "DeptName"));
                    block2.slot2(chunkStyle.getString2("制序", "OrdIt_"));

                    //再加一行
                    var block3 = new VuiBlock3201(chunk);
                    block3.slot0(chunkStyle.getNumber("制令数量", "MakeNum_"));
                    block3.slot1(chunkStyle.getNumber("已派数量", "PlanNum_"));
                    // The quantity link passes both the line's TBNo_ and It_ to updateWorkNum.
                    block3.slot2(chunkStyle.getNumber("派工数量", "Num_").url(() -> {
                        //单号单身查询窗口
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmWorkPlan.updateWorkNum");
                        url.putParam("tbNo", dataOut.getString("TBNo_"));
                        url.putParam("it", dataOut.getString("It_"));
                        return url.getUrl();
                    }));
                    //再加一行
                    var block4 = new VuiBlock2201(chunk);
                    block4.slot0(chunkStyle.getNumber("印数", "PrintTimes_"));
                    // ToBA_ codes 0/1/2 become not generated, generated and finished, and any
                    // other code prints as is. When BANo_ is not empty the label is wrapped in a
                    // link to that pick list. For example, ToBA_ = 1 with a pick-list number
                    // renders 已生成 opening TFrmTranBA.modify in a new tab.
                    block4.slot1(chunkStyle2.getCustomString("领料单", "ToBA_", () -> {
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
                                text = "" + dataOut.getString("ToBA_");
                                break;
                        }
                        if (!"".equals(baNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranBA.modify");
                            url.putParam("tbNo", baNo);
                            return String.format("<a href=\"%s\" target=\"_blank\" title=\"领料单号：%s\">%s</a>", url.getUrl(), baNo, text);
                        } else {
                            return text;
                        }
                    }));
                    block4.ratio(1, 2);
                } else {
                    var grid = jspPage.createGrid(acForm, dataOut);
                    // PC grid. Every row gets a checkbox here because dispatch lines can always be
                    // deleted or turned into pick lists.
                    AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                    fdSelect.createText((ds, html) -> {
                        html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>", ds.getString("TBNo_"));
                    });
                    fdSelect = new ItField(grid);
                    AbstractField col = new StringField(grid, "制序", "OrdIt_", 2);
                    col = new DateField(grid, "上线日期", "TBDate_").setShortName("").setWidth(4);
                    col = new StringField(grid, "派工单号", "WKNo_", 4).setShortName("");
                    col.createUrl((ds, url) -> {
                        url.setSite("TFrmWorkPlan.updateWorkNum");
                        url.putParam("tbNo", ds.getString("WKNo_"));
                    });
                    new DescSpecField(grid, "品名规格", "PartCode_");
                    col = new StringField(grid, "派工部门", "DeptName", 6);
                    col = new DoubleField(grid, "制令数量", "MakeNum_", 3);
                    col = new DoubleField(grid, "已派数量", "PlanNum_", 3);
                    col = new DoubleField(grid, "派工数量", "Num_", 3);
                    col.createUrl((ds, url) -> {
                        //单号单身查询窗口
                        url.setSite("TFrmWorkPlan.updateWorkNum");
                        url.putParam("tbNo", ds.getString("TBNo_"));
                        url.putParam("it", ds.getString("It_"));
                    });
                    col = new DoubleField(grid, "印数", "PrintTimes_", 2);
                    // Same ToBA_ labels as the phone layout. The link is set only when the line
                    // has a pick-list number.
                    var col2 = new RadioField(grid, "领料单", "ToBA_", 4);
                    col2.add("未生成", "已生成", "已完工");
                    col2.createUrl((ds, url) -> {
                        String baNo = ds.getString("BANo_");
                        if (!"".equals(baNo)) {
                            url.setSite("TFrmTranBA.modify");
                            url.putParam("tbNo", baNo);
                            url.setTitle("领料单号：" + baNo);
                        }
                    });

                    var fdOpera2 = new OperaField(grid);
                    //操作2： 备注
                    fdOpera2.setField("opera2").setValue("备注").setName("备注").setShortName("");
                    // The remark button toggles the element with id tr<recNo>_1, which is expected
                    // to be the record's second grid line holding the remark.
                    fdOpera2.createUrl((ds, url) -> {
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
                    });

                    // The second line per record holds an editable remark cell. It spans all
                    // master columns but one, the same way as the product line on execute.
                    var line = grid.getLine(1);
                    new StringField(line, "", "blank");
                    var col3 = new StringField(line, "备注", "WPRemark", 2);
                    //允许编辑备注
                    col3.setReadonly(false);
                    line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);//合并单元格
                    // Runs per record before output. Lines with an empty remark start hidden, and
                    // lines that already have one are shown.
                    grid.setBeforeOutput(bean -> {//已有备注的行默认展开，否则隐藏
                        bean.setVisible(!"".equals(bean.dataSet().getString("WPRemark")));
                    });
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmWorkPlan.modifyWork");
                {
                    var sheet = new UISheetUrl(toolbar);
                    // Opens the import dialog defined inline above, which posts to importMake.
                    sheet.addUrl().setName("整单导入").setSite("javascript:selectDept()");
                }
                {
                    var sheet = new UISheetUrl(toolbar);
                    sheet.setCaption("打印报表");
                    // Batch print sends the checked lines to sendPrint. Plugins may append further
                    // print entries for this page.
                    sheet.addUrl().setName("批次打印").setSite("javascript:batchPrint('TFrmWorkPlan.sendPrint')");
                    Plugins.attachPrint(this, sheet, null, null, null, "modifyWork");
                }
                {
                    // When the user has an open MR shopping record, the footer offers only the
                    // button that adds dispatch lines to it. The add, save and delete buttons and
                    // the buffered message display are all skipped in that case.
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    ShoppingRecord record = shop.read(TBType.MR);
                    if (record != null && TBType.MR.name().equals(record.getTb())) {
                        footer.addButton("加入", String.format("javascript:addWKToMR('%s')", TBType.MR.name()));
                    } else {
                        // Opens searchMake for the same order so more production lines can be
                        // dispatched.
                        footer.addButton("增加", String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
                        if (!this.getClient().isPhone()) {
                            footer.addButton("保存", "javascript:updateData('TFrmWorkPlan.save')");
                        }
                        // Delete and pick-list buttons appear only when the order has dispatch
                        // lines. The pick-list button is also hidden when pick lists are handled
                        // as picking documents.
                        if (!dataOut.eof()) {
                            footer.addButton("删除", "javascript:submitForm('form2','delete','TFrmWorkPlan.deleteWork')");
                            boolean isBAop = BAOrderPicking.isOn(this);//生产领料单以拣货单方式
                            if (!isBAop) {//开启后该功能隐藏
                                footer.addButton("生成领料单", "javascript:createBA()");
                            }
                        }
                        // 显示缓存的提示信息并清除
                        String msg = jspPage.getValue(buff, "msg");
                        if (!"".equals(msg)) {
                            jspPage.setMessage(msg);
                            buff.setValue("msg", "");
                        }
                    }
                }
            }
            return jspPage;
        }
    }

    //修改派工数量
    public IPage updateWorkNum() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.addLeftMenu("TFrmWorkPlan.modifyWork", "修改");
        header.setPageTitle("内容");
        String tbNo;
        // The buffer is closed right after reading, so the rest of the method uses only the local
        // tbNo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.updateWorkNum", "modifyBody")) {
            tbNo = jspPage.getValue(buff, "tbNo");
        }
        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setId("search");
        search.setAction("TFrmWorkPlan.updateWorkNum");
        // Loads the data filtered by this dispatch number, and locate then finds the matching line
        // by TBNo_.
        ServiceSign svr = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var dataOut = svr.dataOut();
        UIFooter footer = jspPage.getFooter();

        // Only documents with status 0 get a save button. The form still processes a submit in any
        // status, because readAll below does not check status.
        if (dataOut.head().getInt("Status_") == 0) {
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
        }
        //按主键查询，使用locate方法
        if (dataOut.locate("TBNo_", tbNo)) {
            search.setRecord(dataOut.current());
            new StringField(search, "派工单号", "TBNo_").setReadonly(true);
            var fdDeptCode = new CodeNameField(search, "派工部门", "DeptCode_");
            fdDeptCode.setPlaceholder("请点击获取派工部门");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setNameField("DeptName");
            fdDeptCode.setReadonly(true);
            new DoubleField(search, "派工数量", "Num_");
            new DateField(search, "上线日期", "TBDate_").setReadonly(true);
            // Read-only display of the pick-list state. Codes 0/1/2 print their label, and any
            // other code prints nothing.
            var fdTbRefNo = new StringField(search, "领料单", "ToBA").setReadonly(true);
            fdTbRefNo.createText((ds, html) -> {
                if (ds.getInt("ToBA_") == 0) {
                    html.print("未生成");
                } else if (ds.getInt("ToBA_") == 1) {
                    html.print("已生成");
                } else if (ds.getInt("ToBA_") == 2) {
                    html.print("已完工");
                }
            });
            new StringField(search, "备注", "WPRemark");
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.modifyWork")) {
                // When the page is opened from the MR flow with isMRToWK=true, the order number is
                // stored in modifyWork's buffer. The 修改 breadcrumb then opens the right order.
                boolean isMRToWK = Boolean.parseBoolean(this.getRequest().getParameter("isMRToWK"));
                if (isMRToWK) {
                    buffModify.setValue("tbNo", dataOut.getString("OrdNo_"));
                }
            }
            // A non-null readAll means the form was submitted. The edited fields are copied over
            // the located record, and the whole current row goes to the service.
            if (search.readAll() != null) {
                dataOut.copyRecord(search.current());//复制修改的数据
                ServiceSign svr2 = ManufactureServices.TAppMakePlan.updateWorkNum.callLocal(this, dataOut.current());
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                } else {
                    jspPage.setMessage("保存成功!");
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmWorkPlan.updateWorkNum");
            // 打印报表
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            if (export != null) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption("打印报表");

                {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmWorkPlan.sendPrint");
                    url.putParam("url", "TFrmWorkPlan.updateWorkNum");
                    url.putParam("tbNos", dataOut.getString("TBNo_"));
                    section.addUrl(url).setName("打印派工单");
                }
                Plugins.attachPrint(this, section, dataOut.getString("TBNo_"), export, null, "updateWorkNum");
            }
            return jspPage;
        } else {
            // The number is HTML-escaped because the message is rendered into the page.
            jspPage.setMessage(String.format("没能找到tbNo=%s的单身数据", escapeHtml(tbNo)));
            return jspPage;
        }
    }

    //派工导入
    public IPage importMake() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.modifyWork")) {
            String makeDeptCode = this.getRequest().getParameter("makeDeptCode");
            String tbDate = this.getRequest().getParameter("tbDate");
            if ("".equals(makeDeptCode)) {
                buff.setValue("msg", "派工线别不允许为空！");
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            if ("".equals(tbDate)) {
                buff.setValue("msg", "上线日期不允许为空！");
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            // The order number comes from the buffer, not the request, so modifyWork must have
            // stored it first.
            ServiceSign svr = ManufactureServices.TAppMakePlan.importMake.callLocal(this, DataRow.of(//
                    "OrdNo_", buff.getString("tbNo"),//
                    "DeptCode_", makeDeptCode,//
                    "TBDate_", tbDate));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "生产订单导入成功！");
            }
            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    //批次派工
    public IPage batchMake() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan")) {
            String makeDeptCode = this.getRequest().getParameter("makeDeptCode");
            String tbDate = this.getRequest().getParameter("tbDate");
            String cwCode = this.getRequest().getParameter("cwCode");
            String procCode = this.getRequest().getParameter("procCode");
            String procName = this.getRequest().getParameter("procName");
            String[] items = this.getRequest().getParameterValues("items");
            if ("".equals(makeDeptCode)) {
                buff.setValue("msg", "派工线别不允许为空！");
                return new RedirectPage(this, "TFrmWorkPlan");
            }
            if ("".equals(tbDate)) {
                buff.setValue("msg", "上线日期不允许为空！");
                return new RedirectPage(this, "TFrmWorkPlan");
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", "单号不允许为空！");
                return new RedirectPage(this, "TFrmWorkPlan");
            }
            DataSet dataIn = new DataSet();
            // Settings shared by all orders go in the head: warehouse, process, department and
            // online date. The body gets one OrdNo_ row per checked order, for example two checked
            // orders give two rows.
            dataIn.head().setValue("CWCode_", cwCode).setValue("ProcCode_", procCode)
                    .setValue("ProcName_", procName).setValue("DeptCode_", makeDeptCode).setValue("TBDate_", tbDate);
            for (String tbNo : items) {
                dataIn.append().setValue("OrdNo_", tbNo);
            }
            ServiceSign svr;
            // This corporation code uses its own batch service variant. The input dataset is the
            // same.
            if("194005".equals(this.getCorpNo())){
                svr = ManufactureServices.TAppTranBA.batchMake_194005.callLocal(this, dataIn);
            }else{
                svr = ManufactureServices.TAppTranBA.batchMake.callLocal(this, dataIn);
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批次派工成功！");
            }
            return new RedirectPage(this, "TFrmWorkPlan");
        }
    }

    //增加符合条件的生产订单到派工单中
    public IPage appendWorkPlan() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.modifyWork");//派工单缓存
             MemoryBuffer searchBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.searchMake")) {
            String[] items = this.getRequest().getParameterValues("items");
            String deptCode = this.getRequest().getParameter("deptCode");
            String tbDate = this.getRequest().getParameter("tbDate");
            // The order number comes from modifyWork's buffer and is repeated in every redirect
            // url, so the target page keeps the same order.
            String tbNo = buff.getString("tbNo");
            if (items == null || items.length == 0) {
                searchBuff.setValue("msg", "请选择导入记录！");
                return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
            }
            if (deptCode == null || "".equals(deptCode)) {
                searchBuff.setValue("msg", "部门不允许为空！");
                return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
            }
            if (tbDate == null || "".equals(tbDate)) {
                searchBuff.setValue("msg", "日期不允许为空！");
                return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
            }
            //开始数据处理
            var dataIn = new DataSet();
            dataIn.head().setValue("OrdNo_", tbNo);
            for (String item : items) {
                if (item.split("`").length != 2) {
                    searchBuff.setValue("msg", String.format("单序 %s 数据有误，不允许导入", escapeHtml(item.split("`")[0])));
                    return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
                }
                dataIn.append();
                dataIn.setValue("OrdIt_", item.split("`")[0]);
                dataIn.setValue("DeptCode_", deptCode);
                dataIn.setValue("TBDate_", tbDate);
                // The quantity must be numeric. Otherwise the import stops, naming the line and
                // the entered value, both escaped for HTML.
                if (!Utils.isNumeric(item.split("`")[1])) {
                    searchBuff.setValue("msg", String.format("单序 %s 派工数量 %s 不是数字，请输入数字!", escapeHtml(dataIn.getString("OrdIt_")), escapeHtml(item.split("`")[1])));
                    return new RedirectPage(this, String.format("TFrmWorkPlan.searchMake?tbNo=%s", tbNo));
                }
                dataIn.setValue("Num_", item.split("`")[1]);
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.appendWorkPlan.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "生产订单导入成功！");
            }
            return new RedirectPage(this, String.format("TFrmWorkPlan.modifyWork?tbNo=%s", tbNo));
        }
    }

    //删除派工单身
    public IPage deleteWork() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.modifyWork")) {
            String[] items = this.getRequest().getParameterValues("items");
            boolean pass = Boolean.parseBoolean(this.getRequest().getParameter("pass"));
            // Without checked items the request is accepted only when it is a confirmation
            // (pass=true), because the items then come from the buffer.
            if ((items == null || items.length == 0) && !pass) {
                buff.setValue("msg", "请选择要删除的商品！");
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            if (EnableProductSubmitCheck.isOn(this)) {
                //选中的单号存入缓存，确认后再次提交时从缓存取回
                if (!Utils.isEmpty(items)) {
                    // New selections overwrite the stored list. For example, items WK1 and WK2 are
                    // stored as "WK1,WK2" and split back into two items on the confirming request.
                    buff.setValue("items", String.join(",", items));
                }
                items = buff.getString("items").split(",");
                if (!pass) {//未确认时先检查是否有相关品检单
                    DataRow head = new DataRow();
                    head.setValue("src_nos_", String.join(",", items));
                    var svr2 = QCManageServices.SvrTranQC.search.callLocal(this, head);
                    if (svr2.isFail()) {
                        buff.setValue("msg", svr2.message());
                        return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                    }
                    // Any inspection document found sets the flag modifyWork checks, and nothing
                    // is deleted on this request.
                    if (!svr2.dataOut().eof()) {
                        buff.setValue("pass", "0");
                        return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                    }
                }
            }
            DataSet dataIn = new DataSet();
            // The head carries the order number from the buffer, and each body row one dispatch
            // line number.
            dataIn.head().setValue("OrdNo_", buff.getString("tbNo"));
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("TBNo_", item);
                dataIn.post();
            }
            ServiceSign svr = ManufactureServices.TAppMakePlan.deleteWorkPlan.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    /**
     * Creates pick lists from the checked dispatch lines. The service is chosen by whether a
     * warehouse was given. The success message lists every created pick-list number as a link,
     * plus any WarnMessage from the response head, and is left under "msg" for modifyWork.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.modifyWork")) {
            String[] items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要生成领料单的记录！");
                return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
            }
            String cwCode = this.getRequest().getParameter("cwCode");
            String procCode = this.getRequest().getParameter("procCode");
            String procName = this.getRequest().getParameter("procName");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ProcCode_", procCode);
            dataIn.head().setValue("ProcName_", procName);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("WKNo_", item);
            }
            DataSet dataOut = new DataSet();
            // A non-empty warehouse code goes to the head and selects the batchAppend service. A
            // missing or empty code selects the variant that takes no warehouse.
            if (cwCode != null && !"".equals(cwCode)) {//指定仓库
                dataIn.head().setValue("CWCode_", cwCode);
                ServiceSign svr = ManufactureServices.TAppTranBA_batchAppend.execute.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                }
                dataOut = svr.dataOut();
            } else {//不指定仓库
                ServiceSign svr = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
                }
                dataOut = svr.dataOut();
            }
            StringBuilder msg = new StringBuilder("生成领料单成功，领料单号为：");
            // Each returned row is one created pick list. Two rows give two links separated by
            // spaces.
            for (var rs : dataOut) {
                String tbNo = rs.getString("TBNo_");
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
            }
            if (dataOut.head().hasValue("WarnMessage")) {
                msg.append(dataOut.head().getString("WarnMessage"));
            }
            buff.setValue("msg", msg.toString());
            return new RedirectPage(this, "TFrmWorkPlan.modifyWork");
        }
    }

    //记号 searchMake 查看生产订单
    public IPage searchMake() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.addLeftMenu("TFrmWorkPlan.modifyWork", "修改");
        header.setPageTitle("导入生产订单");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        // Defines autoSaveIE as a no-op, so a call to it on this page does nothing.
        jspPage.addScriptFunction(html -> html.println("function autoSaveIE(){};"));
        //获取部门信息
        var fdDeptCode = new CodeNameField(null, "部门", "deptCode");
        fdDeptCode.setPlaceholder("请点击获取部门");
        fdDeptCode.setDialog("showDepartmentDialog");
        fdDeptCode.setReadonly(true);
        fdDeptCode.setOwner(footer);
        //信息间隔
        boolean isPhone = this.getClient().isPhone();
        // On phone, line breaks and spacing separate the footer fields, and the startup script
        // makes the footer taller to fit them.
        if (isPhone) {
            var br = new UIText();
            br.setText("<br/>");
            br.setOwner(footer);
        }
        //获取日期信息
        var date = new DateField(null, "日期", "date");
        date.setPlaceholder("yyyy-MM-dd");
        date.setPattern("\\d{4}-\\d{2}-\\d{2}");
        date.setValue(new FastDate().getDate());
        date.setReadonly(true);
        date.setOwner(footer);
        if (isPhone) {
            var nbsp = new UIText();
            nbsp.setText("&nbsp;&nbsp;");
            nbsp.setOwner(footer);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmWorkPlan.searchMake")) {
            {
                jspPage.addScriptFile("js/report/TFrmMakePlan-4.js");
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    html.print("trPosition();");
                    if (isPhone) {
                        html.println("$('footer[role=\"footer\"]').css('height','6.5em');");
                    }
                });
            }
            // An empty list hides the import button further down.
            ServiceSign svr = ManufactureServices.TAppMakePlan.searchMake.callLocal(this, DataRow.of("OrdNo_", jspPage.getValue(buff, "tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form1");
            acForm.setAction("TFrmWorkPlan.appendWorkPlan");
            {
                acForm.addHidden("deptCode", "");
                acForm.addHidden("tbDate", "");
            }
            var grid = jspPage.createGrid(acForm, dataOut);
            // The very large page size puts every line on one page, so check-all and submit cover
            // all of them.
            grid.getPages().setPageSize(10000);
            var fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center").setReadonly(true).setShortName("");
            fdSelect.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" name=\"items\" id='%s' value='%s`%f'/>"
                        , ds.getString("OrdIt_"), ds.getString("OrdIt_"), ds.getDouble("MakeNum_") - ds.getDouble("PlanNum_"));
            });
            var fdIt = new ItField(grid);
            AbstractField col1 = new StringField(grid, "生产单号", "OrdNo_", 2);
            AbstractField col2 = new StringField(grid, "单序", "OrdIt_", 2);
            AbstractField col8 = null;
            // For this corporation code a category column joins Class1_, Class2_ and Class3_ with
            // dashes, skipping empty parts. For example, "A", "" and "C" print as "A-C".
            if ("184009".equals(this.getCorpNo())) {
                col8 = new StringField(grid, "商品类别", "Class1_", 6);
                col8.createText((ds, html) -> {
                    String partClass1 = ds.getString("Class1_");
                    if (!"".equals(ds.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + ds.getString("Class2_");
                    }
                    if (!"".equals(ds.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + ds.getString("Class3_");
                    }
                    html.print(partClass1);
                });
            }
            AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");//
            AbstractField col4 = new StringField(grid, "单位", "Unit_", 2).setShortName("");
            AbstractField col5 = new DoubleField(grid, "制令数量", "MakeNum_", 3);
            AbstractField col6 = new DoubleField(grid, "已派数量", "PlanNum_", 3);
            AbstractField col9 = new DoubleField(grid, "已退数量", "BackNum_", 3);
            AbstractField col7 = new DoubleField(grid, "本次派工", "WorkNum_", 3);
            // The editable quantity input passes the line number, which is also the checkbox id,
            // to updateCheckBox whenever the text changes.
            col7.createText((ds, html) -> {
                html.print("<input type=\"text\" value='%s' onclick='this.select()' oninput='updateCheckBox(this,\"%s\")'/>", //
                        ds.getDouble("WorkNum_"), ds.getString("OrdIt_"));
            });
            // On phone the columns are regrouped into several lines per record. Side-by-side table
            // lines keep pairs of numbers together.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, fdIt, col3, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col5).setTable(true);
                grid.addLine().addItem(col9, col7).setTable(true);
                grid.addLine().addItem(col8);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmWorkPlan.searchMake");
            if (!dataOut.eof()) {
                footer.addButton("导入", "javascript:appendWorkPlan()");
            }
            // 显示缓存的提示信息并清除
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Prepares the shared print page and redirects to it. The return url from the request is kept
     * only if isLocalUrl accepts it; otherwise the main list page is used. A missing tbNos sends a
     * message back to the return page through that page's buffer.
     */
    public IPage sendPrint() {
        String url = this.getRequest().getParameter("url");
        if (!isLocalUrl(url)) {
            url = "TFrmWorkPlan";
        }
        // buff holds the print settings read by FrmSendPrint. buff3 is keyed by the return url, so
        // the error message lands in the buffer that page reads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), url)) {
            String tbNos = this.getRequest().getParameter("tbNos");
            if (tbNos == null || "".equals(tbNos)) {
                buff3.setValue("msg", "请选择再进行打印");
                return new RedirectPage(this, url);
            }
            //获取进入此页面所需要的数据,然后放入缓存
            buff.setValue("tb", "BA");//单别
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptWorkPlan");//打印类名
            buff.setValue("tbNos", tbNos);
            buff.setValue("tableName", "WorkPlan");//数据表格名，用于定义模板
            buff.setValue("lastUrl", url);
            // The JSON params tell the print page which service supplies the data, which export
            // class to use and which documents to print.
            ObjectMapper mapper = new ObjectMapper();
            var params = mapper.createObjectNode();
            params.put("service", "TAppMakePlan.download");
            params.put("exportKey", "");
            params.put("className", "TExportWorkPlan");
            params.put("printType", "batchPrintWK");
            params.put("tbNos", tbNos);
            buff.setValue("params", params.toString());
            return new RedirectPage(this, "FrmSendPrint");
        }
    }

    private static boolean isLocalUrl(String url) {
        if (url == null) {
            return false;
        }
        String value = url.replaceAll("[\\x00-\\x20]", "");
        if (value.isEmpty() || value.startsWith("//") || value.startsWith("\\") || value.startsWith("/\\")) {
            return false;
        }
        return !value.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }

    /**
     * Replaces the five HTML special characters with entities. The ampersand is replaced first so
     * the later entities are not escaped again. For example, "<a>" becomes "&lt;a&gt;". Null input
     * returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Dispatches the requested function code through the default handler of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
