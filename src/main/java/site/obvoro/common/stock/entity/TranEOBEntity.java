/*
 * Maps one line of traneob, the body of an over-issue request, keyed by company, document number
 * and line number. The field names are snake_case while @Column carries Chinese labels, and
 * @EntityKey lists the field names. The class only holds values through getters and setters, with
 * no save hooks.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 超领申请单单身（traneob）
 */
@Entity
@Table(name = "traneob")
@EntityKey(fields = {"corp_no_", "tb_no_", "it_"}, corpNo = true)
public class TranEOBEntity extends CustomEntity {

    // Surrogate @Id with no accessors; lookups use the entity key instead.
    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    // With corp_no_ and it_ it forms the key, so line numbers need only be unique within one
    // document.
    @Column(name = "单号")
    private String tb_no_;

    // Line number within the document; boxed, so null until assigned.
    @Column(name = "单序")
    private Integer it_;

    @Column(name = "料号")
    private String part_code_;

    @Column(name = "品名")
    private String desc_;

    @Column(name = "规格")
    private String spec_;

    @Column(name = "单位")
    private String unit_;

    // Line-level warehouse, held separately from the head's wh_code_ in traneoh.
    @Column(name = "仓别")
    private String cw_code_;

    // Requested quantity; boxed Double, so null until set.
    @Column(name = "数量")
    private Double num_;

    // num1_ and rate1_ are stored independently, and nothing here keeps num_ equal to num1_ times
    // rate1_.
    @Column(name = "件数")
    private Double num1_;

    @Column(name = "包装量")
    private Double rate1_;

    // Stock on hand as stored with the line; this class does not recalculate it.
    @Column(name = "仓存量")
    private Double cur_stock_;

    // ord_no_ and ord_it_ together point at one order line.
    @Column(name = "订单号")
    private String ord_no_;

    @Column(name = "订单序")
    private Integer ord_it_;

    // Source document number as a plain string; no link is checked here.
    @Column(name = "来源单号")
    private String src_no_;

    @Column(name = "派工单号")
    private String wk_no_;

    @Column(name = "备注")
    private String remark_;

    // Per-line flag, separate from the head's final_ in traneoh, and nullable.
    @Column(name = "是否生效")
    private Boolean final_;

    // Axle count, unit weight and unit length are stored independently of num_, and nothing here
    // derives one from another.
    @Column(name = "轴数")
    private Double axle_num_;

    @Column(name = "单重")
    private Double single_weight_;

    @Column(name = "单长")
    private Double single_length_;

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

    public String getCw_code_() {
        return cw_code_;
    }

    public void setCw_code_(String cw_code_) {
        this.cw_code_ = cw_code_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getNum1_() {
        return num1_;
    }

    public void setNum1_(Double num1_) {
        this.num1_ = num1_;
    }

    public Double getRate1_() {
        return rate1_;
    }

    public void setRate1_(Double rate1_) {
        this.rate1_ = rate1_;
    }

    public Double getCur_stock_() {
        return cur_stock_;
    }

    public void setCur_stock_(Double cur_stock_) {
        this.cur_stock_ = cur_stock_;
    }

    public String getOrd_no_() {
        return ord_no_;
    }

    public void setOrd_no_(String ord_no_) {
        this.ord_no_ = ord_no_;
    }

    public Integer getOrd_it_() {
        return ord_it_;
    }

    public void setOrd_it_(Integer ord_it_) {
        this.ord_it_ = ord_it_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public String getWk_no_() {
        return wk_no_;
    }

    public void setWk_no_(String wk_no_) {
        this.wk_no_ = wk_no_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Double getAxle_num_() {
        return axle_num_;
    }

    public void setAxle_num_(Double axle_num_) {
        this.axle_num_ = axle_num_;
    }

    public Double getSingle_weight_() {
        return single_weight_;
    }

    public void setSingle_weight_(Double single_weight_) {
        this.single_weight_ = single_weight_;
    }

    public Double getSingle_length_() {
        return single_length_;
    }

    public void setSingle_length_(Double single_length_) {
        this.single_length_ = single_length_;
    }


}
