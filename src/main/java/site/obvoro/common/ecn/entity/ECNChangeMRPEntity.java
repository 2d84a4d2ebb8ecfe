/*
 * Holds one row of t_ecn_change_mrp per part of a change order, keyed by corp_no_, tb_no_ and
 * part_code_. A row carries the part's descriptive columns (desc_, spec_, unit_), stock levels,
 * open quantities, a balance, two suggested quantities, bom_level_ and an update stamp. Unlike
 * ECNChangeHEntity, this class overrides no post hooks, so update_user_ and update_date_ hold only
 * what the writer puts there.
 */
package site.obvoro.common.ecn.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * ECN变更单料号的MRP数据（由 QueueECNChangeMRP 生成）
 */
@Table(name = "t_ecn_change_mrp")
@EntityKey(fields = {"corp_no_", "tb_no_", "part_code_"}, corpNo = true)
public class ECNChangeMRPEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    private String part_code_;
    private String desc_;
    private String spec_;
    private String unit_;
    // Every quantity here is a boxed Double and reads back null when unset, so arithmetic on a
    // getter's result needs a null check first.
    private Double cur_stock_;
    private Double warn_num_;
    private Double max_stock_;
    // The open quantities, balance_num_ and the two suggestion columns are separate stored fields.
    // No method in this class computes one from another, so each value is kept exactly as it was
    // set.
    private Double pur_num_;
    private Double ord_num_;
    private Double make_num_;
    private Double plan_num_;
    private Double balance_num_;
    private Double suggest_back_;
    private Double suggest_pur_;
    // bom_level_ is a boxed Integer with no range check in this class.
    private Integer bom_level_;
    // There is no onInsertPost or onUpdatePost override, so these two columns are not stamped
    // automatically as they are on the header entity.
    private String update_user_;
    private Datetime update_date_;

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

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getUnit_() {
        return unit_;
    }

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double cur_stock_) {
        this.cur_stock_ = cur_stock_;
    }

    public Double getWarn_num_() {
        return warn_num_;
    }

    public void setWarn_num_(Double warn_num_) {
        this.warn_num_ = warn_num_;
    }

    public Double getMax_stock_() {
        return max_stock_;
    }

    public void setMax_stock_(Double max_stock_) {
        this.max_stock_ = max_stock_;
    }

    public Double getPur_num_() {
        return pur_num_;
    }

    public void setPur_num_(Double pur_num_) {
        this.pur_num_ = pur_num_;
    }

    public Double getOrd_num_() {
        return ord_num_;
    }

    public void setOrd_num_(Double ord_num_) {
        this.ord_num_ = ord_num_;
    }

    public Double getMake_num_() {
        return make_num_;
    }

    public void setMake_num_(Double make_num_) {
        this.make_num_ = make_num_;
    }

    public Double getPlan_num_() {
        return plan_num_;
    }

    public void setPlan_num_(Double plan_num_) {
        this.plan_num_ = plan_num_;
    }

    public Double getBalance_num_() {
        return balance_num_;
    }

    public void setBalance_num_(Double balance_num_) {
        this.balance_num_ = balance_num_;
    }

    public Double getSuggest_back_() {
        return suggest_back_;
    }

    public void setSuggest_back_(Double suggest_back_) {
        this.suggest_back_ = suggest_back_;
    }

    public Double getSuggest_pur_() {
        return suggest_pur_;
    }

    public void setSuggest_pur_(Double suggest_pur_) {
        this.suggest_pur_ = suggest_pur_;
    }

    public Integer getBom_level_() {
        return bom_level_;
    }

    public void setBom_level_(Integer bom_level_) {
        this.bom_level_ = bom_level_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_date_() {
        return update_date_;
    }

    public void setUpdate_date_(Datetime update_date_) {
        this.update_date_ = update_date_;
    }
}
