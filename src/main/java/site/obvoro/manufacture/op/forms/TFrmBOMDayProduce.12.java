package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.BAOPDefaultProcCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.qcManage.QCManageServices;
import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetLine;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "王五", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {
    public IPage examine() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A rejection ("0") must carry a remark; an approval may leave it empty.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // Any isAgree value other than "0", including a missing one, is sent as an approval.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // With signing enabled, only an explicit "1" demands a signature, so a missing
                // isAgree passes this check yet is still sent as an approval above.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmBOMDayProduce.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("msg", "签核处理完成！");
            // The success redirect drops flowIt, so the modify page opens the document without the
            // pending flow step.
            return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        }
    }

    // 流程记录处理
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        // Hides the page header so the record view can be embedded without it.
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入生产单号！");
            return jspPage;
        }
        ServiceSign svr = TradeServices.SvrMyWorkFlow.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head means the service found no sign-off records for this document.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        section.setCaption("签核信息");

        UIComponent line1 = new UIComponent(section);
        // The format has one placeholder, so the second argument (whether Data_ is empty) is never
        // shown.
        new UIText(line1).setText(String.format("生产报工单号：%s", tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        // The record body is read from "Remark", a different field from the "Remark_" shown above
        // it.
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }


    public record Proc(String code, String name) {
    }

    /**
     * Reads the user's default process code from the BAOPDefaultProcCode option and pairs it with
     * its process name; an unset option gives an empty code.
     */
    private Proc getProcCode() throws ServiceExecuteException {
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        DataSet ds = AdminServices.SvrUserOption.getOptionValue.callRemote(new CenterToken(this), DataRow.of("UserCode_",
                        getUserCode(), "Code_", BAOPDefaultProcCode.class.getSimpleName()))
                .getDataOutElseThrow();
        String code = ds.eof() ? "" : ds.getString("Value_");
        // The name lookup falls back to the code itself when the cache has no entry, so an unknown
        // code shows as its own name.
        return new Proc(code, procBatch.getOrDefault(BomProcessEntity::getName_, code));
    }

    public IPage scanLotNo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改生产报工单");
        header.setPageTitle("扫描批号");
        UIFooter footer = jspPage.getFooter();
        // 手机保存
        if (getClient().isPhone())
            footer.addButton("保存", "javascript:saveTran_phone('TFrmBOMDayProduce.saveLotNoNum',this)");
        else
            footer.addButton("保存", "javascript:updateData('TFrmBOMDayProduce.saveLotNoNum')");
        footer.addButton("生效", "TFrmBOMDayProduce.scanLotNo?submit=true");
        if (getClient().isPhone())
            footer.addButton("扫一扫",
                    "javascript:scanAppendLotNo('TFrmBOMDayProduce.appendLotNoDetail');");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify"); MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.scanLotNo")) {
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("报工单号不允许为空");
                return jspPage;
            }
            String value = jspPage.getValue(buff, "status");
            if (Utils.isEmpty(value)) {
                jspPage.setMessage("单据状态不允许为空");
                return jspPage;
            }
            // status comes from the modify buffer; a non-numeric value throws
            // NumberFormatException here.
            int status = Integer.parseInt(value);

            // 搜索条件
            UIFormHorizontal search = jspPage.createSearch(buffS);
            search.setAction("TFrmBOMDayProduce.appendLotNoDetail");
            new StringField(search, "批号条码", "barcode").setPlaceholder("请使用采集器扫描批号条码").setAutofocus(true);

            new CodeNameField(search, "制程", "ProcCode_").setDialog("showBOMProcessDialogDialog");
            // The process code is taken from this page's buffer, which appendLotNoDetail fills
            // with the last selected value, so the choice persists between scans.
            String procCode = buffS.getString("ProcCode_");
            BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
            search.current().setValue("ProcCode__name",
                    processList.getOrDefault(BomProcessEntity::getName_, procCode));

            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();
            String submit = getRequest().getParameter("submit");
            // The "生效" footer button comes back here with submit=true and sets the document to
            // status 1 before the grid is built.
            if (submit != null && "true".equals(submit)) {
                ServiceSign svr = ManufactureServices.TAppODToTB.update_status
                        .callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1));
                if (svr.isFail()) {
                    // A failure here is stored in this page's own buffer because the redirect
                    // returns to scanLotNo, which displays and clears it.
                    buffS.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
                }
                buff.setValue("msg", "单据生效成功！");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            ServiceSign svr2 = ManufactureServices.TAppODToTB.searchProdayDetail
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            DataSet dataSet2 = svr2.dataOut();
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            ItField it = new ItField(grid2);
            DescSpecField col1 = new DescSpecField(grid2, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col3 = new StringField(grid2, "", "UID_", 0);
            StringField col2 = new StringField(grid2, "批号", "LotNo_", 4);
            DoubleField col5 = new DoubleField(grid2, "数量", "Num_");
            col5.setReadonly(false);
            OperaField opera = null;
            // 已生效的单据不允许删除
            if (status == 0) {
                opera = new OperaField(grid2);
                opera.setField("fdDelete").setValue("删除").setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    url.putParam("uid", record.getString("UID_")).putParam("sourcePage", "TFrmBOMDayProduce.scanLotNo");
                });
            }

            // On phones Num_ is rendered as a raw input whose data-num_ JSON carries Stock,
            // PartCode_, LotNo_ and CWCode_ so the client can identify the row being edited.
            if (getClient().isPhone()) {
                col5.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' "
                            + "style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)'/>";
                    Map<String, String> map = new HashMap<>();
                    map.put("Stock", record.getString("Stock"));
                    map.put("PartCode_", record.getString("PartCode_"));
                    map.put("LotNo_", record.getString("LotNo_"));
                    map.put("CWCode_", record.getString("CWCode_"));
                    html.println(input, col5.getField(), record.getString(col5.getField()), new Gson().toJson(map));
                });

                var first = grid2.addLine();
                first.addItem(it, col1, opera);
                var two = grid2.addLine();
                two.addItem(col2, col5);
                two.setTable(true);

                String hideInput = "<input id='%s' type='text' role='%s' value='%s' style='display: none;'"
                        + " onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                String col3Field = col3.getField();
                // The hidden UID_ input id is the record number followed by the field name, e.g.
                // record 3 gives "3UID_", which keeps the ids unique per row.
                col3.createText((ds, html) -> html.print(hideInput, ds.dataSet().recNo() + col3Field, col3Field,
                        ds.getInt(col3Field)));
                var three = grid2.addLine();
                three.addItem(col3);
            }
            // The message is shown once and then cleared, so it does not reappear on the next
            // load.
            if (!"".equals(buffS.getString("msg"))) {
                jspPage.setMessage(buffS.getString("msg"));
                buffS.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage appendLotNoDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.scanLotNo"); MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buffM.getString("tbNo");
            String barcode = getRequest().getParameter("barcode");
            String procCode = getRequest().getParameter("ProcCode_");
            buff.setValue("ProcCode_", procCode);
            // A scanned URL is accepted only if it carries lotNoInfo; everything after the first
            // '=' is taken as the lot number, so for "...lotNoInfo?lotNo=A123" the barcode becomes
            // "A123". A missing barcode parameter throws a NullPointerException here, before the
            // empty check further down.
            if (barcode.contains("http")) {
                if (barcode.indexOf("lotNoInfo") == -1) {
                    buff.setValue("msg", "您扫描的二维码不是批号二维码，请重新扫描");
                    // This rejection redirects to updateLotNo, while every other failure in this
                    // method goes back to scanLotNo.
                    return new RedirectPage(this, "TFrmBOMDayProduce.updateLotNo");
                }
                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
            }
            // The document number comes from the modify page's buffer, so that page must be opened
            // before lots can be appended.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "报工单号不允许为空");
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", "批号为空，请检查二维码是否正确，或重新扫描");
                return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
            }

            ServiceSign svr2 = ManufactureServices.TAppODToTB.appendLotNoDetail
                    .callLocal(this, DataRow.of("LotNo_", barcode, "TBNo_", tbNo, "ProcCode_", procCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", "添加批号成功");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.scanLotNo");
        }
    }

    /**
     * Writes a ResultMessage straight to the response for the grid's AJAX save instead of
     * returning a page. Each posted row supplies Num_ and UID_.
     */
    public void saveLotNoNum() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // An empty or change-free payload is refused before any service call, and the result is
        // still written with its default result flag.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Rewinds before iterating, because fetch advances from the current position and
            // setJson may leave the cursor elsewhere.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.setValue("Num_", dataSet.getDouble("Num_"));
                // UID_ is read as a double, so the service receives the row id as a floating-point
                // value.
                dataIn.setValue("UID_", dataSet.getDouble("UID_"));
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.saveLotNoNum.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        getResponse().getWriter().print(result);
    }

    //扫描工票二维码检测质检单据的状态  如果有质检单就跳转到相应的质检页面，如果没有则返回并提示
    public IPage scanQrcodeToCheck() {
        String wpNo = getRequest().getParameter("wpNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce")) {
            // Quality-check documents are looked up by the dispatch number as their source number;
            // only the first match decides which inspection page opens.
            ServiceSign svr = QCManageServices.SvrTranQC.search.callLocal(this, DataRow.of("src_nos_", wpNo));
            DataSet dataOut = svr.dataOut();
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            if (!dataOut.eof())
                return new RedirectPage(this, QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(dataOut.current(), new UIUrl()).getHref());
            buff.setValue("msg", "该派工单不存在质检单");
            return new RedirectPage(this, "TFrmBOMDayProduce");
        }
    }
}
