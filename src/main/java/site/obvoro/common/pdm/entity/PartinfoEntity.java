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

    @Column(name = "英文品名")
    private String EnDesc_;

    @Column(name = "单位")
    private String Unit_;

    @Column(name = "大类")
    private String Class1_;

    @Column(name = "中类")
    private String Class2_;

    @Column(name = "小类")
    private String Class3_;

    @Column(name = "进货单价")
    private Double InUP_;

    @Column(name = "成本单价")
    private Double CostUP_;

    @Column(name = "默认储位")
    private String DefaultCW_;

    public String getDesc_() {
        return Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public Double getInUP_() {
        return InUP_;
    }

    public Double getCostUP_() {
        return CostUP_;
    }

    public String getDefaultCW_() {
        return DefaultCW_;
    }

    public void setDefaultCW_(String defaultCW_) {
        DefaultCW_ = defaultCW_;
    }
}
