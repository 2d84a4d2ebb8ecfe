/*
 * Maps rows of t_process_details, the process lines of a repair slip. EntityKey makes corp_no_,
 * re_no_ and it_ the business key, with corpNo = true marking the account-set field. UID_ is a
 * generated id. The boxed field types let any value be null. Only it_, work_code_, operator_,
 * amount_, assignee_, num_, ori_up_ and remark_ have getters; UID_ and corp_no_ have no accessors
 * here.
 */
package site.obvoro.manufacture.repair.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;

/**
 * 返修单的工序明细
 */
@Entity
@EntityKey(fields = {"corp_no_", "re_no_", "it_"}, corpNo = true)
@Table(name = "t_process_details")
@SqlServer(type = SqlServerType.Mysql)
@Description("返修工序明细")
public class ProcessDetailsEntity extends CustomEntity {
    // Generated on insert and not part of the EntityKey fields.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    // No getter or setter in this class.
    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "返修单号", length = 20, nullable = false)
    private String re_no_;
    // Line number within one repair slip; with corp_no_ and re_no_ it identifies the line.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer it_;
    @Column(name = "产品名称", length = 300)
    private String part_name_;
    @Column(name = "工序代码", length = 28)
    private String work_code_;
    @Column(name = "工序名称", length = 50)
    private String work_name_;
    @Column(name = "操作员", length = 10)
    private String operator_;
    // num_, ori_up_ and amount_ are all stored with 18 digits and 4 decimals.
    @Column(name = "数量", precision = 18, scale = 4)
    private Double num_;
    @Column(name = "单价", precision = 18, scale = 4)
    private Double ori_up_;
    // Set on its own through setAmount_; nothing in this class works it out from num_ and ori_up_.
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;
    @Column(name = "备注", length = 200)
    private String remark_;
    @Column(name = "责任人", length = 10)
    private String assignee_;
    // Has only a setter in this class.
    @Column(name = "是否生效", length = 1)
    private Boolean final_;

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public void setRe_no_(String re_no_) {
        this.re_no_ = re_no_;
    }

    public void setPart_name_(String part_name_) {
        this.part_name_ = part_name_;
    }

    public String getWork_code_() {
        return work_code_;
    }

    public void setWork_code_(String work_code_) {
        this.work_code_ = work_code_;
    }

    public void setWork_name_(String work_name_) {
        this.work_name_ = work_name_;
    }

    public String getOperator_() {
        return operator_;
    }

    public void setOperator_(String operator_) {
        this.operator_ = operator_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public void setOri_up_(Double ori_up_) {
        this.ori_up_ = ori_up_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public String getAssignee_() {
        return assignee_;
    }

    public void setAssignee_(String assignee_) {
        this.assignee_ = assignee_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getNum_() {
        return num_;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public String getRemark_() {
        return remark_;
    }
}
