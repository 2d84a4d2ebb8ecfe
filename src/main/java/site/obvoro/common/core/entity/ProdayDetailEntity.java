/*
 * Maps one lot (box) line of a production daily report in t_proday_detail, keyed by CorpNo_, TBNo_
 * and LotNo_, and linked to an order line through OrdNo_ and OrdIt_. Callers set the report,
 * product, box, quantities, grade and measured details through setters. On insert, onInsertPost
 * then fills the company from the handle and stamps the creation time. Reads are limited to the
 * report, lot, order link, the two product codes and Num_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产日报批号明细（t_proday_detail）：报工商品每个批号（分箱）的箱号、数量与等级
 */
@Entity
@Table(name = "t_proday_detail")
@EntityKey(fields = {"CorpNo_", "TBNo_", "LotNo_"}, corpNo = true)
public class ProdayDetailEntity extends CustomEntity {

    /**
     * 等级：存为序号（1 合格、2 让步接受、3 不合格、4 废品），全部（0）为未分等级
     */
    public enum RejectEnum {
        /**
         * Constant order matters: per the comment above, the grade is stored as its position (全部
         * 0, 合格 1, 让步接受 2, 不合格 3, 废品 4), so inserting or reordering constants would change what
         * existing rows mean.
         */
        全部, 合格, 让步接受, 不合格, 废品;
    }

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "报工单号")
    private String TBNo_;

    // Key field with CorpNo_ and TBNo_; it identifies a lot within one report.
    @Column(name = "批号")
    private String LotNo_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "英文品名")
    private String EnDesc_;

    @Column(name = "备注")
    private String Remark_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "订单单序")
    private Integer OrdIt_;

    @Column(name = "箱号")
    private String BoxNo_;

    @Column(name = "数量")
    private Double Num_;

    // Balance_ and CompensateNum_ are separate columns from Num_ and have setters only; nothing
    // here derives them from Num_.
    @Column(name = "结余数量")
    private Double Balance_;

    @Column(name = "补偿数量")
    private Double CompensateNum_;

    // Typed as RejectEnum, so only the five listed grades can be set through setReject_; null is
    // also accepted.
    @Column(name = "等级")
    private RejectEnum Reject_;

    @Column(name = "建档时间")
    private Datetime AppDate_;

    // A separate column from PartCode_ that can be read and written on its own.
    @Column(name = "实际产品")
    private String RealityPartCode_;

    @Column(name = "RC")
    private String RC_;

    @Column(name = "FK")
    private String FK_;

    @Column(name = "FAW")
    private String FAW_;

    @Column(name = "JTS")
    private String JTS_;

    @Column(name = "毛重")
    private Double GrossWeight_;

    @Column(name = "净重")
    private Double NetWeight_;

    @Column(name = "质检单号")
    private String QCNo_;

    @Column(name = "原因")
    private String Cause_;

    @Column(name = "作业员")
    private String Worker_;

    // Overwrites CorpNo_ with the handle's company on insert; the class has no setter for it, so
    // this is its only writer here. AppDate_ is stamped once, and with no update hook it keeps the
    // insert time.
    @Override
    public void onInsertPost(IHandle handle) {
        CorpNo_ = handle.getCorpNo();
        AppDate_ = new Datetime();
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public void setEnDesc_(String enDesc_) {
        EnDesc_ = enDesc_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public void setOrdNo_(String ordNo_) {
        OrdNo_ = ordNo_;
    }

    public void setOrdIt_(Integer ordIt_) {
        OrdIt_ = ordIt_;
    }

    public void setBoxNo_(String boxNo_) {
        BoxNo_ = boxNo_;
    }

    public void setLotNo_(String lotNo_) {
        LotNo_ = lotNo_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public void setCompensateNum_(Double compensateNum_) {
        CompensateNum_ = compensateNum_;
    }

    public void setReject_(RejectEnum reject_) {
        Reject_ = reject_;
    }

    public String getTBNo_() {
        return TBNo_;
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

    public String getLotNo_() {
        return LotNo_;
    }

    // Returns Num_ as stored, so an unset quantity comes back as null rather than 0.
    public Double getNum_() {
        return Num_;
    }

    public void setBalance_(Double balance_) {
        Balance_ = balance_;
    }

    public String getRealityPartCode_() {
        return RealityPartCode_;
    }

    public void setRealityPartCode_(String realityPartCode_) {
        RealityPartCode_ = realityPartCode_;
    }

    public void setRC_(String rC_) {
        RC_ = rC_;
    }

    public void setFK_(String fK_) {
        FK_ = fK_;
    }

    public void setFAW_(String fAW_) {
        FAW_ = fAW_;
    }

    public void setJTS_(String jTS_) {
        JTS_ = jTS_;
    }

    public void setGrossWeight_(Double grossWeight_) {
        GrossWeight_ = grossWeight_;
    }

    public void setNetWeight_(Double netWeight_) {
        NetWeight_ = netWeight_;
    }

    public void setQCNo_(String qCNo_) {
        QCNo_ = qCNo_;
    }

    public void setCause_(String cause_) {
        Cause_ = cause_;
    }

    public void setWorker_(String worker_) {
        Worker_ = worker_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }
}
