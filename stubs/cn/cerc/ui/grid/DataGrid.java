// Stand-in for the framework's DataGrid, written from this module's calls: a table of the records
// of a DataSet, one row per record for its master line and one for each further line.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class DataGrid extends UIComponent implements AbstractField.FieldOwner {
    private DataSet dataSet;
    private final List<AbstractGridLine> lines = new ArrayList<>();
    private Consumer<AbstractGridLine> beforeOutput;
    private boolean editable;

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataGrid(UIComponent owner, DataSet dataSet) {
        super(owner);
        setDataSet(dataSet);
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        if (lines.isEmpty())
            lines.add(new AbstractGridLine(dataSet));
        return this;
    }

    public AbstractGridLine getMasterLine() {
        return lines.get(0);
    }

    /** The index-th line; the next index adds a line. */
    public AbstractGridLine getLine(int index) {
        while (lines.size() <= index)
            lines.add(new AbstractGridLine(dataSet));
        return lines.get(index);
    }

    public AbstractGridLine getExpender() {
        return getLine(1);
    }

    /** A line of the phone layout: this program serves desktop pages, which do not show it. */
    public PhoneLine addLine() {
        return new PhoneLine();
    }

    @Override
    public void addField(AbstractField field) {
        getMasterLine().addField(field);
    }

    @Override
    public void addComponent(UIComponent child) {
        if (child instanceof AbstractField)
            getMasterLine().addComponent(child);
        else
            super.addComponent(child);
    }

    public DataGrid setBeforeOutput(Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    /** Editable fields of the master line are written as inputs named field_It_. */
    public DataGrid setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<table border=\"1\"%s>", attrs());
        html.print("<tr>");
        for (AbstractField field : getMasterLine().getFields())
            if (!field.isHidden())
                html.print("<th>%s</th>", HtmlWriter.escape(field.getShortName()));
        html.println("</tr>");
        int saved = dataSet.recNo();
        for (int i = 1; i <= Math.min(dataSet.size(), pages.getPageSize()); i++) {
            dataSet.setRecNo(i);
            String itField = dataSet.current().exists("It_") || !dataSet.current().exists("it_") ? "It_" : "it_";
            for (AbstractGridLine line : lines) {
                line.setInputSuffix(scriptRows ? String.valueOf(i)
                        : editable || inputForm != null ? dataSet.getString(itField) : null);
                line.setInputForm(inputForm);
            }
            getMasterLine().setRowInput(scriptRows ? String.format("<input type=\"hidden\" name=\"_row_%d\" value=\"%s\"/>",
                    i, HtmlWriter.escape(dataSet.current().json())) : null);
            getMasterLine().outputRow(html);
            for (int j = 1; j < lines.size(); j++) {
                AbstractGridLine line = lines.get(j);
                line.setVisible(true);
                if (beforeOutput != null)
                    beforeOutput.accept(line);
                // a line that a script shows on demand (a remark) is written when updateData posts its inputs
                if (line.isVisible() || scriptRows && line.getFields().stream().anyMatch(AbstractField::isEditable))
                    line.outputRow(html);
            }
        }
        dataSet.setRecNo(saved);
        html.println("</table>");
        if (inputForm != null && dataSet.size() > 0)
            html.println("<input type=\"hidden\" name=\"_itField\" value=\"%s\" form=\"%s\"/>",
                    dataSet.records().get(0).exists("It_") || !dataSet.records().get(0).exists("it_") ? "It_" : "it_",
                    HtmlWriter.escape(inputForm));
    }

    private final Pages pages = new Pages();
    private String inputForm;

    /** The paging of the grid: every row is written on one page here. */
    public static class Pages {
        private int pageSize = Integer.MAX_VALUE;

        public Pages setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    private boolean scriptRows;

    /**
     * For the page script updateData: each row's record is written as a hidden input _row_N and its
     * editable cells as inputs named field_N (N the row's number).
     */
    public DataGrid setScriptRows(boolean scriptRows) {
        this.scriptRows = scriptRows;
        return this;
    }

    public Pages getPages() {
        return pages;
    }

    /**
     * The id of the page's head form: the cells of fields set not readonly are written as inputs
     * (named field_It) that this form posts with its own fields.
     */
    public DataGrid setInputForm(String inputForm) {
        this.inputForm = inputForm;
        return this;
    }
}
