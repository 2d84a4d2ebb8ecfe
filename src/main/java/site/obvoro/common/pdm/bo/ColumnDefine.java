/*
 * Immutable description of one grid column: its field code, title and visibility, all fixed at
 * construction. GridColumnsManager builds one for each grid field.
 */
package site.obvoro.common.pdm.bo;

/**
 * 表格栏位的设定：栏位代码、标题、是否显示
 */
public class ColumnDefine {
    private final String field;
    private final String title;
    private final boolean visible;

    public ColumnDefine(String field, String title, boolean visible) {
        this.field = field;
        this.title = title;
        this.visible = visible;
    }

    public String getField() {
        return field;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
