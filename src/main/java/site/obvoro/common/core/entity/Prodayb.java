package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 生产日报单身（ProDayB）
 */
@Entity
@Table(name = "ProDayB")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Prodayb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "报工单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "制程代码")
    private String ProcCode_;

    @Column(name = "订单单号")
    private String OrdNo_;

    @Column(name = "转出数量")
    private Double OutNum_;

    @Column(name = "作业人员")
    private String StaffCodes_;

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public Double getOutNum_() {
        return OutNum_ == null ? 0d : OutNum_;
    }

    public String getStaffCodes_() {
        return StaffCodes_;
    }
}
