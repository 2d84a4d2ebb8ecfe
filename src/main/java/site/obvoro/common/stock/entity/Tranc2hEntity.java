package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 入库单单头（完工入库单等）；其类名用作单据锁的分组
 */
@Entity
@Table(name = "TranC2H")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Tranc2hEntity extends CustomEntity {
}
