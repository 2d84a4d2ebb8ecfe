/*
 * Maps one dept row per corp and department code. Only Amount_ can be written back through a
 * setter; the other fields have read-only accessors.
 */
package site.obvoro.common.admin.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 部门资料
 */
@Entity
@Table(name = "dept")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class DeptEntity extends CustomEntity {

    // UID_ is the JPA @Id, while EntityKey lists CorpNo_ and Code_ as the business key.
    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "部门代码")
    private String Code_;

    @Column(name = "部门名称")
    private String Name_;

    @Column(name = "是否外包")
    private Boolean Depute_;

    @Column(name = "备注")
    private String Remark_;

    @Column(name = "累计入库金额")
    private Double Amount_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public Double getAmount_() {
        // A null amount reads as 0.0, so callers can add to it without a null check.
        return Amount_ == null ? 0 : Amount_;
    }

    public void setAmount_(Double amount_) {
        this.Amount_ = amount_;
    }
}
