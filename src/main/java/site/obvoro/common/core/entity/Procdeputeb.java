package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 加工报价单单身（无记录时各栏为其默认值）（ProcDeputeB）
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

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单价")
    private Double OriUP_ = 0D;

    @Column(name = "合格系数")
    private Double QualityA_ = 1D;

    @Column(name = "让步接受系数")
    private Double QualityB_ = 1D;

    @Column(name = "不合格系数")
    private Double QualityC_ = 1D;

    @Column(name = "流量系数")
    private Double FlowCapacity_ = 0D;

    @Column(name = "流量起")
    private Double FlowStart_ = 0D;

    @Column(name = "流量止")
    private Double FlowEnd_ = 0D;

    public String getTBNo_() {
        return TBNo_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public Double getQualityA_() {
        return QualityA_;
    }

    public Double getQualityB_() {
        return QualityB_;
    }

    public Double getQualityC_() {
        return QualityC_;
    }

    public Double getFlowCapacity_() {
        return FlowCapacity_;
    }

    public Double getFlowStart_() {
        return FlowStart_;
    }

    public Double getFlowEnd_() {
        return FlowEnd_;
    }
}
