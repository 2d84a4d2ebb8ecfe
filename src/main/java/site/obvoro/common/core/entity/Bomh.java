/*
 * Maps BOMH rows, keyed by CorpNo_ plus TBNo_, to a plain bean whose fields all start as null.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * BOM单头，CusCode_ 为适用对象
 */
@Table(name = "BOMH")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Bomh extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    private String CusCode_;
    // Integer rather than a flag, so it can hold values other than two states, or null.
    private Integer Status_;
    private Boolean UpdatePartLevel_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getUpdatePartLevel_() {
        return UpdatePartLevel_;
    }

    public boolean isUpdatePartLevel_() {
        // Null reads as false: an unset UpdatePartLevel_ gives null from the raw getter but false
        // here.
        return Boolean.TRUE.equals(UpdatePartLevel_);
    }

    public void setUpdatePartLevel_(Boolean UpdatePartLevel_) {
        this.UpdatePartLevel_ = UpdatePartLevel_;
    }
}
