/*
 * Plain bean holding an imported file's name and row count; unlike the other entities it has no
 * table mapping or key.
 */
package site.obvoro.common.core.entity;

/**
 * 导入的 Excel 文件：文件名与笔数
 */
public class ImportFileEntity {
    private String FileName_;
    /**
     * Integer, so the count can be null before it is set.
     */
    private Integer Total_;

    public String getFileName_() {
        return FileName_;
    }

    public void setFileName_(String fileName_) {
        FileName_ = fileName_;
    }

    public Integer getTotal_() {
        return Total_;
    }

    public void setTotal_(Integer total_) {
        Total_ = total_;
    }
}
