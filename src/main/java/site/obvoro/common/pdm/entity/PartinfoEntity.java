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

    public String getDesc_() {
        return Desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public String getUnit_() {
        return Unit_;
    }
}
