package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CurrencyHead")
@EntityKey(fields = {"CorpNo_","Code_"}, corpNo = true)
public class CurrencyHeadEntity extends CustomEntity {

    @Id
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String Code_;

    @Column
    private Double NewRate_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public Double getNewRate_() {
        return NewRate_;
    }

    public void setNewRate_(Double NewRate_) {
        this.NewRate_ = NewRate_;
    }
}
