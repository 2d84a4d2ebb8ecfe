/*
 * Builds an order material-usage query page, handles closing or reopening selected usage rows, and
 * handles swapping a short material for a replacement. execute reads the search filters, calls the
 * manufacture search service only on submit or paging, and renders a checkbox grid. The footer
 * buttons post checked rows to updateFinish. On the shortage tab, a per-row link opens
 * replacePart, which lists candidates and posts to replace. Results travel back through per-user
 * MemoryBuffers: updateFinish and replace write "msg" under the key "TFrmSubscribeDetail", and
 * execute shows it once and clears it.
 */
package site.obvoro.manufacture.ml.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the Spring container create a new instance of this form on each lookup.
 */
@Webform(module = "TMake", name = "订单用料查询", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "张三", date = "2024-03-12")
public class TFrmSubscribeDetail extends CustomForm {

    /**
     * The ordinals are the tab keys and the stored "searchTab" value: 全部 is 0 and 欠料 is 1.
     * Reordering the constants changes which tab a saved value selects.
     */
    public enum MaterialStatusEnum {
        全部,
        欠料,
    }

    // 通过此接口扩展此表单的功能
    public interface TFrmSubscribeDetail_executeImpl extends PluginsImpl {
        // 增加自定义列
        void execute_addGridColumn(IHandle handle, DataGrid grid);
    }

    /**
     * Renders the query page. The grid stays empty until the query button is submitted or a pageno
     * parameter arrives, so a first visit does not call the service.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询订单用料表数据");
            section.addLine("注：当订单为委外订单时，则当前库存显示的是委外仓库存");
        }
        UIFooter footer = jspPage.getFooter();
        // The check-all target must match the checkbox name written by the select column and read
        // back by updateFinish.
        footer.setCheckAllTargetId("checkBoxName");

        // The plugins are gathered before the grid exists; each one is given the grid at the
        // column step below to append its own columns.
        List<TFrmSubscribeDetail_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmSubscribeDetail_executeImpl.class);

        // This buffer key is shared with updateFinish and with replace, which leave a "msg" here
        // before redirecting back to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmSubscribeDetail");
            String searchTab = jspPage.getValue(buff, "searchTab");
            // An empty tab value falls back to ordinal 0, so getEnum on the next line yields 全部. A
            // stored "1" yields 欠料.
            search.current().setValue("searchTab", Utils.isEmpty(searchTab) ? MaterialStatusEnum.全部.ordinal() : searchTab);
            var type = search.current().getEnum("searchTab", MaterialStatusEnum.class);

            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put(String.valueOf(MaterialStatusEnum.全部.ordinal()), MaterialStatusEnum.全部.name());
            map.put(String.valueOf(MaterialStatusEnum.欠料.ordinal()), MaterialStatusEnum.欠料.name());
            search.addTabs(map);

            new StringField(search, "订单单号", "OrdNo_");

            DateField fdAppDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdAppDateFrom.setPlaceholder("yyyy-MM-dd");
            // 添加正则验证
            fdAppDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first through last day of the current month. These
            // values are set before search.readAll() runs.
            search.current().setValue(fdAppDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdAppDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdAppDateTo.setPlaceholder("yyyy-MM-dd");
            // 添加正则验证
            fdAppDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdAppDateTo.getField(), new FastDate().toMonthEof());

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            var fdCusCode = new CodeNameField(search, "客户查询", "CusCode_");
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            new StringField(search, "管理编号", "ManageNo_");

            new CodeNameField(search, "制单人员", "AppUser_")
                .setDialog(DialogConfig.showUserDialog())
                .setPlaceholder("请点击选择获取制单人员");

            OptionField fdFinish = new OptionField(search, "结案状态", "Finish_");
            fdFinish.put("", "所有");
            fdFinish.put("0", "未结案");
            fdFinish.put("1", "自动结案");
            fdFinish.put("2", "手动结案");

            DoubleField fdMaxRecord = new DoubleField(search, "载入笔数", "MaxRecord_");
            // 500 is the default value of the 载入笔数 filter.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // The returned button is only tested for null below. Together with pageno, it decides
            // whether the search service is called.
            ButtonField submit = search.readAll();

            // The class filter is a "->" path split into up to three levels. For example,
            // "Metal->Sheet" sets Class1_="Metal" and Class2_="Sheet". An empty string still
            // splits into one empty piece, so Class1_ becomes "".
            String[] partClass2 = fdPartClass.getString().split("->");
            // The filters are copied into a separate row so that the class and shortage keys added
            // here are not written into the search form's own record.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            if (partClass2.length > 0) {
                headIn.setValue("Class1_", partClass2[0]);
            }
            if (partClass2.length > 1) {
                headIn.setValue("Class2_", partClass2[1]);
            }
            if (partClass2.length > 2) {
                headIn.setValue("Class3_", partClass2[2]);
            }
            // Only the shortage tab sends IsShortage; the 全部 tab omits the key entirely.
            if (type == MaterialStatusEnum.欠料) {
                headIn.setValue("IsShortage", true);
            }
            // Starts empty so the grid can be built even when no query runs.
            DataSet dataOut = new DataSet();
            String pageno = getRequest().getParameter("pageno");
            ServiceSign svr = null;
            if (submit != null || pageno != null) {
                // On failure the page returns with only the message, skipping the grid and toolbar
                // links.
                svr = ManufactureServices.TAppSubscribeDetail.search.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            // The offered button depends on the 结案状态 filter. Filter 0 (open) offers manual closing
            // with opera 2, and filter 2 (manually closed) offers reopening with opera 0. Other
            // values, such as 1 for auto-closed, get no button.
            if (headIn.hasValue("Finish_")) {
                if (headIn.getInt("Finish_") == 0) {    //未结案
                    footer.addButton("手动结案", "javascript:submitForm('form2','2','TFrmSubscribeDetail.updateFinish')");
                } else if (headIn.getInt("Finish_") == 2) { // 手动结案
                    footer.addButton("未结案", "javascript:submitForm('form2','0','TFrmSubscribeDetail.updateFinish')");
                }
            }
            UIForm form = new UIForm(jspPage.getContent());
            // The id "form2" is the form the footer buttons name in submitForm, so the checked
            // boxes are posted with it.
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            {
                var fdSelect = new StringField(grid, "选择", "select", 2);
                // Each checkbox value joins OrdNo_, PartCode_ and OrdIt_ with backticks, for
                // example "SO01`P-10`3". updateFinish splits on the backtick in the same order.
                fdSelect.setAlign("center").setShortName("").createText((record, html) -> html
                    .print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", record.getString("OrdNo_"), record.getString("PartCode_"), record.getInt("OrdIt_"))
                );
                ItField it = new ItField(grid);
                var col1 = new TBLinkField(grid, "订单单号", "OrdNo_");
                col1.setAlign("center");

                // The order-item column is shown only when the EnableMakelistbByIt option is on.
                if (EnableMakelistbByIt.isOn(this)) {
                    new StringField(grid, "订序", "OrdIt_", 3);
                }
                StringField col0 = new StringField(grid, "管理编号", "ManageNo_", 6);
                StringField col13 = new StringField(grid, "商品料号", "PartCode_", 6);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");

                StringField col11 = new StringField(grid, "单位", "Unit_", 2);
                DoubleField col3 = new DoubleField(grid, "需求数量", "NeedNum_");
                DoubleField col4 = new DoubleField(grid, "已领数量", "TakeNum_");

                DoubleField col14 = new DoubleField(grid, "平衡量", "BalanceNum");
                var col5 = new DoubleField(grid, "请购数量", "ReqNum_");
                col5.createUrl((ds, url) -> {
                    url.setSite("TFrmPurPlan.modifyPur");
                    url.putParam("tbNo", ds.getString("OrdNo_"));
                    url.setTarget("_blank");
                });
                var col6 = new DoubleField(grid, "当前库存", "Stock_");
                // The head flag fromDB switches the stock column to display DStock_ instead of
                // Stock_ for every row.
                boolean fromDB = dataOut.head().getBoolean("fromDB");
                col6.createText((row, html) -> {
                    html.println(row.getString(fromDB ? "DStock_" : "Stock_"));
                });
                DoubleField col9 = new DoubleField(grid, "消呆数量", "DullAdd_");
                DoubleField col10 = new DoubleField(grid, "备用数量", "DullDel_");
                RadioField col7 = new RadioField(grid, "采购状态", "PurStatus_", 5);
                col7.add("待转采购", "已转采购", "不需采购");

                RadioField col8 = new RadioField(grid, "结案状态", "Finish_", 5);
                col8.add("未结案", "自动结案", "手动结案");
                new UserField(grid, "建档人员", "AppUser_", "AppName");
                new StringField(grid, "建档时间", "AppDate_", 8);

                // Plugin columns land after the standard columns and before the optional replace
                // column and the remark line.
                pluginsList.forEach(item -> item.execute_addGridColumn(this, grid));
                // col12 stays null outside the shortage tab.
                AbstractField col12 = null;
                if (type == MaterialStatusEnum.欠料) {
                    // 替换
                    col12 = new OperaField(grid).setShortName("").setValue("替换").createUrl((ds, url) -> {
                        // The link carries the part, description, spec, need, stock, order number
                        // and order item. replacePart reads them under these same names through
                        // its own buffer.
                        url.setSite("TFrmSubscribeDetail.replacePart");
                        url.putParam("partCode", ds.getString("PartCode_")).putParam("desc", ds.getString("Desc_")).putParam("spec", ds.getString("Spec_")).putParam("needNum", ds.getString("NeedNum_")).putParam("stock", ds.getString("Stock_")).putParam("ordNo", ds.getString("OrdNo_")).putParam("ordIt", ds.getString("OrdIt_"));
                    });
                }
                // Second line per record: a blank cell, then the remark. The remark spans the
                // master field count minus one; for example, with 20 master fields it spans 19, so
                // the two cells together match the first line's width.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");

                new StringField(line, "备注", "Remark_");
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // 手机模式单独显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col2, col12);
                    grid.addLine().addItem(col1, col0).setTable(true);
                    grid.addLine().addItem(col11, col3).setTable(true);
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8);
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col9);
                    items.add(col10);

                    // 备注为空时隐藏备注行
                    grid.setBeforeOutput(line2 -> {
                        String remark = line2.dataSet().getString("Remark_");
                        line2.setVisible(!"".equals(remark));
                    });

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // Column settings stored under the form name are applied here. That name is
                    // the same owner page setCustomGrid edits, with col9 and col10 passed as a
                    // list alongside it.
                    gcm.loadFromMongo("TFrmSubscribeDetail", items, true);
                }
            }

            // These links appear only on desktop after a query. That is the only case where svr is
            // non-null, and the export link needs its id and export key.
            if (!getClient().isPhone() && (submit != null || pageno != null)) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("表格自定义").setSite("TFrmSubscribeDetail.setCustomGrid");
                // 导出excel
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl().setName("导出到Excel").setSite("TFrmSubscribeDetail.export").putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }

            // The message is cleared right after display, so a message left by updateFinish or
            // replace shows only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 自定义表格
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmPurPlan", "采购计划");
        page.addMenuPath("TFrmSubscribeDetail", "订单用料查询");
        page.setOwnerPage("TFrmSubscribeDetail");
        page.setAction("TFrmSubscribeDetail.setCustomGrid");
        page.call();
        return page;
    }

    // 导出excel
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmSubscribeDetail", "TFrmSubscribeDetail.export");
    }

    //修改结案状态
    public IPage updateFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail")) {
            String finish = getRequest().getParameter("opera");
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", "请先勾选需要执行此操作的记录");
                return new RedirectPage(this, "TFrmSubscribeDetail");
            }

            // Finish_ sits in the head, so one status applies to all rows. Each row holds the
            // three keys unpacked from a checkbox value.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("Finish_", finish);
            for (String item : items) {
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("OrdNo_", arr[0]);
                dataIn.setValue("PartCode_", arr[1]);
                dataIn.setValue("OrdIt_", arr[2]);
            }

            // Success or failure is reported only through the buffered message that execute shows
            // after the redirect.
            ServiceSign svr = ManufactureServices.TAppSubscribeDetail.updateFinish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "操作完成！");
            }
            return new RedirectPage(this, "TFrmSubscribeDetail");
        }
    }

    // 材料替换
    public IPage replacePart() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.setPageTitle("材料替换");
        header.addLeftMenu("TFrmSubscribeDetail", "订单用料查询");

        UIFooter footer = jspPage.getFooter();
        jspPage.addScriptFile("js/make/TFrmSubscribeDetail.js");
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail.replacePart")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String desc = jspPage.getValue(buff, "desc");
            String spec = jspPage.getValue(buff, "spec");
            String needNum = jspPage.getValue(buff, "needNum");
            String stock = jspPage.getValue(buff, "stock");
            String ordNo = jspPage.getValue(buff, "ordNo");
            String ordIt = jspPage.getValue(buff, "ordIt");

            UIFormVertical search = jspPage.createForm();
            {
                StringField fd = new StringField(search, "品名规格", "descSpec");
                fd.setReadonly(true);
                // The name and spec are shown joined by a comma. For example, "Bolt" and "M6" give
                // "Bolt,M6", and an empty spec gives just "Bolt".
                search.current().setValue("descSpec", Utils.isEmpty(spec) ? desc : String.join(",", desc, spec));

                DoubleField fdQty = new DoubleField(search, "需求量", "NeedNum_");
                fdQty.setReadonly(true);
                search.current().setValue("NeedNum_", needNum);

                DoubleField fdBomQty = new DoubleField(search, "库存量", "Stock_");
                fdBomQty.setReadonly(true);
                search.current().setValue("Stock_", stock);
            }
            // Candidates are looked up for the part within the given order and order item. A
            // failure returns the page with only the message.
            ServiceSign svr = PdmServices.SvrMaterialReplace.searchReplacePart.callLocal(this, DataRow.of("PartCode_", partCode, "OrdNo_", ordNo, "OrdIt_", ordIt));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");
            // Submitting this form posts the checked candidates to replace.
            form.setAction("TFrmSubscribeDetail.replace");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            {
                var fdSelect = new StringField(grid, "选择", "checkbox", 3);
                // The checkbox value holds only RePartCode_. replace treats a value without a
                // backtick-separated second piece as a replacement quantity of 0.
                fdSelect.setAlign("center").setShortName("").createText((record, html) -> html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>", record.getString("RePartCode_")));
                var itField = new ItField(grid);

                var col2 = new DescSpecField(grid, "品名规格", "RePartCode_");
                col2.setDescField("Desc_");
                col2.setSpecField("Spec_");

                var col4 = new StringField(grid, "单位", "Unit_", 3);
                var col3 = new DoubleField(grid, "库存", "Stock_");
                var col1 = new DoubleField(grid, "替换量", "num_");
                col1.setReadonly(false);
                // Edits to the replacement quantity call onGridEdit, which comes from the script
                // file added above.
                col1.getEditor().setOnUpdate("onGridEdit(this)");
                footer.addButton("替换", String.format("javascript:submitForm('%s')", form.getId()));

                // This shows, once, the failure message that replace leaves in this page's buffer.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                // 手机模式单独显示
                if (isPhone()) {
                    grid.addLine().addItem(fdSelect, itField, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }
        }
        return jspPage;
    }

    // 替换
    public IPage replace() throws DataException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail.replacePart");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSubscribeDetail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (Utils.isEmpty(items)) {
                buff.setValue("msg", "请先勾选要替换的材料");
                return new RedirectPage(this, "TFrmSubscribeDetail.replacePart");
            }
            DataSet dataIn = new DataSet();
            // The order, item and part come from the buffer that replacePart read its link
            // parameters through, not from this request.
            dataIn.head().setValue("OrdNo_", buff.getString("ordNo"));
            dataIn.head().setValue("OrdIt_", buff.getString("ordIt"));
            dataIn.head().setValue("PartCode_", buff.getString("partCode"));

            // The head quantity is the sum of the row quantities. For example, "P2`3" and "P5`1.5"
            // give rows of 3 and 1.5 and a head ReplaceNum_ of 4.5, while a bare "P7" adds 0.
            double totalNum = 0;
            for (String item : items) {
                String[] str = item.split("`");
                dataIn.append().setValue("RePartCode_", str[0]);
                dataIn.setValue("ReplaceNum_", str.length > 1 ? str[1] : 0);
                totalNum += dataIn.getDouble("ReplaceNum_");
            }
            dataIn.head().setValue("ReplaceNum_", totalNum);
            dataIn.head().setValue("IsDelete_", true);

            ServiceSign svr = StockServices.SvrPartReplace.replacePart.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmSubscribeDetail.replacePart");
            } else {
                buff2.setValue("msg", "替换成功");
            }
            return new RedirectPage(this, "TFrmSubscribeDetail");
        }
    }

    /**
     * Every funcId is passed unchanged to the base class's callDefault; this class adds no
     * dispatch of its own.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
