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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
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
@LastModified(main = "张伟", name = "李强", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {
    //进入批号模式

    public IPage updateLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            String partCode = jspPage.getValue(buff, "partCode");
            jspPage.getValue(buff, "whCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String wpNo = jspPage.getValue(buff, "wpNo");
            header.addLeftMenu(String.format("TFrmTranBA.workPlanDetailBA?wpNo=%s", wpNo), "派工领料明细");
            header.setPageTitle("批号修改");
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            UIFooter footer = jspPage.getFooter();

            footer.addButton("选择批号", "TFrmTranBA.selectLotNo");
            footer.addButton("保存", "javascript:saveTran_phone('TFrmTranBA.workSaveLotNoDetail',this)");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmTranBA.workScanAppendLotNo");
            new StringField(search, "批号条码", "barcode").setPlaceholder("请使用采集器扫描批号条码").setAutofocus(true);
            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();

            ServiceSign svr = ManufactureServices.TAppTranBA.scanLotNo.callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it1 = new ItField(grid);

            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");

            StringField col2 = new StringField(grid, "单位", "Unit_", 3);

            DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);
            StringField col4 = new StringField(grid, "批号", "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid, "数量", "Num_", 4);
            col5.setReadonly(false);

            OperaField opera = new OperaField(grid);
            opera.setField("opera").setValue("删除");
            opera.setName("操作").setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmTranBA.workDeleteLotNoDetail");
                url.putParam("CWCode_", record.getString("CWCode_"));
                url.putParam("LotNo_", record.getString("LotNo_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it1, col1, opera);

                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), new Gson().toJson(map));
                });

                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("扫描批号，修改批号数量");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    //input:TBNo_,CWCode_,LotNo_,PartCode_
    public IPage workDeleteLotNoDetail() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            String lotNo = getRequest().getParameter("LotNo_");
            String cwCode = getRequest().getParameter("CWCode_");
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");
            ServiceSign svr = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this, DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranBA.updateLotNo");
    }

    public IPage deleteLotNoDetail() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.scanLotNo"});
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            String lotNo = getRequest().getParameter("LotNo_");
            String cwCode = getRequest().getParameter("CWCode_");
            String tbNo = buffM.getString("tbNo");
            String partCode = getRequest().getParameter("PartCode_");
            ServiceSign svr = ManufactureServices.TAppTranBA.workDeleteLotNoDetail.callLocal(this,
                    DataRow.of("LotNo_", lotNo, "CWCode_", cwCode, "TBNo_", tbNo, "PartCode_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranBA.scanLotNo");
    }

    public IPage workScanAppendLotNo() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("partCode");
            String barcode = getRequest().getParameter("barcode");
            String cwCode = buff.getString("whCode");
            if (barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                    return new RedirectPage(this, "TFrmTranBA.updateLotNo");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "领料单号不允许为空");
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.downloadLotNo.callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            DataSet dataLN = svr.dataOut();
            DataSet data = new DataSet();
            data.head().setValue("TBNo_", tbNo);
            data.head().setValue("LotNo_", barcode);
            data.head().setValue("CWCode_", cwCode);
            while (dataLN.fetch()) {
                if (dataLN.getString("CWCode_").equals(cwCode) && dataLN.getString("PartCode_").equals(partCode)) {
                    data.append();
                    data.setValue("PartCode_", partCode);
                    data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                    data.setValue("Num_", dataLN.getDouble("OutNum_"));
                }
            }
            if (data.eof()) {
                buff.setValue("msg", "该商品批号不存在可以添加的明细！");
                return new RedirectPage(this, "TFrmTranBA.updateLotNo");
            }
            ServiceSign svr1 = ManufactureServices.TAppTranBA.appendLotNoDetail.callLocal(this, data);
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
            } else {
                buff.setValue("msg", "添加批号明细成功");
            }
            return new RedirectPage(this, "TFrmTranBA.updateLotNo");
        }
    }


    public void workSaveLotNoDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                result.setMessage("领料单号不能为空！");
                getResponse().getWriter().print(result);
                return;
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.saveLotNoDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * 选择批号
     */
    public IPage selectLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA.updateLotNo", "批号修改");
        header.setPageTitle("批号选择");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.selectLotNo"})) {
            try (MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"})) {
                jspPage.addScriptCode((html) -> {
                    html.print("trCheck();");
                });
                String partCode = buffU.getString("partCode");
                String cwCode = buffU.getString("whCode");

                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("tbNos");
                footer.addButton("导入", "javascript:submitForm('form2');");

                ServiceSign svr = StockServices.SvrLotNo.importLotNo.callLocal(this,
                        DataRow.of("PartCode_", partCode, "CWCode_", cwCode, "Stock", "Stock"));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction("TFrmTranBA.appendLotNoBA");
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField selectField = new CustomField(grid, "选择", 1);
                selectField.setShortName("");
                selectField.setAlign("center");
                selectField.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"tbNos\" name=\"tbNos\" value=\"%s\"/>", escapeAttr(record.getString("LotNo_")));
                });

                ItField it1 = new ItField(grid);
                StringField col = new StringField(grid, "品牌", "Brand_", 5);
                StringField col0 = new StringField(grid, "商品编号", "PartCode_", 5);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                StringField col4 = new StringField(grid, "批号", "LotNo_", 5);
                DoubleField col3 = new DoubleField(grid, "批号库存", "Stock", 4);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(selectField, it1, col1);
                    grid.addLine().addItem(col, col0).setTable(true);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                }

                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("选择批号");

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }


    public IPage appendLotNoBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.selectLotNo"});
             MemoryBuffer buffU = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.updateLotNo"});) {
            String[] items = this.getRequest().getParameterValues("tbNos");
            String partCode = buffU.getString("partCode");
            String cwCode = buffU.getString("whCode");
            String tbNo = buffU.getString("tbNo");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选导入的商品明细");
                return new RedirectPage(this, "TFrmTranBA.selectLotNo");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("PartCode_", partCode);
            dataIn.head().setValue("CWCode_", cwCode);
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("LotNo_", item);
                //添加通过批号选择的明细
                ServiceSign svr = ManufactureServices.TAppTranBA.workAppendLotNoBA.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "导入成功");
                }
            }
            return new RedirectPage(this, "TFrmTranBA.selectLotNo");
        }
    }

    public void saveWorkDetailBA() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA.modify"})) {
            DataSet dataIn = new DataSet();
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                // 不管是新增或更新都直接将页面传回的数据保存
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.saveWorkDetailBA.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 批量生效、批量撤销
    public IPage batchActionOrCancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmTranBA"})) {
            String[] items = getRequest().getParameterValues("items");
            String status = this.getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "TFrmTranBA");
            }
            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                String[] tbNos = items[i].split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", tbNos[0]);
            }
            dataSet.head().setValue("status", status);
            String msg = "1".equals(status) ? "生效成功" : "撤销成功";
            ServiceSign svr = ManufactureServices.TAppTranBA.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail())
                msg = svr.dataOut().message();
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmTranBA");
        }
    }

}
