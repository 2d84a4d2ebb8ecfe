package site.obvoro.common.scm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 厂商资料（外包部门以部门代码为厂商代码）
 */
@Entity
@Table(name = "SupInfo")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class SupInfoEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "厂商代码")
    private String Code_;

    private String ShortName_;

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

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    @Column(name = "税别")
    private Integer TaxType_;

    @Column(name = "税率")
    private Double TaxRate_;

    public Integer getTaxType_() {
        return TaxType_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    @Column(name = "币别")
    private String Currency_;

    public String getCurrency_() {
        return Currency_ == null ? "" : Currency_;
    }
}
