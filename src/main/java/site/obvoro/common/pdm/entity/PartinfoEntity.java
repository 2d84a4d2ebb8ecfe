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

    @Column(name = "商品类型")
    private String PartType_;

    @Column(name = "中类")
    private String Class2_;

    @Column(name = "小类")
    private String Class3_;

    @Column(name = "备注")
    private String Remark_;

    @Column(name = "英文品名")
    private String EnDesc_;

    @Column(name = "英文规格")
    private String EnSpec_;

    public String getDesc_() {
        return Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public String getPartType_() {
        return PartType_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public String getEnDesc_() {
        return EnDesc_;
    }

    public String getEnSpec_() {
        return EnSpec_;
    }
}
