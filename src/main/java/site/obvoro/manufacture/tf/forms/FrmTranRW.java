/*
 * Serves the production rework document pages: a searchable list, creation of a new document,
 * editing of the head and lines, status changes, choice of rework processes, adding lines from
 * dispatch orders (picked from a list or scanned), creating a report document and sending the
 * document to print. Pages pass data through per-user MemoryBuffers. The buffer keyed
 * "FrmTranRW.modify" holds the document number (tbNo) that saveData, deleteBody, selectProcCode
 * and appendBody read, so the modify page has to be opened before they run. Handlers that redirect
 * leave a "msg" in the target page's buffer, and the target page shows it once and then clears it.
 * Creation runs appendStep1, then appendHead, then modify.
 */
package site.obvoro.manufacture.tf.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype-scoped web form guarded by the "make.process.record" permission; it also implements
 * ShoppingForm so that items chosen on selectProduct can be added through appendBody.
 */
@Webform(module = "TMake", name = "生产返工单", group = MenuGroupEnum.选购菜单)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-02-26")
public class FrmTranRW extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page: the search bar, a call to the search service and a grid of documents
     * that link to modify.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产返工单");

        //帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("生产返工单，登记需要进行返工的制程与产品");

        // 功能菜单
        UIFooter footer = jspPage.getFooter();
        // Passport rights are checked on the same permission key as the class annotation, so the
        // add button appears only for users who may append.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        if (ps.isAppend()) {
            footer.addButton("增加", "FrmTranRW.appendStep1");
        }

        // 创建搜索栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranRW")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Default search values: at most 500 records, both date bounds set to today, and a
            // status filter of "-2"; values saved in the buffer or sent with the request can
            // replace them when readAll runs.
            dataIn.setValue("MaxRecord_", 500).setValue("TBDate_From", new FastDate()).setValue("TBDate_To",
                            new FastDate())
                    .setValue("Status_", "-2");
            search.action("FrmTranRW").buffer(buff).dataRow(dataIn).strict(false);
            // The department, process and status blocks start hidden on phones; on PC they use the
            // selectable display mode and a separate template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search"); // 仅在手机端使用
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));

            search.addBlock(formStyle.getString("返工单号", "TBNo_"));

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").readonly(true));

            search.addBlock(formStyle.getCodeName("返工部门", "DeptCode_", "showDepartmentDialog").placeholder("请点击获取报工单位"))
                    .display(display);

            search.addBlock(formStyle.getCodeName("返工制程", "ProcCode_", "showBOMProcessDialogDialog").placeholder("请点击获取制程"))
                    .display(display);

            search.addBlock(StatusField.get("Status_")).display(display);

            // 配置查询条件
            search.loadConfig(this);

            // 查询明细
            search.readAll(this.getRequest(), "submit");

            // 显示数据
            ServiceSign svr = ManufactureServices.SvrTranRW.search.callLocal(this, search.dataRow());
            // When the search fails, the page shows only the service message and returns without
            // building a grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 显示返工单列表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "返工单号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each document number cell links to the modify page with the row's TBNo_ as the tbNo
            // parameter.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranRW.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "返工日期", "TBDate_");
            StringField col3 = new StringField(grid, "返工部门", "DeptName", 4);
            StringField col6 = new StringField(grid, "返工制程", "ProcName", 7);
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 5);
            StringField col7 = new StringField(grid, "备注", "Remark_", 10);
            // 制作手机版界面
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7);
            }

            // 显示提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Works out the department for a new document and sends the user on to appendHead, going
     * through the department picker first when no default department exists.
     */
    public IPage appendStep1() {
        String deptCode;
        // deptCode is written to the appendHead buffer before the redirect, because appendHead
        // reads the department only from there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranRW.appendHead")) {
            LineDepartment lineDpet = Application.getBean(LineDepartment.class);
            // 取默认返工部门
            deptCode = lineDpet.getValue(this);
            // 记录部门供新增页使用
            buff.setValue("deptCode", deptCode);

        }

        // With no default department, the SelectDeptInfo buffer is loaded with the picker's title,
        // the page to return to and the target appendHead; otherwise the user goes straight to
        // appendHead.
        if (Utils.isEmpty(deptCode)) {
            // 跳转指定部门的选择界面
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectDeptInfo")) {
                buff.setValue("selectTitle", "选择返工部门");
                buff.setValue("proirPage", "FrmTranRW");
                buff.setValue("selectTarget", "FrmTranRW.appendHead");
            }
            return new RedirectPage(this, "SelectDeptInfo");
        } else {
            // 跳转制程返工单登记畫面
            return new RedirectPage(this, "FrmTranRW.appendHead");
        }
    }

    /**
     * Creates the document through the append service using the department saved by appendStep1.
     */
    public IPage appendHead() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buffH = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranRW.appendHead")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRW")) {
                // buffH is the appendHead buffer written by appendStep1. buff is the list page's
                // buffer and is used only to carry a failure message back to execute.
                String deptCode = jspPage.getValue(buffH, "deptCode");
                ServiceSign svr = ManufactureServices.SvrTranRW.append.callLocal(this,
                        DataRow.of("DeptCode_", deptCode));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmTranRW");
                }
                // The new document number comes from the service's head row and is passed to
                // modify as tbNo.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmTranRW.modify?tbNo=" + tbNo);
            }
        }

    }

    /**
     * The edit/view page of one document. It shows the head form and the status buttons, applies a
     * pressed status button, lays out the line grid and its totals, and adds footer actions that
     * depend on the status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranRW", "生产返工单");

        //帮助
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranRW.modify")) {
            //获取返工单号并下载数据
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 产生底部新增制程OP功能
            jspPage.appendContent(html -> {
                html.println("<div id='appendOP' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("<input type='hidden' id='rwNo' name='rwNo'/>");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println(
                        "制程：<input id='newProcName' name='newProcName' readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,newProcName')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitOP();'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 下载单据数据
            ServiceSign svr = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The head form is bound to the modify buffer; its id is also set as the page's
            // search-waiting id.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            StringField fdTbNo = new StringField(search, "返工单号", "TBNo_");
            fdTbNo.setReadonly(true);
            DateField fdTbDate = new DateField(search, "单据日期", "TBDate_");
            fdTbDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            CodeNameField fdDeptCode = new CodeNameField(search, "返工部门", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取接收部门");
            fdDeptCode.setDialog("showDepartmentDialog");

            // The process caption is a link to selectProcCode and the field is read-only, so the
            // rework process can be changed only through that page.
            StringField fdProc = new StringField(search,
                    "<a href=\"FrmTranRW.selectProcCode\">返工制程</a>", "ProcName_");
            fdProc.setReadonly(true);

            StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
            StringField fdRemark = new StringField(search, "备注", "Remark_");

            UserField fdUpdateUser = new UserField(search, "更新人员", "UpdateUser_", "UpdateName_");
            fdUpdateUser.setReadonly(true);

            UserField fdAppUser = new UserField(search, "建档人员", "AppUser_", "AppName_");
            fdAppUser.setReadonly(true);
            //按钮组
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button");
            bt0.setOnclick("saveTran('FrmTranRW.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button");
            bt2.setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            // 点击状态按钮后更新单据状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr2 = ManufactureServices.SvrTranRW.update_status.callLocal(this, DataRow.of(
                        "TBNo_", tbNo,
                        "Status_", updateStatus));
                if (!svr2.isOk()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // Downloads again so the form, the buttons and the grid reflect any status change made
            // just above.
            svr = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());

            // The status read here decides whether the page is editable (0), which buttons remain,
            // and which footer actions and grid editors appear.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/tf/FrmTranRW_modify.js");
            // The page script starts from the current status, keeps the current link position and
            // sets auto-save to the interval from the user's TranAutoSave option.
            jspPage.addScriptCode(html -> {
                // 初始化单据状态
                html.println("page_main(%s);", status);
                // 固定当前超链接位置
                html.println("trPosition();");
                // 初始化自动保存功能
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            //判断状态
            if (status == 0) {
                // In draft (0) the title is for editing and only revoke is removed. In any other
                // status, save, effective and void are removed, and -1 also loses revoke. So
                // status 1 keeps only revoke, and -1 keeps no status button.
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The grid sits inside a form whose action is deleteBody; the delete links below call
            // deleteAlter with that same action.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranRW.deleteBody");

            // 显示明细
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps up to that many lines on one page, so the page holds all
            // of them (up to that count) at once.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            col2.setReadonly(true);
            StringField col3 = new StringField(grid, "派工单号", "WPNo_", 4);
            // Quantity edits call onGridEdit(). Quantity and remark can be edited only while the
            // status is 0.
            DoubleField col5 = new DoubleField(grid, "返工数量", "OutNum_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);
            StringField col12 = new StringField(grid, "备注", "Remark_", 8);
            col12.setReadonly(status != 0);
            // The delete column exists only in draft; each link passes the line's It_ to
            // deleteAlter.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record2, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranRW.deleteBody',%s)",
                            record2.getInt("It_")));
                });
            }

            // 制作手机版界面
            if (this.getClient().isPhone()) {
                // 数量：结构中使用到html，因此需要覆写createText方法
                col5.createText((DataRow record2, HtmlWriter html) -> {
                    String input = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record2.getString("It_"));
                    map.put("Remark_", record2.getString("Remark_"));
                    html.println(input, record2.getString(col5.getField()), (new Gson()).toJson(map));
                });
                // fdDelete is null unless the status is 0, so it is placed in the phone layout
                // only in that branch.
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护返工单的内容");

            //统计总数
            if (dataOut.size() > 0) {
                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");

                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OutNum_");
                sum.run();

                StrongItem strong = new StrongItem(section2);
                strong.setName("数量汇总")
                        .setValue(sum.getDouble("OutNum_")).setId("totalOutNum");
            }

            // Only drafts can take new lines: through selectProduct, through the phone scan page,
            // or on PC through a hidden barcode control holding tbNo and a visible wpNo scan
            // input.
            if (status == 0) {
                footer.addButton("增加", "FrmTranRW.selectProduct?tbNo=" + tbNo);
                //手机端
                if (this.getClient().isPhone()) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranRW.scanWKNo");
                    url.putParam("tbNo", tbNo);
                    footer.addButton("扫一扫", url.getUrl());
                } else {
                    //生成扫描二维码控件
                    BarcodeScan bs2 = new BarcodeScan();
                    bs2.setOwner(footer);
                    bs2.setHidden(true);
                    bs2.setValue(tbNo);
                    bs2.setId("tbNo");

                    //生成扫描二维码控件
                    BarcodeScan bs3 = new BarcodeScan();
                    bs3.setOwner(footer);
                    bs3.setId("wpNo");
                    bs3.setPlaceholder("请扫描派工二维码");
                }
            }

            //只有生效的时候才可以点击此按钮
            if (status == 1) {
                // Creating a report document is offered only when the status is 1; the button runs
                // appendOP with this document number.
                footer.addButton("生成报工单", String.format("javascript:appendOP('%s')", tbNo));
            }

            // The print link passes the download service's id and export key with the document
            // number, status and export/print class names on to sendPrint.
            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("打印单据").setSite("FrmTranRW.sendPrint")
                    .putParam("service", svr.id())
                    .putParam("key", svr.getExportKey())
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
                    .putParam("class", "TExportTranRW")
                    .putParam("printClassName", "TRptTranRW");

            // 显示提示消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // Draft documents are recorded for the shopping cart under type RW with their line
            // count; for any other status the RW entry for this number is deleted.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.RW, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.RW, tbNo);
            }
        }

        return jspPage;
    }

    /**
     * Creates a report document from this rework document and the chosen process, both read from
     * request parameters, then goes back to modify with the same tbNo.
     */
    public IPage createOP() {
        String tbNo = this.getRequest().getParameter("tbNo");
        String procCode = this.getRequest().getParameter("procCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranRW.modify")) {
            ServiceSign svr = ManufactureServices.SvrTranRW.createOP.callLocal(this, DataRow.of(
                    "TBNo_", tbNo,
                    "ProcCode_", procCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // On success the message contains a link that opens the new OPNo_ in a new window;
                // either way the result reaches the user through the modify buffer.
                String opNo = svr.dataOut().head().getString("OPNo_");
                buff.setValue("msg",
                        String.format(
                                "生成报工单完成，单号：<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                                opNo, opNo));
            }
            return new RedirectPage(this, "FrmTranRW.modify").put("tbNo", tbNo);
        }
    }

    /**
     * 选择返工制程
     *
     * @return 页面
     */
    public IPage selectProcCode() {
        // Lists base process records with checkboxes; saving writes the checked codes to the
        // document as its rework process.
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranRW.modify", "修改返工单");
        header.setPageTitle("选择返工制程");

        //帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("制程基本资料选择");

        //按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("保存", "javascript:submitForm('form2','1')");

        // 创建搜索栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranRW.selectProcCode")) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmTranRW.modify")) {
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                // 初始查询值
                search.buffer(buff).dataRow(dataIn).strict(false);
                search.action("FrmTranRW.selectProcCode").templateId(this.getClass().getSimpleName() + "_selectProcCode_search");//查询条件模板标识

                jspPage.addScriptCode(html -> html.println("trCheck();"));

                // The document number comes from the modify buffer (buffM), not from the request,
                // so modify must have been opened first.
                String tbNo = buffM.getString("tbNo");
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage("单号为空，请重新打开此单据");
                    return jspPage;
                }

                //回写数据到返工单主表
                if (this.getRequest().getParameter("opera") != null) {
                    String[] items = this.getRequest().getParameterValues("checkBoxName");
                    if (items == null || items.length == 0) {
                        buff.setValue("msg", "请先勾选制程");
                        return new RedirectPage(this, "FrmTranRW.selectProcCode");
                    }
                    // Joining from an empty start adds a leading comma that substring(1) removes:
                    // checked A then B gives ",A", then ",A,B", then "A,B".
                    String procCode = "";
                    for (String proc : items) {
                        procCode = String.join(",", procCode, proc);
                    }
                    procCode = procCode.substring(1, procCode.length());

                    ServiceSign svr = ManufactureServices.SvrTranRW.updateProc.callLocal(this, DataRow.of(
                            "ProcCode_", procCode,
                            "TBNo_", tbNo));
                    // A failure stays on this page with the message in its own buffer; a success
                    // puts the message in the modify buffer and returns to modify.
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "FrmTranRW.selectProcCode");
                    }
                    buffM.setValue("msg", "修改成功！");
                    return new RedirectPage(this, "FrmTranRW.modify");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));

                // 配置查询条件
                search.loadConfig(this);
                // 读取上次的查询条件
                search.readAll(this.getRequest(), "submit");

                // Disable_ is set to false before the search values are copied in, so the search
                // row can still replace it if it carries that field.
                DataRow headIn = new DataRow();
                headIn.setValue("Disable_", false);
                headIn.copyValues(search.dataRow());

                // 显示制程信息
                ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 数据排序
                dataOut.setSort(new String[]{"Disable_", "It_"});

                // 创建一个表单
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setAction("FrmTranRW.selectProcCode");
                form1.setId("form2");
                // Phones get card blocks and PC gets a grid. Both name their checkbox
                // "checkBoxName" with the process Code_ as the value, which is what the save
                // branch reads; the footer's check-all targets the same name.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form1);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", "Code_"));
                    block1.slot1(chunkStyle.getRowString2("制程名称", "Name_"));

                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(chunkStyle.getRowNumber("加工单价", "ProcUP_"));
                    block11.slot1(chunkStyle.getRowNumber("制费单价", "MakeUP_"));

                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                } else {
                    // 显示制程信息
                    DataGrid grid = jspPage.createGrid(form1, dataOut);
                    StringField it = new StringField(grid, "序", "It_", 3);
                    it.setAlign("center");
                    StringField fdSelect = new StringField(grid, "选择", "checkbox", 2);
                    fdSelect.setShortName("").createText((DataRow record1, HtmlWriter html) -> {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                record1.getString("Code_"));
                    }).setAlign("center");

                    new StringField(grid, "制程名称", "Name_", 6);

                    new DoubleField(grid, "加工单价", "ProcUP_", 4);

                    new DoubleField(grid, "制费单价", "MakeUP_", 4);

                    new StringField(grid, "备注", "Remark_", 12);

                }

                // Shows and clears a failure message left by an earlier save attempt.
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

            return jspPage;
        }
    }

    /**
     * 编辑内容保存
     *
     * @return String
     */
    public String saveData() throws IOException {

        // Takes the edited document as JSON in the "data" parameter and prints a ResultMessage to
        // the response; the method itself always returns null.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRW.modify")) {
            // The number comes from the modify buffer; when it is empty, nothing is downloaded or
            // saved.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            //下载数据
            ServiceSign svr = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                rm.setMessage(svr.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // 保存返工单主档的数据
            dataOut.head().copyValues(dataSet.head());

            // 保存返工单明细数据
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Remark_")) {
                defs.add(code);
            }
            dataSet.first();
            // Every posted line must match a stored line by It_. The first one that does not match
            // stops the save with a message, and nothing is sent to the modify service.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                //返工数
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
            }

            //回写数据
            svr = ManufactureServices.SvrTranRW.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            this.getResponse().getWriter().print(rm);

            return null;
        }
    }

    /**
     * 删除返工单明细
     */
    public IPage deleteBody() throws IOException {
        // Deletes the lines whose It_ values arrive as "it" parameters, then writes the remaining
        // dataset back. The reply is a printed ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranRW.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            //下载数据
            ServiceSign svr = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                rm.setMessage(svr.dataOut().message());
                rm.setResult(true);
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsTF = svr.dataOut();
            // 遍历要删除的序号
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsTF.locate("It_", it)) {
                        dsTF.delete();
                    }
                }
            }

            //删除后回写数据
            svr = ManufactureServices.SvrTranRW.modify.callLocal(this, dsTF);
            if (!svr.isOk()) {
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
     * Lets the user search dispatch orders and check the ones whose products should be added to
     * the document through the shopping cart.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        // 添加菜单
        header.addLeftMenu("FrmTranRW.modify", "修改");
        header.setPageTitle("选择派工单号");
        //帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("根据派工单选择产品导入到返工单中");

        // 功能按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addShopping('RW')");

        // 创建搜索栏
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranRW.selectProduct")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Both date bounds default to today before the saved or posted search values are read.
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.action("FrmTranRW.selectProduct").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_search");

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString("订单单号", "OrdNo_"));
            search.addBlock(formStyle.getString("派工单号", "WPNo_"));
            search.addBlock(formStyle.getString("管理编号", "ManageNo_"));


            // 配置搜索条件
            search.loadConfig(this);
            // 读取上次的查询条件
            search.readAll(this.getRequest(), "submit");
            // 未提交查询且未翻页时不显示数据
            if (this.getRequest().getParameter("submit") == null
                    && this.getRequest().getParameter("pageno") == null) {
                return jspPage;
            }

            DataRow headIn = search.dataRow();
            // 根据条件获取派工单数据
            ServiceSign svr = ManufactureServices.SvrTranRW.searchWP.callLocal(this, headIn);
            if (svr.isOk()) {
                DataSet dataOut = svr.dataOut();
                // 显示派工单据
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Each checkbox is named chkPartCode and carries the dispatch number TBNo_, not a
                // part code; the footer's check-all and addShopping('RW') work on these boxes.
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((DataRow record, HtmlWriter html) -> {
                    String input = "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>";
                    html.print(input, record.getString("TBNo_"));
                });

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "派工单号", "TBNo_", 5);
                DateField col2 = new DateField(grid, "派工日期", "TBDate_");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                TBLinkField col4 = new TBLinkField(grid, "订单号", "OrdNo_", "OrdIt_");
                DoubleField col5 = new DoubleField(grid, "派工数量", "Num_");
                DoubleField col6 = new DoubleField(grid, "生产数量", "MakeNum_");

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                return jspPage;
            } else {
                jspPage.setMessage(svr.dataOut().message());
            }
            return jspPage;
        }
    }

    /**
     * Shopping callback that turns the dispatch numbers in the "products" request attribute into
     * new lines of the document held in the modify buffer, then saves them and reports through sh.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // 点击确认时提交数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranRW.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            StringBuilder msg = new StringBuilder();

            //下载数据
            ServiceSign svr = ManufactureServices.SvrTranRW.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            DataSet dsRW = svr.dataOut();

            // 遍历加入的派工单
            String[] products = (String[]) getRequest().getAttribute("products");
            for (String item : products) {
                String wpNo = item;
                // A dispatch number already present on a line is skipped, and a note is added to
                // msg, so the same order is not added twice.
                if (dsRW.locate("WPNo_", wpNo)) {
                    msg.append(String.format("派工单 %s 已经存在，不允许添加！<br/>", wpNo));
                    continue;
                }

                //获取最新派工信息
                svr = ManufactureServices.SvrTranRW.searchWP.callLocal(this, DataRow.of("TBNo_", wpNo));
                if (!svr.isOk()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();
                // A new line's It_ is its record number after append: with 3 existing lines it
                // gets 4. Product fields come from the looked-up dispatch record, and the quantity
                // starts at 0.
                dsRW.append();
                dsRW.setValue("TBNo_", tbNo);
                dsRW.setValue("It_", dsRW.recNo());
                dsRW.setValue("Final_", false);
                dsRW.copyRecord(data.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_"});
                dsRW.setValue("WPNo_", wpNo);
                dsRW.setValue("OutNum_", 0);
            }

            //回写数据
            svr = ManufactureServices.SvrTranRW.modify.callLocal(this, dsRW);
            if (!svr.isOk()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }

            // When some numbers were skipped, their notes are reported followed by a success
            // phrase; otherwise a plain success message names the document.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg + "添加成功!");
            } else {
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            }
            sh.setResult(true);
            // The cart count and the RW shopping entry both use the new line count.
            sh.setNum(dsRW.size());

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.RW, tbNo, dsRW.size());
        }
    }

    /**
     * Phone scan page: a form posts a scanned dispatch code back to this same method, which adds
     * that dispatch order to document tbNo through the scanQrcode service.
     */
    public IPage scanWKNo() {
        UICustomPage jspPage = new UICustomPage(this);
        // 类样式赋值
        jspPage.addCssFile("css/TWebScanBarcode.css");

        // The page script is pointed at the form inside the content area.
        jspPage.addScriptCode(html -> html.println("asyncSacn('content #form1');"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("扫描派工二维码添加产品");

        // 获取请求参数内容：单号，这里存在二维码扫描回传
        String tbNo = getRequest().getParameter("tbNo");
        // 页面容器
        UIDiv div = new UIDiv(jspPage.getContent());
        div.setCssClass("scanBox");
        // 表单
        UIForm form = new UIForm(div);
        form.setId("form1");
        form.setAction("FrmTranRW.scanWKNo");
        // tbNo comes from the request and is posted again as a hidden field, so each scan
        // submission still knows the document.
        form.addHidden("tbNo", tbNo);

        // form--扫一扫标签
        UIDiv barcodeDiv = new UIDiv(form);
        UILabel label = new UILabel(barcodeDiv);
        label.setFor("wpNo");
        label.setText("派工单：");

        // form--派工单搜索框
        UIInput barcodeInput = new UIInput(barcodeDiv);
        barcodeInput.setInputType("search");
        barcodeInput.setName("barcode");
        barcodeInput.setCssClass("barcode").setId("wpNo").setCssProperty("autocomplete", "off")
                .setCssProperty("onclick", "select()").setCssProperty("autofocus", "autofoucus");
        // form--留存div
        UIDiv free = new UIDiv(form);
        free.setCssClass("free");

        // form--提交按钮
        UIButton button = new UIButton(form);
        button.setName("submit").setText("确定").setValue("submit").setCssClass("submit");

        // 手机扫描点击提交时的代码
        if (getRequest().getParameter("submit") != null) {
            // 1、获取派工单号,判断是否是二维码、是否进行截取
            String wpNo = getRequest().getParameter("barcode");
            // A scanned value containing "http" must also contain "wpInfo" and is cut to the text
            // after its first '='. A value whose first '=' is followed by ABC123 becomes ABC123.
            // Plain codes are used as typed.
            if (wpNo.contains("http")) {
                if (wpNo.indexOf("wpInfo") == -1) {
                    jspPage.setMessage("您扫描的二维码不是派工单二维码，请重新扫描");
                    jspPage.addScriptCode(html -> html.println("playWarnVoice();"));
                    return jspPage;
                }
                wpNo = wpNo.substring(wpNo.indexOf('=') + 1, wpNo.length());
            }
            // An empty code, possible after the cut, is rejected with the warning sound.
            if (Utils.isEmpty(wpNo)) {
                jspPage.setMessage("派工单号为空，请检查二维码是否正确，或重新扫描");
                jspPage.addScriptCode(html -> html.println("playWarnVoice();"));
                return jspPage;
            }

            // The scanQrcode service receives the dispatch number and the document number; on
            // failure the warning sound plays.
            ServiceSign svr = ManufactureServices.SvrTranRW.scanQrcode.callLocal(this, DataRow.of(
                    "WPNo_", wpNo,
                    "TBNo_", tbNo));
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                jspPage.addScriptCode(html -> html.println("playWarnVoice();"));
            } else {
                jspPage.setMessage("扫描添加完成！");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The RW cart count comes from Size_ in the head row of the service result.
            shop.write(TBType.RW, tbNo, svr.dataOut().head().getInt("Size_"));
            return jspPage;
        }

        return jspPage;
    }

    /**
     * 扫码添加派工单，完成后跳转回修改页面
     *
     * @return IPage
     */
    public IPage scanQrcode() {
        // Same service call as the scan page, but the parameters come straight from the request
        // and the result is carried to modify as a buffered message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranRW.modify")) {
            String wpNo = this.getRequest().getParameter("wpNo");
            String tbNo = this.getRequest().getParameter("tbNo");

            ServiceSign svr = ManufactureServices.SvrTranRW.scanQrcode.callLocal(this, DataRow.of(
                    "WPNo_", wpNo,
                    "TBNo_", tbNo));
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "扫描完成！");
            }
            return new RedirectPage(this, "FrmTranRW.modify").put("tbNo", tbNo);
        }
    }

    public IPage sendPrint() {
        // Loads the FrmSendPrint buffer with the print request and redirects there, with lastUrl
        // pointing back to this document's modify page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmTranRW.modify")) {
                String status = this.getRequest().getParameter("status");
                String tbNo = this.getRequest().getParameter("tbNo");
                String url = String.format("FrmTranRW.modify?tbNo=%s", tbNo);

                String printClassName = this.getRequest().getParameter("printClassName");
                // Without a print class name nothing is stored for printing; the user returns to
                // modify with a message.
                if (Utils.isEmpty(printClassName)) {
                    buff1.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                    return new RedirectPage(this, url);
                }

                buff.setValue("command", "printFile");
                buff.setValue("tbNo", tbNo);
                buff.setValue("printClassName", printClassName);
                buff.setValue("tb", TBType.RW.name());
                //主档表
                buff.setValue("tableName", "transferh");
                buff.setValue("lastUrl", url);
                // The params JSON holds service, exportKey, tbNo, status and className, plus a key
                // named by the print class name with an empty value.
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode params = mapper.createObjectNode();
                params.put("service", this.getRequest().getParameter("service"));
                params.put("exportKey", this.getRequest().getParameter("key"));
                params.put(this.getRequest().getParameter("printClassName"), "");
                params.put("tbNo", tbNo);
                params.put("status", status);
                params.put("className", this.getRequest().getParameter("class"));

                buff.setValue("params", params.toString());
            }
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Dispatches function ids to the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
