/*
 * Minimal mapping of the TranB1H sales head with only its key and Status_; like the matching line
 * class, it has no @Entity, @Id or @Column annotations.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * 销售单单头
 */
@Table(name = "TranB1H")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Tranb1hEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    // Integer status with no values defined in this class; null until set.
    private Integer Status_;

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

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }
}
