package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产日报单头（ProDayH）
 */
@Entity
@Table(name = "ProDayH")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Prodayh extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "报工单号")
    private String TBNo_;

    @Column(name = "单据日期")
    private FastDate TBDate_;

    @Column(name = "报工部门")
    private String DeptCode_;

    @Column(name = "状态")
    private Integer Status_;

    public String getDeptCode_() {
        return DeptCode_;
    }
}
