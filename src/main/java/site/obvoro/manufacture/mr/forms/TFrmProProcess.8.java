package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.DynamicDoubleField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 生产进度表
 */
@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    // 合并明细
    public IPage mergeDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要合并的生产记录！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            DataSet dataIn = new DataSet();
            for (var item : items) {
                // Each selected value is "tbNo`it"; an entry with no backtick makes args[1] throw
                // ArrayIndexOutOfBoundsException.
                String[] args = item.split("`");
                // The check sits inside the loop, so a single non-MK entry rejects the whole batch
                // before any service call.
                if (!args[0].startsWith(TBType.MK.name())) {
                    buff.setValue("msg", "只可以勾选MK单进行合并操作！");
                    return new RedirectPage(this, "TFrmProProcess");
                }
                dataIn.append();
                dataIn.setValue("TBNo_", args[0]);
                dataIn.setValue("It_", args[1]);
            }
            var svr = TradeServices.TAppTranOD.mergeDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                var msg = new StringBuilder("合并明细成功，合并后单号：");
                DataSet dataOut = svr.dataOut();
                // Every order number returned by the merge is appended as a link to its MK edit
                // page.
                for (var rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href='TFrmTranMK.modify?tbNo=%s'>%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }
            // Both the success and failure messages reach the page through the shared buffer,
            // which the page reads and then clears.
            return new RedirectPage(this, "TFrmProProcess");
        }
    }

    public IPage proPassRate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("生产合格率统计");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProProcess.proPassRate")) {
            // 查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow row = new DataRow();
            // Default range runs from the first day of the month four months back up to today,
            // e.g. opening in June starts the range on 1 February.
            row.setValue("TBDate_From", new Datetime().inc(Datetime.DateType.Month, -4).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate())
                    .setValue("MaxRecord_", 500);
            search.action("TFrmProProcess.proPassRate").buffer(buff).dataRow(row).strict(false);
            // On phones the optional filters start hidden; on PC they can be chosen, and a
            // separate template id keeps the two layouts' saved configs apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_proPassRate_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_proPassRate_search_pc");//按自己的名字加尾区分
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle
                    .getDateRange("单据日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(formStyle.getString("商品类别", "partClass")
                    .dialog("showProductClassDialog").readonly(true)).display(display);
            search.addBlock(formStyle.getCodeName("搜索客户", "CusCode_",
                    DialogConfig.showCusDialog()).placeholder("请点击选择获取客户")).display(display);
            search.addBlock(formStyle.getString("品名查询", "Desc_"));
            search.addBlock(formStyle.getString("规格查询", "Spec_"));
            search.addBlock(formStyle.getString("管理编号", "ManageNo"));
            search.addBlock(formStyle.getCodeName("报工部门", "DeptCode_",
                    "showDepartmentDialog").placeholder("请点击获取生产部门"))
                    .display(display);
            // For this one corp number the staff filter and column are titled as assistant staff
            // instead of reporting staff; the same title is reused for col15.
            String staffCodeTitle = "224023".equals(getCorpNo()) ? "辅助人员" : "报工人员";
            search.addBlock(formStyle.getCodeName(staffCodeTitle, "StaffCode_",
                    "showWorker"))
                    .display(display);
            search.addBlock(formStyle.getString("结案状态", "MKFinish_")
                    .toMap("", "全部状态").toMap("0", "未完成")
                    .toMap("1", "已完成").toMap("2", "已结案").toMap("3", "未完成+已完成"));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // With an empty partClass, split returns one empty element, so Class1_ is set to ""
            // rather than left unset.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // The service is called only when the form was submitted or a page number is given; a
            // first open shows just the search form and any stored message.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                var dataIn = new DataRow();
                dataIn.copyValues(search.dataRow());
                // Class levels map by position from a "a->b->c" path; any segment beyond the third
                // is ignored.
                if (partClass.length > 0) {
                    dataIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    dataIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    dataIn.setValue("Class3_", partClass[2]);
                }
                var svr = ManufactureServices.TAppODToTB.searchProPassRate.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The query parameters are kept in the buffer under "searchField".
                buff.setValue("searchField", dataIn.toString());

                // 数据合计
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetLine section4 = new UISheetLine(toolbar);
                section4.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);

                // 数据列表
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("receiveDate", "");
                form2.addHidden("splitRemark", "");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                col1.setWidth(8);
                StringField col2 = new StringField(grid, "订序", "It_", 3);
                CusField col3 = new CusField(grid, "客户简称", "CusCode_",
                        "CusName_");
                StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 8);
                StringField col5 = new StringField(grid, "报工部门", "DeptName_", 6);
                StringField col6 = new StringField(grid, "派工单号", "WPNo_", 8);
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmWorkPlan.modifyWork");//查看派工单
                    url.putParam("tbNo", ds.getString("TBNo_"));
                    url.setTarget("_blank");
                });

                StringField col7 = new StringField(grid, "报工单号", "PBNo", 8);
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmBOMDayProduce.modify");//查看报工单
                    url.putParam("tbNo", ds.getString("PBNo"));
                    url.setTarget("_blank");
                });

                DescSpecField col8 = new DescSpecField(grid, "品名规格", "PartCode_");
                col8.setShortName("");
                DoubleField col9 = new DoubleField(grid, "订单数", "Num_", 4);
                DoubleField col10 = new DoubleField(grid, "派工数", "PlanNum_", 4);
                List<DoubleField> cols = new ArrayList<>();
                // The head field "set" is read as a bracketed, comma-separated list of "code`name"
                // entries; brackets are stripped before splitting. Each entry must contain a
                // backtick, otherwise arr[1] throws ArrayIndexOutOfBoundsException.
                String procSetText = dataOut.head().getString("set").replace("[", "").replace("]", "");
                String[] procItems = procSetText.split(",");
                for (String item : procItems) {
                    if (!Utils.isEmpty(item)) {
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        // Only entries with a non-empty name get a column and a total, and the
                        // summary loop below applies the same test, so the column set and the
                        // totals row stay matched.
                        if (!Utils.isEmpty(procName)) {
                            DynamicDoubleField col = new DynamicDoubleField(grid, procName, procCode, 4);
                            col.createUrl((record, url) -> {
                                // 查看生产工序详情列表串查到生产工序流水记录表
                                url.setSite("TFrmProProcess.detailOP");
                                url.putParam("procCode", procCode);
                                url.putParam("tbNo", record.getString("TBNo_"));
                                url.putParam("it", record.getString("It_"));
                                url.setTarget("_blank");
                            });
                            // Each process code becomes a summed field; totals are read back by
                            // the same code after sum.run().
                            sum.addField(procCode);
                            cols.add(col);
                        }
                    }
                }
                DoubleField col11 = new DoubleField(grid, "合格", "Reject_1", 4);
                col11.createUrl((record, url) -> {
                    // Links are built only when the quantity is positive, so zero cells show no
                    // link; all four reject columns open the same detail page with status 1.
                    if (record.getDouble("Reject_1") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col12 = new DoubleField(grid, "让步接收", "Reject_2", 4);
                col12.createUrl((record, url) -> {
                    if (record.getDouble("Reject_2") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col13 = new DoubleField(grid, "不合格", "Reject_3", 4);
                col13.createUrl((record, url) -> {
                    if (record.getDouble("Reject_3") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });
                DoubleField col14 = new DoubleField(grid, "废品", "Reject_4", 4);
                col14.createUrl((record, url) -> {
                    if (record.getDouble("Reject_4") > 0) {
                        url.setSite("TFrmBOMDayProduce.prodayDetail");
                        url.putParam("tbNo", record.getString("PBNo"));
                        url.putParam("status", "1");
                        url.setTarget("_blank");
                    }
                });

                StringField col15 = new StringField(grid, staffCodeTitle, "StaffCodesName_", 4);
                DoubleField col16 = new DoubleField(grid, "合格率(%)", "Passrate", 4);
                StringField col17 = new StringField(grid, "结案否", "MKFinish_", 4);
                col17.setAlign("center");
                col17.createText((record, html) -> {
                    // Codes 0 to 2 get fixed labels; any other value, such as 3 from the combined
                    // filter, is printed as the raw number.
                    int mkFinish = record.getInt("MKFinish_");
                    switch (mkFinish) {
                        case 0 -> html.print("<font style=\"color: red;\">未完成</font>");
                        case 1 -> html.print("<font style=\"color: #18de51;\">已完成</font>");
                        case 2 -> html.print("已结案");
                        default -> html.print(mkFinish + "");
                    }
                });

                // The line layout is set only for phones; on other clients the grid keeps its
                // default column order.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);

                    // 工序列每行放两列
                    for (int i = 0; i < cols.size(); i++) {
                        DoubleField procCol = cols.get(i);
                        // The counter is advanced here so each pass consumes two process columns;
                        // when the count is odd the last column gets a line of its own. Example: 5
                        // columns give pairs (0,1), (2,3) and a single 4.
                        if (++i == cols.size()) {
                            grid.addLine().addItem(procCol).setTable(true);
                        } else {
                            grid.addLine().addItem(procCol, cols.get(i)).setTable(true);
                        }
                    }

                    // col7 is placed on this line as well as on the earlier one with col6.
                    grid.addLine().addItem(col8, col7).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col15, col16).setTable(true);
                }

                // All fields must be registered before run(); getDouble is called only after it,
                // so moving run() earlier would leave the process and reject totals unsummed.
                sum.addField("Reject_1", "Reject_2", "Reject_3", "Reject_4");
                sum.run();
                // The same list is parsed a second time so the totals appear in the same order as
                // the grid columns.
                for (String item : procItems) {
                    if (!Utils.isEmpty(item)) {
                        String[] arr = item.trim().split("`");
                        String procCode = arr[0];
                        String procName = arr[1];
                        if (!Utils.isEmpty(procName)) {
                            new StrongItem(section4).setName(procName).setValue(sum.getDouble(procCode));
                        }
                    }
                }

                new StrongItem(section4).setName("合格数").setValue(sum.getDouble("Reject_1"));
                new StrongItem(section4).setName("让步接收数").setValue(sum.getDouble("Reject_2"));
                new StrongItem(section4).setName("不合格数").setValue(sum.getDouble("Reject_3"));
                new StrongItem(section4).setName("废品数").setValue(sum.getDouble("Reject_4"));
            }

            // 显示提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared once shown, so it appears only on the next render after it
            // was set.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 表格导出
    public IPage exportWorkPlan() throws WorkingException {
        // Export is queued by naming the service that produces the rows and the export entry
        // point.
        return new ExportExcelQueue(this)
                .export("TFrmProProcess.searchWorkPlan", "TFrmProProcess.exportWorkPlan");
    }

    // 修改结案日期
    public IPage updateFinishDate() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要修改结案日期的订单记录！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            String finishDate = getRequest().getParameter("finishDate1");
            if (Utils.isEmpty(finishDate)) {
                buff.setValue("msg", "结案日期为空，请选择结案日期！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            var dataIn = new DataSet();
            // One finish date in the head applies to every selected row.
            dataIn.head().setValue("FinishDate_", finishDate);
            for (var item : items) {
                // Entries use the same "tbNo`it" format as in mergeDetail; no order type is
                // checked here.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("TBNo_", arr[0]);
                dataIn.setValue("It_", arr[1]);
            }
            var svr = ManufactureServices.TAppProProcess.updateFinishDate.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "修改结案日期成功!");
            }

        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    public interface TFrmProProcess_executeImpl extends PluginsImpl {
        void execute_attachMenu(UISheetUrl sheetUrl);

        void execute_attachFooter(UIFooter footer);

        void execute_attachExport(IHandle handle, UISheetExportUrl sheetExportUrl, ServiceSign returnValue);

        void execute_attachDataTotal(UISheetLine section4, DataSet ds);

        void execute_attachPrint(UISheetUrl sheetUrl, ServiceSign returnValue);
    }
}
