package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 仓别资料（PartStockCW）
 */
@Entity
@Table(name = "PartStockCW")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class StockCWListEntity extends CustomEntity {

    public enum RepairedCWEnum {
        一般仓, 委外仓
    }

    @Id
    @Column
    private Integer UID_;

    @Column
    private String CorpNo_;

    @Column
    private String Code_;

    @Column
    private String Name_;

    @Column
    private Integer RepairedCW_;

    public String getCode_() {
        return Code_;
    }

    public RepairedCWEnum getRepairedCW_() {
        return RepairedCW_ == null ? RepairedCWEnum.一般仓 : RepairedCWEnum.values()[RepairedCW_];
    }
}
