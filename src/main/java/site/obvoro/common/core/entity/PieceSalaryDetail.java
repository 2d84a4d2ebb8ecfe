/*
 * Records one piece-rate pay line in t_piece_salary_detail, one per report document line and staff
 * member, as the four-field @EntityKey sets out. Besides the quantity, unit price and resulting
 * salary, it stores the post coefficient and four coefficients whose column names match those on
 * Procdeputeb, so the coefficients are kept alongside each line. The class exposes setters only
 * and defines no insert hook, so the caller fills every column, the date included.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 计件薪资流水：每张报工单每个单序每位员工一笔
 */
@Entity
@Table(name = "t_piece_salary_detail")
@EntityKey(fields = {"corp_no_", "tb_no_", "it_", "staff_code_"}, corpNo = true)
public class PieceSalaryDetail extends CustomEntity {

    // Surrogate @Id; the business key is corp_no_, tb_no_, it_ and staff_code_, so two staff
    // members on the same line give two rows.
    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    @Column(name = "计算日期")
    private FastDate date_;

    @Column(name = "报工单号")
    private String tb_no_;

    @Column(name = "单序")
    private Integer it_;

    @Column(name = "员工代码")
    private String staff_code_;

    @Column(name = "商品编号")
    private String part_code_;

    @Column(name = "部门代码")
    private String dept_code_;

    @Column(name = "数量")
    private Double num_;

    @Column(name = "单价")
    private Double ori_up_;

    // Stored as given; nothing in this class derives it from num_, ori_up_ or the coefficients.
    @Column(name = "薪资")
    private Double salary_;

    @Column(name = "职位系数")
    private Double post_coefficient_;

    @Column(name = "合格系数")
    private Double qualitya_;

    @Column(name = "让步系数")
    private Double qualityb_;

    @Column(name = "不合格系数")
    private Double qualityc_;

    @Column(name = "产能系数")
    private Double flow_capacity_;

    public void setDate_(FastDate date_) {
        this.date_ = date_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public void setStaff_code_(String staff_code_) {
        this.staff_code_ = staff_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public void setOri_up_(Double ori_up_) {
        this.ori_up_ = ori_up_;
    }

    public void setSalary_(Double salary_) {
        this.salary_ = salary_;
    }

    public void setPost_coefficient_(Double post_coefficient_) {
        this.post_coefficient_ = post_coefficient_;
    }

    public void setQualitya_(Double qualitya_) {
        this.qualitya_ = qualitya_;
    }

    public void setQualityb_(Double qualityb_) {
        this.qualityb_ = qualityb_;
    }

    public void setQualityc_(Double qualityc_) {
        this.qualityc_ = qualityc_;
    }

    public void setFlow_capacity_(Double flow_capacity_) {
        this.flow_capacity_ = flow_capacity_;
    }
}
