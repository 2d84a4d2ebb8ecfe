/*
 * Builds an upload page that imports Excel rows one at a time through the owning form, then lists
 * each row's outcome. show runs on every request. It first lets ImportExcel serve a template
 * download, then draws the upload form, and reads the uploaded files only when the import button
 * was pressed. Columns added with addColumn set both the captions above the file field and the
 * leading columns of the result grid.
 */
package site.obvoro.common.core.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * Excel 导入页面：上传文件（栏位见 excel-templates.properties 中的“表单.方法”模版）后，逐笔交由表单的
 * importExecute 导入，并列出每笔的结果；也可下载空白模版
 */
public class ImportExcelPage {
    private final CustomForm form;
    private final DataSet columns = new DataSet();
    private String menuCode;
    private String funcCode;
    private String pageTitle = "";

    public ImportExcelPage(CustomForm form) {
        this.form = form;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void addColumn(String code, String name) {
        columns.append().setValue("code", code).setValue("name", name);
    }

    public IPage show() throws Exception {
        // This serves as both the template id and the upload form's action, so a submit posts back
        // to this page as menuCode.funcCode, for example FrmA.import.
        String action = menuCode + "." + funcCode;
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu(menuCode, "返回");
        page.getHeader().setPageTitle(pageTitle);

        ImportExcel imp = new ImportExcel(form.getRequest(), form.getResponse());
        imp.setTemplateId(action);
        imp.init();
        // When the template button was pressed, the blank template goes straight into the
        // response, hence null instead of a page.
        if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
            imp.exportTemplate();
            return null;
        }

        UIForm upload = new UIForm(page.getContent());
        upload.setAction(action);
        upload.setEnctype("multipart/form-data");
        StringBuilder captions = new StringBuilder();
        for (DataRow row : columns)
            captions.append(captions.length() > 0 ? "，" : "").append(row.getString("name"));
        new UIText(upload).setText(String.format("<p>Excel 首行为栏位名称：%s</p>", HtmlWriter.escape(captions)));
        new UIText(upload).setText("<input type=\"file\" name=\"file1\"/>"
                + " <button type=\"submit\" name=\"importFile\" value=\"true\">导入</button>"
                + " <button type=\"submit\" name=\"exportTemplate\" value=\"true\">下载模版</button>");

        // The two submit buttons post name=true pairs. Only importFile=true goes on to import; any
        // other request just shows the form.
        if (!"true".equals(imp.dataSet().head().getString("importFile")))
            return page;
        DataSet files = imp.dataSet();
        if (files.eof()) {
            page.setMessage("请先选择需要导入的文件！");
            return page;
        }
        // The form must implement IimportExcel, or this cast fails before any row is imported.
        IimportExcel owner = (IimportExcel) form;
        DataSet results = new DataSet();
        owner.importBefore(form);
        ResultMessage resultMessage = new ResultMessage();
        int succeed = 0;
        for (DataRow file : files) {
            DataSet data = imp.readFileData(file);
            for (DataRow row : data) {
                ImportResult result = owner.importExecute(form, row);
                // Each result row copies the imported row and then adds Result_ and Message_ for
                // the grid.
                results.append().copyRecord(row);
                results.setValue("Result_", result.isResult() ? "成功" : "失败");
                results.setValue("Message_", result.getMessage());
                if (result.isResult())
                    succeed++;
            }
            // For each file, importAfter receives only that file's rows plus its name and row
            // count, while resultMessage is shared across all files.
            ImportFileEntity importFile = new ImportFileEntity();
            importFile.setFileName_(file.getString("name"));
            importFile.setTotal_(data.size());
            owner.importAfter(form, data, importFile, resultMessage);
        }
        // Failures are all collected rows minus successes over every file; for example, 10 rows
        // with 7 successes reads 成功 7 笔，失败 3 笔.
        page.setMessage(String.format("导入完成：成功 %d 笔，失败 %d 笔", succeed, results.size() - succeed));
        DataGrid grid = page.createGrid(page.getContent(), results);
        for (DataRow row : columns)
            new StringField(grid, row.getString("name"), row.getString("code"), 4);
        new StringField(grid, "结果", "Result_", 2);
        new StringField(grid, "说明", "Message_", 8);
        return page;
    }
}
