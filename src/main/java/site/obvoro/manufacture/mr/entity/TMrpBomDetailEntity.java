/*
 * Maps t_mrp_bom_detail, the per-level material expansion of plan lines. A row is keyed by
 * company, plan number mrp_no_ and plan line mrp_it_, and status_ 1 marks the line as expanded.
 */
package site.obvoro.manufacture.mr.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * MRP计划阶次明细：计划单身的产品按 BOM 逐阶展开的材料需求
 */
@Entity
@Table(name = "t_mrp_bom_detail")
@EntityKey(fields = {"corp_no_", "mrp_no_", "mrp_it_"}, corpNo = true)
public class TMrpBomDetailEntity extends CustomEntity {

    // UID_ is the @Id, while keyed lookups use the three EntityKey fields.
    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    @Column(name = "计划单号")
    private String mrp_no_;

    @Column(name = "计划单序")
    private Integer mrp_it_;

    @Column(name = "展开状态（1 已展开）")
    private Integer status_;
}
