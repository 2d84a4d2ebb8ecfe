/*
 * Two web pages for shortage analysis of an order, both fed by the order lines from
 * TAppTranOD.search_ODPlan and the per-line checks from TAppBOMDetec.detecEnough. execute shows a
 * search by document number and lists each line with the check's result text. etcMakeDetail reads
 * the document number saved in the same per-user buffer, merges the check's material rows by
 * material code and reports the lowest fulfilment rate. The detail page has no search field of its
 * own, so it relies on a number entered earlier on the main page.
 */
package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;

//欠料分析
@Webform(module = "TMake", name = "欠料分析", group = MenuGroupEnum.管理报表)
@Permission(value = "make.plan.manage")
@Component
@Scope(value = "prototype")
public class TFrmPlan extends CustomForm {

    // 欠料分析
    @Override
    public IPage execute() {
        IPage resultPage;
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        header.addLeftMenu("TFrmWorkPlan", "派工计划");

        header.setPageTitle("欠料分析");

        // The buffer is keyed by user and the name "TFrmPlan", the same key etcMakeDetail reads,
        // which is how the document number carries over to the detail page.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPlan")) {

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 开启查询窗体
            var search = jspPage.createSearch(buff);
            search.setAction("TFrmPlan");

            var fdTbNo = new StringField(search, "单据编号", "tbNo");
            fdTbNo.setAutofocus(true);
            // The field is prefilled from the buffer; readAll then replaces it with any submitted
            // value.
            search.current().setValue(fdTbNo.getField(), jspPage.getValue(buff, "tbNo"));

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            var tbNo = search.current().getString(fdTbNo.getField());
            // An empty number stops before any service call and shows only the message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("订单单号不允许为空！");
                return jspPage;
            }

            var odSign = TradeServices.TAppTranOD.search_ODPlan.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (odSign.isFail()) {
                jspPage.setMessage(odSign.message());
                return jspPage;
            }
            var dataOut = odSign.dataOut();
            var dataSet = new DataSet();

            // Each order line becomes one grid row, and detecEnough is called once per line with
            // that line's part and production quantity.
            while (dataOut.fetch()) {
                dataSet.append();
                dataSet.copyRecord(dataOut.current(), "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                        "MakeNum_");
                dataSet.setValue("Remark_", "");
                // 欠料反馈
                var detecSign = ManufactureServices.TAppBOMDetec.detecEnough.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "PartCode_", dataOut.getString("PartCode_"), "MakeNum_",
                                dataOut.getDouble("MakeNum_")));
                // Remark_ holds the check's failure message, or the fixed success text when the
                // check passes.
                if (detecSign.isFail()) {
                    dataSet.setValue("Remark_", detecSign.message());
                } else {
                    dataSet.setValue("Remark_", "审核成功");
                }

            }

            // 显示结果表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");

            var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");

            var col3 = new StringField(grid, "单位", "Unit_", 3);
            var col4 = new DoubleField(grid, "生产数量", "MakeNum_", 4);
            var col5 = new StringField(grid, "审核信息", "Remark_", 15);

            // Only phone clients get this stacked multi-line layout; other clients keep the grid's
            // default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);

            }

            // 帮助说明
            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("欠料分析");

            // Links to etcMakeDetail, which uses the number this page stored in the buffer.
            var section2 = new UISheetUrl(toolbar);
            var urlRecord = section2.addUrl();
            urlRecord.setName("欠料明细分析");
            urlRecord.setSite("TFrmPlan.etcMakeDetail");

            resultPage = jspPage;
        }
        return resultPage;
    }

    // 欠料明细分析
    public IPage etcMakeDetail() {
        IPage resultPage;
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        header.addLeftMenu("TFrmWorkPlan", "派工计划");
        header.addLeftMenu("TFrmPlan", "欠料分析");
        header.setPageTitle("欠料明细分析");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPlan")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // No search form here: an empty or never-entered number shows the message and stops.
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("订单单号不允许为空！");
                return jspPage;
            }

            var odSign = TradeServices.TAppTranOD.search_ODPlan.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (odSign.isFail()) {
                jspPage.setMessage(odSign.message());
                return jspPage;
            }
            var odOut = odSign.dataOut();
            var dataSet = new DataSet();

            while (odOut.fetch()) {

                // 欠料反馈
                var detecSign = ManufactureServices.TAppBOMDetec.detecEnough.callLocal(this,
                        DataRow.of("TBNo_", odOut.getString("TBNo_"), "PartCode_",
                                odOut.getString("PartCode_"), "MakeNum_",
                                odOut.getDouble("MakeNum_")));
                // A failing check for any order line discards everything merged so far and returns
                // the page with only that message.
                if (detecSign.isFail())
                    return jspPage.setMessage(detecSign.message());

                var detailOut = detecSign.dataOut();
                detailOut.first();
                while (detailOut.fetch()) {
                    // Rows are merged by MKCode_: the first occurrence is copied, and each later
                    // one adds its MakeNum_ and subtracts the same amount from NeedNum_; e.g.
                    // MakeNum_ 5 and NeedNum_ 20, then a row with MakeNum_ 3, gives 8 and 17.
                    if (!dataSet.locate("MKCode_", detailOut.getString("MKCode_"))) {
                        dataSet.append();
                        dataSet.copyRecord(detailOut.current(), "MKCode_", "Desc_", "Spec_", "StockNum_", "MakeNum_",
                                "NeedNum_", "UseNum_", "Unit_", "FulfillRate_");
                    } else {
                        dataSet.edit();
                        dataSet.setValue("MakeNum_", dataSet.getDouble("MakeNum_") + detailOut.getDouble("MakeNum_"));
                        dataSet.setValue("NeedNum_", dataSet.getDouble("NeedNum_") - detailOut.getDouble("MakeNum_"));
                    }
                    dataSet.post();
                }

            }

            // 显示结果表格
            var grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            var it = new ItField(grid);

            var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            var col2 = new StringField(grid, "单位", "Unit_", 3);
            var col3 = new StringField(grid, "物料单号", "MKCode_", 5);
            var col4 = new DoubleField(grid, "当前库存", "StockNum_", 4);
            var col5 = new DoubleField(grid, "计划用量", "NeedNum_", 4);
            var col6 = new DoubleField(grid, "可用库存", "UseNum_", 4);
            var col7 = new DoubleField(grid, "生产用量", "MakeNum_", 4);
            var col8 = new DoubleField(grid, "满足率", "FulfillRate_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 数据分析
            var minRate = 1d;
            dataSet.first();
            while (dataSet.fetch()) {
                if ((dataSet.getDouble("FulfillRate_") < minRate)) {
                    minRate = dataSet.getDouble("FulfillRate_");
                }

            }

            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);

            section1.addLine("欠料分析");
            var section2 = new UISheetLine(toolbar);
            section2.setCaption("数据分析");
            // The value shown under this label is the minimum found above.
            new StrongItem(section2).setName("最大满足率").setValue(minRate);

            resultPage = jspPage;
        }
        return resultPage;

    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Dispatches the requested function through the base class default handling.
        return super.callDefault(funcCode);
    }

}
