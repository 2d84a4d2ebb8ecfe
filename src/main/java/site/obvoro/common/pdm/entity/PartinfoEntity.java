/*
 * Entity for a part record in PartInfo, keyed by corp and Code_ through EntityKey. Identity,
 * description, unit, brand, class and default storage fields have setters. Prices, packing,
 * volume, model, type and text fields such as EnDesc_, Remark_ and OldBarcode_ have getters only.
 * The numeric getters turn a null column into 0, so InUP_, CostUP_, BoxNum_ and Volume_ never come
 * back null.
 */
package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 商品资料
 */
@Entity
@Table(name = "PartInfo")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class PartinfoEntity extends CustomEntity {

    // UID_ is the id field; the business key is the corp plus Code_.
    @Id
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "商品编号")
    private String Code_;

    @Column(name = "品名")
    private String Desc_;

    @Column(name = "规格")
    private String Spec_;

    @Column(name = "英文品名")
    private String EnDesc_;

    @Column(name = "单位")
    private String Unit_;

    @Column(name = "进货单价")
    private Double InUP_;

    @Column(name = "品牌")
    private String Brand_;

    @Column(name = "大类")
    private String Class1_;

    @Column(name = "中类")
    private String Class2_;

    @Column(name = "小类")
    private String Class3_;

    @Column(name = "成本单价")
    private Double CostUP_;

    @Column(name = "包装数量")
    private Double BoxNum_;

    @Column(name = "包装单位")
    private String BoxUnit_;

    @Column(name = "材积")
    private Double Volume_;

    @Column(name = "型号")
    private String ModelCode_;

    @Column(name = "商品类型")
    private String PartType_;

    @Column(name = "备注")
    private String Remark_;

    @Column(name = "英文规格")
    private String EnSpec_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    // Declared among the methods but mapped like the other columns; it has both a getter and a
    // setter.
    @Column(name = "默认储位")
    private String DefaultCW_;

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String Brand_) {
        this.Brand_ = Brand_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String Class1_) {
        this.Class1_ = Class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String Class2_) {
        this.Class2_ = Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String Class3_) {
        this.Class3_ = Class3_;
    }

    public Double getInUP_() {
        // A null price reads as 0; for example, a part with no purchase price gives 0.0, not null.
        return InUP_ == null ? 0 : InUP_;
    }

    public Double getCostUP_() {
        // Same null-to-0 rule for the cost price.
        return CostUP_ == null ? 0 : CostUP_;
    }

    public Double getBoxNum_() {
        // Same null-to-0 rule for the pack quantity.
        return BoxNum_ == null ? 0 : BoxNum_;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public Double getVolume_() {
        // Same null-to-0 rule for the volume.
        return Volume_ == null ? 0 : Volume_;
    }

    public String getModelCode_() {
        return ModelCode_;
    }

    public String getPartType_() {
        return PartType_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public String getEnSpec_() {
        return EnSpec_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String defaultCW_) {
        DefaultCW_ = defaultCW_;
    }

    @Column(name = "旧条码")
    private String OldBarcode_;

    public String getOldBarcode_() {
        return OldBarcode_;
    }

    /** 商品来源（PartSource_）：0 外购、1 自制、2 委外 */
    public enum PartSourceEnum {
        /**
         * Declared in the order 0, 1, 2 given above, so each constant's ordinal() equals its
         * source code.
         */
        外购, 自制, 委外
    }
}
