/*
 * Lists the order lines a change order affects, one row of t_ecn_change_ord per corp_no_, tb_no_
 * and it_. Each row points at an order line through ord_no_ and ord_it_. The class has only
 * accessors.
 */
package site.obvoro.common.ecn.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * ECN变更单需要变更的订单明细
 */
@Table(name = "t_ecn_change_ord")
@EntityKey(fields = {"corp_no_", "tb_no_", "it_"}, corpNo = true)
public class ECNChangeOrdEntity extends CustomEntity {
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    // it_ numbers the rows within one change order and completes the entity key. Two rows of the
    // same tb_no_ therefore need different it_ values, even when they reference the same order
    // line.
    private Integer it_;
    private String ord_no_;
    private Integer ord_it_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getOrd_no_() {
        return ord_no_;
    }

    public void setOrd_no_(String ord_no_) {
        this.ord_no_ = ord_no_;
    }

    public Integer getOrd_it_() {
        return ord_it_;
    }

    public void setOrd_it_(Integer ord_it_) {
        this.ord_it_ = ord_it_;
    }
}
