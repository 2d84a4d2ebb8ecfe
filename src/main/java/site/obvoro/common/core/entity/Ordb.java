/*
 * Maps OrdB rows to a bean with a getter and setter for most columns. UID_ is marked as the
 * persistence id, while the entity key is the three fields CorpNo_, TBNo_ and It_. Final_ and
 * MRPDisable_ also have is-methods that read null as false.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 订单单身（销售订单、生产订单）
 */
@Entity
@Table(name = "OrdB")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Ordb extends CustomEntity {
    // The persistence id, which is separate from the three-field entity key below.
    @Id
    private Long UID_;
    private String CorpNo_;
    private String TBNo_;
    // Third key field, so the key tells apart rows that share a TBNo_ within one account set.
    private Integer It_;
    private String PartCode_;
    private String Desc_;
    private String Spec_;
    private String Unit_;
    private String Unit1_;
    private Double Rate1_;
    private Integer UPControl_;
    private Double Num_;
    private Double Num1_;
    private Double SpareNum_;
    private Double MakeNum_;
    private Double InNum_;
    private Double OutNum_;
    private Double OriUP_;
    private String CWCode_;
    // Typed as FastDate, the same type BuildTBNo formats as yyMMdd.
    private FastDate OutDate_;
    private Double CurStock_;
    private Boolean MRPDisable_;
    private Boolean Final_;
    private Integer ToMK_;
    private Integer MKFinish_;
    private String Remark_;
    // A Boolean with no is-method, unlike Final_ and MRPDisable_, so callers have to handle null
    // themselves.
    private Boolean Status_;
    private String FinishRemark_;
    private FastDate FinishDate_;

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

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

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

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getUnit1_() {
        return Unit1_;
    }

    public void setUnit1_(String Unit1_) {
        this.Unit1_ = Unit1_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Integer getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(Integer UPControl_) {
        this.UPControl_ = UPControl_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double Num1_) {
        this.Num1_ = Num1_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public void setMakeNum_(Double MakeNum_) {
        this.MakeNum_ = MakeNum_;
    }

    public Double getInNum_() {
        return InNum_;
    }

    public void setInNum_(Double InNum_) {
        this.InNum_ = InNum_;
    }

    public Double getOutNum_() {
        return OutNum_;
    }

    public void setOutNum_(Double OutNum_) {
        this.OutNum_ = OutNum_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public FastDate getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(FastDate OutDate_) {
        this.OutDate_ = OutDate_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public Boolean getMRPDisable_() {
        return MRPDisable_;
    }

    public boolean isMRPDisable_() {
        // Null reads as false: an unset MRPDisable_ gives null from the raw getter but false here.
        return Boolean.TRUE.equals(MRPDisable_);
    }

    public void setMRPDisable_(Boolean MRPDisable_) {
        this.MRPDisable_ = MRPDisable_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public boolean isFinal_() {
        // Same null-as-false rule as isMRPDisable_.
        return Boolean.TRUE.equals(Final_);
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Integer getToMK_() {
        return ToMK_;
    }

    public void setToMK_(Integer ToMK_) {
        this.ToMK_ = ToMK_;
    }

    public Integer getMKFinish_() {
        return MKFinish_;
    }

    public void setMKFinish_(Integer MKFinish_) {
        this.MKFinish_ = MKFinish_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getStatus_() {
        return Status_;
    }

    public void setStatus_(Boolean Status_) {
        this.Status_ = Status_;
    }

    public void setFinishRemark_(String FinishRemark_) {
        this.FinishRemark_ = FinishRemark_;
    }

    public FastDate getFinishDate_() {
        return FinishDate_;
    }

    public void setFinishDate_(FastDate FinishDate_) {
        this.FinishDate_ = FinishDate_;
    }
}
