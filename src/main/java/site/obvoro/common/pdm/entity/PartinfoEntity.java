package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 商品资料
 */
@Entity
@Table(name = "PartInfo")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class PartinfoEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "商品编号")
    private String Code_;

    @Column(name = "品名")
    private String Desc_;

    @Column(name = "规格")
    private String Spec_;

    @Column(name = "单位")
    private String Unit_;

    @Column(name = "进货单价")
    private Double InUP_;

    @Column(name = "成本单价")
    private Double CostUP_;

    @Column(name = "包装数量")
    private Double BoxNum_;

    @Column(name = "包装单位")
    private String BoxUnit_;

    @Column(name = "材积")
    private Double Volume_;

    @Column(name = "型号")
    private String ModelCode_;

    public String getCode_() {
        return Code_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public Double getInUP_() {
        return InUP_ == null ? 0 : InUP_;
    }

    public Double getCostUP_() {
        return CostUP_ == null ? 0 : CostUP_;
    }

    public Double getBoxNum_() {
        return BoxNum_ == null ? 0 : BoxNum_;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public Double getVolume_() {
        return Volume_ == null ? 0 : Volume_;
    }

    public String getModelCode_() {
        return ModelCode_;
    }
}
