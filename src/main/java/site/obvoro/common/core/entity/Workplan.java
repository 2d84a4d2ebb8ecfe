/*
 * Maps rows of the WorkPlan table twice. The outer entity is keyed by company and TBNo_, and the
 * nested Ix_Workplan reads the same table keyed by company, OrdNo_ and OrdIt_, so a row can be
 * found by its own number or by the order line it serves. The outer class exposes its numbers
 * read-only and lets callers change only ToBA_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 派工单（WorkPlan）
 */
@Entity
@Table(name = "WorkPlan")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Workplan extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "派工单号")
    private String TBNo_;

    // This is the only field of the outer entity with a setter, so it is the one value callers can
    // change before saving back.
    @Column(name = "已领料标记")
    private Integer ToBA_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "订单单序")
    private Integer OrdIt_;

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getToBA_() {
        return ToBA_;
    }

    public void setToBA_(Integer toBA_) {
        this.ToBA_ = toBA_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    /** 派工单以订单明细为索引（OrdNo_、OrdIt_） */
    @Entity
    @Table(name = "WorkPlan")
    @EntityKey(fields = {"CorpNo_", "OrdNo_", "OrdIt_"}, corpNo = true)
    public static class Ix_Workplan extends CustomEntity {

        @Id
        @Column(name = "主键")
        private Integer UID_;

        @Column(name = "公司别")
        private String CorpNo_;

        @Column(name = "订单单号")
        private String OrdNo_;

        @Column(name = "订单单序")
        private Integer OrdIt_;

        // This is the only field the nested class exposes, read through getNum_ after a row is
        // looked up by its order line.
        @Column(name = "派工数量")
        private Double Num_;

        public Double getNum_() {
            return Num_;
        }
    }
}
