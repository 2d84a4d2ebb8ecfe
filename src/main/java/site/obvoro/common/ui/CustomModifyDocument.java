package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;

import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 单据修改页面：下载单据（serviceDownload）显示单头与单身；草稿时单头与单身可修改后保存（serviceModify），
 * 并可生效、作废，已生效时可撤销（serviceUpdateStatus）。各部分由子类的 init* 方法定义。
 */
public abstract class CustomModifyDocument extends Handle {
    protected final CustomForm form;
    private final UICustomPage page;
    private String formId;
    private String formName;
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(CustomForm form, UICustomPage page) {
        super(form);
        this.form = form;
        this.page = page;
        this.jspPage = page;
    }

    public abstract void initScript(UIFormHorizontal form);

    public abstract void initHeadFields(UIFormHorizontal form);

    public abstract OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete);

    public abstract void initBottom(UIFooter footer, int status);

    public abstract void initHeadInfo(UIToolbar toolbar, DataSet dataOut);

    public abstract void initDataTotal(UISheetLine section, DataSet dataOut);

    public abstract void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff);

    public abstract void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export);

    public abstract void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export);

    public abstract void updateBuffer(MemoryBuffer buff, DataSet dataOut);

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** 导出单据时所用的查询条件（单号）的代码 */
    public String getServiceDownloadExportKey() {
        return ExportExcelQueue.saveDataIn(form, DataRow.of("TBNo_", dataOut.head().getString("TBNo_")));
    }

    public IPage execute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            HttpServletRequest request = form.getRequest();
            if ("save".equals(request.getParameter("opera")))
                page.setMessage(save(tbNo));
            else if (request.getParameter("status") != null)
                page.setMessage(updateStatus(tbNo, request.getParameter("status")));

            LocalService svr = new LocalService(form, serviceDownload);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            dataOut = svr.dataOut();
            DataRow head = dataOut.head();
            int status = head.getInt("Status_");

            UIFormHorizontal headForm = new UIFormHorizontal(page.getContent());
            headForm.setId("form1");
            headForm.setAction(formId + ".modify");
            headForm.setRecord(head);
            initHeadFields(headForm);
            initScript(headForm);

            DataGrid grid = page.createGrid(headForm, dataOut);
            grid.setEditable(status == 0);
            OperaField fdDelete = new OperaField(null);
            fdDelete.setName("删除").setShortName("");
            fdDelete.setValue("删除");
            fdDelete.createUrl((row, url) -> url.setSite(formId + ".deleteBody").putParam("it", row.getString("It_")));
            OperaField opera = initBodyFields(grid, status, fdDelete);
            // 子类返回的操作栏位链接到单身修改页面
            if (opera != null)
                opera.createUrl((row, url) -> url.setSite(formId + ".modifyBody").putParam("it", row.getString("It_")));

            UIFooter footer = page.getFooter();
            if (status == 0) {
                footer.addButton("保存", "javascript:submitForm('form1','save')");
                footer.addButton("生效", CHECKED.contains(formId)
                        ? new UrlRecord().setSite(formId + ".check").putParam("tbNo", tbNo).getUrl() : statusUrl(tbNo, 1));
                footer.addButton("作废", statusUrl(tbNo, -1));
            } else if (status == 1) {
                footer.addButton("撤销", statusUrl(tbNo, 0));
            }
            initBottom(footer, status);

            UIToolbar toolbar = page.getToolBar();
            initHeadInfo(toolbar, dataOut);
            initDataTotal(new UISheetLine(toolbar), dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            ExportFile export = new ExportFile(serviceDownload, getServiceDownloadExportKey());
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            initPrintReport(new UISheetUrl(toolbar), head, tbNo, export);
            updateBuffer(buff, dataOut);
        }
        return page;
    }

    /**
     * 生效先经过生效检测页面的表单：其 check 列出所检查的项目，以其自身的生效（check?submit=true）结束。
     * 领料单、生产订单的 check 是签核（同为 check()，只在签核中的页面才交给工作流），不在此列
     */
    private static final java.util.Set<String> CHECKED = java.util.Set.of("TFrmTranAD", "TFrmProcDepute", "TFrmBOMDayProduce");

    private String statusUrl(String tbNo, int status) {
        return new UrlRecord().setSite(formId + ".modify").putParam("tbNo", tbNo).putParam("status", status).getUrl();
    }

    /** 保存提交的单头栏位与单身栏位（栏位名_序号）；只更新提交了的栏位 */
    private String save(String tbNo) {
        LocalService svr = new LocalService(form, serviceDownload);
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec())
            return svr.message();
        DataSet dataIn = svr.dataOut();
        HttpServletRequest request = form.getRequest();
        for (String field : dataIn.head().fields().names()) {
            if (request.getParameter(field) != null)
                dataIn.head().setValue(field, request.getParameter(field));
        }
        for (DataRow row : dataIn) {
            for (String field : dataIn.fields().names()) {
                String value = request.getParameter(field + "_" + row.getString("It_"));
                if (value != null)
                    row.setValue(field, value);
            }
        }
        LocalService svr2 = new LocalService(form, serviceModify);
        svr2.dataIn().head().copyValues(dataIn.head());
        svr2.dataIn().appendDataSet(dataIn);
        return svr2.exec() ? formName + "保存成功！" : svr2.message();
    }

    private String updateStatus(String tbNo, String status) {
        LocalService svr = new LocalService(form, serviceUpdateStatus);
        svr.dataIn().head().setValue("TBNo_", tbNo).setValue("Status_", status);
        return svr.exec() ? formName + "状态更新成功！" : svr.message();
    }

    /** 单据修改页面（供子类加入脚本等） */
    protected UICustomPage jspPage;

    public CustomForm getForm() {
        return form;
    }
}
