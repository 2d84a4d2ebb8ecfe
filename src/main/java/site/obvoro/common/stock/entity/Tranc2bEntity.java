/*
 * Maps one line of TranC2B, shared by material issue and return documents, keyed by company,
 * document number and line number. Each line stores quantities, prices, warehouse, lot and the
 * product, process, order and work order it relates to. The class only holds these values through
 * getters and setters and has no save hooks. Derived figures such as the amount are stored, not
 * computed here.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产领料单、领料退回单单身（TranC2B）
 */
@Entity
@Table(name = "TranC2B")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Tranc2bEntity extends CustomEntity {

    // Integer surrogate key with no accessors, whereas the head class uses a Long UID_.
    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    // Line number; with CorpNo_ and TBNo_ it forms the entity key, so it need only be unique
    // within one document.
    @Column(name = "单序")
    private Integer It_;

    @Column(name = "料号")
    private String PartCode_;

    @Column(name = "品名")
    private String Desc_;

    @Column(name = "规格")
    private String Spec_;

    @Column(name = "单位")
    private String Unit_;

    // Line quantity; boxed Double, so null until set.
    @Column(name = "数量")
    private Double Num_;

    // Num1_ and Rate1_ are stored independently, and nothing here keeps Num_ equal to Num1_ times
    // Rate1_.
    @Column(name = "件数")
    private Double Num1_;

    // Cost unit price, held separately from the OriUP_ price below.
    @Column(name = "成本单价")
    private Double CostUP_;

    @Column(name = "包装量")
    private Double Rate1_;

    // Spare quantity kept apart from Num_; nothing here adds it into Num_.
    @Column(name = "备品数量")
    private Double SpareNum_;

    // OriAmount_ is stored, not computed from OriUP_ and Num_. For example, setting OriUP_ to 5 on
    // a line of 10 does not make OriAmount_ 50.
    @Column(name = "单价")
    private Double OriUP_;

    @Column(name = "金额")
    private Double OriAmount_;

    // Stock on hand stored with the line, not refreshed by this class.
    @Column(name = "仓存量")
    private Double CurStock_;

    // Line warehouse. In whcBody mode, TWHControl.getBodyWH prefers a non-blank line warehouse
    // over the head's.
    @Column(name = "仓别")
    private String CWCode_;

    // A single lot number per line, held as text.
    @Column(name = "批号")
    private String LotNo_;

    // ProductCode_ and MakeNum_ hold the parent product and its quantity, stored beside the issued
    // part.
    @Column(name = "产品料号")
    private String ProductCode_;

    @Column(name = "母件数量")
    private Double MakeNum_;

    @Column(name = "制程代码")
    private String ProcCode_;

    @Column(name = "轴数")
    private Double AxleNum_;

    @Column(name = "单重")
    private Double SingleWeight_;

    @Column(name = "单长")
    private Double SingleLength_;

    // OrdNo_ and OrdIt_ together point at one order line.
    @Column(name = "订单号")
    private String OrdNo_;

    @Column(name = "订单序")
    private Integer OrdIt_;

    @Column(name = "派工单号")
    private String WKNo_;

    @Column(name = "备注")
    private String Remark_;

    // Per-line flag, separate from the head's Final_.
    @Column(name = "是否生效")
    private Boolean Final_;

    // Stored string that this class neither generates nor compares.
    @Column(name = "更新标识")
    private String UpdateKey_;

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

    public Double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Double getSpareNum_() {
        return SpareNum_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public Double getOriAmount_() {
        return OriAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public String getLotNo_() {
        return LotNo_;
    }

    public void setLotNo_(String LotNo_) {
        this.LotNo_ = LotNo_;
    }

    public String getProductCode_() {
        return ProductCode_;
    }

    public void setProductCode_(String ProductCode_) {
        this.ProductCode_ = ProductCode_;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public void setMakeNum_(Double MakeNum_) {
        this.MakeNum_ = MakeNum_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public Double getAxleNum_() {
        return AxleNum_;
    }

    public void setAxleNum_(Double AxleNum_) {
        this.AxleNum_ = AxleNum_;
    }

    public Double getSingleWeight_() {
        return SingleWeight_;
    }

    public void setSingleWeight_(Double SingleWeight_) {
        this.SingleWeight_ = SingleWeight_;
    }

    public Double getSingleLength_() {
        return SingleLength_;
    }

    public void setSingleLength_(Double SingleLength_) {
        this.SingleLength_ = SingleLength_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public String getWKNo_() {
        return WKNo_;
    }

    public void setWKNo_(String WKNo_) {
        this.WKNo_ = WKNo_;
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

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String UpdateKey_) {
        this.UpdateKey_ = UpdateKey_;
    }
}
