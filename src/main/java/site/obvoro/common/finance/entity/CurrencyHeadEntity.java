package site.obvoro.common.finance.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 币别资料：币别代码与最新汇率
 */
@Entity
@Table(name = "CurrencyHead")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class CurrencyHeadEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "币别代码")
    private String Code_;

    @Column(name = "最新汇率")
    private Double NewRate_;

    public Double getNewRate_() {
        return NewRate_ == null ? 1 : NewRate_;
    }
}
