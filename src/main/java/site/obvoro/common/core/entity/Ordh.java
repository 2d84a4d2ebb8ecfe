/*
 * Maps one order header row of table OrdH to a Java object for the cn.cerc entity layer, covering
 * both order kinds named in the class comment. The @EntityKey pair CorpNo_ plus TBNo_ identifies a
 * row, while UID_ is the @Id column. Every field has a plain getter and setter with no defaults,
 * so unset values read back as null.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.db.core.FastDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 订单单头（销售订单 OD、生产订单 MK）
 */
@Entity
@Table(name = "OrdH")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Ordh extends CustomEntity {

    // Long rather than Integer, unlike most sibling entities here, so code copying it into an
    // Integer field must convert it.
    @Id
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    // Carries no @Column annotation, unlike the annotated fields around it.
    private String TB_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单据日期")
    private FastDate TBDate_;

    // Delivery date, kept apart from the document date TBDate_; its accessors sit at the end of
    // the class.
    @Column(name = "交货日期")
    private FastDate OutDate_;

    private String CusCode_;

    @Column(name = "管理编号")
    private String ManageNo_;

    private String WHCode_;

    // Status_ and OweStatus_ are boxed Integers with no default, so callers comparing them with an
    // int must guard against null first.
    private Integer Status_;

    private String Remark_;

    private Integer OweStatus_;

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

    public String getCusCode_() {
        return CusCode_;
    }

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Integer getOweStatus_() {
        return OweStatus_;
    }

    public void setOweStatus_(Integer OweStatus_) {
        this.OweStatus_ = OweStatus_;
    }

    public FastDate getOutDate_() {
        return OutDate_;
    }

    public void setOutDate_(FastDate OutDate_) {
        this.OutDate_ = OutDate_;
    }
}
