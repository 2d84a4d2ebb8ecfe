package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.db.core.FastDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 计件薪资流水（t_piece_salary_detail）
 */
@Entity
@Table(name = "t_piece_salary_detail")
@EntityKey(fields = {"CorpNo_", "tb_no_", "it_", "staff_code_"}, corpNo = true)
public class PieceSalaryDetail extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "日期")
    private FastDate date_;

    @Column(name = "报工单号")
    private String tb_no_;

    @Column(name = "单序")
    private Integer it_;

    @Column(name = "数量")
    private Double num_;

    @Column(name = "定额")
    private Double ori_up_;

    @Column(name = "料号")
    private String part_code_;

    @Column(name = "员工")
    private String staff_code_;

    @Column(name = "薪资")
    private Double salary_;

    @Column(name = "岗位系数")
    private Double post_coefficient_;

    @Column(name = "合格系数")
    private Double qualitya_;

    @Column(name = "让步接受系数")
    private Double qualityb_;

    @Column(name = "不合格系数")
    private Double qualityc_;

    @Column(name = "部门")
    private String dept_code_;

    @Column(name = "流量系数")
    private Double flow_capacity_;

    public void setDate_(FastDate value) {
        this.date_ = value;
    }

    public void setTb_no_(String value) {
        this.tb_no_ = value;
    }

    public void setIt_(Integer value) {
        this.it_ = value;
    }

    public void setNum_(Double value) {
        this.num_ = value;
    }

    public void setOri_up_(Double value) {
        this.ori_up_ = value;
    }

    public void setPart_code_(String value) {
        this.part_code_ = value;
    }

    public void setStaff_code_(String value) {
        this.staff_code_ = value;
    }

    public void setSalary_(Double value) {
        this.salary_ = value;
    }

    public void setPost_coefficient_(Double value) {
        this.post_coefficient_ = value;
    }

    public void setQualitya_(Double value) {
        this.qualitya_ = value;
    }

    public void setQualityb_(Double value) {
        this.qualityb_ = value;
    }

    public void setQualityc_(Double value) {
        this.qualityc_ = value;
    }

    public void setDept_code_(String value) {
        this.dept_code_ = value;
    }

    public void setFlow_capacity_(Double value) {
        this.flow_capacity_ = value;
    }
}
