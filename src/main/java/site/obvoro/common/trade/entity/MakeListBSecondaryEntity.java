/*
 * Maps one row of t_makelistb_secondary as a bean with getter and setter pairs whose names match
 * the column names, trailing underscore included. Rows are keyed by company, document number, line
 * and part, and corpNo is set on the key. UID_ is a separate column and is not part of that key.
 */
package site.obvoro.common.trade.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * 订单明细用料的BOM数据（用量、底数、损耗）
 */
@Table(name = "t_makelistb_secondary")
@EntityKey(fields = {"corp_no_", "tb_no_", "it_", "part_code_"}, corpNo = true)
public class MakeListBSecondaryEntity extends CustomEntity {
    // Row id column; it is not one of the entity key fields.
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    private Integer it_;
    // A document line can hold several parts, so the part code is part of the key.
    private String part_code_;
    private String proc_code_;
    // Boxed types throughout mean an absent value reads back as null, not 0, so callers must check
    // before unboxing.
    private Double ass_num_;
    // The base count is an integer, while usage and both loss values are decimals.
    private Integer base_num_;
    private Double lose_rate_;
    private Double fixed_loss_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public Double getAss_num_() {
        return ass_num_;
    }

    public void setAss_num_(Double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    public Integer getBase_num_() {
        return base_num_;
    }

    public void setBase_num_(Integer base_num_) {
        this.base_num_ = base_num_;
    }

    public Double getLose_rate_() {
        return lose_rate_;
    }

    public void setLose_rate_(Double lose_rate_) {
        this.lose_rate_ = lose_rate_;
    }

    public Double getFixed_loss_() {
        return fixed_loss_;
    }

    public void setFixed_loss_(Double fixed_loss_) {
        this.fixed_loss_ = fixed_loss_;
    }
}
