package site.obvoro.common.hr.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 员工岗位：岗位薪资系数
 */
@Entity
@Table(name = "phr_position")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class PhrPositionEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "岗位代码")
    private String Code_;

    @Column(name = "岗位名称")
    private String Name_;

    @Column(name = "岗位系数")
    private Double PostCoefficient_;

    public Double getPostCoefficient_() {
        return PostCoefficient_;
    }
}
