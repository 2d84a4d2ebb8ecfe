package site.obvoro.manufacture.ba.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.LineDepartment;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.manufacture.ba.reports.TranBACollectReport_230027;

@Webform(module = "TStock", name = "生产领料单", group = MenuGroupEnum.日常操作)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李强", date = "2024-04-12")
public class TFrmTranBA extends CustomForm implements ShoppingForm {

    // 数据分组头汇总导出
    public void exportCollectPdf_230027() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_230027 export = new TranBACollectReport_230027(getResponse());
            // 修改打印面头
            if (reportRptHead != null && !"".equals(reportRptHead)) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranBA.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) { // 当单据为草稿状态的处理
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmTranBA.modify")) {
                    // 启用打印安全策略后一律不允许打印
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        LocalService svr = new LocalService(this, "TAppTBOptions.GetAllowDraftPrint");
                        svr.dataIn().head().setValue("TB_", TBType.BA.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }

            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("tableName", "TranC2H");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", getRequest().getParameter("type"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    // 合并打印，以实体打印类进行调用
    public IPage sendBatchPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {

            buff.setValue("command", "printFile");
            buff.setValue("printClassName", "TRptMergeBA");
            buff.setValue("tbNos", this.getRequest().getParameter("tbNos"));
            buff.setValue("tbNo", this.getRequest().getParameter("tbNos"));
            buff.setValue("tb", TBType.BA.name());
            buff.setValue("lastUrl", "TFrmTranBA");
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("className", "TPrintMergeBA");
            params.put("tbNos", getRequest().getParameter("tbNos"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        // 隐藏原 WEB 页面的头部版块
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        // 必须传入单号
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入领料单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        // 获取签核历史
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        UIText text1 = new UIText(line1);
        text1.setText(String.format("领料单号：%s", escapeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        UIText text2 = new UIText(line2);
        text2.setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        UIText text3 = new UIText(line3);
        text3.setText(String.format("备注：%s", cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        UIText text4 = new UIText(line4);
        text4.setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * @return 单据在进行审批时，进行的相关操作，完成之后再返回原页面
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");
            // 拒签时必须填写备注
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }
            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                buffS.setValue("msg", "领料单号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "TFrmTranBA");
            }
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranBA.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranBA.modify?tbNo=" + tbNo);
        }
    }

    /**
     * @return 用于扫码添加单笔生产领料
     */
    public IPage scanQrcode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            String wpNo = this.getRequest().getParameter("wpNo");
            String tbNo = this.getRequest().getParameter("tbNo");
            String procCode = this.getRequest().getParameter("procCode");
            String deptCode = LineDepartment.value(this);
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

            ServiceSign service;
            DataSet dataSet = new DataSet();

            // 领料单号为空，则调用新建生产领料
            if (Utils.isEmpty(tbNo)) {
                service = ManufactureServices.TAppTranBA_batchAppendNoCWCode.execute;
                dataSet.head().setValue("DeptCode_", deptCode);
            } else {
                service = ManufactureServices.TAppTranBA_WKToBA.execute;
                dataSet.head().setValue("BANo_", tbNo);
            }

            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("ProcName_", procBatch.getOrDefault(BomProcessEntity::getName_, procCode));
            // 单据添加一笔领料单，传 DataSet 数据集 Append 的方式调用服务
            dataSet.append();
            dataSet.setValue("WKNo_", wpNo);

            // 获取到创建好的单号，重定向到领料单修改页面
            DataSet dataOut;
            try {
                dataOut = service.callLocal(this, dataSet).getDataOutElseThrow();
            } catch (ServiceExecuteException e) {
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", e.getMessage());
                } else {
                    buffM.setValue("msg", e.getMessage());
                }
                return new RedirectPage(this, Utils.isEmpty(tbNo) ? "TFrmTranBA" : "TFrmTranBA.modify");
            }

            if (!Utils.isEmpty(tbNo)) {
                buffM.setValue("msg", "扫描添加完成！");
            } else {
                tbNo = dataOut.getString("TBNo_");
            }
            return new RedirectPage(this, "TFrmTranBA.modify").put("tbNo", tbNo);
        }
    }

    public IPage transferOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBA", "生产领料单 ");
        header.addLeftMenu("TFrmTranBA.modify", "修改生产领料单");
        header.setPageTitle("生成调拨单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBA.modify")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("page_main();");
            });
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");

            // 自定义内容左移 0.4 em
            jspPage.appendContent((html) -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("调出仓别：<input id='SrcWHCode' name='SrcWHCode' readonly='readonly' placeholder='请选择调出仓别'");
                html.println("style='width:13em'/>");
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

            ServiceSign svr = ManufactureServices.TAppTranBA.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmTranBA.create");
            form2.setId("form2");
            form2.addHidden("srcWHCode", "");
            form2.addHidden("tarWHCode", "");
            form2.addHidden("tb", TBType.AH.name());
            form2.addHidden("tbNo", buff.getString("tbNo"));

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s\"/>",
                    record.getString("PartCode_"), record.getString("suggestNum_")));
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField str1 = new StringField(grid, "单位", "Unit_", 2);
            DoubleField stock = new DoubleField(grid, "仓存量", "Stock_", 4);
            DoubleField dou1 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField suggestNum = new DoubleField(grid, "建议调拨数量", "suggestNum_", 4);
            suggestNum.setReadonly(false);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(str1, dou1).setTable(true);
                grid.addLine().addItem(stock, suggestNum).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("生成调拨单", "javascript:appendToAH(true);");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
