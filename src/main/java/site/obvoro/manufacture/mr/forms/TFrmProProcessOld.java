/*
 * Renders a production-progress query page for manufacturing order lines and handles the actions
 * posted back from it. execute builds a search form whose values persist in a per-user
 * MemoryBuffer, and only when the request carries submit or pageno does it call
 * SearchProPeocessOld and lay out a grid with checkboxes, drill-down links and a per-row remark
 * line. The footer buttons and hidden dialogs feed update (close or reopen the selected lines) and
 * splitMK (split the selected lines). Both write an outcome message into the same buffer and
 * redirect back, and execute shows that message once and clears it. The detail methods each take
 * an order number and line, call one service and render its rows, most of them with a total.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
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
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance each time the bean is requested, so nothing
 * set during one request carries over to the next through the form object.
 */
@Scope("prototype")
@Component
@Webform(module = "TMake", name = "生产进度表（旧）", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
public class TFrmProProcessOld extends CustomForm {

    /**
     * Builds the query page in two stages. The search form, dialogs and footer are always built.
     * The service call, result grid and export link are added only when the request is a search or
     * a page change.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产进度表(旧)");

        UIFooter footer = jspPage.getFooter();
        // The check-all target matches the id and name "tbNos" printed on every row checkbox
        // below, so one control toggles all of them.
        footer.setCheckAllTargetId("tbNos");
        // The argument given to switchAction becomes the newStatus value that update checks: "2"
        // produces the close message and "0" produces the reopen message.
        footer.addButton("单项结案", "javascript:switchAction(2)");
        footer.addButton("单项反结案", "javascript:switchAction(0)");
        footer.addButton("拆分订单", "javascript:splitMK();");

        // The buffer key "TFrmProProcessOld" is shared with update and splitMK, which leave their
        // result message here. try-with-resources closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcessOld")) {
            jspPage.addScriptFile("js/make/report/TFrmProProcess.js");
            // These calls name functions that the script file added just above must provide, so
            // that file has to stay registered on the page.
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 拆单窗口 开始
            jspPage.appendContent(html -> {
                // This is the hidden split dialog. splitMK reads the request parameters
                // receiveDate and splitRemark, which match the hidden fields added to form2 below,
                // not the ids of these inputs.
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
            // 拆单窗口 结束

            // 结案界面 开始
            // 备注
            jspPage.appendContent(html -> {
                // This is the hidden close dialog. It posts tbNo, newStatus (default "0"),
                // checkboxName and finishRemark to update. update splits tbNo on commas and each
                // entry on backticks, and it rejects an empty checkboxName or an empty remark.
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                html.println("<form method=\"post\" action=\"TFrmProProcessOld.update\">");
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
            // 结案界面 结束

            VuiForm search = new VuiForm(jspPage.getContent());
            // These are the defaults used before the user changes anything: today as both ends of
            // the date range, at most 500 records, status "1", and Finish_ "-2", which the map
            // below labels as all states and which adds no filter to the query.
            DataRow row = new DataRow();
            row.setValue("dateFrom", new FastDate()).setValue("dateTo", new FastDate()).setValue("maxRecord", 500)
                    .setValue("status", "1").setValue("Finish_", "-2");

            // Binding the buffer lets the search values survive the redirects that update and
            // splitMK return, so the user comes back to the same filters.
            search.action("TFrmProProcessOld").buffer(buff).dataRow(row).strict(false);
            // Phones start with the optional blocks hidden and use the plain template. Any other
            // client makes them selectable and switches to the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("searchText").autofocus(true).maxRecord("maxRecord"));
            search.addBlock(
                    formStyle.getDateRange("日期范围", "dateFrom", "dateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getCodeName("搜索客户", "cusCode", new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击选择获取客户"))
                    .display(display); // 搜索客户
            search.addBlock(formStyle.getCodeName("部门名称", "DeptCode_", new String[]{"showDepartmentDialog"}).placeholder("请点击获取生产部门"))
                    .display(display);
            search.addBlock(formStyle.getString("商品类别", "partClass").readonly(true).dialog(new String[]{"showProductClassDialog"})
                    .placeholder("请点击选择大类"));
            search.addBlock(formStyle.getString("订单编号", "TBNo_")).display(display);
            // The keys of this map are the MKFinish_ codes that the result column decodes: 0 not
            // done, 1 done, 2 closed. "-2" stands for no filter.
            search.addBlock(formStyle.getString("结案状态", "Finish_").toMap("-2", "全部状态").toMap("0", "未完成").toMap("1", "已完成").toMap("2",
                            "已结案"))
                    .display(display);
            search.addBlock(StatusField.get("status")).display(display);
            // Saved configuration is loaded first, and then readAll overlays the request values,
            // using "submit" as the name of the search button parameter.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 生产状态
            int status = search.dataRow().getInt("status");
            int finish = search.dataRow().getInt("Finish_");
            String cusCode = search.dataRow().getString("cusCode");
            String searchText = search.dataRow().getString("searchText");
            // The class path is split on "->", so "A->B->C" yields Class1_ to Class3_ in order. An
            // empty value still yields a one-element array holding "", so Class1_ is always sent.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // 帮助
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询生产订单，销售订单的生产情况，结案备注可在【查看操作日志】菜单中查询");

            // 是否点击查询或翻页
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The query runs only if submit or pageno is non-empty. A plain first visit shows just
            // the search form. The export URL passes pageno=1, so an export always takes this
            // branch.
            if (!((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno)))) {
                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", status);
                dataIn.setValue("TBNo_", search.dataRow().getString("TBNo_"));
                dataIn.setValue("TBDate_From", search.dataRow().getString("dateFrom"));
                dataIn.setValue("TBDate_To", search.dataRow().getString("dateTo"));
                dataIn.setValue("MaxRecord_", search.dataRow().getInt("maxRecord"));
                dataIn.setValue("DeptCode_", search.dataRow().getString("DeptCode_"));
                // A value of -2 leaves MKFinish_ out, so every finish state is returned. Any other
                // value filters to that exact state.
                if (finish != -2)
                    dataIn.setValue("MKFinish_", finish); // 1.根据结案状态筛选
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode); // 2.根据客户筛选
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText); // 3.查询文字
                if (partClass.length > 0)
                    dataIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    dataIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    dataIn.setValue("Class3_", partClass[2]);

                // If the service fails, its message is shown and the page returns without a grid,
                // export link or log link.
                ServiceSign svr = ManufactureServices.TAppODToTB.SearchProPeocessOld.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // The grid is placed inside form2, so the row checkboxes and the hidden
                // receiveDate and splitRemark fields are submitted together when the split action
                // posts this form.
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField selectField = new CustomField(grid, "选择", 3);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // Each checkbox value joins order number, line number and part code with
                    // backticks, for example "MK001`2`P9". update reads all three parts and
                    // splitMK reads the first two, so the order and the separator must not change.
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_"));
                });

                // 序号
                AbstractField it = new ItField(grid);
                // 订单编号
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                // 单序
                StringField col18 = new StringField(grid, "单序", "It_", 3);
                // 管理编号
                StringField col17 = new StringField(grid, "管理编号", "ManageNo_", 6);
                // 客户简称
                CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                // 订单数
                DoubleField col5 = new DoubleField(grid, "订单数", "Num_", 4);
                // 派工数
                DoubleField col6 = new DoubleField(grid, "派工数", "PlanNum_", 4);
                // The link to detailPlan is created only when PlanNum_ is above zero. Rows with
                // zero or a negative number show the figure without a link.
                col6.createUrl((record, url) -> {
                    if (record.getDouble("PlanNum_") > 0) {
                        url.setSite("TFrmProProcessOld.detailPlan");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                        url.setTarget("_blank");
                    }
                });
                // 入库数
                DoubleField col7 = new DoubleField(grid, "入库数", "ADNum_", 4);
                // Same rule as the dispatch column: the link to the stock-in detail appears only
                // for a positive ADNum_.
                col7.createUrl((record, url) -> {
                    if (record.getDouble("ADNum_") > 0) {
                        url.setSite("TFrmProProcessOld.detailAD");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                        url.setTarget("_blank");
                    }
                });
                // 报废数
                DoubleField col19 = new DoubleField(grid, "报废数", "SrcapNum_", 4);
                // The scrap column links to detailSrcap only when SrcapNum_ is positive, passing
                // tbNo and it as URL parameters.
                col19.createUrl((record, url) -> {
                    if (record.getDouble("SrcapNum_") > 0) {
                        url.setSite("TFrmProProcessOld.detailSrcap");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                        url.setTarget("_blank");
                    }
                });
                // 欠交数
                DoubleField col14 = new DoubleField(grid, "欠交数", "NotFNum", 4);
                // 当前库存
                DoubleField col11 = new DoubleField(grid, "当前库存", "Stock_", 4);
                // 生产交期
                AbstractField col8 = new DateField(grid, "生产交期", "MakeDate_");
                // 领料日期
                DateField col9 = new DateField(grid, "领料日期", "BADate_");
                // For the issue date, an empty BADate_ means nothing has been issued, so the link
                // to detailBA is created only when the date is present.
                col9.createUrl((record, url) -> {
                    if (!"".equals(record.getString("BADate_"))) {
                        url.setSite("TFrmProProcessOld.detailBA");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                        url.setTarget("_blank");
                    }
                });
                // 结案否
                StringField col10 = new StringField(grid, "结案否", "MKFinish_", 4);
                col10.setAlign("center");
                // Codes 1 and 2 print their labels, 0 prints a red label, and any other value is
                // printed as the raw number.
                col10.createText((record, html) -> {
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
                    case 1:
                        html.print("已完成");
                        break;
                    case 2:
                        html.print("已结案");
                        break;
                    case 0:
                        html.print("<font style=\"color: red;\">未完成</font>");
                        break;
                    default:
                        html.print("" + mkFinish);
                        break;
                    }
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank_");
                new StringField(line1, "单身备注", "Remark_", 2).setReadonly(true);

                // The expander gathers the extra fields attached to grid.getExpender() below. On
                // phones it is placed on the first line and linked to the last three lines.
                ExpendField expender = new ExpendField(grid, "更多", "", 3);
                expender.setShortName("");

                OperaField opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                opera2.createText(((record, html) -> {
                    // The link toggles the element with id tr<recNo>_1, which is the remark line
                    // of the same record. For the third record it calls displaySwitchID('tr3_1').
                    String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>",
                            record.dataSet().recNo());
                    html.print(url);
                }));
                StringField col4 = new StringField(grid.getExpender(), "单位", "Unit_");
                StringField col12 = new StringField(grid.getExpender(), "部门名称", "DeptName_");
                // Phones show the line remark in the expander because their layout omits line1.
                // Other clients already show it on line1, so the expander carries the header
                // remark instead.
                StringField col13 = null;
                if (getClient().isPhone()) {
                    col13 = new StringField(grid.getExpender(), "单身备注", "Remark_");
                } else {
                    col13 = new StringField(grid.getExpender(), "单头备注", "RemarkH_");
                }
                DateField col16 = new DateField(grid.getExpender(), "订单交期", "OutDate_");
                DoubleField col15 = new DoubleField(grid.getExpender(), "出库数量", "OutNum_", 4);
                // The shipment-detail link is created only when OutNum_ is positive.
                col15.createUrl((record, url) -> {
                    if (record.getDouble("OutNum_") > 0) {
                        url.setSite("TFrmProProcessOld.detailOut");
                        url.putParam("tbNo", record.getString("TBNo_"));
                        url.putParam("it", record.getString("It_"));
                    }
                });

                // On phones every field is placed explicitly in stacked lines, and line1 is not
                // used. On other clients the master line keeps the columns in the order they were
                // created.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it, col3, expender);
                    grid.addLine().addItem(col1, col18, col17);
                    grid.addLine().addItem(col2, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col14, col19).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col12, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col4, col16).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col13).setTable(true).setExpender(expender);
                } else {
                    // On non-phone clients the remark line is hidden for any record whose Remark_
                    // is empty, so only rows with a remark take a second line.
                    grid.setBeforeOutput(line -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                    // The remark cell spans every master column except the first, which the blank
                    // field occupies. With 20 master fields, the remark spans 19.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }

                // The export link carries the service id and export key of the query just run.
                // export() relies on these to repeat the same search for the spreadsheet.
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出Excel");
                url.setSite("TFrmProProcessOld.export");
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());

                UISheetUrl urls = new UISheetUrl(toolbar); // 其他选项
                urls.addUrl().setName("查看变更日志").setSite("TSchViewUserLogs.searchTBChangeLog").setTarget("_blank");
            } // end if

            // A message left by update or splitMK is shown once and then cleared, so reloading the
            // page does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 导出excel的方式
    public IPage export() throws WorkingException {
        // The export is queued with the query URL (pageno=1 makes execute run the search), the
        // form name and this export action.
        return new ExportExcelQueue(this).export("TFrmProProcessOld?pageno=1", "TFrmProProcessOld",
                "TFrmProProcessOld.export");
    }

    // 更新单项结案、反结案状态
    public IPage update() {
        // checkboxName is checked before anything is read from the list. An empty or missing value
        // redirects back with a message asking the user to select lines.
        String chk = getRequest().getParameter("checkboxName");
        // tbNo is a comma-separated list of checkbox values, for example
        // "MK001`1`P01,MK001`2`P02", which gives two entries.
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcessOld")) {

            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "TFrmProProcessOld");
            }
            // The close remark is required for both close and reopen. An empty remark sends the
            // user back with a message, and nothing is changed.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "TFrmProProcessOld");
            }

            // One row is appended per selected entry, holding its order number, line number and
            // part code. Every row gets the same new status and remark. Each entry must split into
            // at least three backtick parts.
            DataSet dataIn = new DataSet();
            if (tbNos != null && tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("PartCode_", arr[2])
                            .setValue("Value", newStatus).setValue("FinishRemark_", finishRemark);
                }
            }
            // All rows go to update_finish in one call. If it fails, the service message is stored
            // for execute to show.
            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcessOld");
            }
            // A success message is stored only for status "2" (close) or "0" (reopen). Any other
            // status redirects with no message.
            if (newStatus != null && "2".equals(newStatus))
                buff.setValue("msg", "单项结案，执行完成！");
            if (newStatus != null && "0".equals(newStatus))
                buff.setValue("msg", "单项反结案，执行完成！");
        }
        return new RedirectPage(this, "TFrmProProcessOld");
    }

    // 拆分订单
    public IPage splitMK() {
        // Splits the selected lines of one order into a new order with a new delivery date. All
        // outcomes are reported through the shared buffer message and a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcessOld")) {
            // 获取请求中的参数
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的订单记录！");
                return new RedirectPage(this, "TFrmProProcessOld");
            }

            String receiveDate = getRequest().getParameter("receiveDate");
            // A missing delivery date redirects with submit=true, so execute reruns the search and
            // the user sees the list again, not the bare form.
            if (receiveDate == null || "".equals(receiveDate)) {
                buff.setValue("msg", "订单交期为空，不允许进行拆分！");
                return new RedirectPage(this, "TFrmProProcessOld?submit=true");
            }

            String remark = getRequest().getParameter("splitRemark");
            // 装载到dataset
            DataSet dataIn = new DataSet();
            // The delivery date and remark go in the dataset head and apply to the whole split.
            // The remark is not checked here.
            dataIn.head().setValue("ReceiveDate_", receiveDate);
            dataIn.head().setValue("Remark_", remark);
            // 添加单头的tbNo
            String oldTbNo = "";
            // oldTbNo starts empty, so the first entry always passes. Each later entry must repeat
            // the same order number. For example, "MK1`1" followed by "MK2`3" stops with a message
            // before the service is called.
            for (var item : items) {
                var arr = item.split("`");
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一生产订单的明细进行拆分！");
                    return new RedirectPage(this, "TFrmProProcessOld");
                }
                // The head order number is written on every pass, but the check above guarantees
                // it is always the same value.
                dataIn.head().setValue("TBNo_", arr[0]);

                // One detail row is added per selected line, holding only its line number.
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }

            // 调用业务层的服务
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // A non-empty TBNo_ in the reply means a new order was created, and the message
                // links to it. An empty one means the service only changed the delivery date.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String str = "";
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format("拆分订单成功，单号为：%s ", url);
                } else {
                    str = "订单交期变更完成";
                }

                buff.setValue("msg", str);
            }
        } // end try

        return new RedirectPage(this, "TFrmProProcessOld");
    }

    // 查询领料明细
    public IPage detailBA() throws DataValidateException {
        // Lists the material-issue documents for one order line. It uses the SearchDetail service,
        // which is shared with detailAD and told apart by TB_.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", "生产进度表(旧)");
        header.setPageTitle("领料明细");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        // The paired checks compare tbNo and it against both null and the empty string, so both
        // parameters must be present and non-empty before the service is called.
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        DataRow dataIn = new DataRow();
        // TB_ set to BA asks SearchDetail for issue documents. detailAD sends AD to the same
        // service for stock-in documents.
        dataIn.setValue("TB_", TBType.BA.name());
        dataIn.setValue("TBNo_", tbNo);
        dataIn.setValue("It_", it);

        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 领料单号
        TBLinkField col1 = new TBLinkField(grid, "领料单号", "TBNo_");
        // 单序
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        // 品名规格
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        // 单位
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        // 应领数量
        DoubleField col8 = new DoubleField(grid, "应领数量", "NeedNum_", 4);
        // 已领数量
        DoubleField col5 = new DoubleField(grid, "已领数量", "Num_", 4);
        // 超领数量
        DoubleField col9 = new DoubleField(grid, "超领数量", "OutstripNum", 4);
        // 部门代码
        StringField col6 = new StringField(grid, "部门代码", "DeptCode_", 4);
        // 部门名称
        StringField col7 = new StringField(grid, "部门名称", "DeptName_", 4);

        // Only phones get an explicit layout. Other clients show the columns in the order they
        // were created above.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("领料明细列表！");

        // The total covers Num_ (issued quantity) only. first() rewinds the cursor so the fetch
        // loop walks every row; for rows of 2, 5 and 1.5 the total shown is 8.5.
        double totalNum = 0;
        // 计算总合计
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption("数据合计");
        new StrongItem(section2).setName("数量").setValue(totalNum);

        // Adds a toolbar link to the material-issue document list.
        UISheetUrl urls = new UISheetUrl(toolbar);
        UrlRecord url = urls.addUrl();

        url.setName("生产领料单");
        url.setSite("TFrmTranBA");
        return jspPage;
    }

    // 查询入库明细
    public IPage detailAD() throws DataValidateException {
        // Lists the stock-in documents for one order line through the same SearchDetail service,
        // with TB_ set to AD. No total is computed.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", "生产进度表(旧)");
        header.setPageTitle("入库明细");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        // Both tbNo and it must be non-null and non-empty, checked in the same way as detailBA.
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        DataRow dataIn = new DataRow();
        dataIn.setValue("TB_", TBType.AD.name());
        dataIn.setValue("TBNo_", tbNo);
        dataIn.setValue("It_", it);

        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 入库单号
        TBLinkField col1 = new TBLinkField(grid, "入库单号", "TBNo_");
        // 单序
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        // 品名规格
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        // 单位
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        // 入库数量
        DoubleField col5 = new DoubleField(grid, "入库数量", "Num_", 4);
        // 部门代码
        StringField col6 = new StringField(grid, "部门代码", "DeptCode_", 4);
        // 部门名称
        StringField col7 = new StringField(grid, "部门名称", "DeptName_", 4);

        // As in detailBA, only phones get an explicit layout.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("入库明细列表！");

        UISheetUrl urls = new UISheetUrl(toolbar);
        UrlRecord url = urls.addUrl();

        // Adds a toolbar link to the finished-goods stock-in list.
        url.setName("完工入库单");
        url.setSite("TFrmTranAD");
        return jspPage;
    }

    // 查询派工明细
    public IPage detailPlan() throws DataValidateException {
        // Lists dispatch records for one order line. It can be opened from this page or from
        // another page, and the back menu depends on which.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        // A referer containing "TFrmProProcessOld" gives a back link to this page. A missing or
        // different referer gives a back link to the production plan page.
        String refer = getRequest().getHeader("referer");
        if (refer != null && refer.indexOf("TFrmProProcessOld") != -1) {
            header.addLeftMenu("TFrmProProcessOld", "生产进度表(旧)");
        } else {
            header.addLeftMenu("TFrmPlan", "生产计划");
        }

        header.setPageTitle("派工明细");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        // This service takes OrdNo_ and OrdIt_ rather than the TBNo_ and It_ keys used by
        // SearchDetail.
        DataRow dataIn = new DataRow().setValue("OrdNo_", tbNo).setValue("OrdIt_", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailPlan.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 订单单号
        StringField col1 = new StringField(grid, "订单单号", "OrdNo_", 6);
        // The link target depends on the order number prefix: MK opens the manufacturing order and
        // OD opens the sales order. Any other prefix leaves the cell without a site.
        col1.createUrl((record, url) -> {
            String ordNo = record.getString("OrdNo_");
            // 判断单号前缀，生产要跳转到TFrmTranMK.modify，销售则跳转到TFrmTranOD.modify
            if (ordNo.startsWith(TBType.MK.name())) {
                url.setSite("TFrmTranMK.modify");
                url.putParam("tbNo", ordNo);
            }
            if (ordNo.startsWith(TBType.OD.name())) {
                url.setSite("TFrmTranOD.modify");
                url.putParam("tbNo", ordNo);
            }
        });
        // 订单单序
        StringField col2 = new StringField(grid, "订单单序", "OrdIt_", 3);
        // 派工单序
        StringField col3 = new StringField(grid, "派工单序", "OrdIt_", 3);

        // 品名规格
        DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
        col4.setShortName("");

        // 单位
        StringField col5 = new StringField(grid, "单位", "Unit_", 3);
        col5.setAlign("center");
        // 派工数量
        DoubleField col6 = new DoubleField(grid, "派工数量", "Num_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col1).setTable(true);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("派工明细列表！");

        // Sums Num_ over all rows in the same way as detailBA, rewinding with first() before the
        // fetch loop.
        double totalNum = 0;
        // 计算总合计
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption("数据合计");
        new StrongItem(section2).setName("数量").setValue(totalNum);

        // Adds two toolbar links, one to the manufacturing order list and one to the sales order
        // list.
        UISheetUrl urls = new UISheetUrl(toolbar);
        UrlRecord url = urls.addUrl();
        url.setName("生产订单");
        url.setSite("TFrmTranMK");

        UrlRecord url2 = urls.addUrl();
        url2.setName("销售订单");
        url2.setSite("TFrmTranOD");

        return jspPage;
    }

    // 查询出货明细
    public IPage detailOut() throws DataValidateException {
        // Lists shipment documents for one order line through getDetailOut, keyed by OrdNo_ and
        // OrdIt_. No total is computed.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", "生产进度表(旧)");
        header.setPageTitle("出货明细");

        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        DataRow dataIn = new DataRow().setValue("OrdNo_", tbNo).setValue("OrdIt_", it);
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, dataIn);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 出库单号
        TBLinkField col1 = new TBLinkField(grid, "出库单号", "TBNo_");
        // 单序
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        // 品名规格
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        // 单位
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        // 出库数量
        DoubleField col5 = new DoubleField(grid, "出库数量", "Num_", 4);

        // Phones get an explicit three-line layout. Other clients keep the creation order.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("出库明细列表！");

        UISheetUrl urls = new UISheetUrl(toolbar);
        UrlRecord url = urls.addUrl();

        url.setName("销售单");
        url.setSite("TFrmTranBC");
        return jspPage;
    }

    // 查询工单报废明细
    public IPage detailSrcap() {
        // Lists process reports with scrap for one order line. The order number and line number
        // are read through jspPage.getValue from a buffer with its own key, separate from the one
        // execute uses.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", "生产进度表");
        header.setPageTitle("报废明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcessOld.detailSrcap")) {
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");
            // 标题
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品报废明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);

            // DataRow.of builds the request from alternating names and values, here OrdNo_ then
            // OrdIt_.
            ServiceSign svr = ManufactureServices.TAppODToTB.getSrcapDetail.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            // 报工单号
            StringField col1 = new StringField(grid, "报工单号", "TBNo_", 5);
            // Every report number links to its report form. Unlike the progress grid, there is no
            // check before the link is created.
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOMDayProduce.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            // 单序
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            // 品名规格
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            // 工序名称
            StringField col4 = new StringField(grid, "制程", "ProcName_", 4);
            // 投产数量
            DoubleField col5 = new DoubleField(grid, "投产数量", "Num_", 4);
            // 转出数量
            DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            // 报废数量
            DoubleField col7 = new DoubleField(grid, "报废数量", "SrcapNum_", 4);

            // 拓展行
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // The remark cell spans as many columns as the master line has fields.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // On non-phone clients a record's remark line is drawn only when Remark_ is
                // non-empty. Phones use the explicit layout and do not include the remark line.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // SumRecord totals the three quantity columns in one pass. For rows with Num_ 10 and
            // 5, the input total shown is 15.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();

            new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
        }

        return jspPage;
    }

    // 工序报工明细
    public IPage detailOP() {
        // Lists process reports for one order line and one process code. All three keys come
        // through jspPage.getValue from the buffer keyed "TFrmProProcessOld.detail".
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcessOld", "生产进度表(旧)");
        header.setPageTitle("报工明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcessOld.detail")) {
            String procCode = jspPage.getValue(buff, "procCode");
            String ordNo = jspPage.getValue(buff, "tbNo");
            String ordIt = jspPage.getValue(buff, "it");

            // 标题
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品报工单明细");
            section.addLine("订单号：" + ordNo);
            section.addLine("订序：" + ordIt);

            // ProcCode_ narrows the reports to one process, in addition to the order number and
            // line used by detailSrcap.
            ServiceSign svr = ManufactureServices.TAppODToTB.getPartOPDetail.callLocal(this,
                    DataRow.of("ProcCode_", procCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            // 单据编号
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            // 单序
            StringField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            // 品名规格
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            // 工序名称
            StringField col4 = new StringField(grid, "制程", "ProcName_", 4);
            // 投产数量
            DoubleField col5 = new DoubleField(grid, "投产数量", "Num_", 4);
            // 转出数量
            DoubleField col6 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            // 报废数量
            DoubleField col7 = new DoubleField(grid, "报废数量", "SrcapNum_", 4);

            // This opera field links to displaySwitchID for tr<recNo>_1, which toggles the remark
            // line of the same record, in the same way as the remark link in execute.
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> url.setSite(
                    String.format("javascript:displaySwitchID('tr%d_1')",
                            record.dataSet().recNo())));

            // 拓展行
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
            // The remark cell spans all master fields, which include the opera column created
            // above.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phones stack the fields in four lines. Other clients hide remark lines whose Remark_
            // is empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2, col4);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");

            // Totals input, transfer and scrap quantities over all rows in the same way as
            // detailSrcap.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OutNum_", "SrcapNum_").run();

            new StrongItem(section2).setName("投产数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("转出数量").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("报废数量").setValue(sum.getDouble("SrcapNum_"));
        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
