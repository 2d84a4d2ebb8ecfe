// Part of the framework's replacement (stubs/): the columns of an Excel import, read from
// excel-templates.properties by template id (code:caption[:number], separated by commas).
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ImportTemplate {
    private final List<ImportColumn> columns = new ArrayList<>();

    public ImportTemplate(String templateId) {
        Properties props = new Properties();
        try (InputStream in = ImportTemplate.class.getResourceAsStream("/excel-templates.properties")) {
            if (in != null)
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String text = props.getProperty(templateId);
        if (text == null)
            throw new RuntimeException("没有找到导入模版：" + templateId);
        for (String item : text.split(",")) {
            String[] parts = item.trim().split(":");
            ImportColumn column = parts.length > 2 && "number".equals(parts[2]) ? new ImportNumberColumn()
                    : new ImportColumn();
            column.setCode(parts[0]);
            column.setName(parts[1]);
            columns.add(column);
        }
    }

    public List<ImportColumn> getColumns() {
        return columns;
    }
}
