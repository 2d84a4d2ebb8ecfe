/*
 * Maps the accountingitem table, one row per company and Code_, with the item name in Name_. Only
 * CorpNo_, Code_ and Name_ have accessors. UID_ is marked as the JPA @Id, while the framework
 * entity key is CorpNo_ plus Code_.
 */
package site.obvoro.common.finance.accounting.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 会计科目
 */
@Entity
@Table(name = "accountingitem")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class AccountingItemEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Integer UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "Code_")
    private String Code_;

    @Column(name = "Name_")
    private String Name_;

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
}
