/*
 * Shows MRP plan level detail rows for one plan and, when the request carries choose=true, lets
 * the user edit, copy, re-flag and turn selected rows into orders. The execute method builds a
 * search form whose values are kept in the FrmMrpBomTotal user buffer, calls
 * SvrMrpBomDetail.search with that row and renders the result as a grid, with extra columns,
 * footer buttons and batch links only in choose mode. The copy, createDAorMK and updatePurFlag
 * actions call the matching service, store an outcome message in this form's own user buffer and
 * redirect back with choose=true, where execute shows that message once and clears it. The save
 * action instead prints a ResultMessage straight to the response for the page script that posted
 * the edits.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.ISupplierBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UISearchPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the page under the TPur module; callers need the make.purchase.manage permission, and
 * prototype scope gives a fresh instance each time the bean is obtained from the Spring context.
 */
@Webform(module = "TPur", name = "MRP计划阶次明细表", group = MenuGroupEnum.日常操作)
@Description("MRP计划阶次明细表")
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmMrpBomDetail extends CustomForm {

    /**
     * Builds the whole list page; on a failed search it returns early with only the header,
     * toolbar, script and message, so no grid or footer is rendered.
     */
    public IPage execute() {
        UISearchPage jspPage = new UISearchPage(this);
        UIHeader header = jspPage.getHeader();
        // Links back to the summary form, whose buffer key is reused below for the search values.
        header.addLeftMenu("FrmMrpBomTotal", "MRP制令阶次汇总表");

        // 标题
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("MRP计划阶次明细表");
        // Two buffers are opened: buff, keyed by FrmMrpBomTotal, holds the search fields shared
        // with that summary form, while buffd, keyed by this class, carries messages left by the
        // action methods; try-with-resources closes both when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomTotal")) {
            try (MemoryBuffer buffd = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomDetail")) {
                jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                // Hidden panel for choosing a department; the dialog receives the ids deptCode and
                // newDeptName, and deptCode matches the empty hidden input placed in form2 below,
                // which createDAorMK later reads.
                jspPage.appendContent(html -> {
                    html.println("<div id='createDA' style='display: none;'>");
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
                    html.println("<button onclick='submitDA(true)'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });

                // 输出查询表单
                boolean choose = Boolean.parseBoolean(getRequest().getParameter("choose"));
                VuiForm search = new VuiForm(jspPage.getContent());
                // Binding to buff makes the entered search values persist between visits; the form
                // starts from an empty row.
                search.buffer(buff).dataRow(new DataRow()).strict(false);
                // The action keeps the choose flag so that re-running the search stays in
                // selection mode.
                search.action(choose ? "FrmMrpBomDetail?choose=true" : "FrmMrpBomDetail");
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                SsrFormStyleExtends styleExtends = new SsrFormStyleExtends();
                // In selection mode the plan number cannot be edited, so the rows acted on stay
                // tied to the plan that was opened.
                FormStringField fdMrpNo = formStyle.getString("计划单号", "mrpNo").readonly(choose);
                ISupplierBlock block = styleExtends.getCustomSearchButton(fdMrpNo);
                // Only the plain view gets the search button variant that also carries MaxRecord_,
                // seeded with 500 before the request is read.
                if (!choose) {
                    block = styleExtends.getCustomSearchButton(fdMrpNo, "MaxRecord_");
                    search.dataRow().setValue("MaxRecord_", 500);
                }
                search.addBlock(block);
                // These two values are written into hidden inputs of form2, which is how
                // createDAorMK and updatePurFlag receive mrpNo and level.
                String level = jspPage.getValue(buff, "level");
                String mrpNo = jspPage.getValue(buff, "mrpNo");
                // 数据查询区
                search.addBlock(formStyle.getString("阶次", "level").readonly(choose));
                // Status filter codes: empty for all, 0 pending, 1 approved, 2 not needed.
                search.addBlock(formStyle.getString("审核状态", "pur_status_").toMap("", "所有状态").toMap("0", "待审核").toMap(
                        "1", "已审核").toMap("2", "不需审核"));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The service receives the search form's row, including MaxRecord_ when it was
                // set; its dataOut feeds the grid.
                ServiceSign svr = TradeServices.SvrMrpBomDetail.search.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 输出表格数据
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("level", level);
                form2.addHidden("mrpNo", mrpNo);
                form2.addHidden("deptCode", "");
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField fdSelect = null;
                // Each checkbox is named items and carries the row's UID_; the action methods read
                // these with getParameterValues("items"), so unticked rows are never sent.
                if (choose) {
                    fdSelect = new StringField(grid, "选择", "select", 2).setAlign("center").setReadonly(true)
                            .setShortName("");
                    fdSelect.createText(
                            (DataRow record, HtmlWriter html) -> html.print("<input type=\"checkbox\" name=\"items\" value=\"%s\"/>",
                                    record.getString("UID_")));
                }
                ItField it = new ItField(grid);
                // The labels are listed in the same order as the status codes 0, 1 and 2 used by
                // the search filter.
                RadioField col9 = new RadioField(grid, "审核状态", "pur_status_", 3);
                col9.add("待审核", "已审核", "不需审核");
                TBLinkField col8 = new TBLinkField(grid, "生成的单据编号", "create_no_");
                TBLinkField col1 = new TBLinkField(grid, "订单单号", "make_no_", "make_it_");
                col1.setAlign("center");
                new StringField(grid, "UID_", "UID_");
                StringField col2 = new StringField(grid, "上阶料号", "parent_code_", 12);
                col2.setShortName("上阶料号");
                col2.setWidth(10);
                // Renders the parent part as a link to PartInfo in a new tab, using PDesc as the
                // text; PSpec is wrapped in a coloured font only when non-empty, so PDesc "Bolt"
                // with PSpec "M6" shows a Bolt link followed by a coloured M6, while an empty spec
                // adds nothing after the link.
                col2.createText((DataRow record, HtmlWriter html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", record.getString("parent_code_"));
                    url.setTarget("_blank");
                    String desc = record.getString("PDesc");
                    String spec = record.getString("PSpec");
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);
                    }
                    url.setName(desc);
                    html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(),
                            url.getName(), spec);

                });

                DescSpecField col3 = new DescSpecField(grid, "材料料号", "part_code_");
                col3.setWidth(10);
                col3.setShortName("");
                StringField col4 = new StringField(grid, "阶次", "level_", 3);
                DoubleField col6 = new DoubleField(grid, "库存", "Stock_", 3);
                DoubleField col7 = new DoubleField(grid, "建议采购", "ReqNum", 3);
                DoubleField col5 = new DoubleField(grid, "需求数量", "num_", 3);
                // Required and requested quantities are editable only in selection mode, where the
                // Save button posts the edited rows to save.
                col5.setReadonly(!choose);
                DoubleField col10 = new DoubleField(grid, "平衡量", "balanceNum", 3);
                // The balance figure links to PartInfoMRP for this row's material part code.
                col10.createUrl((DataRow record, UrlRecord url) -> {
                    url.setSite("PartInfoMRP");
                    url.putParam("code", record.getString("part_code_"));
                });
                DoubleField col11 = new DoubleField(grid, "请购数量", "reqNum_", 3);
                col11.setReadonly(!choose);
                OperaField opera3 = null;
                if (choose) {
                    opera3 = new OperaField(grid);
                    opera3.setField("opera3").setValue("复制");
                    opera3.setName("操作").setShortName("");
                    // Each copy link calls copy with this row's UID_, which then redirects back
                    // here in selection mode.
                    opera3.createUrl((DataRow record, UrlRecord url) -> {
                        url.setSite("FrmMrpBomDetail.copy");
                        url.putParam("uid", record.getString("UID_"));
                    });

                    // Footer buttons appear only when the search returned rows; for company
                    // numbers 164003 and 184022 the order button first opens the department panel
                    // through createDA, while all others call submitDA(true) directly, and phones
                    // get the shorter label.
                    if (!dataOut.eof()) {
                        UIFooter footer = jspPage.getFooter();
                        footer.setCheckAllTargetId("items");
                        if (!"164003".equals(this.getCorpNo()) && !"184022".equals(this.getCorpNo())) {
                            footer.addButton(this.getClient().isPhone() ? "转单" : "生成订单", "javascript:submitDA(true)");
                        } else {
                            footer.addButton(this.getClient().isPhone() ? "转单" : "生成订单", "javascript:createDA()");
                        }
                        // Save posts through updateData to FrmMrpBomDetail.save, which answers
                        // with a ResultMessage rather than a page.
                        footer.addButton("保存", "javascript:updateData('FrmMrpBomDetail.save')");
                    }

                    // 批量操作
                    UISheetUrl section = new UISheetUrl(toolbar);
                    section.setCaption("批次操作");
                    section.addUrl().setName("标识为不需审核")
                            .setSite("javascript:submitForm('form2','2','FrmMrpBomDetail.updatePurFlag')");
                    section.addUrl().setName("标识为待审核")
                            .setSite("javascript:submitForm('form2','0','FrmMrpBomDetail.updatePurFlag')");
                    section.addUrl().setName("建议采购->请购数量").setSite("javascript:copyReqNumToReqNum_()")
                            .setTitle("将建议采购栏位的值赋到请购数量栏位的值");
                    section.addUrl().setName("需求数量->请购数量").setSite("javascript:copyNeedNumToReqNum_()")
                            .setTitle("将需求数量栏位的值赋到请购数量栏位的值");
                    section.addUrl().setName("生成采购订单").setSite("javascript:submitDA(false)");
                }

                // Phone layout stacks fields into short table lines; fdSelect and opera3 are only
                // created in selection mode, so that branch alone includes them.
                if (this.getClient().isPhone()) {
                    if (choose) {
                        grid.addLine().addItem(fdSelect, it, col3, opera3);
                    } else {
                        grid.addLine().addItem(it, col3);
                    }
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2, col9).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col10, col11).setTable(true);
                }
                // 显示并清除缓存中的操作消息
                String msg = jspPage.getValue(buffd, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buffd.setValue("msg", "");
                }

            }
            return jspPage;
        }
    }

    /**
     * Copies one detail row by UID_; both the empty-UID case and the service result are reported
     * through the buffer message and the redirect to selection mode.
     */
    public IPage copy() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBomDetail")) {
            String uid = this.getRequest().getParameter("uid");
            if (Utils.isEmpty(uid)) {
                buff.setValue("msg", "明细的UID不允许为空！");
                return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
            }

            // The service receives a single row holding only UID_.
            ServiceSign svr = TradeServices.SvrMrpBomDetail.copy.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
        }
    }

    /**
     * Handles the Save button: the data parameter carries JSON for the edited rows, and the
     * outcome is printed to the response as a ResultMessage instead of redirecting.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // A dataset with no rows after parsing is refused before any service call, and the result
        // flag is left unset.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            super.getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomDetail")) {
            ServiceSign svr = TradeServices.SvrMrpBomDetail.save.callLocal(this, dataSet);
            if (svr.isFail()) {
                result.setMessage(svr.message());
            } else {
                result.setResult(true);
                result.setMessage("保存成功！");
            }
        }
        super.getResponse().getWriter().print(result);
    }

    /**
     * Creates orders from the ticked rows; opera is passed on to the service as choose, and when
     * it equals "true" the empty-selection message mentions both purchase and manufacturing
     * orders, otherwise only purchase orders.
     */
    public IPage createDAorMK() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBomDetail")) {
            String[] items = this.getRequest().getParameterValues("items");
            String choose = this.getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                if ("true".equals(choose)) {
                    buff.setValue("msg", "请选择要生成采购订单或制令订单的商品！");
                } else {
                    buff.setValue("msg", "请选择要生成采购订单的商品！");
                }

                return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
            }

            String deptCode = this.getRequest().getParameter("deptCode");
            // A department is demanded only for the two company numbers that open the department
            // panel, and only when opera is "true", mirroring the footer branch in execute.
            if("true".equals(choose)&&("164003".equals(this.getCorpNo())||"184022".equals(this.getCorpNo()))&&Utils.isEmpty(deptCode)){
                buff.setValue("msg", "部门不允许为空！");
                return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
            }

            String mrpNo = this.getRequest().getParameter("mrpNo");
            String level = this.getRequest().getParameter("level");

            // Head fields carry the plan, level, mode and department; one body row is appended per
            // ticked item, so items a and b give two rows with UID_ a and b.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("mrpNo", mrpNo);
            dataIn.head().setValue("level", level);
            dataIn.head().setValue("choose", choose);
            dataIn.head().setValue("DeptCode_",deptCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("UID_", item);
            }

            ServiceSign svr = TradeServices.SvrMrpBomDetail.createDAorMK.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // Each returned TBNo_ becomes a link: numbers starting with the DA type name open
                // TFrmTranDA.modify, any other opens TFrmTranMK.modify, so DA123 links to the
                // first and any other prefix to the second.
                StringBuffer msg = new StringBuffer("生成订单成功，单号为：");
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    if (tbNo.startsWith(TBType.DA.name())) {
                        msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else {
                        msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    }
                }
                // The message holds HTML anchors and is shown by execute after the redirect.
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
        }
    }

    /**
     * Sets the audit status of ticked rows; opera holds the status code from the batch link, and
     * every appended row receives that same pur_status_ together with its UID_.
     */
    public IPage updatePurFlag() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmMrpBomDetail")) {
            String[] items = this.getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要审核的商品！");
                return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
            }

            String status = this.getRequest().getParameter("opera");
            String mrpNo = this.getRequest().getParameter("mrpNo");
            String level = this.getRequest().getParameter("level");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("mrpNo", mrpNo);
            dataIn.head().setValue("level", level);

            for (String item : items) {
                dataIn.append();
                dataIn.setValue("UID_", item);
                dataIn.setValue("pur_status_", status);
            }

            ServiceSign svr = TradeServices.SvrMrpBomDetail.updatePurStatus.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "操作成功！");
            }
            return new RedirectPage(this, "FrmMrpBomDetail").put("choose", "true");
        }
    }

    /**
     * Dispatch of the requested function id goes straight to the base class default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
