package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 员工计件薪资月合计（t_piece_salary_total）
 */
@Entity
@Table(name = "t_piece_salary_total")
@EntityKey(fields = {"CorpNo_", "ym_", "staff_code_"}, corpNo = true)
public class PieceSalaryTotal extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "年月")
    private Integer ym_;

    @Column(name = "员工")
    private String staff_code_;

    @Column(name = "薪资")
    private Double salary_ = 0D;

    public void setYm_(Integer value) {
        this.ym_ = value;
    }

    public void setStaff_code_(String value) {
        this.staff_code_ = value;
    }

    public Double getSalary_() {
        return salary_;
    }

    public void setSalary_(Double value) {
        this.salary_ = value;
    }
}
