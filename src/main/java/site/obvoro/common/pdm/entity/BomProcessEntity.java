/*
 * Entity for a process record in BOMProcess. UID_ is the id field, while EntityKey makes the corp
 * plus Code_ the business key. It has plain getters and setters for code and name, with no
 * defaults.
 */
package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 制程资料
 */
@Entity
@Table(name = "BOMProcess")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class BomProcessEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "制程代码")
    private String Code_;

    @Column(name = "制程名称")
    private String Name_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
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

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }
}
