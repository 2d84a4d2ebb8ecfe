/*
 * Maps one detail row of the transferb table, where each row is a single line of a document
 * identified by CorpNo_ and TBNo_ and numbered by It_. A line carries a part code with its
 * description, spec and unit, an optional WPNo_ reference, the OutNum_ and SrcapNum_ quantities, a
 * remark and a confirm flag. The entity key and the unique Index1_ are both CorpNo_, TBNo_ and
 * It_, so one document cannot hold two lines with the same It_. That same CorpNo_/TBNo_ pair is
 * the unique key of transferh, which is mapped by TranTFHEntity. The class has no logic of its
 * own, only getter and setter pairs.
 */
package site.obvoro.manufacture.tf.entity;

import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Only UID_ and the CorpNo_/TBNo_/It_ triple are unique; Index2_ and Index4_ allow duplicates, so
 * many lines in a company may share a part code or a WPNo_.
 */
@SqlServer(type = SqlServerType.Mysql)
@Component
@Entity
@Table(name = "transferb", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,TBNo_,It_", unique = true),
        @Index(name = "Index2_", columnList = "CorpNo_,PartCode_"),
        @Index(name = "Index4_", columnList = "CorpNo_,WPNo_") })
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
@Description(value = "移转、返工单-单身")
@LastModified(name = "王明", date = "2023-12-07")
public class TranTFBEntity extends CustomEntity {

    // UID_ is a generated surrogate and is not part of the EntityKey, so lookups through the key
    // never use it.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    // It_ is the third part of the unique key, so every line in one document needs its own It_
    // value.
    @Column(name = "单序", length = 11, nullable = false)
    private Integer It_;

    @Column(name = "商品编号", length = 18, nullable = false)
    private String PartCode_;

    @Column(name = "品名", length = 100, nullable = false)
    private String Desc_;

    @Column(name = "规格", length = 200)
    private String Spec_;

    @Column(name = "单位", length = 4)
    private String Unit_;

    @Column(name = "派工单号", length = 20)
    private String WPNo_;

    // Precision 18 and scale 4 allow up to 14 digits before the point and 4 after it, so 12.5 is
    // held as 12.5000.
    @Column(name = "移转/返工数量", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double OutNum_;

    @Column(name = "报废数量人数", precision = 18, scale = 4)
    @Describe(def = "0")
    private Double SrcapNum_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // The default "0" in a one-character column leaves a new line unconfirmed until it is set.
    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        Spec_ = spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        Unit_ = unit_;
    }

    public String getWPNo_() {
        return WPNo_;
    }

    public void setWPNo_(String wPNo_) {
        WPNo_ = wPNo_;
    }

    public Double getOutNum_() {
        return OutNum_;
    }

    public void setOutNum_(Double outNum_) {
        OutNum_ = outNum_;
    }

    public Double getSrcapNum_() {
        return SrcapNum_;
    }

    public void setSrcapNum_(Double srcapNum_) {
        SrcapNum_ = srcapNum_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // Final_ is a Boolean wrapper, so this returns null when the field was never set or loaded.
    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

}
