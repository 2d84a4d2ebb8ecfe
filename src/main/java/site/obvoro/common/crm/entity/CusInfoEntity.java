package site.obvoro.common.crm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 客户资料
 */
@Entity
@Table(name = "CusInfo")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class CusInfoEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "客户代码")
    private String Code_;

    @Column(name = "客户简称")
    private String ShortName_;

    public String getShortName_() {
        return ShortName_;
    }

    @Column(name = "客户类型")
    private Integer CusType_;

    public Integer getCusType_() {
        return CusType_;
    }

    @Column(name = "业务员")
    private String SalesCode_;

    public String getSalesCode_() {
        return SalesCode_;
    }

    public String getCode_() {
        return Code_;
    }
}
