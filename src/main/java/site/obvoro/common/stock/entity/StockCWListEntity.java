package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 仓别资料
 */
@Entity
@Table(name = "StockCWList")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class StockCWListEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "仓别代码")
    private String Code_;

    @Column(name = "仓别名称")
    private String Name_;
}
