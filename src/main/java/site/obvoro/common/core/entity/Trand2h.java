/*
 * Maps an outsourced material issue header of TranD2H, keyed by CorpNo_ and TBNo_, exposing its
 * document number, management number and status for reading and UID_ for writing.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 外协领料单单头（TranD2H）
 */
@Entity
@Table(name = "TranD2H")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Trand2h extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    // Management number, a column also present on the order header Ordh; here it can only be read.
    @Column(name = "管理编号")
    private String ManageNo_;

    @Column(name = "状态")
    private Integer Status_;

    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public Integer getStatus_() {
        return Status_;
    }
}
