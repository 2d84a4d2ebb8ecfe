/*
 * Maps a row of table PartStock holding the stock quantity of one item, identified by CorpNo_ plus
 * Code_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 商品库存（PartStock）
 */
@Entity
@Table(name = "PartStock")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class Partstock extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "料号")
    private String Code_;

    // Boxed Double read back as stored, with no zero default, so a row never given a quantity
    // yields null from getStock_.
    @Column(name = "库存")
    private Double Stock_;

    // UID_ has a setter but no getter.
    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public Double getStock_() {
        return Stock_;
    }

    public void setStock_(Double Stock_) {
        this.Stock_ = Stock_;
    }
}
