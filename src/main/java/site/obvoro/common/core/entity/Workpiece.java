package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 员工计件
 */
@Entity
@Table(name = "WorkPiece")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Workpiece extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "来源单号")
    private String TBNo_;

    @Column(name = "来源单序")
    private Integer It_;
}
