package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * 订单采购计划（投料明细、用料需求：订单所需用料与已投数量）：Finish_ 0 未结案、1 已结案、2 待删除
 */
@Table(name = "MakeListB")
@EntityKey(fields = {"CorpNo_", "OrdNo_"}, corpNo = true)
public class Makelistb extends CustomEntity {
    public enum PurStatusEnum {
        待转采购, 已转采购
    }

    private Long UID_;
    private String CorpNo_;
    private String OrdNo_;
    private Integer OrdIt_;
    private String PartCode_;
    private PurStatusEnum PurStatus_;
    private Double NeedNum_;
    private Double TakeNum_;
    private Double ReqNum_;
    private Double CurStock_;
    private Double DullAdd_;
    private Double DullDel_;
    private Double OrdNum_;
    private Integer Finish_;
    private Boolean Final_;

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

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public PurStatusEnum getPurStatus_() {
        return PurStatus_;
    }

    public void setPurStatus_(PurStatusEnum PurStatus_) {
        this.PurStatus_ = PurStatus_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double NeedNum_) {
        this.NeedNum_ = NeedNum_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double TakeNum_) {
        this.TakeNum_ = TakeNum_;
    }

    public Double getReqNum_() {
        return ReqNum_;
    }

    public void setReqNum_(Double ReqNum_) {
        this.ReqNum_ = ReqNum_;
    }

    public Double getCurStock_() {
        return CurStock_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public Double getDullAdd_() {
        return DullAdd_;
    }

    public void setDullAdd_(Double DullAdd_) {
        this.DullAdd_ = DullAdd_;
    }

    public Double getDullDel_() {
        return DullDel_;
    }

    public void setDullDel_(Double DullDel_) {
        this.DullDel_ = DullDel_;
    }

    public Double getOrdNum_() {
        return OrdNum_;
    }

    public void setOrdNum_(Double OrdNum_) {
        this.OrdNum_ = OrdNum_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer Finish_) {
        this.Finish_ = Finish_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public boolean isFinal_() {
        return Boolean.TRUE.equals(Final_);
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }
}
