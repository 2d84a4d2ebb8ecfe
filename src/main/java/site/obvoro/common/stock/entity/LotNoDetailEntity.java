/*
 * Maps one row of t_lotno_detail, which holds the quantity of a part tied to one lot on a
 * document, together with audit fields. Rows are keyed by company, document number, part and lot.
 * The class only holds values through getters and setters and has no save hooks, so nothing here
 * fills the audit fields.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 批号明细：单据使用的批号与数量
 */
@Entity
@Table(name = "t_lotno_detail")
@EntityKey(fields = {"CorpNo_", "TBNo_", "PartCode_", "LotNo_"}, corpNo = true)
public class LotNoDetailEntity extends CustomEntity {

    // Surrogate @Id with no accessors; it is not part of the entity key used for lookups.
    @Id
    @Column(name = "UID_")
    private Integer UID_;

    @Column(name = "ID_")
    private String ID_;

    // Company code, the first field of the entity key, which is flagged corpNo = true.
    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TB_")
    private String TB_;

    // Document number; with PartCode_ and LotNo_ it identifies the row within a company.
    @Column(name = "TBNo_")
    private String TBNo_;

    // Date only (FastDate), unlike the Datetime audit stamps below.
    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "LotNo_")
    private String LotNo_;

    // Warehouse code is not in the key, so the key alone cannot tell the same part and lot apart
    // across two warehouses on one document.
    @Column(name = "CWCode_")
    private String CWCode_;

    // Boxed Double, so it reads as null until set, and callers doing arithmetic must allow for
    // that.
    @Column(name = "Num_")
    private Double Num_;

    // Separate stored figure beside Num_, also nullable; nothing here keeps it within Num_.
    @Column(name = "UsedNum_")
    private Double UsedNum_;

    @Column(name = "SrcNo_")
    private String SrcNo_;

    // Integer status with no values defined in this class; null until set.
    @Column(name = "Status_")
    private Integer Status_;

    @Column(name = "AppUser_")
    private String AppUser_;

    // Datetime, so the time of day is kept, unlike TBDate_.
    @Column(name = "AppDate_")
    private Datetime AppDate_;

    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    // Stored string that this class neither sets nor compares.
    @Column(name = "UpdateKey_")
    private String UpdateKey_;

    public String getID_() {
        return ID_;
    }

    public void setID_(String ID_) {
        this.ID_ = ID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public Double getUsedNum_() {
        return UsedNum_;
    }

    public void setUsedNum_(Double UsedNum_) {
        this.UsedNum_ = UsedNum_;
    }

    public String getSrcNo_() {
        return SrcNo_;
    }

    public void setSrcNo_(String SrcNo_) {
        this.SrcNo_ = SrcNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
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

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String UpdateKey_) {
        this.UpdateKey_ = UpdateKey_;
    }
}
