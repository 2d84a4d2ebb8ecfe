package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-04-03")
public class TFrmProProcess extends CustomForm {

    public IPage detailAD() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        // The tb parameter only chooses the back link. MK returns to this progress page, and any
        // other value, including a missing one, returns to order progress.
        String tbType = this.getRequest().getParameter("tb");
        if (TBType.MK.name().equals(tbType))
            header.addLeftMenu("TFrmProProcess", "生产进度表");
        else
            header.addLeftMenu("TSchOrdPlan", "订单进度查询");
        header.setPageTitle("入库明细");
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        // Null and empty string are each passed to stopRun, so either value stops the page with
        // the message before any service call.
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        // TB_ is fixed to AD, so only receipt (入库) rows for this order line are requested.
        ServiceSign smvr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this,
                DataRow.of("TB_", TBType.AD.name(), "TBNo_", tbNo, "It_", it));
        // When the service fails, the page is returned with only the message, and no grid or
        // toolbar is built.
        if (smvr.isFail()) {
            page.setMessage(smvr.message());
            return page;
        }
        DataSet dataOut = smvr.dataOut();
        // Phones get a block layout built from the same dataset, and other clients get a plain
        // grid. Fields must be added to both branches to appear on both.
        if (this.getClient().isPhone()) {
            VuiChunk band = new VuiChunk(page.getContent());
            band.dataSet(dataOut);
            // Non-strict mode lets the chunk render even when a field named in a slot is not
            // present in the dataset.
            band.strict(false);
            SsrBlockStyleDefault bsDefault = band.defaultStyle();
            SsrChunkStyleCommon bsCommon = new SsrChunkStyleCommon();
            VuiBlock2101 line0 = new VuiBlock2101(band);
            line0.slot0(bsDefault.getIt());
            line0.slot1(bsCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
            VuiBlock3201 line1 = new VuiBlock3201(band);
            // The link is built from dataOut.current(), so it follows whichever record is being
            // rendered, not a fixed row.
            line1.slot0(bsCommon.getCustomString("入库单号", "TBNo_",
                    () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
            line1.slot1(bsDefault.getString2("单序", "It_"));
            line1.slot2(bsDefault.getString2("单位", "Unit_"));

            VuiBlock3201 line2 = new VuiBlock3201(band);
            line2.slot0(bsDefault.getNumber("入库数量", "Num_"));
            line2.slot1(bsDefault.getString2("部门代码", "DeptCode_"));
            line2.slot2(bsDefault.getString2("部门名称", "DeptName_"));
        } else {
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            TBLinkField link = new TBLinkField(grid, "入库单号", "TBNo_");

            StringField tbIt = new StringField(grid, "单序", "It_", 3);
            // 品名规格
            new DescSpecField(grid, "品名规格", "PartCode_");
            StringField unit = new StringField(grid, "单位", "Unit_", 3);
            unit.setAlign("center");
            new DoubleField(grid, "入库数量", "Num_", 4);

            new StringField(grid, "部门代码", "DeptCode_", 4);
            new StringField(grid, "部门名称", "DeptName_", 4);
        }
        UIToolbar toolbar = page.getToolBar(this);

        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("入库明细列表！");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        // The toolbar link opens the finished-goods receipt form with no order parameters.
        UrlRecord link = sheetUrl.addUrl();
        link.setName("完工入库单");
        link.setSite("TFrmTranAD");
        return page;
    }

    public IPage detailPlan() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("派工明细");
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        ServiceSign smvr = ManufactureServices.TAppODToTB.getDetailPlan.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (smvr.isFail()) {
            page.setMessage(smvr.message());
            return page;
        }
        DataSet dataOut = smvr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);

        // 订单单号
        TBLinkField ordNo = new TBLinkField(grid, "订单单号", "OrdNo_", "OrdIt_");
        // 派工单号
        StringField tbNo2 = new StringField(grid, "派工单号", "TBNo_", 5);
        // Each row links to the work plan's modify page, using that row's own TBNo_.
        tbNo2.createUrl((record, link) -> {
            link.setSite("TFrmWorkPlan.modifyWork");
            link.putParam("tbNo", record.getString("TBNo_"));
        });
        // 派工单序
        StringField it2 = new StringField(grid, "派工单序", "It_", 3);
        // 品名规格
        DescSpecField item = new DescSpecField(grid, "品名规格", "PartCode_");
        // An empty short name clears the short caption of the item field, which is the first line
        // of the phone layout.
        item.setShortName("");
        StringField unit = new StringField(grid, "单位", "Unit_", 3);
        unit.setAlign("center");
        DoubleField planNum = new DoubleField(grid, "派工数量", "Num_", 4);
        DoubleField retNum = new DoubleField(grid, "退料数量", "BackNum_", 4);
        DoubleField prodNum = new DoubleField(grid, "实际派工数量", "RealNum_", 4);
        // On phones, the fields created above are regrouped into lines. The item field gets its
        // own line, and the later lines pair two fields in table form. A field left out here is
        // not placed in the phone layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(item);
            grid.addLine().addItem(ordNo).setTable(true);
            grid.addLine().addItem(tbNo2, it2).setTable(true);
            grid.addLine().addItem(unit, planNum).setTable(true);
            grid.addLine().addItem(retNum, prodNum).setTable(true);
        }
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("派工明细列表！");

        // 统计数量
        double SumNum = 0;
        // The cursor is moved back to the first record before fetching, so the loop sums every row
        // even if an earlier step left the cursor further on. For example, rows with Num_ 10, 5
        // and 2.5 give 17.5. With no rows, the total stays 0.
        dataOut.first();// 把指针移到最前
        while (dataOut.fetch()) {
            // Only the dispatched quantity Num_ is totalled. BackNum_ and RealNum_ are shown per
            // row but not summed.
            SumNum += dataOut.getDouble("Num_");
        }

        // 增加合计行
        UISheetLine line = new UISheetLine(toolbar);
        line.setCaption("数据合计");
        new StrongItem(line).setName("数量").setValue(SumNum);

        // These links open the production order and sales order forms without passing the order
        // shown here.
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord link1 = sheetUrl.addUrl();
        link1.setName("生产订单");
        link1.setSite("TFrmTranMK");
        UrlRecord link2 = sheetUrl.addUrl();
        link2.setName("销售订单");
        link2.setSite("TFrmTranOD");
        return page;
    }

    public IPage detailOut() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("出货明细");
        String tbNo = this.getRequest().getParameter("tbNo");
        String it = this.getRequest().getParameter("it");
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, it);
        DataValidateException.stopRun("订单单序不允许为空！", "", it);

        ServiceSign smvr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this,
                DataRow.of("OrdNo_", tbNo, "OrdIt_", it));
        if (smvr.isFail()) {
            page.setMessage(smvr.message());
            return page;
        }
        DataSet dataOut = smvr.dataOut();
        DataGrid grid = page.createGrid(page.getContent(), dataOut);

        ItField id = new ItField(grid);

        // 出库单号
        TBLinkField tbNo1 = new TBLinkField(grid, "出库单号", "TBNo_");
        // 单序
        StringField it1 = new StringField(grid, "单序", "It_", 3);
        // 品名规格
        DescSpecField item = new DescSpecField(grid, "品名规格", "PartCode_");
        item.setShortName("");
        StringField unit1 = new StringField(grid, "单位", "Unit_", 3);
        unit1.setAlign("center");
        // 数量
        DoubleField planNum1 = new DoubleField(grid, "出库数量", "Num_", 4);
        // On phones, the row index and item share the first line, and number/sequence and
        // unit/quantity form table lines below it.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(id, item);
            grid.addLine().addItem(tbNo1, it1).setTable(true);
            grid.addLine().addItem(unit1, planNum1).setTable(true);

        }
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp sheetHelp = new UISheetHelp(toolbar);
        sheetHelp.addLine("出库明细列表！");

        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord link1 = sheetUrl.addUrl();
        link1.setName("销售单");
        link1.setSite("TFrmTranBC");
        return page;
    }

    public IPage detailSrcap() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("报废明细");

        // Unlike the other detail pages, tbNo and it are read through a per-user buffer tied to
        // this form instead of straight from the request. No empty check is made, so blank values
        // go through to the service as they are.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmProProcess.detailSrcap")) {
            String ordNo = page.getValue(buff, "tbNo");
            String ordIt = page.getValue(buff, "it");

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp sheetHelp = new UISheetHelp(toolbar);
            sheetHelp.addLine("商品报废明细");
            sheetHelp.addLine("订单号：" + ordNo);
            sheetHelp.addLine("订序：" + ordIt);

            ServiceSign smvr = ManufactureServices.TAppODToTB.getSrcapDetail.callLocal(this,
                    DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt));
            if (smvr.isFail()) {
                page.setMessage(smvr.message());
                return page;
            }
            DataSet dataOut = smvr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk band = new VuiChunk(page.getContent());
                band.dataSet(dataOut);
                band.strict(false);
                SsrBlockStyleDefault bsDefault = band.defaultStyle();
                SsrChunkStyleCommon bsCommon = new SsrChunkStyleCommon();
                // 第一行
                VuiBlock2101 line0 = new VuiBlock2101(band);
                line0.slot0(bsDefault.getIt());
                line0.slot1(bsCommon.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // 第二行
                VuiBlock3201 line1 = new VuiBlock3201(band);
                line1.slot0(bsCommon.getCustomString("入库单号", "TBNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_")));
                line1.slot1(bsDefault.getString2("单序", "It_"));
                line1.slot2(bsDefault.getString2("制程", "ProcName_"));
                // 第三行
                VuiBlock3201 line2 = new VuiBlock3201(band);
                line2.slot0(bsDefault.getNumber("投产数量", "Num_"));
                line2.slot1(bsDefault.getNumber("转出数量", "OutNum_"));
                line2.slot2(bsDefault.getNumber("报废数量", "SrcapNum_"));
                // 第四行
                VuiBlock2201 line3 = new VuiBlock2201(band);
                // The purchase price is shown beside the scrap amount. The ratio of 1 to 2 gives
                // the amount the wider slot.
                line3.slot0(bsDefault.getNumber("进货价", "InUP_"));
                line3.slot1(bsDefault.getNumber("报废金额", "SrcapAmount"));
                line3.ratio(1, 2);
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);
                ItField ii = new ItField(grid);
                // 报工单号
                StringField tbNo = new StringField(grid, "报工单号", "TBNo_", 5);
                // Each row links to the daily production report's modify page for that row's
                // TBNo_.
                tbNo.createUrl((Record, link) -> {
                    link.setSite("TFrmBOMDayProduce.modify");
                    link.putParam("tbNo", Record.getString("TBNo_"));
                });
                // 单序
                StringField ord = new StringField(grid, "单序", "It_", 3);
                ord.setAlign("center");
                // 品名规格
                DescSpecField desc = new DescSpecField(grid, "品名规格", "PartCode_");
                // 制程
                StringField proc = new StringField(grid, "制程", "ProcName_", 4);
                // 数量
                DoubleField PlanNum = new DoubleField(grid, "投产数量", "Num_", 4);
                // 转出数量
                DoubleField OutNum = new DoubleField(grid, "转出数量", "OutNum_", 4);
                // 进货价
                DoubleField Price = new DoubleField(grid, "进货价", "InUP_", 4);
                // 报废数量
                DoubleField SrcapNum = new DoubleField(grid, "报废数量", "SrcapNum_", 4);
                // 报废金额
                DoubleField SrcapAmount = new DoubleField(grid, "报废金额", "SrcapAmount", 4);
                // This blank field fills the first cell of the grid's second line, so the remark
                // field below lands in cell 1, the cell that gets the column span.
                StringField mark = new StringField(grid.getLine(1), "", "_blank");
                mark = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                mark.setReadonly(true);
                // The remark cell spans as many columns as the master line has fields, so the
                // remark row is as wide as the data row above it.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // This runs for each row before output and hides the remark line when Remark_ is
                // an empty string, so rows without a remark take one line only.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            // 增加合计行
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            // Quantities and the scrap amount are totalled over every row. InUP_ is a unit price,
            // so it is left out of the totals.
            SumRecord sums = new SumRecord(dataOut);
            sums.addField("Num_", "OutNum_", "SrcapNum_", "SrcapAmount");
            sums.run();
            // Each total is read by the same field name it was added under. A field that was not
            // added would not have been summed.
            new StrongItem(line).setName("投产数量").setValue(sums.getDouble("Num_"));
            new StrongItem(line).setName("转出数量").setValue(sums.getDouble("OutNum_"));
            new StrongItem(line).setName("报废数量").setValue(sums.getDouble("SrcapNum_"));
            new StrongItem(line).setName("报废金额").setValue(sums.getDouble("SrcapAmount"));
        }
        return page;
    }
}
