package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "刘强", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * 扫描批号录入领料明细
     */
    public IPage scanLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        header.setPageTitle("扫描批号");

        UIFooter footer = jspPage.getFooter();
        if (getClient().isPhone()) {
            footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.saveLotNoDetail',this)");
        } else {
            footer.addButton("保存", "javascript:updateData('TFrmTranBA.saveLotNoDetail')");
        }
        footer.addButton("生效", "TFrmTranBA.scanLotNo?submit=true");
        if (getClient().isPhone()) {
            footer.addButton("扫一扫", "javascript:scanAppendLotNo('TFrmTranBA.appendLotNoDetail');");
        }
        // The order number and warehouse code come from the modify page's buffer, keyed by user.
        // This page keeps its own pending message in a second buffer, closed in the finally block
        // below.
        String callBack = "TFrmTranBA.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), callBack})) {
            // buffS is opened outside the try-with-resources. The inner finally closes it on every
            // return path, including the early redirects.
            MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranBA.scanLotNo"});
            try {
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                String tbNo = jspPage.getValue(buff, "tbNo");
                // The result is discarded. The call is presumably made for getValue's side effect
                // on the page or buffer.
                jspPage.getValue(buff, "cwCode");
                if (Utils.isEmpty(tbNo)) {
                    jspPage.setMessage("领料单号不允许为空");
                    return jspPage;
                }
                if (getClient().isPhone()) {
                    UIFormHorizontal search = jspPage.createSearch(buff);
                    search.setAction("TFrmTranBA.appendLotNoDetail");
                    new StringField(search, "批号条码", "barcode").
                            setPlaceholder("请使用采集器扫描批号条码").setAutofocus(true);
                    new ButtonField(search.getButtons(), "确定", "submit", "search");
                    search.readAll();
                } else {
                    BarcodeScan bs = new BarcodeScan();
                    bs.setOwner(footer);
                }

                // 单据生效
                String submit = getRequest().getParameter("submit");
                // Submitting sets the order's status to 1. On failure the service message is kept
                // for this page's next render. On success the message goes to the modify page's
                // buffer, and the user is sent there with tbNo.
                if (submit != null && "true".equals(submit)) {
                    ServiceSign svr = ManufactureServices.TAppTranBA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                    if (svr.isFail()) {
                        buffS.setValue("msg", svr.dataOut().message());
                        return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                    } else {
                        buff.setValue("msg", "单据生效成功！");
                        return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
                    }
                }

                // 查询明细
                ServiceSign svrScan = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svrScan.isFail()) {
                    jspPage.setMessage(svrScan.dataOut().message());
                    return jspPage;
                }

                // 使用grid显示单据分录内容
                DataSet dataSet2 = svrScan.dataOut();
                DataGrid grid2 = new DataGrid(jspPage.getContent());
                grid2.setDataSet(dataSet2);

                ItField it = new ItField(grid2);
                DescSpecField col1 = new DescSpecField(grid2, "品名规格", "PartCode_");
                col1.setShortName("");
                new StringField(grid2, "", "CWCode_");
                new StringField(grid2, "", "PartCode_");
                StringField col2 = new StringField(grid2, "批号", "LotNo_", 4);
                DoubleField col3 = new DoubleField(grid2, "批号库存", "Stock");
                DoubleField col4 = new DoubleField(grid2, "长度", "length");
                DoubleField col5 = new DoubleField(grid2, "数量", "Num_");
                col5.setReadonly(false);
                OperaField opera = new OperaField(grid2);
                opera.setField("opera").setValue("删除");
                opera.setName("操作").setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.deleteLotNoDetail");
                    url.putParam("CWCode_", record.getString("CWCode_"));
                    url.putParam("PartCode_", record.getString("PartCode_"));
                    url.putParam("LotNo_", record.getString("LotNo_"));
                });

                if (getClient().isPhone()) {
                    // 使用属性回调，实现html输出
                    col5.createText((record, html) -> {
                        // Each quantity input carries the row's keys (warehouse, part, lot, stock)
                        // as JSON in data-num_, so the phone script can identify which lot row was
                        // edited. The JSON is not HTML-escaped, so the single-quoted attribute
                        // depends on Gson escaping the apostrophe.
                        String input = "<input type='text' role='%s' value='%s' "
                                + "style='width: 5em' onclick='this.select()' "
                                + "data-num_='%s' "
                                + "oninput='onGridEdit_phone(this)'/>";
                        // 构造 Map 对象
                        Map<String, String> map = new HashMap<>();
                        map.put("Stock", record.getString("Stock"));
                        map.put("PartCode_", record.getString("PartCode_"));
                        map.put("LotNo_", record.getString("LotNo_"));
                        map.put("CWCode_", record.getString("CWCode_"));
                        html.println(input, col5.getField(), escapeHtml(record.getString(col5.getField())), new Gson().toJson(map));
                    });

                    // The three-line card layout applies only on phones. On desktop the grid keeps
                    // the column order in which the fields were created.
                    grid2.addLine().addItem(it, col1, opera);
                    grid2.addLine().addItem(col2, col3).setTable(true);
                    grid2.addLine().addItem(col4, col5).setTable(true);
                }
                // The message is shown once and then cleared, so a refresh does not repeat it.
                if (!"".equals(buffS.getString("msg"))) {
                    jspPage.setMessage(buffS.getString("msg"));
                    buffS.setValue("msg", "");
                }
            } finally {
                buffS.close();
            }
            return jspPage;
        }
    }

    /**
     * 按扫描的批号追加领料明细
     */
    public IPage appendLotNoDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.scanLotNo"})) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranBA.modify"})) {

                String tbNo = buffM.getString("tbNo");
                String barcode = getRequest().getParameter("barcode");
                if (barcode != null && barcode.contains("http")) {
                    if (barcode.indexOf("lotNoInfo") == -1) {
                        buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                        // This redirects to updateLotNo, while every other error here goes back to
                        // scanLotNo. The message is written to the scanLotNo buffer, so it only
                        // shows once the user returns to that page.
                        return new RedirectPage(this, "TFrmTranBA.updateLotNo");
                    }
                    barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                }

                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "领料单号不允许为空");
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }

                if (Utils.isEmpty(barcode)) {
                    buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }

                // 查询未录入批号商品明细
                ServiceSign svr = ManufactureServices.TAppTranBA.notScanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }
                DataSet dataSet = svr.dataOut();

                // 根据批号查询明细下载
                ServiceSign svrLot = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this,
                        DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
                if (svrLot.isFail()) {
                    buff.setValue("msg", svrLot.dataOut().message());
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }
                DataSet dataLN = svrLot.dataOut();

                // Only the head is filled from tbNo, barcode and the matched row's warehouse. A
                // body row is added only when the lot row's warehouse equals the pending detail's
                // warehouse. locate stops at the first pending row for a part, so a second pending
                // row of the same part in another warehouse is never matched.
                DataSet data = new DataSet();
                while (dataLN.fetch()) {
                    String partCode = dataLN.getString("PartCode_");
                    if (dataSet.locate("PartCode_", partCode)) {
                        // The head is rewritten on every matching part. The head warehouse
                        // therefore ends up as the warehouse of the last part located, even when
                        // no body row was appended for it.
                        data.head().setValue("TBNo_", tbNo);
                        data.head().setValue("LotNo_", barcode);
                        data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                        // dataLN's CWCode_ is dereferenced directly, so a lot row without a
                        // warehouse code would throw here.
                        if (dataLN.getString("CWCode_").equals(dataSet.getString("CWCode_"))) {
                            data.append();
                            data.setValue("PartCode_", partCode);
                            data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                            data.setValue("Num_", dataLN.getDouble("OutNum_"));
                        }
                    }
                }
                // eof on the freshly built set means no body row was appended, because no
                // downloaded lot row matched a pending part in the same warehouse. In that case
                // nothing is sent to appendLotNoDetail.
                if (data.eof()) {
                    buff.setValue("msg", "该商品批号不存在可以添加的明细！");
                    return new RedirectPage(this, "TFrmTranBA.scanLotNo");
                }
                ServiceSign svrAppend = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);

                if (svrAppend.isFail()) {
                    buff.setValue("msg", svrAppend.dataOut().message());
                } else {
                    buff.setValue("msg", "添加批号明细成功");
                }
                return new RedirectPage(this, "TFrmTranBA.scanLotNo");
            }
        }
    }

    /**
     * 保存批号领料明细
     */
    public void saveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // setJson on a missing or empty "data" parameter leaves the set empty, and the request is
        // answered without calling the service.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                result.setMessage("领料单号不能为空！");
                getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);

            // first() rewinds past the rows eof() checked, so the fetch loop copies every
            // submitted row into dataIn under the buffered order number.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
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
     * 工单计划派工进入
     */
    public IPage workPlanDetailBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.setPageTitle("派工领料明细");
        String callBack = "TFrmTranBA.workPlanDetailBA";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), callBack})) {
            try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                    new String[]{getUserCode(), "TFrmTranBA"});) {
                String wpNo = getRequest().getParameter("wpNo");
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");

                // 添加按钮事件
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.saveWorkDetailBA',this)");
                // The submit link carries wpNo, so the same detail set is reloaded before
                // updateStatusAll runs. Without a wpNo, an empty DataSet is submitted.
                footer.addButton("生效", String.format("TFrmTranBA.workPlanDetailBA?wpNo=%s&submit=true", encodeParam(wpNo)));
                footer.addButton("扫一扫", "javascript:scanWorkPlan();");

                DataSet dataOut = new DataSet();
                // If no wpNo is given the grid stays empty. A submit then runs against that empty
                // set.
                if (!Utils.isEmpty(wpNo)) {
                    // 查询明细
                    ServiceSign svr = ManufactureServices.TAppTranBA.workPlanDetailBA.callLocal(this, DataRow.of("wpNo", wpNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }
                    dataOut = svr.dataOut();
                }

                // 单据生效
                String submit = getRequest().getParameter("submit");
                if (submit != null && "true".equals(submit)) {
                    ServiceSign svrAll = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataOut);
                    if (svrAll.isFail()) {
                        buff.setValue("msg", svrAll.dataOut().message());
                        // On failure the message stays in this page's buffer and the page reloads
                        // with the same wpNo. On success it goes to the TFrmTranBA list buffer
                        // instead.
                        return new RedirectPage(this, "TFrmTranBA.workPlanDetailBA").put("wpNo", wpNo);
                    } else {
                        buffM.setValue("msg", "所有单据生效成功！");
                        return new RedirectPage(this, "TFrmTranBA");
                    }
                }

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                TBLinkField col5 = new TBLinkField(grid, "领料单号", "TBNo_", "It_");
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, "仓存量", "CurStock_", 4);
                StringField col13 = new StringField(grid, "仓别", "CWCode_", 4);
                DoubleField col4 = new DoubleField(grid, "包装量", "Rate1_", 4);
                DoubleField col6 = new DoubleField(grid, "件数", "Num1_", 4);
                DoubleField col7 = new DoubleField(grid, "数量", "Num_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(false);
                StringField col8 = new StringField(grid, "订单号", "OrdNo_", 6);
                StringField col9 = new StringField(grid, "订单单序", "OrdIt_", 6);
                DoubleField col10 = new DoubleField(grid, "轴数", "AxleNum_");
                DoubleField col11 = new DoubleField(grid, "单重", "SingleWeight_");
                DoubleField col12 = new DoubleField(grid, "单长", "SingleLength_");
                StringField col14 = new StringField(grid, "备注", "Remark_", 9);
                OperaField opera = new OperaField(grid);
                opera.setName("替换");
                opera.setValue("替换");
                opera.setWidth(3);
                opera.setField("opera");
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmTranBA.replacePartCode");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("it", record.getString("It_"));
                    url.putParam("choose", "true");
                    url.putParam("wpNo", wpNo);
                });

                OperaField opera1 = new OperaField(grid);
                opera1.setName("批号选择");
                opera1.setShortName("");
                opera1.createText((record, html) -> {
                    String partCode = record.getString("PartCode_");
                    // The lot selector link appears only for parts flagged UseLotNumber_. Other
                    // rows print a single space so the cell is not empty.
                    if (record.getBoolean("UseLotNumber_")) {
                        html.print("<a href=\"TFrmTranBA.updateLotNo?partCode=%s&whCode=%s&tbNo=%s&wpNo=%s\">选择</a>", encodeParam(partCode),
                                encodeParam(record.getString("CWCode_")), encodeParam(record.getString("TBNo_")), encodeParam(wpNo));
                    } else {
                        html.print(" ");
                    }
                });

                // 使用属性回调，实现html输出
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera, opera1);
                    col7.createText((record, html) -> {
                        String input = "<input type='text' role='%s' value='%s' "
                                + "style='width: 5em' onclick='this.select()' "
                                + "data-num_='%s' "
                                + "oninput='onGridEdit_phone(this)'/>";
                        // 构造 Map 对象
                        Map<String, String> map = new HashMap<>();
                        // The key sent to the phone script is "TBNo_-It_" (e.g. "BA001-3"),
                        // identifying one order line among the several orders a work plan can
                        // produce.
                        map.put("TBNo_", record.getString("TBNo_") + "-" + record.getString("It_"));
                        map.put("Rate1_", record.getString("Rate1_"));
                        html.println(input, col7.getField(), escapeHtml(record.getString(col7.getField())), new Gson().toJson(map));
                    });

                    col14.createText((record, html) -> {
                        // The leading full-width space is deliberate spacing before the remark
                        // input.
                        String input = "　<input type='text' role='%s' value='%s' "
                                + "style='width: 17em' onclick='this.select()' "
                                + "oninput='onGridEdit_phone(this)'/>";
                        html.println(input, col14.getField(), escapeHtml(record.getString(col14.getField())));
                    });
                    grid.addLine().addItem(col5, col2).setTable(true);
                    grid.addLine().addItem(col3, col13).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                } else {
                    // On desktop, a row's secondary line (the remark) is hidden when Remark_ is
                    // empty.
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("派工单的草稿领料明细，修改实际领料数量后生效");

                // Shows a pending message once, then clears it.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Null becomes an empty string rather than the text "null", so a missing wpNo yields "wpNo="
     * in links. The value is encoded as UTF-8 so that document numbers and warehouse codes
     * containing '&', '=' or non-ASCII characters stay one query parameter.
     */
    private static String encodeParam(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Escapes the five characters that can end an attribute or open a tag, and returns an empty
     * string for null. Values land inside single-quoted value attributes, so the quote and
     * apostrophe replacements matter as much as the angle brackets. "&" must be replaced first, or
     * the "&" of each entity added later would be escaped again ("<" would become "&amp;lt;").
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
