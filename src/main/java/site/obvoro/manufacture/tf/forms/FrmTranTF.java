/*
 * Runs the production handover document screens: a searchable list, a creation wizard, an edit
 * page, save and delete handlers, product selection, and QR-scan creation, all backed by the
 * SvrTranTF services. Creation passes through generic pages. appendStep1 configures the department
 * picker, appendStep2 stores the chosen department and configures the process picker, and
 * appendHead calls the append service and redirects to modify. The methods share per-user
 * MemoryBuffer entries. "FrmTranTF" carries one-shot messages back to the list. "FrmTranTF.modify"
 * holds the tbNo and deptCode that saveData, deleteBody and appendBody read, so modify must be
 * opened for a document before those handlers can act on it.
 */
package site.obvoro.manufacture.tf.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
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
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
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
import site.obvoro.common.ui.parts.UIToolbar;

//生产交接单
@Webform(module = "TMake", name = "生产交接单", group = MenuGroupEnum.选购菜单)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmTranTF extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page in this order: footer actions based on permission and device, a search
     * form with defaults, the search service call, the result grid, and any pending message left
     * in the buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 构建页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("交接单");
        // 构建工具条区域
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 构建表头描述区域
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("生产交接单，用于接收上部门制程报工数据");

        UIFooter footer = jspPage.getFooter();
        // Add and, on phones, Receive are offered only when the passport for make.process.record
        // allows appending; otherwise the footer stays empty.
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        if (ps.isAppend()) {
            footer.addButton("增加", String.format("FrmTranTF.appendStep1"));
            if (getClient().isPhone()) {
                jspPage.addScriptFile("js/make/tf/FrmTranTF_modify.js");
                // Receive is pre-filled with the user's default line department and default BAOP
                // process code; the batch caches turn each code into its display name.
                BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                String deptCode = LineDepartment.value(this);
                String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);

                BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                String procCode = BAOPDefaultProcCode.value(this);
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                // The four values become quoted string arguments to the client-side scanQrcode
                // function in FrmTranTF_modify.js, which is loaded just above.
                footer.addButton("接收", String.format("javascript:scanQrcode('%s','%s','%s','%s');", deptCode, deptName, procCode, procName));
            }
        }
        //  定义数据缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF")) {
            // 定义查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // These defaults apply when nothing is submitted: the date range is today to today, at
            // most 500 records, and a status filter preset to "-2".
            dataIn.setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate()).setValue("MaxRecord_", 500).setValue("Status_", "-2");

            search.action("FrmTranTF").buffer(buff).dataRow(dataIn).strict(false);
            // 将部门与制程默认为不显示,手机端去除,电脑端默认显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // 设置查询表单的唯一标识
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The free-text search box gets focus and is bound to MaxRecord_, so the record limit
            // travels with the search text.
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));

            search.addBlock(formStyle.getString("交接单号", "TBNo_"));
            // Both dates are required and must match yyyy-MM-dd before the form submits.
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .placeholder("yyyy-MM-dd").required(true));

            // Both department blocks open the same department dialog and take the display level
            // chosen above.
            search.addBlock(formStyle.getCodeName("接收部门", "DeptCode_", new String[]{"showDepartmentDialog"})
                    .placeholder("请点击获取报工单位")).display(display);
            search.addBlock(formStyle.getCodeName("转入部门", "TransferDept_", new String[]{"showDepartmentDialog"})).display(display);

            search.addBlock(StatusField.get("Status_"));

            // 读取系统配置
            search.loadConfig(this);
            // 将FORM表单 读取DataRow
            search.readAll(getRequest(), "submit");
            // 服务调用
            ServiceSign svr = ManufactureServices.SvrTranTF.search.callLocal(this, search.dataRow());
            // On failure only the service message is shown; no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // 数据展示
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "交接单号", "TBNo_", "Status_");
            col1.setShortName("");
            // Each document number links to FrmTranTF.modify with tbNo as a URL parameter. That is
            // how modify receives the document to open.
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranTF.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col3 = new StringField(grid, "接收部门", "DeptName", 6);

            StringField col6 = new StringField(grid, "接收制程", "ProcName", 6);
            StringField col4 = new StringField(grid, "转入部门", "TransferDeptName", 6);
            StringField col7 = new StringField(grid, "转入制程", "TransferProcName", 6);
            StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            // The second grid line holds the remark. Its second cell spans every master column but
            // one. With the eight columns created above, the span is 8 - 1 = 7, filling the row
            // next to the blank first cell.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones stack the columns into compact lines. On PC, a record's remark line is hidden
            // when its Remark_ is empty.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // appendHead and scanQrcode leave failure messages under "msg" in this buffer. The
            // message is shown once, then blanked so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //接收生产交接单选择部门
    public IPage appendStep1() {
        // Configures the generic SelectDeptInfo page through its buffer: the title, the page to go
        // back to, and appendStep2 as the target that receives the chosen deptCode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "选择接收部门");
            buff.setValue("proirPage", "FrmTranTF");
            buff.setValue("selectTarget", "FrmTranTF.appendStep2");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    //接收生产交接单选择部门制程
    public IPage appendStep2() {
        // The department is parked in the appendHead buffer because the process picker calls
        // appendHead with only procCode in the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.appendHead")) {
            buff.setValue("deptCode", getRequest().getParameter("deptCode"));
        }
        // Configures the SelectProcess page to return to appendHead, with appendStep1 as its back
        // page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProcess")) {
            buff.setValue("selectTarget", "FrmTranTF.appendHead");
            buff.setValue("proirPage", "FrmTranTF.appendStep1");
            buff.setValue("selectTitle", "选择接收制程");
        }
        return new RedirectPage(this, "SelectProcess");
    }

    /**
     * Last step of the wizard. It joins the department stored by appendStep2 with the procCode
     * from the process picker and asks the append service for a new document.
     */
    public IPage appendHead() {
        try (MemoryBuffer buffH = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.appendHead");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF")) {

            String deptCode = buffH.getString("deptCode");
            String procCode = getRequest().getParameter("procCode");


            ServiceSign svr = ManufactureServices.SvrTranTF.append.callLocal(this, DataRow.of("DeptCode_", deptCode, "ProcCode_", procCode));
            if (svr.isFail()) {
                // Failure goes back to the list with the reason stored in the list buffer, where
                // execute shows it once.
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranTF");
            }
            // The service returns the new document number in its head. The user lands straight on
            // that document's edit page.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranTF.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit page for one document. It loads the document, applies any submitted status change, then
     * downloads the document again. Only after that does it build the header form, line grid,
     * totals and footer according to the resulting status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranTF", "交接单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.modify")) {
            // tbNo is looked up through the page with the modify buffer. saveData, deleteBody and
            // appendBody later read it from the same buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            StringField fdTBNo = new StringField(search, "交接单号", "TBNo_");
            fdTBNo.setReadonly(true);
            DateField fdTBDate = new DateField(search, "单据日期", "TBDate_");
            // The date field uses the shared date dialog, and input must match yyyy-MM-dd.
            fdTBDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            CodeNameField fdDeptCode = new CodeNameField(search, "接收部门", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取接收部门");
            fdDeptCode.setDialog("showDepartmentDialog");

            CodeNameField fdProcCode = new CodeNameField(search, "接收制程", "ProcCode_");
            fdProcCode.setNameField("ProcName_");
            fdProcCode.setPlaceholder("请点击获取接收制程");
            fdProcCode.setDialog("showBOMProcessDialogDialog");

            CodeNameField fdTakeDept = new CodeNameField(search, "转入部门", "TransferDept_");
            fdTakeDept.setNameField("TransferDeptName_");
            fdTakeDept.setPlaceholder("请点击获取转入部门");
            fdTakeDept.setDialog("showDepartmentDialog");

            CodeNameField fdTakeProc = new CodeNameField(search, "转入制程", "TransferProc_");
            fdTakeProc.setNameField("TransferProcName_");
            fdTakeProc.setPlaceholder("请点击获取转入制程");
            fdTakeProc.setDialog("showBOMProcessDialogDialog");

            StringField fdManageNo = new StringField(search, "管理编号", "ManageNo_");
            StringField fdRemark = new StringField(search, "备注", "Remark_");
            UserField fdUpdateUser = new UserField(search, "更新人员", "UpdateUser_", "UpdateName_");
            fdUpdateUser.setReadonly(true);
            UserField fdAppUser = new UserField(search, "建档人员", "AppUser_", "AppName_");
            fdAppUser.setReadonly(true);

            // Each button carries a status value: "save", "1", "0" or "-1". Save and Void are
            // plain buttons, so clicking them runs script (saveTran posts to saveData; cancelAlter
            // handles void) instead of submitting the form. Effective and Revoke call
            // updateStatus().
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranTF.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            DataSet dataOut;
            // This first download checks that the document exists before any status change is
            // attempted. A failure stops the page with the service message.
            ServiceSign svr = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            dataOut = svr.dataOut();

            // readAll returns the pressed submit button, or null on a plain visit. The button's
            // data is parsed as the target status; for example, "1" from Effective sends Status_ 1
            // to update_status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                ServiceSign svr2 = ManufactureServices.SvrTranTF.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", updateStatus));
                if (!svr2.isOk()) {
                    // The button name fills the message, so pressing Effective yields either
                    // "单据生效成功！" or the failure text with the service's reason.
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }

            }

            // The document is downloaded again so the form, grid and buttons reflect the state
            // stored after any status update.
            ServiceSign svr3 = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (!svr3.isOk()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());

            // Status picks the mode. 0 is editable, with Save, Effective and Void. Any other value
            // is view-only with Revoke only. -1 removes Revoke as well, so status 1 shows one
            // button and status -1 shows none.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/tf/FrmTranTF_modify.js");
            // The client scripts receive the status, the row positioning call, and the auto-save
            // interval in seconds from the TranAutoSave option.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            if (status == 0) {
                header.setPageTitle("修改交接单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看交接单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            //单身
            UIForm acForm = new UIForm(jspPage.getContent());
            // The lines live inside a form whose action is deleteBody, which is where the
            // client-side delete requests go.
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranTF.deleteBody");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");

            // A page size of 10000 puts every line on one page, so totals and client-side editing
            // see all rows together.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");
            AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("").setReadonly(true);
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            col2.setReadonly(true);
            StringField col3 = new StringField(grid, "派工单号", "WPNo_", 4);
            // Transferred quantity is editable only at status 0. Edits call onGridEdit() on the
            // client.
            DoubleField col5 = new DoubleField(grid, "移转数量", "OutNum_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);

            OperaField fdDelete = null;
            // Delete links exist only for editable documents. Each passes its line number It_ to
            // deleteAlter together with the deleteBody action.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranTF.deleteBody',%s)", record.getInt("It_")));
                });
            }

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The remark toggle targets the element id tr{recNo}_1, meaning the second line of the
            // record being rendered. For example, record 3 toggles tr3_1.
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            // The remark is editable only at status 0. The master line has seven columns when
            // editable (with the delete column) and six otherwise, so the remark cell spans 6 or
            // 5.
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                // On phones the quantity is a raw input. Its data attribute carries JSON such as
                // {"It_":"3","Remark_":""}, so the phone script can tell which line and remark
                // belong to the value typed.
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='OutNum_' value='%s' data-out_num_='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("It_"));
                    map.put("Remark_", record.getString("Remark_"));
                    html.println(input, record.getString(col5.getField()), new Gson().toJson(map));
                });
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col5).setTable(true);

            } else {
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIFooter footer = jspPage.getFooter();
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("维护交接单的内容");

            // The total is shown only when there are lines. SumRecord adds up OutNum_ over all
            // rows, for example 5 + 2.5 = 7.5, and the result gets the element id totalOutNum.
            if (dataOut.size() > 0) {
                UISheetLine section1 = new UISheetLine(toolbar);
                section1.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("OutNum_");
                sum.run();

                new StrongItem(section1).setName("数量汇总").setValue(sum.getDouble("OutNum_")).setId("totalOutNum");
            }


            if (status == 0) {
                // Add opens product selection with the header's receiving department and this
                // document number as URL parameters.
                footer.addButton("增加", String.format("FrmTranTF.selectProduct?deptCode=%s&tbNo=%s", dataOut.head().getString("DeptCode_"), tbNo));
                if (getClient().isPhone()) {
                    BatchCache<DeptEntity> dl = EntityQuery.findBatch(this, DeptEntity.class);
                    String deptCode = LineDepartment.value(this);
                    String deptName = dl.getOrDefault(DeptEntity::getName_, deptCode);

                    BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
                    String procCode = BAOPDefaultProcCode.value(this);
                    String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                    footer.addButton("接收", String.format("javascript:scanQrcode('%s','%s','%s','%s');", deptCode, deptName, procCode, procName));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // The shopping cart tracks only editable documents. At status 0 it records this
            // document with its line count; any other status removes the document from the cart.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);

            if (status == 0) {
                shop.write(TBType.TF, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.TF, tbNo);
            }
            // deptCode is stored for appendBody, which reads it from this buffer when selected
            // products are added.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
        }
        return jspPage;
    }

    //保存表头与单身
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.modify")) {
            // tbNo comes from the modify buffer rather than the request, so saving only works
            // after modify has opened the document.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            ServiceSign svr1 = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr1.isOk()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // The stored document is the base. Posted header values are copied over it, so header
            // fields that were not posted keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // Only It_ and Remark_ are copied from each posted line. OutNum_ is set on its own as
            // a double, and the other line columns stay as downloaded.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Remark_")) {
                defs.add(code);
            }
            // Rewinds the posted set so the fetch loop visits every posted line from the start.
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by It_. One unknown line number aborts the whole save before
                // the modify service is called, so a partial update is never sent.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
            }
            ServiceSign svr = ManufactureServices.SvrTranTF.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            getResponse().getWriter().print(rm);
            // deptCode is refreshed from the saved head, in case the receiving department was
            // changed in this save.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
            return null;
        }
    }

    // 删除单据内容
    public IPage deleteBody() throws IOException {

        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            ServiceSign svr1 = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (!svr1.isOk()) {
                rm.setMessage(svr1.dataOut().message());
                // If the download fails, the result is still true, as it is on the other paths.
                // The message text is what tells the outcome apart.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dsTF = svr1.dataOut();

            // getParameterValues returns null when no "it" parameter was posted, which is why the
            // loop is guarded.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsTF.locate("It_", it)) {
                        dsTF.delete();
                    }
                }
            }

            ServiceSign svr2 = ManufactureServices.SvrTranTF.modify.callLocal(this, dsTF);

            if (!svr2.isOk()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Lists the reported-work lines waiting to be transferred into the receiving department, so
     * they can be checked and added to the document through the shopping flow.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranTF", "交接单");
        header.addLeftMenu("FrmTranTF.modify", "修改");
        header.setPageTitle("选择移转商品");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询上部门报工待转入的产品");

        UIFooter footer = jspPage.getFooter();
        // Check-all targets the chkPartCode boxes, and the Add button passes the selection to the
        // shopping flow with type TF.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入", "javascript:addShopping('TF')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.selectProduct")) {
            // The receiving department arrives as the deptCode URL parameter from modify's Add
            // link and is looked up through the selectProduct buffer.
            String deptCode = jspPage.getValue(buff, "deptCode");

            jspPage.addScriptCode(html -> html.print("trCheck();"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranTF.selectProduct");

            DateField fdDateFrom = new DateField(search, "报工起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The defaults run from the first day of the current month to today. They are set
            // before readAll, so submitted dates take their place.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            DateField fdDateTo = new DateField(search, "报工截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdProcCode = new CodeNameField(search, "制程名称", "ProcCode_");
            fdProcCode.setNameField("ProcName_").setReadonly(true);
            fdProcCode.setDialog("showBOMProcessDialogDialog");

            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdWPNo = new StringField(search, "派工单号", "WPNo_");

            ButtonField fdSubmit = new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // On a first visit, with neither a submit nor a page number in the request, only the
            // form is shown and no service call is made. Keeping pageno in the check lets paging
            // reach the search.
            if (getRequest().getParameter("submit") == null && getRequest().getParameter("pageno") == null) {
                return jspPage;
            }
            DataRow headIn = search.current();
            // TakeDept_ is the receiving department, so the search looks at transfers into this
            // document's department.
            headIn.setValue("TakeDept_", deptCode);

            ServiceSign svr = ManufactureServices.SvrTranTF.searchOPDetail.callLocal(this, headIn);
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            // Each checkbox value joins the dispatch number and process code with a backtick, for
            // example WP001`P01. appendBody splits on that backtick.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>", record.getString("WPNo_"), record.getString("ProcCode_")));
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "报工单号", "TBNo_");
            var col2 = new DateField(grid, "报工日期", "TBDate_");


            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            var col4 = new StringField(grid, "制程", "ProcName_", 4);
            var col5 = new DoubleField(grid, "转出数量", "OutNum_");

            var col6 = new StringField(grid, "派工单号", "WPNo_", 5);

            // Phones stack the columns; on PC the grid keeps its default single-line layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            return jspPage;
        }
    }

    //交接单选货加入单身
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // Adds the checked products to the document held in the modify buffer. Each
        // "wpNo`procCode" entry from the request's products attribute is looked up again with
        // searchOPDetail for the receiving department. Its quantity is merged into the lines, and
        // the whole set is saved once through the modify service.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String deptCode = jspPage.getValue(buff, "deptCode");
            String[] products = (String[]) getRequest().getAttribute("products");
            StringBuilder msg = new StringBuilder();
            DataSet dsTF = ManufactureServices.SvrTranTF.download.callLocal(this, DataRow.of("TBNo_", tbNo)).dataOut();
            for (String item : products) {
                String[] items2 = item.split("`");
                String wpNo = items2[0];
                String procCode = items2[1];
                ServiceSign svr = ManufactureServices.SvrTranTF.searchOPDetail.callLocal(this, DataRow.of("WPNo_", wpNo, "ProcCode_", procCode, "TakeDept_", deptCode));
                // A failed lookup stops the batch before the modify call, so none of the selected
                // products are saved.
                if (!svr.isOk()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();

                // Lines are matched by dispatch number alone. A match adds the quantities: an
                // existing line with 5 plus a lookup returning 3 becomes 8.
                if (dsTF.locate("WPNo_", wpNo)) {
                    dsTF.edit();
                    dsTF.setValue("OutNum_", dsTF.getDouble("OutNum_") + data.getDouble("OutNum_"));
                } else {
                    // A new line takes its It_ from its record position after append. A document
                    // with 4 lines gets It_ 5 for the new one.
                    dsTF.append();
                    dsTF.setValue("TBNo_", tbNo);
                    dsTF.setValue("It_", dsTF.recNo());
                    dsTF.setValue("Final_", false);

                    // Only the part code, description, spec and unit come from the current lookup
                    // record. The dispatch number and quantity are set explicitly.
                    dsTF.copyRecord(data.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_"});
                    dsTF.setValue("WPNo_", wpNo);
                    dsTF.setValue("OutNum_", data.getDouble("OutNum_"));
                }
            }
            ServiceSign svr = ManufactureServices.SvrTranTF.modify.callLocal(this, dsTF);
            if (!svr.isOk()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }

            if (!"".equals(msg.toString())) {
                sh.addMessage(msg + "添加成功!");
            } else {
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            }

            // The handler reports success along with the new line count, and the cart entry for
            // this document is updated to that count.
            sh.setResult(true);
            sh.setNum(dsTF.size());
            Application.getBean(this, ShoppingImpl.class).write(TBType.TF, tbNo, dsTF.size());
        }
    }

    //扫码处理商品
    public IPage scanQrcode() {
        // Creates or opens a document from a scanned dispatch number. Validation and service
        // failures go back to the list through the list buffer; success goes to the edit page
        // through the modify buffer.
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranTF")) {
            String deptCode = getRequest().getParameter("deptCode");
            // Both the receiving department and the process are required before the scan service
            // is called. These are the defaults the Receive button passes in.
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", "接收部门不允许为空");
                return new RedirectPage(this, "FrmTranTF");
            }
            String procCode = getRequest().getParameter("procCode");
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", "接收制程不允许为空");
                return new RedirectPage(this, "FrmTranTF");
            }
            String wpNo = getRequest().getParameter("wpNo");
            ServiceSign svr = ManufactureServices.SvrTranTF.scanQrcode.callLocal(this, DataRow.of("WPNo_", wpNo, "DeptCode_", deptCode, "ProcCode_", procCode));
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranTF");
            }
            // The success message is written to the modify buffer, which is where modify reads and
            // then clears "msg".
            buffM.setValue("msg", "扫描完成！");
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranTF.modify").put("tbNo", tbNo);
        }
    }


    /**
     * The requested function code goes through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
