// Stand-in for the framework's AbstractGridLine, written from this module's calls: one table row
// that a grid writes for each record, made of the fields created in it.
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractGridLine extends UIComponent implements AbstractField.FieldOwner {
    private final DataSet dataSet;
    private final List<AbstractField> fields = new ArrayList<>();
    private final Map<Integer, GridCell> cells = new HashMap<>();
    private String inputSuffix;

    /** A cell of the line; its column span. */
    public static class GridCell {
        private int colSpan = 1;

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }

        public int getColSpan() {
            return colSpan;
        }
    }

    public AbstractGridLine(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    @Override
    public void addField(AbstractField field) {
        fields.add(field);
    }

    @Override
    public void addComponent(UIComponent child) {
        if (child instanceof AbstractField && !fields.contains(child))
            fields.add((AbstractField) child);
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    /** The cell of the index-th field (counted from 0). */
    public GridCell getCell(int index) {
        return cells.computeIfAbsent(index, k -> new GridCell());
    }

    /** With a suffix, editable fields are written as inputs named field_suffix. */
    public void setInputSuffix(String inputSuffix) {
        this.inputSuffix = inputSuffix;
    }

    public void outputRow(HtmlWriter html) {
        html.print("<tr>");
        for (int i = 0; i < fields.size(); i++) {
            AbstractField field = fields.get(i);
            if (field.isHidden())
                continue;
            int span = cells.containsKey(i) ? cells.get(i).getColSpan() : 1;
            html.print(span > 1 ? "<td colspan=\"" + span + "\">" : "<td>");
            if (rowInput != null)
                html.print(rowInput);
            rowInput = null;
            if (inputSuffix != null && field.isEditable() && field.getField() != null) {
                html.print("<input name=\"%s_%s\" value=\"%s\"%s/>", field.getField(), inputSuffix,
                        HtmlWriter.escape(dataSet.current().getString(field.getField())),
                        inputForm == null ? "" : " form=\"" + HtmlWriter.escape(inputForm) + "\"");
            } else if (inputSuffix != null && field.getField() != null) {
                // the cell's own box, whose value its script (updateCheckBox ...) carries into the row's ticked box
                HtmlWriter cell = new HtmlWriter();
                field.outputCell(cell, dataSet.current());
                html.print(cell.toString().replaceFirst("<input (?=[^>]*oninput='\\w*[uU]pdateCheckBox\\()",
                        "<input name=\"" + field.getField() + "_" + inputSuffix + "\" "));
            } else {
                field.outputCell(html, dataSet.current());
            }
            html.print("</td>");
        }
        html.println("</tr>");
    }

    /** The phone layout of the grid, which this program does not serve. */
    public AbstractGridLine addItem(UIComponent... items) {
        return this;
    }

    private String inputForm;
    private String rowInput;

    /** An input written in the row's first cell (the record of the row, for the page scripts). */
    public void setRowInput(String rowInput) {
        this.rowInput = rowInput;
    }

    /** The id of the form (elsewhere on the page) that posts the inputs of this line. */
    public void setInputForm(String inputForm) {
        this.inputForm = inputForm;
    }
}
