package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 订单单身
 */
@Entity
@Table(name = "OrdB")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Ordb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "生产数量")
    private Double MakeNum_;

    @Column(name = "换算率")
    private Double Rate1_;

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public Double getRate1_() {
        return Rate1_;
    }
}
