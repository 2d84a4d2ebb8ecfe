// Stand-in for the framework's ImportExcel, written from this module's calls: reads a posted
// form with Excel files (multipart): dataSet() holds the form's fields in its head and one record
// per file; readFileData turns a file's sheet, captions in its first row, into records of the
// template's columns. exportTemplate writes the empty template.
package cn.cerc.mis.excel.input;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DataSet dataSet = new DataSet();
    private String templateId;
    private ImportTemplate template;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public ImportTemplate getTemplate() {
        return template;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void init() throws IOException, ServletException {
        template = new ImportTemplate(templateId);
        request.getParameterMap().forEach((k, v) -> dataSet.head().setValue(k, v[0]));
        String type = request.getContentType();
        if (type != null && type.startsWith("multipart/")) {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    dataSet.head().setValue(part.getName(), new String(part.getInputStream().readAllBytes(), "UTF-8"));
                } else if (part.getSize() > 0) {
                    dataSet.append();
                    dataSet.setValue("name", part.getSubmittedFileName());
                    dataSet.setValue("data", part.getInputStream().readAllBytes());
                }
            }
        }
        dataSet.first();
    }

    public DataSet readFileData(DataRow file) throws IOException, ColumnValidateException {
        DataSet result = new DataSet();
        try (InputStream in = new ByteArrayInputStream((byte[]) file.getValue("data"));
             Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Map<Integer, ImportColumn> columns = new HashMap<>();
            Row captions = sheet.getRow(sheet.getFirstRowNum());
            for (Cell cell : captions) {
                String caption = formatter.formatCellValue(cell).trim();
                for (ImportColumn column : template.getColumns())
                    if (column.getName().equals(caption) || column.getCode().equals(caption))
                        columns.put(cell.getColumnIndex(), column);
            }
            for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null)
                    continue;
                result.append();
                for (Map.Entry<Integer, ImportColumn> item : columns.entrySet()) {
                    String text = formatter.formatCellValue(row.getCell(item.getKey())).trim();
                    try {
                        result.setValue(item.getValue().getCode(), item.getValue().read(text));
                    } catch (ColumnValidateException e) {
                        throw e.at(i + 1, item.getKey());
                    }
                }
            }
        }
        return result.first();
    }

    public void exportTemplate() throws IOException {
        try (Workbook book = new HSSFWorkbook()) {
            Row row = book.createSheet("template").createRow(0);
            int i = 0;
            for (ImportColumn column : template.getColumns())
                row.createCell(i++).setCellValue(column.getName());
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "attachment; filename=\"template.xls\"");
            book.write(response.getOutputStream());
        }
    }
}
