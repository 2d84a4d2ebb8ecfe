/*
 * Holds one serial barcode row of table partbarcode, keyed by CorpNo_ plus Barcode_ and linked
 * back to a document line through TBNo_ and It_. Callers fill the document, product and barcode
 * fields through setters. When the row is first inserted, onInsertPost stamps the creating user
 * and the time.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 商品防伪码（序列号）：按单号+序生成，每个码一笔
 */
@Entity
@Table(name = "partbarcode")
@EntityKey(fields = {"CorpNo_", "Barcode_"}, corpNo = true)
public class Partbarcode extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    // Key field with CorpNo_ per @EntityKey; the linking TBNo_ and It_ are not part of the key.
    @Column(name = "防伪码")
    private String Barcode_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "品名")
    private String Desc_;

    @Column(name = "规格")
    private String Spec_;

    @Column(name = "单位")
    private String Unit_;

    @Column(name = "建档人员")
    private String AppUser_;

    @Column(name = "建档时间")
    private Datetime AppDate_;

    // Fills AppUser_ from the handle's user code and AppDate_ with the current time; these two
    // fields have no setters, so this hook is their only writer in this class.
    @Override
    public void onInsertPost(IHandle handle) {
        this.AppUser_ = handle.getUserCode();
        this.AppDate_ = new Datetime();
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public void setBarcode_(String barcode_) {
        Barcode_ = barcode_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public void setDesc_(String desc_) {
        Desc_ = desc_;
    }

    public void setSpec_(String spec_) {
        Spec_ = spec_;
    }

    public void setUnit_(String unit_) {
        Unit_ = unit_;
    }
}
