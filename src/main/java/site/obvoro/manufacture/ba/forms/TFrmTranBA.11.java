package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UILabel;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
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
@LastModified(main = "王明", name = "李华", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    /**
     * Plugin hook for the quantity adjustment page: one method adds export buttons to the toolbar,
     * the other adds columns to the grid.
     */
    public interface TFrmTranBA_changeNumberImpl extends PluginsImpl {

        // 添加导出按钮
        void changeNumber_attachExport(UIToolbar toolbar, ServiceSign svr);

        // 添加业务字段
        void changeNumber_attachField(DataGrid grid, int status);
    }

    // 根据勾选的商品明细生成调拨单
    public IPage create() {
        String tb = getRequest().getParameter("tb");
        // Messages are written to the modify page's buffer, the same key the other methods read
        // from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            UrlRecord urlRecord = new UrlRecord();
            // Every error branch returns to the transfer order page; only success moves on to
            // editing the newly created document.
            urlRecord.setSite("TFrmTranBA.transferOrder").putParam("tbNo", getRequest().getParameter("tbNo"));
            String[] items = getRequest().getParameterValues("checkBoxName");
            // Both a missing parameter and an empty list send the user back with a prompt before
            // any service call.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要生成的商品明细");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TB_", tb);
            String srcWHCode = getRequest().getParameter("srcWHCode");
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", "请选择调出仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", "请选择调入仓别！");
                return new RedirectPage(this, urlRecord.getUrl());
            }
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            // The source order number is stored as the remark of the new document.
            dataIn.head().setValue("Remark_", getRequest().getParameter("tbNo"));
            // 每项格式：料号`数量
            for (String item : items) {
                // Each checked value must contain the ` separator; a value without it leaves arr
                // one element long and arr[1] throws.
                String[] arr = item.split("`");
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("Num_", arr[1]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            UrlRecord urlRecord1 = new UrlRecord();
            urlRecord1.setSite("TFrmTranAH.modify").putParam("tbNo", tbNo);
            return new RedirectPage(this, urlRecord1.getUrl());
        }
    }

    // 调整领料数量
    public IPage changeNumber() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 设置头部标题
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("调整领料数量");
        // 加载所有【添加业务字段】的插件服务
        List<TFrmTranBA_changeNumberImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmTranBA_changeNumberImpl.class);

        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmTranBA.changeNumber")) {
                // 引入js文件
                jspPage.addScriptFile("js/stock/ba/TFrmTranBA_modify.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                // 工具栏
                UIToolbar toolbar = jspPage.getToolBar(this);
                // 说明
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("注：对商品的领料数量进行调整");
                // 取值从modify页面
                String tbNo = buffM.getString("tbNo");
                // status is taken from the modify page's buffer; any value other than 0 makes the
                // quantity columns read-only and hides the save button.
                int status = buffM.getInt("status");
                // 服务调用
                ServiceSign svr = ManufactureServices.TAppTranBA.searchNumber.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                DataSet dataOut = svr.dataOut();
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 网格数据
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "料号", "PartCode_", 3);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col5 = new DoubleField(grid, "仓存量", "Stock_", 5);
                DoubleField col6 = new DoubleField(grid, "包装量", "Rate1_", 4);
                DoubleField col7 = new DoubleField(grid, "件数", "Num1_", 4);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 5);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);

                // 插件扩展字段
                pluginsList.forEach(item -> item.changeNumber_attachField(grid, status));
                // 手机端
                if (getClient().isPhone()) {
                    // Phone inputs are only drawn when editing is allowed; otherwise the plain
                    // values are shown.
                    if (status == 0) {
                        col7.createText((record, html) -> {
                            String input = "<input type='text' role='%s' value='%s'"
                                    + " style='width: 5em' onclick='this.select()'"
                                    + " oninput='onGridEdit_phone(this, \"%s\")')/>";
                            html.println(input, col7.getField(), record.getString(col7.getField()), getCorpNo());
                        });
                        col4.createText((record, html) -> {
                            // The quantity input also carries packing rate and part code as JSON
                            // in data-num_, for the phone edit script to read.
                            String input = "<input type='text' role='%s' value='%s'"
                                    + " style='width: 5em' onclick='this.select()' data-num_='%s'"
                                    + " oninput='onGridEdit_phone(this, \"%s\")')/>";
                            Map<String, String> map = new HashMap<>();
                            map.put("Rate1_", record.getString("Rate1_"));
                            map.put("PartCode_", record.getString("PartCode_"));
                            html.println(input, col4.getField(), record.getString(col4.getField()),
                                    new Gson().toJson(map), getCorpNo());
                        });
                    }
                    // On phones each record is laid out as four lines instead of a single grid
                    // row.
                    grid.addLine().addItem(it, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col4).setTable(true);
                }

                // 插件扩展导出按钮
                pluginsList.forEach(item -> item.changeNumber_attachExport(toolbar, svr));
                // 底部按钮
                UIFooter footer = jspPage.getFooter();
                if (status == 0) {
                    if (!getClient().isPhone()) {
                        footer.addButton("保存", "javascript:updateData('TFrmTranBA.updateNumber')");
                    } else {
                        footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.updateNumber',this)");
                    }
                }
            }
            return jspPage;
        }
    }

    public IPage exportChangeNumber() throws WorkingException {
        // Export is queued and reuses the changeNumber page to build its content.
        return new ExportExcelQueue(this).export("TFrmTranBA.changeNumber", "TFrmTranBA.exportChangeNumber");
    }

    // 保存调整后的数量
    public void updateNumber() throws IOException {
        ResultMessage result = new ResultMessage();

        // 当没有改动任何内容，拒绝处理
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty JSON payload means no edited lines were sent, so nothing is saved and the
        // message is returned straight away.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Each edited line is copied into dataIn as a body row under the order number from the
            // modify page's buffer.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.updateNumber.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        // The result is always written as the response, also when saving fails.
        getResponse().getWriter().print(result);
    }

    // 点击检验按钮，保存设定并跳转到扫条码页面
    public IPage saveInspection() {
        try (MemoryBuffer buffBA = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            String tbNo = buffBA.getString("tbNo");
            String cwCode = buffBA.getString("cwCode");
            // The inspection settings are saved first; if this fails the user returns to the
            // modify page with the message.
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBA.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.modify");
            }
            // Order number and warehouse travel as request values so scanCheck can read them
            // through getValue.
            return new RedirectPage(this, "TFrmTranBA.scanCheck").put("TBNo_", tbNo).put("CWCode_", cwCode);
        }
    }

    // 扫码检验页面
    public IPage scanCheck() {
        // 创建UICustomPage
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 设置页面标题
        header.addLeftMenu("TFrmTranBA", "生产领料单");
        header.addLeftMenu("TFrmTranBA.modify", "修改领料单");
        header.setPageTitle("扫描领料明细");
        // body
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
        try {
            String key = jspPage.getValue(buff, "TBNo_");
            String cwCode = jspPage.getValue(buff, "CWCode_");
            // Only the empty string is refused here; every later lookup depends on this order
            // number.
            if ("".equals(key)) {
                jspPage.setMessage("领料单号不允许为空");
                return jspPage;
            }

            // js
            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            // Starts the script that handles the scan form of this page.
            jspPage.addScriptCode(html -> html.println("asyncSacn('form');"));

            // form
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");
            search.setAction("TFrmTranBA.scanCheck");
            StringField f1 = new StringField(search, "商品条码", "barcode");
            f1.setPlaceholder("请使用采集器扫描商品条码").setAutofocus(true);
            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();

            // 网格
            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            // Set inside the scan handling and read after it to decide on the warning sound, so a
            // failed scan still shows the refreshed grids.
            final boolean[] warn = { false };
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = getRequest().getParameter("barcode");
                try {
                    String lotNo = "";
                    // Any scan containing "http" is treated as a link code and must carry
                    // lotNoInfo; anything else is taken as a bare lot number.
                    if (barcode.contains("http")) {
                        if (barcode.indexOf("lotNoInfo") == -1) {
                            throw new DataValidateException("您扫描的二维码不是批号二维码，请重新扫描");
                        }
                        // The lot number is everything after the first '=' in the link; with no
                        // '=' the whole link is kept.
                        lotNo = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                    } else {
                        lotNo = barcode;
                    }
                    if (Utils.isEmpty(lotNo)) {
                        throw new DataValidateException("批号为空，请检查二维码是否正确，或重新扫描");
                    }

                    // 根据批号查询【下载】
                    DataSet dataLN = TradeServices.TAppInspection.download
                            .callLocal(this, DataRow.of("LotNo_", lotNo)).getDataOutElseThrow();
                    if (dataLN.eof()) {
                        throw new DataQueryException("商品批号不存在！");
                    }

                    String partCode = dataLN.getString("PartCode_");
                    // A ledger row already tied to this order with the same lot, Type_ 1 and
                    // Final_ false means the lot was scanned here before, so the scan is rejected
                    // as a duplicate.
                    boolean contains = dataLN.locate("TBNo_;LotNo_;Type_;PartCode_;Final_",
                            dataSet.getString("TBNo_"), lotNo, 1, partCode, false);
                    if (contains) {
                        throw new DataValidateException("该商品批号已添加！");
                    }

                    // Besides the check, locate moves the cursor of dataSet onto the matching
                    // line, and It_ and Num_ below are read from that line; without a match the
                    // scan stops here.
                    if (!dataSet.locate("PartCode_", partCode)) {
                        throw new DataValidateException(String.format("当前领料单不存在启动批号管理的料号%s, 请重新扫描！", partCode));
                    }

                    // 扫描的料号在本领料单上，按该仓库已检的批次记录检验数量
                    DataSet data = new DataSet();
                    data.head().setValue("PartCode_", partCode);
                    // The raw scanned text is sent as LotNo_, not the lot number taken from the
                    // link, so for link codes this value still holds the whole link.
                    data.head().setValue("LotNo_", barcode);
                    data.head().setValue("CWCode_", cwCode);
                    data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                    data.head().setValue("It_", dataSet.getInt("It_"));

                    // Only ledger rows for this warehouse with a positive checked amount, the
                    // scanned part, Final_ set and Type_ 0 become inspection lines; each row's own
                    // TBNo_ is kept as the source number.
                    while (dataLN.fetch()) {
                        // Checked quantity is the smaller of the row's OutNum_ and the current
                        // order line's Num_, e.g. OutNum_ 30 against Num_ 20 records 20, so one
                        // lot never checks more than the line asks for.
                        double checkNum = dataLN.getDouble("OutNum_") < dataSet.getDouble("Num_")
                                ? dataLN.getDouble("OutNum_")
                                : dataSet.getDouble("Num_");
                        if (dataLN.getString("CWCode_").equals(cwCode) && checkNum > 0
                                && dataLN.getString("PartCode_").equals(partCode) && dataLN.getBoolean("Final_")
                                && dataLN.getInt("Type_") == 0) {
                            data.append();
                            data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                            data.setValue("CheckNum_", checkNum);
                        }
                    }

                    TradeServices.TAppInspection.update.callLocal(this, data).getDataOutElseThrow();
                } catch (Exception e) {
                    jspPage.setMessage(e.getMessage());
                    warn[0] = true;
                }
            }

            // Searched again after the scan so the grids show the quantities just saved, not the
            // ones read before the update.
            ServiceSign svrRefresh = TradeServices.TAppInspection.search.callLocal(this, DataRow.of("TBNo_", key));
            if (svrRefresh.isFail()) {
                jspPage.setMessage(svrRefresh.dataOut().message());
                return jspPage;
            }

            dataSet.clear();
            dataSet = svrRefresh.dataOut();
            DataSet pendingSet = new DataSet();
            DataSet scannedSet = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                // A line stays pending until its checked amount reaches the absolute ordered
                // amount, so negative quantities are compared by size: Num_ -5 needs CheckNum_ 5.
                if (dataSet.getDouble("CheckNum_") < Math.abs(dataSet.getDouble("Num_"))) {
                    pendingSet.append().copyRecord(dataSet.current());
                } else {
                    scannedSet.append().copyRecord(dataSet.current());
                }
            }

            // 待扫描商品网格
            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText("<b>待扫描商品：</b>");
            DataGrid pendingGrid = new DataGrid(jspPage.getContent());
            pendingGrid.setDataSet(pendingSet);
            ItField it = new ItField(pendingGrid);
            DescSpecField col1 = new DescSpecField(pendingGrid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col3 = new DoubleField(pendingGrid, "总数量", "Num_");
            DoubleField col4 = new DoubleField(pendingGrid, "已扫数量", "CheckNum_");
            col4.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });
            pendingGrid.addLine().addItem(it, col1);
            pendingGrid.addLine().addItem(col3, col4).setTable(true);

            // 已扫描商品网格
            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText("<b>已扫描商品：</b>");
            DataGrid scannedGrid = new DataGrid(jspPage.getContent());
            scannedGrid.setDataSet(scannedSet);
            ItField scannedIt = new ItField(scannedGrid);
            DescSpecField col5 = new DescSpecField(scannedGrid, "品名规格", "PartCode_");
            col5.setShortName("");
            DoubleField col7 = new DoubleField(scannedGrid, "总数量", "Num_");
            DoubleField col8 = new DoubleField(scannedGrid, "已扫数量", "CheckNum_");
            col8.createText((record, html) -> {
                double checkNum = record.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum > 0) {
                    html.print(String.format("%s %s", checkNum, img));
                } else {
                    html.print(checkNum + "");
                }
            });
            scannedGrid.addLine().addItem(scannedIt, col5);
            scannedGrid.addLine().addItem(col7, col8).setTable(true);

            // 回显提示信息，出错时播放警告音
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }
            if (warn[0]) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

}
