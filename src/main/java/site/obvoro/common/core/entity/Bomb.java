/*
 * Maps BOMB rows, keyed by CorpNo_ plus TBNo_, to a bean whose fields all use wrapper types and so
 * start as null.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * BOM成品
 */
@Table(name = "BOMB")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Bomb extends CustomEntity {
    // Row id, not part of the entity key.
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    private Integer It_;
    private String PartCode_;
    private Boolean Final_;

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

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public boolean isFinal_() {
        // Null reads as false: an unset Final_ gives null from getFinal_ but false here.
        return Boolean.TRUE.equals(Final_);
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
