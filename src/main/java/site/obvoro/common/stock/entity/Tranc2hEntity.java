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
 * 领料单单头
 */
@Entity
@Table(name = "TranC2H")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Tranc2hEntity extends CustomEntity {

    @Id
    @Column(name = "UID_")
    private Integer UID_;

    @Column(name = "ID_")
    private String ID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TB_")
    private String TB_;

    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "TBDate_")
    private FastDate TBDate_;

    @Column(name = "PayType_")
    private Integer PayType_;

    @Column(name = "TOriAmount_")
    private Double TOriAmount_;

    @Column(name = "Tax_")
    private Double Tax_;

    @Column(name = "DeptCode_")
    private String DeptCode_;

    @Column(name = "TNum_")
    private Double TNum_;

    @Column(name = "ManageNo_")
    private String ManageNo_;

    @Column(name = "SalesCode_")
    private String SalesCode_;

    @Column(name = "Remark_")
    private String Remark_;

    @Column(name = "Currency_")
    private String Currency_;

    @Column(name = "ExRate_")
    private Double ExRate_;

    @Column(name = "Status_")
    private Integer Status_;

    @Column(name = "Final_")
    private Boolean Final_;

    @Column(name = "UpdateUser_")
    private String UpdateUser_;

    @Column(name = "UpdateDate_")
    private Datetime UpdateDate_;

    @Column(name = "AppUser_")
    private String AppUser_;

    @Column(name = "AppDate_")
    private Datetime AppDate_;

    @Column(name = "UpdateKey_")
    private String UpdateKey_;

    @Column(name = "WHCode_")
    private String WHCode_;

    @Column(name = "CostCorpNo_")
    private String CostCorpNo_;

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

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Double getTNum_() {
        return TNum_;
    }

    public void setTNum_(Double TNum_) {
        this.TNum_ = TNum_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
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

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String UpdateKey_) {
        this.UpdateKey_ = UpdateKey_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public String getCostCorpNo_() {
        return CostCorpNo_;
    }

    public void setCostCorpNo_(String CostCorpNo_) {
        this.CostCorpNo_ = CostCorpNo_;
    }
}
