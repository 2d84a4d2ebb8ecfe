/*
 * Maps t_mrp_bom_b, the plan body. There is one row per company, plan number tbno_ and line it_,
 * with status_ 1 marking a line as expanded.
 */
package site.obvoro.manufacture.mr.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * MRP计划单身
 */
@Entity
@Table(name = "t_mrp_bom_b")
@EntityKey(fields = {"corp_no_", "tbno_", "it_"}, corpNo = true)
public class TMrpBombEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    @Column(name = "计划单号")
    private String tbno_;

    @Column(name = "单序")
    private Integer it_;

    @Column(name = "展开状态（1 已展开）")
    private Integer status_;

    // status_ is the only field with a setter, so it is the only value changed through this class.
    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }
}
