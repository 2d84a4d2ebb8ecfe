package site.obvoro.manufacture.repair.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 返修工序明细：返修单的每道工序、操作员、数量与工价
 */
@Entity
@EntityKey(fields = {"corp_no_", "re_no_", "it_"}, corpNo = true)
@Table(name = ProcessDetailsEntity.TABLE)
public class ProcessDetailsEntity extends CustomEntity {
    public static final String TABLE = "t_process_details";

    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;
    @Column(name = "返修单号", length = 20, nullable = false)
    private String re_no_;
    @Column(name = "序", length = 11, nullable = false)
    private Integer it_;
    @Column(name = "工序代码", length = 28)
    private String work_code_;
    @Column(name = "操作员", length = 10)
    private String operator_;
    @Column(name = "数量", precision = 18, scale = 4)
    private Double num_;
    @Column(name = "单价", precision = 18, scale = 4)
    private Double ori_up_;
    @Column(name = "金额", precision = 18, scale = 4)
    private Double amount_;
    @Column(name = "备注", length = 200)
    private String remark_;

    public String getWork_code_() {
        return work_code_;
    }

    public String getOperator_() {
        return operator_;
    }

    public Double getNum_() {
        return num_;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public String getRemark_() {
        return remark_;
    }
}
