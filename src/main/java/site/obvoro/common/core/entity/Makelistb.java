package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 投料明细：订单所需用料、已投数量与完成状态
 */
@Entity
@Table(name = "makelistb")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Makelistb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "订单单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    @Column(name = "用料代码")
    private String PartCode_;

    @Column(name = "需求数量")
    private Double NeedNum_;

    @Column(name = "已投数量")
    private Double TakeNum_;

    @Column(name = "完成状态")
    private Integer Finish_;

    public String getPartCode_() {
        return PartCode_;
    }

    public Double getNeedNum_() {
        return NeedNum_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public Integer getFinish_() {
        return Finish_;
    }

    public void setFinish_(Integer finish_) {
        Finish_ = finish_;
    }
}
