package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.manufacture.ba.reports.TranBACustomReport;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    public IPage exportExcel() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.headIn("export", "export")
                .export("TFrmTranBA", "TFrmTranBA.exportExcel");
    }

    public IPage importLotNo() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        header.setPageTitle("增加批号商品");

        List<TFrmTranBA_importLotNoImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranBA_importLotNoImpl.class);

        // Two buffers are used. "importLotNo" holds the search fields and the one-shot message.
        // "modify" supplies the warehouse last saved by saveData.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.importLotNo"})) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{this.getUserCode(), "TFrmTranBA.modify"})) {
                String cwCode = buffM.getString("cwCode");
                String tbNo = this.getRequest().getParameter("tbNo");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("导入", String.format("javascript:submitForm('form2','%s','TFrmTranBA.importLotNo_BA');", toJsString(tbNo)));

                jspPage.addScriptCode(html -> {
                    html.print("trCheck();");
                });

                // 自定义条件
                VuiForm search = new VuiForm(jspPage.getContent());

                DataRow dataIn = new DataRow();
                search.action("TFrmTranBA.importLotNo").buffer(buff).dataRow(dataIn).strict(false);
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_importLotNo_search");
                if (!this.isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_importLotNo_search_pc");
                }

                SsrFormStyleDefault formStyle = search.defaultStyle();

                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("批号搜索", "LotNo_")));
                search.addBlock(formStyle.getString("品名搜索", "Desc_"));
                search.addBlock(formStyle.getString("规格搜索", "Spec_"));
                search.addBlock(formStyle.getString("品牌搜索", "Brand_")).display(display);

                // The grade filter and the grade and cause columns appear only for this one
                // account. The codes 1 to 4 must match in both places.
                if ("224023".equals(this.getCorpNo())) {
                    search.addBlock(formStyle.getString("等级", "Reject_").toMap("", "所有等级").toMap("1", "合格").toMap("2", "让步接收").toMap("3", "不合格").toMap("4", "废品"));
                }

                search.addBlock(formStyle.getString("商品类别", "PartClass_").dialog(new String[]{DialogConfig.showProductClassDialog()}).placeholder("请点击选择大类").readonly(true));


                search.addBlock(formStyle.getBoolean("批号库存不等于零", "Stock")).display(display);
                search.addBlock(formStyle.getHiddenField("cwCode", "cwCode"));
                search.addBlock(formStyle.getHiddenField("tbNo", "tbNo"));
                dataIn.setValue("cwCode", cwCode).setValue("tbNo", tbNo);

                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");
                // This is set after readAll so the service always searches the order's warehouse,
                // whatever the request sent.
                search.dataRow().setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("CWCode_", cwCode);

                // 创建表格
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    // The backtick-joined value is split again by importLotNo_BA. Lot numbers or
                    // codes that contain a backtick would break that split.
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s`%s`%s\"/>",
                            record.getString("PartCode_"), record.getString("LotNo_"), cwCode);
                });

                ItField it = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                pluginsList.forEach(item -> {
                    item.importLotNo_attachColumn(grid);
                });

                // 仅224023帐套显示等级及异常原因
                if ("224023".equals(this.getCorpNo())) {
                    StringField col5 = null;
                    OperaField opera = null;
                    AbstractGridLine line1 = null;
                    col5 = new StringField(grid, "等级", "Reject_", 3);
                    col5.setAlign("center");
                    col5.createText((record, html) -> {
                        int reject = record.getInt("Reject_");
                        switch (reject) {
                            case 1:
                                html.print("合格");
                                break;
                            case 2:
                                html.print("让步接收");
                                break;
                            case 3:
                                html.print("不合格");
                                break;
                            case 4:
                                html.print("废品");
                                break;
                            default:
                                html.print(" ");
                        }
                    });

                    opera = new OperaField(grid);
                    opera.setField("opera2").setValue("展开");
                    opera.setName("异常原因").setShortName("");
                    opera.createUrl((record, url) -> {
                        // The link toggles the row's second line, whose id is built from the
                        // record number. This ties it to grid.getLine(1) below.
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    });

                    line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, "异常原因", "Cause_");

                    if (!getClient().isPhone()) {
                        grid.setBeforeOutput(line -> {
                            // The detail line is hidden when there is no cause text. This happens
                            // only off phone clients.
                            line.setVisible(!"".equals(line.dataSet().getString("Cause_")));
                        });
                        // The cause cell spans every master column except the leading blank one.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                }

                if (this.getClient().isPhone()) {
                    // Phones get a stacked layout. Other clients use the default column layout.
                    grid.addLine().addItem(selectField, it, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                // 控制工具栏显示内容
                UIToolbar toolbar = jspPage.getToolBar(this);
                // 工具栏帮助提示信息
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("增加批号商品");

                // The message is shown once and then cleared, so a reload does not show it again.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

            return jspPage;
        }
    }

    public IPage importLotNo_BA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.importLotNo"});
             TranBARecord obj = new TranBARecord(this)) {

            StringBuffer msg = new StringBuffer();
            // Each checked box carries "partCode`lotNo`cwCode", as written by the checkbox
            // renderer in importLotNo. The split below assumes exactly three parts. A value with
            // fewer backticks throws ArrayIndexOutOfBoundsException.
            String[] items = this.getRequest().getParameterValues("tbNos"); // 商品编号`批号`仓别
            // The order number comes back in the "opera" parameter, because the import button
            // passes tbNo as the third argument of submitForm, not as a "tbNo" field.
            String tbNo = this.getRequest().getParameter("opera"); // 领料单号
            DataSet dataBA = obj.open(tbNo);

            DataRow headBA = dataBA.head();
            DataRow dataIn = new DataRow();

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranBA.importLotNo").put("tbNo", tbNo).put("cwCode", headBA.getString("WHCode_"));
            }

            for (String item : items) {
                String[] arr = item.split("`");
                String partCode = arr[0];
                String lotNo = arr[1];
                String cwCode = arr[2];
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("LotNo", lotNo);
                dataIn.setValue("CWCode_", cwCode);
                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    // This failure redirects with the current row's warehouse code, while the
                    // other redirects use the order head's WHCode_.
                    return new RedirectPage(this, "TFrmTranBA.importLotNo").put("tbNo", tbNo).put("cwCode", cwCode);
                }
                DataSet dataSet = svr.dataOut();

                // A part and lot pair already on the order is not added again. Its quantity goes
                // up by one, so ticking the same lot twice across imports gives Num_ = 2.
                if (!dataBA.locate("PartCode_;LotNo_", partCode, lotNo)) {
                    dataBA.append();
                    dataBA.copyRecord(dataSet.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "UPControl_",
                                    "Stock", "Remark_", "CostUP_", "LotNo_", "TBNo_",
                                    "InUP_", "BoxNum_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "UPControl_",
                                    "CurStock_", "Remark_", "CostUP_",
                                    "LotNo_", "SrcNo_", "OriUP_", "Rate1_"});
                    // The line number follows the position in the dataset. It is only unique while
                    // lines are appended at the end.
                    dataBA.setValue("It_", dataBA.recNo());
                    dataBA.setValue("SpareNum_", 0);
                    dataBA.setValue("CWCode_", cwCode);
                    dataBA.setValue("Remark_", "");
                    dataBA.setValue("Final_", false);
                    dataBA.setValue("Num_", 1);
                } else {
                    dataBA.setValue("Num_", dataBA.getDouble("Num_") + 1);
                }

                // The secondary quantity is recalculated on every pass, for new rows and for
                // incremented ones. For example, Num_ 6 with Rate1_ 3 gives Num1_ 2. A Rate1_ of
                // zero yields Infinity or NaN, because this is double division.
                dataBA.setValue("Num1_", dataBA.getDouble("Num_") / dataBA.getDouble("Rate1_"));
                // The amount is always Num_ × OriUP_. For example, 3 × 2.5 gives 7.5.
                dataBA.setValue("OriAmount_", dataBA.getDouble("Num_") * dataBA.getDouble("OriUP_"));
            }


            // Changes reach storage only here, after the loop. A service failure inside the loop
            // returns before anything is saved.
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranBA.importLotNo")
                        .put("tbNo", tbNo)
                        .put("cwCode", headBA.getString("WHCode_"));
            }

            // Nothing in this method appends to msg, so the success text is what gets shown.
            if (msg.length() > 0) {
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("已添加商品至单据 %s", tbNo));
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // This records the item count under the order, which happens only after a successful
            // save.
            shop.write(TBType.BA, tbNo, dataBA.size());
            return new RedirectPage(this, "TFrmTranBA.importLotNo")
                    .put("tbNo", tbNo)
                    .put("cwCode", headBA.getString("WHCode_"));
        }
    }

    //订单领料明细
    public IPage takeDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("订单领料明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.takeDetail"})) {
            // The order and material numbers come only from the buffer, not from request
            // parameters.
            String ordNo = jspPage.getValue(buff, "ordNo");
            String tbNo = jspPage.getValue(buff, "tbNo");
            section.addLine("查看订单所有材料的领料明细");
            section.addLine("领料单号：%s", tbNo);
            section.addLine("订单单号：%s", ordNo);

            ServiceSign svr = ManufactureServices.TAppTranBA.searchTakeDetail.callLocal(this, DataRow.of("TBNo_", tbNo, "OrdNo_", ordNo));

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, "需求数量", "NeedNum_", 4);
            DoubleField col6 = new DoubleField(grid, "已领数量", "TakeNum_", 4);
            DoubleField col7 = new DoubleField(grid, "未领数量", "DiffNum", 4);
            DoubleField col8 = new DoubleField(grid, "本单数量", "Num_", 4);

            //手机端另行排列
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
        }

        return jspPage;
    }

    public IPage printBAPDF() throws IOException, DocumentException {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.modify"})) {

            String tbNo = this.getRequest().getParameter("tbNo");

            // An empty order number returns to the modify page with a message instead of producing
            // an empty report.
            if (tbNo == null || "".equals(tbNo)) {
                buff.setValue("msg", "领料单号不允许为空，请重新进入该单进行打印！");
                return new RedirectPage(this, "TFrmTranBA.modify");
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.getBAData.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }

            DataSet dataOut = svr.dataOut();

            TranBACustomReport export = new TranBACustomReport(this.getResponse());
            // The report writes straight to the response, so this returns null and no page is
            // rendered.
            export.export(dataOut);
        }
        return null;
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The client posts the whole edited order as JSON. Its head must carry TBNo_.
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmTranBA.modify"})) {
            String tbNo = dataSet.head().getString("TBNo_");
            // A missing TBNo_ also reads as "" here, so this check rejects it as well.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // The stored order is loaded first. Only the head fields and a few line fields from
            // the client are merged into it, and the other stored values stay as they are.
            LocalService svr1 = new LocalService(this, "TAppTranBA.download");

            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Client head values overwrite the stored head.
            dataOut.head().copyValues(dataSet.head());

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            dataSet.first();
            while (dataSet.fetch()) {
                String[] row1 = {"Num_", "Num1_"};
                for (String field : row1) {
                    // Both quantities are checked before any line is changed. The first bad value
                    // stops the save with nothing written.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString(field)));
                        this.getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // Client lines are matched by It_. A line that is not in the stored order fails
                // the whole save.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                dataOut.setValue("Remark_", dataSet.getString("Remark_"));
                // The line warehouse is taken only when per-line warehouse control is on and the
                // client sent the field.
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
            }

            ServiceSign svr = ManufactureServices.TAppTranBA_modify.execute.callLocal(this, dataOut);

            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // The warehouse is remembered even when the save fails. importLotNo reads it from this
            // buffer.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));

            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    private static String toJsString(String value) {
        // String.valueOf turns a null tbNo into the text "null", so the button script always gets
        // a string and never throws.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Plugins can add extra columns to the lot import grid. They run after the standard columns
     * and before the phone layout.
     */
    public interface TFrmTranBA_importLotNoImpl extends PluginsImpl {

        void importLotNo_attachColumn(DataGrid grid);
    }

}
