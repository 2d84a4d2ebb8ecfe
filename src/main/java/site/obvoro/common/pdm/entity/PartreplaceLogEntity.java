package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 商品替换记录
 */
@Entity
@Table(name = "t_part_replace_log")
@EntityKey(fields = {"CorpNo_", "UID_"}, corpNo = true)
public class PartreplaceLogEntity extends CustomEntity {

    /** 替换类别：采购、生产 */
    public enum ReplaceType {
        采购, 生产
    }

    @Id
    @Column(name = "UID_")
    private Integer UID_;

    @Column(name = "CorpNo_")
    private String CorpNo_;

    @Column(name = "TBNo_")
    private String TBNo_;

    @Column(name = "PartCode_")
    private String PartCode_;

    @Column(name = "NewPartCode_")
    private String NewPartCode_;

    @Column(name = "ReplaceType_")
    private Integer ReplaceType_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getNewPartCode_() {
        return NewPartCode_;
    }

    public void setNewPartCode_(String NewPartCode_) {
        this.NewPartCode_ = NewPartCode_;
    }

    public Integer getReplaceType_() {
        return ReplaceType_;
    }

    public void setReplaceType_(Integer ReplaceType_) {
        this.ReplaceType_ = ReplaceType_;
    }
}
