/*
 * Minimal mapping of TranB1B sales lines that carries only the key and each line's order
 * reference. Unlike the other entities here it has no @Entity, @Id or @Column annotations.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * 销售单单身
 */
@Table(name = "TranB1B")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Tranb1bEntity extends CustomEntity {
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    private Integer It_;
    // OrdNo_ and OrdIt_ together point a sales line at an order line.
    private String OrdNo_;
    private Integer OrdIt_;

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

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }
}
