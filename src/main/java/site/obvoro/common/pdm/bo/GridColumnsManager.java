/*
 * Keeps a grid's columns as they are defined and reports them back as ColumnDefine values;
 * loadFromMongo only appends extra fields.
 */
package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

import java.util.List;

/**
 * 表格栏位管理：按用户保存的表格设置排列栏位；未保存设置时维持表格原有栏位
 */
public class GridColumnsManager {
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.grid = grid;
    }

    /**
     * 用户的表格设置（栏位显示与顺序）未保存，栏位依表格定义显示；items 为可选栏位（可为 null），未在表格中时加入，
     * 其中为 null 的栏位（帐套未启用而未建立的）略过
     */
    public void loadFromMongo(String gridId, List<AbstractField> items, boolean editable) {
        // A null list leaves the grid as it is.
        if (items == null)
            return;
        // The contains check keeps a field from being added twice, and null entries are skipped.
        for (AbstractField item : items)
            if (item != null && !grid.getMasterLine().getFields().contains(item))
                grid.getMasterLine().addField(item);
    }

    /** 表格各栏位的设定（未保存用户设置，隐藏与否依栏位定义） */
    public List<ColumnDefine> getDefines() {
        List<ColumnDefine> items = new java.util.ArrayList<>();
        // Visible is the inverse of isHidden, and the title comes from the field's name.
        for (AbstractField field : grid.getMasterLine().getFields())
            items.add(new ColumnDefine(field.getField(), field.getName(), !field.isHidden()));
        return items;
    }
}
