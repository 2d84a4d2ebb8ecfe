/*
 * Collects one field change through setters and writes it as a single log row when save is called.
 * Values persist after save, so a caller can reset a few setters and save again to log another
 * field of the same document. Company, user and timestamp come from the handle and the clock at
 * save time.
 */
package site.obvoro.common.trade;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.core.ParamQuery;

/**
 * 单据变更日志（TBChangeLog 表）：每次 save 记一笔当前栏位的变更
 */
public class TBChangeLog {
    private String tb;
    private String tbNo;
    private int it;
    private String log;
    private String field;
    private String fieldName;
    private String newValue;
    private String oldValue;

    public void setTb(String tb) {
        this.tb = tb;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void save(IHandle handle) {
        // Unset strings are written as null and It_ as 0; there is no check that the old and new
        // values differ.
        ParamQuery.exec(handle, "insert into TBChangeLog (CorpNo_,TB_,TBNo_,It_,Log_,Field_,FieldName_,NewValue_,OldValue_,"
                + "AppUser_,AppDate_) values (?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), tb, tbNo, it, log, field,
                fieldName, newValue, oldValue, handle.getUserCode(), new Datetime().toString());
    }
}
