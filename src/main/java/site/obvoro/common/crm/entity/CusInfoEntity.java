/*
 * Maps cusinfo rows keyed by company and customer code. It has getters and setters for the
 * identity and name fields and read access to the type and sales code.
 */
package site.obvoro.common.crm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 客户资料
 */
@Entity
@Table(name = "cusinfo")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class CusInfoEntity extends CustomEntity {

    // This is the Long row key, while lookups through the entity key use CorpNo_ plus Code_.
    @Id
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "客户代码")
    private String Code_;

    @Column(name = "客户全称")
    private String Name_;

    @Column(name = "客户简称")
    private String ShortName_;

    @Column(name = "业务人员")
    private String SalesCode_;

    @Column(name = "停用否")
    private Boolean Disable_;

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

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public void setShortName_(String ShortName_) {
        this.ShortName_ = ShortName_;
    }

    // This field is read-only here because it has no setter.
    @Column(name = "客户类型")
    private Integer CusType_;

    public Integer getCusType_() {
        return CusType_;
    }
    // Returns an empty string instead of null, so callers can compare or join the sales code
    // without a null check.
    public String getSalesCode_() {
        return SalesCode_ == null ? "" : SalesCode_;
    }
}
