/*
 * Maps t_mrp_bom_h, the plan head, keyed by company and plan number. The setters cover company,
 * number, date, status and the final flag, and getTbno_ is the only getter.
 */
package site.obvoro.manufacture.mr.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * MRP计划单头
 */
@Entity
@Table(name = "t_mrp_bom_h")
@EntityKey(fields = {"corp_no_", "tbno_"}, corpNo = true)
public class TMrpBomhEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    @Column(name = "计划单号")
    private String tbno_;

    // tbdate_ is held as a FastDate, a date without a time.
    @Column(name = "单据日期")
    private FastDate tbdate_;

    @Column(name = "单据状态")
    private Integer status_;

    // final_ is a flag kept separately from the numeric status_, and each has its own setter.
    @Column(name = "生效")
    private Boolean final_;

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTbno_() {
        return tbno_;
    }

    public void setTbno_(String tbno_) {
        this.tbno_ = tbno_;
    }

    public void setTbdate_(FastDate tbdate_) {
        this.tbdate_ = tbdate_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }
}
