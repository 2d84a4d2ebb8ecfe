/*
 * Holds one staff member's piece-rate salary total for a year-month in t_piece_salary_total, keyed
 * by corp_no_, ym_ and staff_code_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 员工计件薪资月合计
 */
@Entity
@Table(name = "t_piece_salary_total")
@EntityKey(fields = {"corp_no_", "ym_", "staff_code_"}, corpNo = true)
public class PieceSalaryTotal extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    @Column(name = "年月")
    private Integer ym_;

    @Column(name = "员工代码")
    private String staff_code_;

    @Column(name = "薪资")
    private Double salary_;

    @Column(name = "创建人员")
    private String create_user_;

    @Column(name = "创建时间")
    private Datetime create_time_;

    // Returns 0 when salary_ is unset, so a freshly created total can be added to directly: with
    // salary_ null and a 35.5 line, getSalary_() + 35.5 gives 35.5 instead of an unboxing
    // NullPointerException.
    public Double getSalary_() {
        return salary_ == null ? 0d : salary_;
    }

    public void setSalary_(Double salary_) {
        this.salary_ = salary_;
    }

    public void setYm_(Integer ym_) {
        this.ym_ = ym_;
    }

    public void setStaff_code_(String staff_code_) {
        this.staff_code_ = staff_code_;
    }

    // Stamps the creator and creation time only on insert; later updates leave both untouched.
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }
}
