/*
 * Maps one processing quote line of ProcDeputeB, keyed by CorpNo_, TBNo_ and It_. Each line
 * carries a unit price, three quality coefficients, a capacity coefficient and a flow range. The
 * class is read-only from outside, and every numeric getter turns null into 0, which keeps the
 * blank-quota rule in the class comment.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 加工报价单身（ProcDeputeB）：计件定额，空白的定额各数值为 0
 */
@Entity
@Table(name = "ProcDeputeB")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Procdeputeb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "报价单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "加工单价")
    private Double OriUP_;

    @Column(name = "合格系数")
    private Double QualityA_;

    @Column(name = "让步系数")
    private Double QualityB_;

    @Column(name = "不合格系数")
    private Double QualityC_;

    @Column(name = "产能系数")
    private Double FlowCapacity_;

    // FlowStart_ and FlowEnd_ bound a flow range; both read as 0 when unset, so a blank line
    // reports the range 0 to 0.
    @Column(name = "流量起")
    private Double FlowStart_;

    @Column(name = "流量止")
    private Double FlowEnd_;

    // Unlike the numeric getters, returns TBNo_ as stored, with no default.
    public String getTBNo_() {
        return TBNo_;
    }

    public Double getOriUP_() {
        return OriUP_ == null ? 0d : OriUP_;
    }

    public Double getQualityA_() {
        return QualityA_ == null ? 0d : QualityA_;
    }

    public Double getQualityB_() {
        return QualityB_ == null ? 0d : QualityB_;
    }

    public Double getQualityC_() {
        return QualityC_ == null ? 0d : QualityC_;
    }

    public Double getFlowCapacity_() {
        return FlowCapacity_ == null ? 0d : FlowCapacity_;
    }

    public Double getFlowStart_() {
        return FlowStart_ == null ? 0d : FlowStart_;
    }

    public Double getFlowEnd_() {
        return FlowEnd_ == null ? 0d : FlowEnd_;
    }
}
