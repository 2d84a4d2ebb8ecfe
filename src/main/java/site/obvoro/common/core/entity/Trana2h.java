/*
 * Maps a purchase receipt header of TranA2H, keyed by CorpNo_ and TBNo_, exposing only its
 * document number and status for reading and UID_ for writing.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 进货单单头（TranA2H）
 */
@Entity
@Table(name = "TranA2H")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Trana2h extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "状态")
    private Integer Status_;

    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    // Returns the boxed status as stored, possibly null.
    public Integer getStatus_() {
        return Status_;
    }
}
