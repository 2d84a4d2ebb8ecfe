/*
 * Read-side mapping of p_hr employee rows, keyed by company and Code_, with getters only for name,
 * piece-rate coefficient and position code. Position_ uses the same column name as
 * PhrPositionEntity's Code_, which is how the two entities line up.
 */
package site.obvoro.common.hr.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 员工资料
 */
@Entity
@Table(name = "p_hr")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class PhrEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "员工代码")
    private String Code_;

    @Column(name = "员工姓名")
    private String Name_;

    @Column(name = "计件系数")
    private Double Coefficient_;

    public String getName_() {
        return Name_;
    }

    // Boxed Double, so this returns null when no coefficient is stored.
    public Double getCoefficient_() {
        return Coefficient_;
    }

    @Column(name = "岗位代码")
    private String Position_;

    public String getPosition_() {
        return Position_;
    }
}
