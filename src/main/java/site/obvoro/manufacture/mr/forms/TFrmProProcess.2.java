package site.obvoro.manufacture.mr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.manufacture.mr.reports.TranProcCostReport;

@Webform(module = "TMake", name = "生产进度表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三",date = "2024-04-03")
public class TFrmProProcess extends CustomForm {
    /**
     * 导出Excel
     */
    public IPage exportProc() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmProProcess?pageno=1", "TFrmProProcess", "TFrmProProcess.export");
    }
    
    // 保存
    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The whole submitted JSON is loaded, but only TBNo_, It_ and Remark_ from each row are
        // forwarded to the service.
        dataSet.setJson(val);
        // An empty payload is answered with a message and nothing is sent to the service.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            // The response has already been written directly, so no page is returned.
            return null;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }

        ServiceSign svr = ManufactureServices.TAppProProcess.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    //打印
    public IPage printPDF() throws IOException, DocumentException, WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");

            if (tbNos == null) {
                buff.setValue("msg", "请先勾选需要打印的记录！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // Rows per printed chunk. It is also passed to the service as "Index", so the service
            // and the chunking here must agree; one corporation uses 4 instead of 3.
            int index = 3;
            if ("184020".equals(getCorpNo())) {
                index = 4;
            }

            // 去掉参数中的方括号后按逗号拆分
            String arr = tbNos[0].replace("[", "").replace("]", "");
            tbNos = arr.split(",");

            DataSet dataSet;

            ServiceSign processSvr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
            if (processSvr.isFail()) {
                throw new WorkingException(processSvr.message());
            } else {
                dataSet = processSvr.dataOut();
            }

            if (dataSet.eof()) {
                String msg = "请先在【生产工序管理】中维护好相应工序再进行打印！";
                buff.setValue("msg",msg);
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }
            List<DataSet> list = new LinkedList<>();
            for (String item : tbNos) {
                String tbNo = item.split("`")[0].trim();
                String it = item.split("`")[1].trim();
                // The process list is rewound for every selected item, because the inner loop
                // reads it to the end.
                dataSet.first();
                while (dataSet.fetch()) {
                    // One service call is made per selected item and process code, so the number
                    // of calls grows as items × processes.
                    DataRow headIn = new DataRow().setValue("OrdNo_", tbNo).setValue("OrdIt_", it)
                            .setValue("ProcCode_", dataSet.getString("Code_")).setValue("Index", index);
                    ServiceSign svr = ManufactureServices.TAppODToTB.getPrintData.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }
                    DataSet dataOut = svr.dataOut();
                    DataSet data = new DataSet();
                    while (dataOut.fetch()) {
                        // Starts a new DataSet every `index` rows: rows 1..index form the first
                        // chunk, index+1..2*index the second, and so on. With index 3 and 7 rows
                        // the chunks hold 3, 3 and 1 rows. Each chunk becomes one entry in the
                        // printed list.
                        if ((dataOut.recNo() - 1) % index == 0) {
                            // The first row of each service result finds `data` still empty, so no
                            // blank chunk is added.
                            if (!data.eof()) {
                                list.add(data);
                            }
                            data = new DataSet();
                        }
                        // The head is copied again for every row, so each chunk carries the head
                        // of the service result it came from.
                        data.head().copyValues(dataOut.head());
                        data.append().copyRecord(dataOut.current());
                    }
                    // Flushes the final partial chunk; without this the trailing rows (fewer than
                    // `index`) would never be printed.
                    if (!data.eof()) {
                        list.add(data);
                    }

                }
            }
            // Every call succeeded but returned no rows, so there is nothing to print.
            if (list.size() == 0) {
                buff.setValue("msg", "没有符合条件的数据，请确认勾选商品是否存在工序报价！");
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            String fastPrint = getRequest().getParameter("fastPrint");
            // Print counts are recorded only when fastPrint is the literal "true", and only after
            // all print data was built. A failure partway leaves the counts for earlier items
            // already recorded.
            if ("true".equals(fastPrint)) {
                for (String item : tbNos) {
                    // 记录打印次数
                    String tbNo = item.split("`")[0].trim();
                    String it = item.split("`")[1].trim();
                    LocalService printSvr = new LocalService(this, "TAppODToTB.proProcessPrintTimes");
                    if (!printSvr.exec("OrdNo_", tbNo, "OrdIt_", it)) {
                        buff.setValue("msg", printSvr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }
                }
            }

            TranProcCostReport export = new TranProcCostReport(getResponse());
            export.setList(list);
            // The first chunk is passed separately; the list is known to be non-empty from the
            // check above.
            export.export(list.get(0));
            return null;
        }
    }

    // 单项结案、反结案
    public IPage update() {
        // 获取表单提交上来的变量
        String chk = getRequest().getParameter("checkboxName");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        String newFinishDate = getRequest().getParameter("newFinishDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String tbNoStr = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNoStr)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            String[] tbNos = tbNoStr.split(",");
            // chk is only checked for presence; its value is not used beyond that.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            // Only an empty remark is rejected; a missing parameter (null) passes this check.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            DataSet dataIn = new DataSet();
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    String[] arr = tbNo.split("`");
                    // Each item must hold at least "tbNo`it"; malformed items stop the whole batch
                    // before anything is sent.
                    if (arr.length < 2) {
                        buff.setValue("msg", String.format("数据 %s 不正确，请刷新后重试！", tbNo));
                        return new RedirectPage(this, "TFrmProProcess");
                    }
                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                    dataIn.setValue("It_", arr[1]);
                    // 料号为空时 split 会丢掉末尾的空段
                    dataIn.setValue("PartCode_", arr.length > 2 ? arr[2] : "");
                    dataIn.setValue("Value", newStatus);
                    dataIn.setValue("FinishRemark_", finishRemark);
                    dataIn.setValue("FinishDate_", newFinishDate);
                }
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcess");
            } else {
                // Only statuses "2" and "0" set a success message; any other status redirects
                // without one.
                if ("2".equals(newStatus)) {
                    String checkMsg = svr.dataOut().head().getString("checkMsg");
                    buff.setValue("msg", Utils.isEmpty(checkMsg)? "单项结案，执行完成！" : checkMsg);
                }
                if ("0".equals(newStatus)) {
                    buff.setValue("msg", "单项反结案，执行完成！");
                }
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    //拆分
    public IPage splitMK() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要拆分的订单记录！");
                return new RedirectPage(this, "TFrmProProcess");
            }
            String receiveDate = getRequest().getParameter("receiveDate");
            if (receiveDate == null || "".equals(receiveDate)) {
                buff.setValue("msg", "订单交期为空，不允许进行拆分！");
                return new RedirectPage(this, "TFrmProProcess?submit=true");
            }
            String remark = getRequest().getParameter("splitRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ReceiveDate_", receiveDate);
            dataIn.head().setValue("Remark_", remark);
            String oldTbNo = "";
            for (String item : items) {
                // An item without a backtick throws ArrayIndexOutOfBoundsException at arr[1].
                String[] arr = item.split("`");
                // Every item must share the order number of the first, because the service takes a
                // single TBNo_ in the head.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", "请选择同一生产订单的明细进行拆分！");
                    return new RedirectPage(this, "TFrmProProcess");
                }
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // An empty TBNo_ in the result means no new order was created and only the
                // delivery date changed.
                String str, tbNo = svr.dataOut().head().getString("TBNo_");
                if (!"".equals(tbNo)) {
                    // The order number is inserted into the HTML message without escaping.
                    String url = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format("拆分订单成功，单号为：%s ", url);
                } else {
                    str = "订单交期变更完成";
                }
                buff.setValue("msg", str);
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * 领料明细
     */
    public IPage detailBA() throws DataValidateException {
        // 创建页面对象
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptFile("js/make/report/TFrmProProcess.js");

        // 指定页头内容
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", "生产进度表");
        header.setPageTitle("领料明细");

        // 单据信息
        String tbNo = getRequest().getParameter("tbNo");
        String its = getRequest().getParameter("it");
        String partCode = getRequest().getParameter("partCode");
        String pid = getRequest().getParameter("pid");
        // Each stopRun call rejects one value, so two calls are needed to reject both null and the
        // empty string.
        DataValidateException.stopRun("订单单号不允许为空！", null, tbNo);
        DataValidateException.stopRun("订单单号不允许为空！", "", tbNo);
        DataValidateException.stopRun("订单单序不允许为空！", null, its);
        DataValidateException.stopRun("订单单序不允许为空！", "", its);

        //领料单信息
        DataRow dataRow = DataRow.of(
                "TB_", TBType.BA.name(),
                "TBNo_", tbNo,
                "It_", its);
        // PartCode_ is sent only when it is non-blank, which narrows the search to the lines under
        // that part.
        if (!Utils.isBlank(partCode)) {
            dataRow.setValue("PartCode_", partCode);
        }
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataRow);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        OperaField col0 = new OperaField(grid, "", 2);
        col0.setField("opera2");
        col0.createUrl((record, url) -> {
            col0.setValue("");
            // Only rows carrying IsPartCode_ get a "+" link that opens the nested detail for that
            // part. Other rows are cleared to an empty cell, because col0 is reused for every row.
            if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                col0.setValue("+");
                String detailUrl = String.format("TFrmProProcess.detailBA?tbNo=%s&it=%s&partCode=%s", tbNo, its, record.getString("IsPartCode_"));
                // Builds a hierarchical row id: the parent pid plus this row's number, e.g. pid
                // "2" and row 3 give "2-3". Top-level rows have no pid and get just "3".
                String it = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                url.setSite(String.format("javascript:showBillDetailed('%s','%s')", jsString(it), jsString(detailUrl)))
                        .setCssStyle("font-size: 1.6rem");
            }
        });
        TBLinkField col1 = new TBLinkField(grid, "领料单号", "TBNo_");
        StringField col2 = new StringField(grid, "单序", "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, "单位", "Unit_", 3);
        col4.setAlign("center");
        DoubleField col8 = new DoubleField(grid, "应领数量", "NeedNum_", 4);
        DoubleField col5 = new DoubleField(grid, "已领数量", "Num_", 4);
        DoubleField col9 = new DoubleField(grid, "超领数量", "OutstripNum", 4);
        DateField col6 = new DateField(grid, "单据日期", "TBDate_", 5);
        StringField col7 = new StringField(grid, "部门名称", "DeptName_", 4);
        UserField col10 = new UserField(grid, "制单人员", "AppUser_", "AppName_");
        UserField col11 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName_");

        // The multi-line layout applies only on phones; other clients keep the grid's default
        // columns.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col10, col11).setTable(true);
        }

        // 建立 Bottom 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("领料明细列表！");

        double numSum = 0;
        // Rewinds the cursor before summing, since the grid may already have moved through the
        // rows.
        dataOut.first();
        while (dataOut.fetch()) {
            numSum += dataOut.getDouble("Num_");
        }
        UISheetLine sheetLine = new UISheetLine(toolbar);
        sheetLine.setCaption("数据合计");
        new StrongItem(sheetLine).setName("数量").setValue(numSum);
        UISheetUrl sheetUrl = new UISheetUrl(toolbar);
        UrlRecord url = sheetUrl.addUrl();
        url.setName("生产领料单");
        url.setSite("TFrmTranBA");
        return jspPage;

    }

    private static String jsString(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

}
