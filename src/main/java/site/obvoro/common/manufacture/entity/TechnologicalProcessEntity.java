/*
 * Maps rows of table t_technological_process, holding a part code, it_, a step code and a remark.
 * UID_ is the JPA @Id, and @EntityKey lists corp_no_ with corpNo = true. The class holds only
 * fields and plain getters and setters.
 */
package site.obvoro.common.manufacture.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_technological_process")
@EntityKey(fields = {"corp_no_"}, corpNo = true)
public class TechnologicalProcessEntity extends CustomEntity {

    @Id
    @Column
    private Integer UID_;

    // A bare @Column takes the field name as the column name. Renaming any of these fields
    // therefore changes the column it maps to.
    @Column
    private String corp_no_;

    @Column
    private String part_code_;

    @Column
    private Integer it_;

    @Column
    private String step_code_;

    @Column
    private String remark_;

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getStep_code_() {
        return step_code_;
    }

    public void setStep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
