/*
 * Rebuilds a query from conditions saved earlier and streams the result to the browser as an .xls
 * workbook. saveDataIn stores a query's head values and returns the key that a later request
 * passes as exportKey. export reads that key back from the user's memory buffer, sets request
 * parameters and headIn values on top, runs the service and writes every field of every result
 * row. With a download service set, export either runs that service once for the request's own
 * parameters or runs it for each row of the list query and exports their detail lines.
 */
package site.obvoro.common.core.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;

/**
 * 导出 Excel：以请求参数 service 与 exportKey（保存的查询条件）重新调用服务，将其结果的所有栏位写成 Excel 文件
 */
public class ExportExcelQueue {
    private final CustomForm form;

    public ExportExcelQueue(CustomForm form) {
        this.form = form;
    }

    /** 保存查询条件，返回其代码 */
    public static String saveDataIn(CustomForm form, DataRow headIn) {
        return saveDataIn((IHandle) form, headIn);
    }

    /** 保存服务调用的查询条件（其 dataIn 的 JSON 记入 data），返回其代码 */
    public static String saveDataIn(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return ServiceSign.saveExportData(handle, "", dataIn);
    }

    /**
     * 以此服务下载导出资料：请求带有 service、exportKey 以外的参数时（指定要导出的资料），以保存的查询条件加上这些参数
     * 调用此服务一次，导出其结果；否则以请求参数 service 查询，查询结果的每笔资料（以其栏位）以此服务下载，导出各笔的单身（附单头栏位）
     */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    public IPage export(String templateId, String exportName) throws WorkingException {
        String service = form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        // This is true only when a download service is set and the request carries at least one
        // parameter besides service and exportKey. For example, ?service=X&exportKey=K stays a
        // list export, while adding &TBNo_=A001 makes it a single download.
        boolean downloadOne = downloadService != null && form.getRequest().getParameterMap().keySet().stream()
                .anyMatch(name -> !"service".equals(name) && !"exportKey".equals(name));
        if (downloadOne)
            service = downloadService.id();
        LocalService svr = new LocalService(form, service);
        // The buffer is looked up by the current user code and exportKey. Without a data entry the
        // saved conditions count as expired, and the export stops with a request to query again.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, form.getUserCode(), exportKey)) {
            if (!buff.hasValue("data"))
                throw new WorkingException("导出条件已失效，请重新查询后再导出！");
            // The saved JSON is loaded before anything else. The request parameters and headIn
            // values set afterwards then overwrite saved fields of the same name, with headIn
            // applied last.
            svr.dataIn().setJson(buff.getString("data"));
        }
        if (downloadOne) {
            for (String name : form.getRequest().getParameterMap().keySet())
                if (!"service".equals(name) && !"exportKey".equals(name))
                    svr.dataIn().head().setValue(name, form.getRequest().getParameter(name));
        }
        svr.dataIn().head().copyValues(headIn);
        if (!svr.exec())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        if (downloadService != null && !downloadOne)
            dataOut = downloadAll(dataOut);
        try (Workbook book = new HSSFWorkbook()) {
            Sheet sheet = book.createSheet(exportName);
            Row row = sheet.createRow(0);
            int col = 0;
            for (String field : dataOut.fields().names())
                row.createCell(col++).setCellValue(field);
            int line = 1;
            for (DataRow record : dataOut) {
                row = sheet.createRow(line++);
                col = 0;
                for (String field : dataOut.fields().names()) {
                    Object value = record.getValue(field);
                    // Numbers become numeric cells so they stay usable in formulas; any other
                    // value is written as the row's string value.
                    if (value instanceof Number)
                        row.createCell(col++).setCellValue(((Number) value).doubleValue());
                    else
                        row.createCell(col++).setCellValue(record.getString(field));
                }
            }
            HttpServletResponse response = form.getResponse();
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + java.net.URLEncoder.encode(fileName, java.nio.charset.StandardCharsets.UTF_8) + ".xls");
            book.write(response.getOutputStream());
        } catch (IOException e) {
            throw new WorkingException(e.getMessage());
        }
        // The workbook has already been written to the response, so there is no page to render.
        return null;
    }

    private ServiceSign downloadService;

    private String fileName = "export";

    /** 导出档案的名称，默认为 export */
    public ExportExcelQueue setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    private final DataRow headIn = new DataRow();

    /** 导出时查询条件另加的值 */
    public ExportExcelQueue headIn(String field, Object value) {
        headIn.setValue(field, value);
        return this;
    }

    /** 自页面 returnUrl（或 templateId 所在表单 formId）发起的导出 */
    public IPage export(String returnUrl, String templateId, String exportName) throws WorkingException {
        return export(templateId, exportName);
    }

    /**
     * Calls the download service once per listed row, with a copy of that row as its head, and
     * flattens the results into one DataSet. Each detail line becomes a row holding the detail
     * head's fields and then the line's own, so a line field overrides a head field of the same
     * name. For example, two listed rows returning 3 and 2 lines give 5 rows. The first failing
     * call stops the whole export with its message.
     */
    private DataSet downloadAll(DataSet list) throws WorkingException {
        DataSet result = new DataSet();
        for (DataRow item : list) {
            ServiceSign svr = downloadService.callLocal(form, new DataRow().copyValues(item));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet detail = svr.dataOut();
            for (DataRow line : detail) {
                result.append();
                result.current().copyValues(detail.head());
                result.current().copyValues(line);
            }
        }
        return result;
    }
}
