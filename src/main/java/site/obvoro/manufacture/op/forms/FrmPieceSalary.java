/*
 * Provides a piece-rate salary report in two views: a monthly summary per staff member (execute)
 * and a line-by-line detail for one staff member and month (detail). Each view fills a search
 * form, calls a local SvrPieceSalary service, and renders the returned DataSet as stacked blocks
 * on phones or as a grid on desktops, with the salary_ total in the toolbar. Each summary row
 * links to detail with staff_code_, staff_name_ and ym_. The detail footer submits to recalculate,
 * which redirects back to detail. recalculate and detail share the per-user MemoryBuffer named
 * FrmPieceSalary.detail, which carries a one-time message ("msg") between them. exportExcel serves
 * the export link that detail places on its toolbar.
 */
package site.obvoro.manufacture.op.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope makes the container build a new instance on every lookup, so per-request
 * state in the form is not shared; opening any page needs the hr.report.salary.compute permission.
 */
@Webform(module = "hr", name = "计件薪资结算汇总", group = MenuGroupEnum.管理报表)
@Permission("hr.report.salary.compute")
@Component
@Scope("prototype")
public class FrmPieceSalary extends CustomForm {

    /**
     * Shows the summary: search criteria default to the current month, the search service is
     * called with the criteria after request values are read, and one row is rendered per returned
     * record, each with a link to detail.
     */
    @Submenu(order = 0, subname = "汇总", parent = "")
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("计件薪资结算汇总");
        UIToolbar toolBar = jspPage.getToolBar();

        // The buffer is keyed by the current user and FrmPieceSalary, separate from the
        // FrmPieceSalary.detail key used by detail and recalculate; try-with-resources closes it
        // before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPieceSalary")) {
           
            //查询默认条件起始月
            DataRow dataRow = new DataRow();
            // Both bounds start as the same current year-month, so the first unfiltered view
            // covers a single month.
            FastDate date = new FastDate();
            dataRow.setValue("start_ym_", date.getYearMonth());
            dataRow.setValue("end_ym_", date.getYearMonth());

            //创建表单
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            form.templateId(FrmPieceSalary.class.getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = form.defaultStyle();

            //添加Block
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName("员工姓名", "staff_code_", DialogConfig.showstaffSupDialog())));
            form.addBlock(style.getNumber("起始年月", "start_ym_").dialog(DialogConfig.showYMDialog())
                    .required(true)).display(0);
            form.addBlock(style.getNumber("截止年月", "end_ym_").dialog(DialogConfig.showYMDialog())
                    .required(true)).display(0);

            form.loadConfig(this);
            // readAll runs after loadConfig and before the service call, so form.dataRow() below
            // carries the submitted criteria in place of, or on top of, the defaults.
            form.readAll(getRequest(), "submit");

            //服务调用入口
            ServiceSign svr = ManufactureServices.SvrPieceSalary.search.callLocal(this, form.dataRow());
            // On failure the page is returned with only the service message: no rows and no salary
            // total are built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            //返回集合定义
            DataSet dataOut = svr.dataOut();
            //手机端显示Chunk
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                //添加Block
                VuiBlock310101 monthBlock = new VuiBlock310101(chunk);
                monthBlock.slot0(blockStyle.getIt());//序号
                monthBlock.slot1(blockStyle.getRowString2("年月", "ym_"));//年月
                // The lambda reads dataOut's current record each time it runs, so each link
                // carries the staff code, name and month of the record the cursor is on; detail
                // reads back exactly these three parameters.
                monthBlock.slot2(blockStyle.getOpera(() -> {
                    UIUrl url = new UIUrl();
                    url.setSite("FrmPieceSalary.detail").putParam("staff_code_", dataOut.getString("staff_code_"))
                       .putParam("staff_name_", dataOut.getString("staff_name_"))
                       .putParam("ym_", dataOut.getString("ym_"));
                    return url.getHref();
                }));//操作
                VuiBlock2101 salaryBlock = new VuiBlock2101(chunk);
                salaryBlock.slot0(blockStyle.getRowString2("员工姓名", "staff_name_"));//员工姓名
                salaryBlock.slot1(blockStyle.getRowNumber("薪资", "salary_"));//薪资
                VuiBlock1101 creatorBlock = new VuiBlock1101(chunk);
                creatorBlock.slot0(blockStyle.getRowString2("创建人员", "create_name_"));//创建人员
            } else {
                //电脑端显示Grid
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.dataSet(dataOut);
                grid.templateId(FrmPieceSalary.class.getSimpleName() + "_detail_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();

                //添加栏位
                grid.addBlock(gridStyle.getIt());//序号
                grid.addBlock(gridStyle.getNumber("年月", "ym_", 5));//年月
                grid.addBlock(gridStyle.getString("员工姓名", "staff_name_", 5));//员工姓名
                grid.addBlock(gridStyle.getNumber("薪资", "salary_", 5));//薪资
                grid.addBlock(gridStyle.getString("创建人员", "create_name_", 6));//创建人员
                // Same link as the phone layout, built here through the grid's url callback.
                grid.addBlock(gridStyle.getOpera(5)).onCallback("url", () -> {
                    UIUrl url = new UIUrl();
                    url.setSite("FrmPieceSalary.detail").putParam("staff_code_", dataOut.getString("staff_code_"))
                       .putParam("staff_name_", dataOut.getString("staff_name_"))
                       .putParam("ym_", dataOut.getString("ym_"));
                    return url.getHref();
                }).display(0);//操作

                // Configuration is loaded after all columns are added, so it applies to the full
                // column set.
                grid.loadConfig(this);//加载配置
            }

            // SumRecord totals salary_ across the rows of dataOut; for example, two rows of 1200.5
            // and 800 give 2000.5, shown as the toolbar's total salary.
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("salary_").run();
            UISheetLine sheetHelp = new UISheetLine(toolBar);
            sheetHelp.setCaption("数据合计");
            new StrongItem(sheetHelp).setName("总薪资").setValue(sumRecord.getDouble("salary_"));
        }
        return jspPage;
    }

    /**
     * Shows one staff member's piece-work lines for one month. The date range comes from the ym_
     * parameter, and the staff member is fixed and read-only. The footer button posts to
     * recalculate, and any message left by recalculate is shown once here.
     */
    @Submenu(order = 1, subname = "明细", parent = "")
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("计件薪资结算明细");
        header.addLeftMenu("FrmPieceSalary", "计件薪资结算汇总");
        UIToolbar toolBar = jspPage.getToolBar();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("重新计算", "javascript:submitForm('form1','','FrmPieceSalary.recalculate')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPieceSalary.detail")) {
            // Staff code and name are resolved through jspPage.getValue with the detail buffer,
            // not straight from the request.
            String staffCode = jspPage.getValue(buff, "staff_code_");
            String staffName = jspPage.getValue(buff, "staff_name_");

            // ym_ arrives from the summary link; when it is absent, for example after the redirect
            // from recalculate, the current date is used instead.
            String ym = this.getRequest().getParameter("ym_");
            FastDate date;
            if (!Utils.isEmpty(ym)) {
                date = new FastDate(ym);
            } else {
                date = new FastDate();
            }
            VuiForm search = new VuiForm(jspPage.getContent());

            DataRow dataRow = new DataRow();
            // toMonthBof and toMonthEof turn the chosen date into that month's first and last day,
            // so the range always spans one whole calendar month.
            dataRow.setValue("start_time_", date.toMonthBof());
            dataRow.setValue("end_time_", date.toMonthEof().toFastDate());
            dataRow.setValue("staff_code_", staffCode);
            dataRow.setValue("staff_name_", staffName);
            dataRow.setValue("staff_code__name", staffName);
            // Only an explicit ym_ overwrites the range held in the buffer; without it the values
            // already stored there are left untouched.
            if (!Utils.isEmpty(ym)) {
                buff.setValue("start_time_", dataRow.getString("start_time_"));
                buff.setValue("end_time_", dataRow.getString("end_time_"));
            }
            search.dataRow(dataRow);

            search.buffer(buff);
            search.strict(false);

            //根据终端判断属性是否隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_detail_search");
            if (!isPhone()) {
                //电脑端显示
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_detail_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDateRange("日期范围", "start_time_", "end_time_").required(true)));

            // The staff field is read-only and always shown, because the page is scoped to the
            // staff member chosen in the summary.
            search.addBlock(style.getCodeName("员工姓名", "staff_code_", DialogConfig.showstaffSupDialog())
                    .readonly(true)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getCodeName("部门名称", "dept_code_", DialogConfig.showDepartmentDialog())
                    .readonly(true)).display(display);
            search.addBlock(style.getCodeName("商品名称", "part_code_", DialogConfig.showProductDialog())
                    .readonly(true)).display(display);

            //加载配置
            search.loadConfig(this);
            // Submitted request values override the defaults set above before the row is passed to
            // searchDetail.
            search.readAll(this.getRequest(), "submit");

            //服务调用入口
            ServiceSign svr = ManufactureServices.SvrPieceSalary.searchDetail.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            //返回集合定义
            DataSet dataOut = svr.dataOut();

            UIForm detailForm = new UIForm(jspPage.getContent());

            // Phones get stacked blocks holding the same fields as the desktop grid below.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(detailForm);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                //添加Block
                VuiBlock2101 dateBlock = new VuiBlock2101(chunk);
                dateBlock.slot0(blockStyle.getIt());//序号
                dateBlock.slot1(blockStyle.getRowString2("日期", "date_"));//日期
                VuiBlock1101 tbNoBlock = new VuiBlock1101(chunk);
                tbNoBlock.slot0(chunkStyle.getTBLinkField("报工单号", "tb_no_").row());//报工单号
                VuiBlock2101 staffBlock = new VuiBlock2101(chunk);
                staffBlock.slot1(blockStyle.getRowString2("部门名称", "dept_name_"));//部门名称
                staffBlock.slot0(blockStyle.getRowString2("员工姓名", "staff_name_"));//员工姓名
                VuiBlock1101 partBlock = new VuiBlock1101(chunk);
                partBlock.slot0(chunkStyle.getDescSpecField(dataOut, "商品名称", "descSpec", "part_code_").row());//商品名称
                VuiBlock2101 priceBlock = new VuiBlock2101(chunk);
                priceBlock.slot1(blockStyle.getRowNumber("单价", "ori_up_"));//单价
                priceBlock.slot0(blockStyle.getRowNumber("数量", "num_"));//数量
                VuiBlock2101 salaryBlock = new VuiBlock2101(chunk);
                salaryBlock.slot1(blockStyle.getRowNumber("薪资", "salary_"));//薪资
                salaryBlock.slot0(blockStyle.getRowNumber("职位系数", "post_coefficient_"));//职位系数
                VuiBlock2101 qualityBlock = new VuiBlock2101(chunk);
                qualityBlock.slot1(blockStyle.getRowNumber("合格系数", "qualitya_"));//合格系数
                qualityBlock.slot0(blockStyle.getRowNumber("让步系数", "qualityb_"));//让步系数
                VuiBlock2101 capacityBlock = new VuiBlock2101(chunk);
                capacityBlock.slot1(blockStyle.getRowNumber("不合格系数", "qualityc_"));//不合格系数
                capacityBlock.slot0(blockStyle.getRowNumber("产能系数", "flow_capacity_"));//产能系数
            } else {

                // The desktop view uses the classic DataGrid and field classes rather than
                // VuiGrid, with one column per phone slot.
                DataGrid grid = jspPage.createGrid(detailForm, dataOut);
                new ItField(grid).setAlign("center");
                new StringField(grid, "日期", "date_", 5);
                new TBLinkField(grid, "报工单号", "tb_no_");
                new StringField(grid, "部门名称", "dept_name_", 5);
                new StringField(grid, "员工姓名", "staff_name_", 5);
                new DescSpecField(grid, "商品名称", "part_code_");
                new DoubleField(grid, "单价", "ori_up_");
                new DoubleField(grid, "数量", "num_");
                new DoubleField(grid, "薪资", "salary_");
                new DoubleField(grid, "职位系数", "post_coefficient_");
                new DoubleField(grid, "合格系数", "qualitya_");
                new DoubleField(grid, "让步系数", "qualityb_");
                new DoubleField(grid, "不合格系数", "qualityc_");
                new DoubleField(grid, "产能系数", "flow_capacity_");
            }

            //计算当页薪资总和数据
            SumRecord sumRecord = new SumRecord(dataOut);
            sumRecord.addField("salary_").run();
            UISheetLine sheetHelp = new UISheetLine(toolBar);
            sheetHelp.setCaption("数据合计");
            new StrongItem(sheetHelp).setName("总薪资").setValue(sumRecord.getDouble("salary_"));

            //添加导出按钮
            new UISheetExportUrl(toolBar).addUrl().setSite("FrmPieceSalary.exportExcel").setName("导出到excel")
                                         .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // The message is shown once and then cleared to an empty string, so a later reload of
            // detail does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Starts a recalculation for the submitted range, at most once per user every ten minutes, and
     * always redirects back to detail. The outcome message goes into the shared buffer for detail
     * to show.
     */
    public IPage recalculate() {  
        // The range comes from the posted form, not from the buffer; a missing parameter reaches
        // the service as null.
        String startTime = getRequest().getParameter("start_time_");
        String endTime = getRequest().getParameter("end_time_");
        
        //防止频繁重新计算
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPieceSalary.detail");
             Redis redis = JedisFactory.getRedis()) {
            // setnx returns 0 when the key already exists, meaning a lock from a recent click is
            // still alive. The lock key is this user's detail buffer key, so one user's clicks
            // never block another user's.
            if (redis.setnx(buff.getKey(), "lock") == 0L) {
                buff.setValue("msg", "每10分钟只能点1次");
                return new RedirectPage(this, "FrmPieceSalary.detail");
            }
            //设置过期时间10分钟 如已经过了10分钟超时会自动删除key
            redis.expire(buff.getKey(), 600L);

            ServiceSign svr = ManufactureServices.SvrPieceSalary.recalculate.callLocal(this,
                    DataRow.of("start_time_", startTime, "end_time_", endTime));
            // On success the message only says the recalculation is running; the result is not
            // awaited, and detail shows figures from its own fresh search.
            buff.setValue("msg", svr.isFail() ? svr.message() : "重新计算中，请等待");
            return new RedirectPage(this, "FrmPieceSalary.detail");
        }
    }

    /**
     * Hands the export to ExportExcelQueue, naming detail as the page to export and this method as
     * the export endpoint.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPieceSalary.detail", "FrmPieceSalary.exportExcel");
    }

    /**
     * Every funcId is passed straight to the base class's default handling; this form adds no
     * dispatch of its own.
     */
    @Override
    public String _call(String funcId) throws Exception {  
        return super.callDefault(funcId);
    }
}
