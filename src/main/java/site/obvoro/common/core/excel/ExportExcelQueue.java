package site.obvoro.common.core.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import site.obvoro.common.core.BufferType;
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
        String key = Integer.toHexString(headIn.json().hashCode());
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), "exportKey", key)) {
            buff.setValue("headIn", headIn.json());
        }
        return key;
    }

    public IPage export(String templateId, String exportName) throws WorkingException {
        String service = form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        LocalService svr = new LocalService(form, service);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), "exportKey", exportKey)) {
            if (!buff.hasValue("headIn"))
                throw new WorkingException("导出条件已失效，请重新查询后再导出！");
            svr.dataIn().head().setJson(buff.getString("headIn"));
        }
        svr.dataIn().head().copyValues(headIn);
        if (!svr.exec())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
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
                    if (value instanceof Number)
                        row.createCell(col++).setCellValue(((Number) value).doubleValue());
                    else
                        row.createCell(col++).setCellValue(record.getString(field));
                }
            }
            HttpServletResponse response = form.getResponse();
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + (fileName == null ? "export"
                    : java.net.URLEncoder.encode(fileName, java.nio.charset.StandardCharsets.UTF_8)) + ".xls\"");
            book.write(response.getOutputStream());
        } catch (IOException e) {
            throw new WorkingException(e.getMessage());
        }
        return null;
    }

    private String fileName;

    /** 导出档案的名称，默认为导出名称 */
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
}
