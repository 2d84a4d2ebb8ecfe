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

    @Column(name = "料号")
    private String Code_;

    @Column(name = "品名")
    private String Desc_;

    @Column(name = "规格")
    private String Spec_;

    @Column(name = "单位")
    private String Unit_;

    @Column(name = "包装量")
    private Double BoxNum_;

    @Column(name = "线密度")
    private Double Volume_;

    @Column(name = "成本单价")
    private Double CostUP_;

    @Column(name = "进货单价")
    private Double InUP_;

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

    public Double getBoxNum_() {
        return BoxNum_;
    }

    public Double getVolume_() {
        return Volume_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    @Column(name = "默认仓别")
    private String DefaultCW_;

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    @Column(name = "英文品名")
    private String EnDesc_;

    public String getEnDesc_() {
        return EnDesc_;
    }

    @Column(name = "英文规格")
    private String EnSpec_;

    public String getEnSpec_() {
        return EnSpec_;
    }

    @Column(name = "旧条码")
    private String OldBarcode_;

    public String getOldBarcode_() {
        return OldBarcode_;
    }

    @Column(name = "备注")
    private String Remark_;

    public String getRemark_() {
        return Remark_;
    }
}
