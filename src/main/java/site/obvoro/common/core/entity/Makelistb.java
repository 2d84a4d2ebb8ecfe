package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产用料（MakeListB）
 */
@Entity
@Table(name = "MakeListB")
@EntityKey(fields = {"CorpNo_", "OrdNo_"}, corpNo = true)
public class Makelistb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "订单单序")
    private Integer OrdIt_;

    @Column(name = "料号")
    private String PartCode_;

    @Column(name = "需求数")
    private Double NeedNum_;

    @Column(name = "已领数")
    private Double TakeNum_;

    @Column(name = "结案否")
    private Integer Finish_;

    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setFinish_(Integer value) {
        this.Finish_ = value;
    }
}
