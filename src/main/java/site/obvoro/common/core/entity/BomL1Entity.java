/*
 * Maps BOML1 rows to a bean with one getter and setter per column. The entity key is CorpNo_ plus
 * TBNo_, with the corpNo flag set. Every Boolean column has a raw getter that can return null and
 * an is-method that reads null as false.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * BOM一阶材料
 */
@Table(name = "BOML1")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class BomL1Entity extends CustomEntity {
    // Row id, kept out of the entity key.
    private Long UID_;
    // Wrapper types are used throughout, so every column here, numbers and flags included, stays
    // null until it is set.
    private String CorpNo_;
    private String TBNo_;
    private Integer It_;
    private String PartCode_;
    private String Unit_;
    private String ProcCode_;
    private Double AssNum_;
    private Integer BaseNum_;
    private Double LoseRate_;
    private Double FixedLoss_;
    private Boolean Select_;
    // The length of 100 describes the column to the persistence mapping; the setter itself neither
    // checks nor truncates the text.
    @Column(length = 100)
    private String Remark_;
    private Boolean Final_;
    private Boolean MainMaterial_;
    private Double AxleNum_;
    // Audit columns; this class writes them only through their setters.
    private String AppUser_;
    private Datetime AppDate_;
    private String UpdateUser_;
    private Datetime UpdateDate_;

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

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public Double getAssNum_() {
        return AssNum_;
    }

    public void setAssNum_(Double AssNum_) {
        this.AssNum_ = AssNum_;
    }

    public Integer getBaseNum_() {
        return BaseNum_;
    }

    public void setBaseNum_(Integer BaseNum_) {
        this.BaseNum_ = BaseNum_;
    }

    public Double getLoseRate_() {
        return LoseRate_;
    }

    public void setLoseRate_(Double LoseRate_) {
        this.LoseRate_ = LoseRate_;
    }

    public Double getFixedLoss_() {
        return FixedLoss_;
    }

    public void setFixedLoss_(Double FixedLoss_) {
        this.FixedLoss_ = FixedLoss_;
    }

    public Boolean getSelect_() {
        return Select_;
    }

    public boolean isSelect_() {
        // Null reads as false here: with Select_ unset, getSelect_ returns null while isSelect_
        // returns false.
        return Boolean.TRUE.equals(Select_);
    }

    public void setSelect_(Boolean Select_) {
        this.Select_ = Select_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // Same null-as-false rule as isSelect_.
    public boolean isFinal_() {
        return Boolean.TRUE.equals(Final_);
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Boolean getMainMaterial_() {
        return MainMaterial_;
    }

    // Same null-as-false rule; use getMainMaterial_ to tell an unset value from false.
    public boolean isMainMaterial_() {
        return Boolean.TRUE.equals(MainMaterial_);
    }

    public void setMainMaterial_(Boolean MainMaterial_) {
        this.MainMaterial_ = MainMaterial_;
    }

    public Double getAxleNum_() {
        return AxleNum_;
    }

    public void setAxleNum_(Double AxleNum_) {
        this.AxleNum_ = AxleNum_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }
}
