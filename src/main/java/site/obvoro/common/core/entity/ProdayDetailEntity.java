package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产日报批号明细（t_proday_detail）：报工商品每个批号的数量与等级
 */
@Entity
@Table(name = "t_proday_detail")
@EntityKey(fields = {"CorpNo_", "TBNo_", "LotNo_"}, corpNo = true)
public class ProdayDetailEntity extends CustomEntity {

    /**
     * 等级：存为序号（1 合格、2 让步接受、3 不合格、4 废品），全部（0）为未分等级
     */
    public enum RejectEnum {
        全部, 合格, 让步接受, 不合格, 废品;
    }

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "报工单号")
    private String TBNo_;

    @Column(name = "批号")
    private String LotNo_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "数量")
    private Double Num_;

    @Column(name = "结余数量")
    private Double Balance_;

    @Column(name = "等级")
    private RejectEnum Reject_;
}
