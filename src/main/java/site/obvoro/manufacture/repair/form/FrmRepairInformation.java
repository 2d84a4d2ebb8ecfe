/*
 * Serves the repair settlement pages: a filtered list, a create form, an edit page for one record
 * with its detail lines, status changes, autosave, adding and deleting detail lines, and two PDF
 * prints. The list and create pages link or redirect to modify with a reNo parameter. Modify,
 * saveData, appendBody and deleteBody all open the same per-user buffer keyed
 * "FrmRepairInformation.modify". appendBody and deleteBody read reNo from that buffer, so they
 * depend on modify having opened a record first. Results of redirecting actions travel to the next
 * modify render through the buffer's "msg" value, and every read or write goes through
 * SvrRepairInformation service calls.
 */
package site.obvoro.manufacture.repair.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.repair.reports.FrmRepairInformationReport_A4;
import site.obvoro.manufacture.repair.reports.FrmRepairInformationReport_L3;

/**
 * The page is registered under module TMake and gated by the make.plan.manage permission;
 * prototype scope gives each Spring lookup a fresh instance, so no request state is shared through
 * fields.
 */
@Webform(module = "TMake", name = "返工返修交接结算表", group = MenuGroupEnum.定制菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-02-27")
public class FrmRepairInformation extends CustomForm {

    /**
     * Builds the list page: a search form whose values persist per user, a call to the search
     * service, then either phone blocks or a PC grid over the result.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("新增", "FrmRepairInformation.append");

        // The buffer is keyed by user and this form name, so the form can keep this user's search
        // values between visits; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRepairInformation")) {
            // query parameters
            VuiForm form = new VuiForm(jspPage.getContent());

            // Defaults cover the current month, from its first day to its last, and status -2;
            // submitted or buffered values can replace them during readAll.
            var dataRow = new DataRow();
            FastDate date = new FastDate();
            dataRow.setValue("start_date_", date.toMonthBof());
            dataRow.setValue("end_date_", date.toMonthEof().toFastDate());
            dataRow.setValue("status_", -2);
            form.dataRow(dataRow);
            form.buffer(buff);

            // 默认隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and PC use different templates, and the optional filters start hidden on phone
            // but can be chosen for display on PC.
            form.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                //选择显示
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            form.strict(false);

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("返修单号", "re_no_")));
            form.addBlock(style.getDateRange("起始日期", "start_date_", "end_date_")).display(0);
            form.addBlock(style.getCodeName("商品名称", "part_code_", new String[]{DialogConfig.showProductDialog()})).display(display);
            form.addBlock(style.getString("下单批号", "lot_no_")).display(display);
            form.addBlock(StatusField.get("status_"));
            form.loadConfig(this);

            // 开始查询
            form.readAll(getRequest(), "submit");
            var svr = ManufactureServices.SvrRepairInformation.search.callLocal(this, dataRow);
            // 判断是否成功
            if (svr.isFail()) {
                // A failed search returns the page with only the error message, and no result area
                // is built.
                return jspPage.setMessage(svr.message());
            }

            // 读取查询结果
            DataSet dataOut = svr.dataOut();
            UIForm uiForm = new UIForm(jspPage.getContent());
            // 如果是phone版
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(uiForm);
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getIt());
                // The lambda reads dataOut's current record when it is called, so each card links
                // to modify with its own re_no_.
                block2.slot1(blockStyle.getRowString2("返修单号", "re_no_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmRepairInformation.modify").putParam("reNo", dataOut.getString("re_no_"));
                    return url.getUrl();
                }));
                new VuiBlock1101(chunk).slot0(chunkStyle.getDescSpecField(dataOut, "part_code_").row());
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("返修日期", "tb_date_"));
                block11.slot1(blockStyle.getRowString2("颜色", "color_"));
                block11.slot1(blockStyle.getRowString2("颜色", "color_"));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(blockStyle.getNumber("数量", "num_"));
                block21.slot1(blockStyle.getNumber("材料费用", "material_cost_"));
                block21.slot2(blockStyle.getNumber("返工工资", "lab_cost_"));
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getNumber("运费", "freight_cost_"));
                block3.slot1(blockStyle.getNumber("返修总费用", "amount_"));
                // The freight and total cells are laid out in a 1:2 width ratio.
                block3.ratio(1, 2);
                new VuiBlock1101(chunk).slot0(chunkStyle.getVisibleString("返修原因", "remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);
                // 序
                new ItField(grid);
                // Each number links to the modify page, passing re_no_ as reNo; modify then reads
                // that value.
                new StringField(grid, "返修单号", "re_no_", 5).createUrl((ds, url) ->
                        url.setSite("FrmRepairInformation.modify").putParam("reNo", ds.getString("re_no_")));
                new StringField(grid, "返修日期", "tb_date_", 5);
                var col1 = new DescSpecField(grid, "商品名称", "part_code_");
                col1.setDescField("desc_");
                col1.setSpecField("spec_");
                new StringField(grid, "颜色", "color_", 5);
                new DoubleField(grid, "数量", "num_");
                new DoubleField(grid, "材料费用", "material_cost_");
                new DoubleField(grid, "返工工资", "lab_cost_");
                new DoubleField(grid, "运费", "freight_cost_");
                new DoubleField(grid, "返修总费用", "amount_");

                // 添加第二行
                AbstractGridLine line1 = grid.getLine(1);
                // The blank first cell sits under the leading columns, so the remark starts in the
                // second cell.
                new StringField(line1, "", "blank");
                new StringField(line1, "返修原因", "remark_");
                // The remark line is shown only for rows whose remark_ is non-empty.
                grid.setBeforeOutput(line -> line1.setVisible(!"".equals(line.dataSet().getString("remark_"))));
                // The remark cell spans all master columns but the first. With the ten columns
                // created above, it spans nine, and the blank cell takes the tenth.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
        }
        return jspPage;
    }

    /**
     * 新增
     */
    public IPage append() {
        // Shows an entry form for a new record; on save, the entered values go to the append
        // service, and a successful result redirects to modify for the new record.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("新增");
        header.addLeftMenu("FrmRepairInformation", "返工返修交接结算表");

        UIFormHorizontal search = jspPage.createSearch();
        new StringField(search, "返修单号", "re_no_").setPlaceholder("不填则自动生成");
        CodeNameField col1 = new CodeNameField(search, "商品名称", "part_code_");
        col1.setNameField("part_name_");
        col1.setDialog(DialogConfig.showProductDialog());
        new StringField(search, "下单批号", "lot_no_");
        new StringField(search, "颜色", "color_");
        new DoubleField(search, "数量", "num_");
        new DoubleField(search, "材料费用", "material_cost_");
        new DoubleField(search, "返工工资", "lab_cost_");
        new DoubleField(search, "运费", "freight_cost_");
        new DoubleField(search, "返修总费用", "amount_");
        new TextAreaField(search, "返修原因", "remark_");
        new ButtonField(search.getButtons(), "保存", "submit", "search");
        // readAll returns the pressed button, or null on a first visit, so the service is only
        // called after the user presses save.
        ButtonField submit = search.readAll();
        if (submit != null) {
            var svr = ManufactureServices.SvrRepairInformation.append.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // The redirect uses the re_no_ that the service returns in its head, not the typed
            // value, because the number may be left blank for the service to assign.
            return new RedirectPage(this, "FrmRepairInformation.modify").put("reNo", dataOut.head().getString("re_no_"));
        }
        return jspPage;
    }

    /**
     * 修改
     */
    public IPage modify() {
        // Edit or view page for one record: head fields, status buttons, the detail grid, print
        // links and the one-time message left by earlier actions.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        header.addLeftMenu("FrmRepairInformation", "返工返修交接结算表");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("新增", "FrmRepairInformation.appendBody");

        // 工具条
        UIToolbar toolBar = jspPage.getToolBar();

        // This buffer key is shared with saveData, appendBody and deleteBody; the message and reNo
        // they exchange with this page live here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRepairInformation.modify")) {
            // 取出本次要修改的单据号
            String reNo = jspPage.getValue(buff, "reNo");
            if (Utils.isEmpty(reNo)) {
                return jspPage.setMessage(String.format("缓存出错，找不到要修改的%s单号！", reNo));
            }

            // 读取单据信息
            var svr = ManufactureServices.SvrRepairInformation.download.callLocal(this, DataRow.of("re_no_", reNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("建档人员：%s", dataOut.head().getString("create_name_"));
            section.addLine("建档时间：%s", dataOut.head().getString("create_time_"));
            section.addLine("更新人员：%s", dataOut.head().getString("update_name_"));
            section.addLine("更新时间：%s", dataOut.head().getString("update_time_"));

            int status = dataOut.head().getInt("status_");
            UIFormHorizontal search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            search.setRecord(dataOut.head());
            // The hidden Status_ and old_re_no_ fields go to the client script. saveData uses
            // old_re_no_ to find the stored record, because re_no_ itself is an editable field.
            new StringField(search, "单据状态", "Status_").setHidden(true);
            search.current().setValue("Status_", status);
            new StringField(search, "旧返修单号", "old_re_no_").setHidden(true);
            new StringField(search, "返修单号", "re_no_").setRequired(true);
            new DateField(search, "返修日期", "tb_date_");
            CodeNameField col1 = new CodeNameField(search, "商品名称", "part_code_");
            col1.setNameField("part_name_");
            col1.setDialog(DialogConfig.showProductDialog());
            new StringField(search, "下单批号", "lot_no_");
            new StringField(search, "颜色", "color_");
            new DoubleField(search, "数量", "num_");
            new DoubleField(search, "材料费用", "material_cost_");
            new DoubleField(search, "返工工资", "lab_cost_");
            new DoubleField(search, "运费", "freight_cost_");
            new DoubleField(search, "返修总费用", "amount_");
            new TextAreaField(search, "返修原因", "remark_");

            // 操作按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            if (this.getClient().isPhone()) {
                bt0.setType("button").setOnclick("saveTran_phone('FrmRepairInformation.saveData',this)");
            } else {
                bt0.setType("button").setOnclick("saveTran('FrmRepairInformation.saveData',this)");
            }
            // Each status button carries its target status as data: 1 for effect, -1 for void, and
            // for revoke 2 when the current status is 2, otherwise 0.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 判断是否点击了按钮事件
            int updateStatus = 0;
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The pressed button's data is parsed as the new status. A failed or successful
                // change only stores a message in the buffer, then redirects back here, where the
                // message is shown once.
                updateStatus = Integer.parseInt(submit.getData());
                var svr1 = ManufactureServices.SvrRepairInformation.updateStatus.callLocal(this,
                        DataRow.of("re_no_", reNo, "status_", updateStatus));
                if (svr1.isFail()) {
                    buff.setValue("msg", String.format("单据%s失败，原因：%s", submit.getName(), svr1.message()));
                } else {
                    buff.setValue("msg", String.format("单据%s成功", submit.getName()));
                }
                return new RedirectPage(this, "FrmRepairInformation.modify");
            }

            // js脚本引入
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/make/repair/FrmRepairInformation.js");
            jspPage.addScriptCode(html -> {
                // The client script receives the current status and the autosave interval from
                // TranAutoSave.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 单据状态控制
            if (status == 0 && (updateStatus == 0 || updateStatus == 2)) {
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

            // 明细数据集设置
            UIForm form = new UIForm(jspPage.getContent());
            // The grid iterates the downloaded rows, which are the detail lines of this record.
            DataGrid grid = jspPage.createGrid(form, dataOut);

            AbstractField it = new StringField(grid, "序", "it_", 2).setAlign("center");
            StringField col2 = new StringField(grid, "产品名称", "part_name_", 6);
            StringField col11 = new StringField(grid, "制程名称", "ProcName_", 6);
            StringField col8 = new StringField(grid, "工序代码", "work_code_", 0);
            // Every editable detail column becomes read-only unless the status is 0, matching the
            // button rules above.
            col8.setReadonly(status != 0);
            StringField col3 = new StringField(grid, "工序名称", "work_name_", 6);
            col3.setReadonly(status != 0);
            // The script receives the work_code_ field name so that picking a step can fill both
            // code and name.
            col3.setOnclick(String.format("selectWorkStep(this,'%s')", col8.getField()));
            // This untitled column holds the operator code that selectWorker fills when the
            // operator name cell is clicked.
            new StringField(grid, "", "operator_").setReadonly(status != 0);
            StringField col4 = new StringField(grid, "操作员", "operator_name_", 6);
            col4.setReadonly(status != 0);
            col4.setOnclick("selectWorker(this,'operator_')");
            DoubleField col5 = new DoubleField(grid, "数量", "num_");
            col5.setReadonly(status != 0);
            // Changing quantity or unit price runs onGridEdit in the page script, which the amount
            // column sits next to.
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col6 = new DoubleField(grid, "单价", "ori_up_");
            col6.setReadonly(status != 0);
            col6.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col7 = new DoubleField(grid, "金额", "amount_");
            col7.setReadonly(status != 0);
            new StringField(grid, "", "assignee_").setReadonly(status != 0);
            StringField col10 = new StringField(grid, "责任人", "assignee_name_", 6);
            col10.setReadonly(status != 0);
            col10.setOnclick("selectWorker(this,'assignee_')");

            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            // The notes link toggles the row's second line by id; for the record at recNo 3 it
            // targets 'tr3_1'.
            opera2.createUrl((record3, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')",
                    record3.dataSet().recNo())));
            // 未生效时添加删除操作
            OperaField fdDelete = null;
            // Delete links exist only at status 0; each passes the line's it_ and the status to
            // deleteRowAlter, which targets deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setValue("删除").createUrl((ds, url) ->
                        url.setSite(String.format("javascript:deleteRowAlter('FrmRepairInformation.deleteBody',%s,%s)", ds.getString("it_"), status)));
            }

            // 添加第二行
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col12 = new StringField(line1, "备注", "remark_", 2);
            col12.setReadonly(status != 0);
            // The same colspan rule as on the list page lets the remark cell fill the width beside
            // the blank cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // phone版本做特殊处理
            if (this.getClient().isPhone()) {
                if (fdDelete != null) {
                    fdDelete.setName("");
                    grid.addLine().addItem(it, fdDelete);
                } else {
                    grid.addLine().addItem(it);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(opera2, col8).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                grid.setBeforeOutput(line -> line1.setVisible(!"".equals(line.dataSet().getString("remark_"))));
            }

            // 边框按钮
            UISheetUrl section2 = new UISheetUrl(toolBar);
            // The print links pass reNo as a request parameter, because the export methods read it
            // from the request and not from the buffer.
            section2.addUrl().setName("打印明细").setSite("FrmRepairInformation.exportPdf").putParam("reNo", reNo);
            section2.addUrl().setName("打印明细（1/2三联纸）").setSite("FrmRepairInformation.exportPdf_L3").putParam("reNo", reNo);

            // 消息设置
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 自动保存
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRepairInformation.modify")) {
            // 查询出原单据
            String reNo = dataSet.head().getString("old_re_no_");
            // Without old_re_no_ the stored record cannot be found, so the request stops with a
            // message and no service call.
            if (Utils.isEmpty(reNo)) {
                rm.setMessage("旧返工单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr = ManufactureServices.SvrRepairInformation.download.callLocal(this, DataRow.of("re_no_", reNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            // 将修改后的单据信息赋值给原单据
            DataSet dataOut = svr.dataOut();
            // The downloaded record is the base, so the service receives the stored head with the
            // posted head values written over it.
            dataOut.head().copyValues(dataSet.head());
            // Each posted line is matched to a stored line by it_; posted lines with no match are
            // skipped, so this path cannot add lines, which appendBody handles.
            while (dataSet.fetch()) {
                if (dataOut.locate("it_", dataSet.getString("it_"))) {
                    dataOut.copyRecord(dataSet.current());
                }
            }

            // 发送修改请求
            var svr2 = ManufactureServices.SvrRepairInformation.modify.callLocal(this, dataOut);
            if (svr2.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                // The "reload" data tells the client script to refresh after a successful save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr2.message());
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * 表格增加一行
     */
    public IPage appendBody() {
        // Adds an empty detail line to the record whose reNo the buffer holds, stores the outcome
        // message and redirects to modify, which shows it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRepairInformation.modify")) {
            String reNo = buff.getString("reNo");
            var svr = ManufactureServices.SvrRepairInformation.appendBody.callLocal(this, DataRow.of("re_no_", reNo));
            buff.setValue("msg", svr.isFail() ? svr.message() : "新增成功");
            return new RedirectPage(this, "FrmRepairInformation.modify");
        }
    }

    /**
     * 删除body
     */
    public IPage deleteBody() throws IOException {
        // it names the detail line to delete, and the record comes from the buffer's reNo.
        ResultMessage rm = new ResultMessage();
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmRepairInformation.modify")) {
            String reNo = buff.getString("reNo");
            var svr = ManufactureServices.SvrRepairInformation.deleteBody.callLocal(this, DataRow.of("re_no_", reNo, "it_", it));
            if (svr.isFail()) {
                // On failure, the message is taken from the service's output dataset.
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // The result is marked true whether or not the delete succeeded; only the message text
        // carries the outcome.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * pdf模版操作
     */
    public void exportPdf() throws DocumentException, IOException {
        // Loads the full record by the reNo request parameter; a failed load still produces a PDF
        // response, holding only the error message.
        String reNo = getRequest().getParameter("reNo");
        var svr = ManufactureServices.SvrRepairInformation.searchAll.callLocal(this, DataRow.of("re_no_", reNo));
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }

        // The A4 report writes the loaded data straight to the response.
        FrmRepairInformationReport_A4 export = new FrmRepairInformationReport_A4(getResponse());
        export.export(svr.dataOut());
    }

    /**
     * Same flow as exportPdf, but prints with the half-sheet three-part report layout.
     */
    public void exportPdf_L3() throws DocumentException, IOException {
        String reNo = getRequest().getParameter("reNo");
        var svr = ManufactureServices.SvrRepairInformation.searchAll.callLocal(this, DataRow.of("re_no_", reNo));
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
            return;
        }
        FrmRepairInformationReport_L3 export = new FrmRepairInformationReport_L3(getResponse());
        export.export(svr.dataOut());
    }


    /**
     * Every function id is handed to the inherited callDefault; this class adds no routing of its
     * own.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
