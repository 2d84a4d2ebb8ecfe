package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 订单单头
 */
@Entity
@Table(name = "OrdH")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Ordh extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单据日期")
    private Datetime TBDate_;

    @Column(name = "交货日期")
    private Datetime OutDate_;

    @Column(name = "管理编号")
    private String ManageNo_;

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public Datetime getOutDate_() {
        return OutDate_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }
}
