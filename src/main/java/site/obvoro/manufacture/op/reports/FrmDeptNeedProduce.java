/*
 * Renders a production task query page that searches, per reporting department, the order lines
 * still waiting for a work report, and lets the user turn checked lines into a work report.
 * execute builds the search form with default values and returns early until a search is
 * submitted. It then calls either the searchAllOrder or the search service of SvrDeptNeedProduce
 * and shows the result in a grid with a checkbox on each row. The checked values are posted to
 * appendToOP, which calls the appendToOP service and redirects back to this form. Both methods
 * open a per-user MemoryBuffer keyed by the user code and the form name; appendToOP writes its
 * outcome into the buffer's msg entry, and execute shows that message and clears it on the next
 * load.
 */
package site.obvoro.manufacture.op.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TMake", name = "生产任务查询", group = MenuGroupEnum.管理报表)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmDeptNeedProduce extends CustomForm {

    /**
     * Department codes that, for the two corporations checked in execute, send the search to
     * searchAllOrder instead of the regular search service. Other corporations never compare
     * against these codes.
     */
    private static final String Dept_一车间开料 = "100500041001";
    private static final String Dept_一车间包装 = "100500041013";
    private static final String Dept_二车间开料 = "100500051001";
    private static final String Dept_二车间包装 = "100500051013";

    /**
     * Builds the page in a fixed order: header, footer and toolbar, then scripts and the hidden
     * report dialog, then the search form. Only when the request carries submit or pageno does it
     * go on to call the service and build the grid.
     */
    @Override
    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产任务查询");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("生成报工单", "javascript:appendToOP();");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按部门查询需要报工的明细");

        // Uses the same buffer key as appendToOP, so messages written there after a redirect are
        // read here. The try-with-resources block closes the buffer before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmDeptNeedProduce"})) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/make/op/FrmDeptNeedProduce.js");
            // Hidden block holding the target department, work type and warehouse inputs for
            // generating a report. Work type defaults to value 1, and value 2 is the option that
            // appendToOP treats as not needing a target department.
            jspPage.appendContent(html -> {
                html.println("<div id='appendToOP' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 0'>");
                html.println("转至部门：<input id='TakeDept' type='hidden' name='TakeDept' />");
                html.println("<input id='TakeName' name='TakeName' readonly='readonly' placeholder='请选择转至部门'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('TakeDept,TakeName')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -1.9em'>");
                html.println("类　　别：<select id='WorkType' name='WorkType' style='width:13em'>");
                html.println("<option value='0'>初始登记</option>");
                html.println("<option value='1' selected='selected'>制程移转</option>");
                html.println("<option value='2'>最终制程</option>");
                html.println("</select>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("仓　　别：<input id='WHCode' name='WHCode' readonly='readonly' placeholder='请选择仓别'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('WHCode')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToOP()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults the date range to the first day of the month six months back through today.
            // For example, if today falls in month 8, the From date becomes the first day of month
            // 2.
            dataIn.setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Month, -6).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate());
            search.action("FrmDeptNeedProduce").buffer(buff).dataRow(dataIn).strict(false);

            // Controls the display mode of the order number and product class blocks: hidden by
            // default on phones, selectable on PC. The PC branch also switches to the PC search
            // template.
            int display = ViewDisplay.默认隐藏.ordinal();
            // jsp模板名
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 商品搜索
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "SearchText_")));
            // 报工起始
            search.addBlock(formStyle.getDateRange("报工起始", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true));
            // 拿取默认用户对应的部门
            search.addBlock(formStyle.getCodeName("报工部门", "DeptCode_", "showDepartmentDialog")
                    .placeholder("请点击获取部门"));
            // 默认部门编码
            String deptCode = Application.getBean(LineDepartment.class).getValue(this);
            // 默认部门名称
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Looks up the name of the user's default line department through a batch entity
            // cache. Both code and name are placed in dataIn so the department picker starts
            // filled.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            dataIn.setValue("DeptCode_", deptCode);
            dataIn.setValue("DeptCode__name", deptName);
            // 订单
            search.addBlock(formStyle.getString("订单单号", "OrdNo_")).display(display);
            // 制程名称
            search.addBlock(formStyle.getCodeName("制程名称", "ProcCode_", "showBOMProcessDialogDialog")
                    .field("ProcCode_,ProcName_")
                    .placeholder("请点击获取制程"));
            // 商品类别
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog("showProductClassDialog").placeholder("请点击选择大类")
                    .readonly(true))
                    .display(display);
            // 管理编号
            search.addBlock(formStyle.getString("管理编号", "ManageNo_")
                    .autofocus(true));

            // 是否是客制化公司
            boolean isCustom = "204017".equals(getCorpNo()) || "204020".equals(getCorpNo());
            // Material and craft search fields are only offered to the two listed corporations.
            // The same flag adds the material column to the grid below.
            if (isCustom) {
                // 材质
                search.addBlock(formStyle.getString("材质", "PartType_"));
                // 工艺
                search.addBlock(formStyle.getString("工艺", "Remark_"));
            }
            // 未完成
            search.addBlock(formStyle.getBoolean("只查未完成单据", "MKFinish_"));
            // 默认只查未完成
            dataIn.setValue("MKFinish_", true);
            // The defaults set on dataIn above have to be in place before loadConfig and readAll,
            // which fill the form row from saved settings and from the request.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The product class arrives as one string joined by "->". If it is blank, String.split
            // returns a single empty element, so Class1_ is set to an empty string and Class2_ and
            // Class3_ are left unset.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // On a first visit, with neither a submit nor a page number, no query is run. Any
            // pending message from appendToOP is still shown once and then cleared.
            if (getRequest().getParameter("submit") == null && getRequest().getParameter("pageno") == null) {
                // 未执行查询时，直接返回
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
            // Copies the search row so that the class levels added below do not change the form's
            // own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr;
            // For the two listed corporations, choosing any of the four department constants
            // queries all orders; every other case uses the regular search service.
            if ("204020".equals(getCorpNo()) || "204017".equals(getCorpNo())) {
                // 一车间、二车间的开料、包装部门
                String dept = search.dataRow().getString("DeptCode_");
                if (dept.equals(Dept_一车间开料) || dept.equals(Dept_一车间包装)
                        || dept.equals(Dept_二车间开料) || dept.equals(Dept_二车间包装)) {
                    // 查询所有订单
                    svr = ManufactureServices.SvrDeptNeedProduce.searchAllOrder.callLocal(this, headIn);
                } else {
                    // 调用常规查询服务
                    svr = ManufactureServices.SvrDeptNeedProduce.search.callLocal(this, headIn);
                }
            } else {
                // 调用常规查询服务
                svr = ManufactureServices.SvrDeptNeedProduce.search.callLocal(this, headIn);
            }
            // If the service fails, its message is shown and the page is returned without a grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // form2 carries hidden takeDept, workType and whCode fields. appendToOP reads these
            // request parameters along with the checked boxes.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.addHidden("takeDept", "");
            acForm.addHidden("workType", "");
            acForm.addHidden("whCode", "");

            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // Each checkbox value joins order number, line number and process code with backticks,
            // in the order appendToOP splits them. The name checkBoxName must match both the
            // footer's check-all target and appendToOP's parameter name.
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record1, html) -> {
                String ordNo = record1.getString("OrdNo_");
                String it1 = record1.getString("OrdIt_");
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", ordNo, it1, record1.getString("ProcCode_"));
            });

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
            // 订单日期
            DateField col3 = new DateField(grid, "订单日期", "TBDate_");
            StringField col11 = new StringField(grid, "管理编号", "ManageNo_", 5);
            // 品名规格
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col12 = null;
            // 是否是客制化公司
            if (isCustom) {
                // 材质
                col12 = new StringField(grid, "材质", "PartType_", 5);
            }
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            StringField col7 = new StringField(grid, "制程", "ProcName_", 5);
            DoubleField col8 = new DoubleField(grid, "生产数量", "MakeNum_", 4);
            DoubleField col6 = new DoubleField(grid, "转入数量", "InNum_", 4);
            DoubleField col10 = new DoubleField(grid, "转出数量", "OutNum_", 4);
            DoubleField col9 = new DoubleField(grid, "加工单价", "OriUP_", 4);
            // A second grid line holds a blank cell followed by the craft and remark cells.
            AbstractGridLine line1 = grid.getLine(1);
            // 跳过第一列
            new StringField(line1, "", "_blank");
            // 添加 工艺 行
            new StringField(line1, "工艺", "PRemark");
            // 添加 备注 行
            new StringField(line1, "备注", "Remark_");
            // Cell 1 spans 5 columns and cell 2 spans the master field count minus 6, so together
            // with the one-column blank cell the line matches the master row width. For example,
            // 12 master fields give 1 + 5 + 6 = 12.
            line1.getCell(1).setColSpan(5);
            line1.getCell(2).setColSpan(grid.getMasterLine().getFields().size() - 6);
            // On phones the fields are regrouped into stacked lines. On PC the note line is shown
            // only when Remark_ or PRemark is non-empty; a row with both empty hides it.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col4);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col11, col12).setTable(true);
                grid.addLine().addItem(col5, col7).setTable(true);
                grid.addLine().addItem(col6, col10).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            } else {
                // 设置只有在有工艺要求、或者有备注的明细才显示
                grid.setBeforeOutput((line1Bak) -> {
                    line1Bak.setVisible(!"".equals(line1Bak.dataSet().getString("Remark_")) ||
                            !"".equals(line1Bak.dataSet().getString("PRemark")));
                });
            }

            // Shows and clears any buffered message after the grid has been built, so one message
            // is displayed once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // 页面渲染
        return jspPage;
    }

    /**
     * Builds a work report from the checked rows. Every exit stores a message in the shared buffer
     * and redirects to execute, which displays it.
     */
    public IPage appendToOP() {
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmDeptNeedProduce"})) {
            // Nothing checked means no service call; getParameterValues gives null when no box was
            // checked.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要生成报工单的明细");
                return new RedirectPage(this, "FrmDeptNeedProduce");
            }

            // The reporting department comes from the per-user buffer bound to the search form,
            // not from this request, so it reflects the last search.
            String deptCode = buff.getString("DeptCode_");
            String takeDept = getRequest().getParameter("takeDept");
            String workType = getRequest().getParameter("workType");
            String whCode = getRequest().getParameter("whCode");
            if (deptCode == null || "".equals(deptCode)) {
                buff.setValue("msg", "报工部门不允许为空！");
                return new RedirectPage(this, "FrmDeptNeedProduce");
            }
            // A target department is required unless the work type is 2.
            if (!"2".equals(workType)) {
                if (takeDept == null || "".equals(takeDept)) {
                    buff.setValue("msg", "非最终制程，转出部门不允许为空！");
                    return new RedirectPage(this, "FrmDeptNeedProduce");
                }
            }
            // A missing warehouse falls back first to the user's local default outbound warehouse,
            // then, if that is empty, to the corporation default.
            if (whCode == null || "".equals(whCode)) {
                whCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
                whCode = "".equals(whCode) ? DefaultCWCode.getString(this) : whCode;
            }
            DataSet dataIn = new DataSet();
            dataIn.head()
                    .setValue("DeptCode_", deptCode)
                    .setValue("TakeDept_", takeDept)
                    .setValue("WorkType_", workType)
                    .setValue("WHCode_", whCode);
            // Splits each checkbox value back into its parts. String.split drops trailing empty
            // strings, so "A`1`" yields two elements and ProcCode_ is set to an empty string.
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("OrdNo_", arr[0]);
                dataIn.setValue("OrdIt_", arr[1]);
                if (arr.length > 2) {
                    dataIn.setValue("ProcCode_", arr[2]);
                } else {
                    dataIn.setValue("ProcCode_", "");
                }
            }
            ServiceSign svr = ManufactureServices.SvrDeptNeedProduce.appendToOP.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // On success the new report number is wrapped in a link to its edit page inside
                // the buffered message.
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String url = String.format("<a href=\"TFrmBOMDayProduce.modify?tbNo=%s\" target=\"_blank\">%s</a>", tbNo, tbNo);
                buff.setValue("msg", String.format("已成功生成报工单，报工单号：%s", url));
            }
        }
        return new RedirectPage(this, "FrmDeptNeedProduce");
    }

    /**
     * Passes function ids to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
