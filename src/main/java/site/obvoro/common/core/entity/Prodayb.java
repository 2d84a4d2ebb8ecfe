/*
 * Maps one production daily report line of ProDayB, keyed by CorpNo_, TBNo_ and It_ and tied to an
 * order line through OrdNo_ and OrdIt_. It records the process, the transferred-out, started and
 * packed quantities, a unit price and amount, an effective flag, the machine head and the
 * reporting staff. Most fields have both accessors. The order link, PartCode_ and OriUP_ are
 * read-only from outside, and Amount_ and Final_ are write-only.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产日报单身（ProDayB）
 */
@Entity
@Table(name = "ProDayB")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Prodayb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    @Column(name = "料号")
    private String PartCode_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "订单单序")
    private Integer OrdIt_;

    @Column(name = "制程")
    private String ProcCode_;

    // The one quantity with a zero default: getOutNum_ turns null into 0, while getNum_ and
    // getNum1_ return null when unset.
    @Column(name = "转出数")
    private Double OutNum_;

    @Column(name = "投产数")
    private Double Num_;

    @Column(name = "包装数")
    private Double Num1_;

    @Column(name = "单价")
    private Double OriUP_;

    // Set as given; nothing in this class computes it from Num_ and OriUP_.
    @Column(name = "金额")
    private Double Amount_;

    @Column(name = "生效否")
    private Boolean Final_;

    @Column(name = "机台负责人")
    private String MachineHead_;

    // A single String column; this class stores and returns it unchanged.
    @Column(name = "报工人员")
    private String StaffCodes_;

    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String value) {
        this.TBNo_ = value;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer value) {
        this.It_ = value;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String value) {
        this.ProcCode_ = value;
    }

    // Example: a row loaded with OutNum_ null reads as 0.0, so summing it across lines needs no
    // null check.
    public Double getOutNum_() {
        return OutNum_ == null ? 0d : OutNum_;
    }

    public void setOutNum_(Double value) {
        this.OutNum_ = value;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double value) {
        this.Num_ = value;
    }

    public Double getNum1_() {
        return Num1_;
    }

    public void setNum1_(Double value) {
        this.Num1_ = value;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setAmount_(Double value) {
        this.Amount_ = value;
    }

    public void setFinal_(Boolean value) {
        this.Final_ = value;
    }

    public String getMachineHead_() {
        return MachineHead_;
    }

    public void setMachineHead_(String value) {
        this.MachineHead_ = value;
    }

    public String getStaffCodes_() {
        return StaffCodes_;
    }

    public void setStaffCodes_(String value) {
        this.StaffCodes_ = value;
    }
}
