package site.obvoro.manufacture.op.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-02-22")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm {

    // 复制底下具体商品明细信息
    public IPage copyDetailItem() {
        // The message is stored under the modify page's buffer key while the redirect goes to
        // prodayDetail, so the message is read by whichever page reads that key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    public IPage deleteDetailItem() {
        String sourcePage = getRequest().getParameter("sourcePage");
        // With no sourcePage parameter the detail page is used; the same value picks both the
        // buffer key for the message and the redirect target, so the message appears on the page
        // the user returns to.
        String page = Utils.isEmpty(sourcePage) ? "TFrmBOMDayProduce.prodayDetail" : sourcePage;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), page)) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, page);
        }
    }

    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = ManufactureServices.TAppODToTB.copyItem.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    public IPage transferOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", "修改报工单");
        header.setPageTitle("生成调拨单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            // 引用外部JS文件
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            // 选择调出与调入仓别的弹出框
            jspPage.appendContent(html -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("调出仓别：<input id='SrcWHCode' name='SrcWHCode' value='成品仓' readonly='readonly'");
                html.println("placeholder='请选择调出仓别' style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("调入仓别：<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='请选择调入仓别'");
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode')\">");
                html.println("<img src=\"%s\"></a>", ImageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("注：勾选所需要生成调拨单的商品明细");
            // The order number comes from the session buffer filled by the modify page, not from
            // the request.
            ServiceSign svr = ManufactureServices.TAppODToTB.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmBOMDayProduce.createTransferOrder");
            form.setId("form2");
            form.addHidden("srcWHCode", "");
            form.addHidden("tarWHCode", "");
            form.addHidden("tbNo", buff.getString("tbNo"));

            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The backtick-joined value is the format createTransferOrder splits back into
                // part code, quantity and batch number; changing the order or separator here
                // breaks that parsing. Every row uses the same id and name so the footer's
                // check-all control and getParameterValues can find all of them.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        record.getString("PartCode_"), record.getDouble("Num_"), record.getString("LotNo_"));
            });
            ItField it = new ItField(grid);
            StringField lotNo = new StringField(grid, "批号", "LotNo_", 2);
            DescSpecField descField = new DescSpecField(grid, "品名规格", "PartCode_");
            descField.setShortName("");
            StringField unitField = new StringField(grid, "单位", "Unit_", 2);
            DoubleField numField = new DoubleField(grid, "数量", "Num_", 4);
            OptionField rejectField = new OptionField(grid, "等级", "Reject_", 3);
            rejectField.setAlign("center");
            rejectField.createText((record, html) -> {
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
                        html.print("");
                        break;
                }
            });

            // Grid lines are arranged only for phone clients; other clients use the grid's default
            // layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, descField);
                grid.addLine().addItem(lotNo, unitField).setTable(true);
                grid.addLine().addItem(numField, rejectField).setTable(true);
            }
            // 底部固定区域
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("生成调拨单", "javascript:appendToAH(false);");
            // The message is cleared once shown so it appears only on the next page load after it
            // was set.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 根据勾选的明细生成调拨单
    public IPage createTransferOrder() {
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmBOMDayProduce.transferOrder").putParam("tbNo", tbNo);
            // Each checked box adds one value; when none are checked the parameter array is null,
            // and that case gets the same prompt as an empty array.
            String[] items = getRequest().getParameterValues("checkBoxName");
            // 消息提示
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要生成的商品明细");
                return new RedirectPage(this, urlRecord.getUrl());
            }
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
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            // The production order number is stored as the remark of the new transfer order.
            dataIn.head().setValue("Remark_", tbNo);
            for (String item : items) {
                // The limit of -1 keeps trailing empty fields, so a checkbox value with an empty
                // batch number such as "P001`5.0`" still splits into three parts and arr[2] is an
                // empty string rather than an index error. The value is built in transferOrder as
                // part code, quantity and batch number joined by backticks, in that order.
                String[] arr = item.split("`", -1);
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("Num_", arr[1]);
                dataIn.setValue("LotNo_", arr[2]);
            }
            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }
            // On success the user is sent to the new transfer order page instead of back to this
            // one.
            String newTbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmTranAH.modify").put("tbNo", newTbNo);
        }
    }

    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            // The order number is taken from the session buffer; if it is empty the session has no
            // current order and the user is asked to re-enter the page.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "单号为空，请重新进入此页面！");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }
            String deptCode = getRequest().getParameter("deptCode");
            String procCode = getRequest().getParameter("procCode");
            ServiceSign svr = ManufactureServices.TAppODToTB.createBA.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "DeptCode_", deptCode, "ProcCode_", procCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // 提示超链接到BA单
                String baNo = svr.dataOut().head().getString("BANo_");
                // The message holds HTML, so the page that shows it must render it as markup for
                // the link to the new material requisition to work.
                buff.setValue("msg", String.format(
                        "生成领料单成功，单号：<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a>", baNo, baNo));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        }
    }

    public IPage createOP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord record = new BOMDayProduceRecord(this)) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet dataSet = record.open(tbNo);
            DataSet dataIn = new DataSet();
            // The new header is built from the source order's warehouse and taking department,
            // with counters and totals starting at zero.
            dataIn.head().setValue("TB_", TBType.OP.name()).setValue("CorpNo_", this.getCorpNo())
                    .setValue("TBDate_", new FastDate()).setValue("Status_", 0).setValue("Final_", false)
                    .setValue("PlanNum_", 0).setValue("WorkNum_", 0).setValue("PrintTimes_", 0)
                    .setValue("WorkTime_", 0).setValue("TAmount_", 0).setValue("WorkType_", 2)
                    .setValue("GetPrice", true).setValue("WHCode_", dataSet.head().getString("WHCode_"))
                    .setValue("DeptCode_", dataSet.head().getString("TakeDept_"));
            // Rows already marked Finish_ are skipped, so only unfinished steps carry over into
            // the new order, with quantities and amounts reset to zero and Rate1_ set to 1.
            while (dataSet.fetch()) {
                if (dataSet.getBoolean("Finish_"))
                    continue;
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), new String[] { "It_", "CorpNo_", "ProcCode_", "PartCode_",
                        "Remark_", "OrdNo_", "OrdIt_" });
                dataIn.setValue("Final_", false);
                dataIn.setValue("Num_", 0);
                dataIn.setValue("Num1_", 0);
                dataIn.setValue("OutNum_", 0);
                dataIn.setValue("Amount_", 0);
                dataIn.setValue("SrcapNum_", 0);
                dataIn.setValue("Rate1_", 1);
                // OPNo_ and OPIt_ link each new line back to the source order number and its line
                // number.
                dataIn.setValue("OPNo_", tbNo);
                dataIn.setValue("OPIt_", dataSet.getInt("It_"));
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            } else {
                buff.setValue("msg", "已生成最终制程报工单");
                return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + svr.dataOut().head().getString("TBNo_"));
            }
        }
    }

    public String saveData() throws IOException, DataValidateException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            // Only an exactly empty string is rejected here; the download service below reports
            // any order number it cannot find.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService downloadSvr = new LocalService(this, "TAppODToTB.download");
            downloadSvr.dataIn().head().setValue("TBNo_", tbNo);
            if (!downloadSvr.exec()) {
                rm.setMessage(downloadSvr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = downloadSvr.dataOut();
            // The downloaded record supplies every stored field, and the submitted head values are
            // laid over it, so fields the page does not send keep their stored values when Modify
            // is called.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            List<String> headers = Arrays.asList("It_", "ProcCode_", "Remark_", "Quality_", "QCRetNum_", "Kilograms_",
                    "Num2_", "WatchStaff_", "MachineNo_", "Technician_", "DefectiveNum_", "OverDays_", "DefaultCW_");
            for (String code : headers) {
                defs.add(code);
            }

            dataSet.first();
            DataRow labelRow = DataRow.of("Num_", "投产数量", "OutNum_", "转出数量", "SrcapNum_", "报废数量", "OriUP_", "加工单价",
                    "Amount_", "金额", "Rate1_", "包装量", "Num1_", "件数");

            // dataSet.first() above moves to the first row, and fetch is expected to step from
            // there through every submitted row. Each row is matched to the stored record by It_,
            // and the whole save stops at the first row whose It_ is missing, before anything is
            // sent to Modify.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // Only the fields listed in defs are copied across from the submitted row; the
                // numeric fields are checked and written separately below so that non-numeric text
                // is rejected with its label instead of being stored.
                dataOut.copyRecord(dataSet.current(), defs);

                // labelRow serves both as the list of numeric fields to check and as the source of
                // the label shown in the error, for example "投产数量(abc)传入错误 请检查并输入数字".
                for (FieldMeta field : labelRow.getFields()) {
                    if (Utils.isNotNumeric(dataSet.getString(field.code()))) {
                        rm.setMessage(labelRow.getString(field.code()) + "(" + dataSet.getString(field.code()) + ")" + "传入错误 请检查并输入数字");
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }
                // 数值字段按浮点数写入
                dataOut.setValue("Num_", dataSet.getDouble("Num_"));
                dataOut.setValue("OutNum_", dataSet.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataSet.getDouble("SrcapNum_"));
                dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                dataOut.setValue("Amount_", dataSet.getDouble("Amount_"));
                dataOut.setValue("Rate1_", dataSet.getDouble("Rate1_"));
                dataOut.setValue("Num1_", dataSet.getDouble("Num1_"));
                if ("224005".equals(getCorpNo())) {
                    dataOut.setValue("ReworkNum_", dataSet.getDouble("ReworkNum_"));
                }
                // An empty display name is taken to mean the staff member was cleared, so the code
                // is cleared too; otherwise the value copied through defs is kept.
                if ("".equals(dataSet.getString("WatchStaffName_")))
                    dataOut.setValue("WatchStaff_", "");

                if ("224023".equals(getCorpNo())) {
                    String staffCodes = dataSet.getString("StaffCodes_");
                    // For this company, a cleared name empties the staff codes, while a non-empty
                    // name only overwrites the stored codes when the submitted codes are also
                    // non-empty.
                    if (Utils.isEmpty(dataSet.getString("StaffCodesName_"))) {
                        dataOut.setValue("StaffCodes_", "");
                    } else {
                        if (!Utils.isEmpty(dataSet.getString("StaffCodes_"))) {
                            dataOut.setValue("StaffCodes_", staffCodes);
                        }
                    }
                    dataOut.setValue("MachineHead_", dataSet.getString("MachineHead_"));
                }
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.Modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The department code is kept in the buffer after every save attempt, whether it
            // succeeded or not.
            buff.setValue("deptCode", dataOut.head().getString("DeptCode_"));
        }
        return null;
    }

    /**
     * The grid layout page is tied to this form, with the same action for showing and saving the
     * layout.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOMDayProduce", "生产报工单");
        page.setOwnerPage("TFrmBOMDayProduce");
        page.setAction("TFrmBOMDayProduce.setExecuteCustomGrid");
        page.call();
        return page;
    }

}
