/*
 * Stores, in t_ecn_change_mrp_detail, the source lines behind a part's figures on a change order.
 * Each row names a source document through src_tb_, src_no_, src_it_ and src_date_, and carries
 * its ordered, finished and remaining quantities. src_type_ puts each line into one of four enum
 * buckets. The entity key uses the same fields as ECNChangeMRPEntity: corp_no_, tb_no_ and
 * part_code_. The class has only fields and accessors, with no hooks or derived values.
 */
package site.obvoro.common.ecn.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Table;

/**
 * ECN变更单料号MRP数据的来源明细
 */
@Table(name = "t_ecn_change_mrp_detail")
@EntityKey(fields = {"corp_no_", "tb_no_", "part_code_"}, corpNo = true)
public class ECNChangeMRPDetailEntity extends CustomEntity {
    // The four constants are the pending quantity kinds: pending receipt, pending shipment,
    // pending production and pending material issue. A detail line holds exactly one of them in
    // src_type_.
    public enum SrcTypeEnum {
        待进货量, 待出货量, 待生产量, 待领料量
    }

    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    private String part_code_;
    private SrcTypeEnum src_type_;
    private String src_tb_;
    private FastDate src_date_;
    private String src_no_;
    private Integer src_it_;
    private String manage_no_;
    // num_, finish_num_ and remain_num_ are independent boxed fields. Nothing in this class
    // derives remain_num_ from the other two, so whatever fills the row sets all three, and any of
    // them may read back null.
    private Double num_;
    private Double finish_num_;
    private Double remain_num_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public SrcTypeEnum getSrc_type_() {
        return src_type_;
    }

    public void setSrc_type_(SrcTypeEnum src_type_) {
        this.src_type_ = src_type_;
    }

    public String getSrc_tb_() {
        return src_tb_;
    }

    public void setSrc_tb_(String src_tb_) {
        this.src_tb_ = src_tb_;
    }

    public FastDate getSrc_date_() {
        return src_date_;
    }

    public void setSrc_date_(FastDate src_date_) {
        this.src_date_ = src_date_;
    }

    public String getSrc_no_() {
        return src_no_;
    }

    public void setSrc_no_(String src_no_) {
        this.src_no_ = src_no_;
    }

    public Integer getSrc_it_() {
        return src_it_;
    }

    public void setSrc_it_(Integer src_it_) {
        this.src_it_ = src_it_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getFinish_num_() {
        return finish_num_;
    }

    public void setFinish_num_(Double finish_num_) {
        this.finish_num_ = finish_num_;
    }

    public Double getRemain_num_() {
        return remain_num_;
    }

    public void setRemain_num_(Double remain_num_) {
        this.remain_num_ = remain_num_;
    }
}
