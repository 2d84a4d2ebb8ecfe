/*
 * Exposes only the code and the warehouse type of PartStockCW rows, and turns the stored integer
 * type into RepairedCWEnum.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 仓别资料（PartStockCW）：仓别代码、名称与仓别类型（一般仓、委外仓）
 */
@Entity
@Table(name = "PartStockCW")
@EntityKey(fields = {"CorpNo_", "Code_"}, corpNo = true)
public class StockCWListEntity extends CustomEntity {

    public enum RepairedCWEnum {
        一般仓, 委外仓
    }

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "仓别代码")
    private String Code_;

    @Column(name = "仓别名称")
    private String Name_;

    @Column(name = "仓别类型")
    private Integer RepairedCW_;

    public String getCode_() {
        return Code_;
    }

    // Null reads as 一般仓. Otherwise the stored number is an ordinal, 0 for 一般仓 and 1 for 委外仓, so
    // reordering the constants changes how stored rows read, and any other number throws.
    public RepairedCWEnum getRepairedCW_() {
        return RepairedCW_ == null ? RepairedCWEnum.一般仓 : RepairedCWEnum.values()[RepairedCW_];
    }
}
