/*
 * Maps a processing quote header of ProcDeputeH, keyed by CorpNo_ and TBNo_, naming the
 * department, the process and whether the quote is in effect; outside code can read only TBNo_.
 */
package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 加工报价单头（ProcDeputeH）
 */
@Entity
@Table(name = "ProcDeputeH")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Procdeputeh extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "报价单号")
    private String TBNo_;

    @Column(name = "部门代码")
    private String DeptCode_;

    @Column(name = "制程代码")
    private String ProcCode_;

    // Boxed Boolean, so it may be null as well as true or false.
    @Column(name = "生效")
    private Boolean Final_;

    public String getTBNo_() {
        return TBNo_;
    }
}
