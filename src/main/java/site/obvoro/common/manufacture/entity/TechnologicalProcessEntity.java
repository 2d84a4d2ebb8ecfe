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

    public String getcorp_no_() {
        return corp_no_;
    }

    public void setcorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getpart_code_() {
        return part_code_;
    }

    public void setpart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public Integer getit_() {
        return it_;
    }

    public void setit_(Integer it_) {
        this.it_ = it_;
    }

    public String getstep_code_() {
        return step_code_;
    }

    public void setstep_code_(String step_code_) {
        this.step_code_ = step_code_;
    }

    public String getremark_() {
        return remark_;
    }

    public void setremark_(String remark_) {
        this.remark_ = remark_;
    }
}
