/*
 * Maps MakeListB rows, keyed by CorpNo_ plus OrdNo_, to a bean. Most columns have getters and
 * setters. TBDate_ and the four audit fields have none, and within this class they are set only by
 * the insert and update hooks, which the insert hook runs one after the other.
 */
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
    // Purchase status held as an enum; its constant names are the values used in code.
    public enum PurStatusEnum {
        待转采购, 已转采购, 无需采购
    }

    private Long UID_;
    private String CorpNo_;
    private String OrdNo_;
    private Integer OrdIt_;
    private String PartCode_;
    // Typed as the enum, while Finish_ is a plain Integer whose values nothing in this class
    // checks.
    private PurStatusEnum PurStatus_;
    private Double NeedNum_;
    private Double TakeNum_;
    private Double ReqNum_;
    private Double CurStock_;
    private Double DullAdd_;
    private Double DullDel_;
    private Double OrdNum_;
    // Integer with no enum, so any value, or null, can be set.
    private Integer Finish_;
    private Boolean Final_;
    private Double TransNum_;
    private String Remark_;
    private Double AvaiNum_;
    private Double TNeedNum_;
    private cn.cerc.db.core.FastDate TBDate_;
    private String AppUser_;
    private cn.cerc.db.core.Datetime AppDate_;
    private String UpdateUser_;
    private cn.cerc.db.core.Datetime UpdateDate_;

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
        // Null reads as false: an unset Final_ gives null from getFinal_ but false here.
        return Boolean.TRUE.equals(Final_);
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Double getTransNum_() {
        return TransNum_;
    }

    public void setTransNum_(Double TransNum_) {
        this.TransNum_ = TransNum_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public Double getAvaiNum_() {
        return AvaiNum_;
    }

    public void setAvaiNum_(Double AvaiNum_) {
        this.AvaiNum_ = AvaiNum_;
    }

    public Double getTNeedNum_() {
        return TNeedNum_;
    }

    public void setTNeedNum_(Double TNeedNum_) {
        this.TNeedNum_ = TNeedNum_;
    }

    /** 新增时记下建档日期、建档人员与时间 */
    @Override
    public void onInsertPost(cn.cerc.db.core.IHandle handle) {
        // A TBDate_ that is already present is kept; only a null one gets today's date.
        if (TBDate_ == null)
            TBDate_ = new cn.cerc.db.core.FastDate();
        // The creator fields are overwritten on every insert from the handle's user code.
        AppUser_ = handle.getUserCode();
        AppDate_ = new cn.cerc.db.core.Datetime();
        // Calling the update hook makes a new row's updater match its creator; the two Datetime
        // values are created separately, so their times can differ slightly.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(cn.cerc.db.core.IHandle handle) {
        // Each update restamps the updater and time and leaves the creator fields as they were.
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new cn.cerc.db.core.Datetime();
    }
}
