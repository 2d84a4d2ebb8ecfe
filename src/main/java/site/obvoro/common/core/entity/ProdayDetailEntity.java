package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 报工批号明细（t_proday_detail）
 */
@Entity
@Table(name = "t_proday_detail")
@EntityKey(fields = {"CorpNo_", "TBNo_", "LotNo_"}, corpNo = true)
public class ProdayDetailEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "料号")
    private String PartCode_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "订单单序")
    private Integer OrdIt_;

    @Column(name = "批号")
    private String LotNo_;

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

    @Column(name = "数量")
    private Double Num_;

    @Column(name = "毛重")
    private Double GrossWeight_;

    @Column(name = "净重")
    private Double NetWeight_;

    @Column(name = "备注")
    private String Remark_;

    @Column(name = "补偿数量")
    private Double CompensateNum_;

    @Column(name = "英文品名")
    private String EnDesc_;

    @Column(name = "判定")
    private Integer Reject_;

    @Column(name = "质检单号")
    private String QCNo_;

    @Column(name = "原因")
    private String Cause_;

    @Column(name = "结余")
    private Double Balance_;

    @Column(name = "作业员")
    private String Worker_;

    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String value) {
        this.TBNo_ = value;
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

    public void setLotNo_(String value) {
        this.LotNo_ = value;
    }

    public String getRealityPartCode_() {
        return RealityPartCode_;
    }

    public void setRealityPartCode_(String value) {
        this.RealityPartCode_ = value;
    }

    public void setRC_(String value) {
        this.RC_ = value;
    }

    public void setFK_(String value) {
        this.FK_ = value;
    }

    public void setFAW_(String value) {
        this.FAW_ = value;
    }

    public void setJTS_(String value) {
        this.JTS_ = value;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double value) {
        this.Num_ = value;
    }

    public void setGrossWeight_(Double value) {
        this.GrossWeight_ = value;
    }

    public void setNetWeight_(Double value) {
        this.NetWeight_ = value;
    }

    public void setRemark_(String value) {
        this.Remark_ = value;
    }

    public void setCompensateNum_(Double value) {
        this.CompensateNum_ = value;
    }

    public void setEnDesc_(String value) {
        this.EnDesc_ = value;
    }

    public Integer getReject_() {
        return Reject_;
    }

    public void setQCNo_(String value) {
        this.QCNo_ = value;
    }

    public void setCause_(String value) {
        this.Cause_ = value;
    }

    public void setBalance_(Double value) {
        this.Balance_ = value;
    }

    public void setWorker_(String value) {
        this.Worker_ = value;
    }

    /** 判定（以序号存于 Reject_） */
    public enum RejectEnum {
        合格, 让步接受, 不合格, 全部
    }
}
