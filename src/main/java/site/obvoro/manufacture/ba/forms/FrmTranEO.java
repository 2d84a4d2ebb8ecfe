/*
 * Serves every page and endpoint for the over-issue request document, whose type is TBType.EO: a
 * search list, creation through a department picker, an edit/view page with status changes and
 * workflow sign-off, two pages that import lines from dispatch orders or from picking lines, a
 * quantity adjustment page, and JSON endpoints that save or delete lines. The methods share state
 * through per-user MemoryBuffer entries keyed by a page name. modify writes deptCode, deptName,
 * status and cwCode into the "FrmTranEO.modify" buffer and reads tbNo from it. The import, save,
 * delete and adjust actions then read that same buffer, so modify has to have run for a document
 * first. All reads and writes go through ManufactureServices.SvrTranEO, with sign-off through
 * TradeServices.SvrMyWorkFlow. A failure either becomes a page message or is stored as "msg" in a
 * buffer, which the page reached after the redirect shows once and then clears.
 */
package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * The form is registered under the "stock.tran.ba" permission. Prototype scope makes each bean
 * lookup create a new instance, so the per-request state these methods build is not shared.
 */
@LastModified(name = "王明", date = "2024-01-23")
@Webform(module = "TMake", name = "超领申请单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
public class FrmTranEO extends CustomForm {

    /**
     * Builds the list page. It fills a default filter row, lets the request and the buffer
     * override it, runs SvrTranEO.search with that row, and then renders the result either as
     * phone cards or as a desktop grid.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("超领申请单");

        var footer = jspPage.getFooter();

        // The append check uses the same permission code as the class annotation. The "add
        // document" button, which starts appendStep1, appears only for users holding append
        // rights.
        var ps = new PassportRecord(this, "stock.tran.ba");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "FrmTranEO.appendStep1");
        }

        // The buffer is keyed "FrmTranAZ" and not by this class name. Both the remembered search
        // inputs and the "msg" entry read at the end of this method live under that key.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranAZ")) {
            // JS - 脚本，包含查询、增加、修改、扫码
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");

            // css，流程样式
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // 默认查询条件
            var current = new DataRow();
            // These defaults apply only when neither the request nor the buffer supplies a value.
            // They are a document-number pattern "EO*", a date range of today to today, status
            // "-2", a cap of 500 rows and the document type EO.
            current.setValue("TBNo_", "EO*");
            current.setValue("TBDate_From", new FastDate());
            current.setValue("Status_", "-2");
            current.setValue("TBDate_To", new FastDate());
            current.setValue("MaxRecord_", 500);
            current.setValue("TB_", TBType.EO.name());

            // 查询条件
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            // Non-strict mode is set here; the same setting appears on every search form and
            // result block in this class.
            search.strict(false);

            // 动态显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 查询条件 风格
            var style = search.defaultStyle();

            // 按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("超领单号", "TBNo_"), "MaxRecord_"));

            // 日期时间
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To")) //
                    .fixed(search) //
                    .option("pattern", "\\d{4}-\\d{2}-\\d{2}") //
                    .option("required", "true");

            // 部门名称
            search.addBlock(style.getCodeName("生产部门", "DeptCode_", "showDepartmentDialog")) //
                    .display(display);

            // 制单 更新人员
            boolean showAllCus = ShowAllCus.isOn(this);
            // The creator and updater filters are added only when the ShowAllCus user option is
            // on. Otherwise those fields are absent from the filter row.
            if (showAllCus) {
                // 制单人员
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())) //
                        .display(display);

                // 更新人员
                search.addBlock(style.getCodeName("更新人员", "UpdateUser_", DialogConfig.showUserDialog())) //
                        .display(display);
            }

            // 管理编号
            search.addBlock(style.getString("管理编号", "ManageNo_"));

            // 派工单号
            search.addBlock(style.getString("派工单号", "WKNo_")) //
                    .display(display);

            // 仓别查询
            search.addBlock(style.getString("仓别查询", "WHCode_") //
                            .dialog(DialogConfig.showPartStockDialog())) //
                    .display(display);

            // 状态
            var statusMap = search.addBlock(StatusField.get("Status_"));
            // The service reports whether workflow is enabled for EO documents. Only when it is
            // does the status selector gain the option "2", the status that modify treats as under
            // sign-off. getHeadOutElseThrow makes a failed call throw rather than hide the option
            // silently.
            if (AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.EO.name())) //
                    .getHeadOutElseThrow() //
                    .getBoolean("WorkFlowEnabled_")) {
                statusMap.toMap("2", "签核状态");
            }

            // 是否启用加载配以及相关参数配置
            search.loadConfig(this);

            // 读取输入
            search.readAll(this.getRequest(), "submit", "search");

            // 执行查询
            var svr = ManufactureServices.SvrTranEO.search.callLocal(this, current);
            // A failed search returns the page with only the filters and the error message, and
            // skips the result rendering and the buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // Phones get card-style chunks built from block layouts; other clients get the
            // scrolling grid in the else branch. Both bind the same dataOut.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();

                var block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                // The link supplier takes no record argument and reads dataOut's current row. The
                // tbNo it puts into the "FrmTranEO.modify" URL is whatever row the chunk has
                // positioned the dataset on when it calls the supplier.
                block3.slot1(chunkStyle.getTBNo(dataOut, "超领单号：", "tb_no_", "status_", () -> {
                    // 调用修改方法
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranEO.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                var block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("超领日期", "tb_date_"));
                block11.slot1(blockStyle.getRowString2("管理编号", "manage_no_"));

                var block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowString2("部门", "DeptName"));
                block21.slot1(blockStyle.getRowString2("仓别", "wh_code_"));

                // 建档人员 更新人员
                var block31 = new VuiBlock2101(chunk);
                // Each user field pairs a user-code column with a name column returned by the
                // search, for example create_user_ with AppName, and row() lays it out as a single
                // row cell.
                block31.slot0(chunkStyle.getUserField("建档人员", "create_user_", "AppName").row());
                block31.slot1(chunkStyle.getUserField("更新人员", "update_user_", "UpdateName").row());

                // 更新时间
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("更新时间", "update_time_"));

                // 备注
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString2("备注", "remark_"));

                // 签核进度
                var block6 = new VuiBlock1101(chunk);
                // The sign-off progress row uses a visible-string cell, fed from the CheckRecord
                // column returned by the search.
                block6.slot0(chunkStyle.getVisibleString("签核进度", "CheckRecord"));
            } else {
                // 数据表格（滚动表格）
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // ItField adds the running row-number column in front of the data columns.
                var itField = new ItField(grid);

                // 超领单号
                var col1 = new TBNoField(grid, "超领单号", "tb_no_", "status_");
                col1.setShortName("");
                // Each document number in the grid links to modify with its own tb_no_, reading it
                // from the record passed in rather than from the dataset cursor.
                col1.createUrl((record, url) -> {
                    // 调用修改方法
                    url.setSite("FrmTranEO.modify");
                    url.putParam("tbNo", record.getString("tb_no_"));
                });

                // 单据日期
                new DateField(grid, "超领日期", "tb_date_");

                // 部门
                var col3 = new StringField(grid, "部门名称", "DeptName", 6);
                col3.setShortName("部门");
                col3.setAlign("center");

                // 管理编号
                new StringField(grid, "管理编号", "manage_no_", 6);

                // 备注
                new StringField(grid, "备注", "remark_", 12);

                // 更新时间
                new DateTimeField(grid, "更新时间", "update_time_", 7);

                // 仓别
                new StringField(grid, "仓别", "wh_code_", 4);

                // 建档人员
                var col2 = new UserField(grid, "建档人员", "create_user_", "AppName");

                // 更新人员
                var col4 = new UserField(grid, "更新人员", "update_user_", "UpdateName");

                var masterLine = grid.getLine(1);
                new StringField(masterLine, "", "blank");
                // 签核进度
                var col5 = new StringField(masterLine, "签核进度", "CheckRecord", 2);
                col5.setReadonly(true);
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });

                // The progress cell spans as many columns as the master line has fields, so the
                // text runs the full width of the grid under the record.
                masterLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // A message left in the buffer, for example by another page before a redirect, is
            // shown once. It is then cleared so it does not reappear on refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 增加单据第一步 选择部门后确定仓别
    public IPage appendStep1() {
        // 记录本地默认出货仓别
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.appendHead")) {
            // The user's local default outbound warehouse is stored in the appendHead buffer,
            // because appendHead runs in a later request and can only read it back from there.
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }

        // 该页面选好部门后会跳转回到 FrmTranEO.appendHead
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            // selectTarget tells SelectDeptInfo where to continue once a department is chosen, and
            // proirPage names the page to go back to. Both are written before the redirect,
            // because the redirect ends this request.
            buff.setValue("selectTitle", "登记超领");
            buff.setValue("proirPage", "FrmTranEO");
            buff.setValue("selectTarget", "FrmTranEO.appendHead");
        }
        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * Creates an empty document for the chosen department through SvrTranEO.append, then opens it
     * in modify using the document number the service returns.
     */
    public IPage appendHead() {
        var jspPage = new JspPageDialog(this);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.appendHead");
             var selectBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO")) {
            String deptCode = jspPage.getValue(buff, "deptCode");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only local warehouse falls back to the company default
            // warehouse code. For example, "  " trims to empty and DefaultCWCode is used, while
            // "W01" would be kept as is.
            String def = Utils.isEmpty(localWH.trim()) ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("DeptCode_", deptCode);
            headIn.setValue("WHCode_", def);
            var svr = ManufactureServices.SvrTranEO.append.callLocal(this, headIn);
            if (svr.isFail()) {
                // On failure the message goes into the "FrmTranEO" buffer before the redirect to
                // the list, so it must be stored here rather than set on this dialog page, which
                // is discarded.
                selectBuff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranEO");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number from the service's head row is passed as the tbNo URL parameter.
            // modify then reads it and keeps it in its buffer for the actions that follow.
            return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * 修改进入时，不管什么状态都可以进来，但不一定可以修改
     *
     * @return IPage
     * @throws WorkingException
     */
    public IPage modify() throws WorkingException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTranEO", "超领申请单");
        header.setPageTitle("修改超领申请单");

        // These company options control later columns: package-count input enables editing of
        // Num1_, and per-line warehouse control enables the CWCode_ editor.
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        // 是否启用报价多单位
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        // The toolbar gathers the help line, the quantity total and the status-dependent links
        // added near the end of this method.
        var toolbar = jspPage.getToolBar();

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            // 进入页面时必须传入tbNo
            var tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be loaded, so the page stops at a message.
            // Every action reached from this page relies on the tbNo kept in this buffer.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的超领单号！");
                return jspPage;
            }

            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/stock/eo/FrmTranEO_modify.js");
            // 备注
            jspPage.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranEO.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // The header form is bound to the modify buffer and gets the id "search", which is
            // also registered as the waiting element while the form submits.
            var search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The document is loaded once before any submitted action is handled. The revoke
            // button's value depends on the current status, and a failed status change falls back
            // to it.
            var download = ManufactureServices.SvrTranEO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (download.isFail()) {
                jspPage.setMessage(download.dataOut().message());
                return jspPage;
            }
            var dataOut = download.dataOut();

            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "超领单号", "tb_no_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            new CodeNameField(search, "超领部门", "DeptCode_").setNameField("DeptName").setDialog("showDepartmentDialog").setReadonly(true);
            new StringField(search, "发货仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            new StringField(search, "管理编号", "manage_no_");
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_time_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "AppName").setReadonly(true);
            new BooleanField(search, "自动生成领料单", "enable_ba_");

            // Each button carries its target status as its value: "1" takes effect, "-1" voids and
            // "0" or "2" revokes. Save is a plain button that posts through saveTran to saveData
            // instead of submitting the form.
            var bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmTranEO.saveData',this)");

            var bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");

            var bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // Under sign-off, status 2, revoke submits "2", which the handler below routes to the
            // workflow service. In every other state it submits "0".
            if (dataOut.head().getInt("Status_") == 2) {
                // 签核状态下
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 获取提交或查询的值
            var submit = search.readAll();
            int updateStatus = 0;
            if (submit != null) {
                updateStatus = Integer.parseInt(submit.getData());
                // Revoking during sign-off goes through updateFlowH_B, keyed by tb_no_, instead of
                // the plain status update. Either way the outcome is only reported as a message.
                if (updateStatus == 2) {
                    // 发起流程
                    var workflow = ManufactureServices.SvrTranEO.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (workflow.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), workflow.dataOut().message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    var status = ManufactureServices.SvrTranEO.update_status.callLocal(this,
                            DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (status.isFail()) {
                        // When the status change fails, updateStatus is reset to the status that
                        // was loaded, so the layout below reflects the stored state and not the
                        // rejected request.
                        updateStatus = dataOut.head().getInt("Status_");
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), status.dataOut().message()));
                    } else {
                        // A WorkFlow_ value in the result means the change started sign-off. The
                        // success message is parked in the buffer and the page redirects to
                        // itself, so the next request renders the document in its new state.
                        if (status.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranEO.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        }
                    }
                }
            }
            // 重新获取修改后的值 并查询明细数据
            download = ManufactureServices.SvrTranEO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (download.isFail()) {
                jspPage.setMessage(download.dataOut().message());
                return jspPage;
            } else {
                dataOut = download.dataOut();
            }
            search.setRecord(dataOut.head());

            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            // 必更
            var alertResult = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (alertResult != null) {
                return alertResult;
            }

            // Only a draft, status 0, that was just opened, saved or revoked from sign-off
            // (updateStatus 0 or 2) stays editable, with revoke hidden. Anything else becomes
            // read-only. For example, a stored status 1 opened with no submit gives updateStatus
            // 0: the else branch runs, its inner condition fails, and the page is view-only with
            // revoke shown.
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) {
                header.setPageTitle("修改超领申请单");
                // 未生效时不显示撤销
                search.getButtons().remove(bt3);
            } else {
                // Outside sign-off, a submitted status overrides the one shown in the header.
                // Because a failed change reset updateStatus earlier, the override only ever shows
                // either a status that was applied or the stored one.
                if (updateStatus != 0 && status != 2) {
                    // 以提交的状态为准
                    status = updateStatus;
                    search.current().setValue("Status_", status);
                }
                header.setPageTitle("查看超领申请单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // 已作废时不显示撤销
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // The status is read after any override and passed to page_main in the page script.
            // The auto-save interval comes from the user's TranAutoSave option.
            String status1 = search.current().getString("Status_");
            jspPage.addScriptCode((html) -> {
                html.println("page_main(%s);", status1);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // This hidden form serves two purposes. Its action is deleteBody, and it also carries
            // the isAgree, flowRemark, flowIt and flowTBNo fields that check reads when the
            // workflow buttons added to it post their decision.
            var acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmTranEO.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            var grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // The very large page size keeps all lines on one page. This matters because the
            // quantity total and the client-side editing work on the rendered rows.
            grid.getPages().setPageSize(10000);

            var it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");

            var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");

            var col2 = new StringField(grid, "单位", "unit_", 3);

            // The package-unit column exists only when multi-unit quoting is on. Otherwise col is
            // null, and the phone layout adds it only under the same flag.
            final StringField col;
            if (multiQuote) {
                col = new StringField(grid, "包装单位", "BoxUnit_", 4);
            } else {
                col = null;
            }

            // 是否启用仓位管理，是则显示，否则不显示
            StringField col3;
            // The warehouse column is editable only when per-line warehouse control is on, the
            // client is not a phone, the warehouse control mode is body level and the document is
            // a draft. The local named readonly actually holds "may edit", so for whcBody with
            // status 0 it is true and setReadonly(false) results.
            if (cwctrl && !jspPage.getForm().getClient().isPhone()) {
                col3 = new StringField(grid, "仓别", "CWCode_", 4);
                // 判断工单的仓位管理
                boolean readonly = TWHControl.getWHControl(this) == TWHControl.whcBody && status == 0;
                col3.setOnclick("selectCWCode(this)");
                col3.getEditor().getDataField().add("PartCode_");
                col3.setReadonly(!readonly);
            } else {
                // When the column is not used, it is still created with width 0. That keeps col3
                // non-null for the phone layout, which always adds it.
                col3 = new StringField(grid, "仓别", "CWCode_", 0);
            }

            var col6 = new DoubleField(grid, "仓存量", "CurStock_", 4);
            var col7 = new DoubleField(grid, "包装量", "Rate1_", 4);

            var col8 = new DoubleField(grid, "件数", "Num1_", 4);
            col8.getEditor().setOnUpdate("onGridEdit()");
            // The package count is editable only on drafts with package input enabled. The
            // quantity column below needs only the draft status.
            col8.setReadonly(status != 0 || !showNum1);

            var col4 = new DoubleField(grid, "数量", "Num_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != 0);

            var col9 = new StringField(grid, "订单号", "ord_no_", 6);
            // Order numbers open the manufacturing order page for that number in a new window.
            col9.createUrl((ds, url) -> {
                url.setSite("TFrmTranMK.modify");
                url.putParam("tbNo", ds.getString("ord_no_"));
                url.setTarget("_blank");
            });

            var col10 = new StringField(grid, "来源单号", "src_no_", 6);
            col10.createUrl((ds, url) -> {
                // The target of the source link depends on the order number, not the source
                // number. When ord_no_ starts with "WK", src_no_ opens in the work plan page;
                // otherwise it opens in the picking document page.
                if (ds.getString("ord_no_").startsWith(TBType.WK.name()))
                    url.setSite("TFrmWorkPlan.modifyWork");
                else
                    url.setSite("TFrmTranBA.modify");

                url.putParam("tbNo", ds.getString("src_no_"));
                url.setTarget("_blank");
            });

            final DoubleField col11, col12, col13;
            // This one company number gets three extra numeric columns here, and two extra phone
            // rows further down that test the same number.
            if ("224023".equals(getCorpNo())) {
                col11 = new DoubleField(grid, "轴数", "AxleNum_");
                col12 = new DoubleField(grid, "单重", "SingleWeight_");
                col13 = new DoubleField(grid, "单长", "SingleLength_");
            } else {
                col11 = null;
                col12 = null;
                col13 = null;
            }

            // The delete column exists only on drafts. It stays null otherwise, which the phone
            // layout respects by adding it only when status is 0.
            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(3);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) -> {
                    // Each delete link passes the row's it_ to deleteAlter along with the
                    // deleteBody action, so the endpoint receives the line number as its "it"
                    // parameter.
                    url.setSite(String.format("javascript:deleteAlter('FrmTranEO.deleteBody',%s)", record.getInt("it_")));
                });
            }

            var opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            opera2.createUrl((record, url) -> {
                // The remark toggle targets the element id built from the dataset's record number.
                // For example, the third record gives 'tr3_1', which is its line-1 remark row.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });

            new StringField(grid.getLine(1), "", "").createText((record, html) -> {
            });
            // The remark row holds an empty first cell and then the editable remark. It is
            // read-only once the document leaves draft, and its second cell spans the whole master
            // line.
            new StringField(grid.getLine(1), "备注", "remark_", 2).setReadonly(status != 0);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phones stack each record into several small tables instead of one wide row. The two
            // quantity columns are drawn as raw inputs that call onGridEdit_phone with the company
            // number.
            if (getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                col8.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    html.println(input, col8.getField(), record.getString(col8.getField()), getCorpNo());
                });

                col4.createText((record, html) -> {
                    // The quantity input also carries the line number, the package rate and the
                    // remark as JSON in a data-num_ attribute. The phone script thereby has what
                    // it needs for one line without reading other cells.
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("It_", record.getString("it_"));
                    map.put("Rate1_", record.getString("Rate1_"));
                    map.put("Remark_", record.getString("remark_"));
                    html.println(input, col4.getField(), record.getString(col4.getField()), new Gson().toJson(map), getCorpNo());
                });
                // setTable(!false) is the same as setTable(true). Each of these rows renders as
                // its own table under the record.
                grid.addLine().addItem(col2, col3).setTable(!false);
                if (multiQuote) {
                    grid.addLine().addItem(col).setTable(!false);
                }
                grid.addLine().addItem(col6, col7).setTable(!false);
                grid.addLine().addItem(col8, col4).setTable(!false);
                grid.addLine().addItem(col9, col10).setTable(!false);

                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(col11, col12).setTable(!false);
                    grid.addLine().addItem(col13).setTable(!false);
                }
            } else {
                // On desktop, a record's remark row is shown only when remark_ is non-empty.
                grid.setBeforeOutput((masterLine) -> {
                    masterLine.setVisible(!"".equals(masterLine.dataSet().getString("remark_")));
                });
            }

            {
                // 显示错误或操作成功的消息
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // 工具栏的帮助信息
                var section = new UISheetHelp(toolbar);
                section.addLine("维护超领申请单");
            }
            {
                // 合计信息
                var section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                // The total walks every loaded line from the first. For example, lines with Num_ 2
                // and 3.5 give 5.5. The id "totalNum" gives the script a handle on the displayed
                // figure.
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                // 合计数据
                var item = new StrongItem(section).setName("数量").setValue(totalNum);
                item.setId("totalNum");
            }

            // The status is re-read from the stored head, dropping any override made for the
            // header. The import links and the catalogue entry below therefore follow what the
            // service holds.
            status = dataOut.head().getInt("Status_");

            if (status == 0) {
                // 未审核前才可以操作超领单
                var urls = new UISheetUrl(toolbar);
                // The import and adjustment pages are linked only while the document is a draft.
                // Those pages then read tbNo and deptCode from this buffer.
                urls.addUrl().setSite("FrmTranEO.exceedProPlan").setName("按派工单添加");
                urls.addUrl().setSite("FrmTranEO.exceedPicking").setName("按领料明细添加");
                urls.addUrl().setSite("FrmTranEO.changeNumber").setName("调整领料数量");
            }

            // 指定状态下，查看流程
            var head = dataOut.head();
            if (head.getInt("Status_") == 2) {
                var urls = new UISheetUrl(toolbar);
                urls.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            var footer = jspPage.getFooter();

            // flowIt comes from the request. check passes it back in its redirects so the sign-off
            // buttons can be rebuilt for the same step.
            String flowIt = getRequest().getParameter("flowIt");
            if (head.getInt("Status_") == 2) {
                // 签核状态下加入签核按钮
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                // Under sign-off, the workflow buttons go into the footer and post through acform
                // to check. The extra CSS and the signature script support the sign-off dialog.
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmTranEO.check");
            }
            // These buffer values are what later pages read. cwCode and the department feed the
            // import pages, and status decides whether changeNumber allows edits.
            buff.setValue("cwCode", head.getString("WHCode_"));

            var shop = Application.getBean(this, ShoppingImpl.class);
            // A draft keeps an entry in the shopping store with its current line count. Any other
            // status removes the entry.
            if (status == 0) {
                shop.write(TBType.EO, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.EO, tbNo);
            }
            buff.setValue("deptCode", head.getString("DeptCode_"));
            buff.setValue("deptName", head.getString("DeptName"));
            buff.setValue("status", status);
        }
        return jspPage;
    }

    // 确认审核
    public IPage check() {
        var jspPage = new UICustomPage(this);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            String remark = jspPage.getValue(buff, "flowRemark");
            String isAgree = jspPage.getValue(buff, "isAgree");
            String tbNo = jspPage.getValue(buff, "flowTBNo");
            String it = jspPage.getValue(buff, "flowIt");

            // A rejection, isAgree "0", needs a remark. Without one it returns to modify with
            // flowIt, so the sign-off buttons stay available.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            var headIn = dataIn.head();
            // Any value other than "0" counts as agreement. The document type sent to the service
            // is the first two characters of the number, so a number such as "EO…" gives "EO".
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            // With signature sign-off enabled, choosing to reuse the signature requires a number
            // of days, and agreeing requires a signature. Rejecting needs no signature.
            boolean workFlowSignEnable = EnableWorkFlowSign.isOn(this);
            if (workFlowSignEnable) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // The detail row gives the document number and the step number it_. A failure returns
            // to the same step with flowIt, so the user can retry.
            var check = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (check.isFail()) {
                buff.setValue("msg", check.message());
                return new RedirectPage(this, String.format("FrmTranEO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ is set in the modify buffer, which is the buffer passed to
            // ObvoroCommon.workFlowAltert when modify renders again. The success redirect omits
            // flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranEO.modify?tbNo=" + tbNo);
        }
    }

    // 显示审核批注
    public IPage showFlowRecord() {
        var jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入超领申请单号！");
            return jspPage;
        }
        var svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
        }
        var dataOut = svr.dataOut();

        var cdsTranH = dataOut.head();
        // A head row with no fields means the service found no sign-off data. Only then is the "no
        // records" message shown.
        if (cdsTranH.size() == 0) {
            return jspPage.setMessage("暂无签核记录");
        } else {
            var section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");
            var line1 = new UIComponent(section);
            // Every value that comes from the request or the service passes through escapeHtml.
            // Only the literal "<hr>" separators added by this code are emitted as markup.
            new UIText(line1).setText(String.format("超领单号：%s", escapeHtml(tbNo)));
            var line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
            var line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
            var line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(escapeHtml(cdsTranH.getString("Remark")));
            new UIText(line4).setText("<hr>");
        }
        return jspPage;
    }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null. "&" is
     * replaced first so the entities added afterwards are not escaped again. For example, "<a&b>"
     * becomes "&lt;a&amp;b&gt;", whereas replacing "&" last would turn "&lt;" into "&amp;lt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Deletes one line: the number comes from the modify buffer and the line from the "it"
     * parameter. It answers with a ResultMessage written straight to the response, and returns
     * null so no page is rendered.
     */
    public IPage deleteBody() throws IOException {
        var jspPage = new JspPageDialog(this);
        var rm = new ResultMessage();
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            var it = getRequest().getParameter("it");
            var svr = ManufactureServices.SvrTranEO.deleteBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // The result flag is true whether or not the delete worked. The message text is what tells
        // the caller which way it went.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Lists dispatch orders for importing into the current document. The search defaults to the
     * department from modify and to the month so far, and checked rows post to exceedProAppendBody
     * together with an optional process.
     */
    public IPage exceedProPlan() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTranEO.modify", "修改超领申请单");
        header.setPageTitle("按派工单申请");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入领料单", "javascript:backBA();");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.exceedProPlan");
             var modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.modify");) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 选择制程对话框
            jspPage.appendContent((html) -> {
                html.println("<div id='backBA' style='display: none;'>");
                html.println("<br/>");
                html.println("<div>");
                html.println("制程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择制程(不选导入全部材料)' />");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('procCode,newProcName')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitBackBA()'>确认</button>");
                html.println("</div>");
                html.println("</div>");

            });

            // 默认打开界面时传入部门读取部门编号、部门名称
            var deptCode = jspPage.getValue(modifyBuff, "deptCode");
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

            // form2
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // The date range starts at the beginning of the current month and ends today. For
            // example, a visit on the 17th covers the 1st through the 17th.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate()).setValue("TBDate_To",
                    new FastDate());
            search.action("FrmTranEO.exceedProPlan").buffer(buff).dataRow(dataIn).strict(!true);

            // 动态显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_exceedProPlan_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_exceedProPlan_search_pc");
            }
            // 查询条件风格
            var style = search.defaultStyle();

            // 按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "PartCode_")));

            // 部门名称
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog") //
                            .placeholder("请点击获取部门")) //
                    .display(display);
            dataIn.setValue("DeptCode_", deptCode);
            // The department name is looked up from the code kept by modify. Code and name go into
            // both the filter row and the buffer, so the code-name field shows them filled in.
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deptName);

            // 日期时间
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd") //
                    .patten("\\d{4}-\\d{2}-\\d{2}"));

            // 订单单号
            search.addBlock(style.getString("订单单号", "OrdNo_"));

            // 管理编号
            search.addBlock(style.getString("管理编号", "ManageNo_"));

            // The material filter and column appear only for these two company numbers. The grid
            // code below checks the same flag.
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            if (isCustom) {
                // 材质
                search.addBlock(style.getString("材质", "PartType_"));
            }

            // 是否启用加载配以及相关参数配置
            search.loadConfig(this);
            // The request is read only after the department and dates are seeded, so submitted
            // values replace those defaults.
            search.readAll(this.getRequest(), "submit");

            // 生产单号，送领料标记
            var headIn = search.dataRow();
            // ToBA_ is set to 1 on the search row before the work plan search is called.
            headIn.setValue("ToBA_", 1);
            var svr = ManufactureServices.TAppWorkPlan_search.execute.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // form2
            var aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("FrmTranEO.exceedProAppendBody");
            // These hidden fields carry the process chosen in the dialog. exceedProAppendBody
            // reads them as the "procCode" and "procName" parameters.
            aForm.addHidden("procCode", "");
            aForm.addHidden("procName", "");

            // data
            var grid = jspPage.createGrid(aForm, dataOut);
            grid.getPages().setPageSize(500);
            var fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value is the dispatch number and "0" joined by a backtick.
                // exceedProAppendBody splits on the backtick into WKNo_ and BackNum_.
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`0\"/>", //
                        record.getString("TBNo_") //
                );
            });
            var it = new ItField(grid);
            var col1 = new StringField(grid, "派工单号", "TBNo_", 4);
            var col2 = new TBLinkField(grid, "订单单号", "OrdNo_");
            var col3 = new DateField(grid, "生产日期", "TBDate_");
            var col4 = new DoubleField(grid, "订单数量", "MakeNum_", 4);
            var prodNo = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var unit = new StringField(grid, "单位", "Unit_", 3).setShortName("");
            var num = new DoubleField(grid, "派工数量", "Num_", 4);
            var col8 = new DoubleField(grid, "超领数量", "BackNum_", 4);
            // The over-issue quantity is the only editable column. onGridEdit runs on each change.
            col8.setReadonly(false);
            col8.getEditor().setOnUpdate("onGridEdit()");
            var manageNo = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col9 = null;
            if (isCustom) {
                col9 = new StringField(grid, "材质", "PartType_", 5);
            }
            var masterLine = grid.getLine(1);
            new StringField(masterLine, "", "_blank");
            new StringField(masterLine, "备注", "Remark_", 10);
            // Cell 0 of the line is the blank placeholder, so the remark, cell 1, spans one fewer
            // than the master field count. For example, 12 master fields give a span of 11.
            masterLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, prodNo, unit);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(num, col8).setTable(true);
                grid.addLine().addItem(manageNo, col9).setTable(true);
            } else {
                grid.setBeforeOutput((masterLine1) -> {
                    String remark = masterLine1.dataSet().getString("Remark_");
                    masterLine1.setVisible(!"".equals(remark));
                });
            }
            // 添加帮助文档
            UIToolbar sidebar = jspPage.getToolBar(this);
            var section = new UISheetHelp(sidebar);
            section.addLine("查询已领料的派工单，输入退料数量，加入领料退回单进行退料");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Lists picking lines for importing into the current document. The search defaults to the
     * department from modify and to the month so far, and checked rows post through form2 to
     * exceedPickingAppendBody.
     */
    public IPage exceedPicking() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTranEO.modify", "修改超领申请单");
        header.setPageTitle("按领料单超领");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("items");
        footer.addButton("加入超领申请单", "javascript:submitForm('form2');");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.exceedPicking");
             var modifyBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.modify")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_searchProPlan.js");
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 默认打开界面时传入部门读取部门编号、部门名称
            var deptCode = jspPage.getValue(modifyBuff, "deptCode");
            var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            search.action("FrmTranEO.exceedPicking").buffer(buff).dataRow(dataIn).strict(false);

            // 动态显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // This page reuses the template ids of the list page, for example
            // "FrmTranEO_execute_search_pc", so its filter layout is stored under the same names
            // as execute's.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 查询条件风格
            var style = search.defaultStyle();

            // 按钮
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "PartCode_")));

            // 部门名称
            search.addBlock(style.getCodeName("部门名称", "DeptCode_", "showDepartmentDialog") //
                            .placeholder("请点击获取部门")) //
                    .display(0);
            dataIn.setValue("DeptCode_", deptCode);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            search.buffer().setValue("DeptCode_", deptCode);
            search.buffer().setValue("DeptCode__name", deptName);

            // 日期时间
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To") //
                    .placeholder("yyyy-MM-dd") //
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The dates are set on the row after the date block is added but before readAll.
            // Submitted dates therefore still replace them.
            dataIn.setValue("TBDate_From", new FastDate().toMonthBof().getDate()).setValue("TBDate_To", new FastDate());

            // 订单单号
            search.addBlock(style.getString("订单单号", "OrdNo_")).display(display);

            // 领料单号
            search.addBlock(style.getString("领料单号", "TBNo_")).display(display);

            // 仓别
            search.addBlock(style.getString("仓别", "CWCode_") //
                            .dialog(DialogConfig.showPartStockDialog()) //
                            .placeholder("请点击获取仓别")) //
                    .display(display);

            //管理编号
            search.addBlock(style.getString("管理编号", "ManageNo_"));

            // 是否启用加载配以及相关参数配置
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 生产单号，送领料标记
            var headIn = new DataRow();
            // The search values are copied into a fresh row before the call, so the form's own row
            // is not passed to the service.
            headIn.copyValues(search.dataRow());
            var svr = ManufactureServices.TAppTranBA_search.backPicking.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // form2
            var aForm = new UIForm(jspPage.getContent());
            aForm.setId("form2");
            aForm.setAction("FrmTranEO.exceedPickingAppendBody");

            // data
            var grid = jspPage.createGrid(aForm, dataOut);
            grid.getPages().setPageSize(500);
            var fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value joins the picking number, the over-issue quantity and the
                // line number with backticks, which exceedPickingAppendBody splits back into
                // exactly those three fields.
                html.print("<input type=\"checkbox\" name=\"items\" value=\"%s`%s`%s\"/>", //
                        record.getString("TBNo_"), record.getString("BackNum_"), record.getString("It_") //
                );
            });
            var it = new ItField(grid);
            var col1 = new StringField(grid, "领料单号", "TBNo_", 4);
            var col11 = new StringField(grid, "领料单序", "It_", 3);
            var col2 = new TBLinkField(grid, "订单单号", "OrdNo_");
            var col3 = new DateField(grid, "领料日期", "TBDate_");
            var prodNo = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            var unit = new StringField(grid, "单位", "Unit_", 3).setShortName("");
            var num = new DoubleField(grid, "领料数量", "Num_", 4);

            // This company number also shows the NeedNum_ demand column.
            if ("224023".equals(getCorpNo())) {
                new DoubleField(grid, "需求数量", "NeedNum_");
            }

            var outNum = new DoubleField(grid, "超领数量", "BackNum_", 4);
            outNum.setReadonly(false);
            outNum.getEditor().setOnUpdate("onGridEdit1()");
            var manageNo = new StringField(grid, "管理编号", "ManageNo_", 4);
            var masterLine = grid.getLine(1);
            new StringField(masterLine, "", "_blank");
            new StringField(masterLine, "备注", "Remark_", 10);
            masterLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, prodNo, unit);
                grid.addLine().addItem(col1, col11).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(num, outNum).setTable(true);
                grid.addLine().addItem(manageNo).setTable(true);
            } else {
                grid.setBeforeOutput((masterLine1) -> {
                    String remark = masterLine1.dataSet().getString("Remark_");
                    masterLine1.setVisible(!"".equals(remark));
                });
            }
            // 添加帮助文档
            UIToolbar sidebar = jspPage.getToolBar(this);
            var section = new UISheetHelp(sidebar);
            section.addLine("查询已生效的领料单，输入超领数量，加入超领单进行退料");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Imports the checked picking lines into the document named by tbNo in the modify buffer. It
     * reports problems on the picking page, and on success it returns to modify with a message.
     */
    public IPage exceedPickingAppendBody() {
        try (var buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.exceedPicking");
             var buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.modify")) {
            var items = this.getRequest().getParameterValues("items");
            // When nothing is checked, the service is not called and the user is sent back to the
            // picking page with a prompt.
            if (items == null || items.length == 0) {
                buff1.setValue("msg", "请选择要加入超领单的记录！");
                return new RedirectPage(this, "FrmTranEO.exceedPicking");
            }

            var dataIn = new DataSet();
            dataIn.head().setValue("BANo_", buff2.getString("tbNo"));
            for (var item : items) {
                // Each item must contain three backtick-separated parts. For example, "A1`5`3"
                // becomes TBNo_ "A1", BackNum_ "5" and It_ "3".
                var arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("BackNum_", arr[1]);
                dataIn.setValue("It_", arr[2]);
            }

            var svr = ManufactureServices.SvrTranEO.importBAToEO.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranEO.exceedPicking");
            }

            buff2.setValue("msg", "添加成功！");
            // The redirect carries no tbNo. modify finds the document through the value kept in
            // its buffer.
            return new RedirectPage(this, "FrmTranEO.modify");
        }
    }

    /**
     * Imports the checked dispatch orders into the document named by tbNo in the modify buffer,
     * together with the chosen process. It returns to modify, adding any note the service reports
     * to the success message.
     */
    public IPage exceedProAppendBody() {
        try (var buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.exceedProPlan");
             var buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranEO.modify")) {
            var items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff1.setValue("msg", "请选择要加入领料单的记录！");
                return new RedirectPage(this, "FrmTranEO.exceedProPlan");
            }
            String procCode = getRequest().getParameter("procCode");
            String procName = getRequest().getParameter("procName");

            var dataIn = new DataSet();
            dataIn.head().setValue("BANo_", buff2.getString("tbNo")).setValue("ProcCode_", procCode).setValue("ProcName_", procName);
            for (var item : items) {
                // Each item is split as "number`quantity". The first part becomes WKNo_ and the
                // second BackNum_.
                var arr = item.split("`");
                dataIn.append();
                dataIn.setValue("WKNo_", arr[0]);
                dataIn.setValue("BackNum_", arr[1]);
            }

            var svr = ManufactureServices.SvrTranEO.importWKToEO.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff1.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranEO.exceedProPlan");
            }
            // 提示信息
            buff2.setValue("msg", "添加成功！");

            // A non-empty MsgInfo from the service is appended on a new line after the success
            // text, so both reach the user on the modify page.
            String msg = svr.dataOut().head().getString("MsgInfo");
            if (!"".equals(msg)) {
                buff2.setValue("msg", "添加成功！\r\n" + msg);
            }
            return new RedirectPage(this, "FrmTranEO.modify");
        }
    }

    /**
     * Saves the edited head and lines posted as JSON in "data". It answers with a ResultMessage
     * written to the response and returns null.
     */
    public String saveData() throws IOException {
        var rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            String tbNo = dataSet.head().getString("tb_no_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // The stored document is loaded and the posted values are merged into it. Whatever the
            // client did not send keeps its stored value when the whole set goes to
            // SvrTranEO.modify.
            var svr1 = ManufactureServices.SvrTranEO.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // enable_ba_ is set again as a boolean after the bulk copy, so the checkbox value is
            // stored as a boolean.
            dataOut.head().setValue("enable_ba_", dataSet.head().getBoolean("enable_ba_"));

            boolean cwctrl = EnableTranDetailCW.isOn(this);
            dataSet.first();
            while (dataSet.fetch()) {
                // Both quantities are checked on every row before any is written. The first
                // non-numeric value aborts the whole save with a message naming it, and the modify
                // service is never called.
                String[] row1 = {"Num_", "Num1_"};
                for (String field : row1) {
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // Posted rows are matched to stored lines by it_. An unknown line number aborts
                // the whole save rather than adding a new line.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("remark_", dataSet.getString("remark_"));

                // The line warehouse is updated only when warehouse control is on and the client
                // actually sent a CWCode_ field.
                if (cwctrl && dataSet.fields().exists("CWCode_"))// 仓位改变数据
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
            }

            // 数据更新
            var svr = ManufactureServices.SvrTranEO.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // 参数保存
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Shows the document's lines as returned by SvrTranEO.searchNumber for quantity adjustment.
     * tbNo and status come from the modify buffer, and edits are allowed only when that status is
     * 0.
     */
    public IPage changeNumber() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("FrmTranEO.modify", "修改超领申请单");
        header.setPageTitle("调整领料数量");
        try (var buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify");
             var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.changeNumber")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");

            var toolbar = jspPage.getToolBar(this);
            var section = new UISheetHelp(toolbar);
            section.addLine("注：对商品申请的领料数量进行调整");

            var tbNo = buffM.getString("tbNo");
            // status is what modify last stored in its buffer, not a fresh read, so it reflects
            // the document as modify last rendered it.
            int status = buffM.getInt("status");

            var svr = ManufactureServices.SvrTranEO.searchNumber.callLocal(this, DataRow.of("TBNo_", tbNo));
            DataSet dataOut = svr.dataOut();

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new StringField(grid, "料号", "PartCode_", 3);
            var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            var col3 = new StringField(grid, "单位", "Unit_", 3);
            var col5 = new DoubleField(grid, "仓存量", "Stock_", 5);
            var col6 = new DoubleField(grid, "包装量", "Rate1_", 4);
            var col7 = new DoubleField(grid, "件数", "Num1_", 4);
            col7.getEditor().setOnUpdate("onGridEdit()");
            col7.setReadonly(status != 0);

            var col4 = new DoubleField(grid, "数量", "Num_", 5);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != 0);

            if (getClient().isPhone()) {
                // On phones the editable inputs are drawn only for drafts. Other statuses keep the
                // read-only cells.
                if (status == 0) {
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                    });

                    col4.createText((record, html) -> {
                        // The quantity input carries the package rate and the part code as JSON in
                        // data-num_ for the phone script.
                        String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this, \"%s\")')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("Rate1_", record.getString("Rate1_"));
                        map.put("PartCode_", record.getString("PartCode_"));
                        html.println(input, col4.getField(), record.getString(col4.getField()), new Gson().toJson(map), getCorpNo());
                    });
                }
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col4).setTable(true);
            }

            var footer = jspPage.getFooter();
            // The save button exists only for drafts. Desktop calls updateData and phones call
            // saveTran_phone, both targeting updateNumber.
            if (status == 0) {
                if (!getClient().isPhone()) {
                    footer.addButton("保存", "javascript:updateData('FrmTranEO.updateNumber')");
                } else {
                    footer.addButton("保存", "javascript:saveTran_phone('FrmTranEO.updateNumber',this)");
                }
            }
        }
        return jspPage;
    }

    /**
     * Sends the adjusted quantities posted as JSON to SvrTranEO.updateNumber for the document
     * named by tbNo in the modify buffer. It writes a ResultMessage to the response.
     */
    public void updateNumber() throws IOException {
        var result = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);
        // A payload with no rows is refused before the buffer is opened and before any service
        // call.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranEO.modify")) {
            var tbNo = buff.getString("tbNo");

            var dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            // Every posted row is copied unchanged into the detail of the request. The head adds
            // only the document number.
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            var svr = ManufactureServices.SvrTranEO.updateNumber.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Dispatches each request's function id, such as "modify" or "saveData", through the default
     * handling of the base class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
