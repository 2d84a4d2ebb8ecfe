/*
 * Serves the MRP plan web form, where a user lists plans, creates a plan header, edits its header
 * and lines, imports lines from order documents and deletes lines, each by a local call to a
 * TradeServices.SvrMrpBom service. A typical path runs from execute to appendHead, which redirects
 * to modify. From the modify page, client scripts post to saveData and deleteBody, and the
 * searchMK page offers orders to add. modify, odAppendBody and deleteBody each take the plan
 * number through getValue against the per-user buffer named "FrmMrpBom.modify", so they act on the
 * plan that buffer yields for the current user. Status 0 is the only state in which header fields
 * and line quantities and remarks are editable; any other status renders the plan read-only.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UISearchPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so per-request state on the
 * form is not shared between users.
 */
@Webform(module = "TPur", name = "MRP计划", group = MenuGroupEnum.日常操作)
@Description("维护MRP计划，可进行查询、新增、修改、删除操作")
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmMrpBom extends CustomForm {

    /**
     * Builds the plan list page: a search form whose values are kept in the user's "FrmMrpBom"
     * buffer, a call to SvrMrpBom.search with the form's data row, and a grid whose plan numbers
     * link to modify.
     */
    public IPage execute() {
        UISearchPage jspPage = new UISearchPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("MRP计划");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmMrpBom.appendHead");
        // The buffer is closed when the try block ends, after the whole page has been assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmMrpBom").buffer(buff).dataRow(new DataRow()).strict(false);
            // On a phone the remark search field stays hidden by default, while other clients may
            // choose to show it. Separate template ids let phone and PC layouts keep their own
            // saved configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_" + "execute" + "_" + "search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_" + "execute" + "_" + "search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("计划单号", "tbno_"), "MaxRecord_"));
            // Defaults are set before loadConfig and readAll, so saved configuration or submitted
            // values can replace them. The date range defaults to the first day of the current
            // month through today.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange("单号起始", "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            search.dataRow().setValue("DateFrom_", new FastDate().toMonthBof());
            search.dataRow().setValue("DateTo_", new FastDate());

            search.addBlock(formStyle.getString("管理编号", "manage_no_"));
            search.addBlock(StatusField.get("status_"));
            search.dataRow().setValue("status_", "-2");
            search.addBlock(formStyle.getString("备注", "remark_")).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The whole search data row, including MaxRecord_ and the date range, is the service
            // input. On failure only the message is shown and no grid is built.
            ServiceSign svr = TradeServices.SvrMrpBom.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "单号", "tbno_", "status_");
            // Each plan number links to modify with its number in the tbNo parameter, which is how
            // modify learns which plan to open.
            col1.createUrl((record, url) -> {
                url.setSite("FrmMrpBom.modify");
                url.putParam("tbNo", record.getString("tbno_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "tbdate_");
            col2.setAlign("center").setShortName("单据日期");
            StringField col3 = new StringField(grid, "管理编号", "manage_no_", 5);
            StringField col4 = new StringField(grid, "备注", "remark_", 5);
            StringField col5 = new StringField(grid, "更新人员", "update_Name", 5);
            DateField col6 = new DateField(grid, "更新日期", "update_date_");
            col6.setAlign("center").setShortName("更新日期");

            // Only phones get explicit line groupings; other clients use the grid's column order
            // as declared.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

        }
        return jspPage;
    }

    /**
     * Creates an empty plan header for the current corporation with status 0 and final_ false. On
     * success it redirects to modify with the number the service returned in head tbno_, and on
     * failure it shows the service message on a plain page.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom")) {
            ServiceSign svr = TradeServices.SvrMrpBom.append.callLocal(this, DataRow.of("corp_no_", getCorpNo(), "status_", 0, "final_", false));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                String tbno = svr.dataOut().head().getString("tbno_");
                return new RedirectPage(this, String.format("FrmMrpBom.modify?tbNo=%s", tbno));
            }
        }
    }

    /**
     * Shows one plan for editing or viewing. It reads the plan, applies any status button the user
     * pressed, reads the plan again, and then sets which buttons, fields and links appear based on
     * the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify")) {

            // Header
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("FrmMrpBom", "MRP计划录入");

            // 单据帮助
            UISheetHelp section1 = new UISheetHelp(jspPage.getToolBar());
            section1.addLine("可修改、查看MRP计划");
            // An empty plan number stops the page with a message before any service call.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("单号缓存为空，请重新进入此单据！");
            }
            // This first download is needed only for the current status, which decides the revoke
            // button's value below.
            ServiceSign svr = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // page_main is defined here and called further down with the final status. Any status
            // other than 0 makes inputs read-only, disables selects and checkboxes, and removes
            // the images in the first form.
            jspPage.addScriptCode(html -> {
                html.println("function page_main(status) {");
                html.println("    if (status != 0) {");
                html.println("        $(\"form input\").attr(\"readonly\", true);");
                html.println("        $(\"form select\").attr(\"disabled\", true);");
                html.println("        $(\"[type='checkbox']\").attr(\"disabled\", true);");
                html.println("        $(\"content form:first-of-type span img\").remove();");
                html.println("    }");
                html.println("}");
            });
            // search
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            new StringField(search, "Status_", "status_").setHidden(true);
            new StringField(search, "计划单号", "tbno_").setReadonly(true);
            new StringField(search, "单据状态", "status_").setHidden(true);
            new DateField(search, "单据日期", "tbdate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new StringField(search, "备注", "remark_");
            new StringField(search, "管理编号", "manage_no_");
            new UserField(search, "更新人员", "update_user_", "update_Name").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_Name").setReadonly(true);

            // Every button posts the field "status" with its own value. Save is a plain button
            // whose script posts to saveData, while the effective, void and revoke buttons submit
            // status values 1, -1 and 0 through their scripts.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmMrpBom.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // Revoke sends 2 when the plan is already in status 2 and 0 in every other case, so
            // from status 1 revoking returns the plan to 0.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button or null. The button's data is parsed as the new
            // status and sent to update_status along with the plan number, and the outcome message
            // includes the button's caption.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                DataRow headIn = new DataRow();
                headIn.setValue("tbno_", tbNo);
                headIn.setValue("status_", updateStatus);
                ServiceSign svr2 = TradeServices.SvrMrpBom.update_status.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            // Downloading again after a possible status change makes the form, grid and scripts
            // reflect the stored state rather than the pre-update copy.
            ServiceSign svr3 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // These scripts run in this order: page_main locks the form for a non-zero status,
            // then the row-position and auto-save helpers start, the latter with the user's
            // configured interval.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // In status 0 every button except revoke stays. In any other status save, effective
            // and void are removed and a link to the plan summary appears. Status -1 also loses
            // revoke, which leaves a voided plan with no status buttons.
            if (status == 0) {
                header.setPageTitle("修改MRP计划");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看MRP计划");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url1 = section.addUrl();
                url1.setName("MRP计划汇总表");
                url1.setSite("FrmMrpBomTotal");
            }

            // The line grid sits inside a form whose action is deleteBody, which is the target of
            // the per-line delete links.
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmMrpBom.deleteBody");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps all lines of a plan on one page, up to that count, so the
            // row scripts see every line at once.
            grid.getPages().setPageSize(10000);
            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");
            TBLinkField col1 = new TBLinkField(grid, "制令单号", "make_no_");
            StringField col2 = new StringField(grid, "制令序", "make_it_", 4);
            StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 4);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "part_code_");
            col3.setDescField("desc_");
            col3.setSpecField("spec_");
            col3.setWidth(8);
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "unit_", 4);
            DoubleField col5 = new DoubleField(grid, "数量", "num_", 3);
            // Quantity and remark are editable only in status 0. These are the same line columns,
            // besides it_, that saveData copies back from the posted data.
            col5.setReadonly(status != 0);
            StringField col6 = new StringField(grid, "备注", "remark_", 6);
            col6.setReadonly(status != 0);
            OperaField fdDelete = null;
            if (status == 0) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("导入制令", "FrmMrpBom.searchMK");
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmMrpBom.deleteBody',%s)", record.getInt("it_")));
                });
            }

            // The shopping record under type MP holds the plan's line count while it is a draft
            // and is removed once the plan leaves status 0.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.MP, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.MP, tbNo);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            return jspPage;
        }
    }

    /**
     * Handles the script-driven save. It reads the JSON in the "data" request parameter, merges it
     * into the stored plan and writes a ResultMessage straight to the response; the null return
     * means no page is rendered.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBom.modify")) {
            String tbNo = dataSet.head().getString("tbno_");
            // Only an exactly empty number is rejected here.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            // The pattern checks only the shape four digits, two digits, two digits, not whether
            // the month or day exists.
            if (!dataSet.head().getString("tbdate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // Starting from the stored plan means that posted header values overlay stored ones,
            // while header fields that were not posted keep their stored values.
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // Only it_, num_ and remark_ are taken from each posted line, so part, order and unit
            // columns can't be changed through this path.
            FieldDefs defs = new FieldDefs();
            for (var code : Arrays.asList("it_", "num_", "remark_")) {
                defs.add(code);
            }
            dataSet.first();
            // Each posted line must match an existing it_. The first line without a match aborts
            // the whole save before the modify call, so nothing is written.
            while (dataSet.fetch()) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            // modify receives the whole merged plan, header and every line, not just the changed
            // lines.
            ServiceSign svr = TradeServices.SvrMrpBom.modify.callLocal(this, dataOut);
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Shows orders from SvrMrpBom.searchMKorOD that can be added to the plan. Each row carries a
     * chkPartCode checkbox holding its TBNo_, and the footer button passes the checked numbers to
     * a client script along with the OD and MP type names.
     */
    public IPage searchMK() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMrpBom", "MRP计划单");
        header.addLeftMenu("FrmMrpBom.modify", "修改MRP计划单");
        header.setPageTitle("查找订单");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择订单后再点击【加入订单明细按钮】");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBom.searchMK")) {
            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBom.modify")) {
                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                    html.print("clearNearHidden();");
                });

                // Search values are kept in the "FrmMrpBom.searchMK" buffer. The defaults are a
                // 500-row limit and a date range from the first of the current month through
                // today, and they can be replaced by saved configuration or request values.
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmMrpBom.searchMK").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_" + "searchMK" + "_" + "search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("订单单号", "TBNo_").autofocus(true), "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);

                search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .patten("\\d{4}-\\d{2}-\\d{2}")
                        .placeholder("yyyy-MM-dd")
                        .required(true));
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
                search.dataRow().setValue("TBDate_To", new FastDate());

                search.addBlock(formStyle.getString("管理编号", "ManageNo_"));
                search.addBlock(formStyle.getCodeName("客户名称", "CusCode_", DialogConfig.showCusDialog()));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                ServiceSign svr = TradeServices.SvrMrpBom.searchMKorOD.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                CustomField select = new CustomField(grid, "选择", 2);
                select.setShortName("");
                select.createText((record, html) -> {
                    html.print(String.format("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\" />", record.getString("TBNo_")));
                });
                select.setAlign("center");

                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, "订单日期", "TBDate_");
                col1.setWidth(3);
                col1.setShortName("");
                TBLinkField col2 = new TBLinkField(grid, "订单单号 ", "TBNo_");
                col2.setAlign("center");
                StringField col10 = new StringField(grid, "管理编号 ", "ManageNo_", 5);
                StringField col3 = new StringField(grid, "客户名称 ", "CusName_", 5);
                DateField col4 = new DateField(grid, "计划交期 ", "OutDate_");
                col4.setWidth(3);
                // The remark link toggles the element with id tr<recNo>_1, which is the second
                // grid line of that row built just below.
                OperaField opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setField("opera2");
                opera.setValue("备注");
                opera.setName("备注");
                opera.setShortName("");
                opera.createUrl((record, url) -> url.setSite("javascript:displaySwitchID('tr" + record.dataSet().recNo() + "_1')"));
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("chkPartCode");
                footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.OD.name(), TBType.MP.name()));

                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col10, col4).setTable(true);
                } else {
                    // On non-phone clients a row's remark line is hidden when the remark is empty.
                    grid.setBeforeOutput(line3 -> line3.setVisible(!"".equals(line3.dataSet().getString("Remark_"))));
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds the lines of the chosen orders to the plan and answers with a JSON object holding msg
     * and, on success, num (the new line count) and menu (the rebuilt menu bar).
     */
    public IPage odAppendBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBom.modify")) {
            try (MemoryBuffer bomBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBom.searchMK")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                String msg = "";
                ServiceSign svr1 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
                if (svr1.isFail()) {
                    map.put("msg", svr1.dataOut().message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                DataSet dsMP = svr1.dataOut();
                // Scanning every line for the highest it_ lets new lines continue the sequence
                // even when the existing numbers have gaps.
                int maxIt = 0;
                dsMP.first();
                while (dsMP.fetch()) {
                    maxIt = Math.max(maxIt, dsMP.getInt("it_"));
                }
                // With no "products" parameter nothing is changed and only a message is returned.
                String[] products = this.getRequest().getParameterValues("products");
                if (products == null) {
                    map.put("msg", "请选择想要加入单据明细的订单");
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                for (String item : products) {
                    String ordNo = item;
                    // An order already used as make_no_ by any plan line is skipped and noted in
                    // msg, and the loop moves on to the next order.
                    if (dsMP.locate("make_no_", ordNo)) {
                        msg += String.format("%s 已经存在不允许添加！<br/>", ordNo);
                        continue;
                    }
                    // A failed lookup for any order aborts the whole request before modify runs,
                    // so lines appended in memory for earlier orders are not saved.
                    ServiceSign svr = TradeServices.SvrMrpBom.searchMK.callLocal(this, DataRow.of("TBNo_", ordNo));
                    if (svr.isFail()) {
                        map.put("msg", svr.dataOut().message());
                        this.getResponse().getWriter().print(new Gson().toJson(map));
                        return null;
                    }
                    DataSet data = svr.dataOut();

                    // Each returned order line becomes a draft plan line that keeps the order
                    // number and its own line number in make_no_ and make_it_.
                    while (data.fetch()) {
                        dsMP.append();
                        dsMP.setValue("tbno_", tbNo);
                        // it_ continues from the highest existing sequence number. For example,
                        // when the highest existing it_ is 3, the first imported line gets 4.
                        dsMP.setValue("it_", ++maxIt);
                        dsMP.setValue("make_no_", data.getString("TBNo_"));
                        dsMP.setValue("make_it_", data.getInt("It_"));
                        dsMP.setValue("part_code_", data.getString("PartCode_"));
                        dsMP.setValue("num_", data.getDouble("Num_"));
                        dsMP.setValue("desc_", data.getString("Desc_"));
                        dsMP.setValue("spec_", data.getString("Spec_"));
                        dsMP.setValue("unit_", data.getString("Unit_"));
                        dsMP.setValue("final_", false);
                        dsMP.setValue("status_", 0);
                    }
                }
                // One modify call saves all appended lines together with the existing ones.
                ServiceSign svr = TradeServices.SvrMrpBom.modify.callLocal(this, dsMP);
                if (svr.isFail()) {
                    map.put("msg", svr.dataOut().message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // When any order was skipped, its notes replace the success text, even if other
                // orders were added.
                if (!"".equals(msg)) {
                    map.put("msg", msg);
                } else {
                    map.put("msg", "添加成功!");
                }

                // The shopping count for the plan is updated to the new total line count, which is
                // also returned as num.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.MP, tbNo, dsMP.size());
                map.put("num", dsMP.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
        return null;
    }

    /**
     * Deletes the plan lines whose it_ values arrive in the "it" request parameters and saves the
     * rest through modify, writing a ResultMessage to the response.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBom.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = TradeServices.SvrMrpBom.download.callLocal(this, DataRow.of("tbno_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsMP = svr1.dataOut();
            String[] its = this.getRequest().getParameterValues("it");
            // Values that match no line are ignored. With no "it" values nothing is deleted, but
            // the plan is still passed to modify.
            if (its != null) {
                for (var it : its) {
                    if (dsMP.locate("it_", it)) {
                        dsMP.delete();
                    }
                }
            }
            ServiceSign svr = TradeServices.SvrMrpBom.modify.callLocal(this, dsMP);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Passes the function id to the parent's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
