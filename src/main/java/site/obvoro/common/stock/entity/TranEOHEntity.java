/*
 * Maps the head row of an over-issue request in traneoh, keyed by company and document number.
 * Besides plain accessors it stamps audit fields in its save hooks. onInsertPost sets the company,
 * creator and creation time, then calls onUpdatePost, which sets the updater and update time, so a
 * new row gets both stamps from the same handle.
 */
package site.obvoro.common.stock.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 超领申请单单头（traneoh）
 */
@Entity
@Table(name = "traneoh")
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
public class TranEOHEntity extends CustomEntity {

    // Surrogate @Id with no accessors; lookups use corp_no_ and tb_no_.
    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String corp_no_;

    @Column(name = "单别")
    private String tb_;

    @Column(name = "单号")
    private String tb_no_;

    // Date only, while the audit fields below carry a time.
    @Column(name = "单据日期")
    private FastDate tb_date_;

    @Column(name = "部门代码")
    private String dept_code_;

    // Head warehouse, kept apart from each line's cw_code_.
    @Column(name = "仓别")
    private String wh_code_;

    @Column(name = "管理编号")
    private String manage_no_;

    @Column(name = "备注")
    private String remark_;

    // Boolean option stored per document, which this class only holds.
    @Column(name = "依超领生成领料单")
    private Boolean enable_ba_;

    // Integer status with no values defined here, and nullable.
    @Column(name = "状态")
    private Integer status_;

    @Column(name = "是否生效")
    private Boolean final_;

    // Set by onUpdatePost from the handle, which replaces any value given through the setter.
    @Column(name = "更新人员")
    private String update_user_;

    @Column(name = "更新时间")
    private Datetime update_time_;

    // Written by onInsertPost only, so later updates keep the original creator.
    @Column(name = "建档人员")
    private String create_user_;

    @Column(name = "建档时间")
    private Datetime create_time_;

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getTb_() {
        return tb_;
    }

    public void setTb_(String tb_) {
        this.tb_ = tb_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getDept_code_() {
        return dept_code_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public String getWh_code_() {
        return wh_code_;
    }

    public void setWh_code_(String wh_code_) {
        this.wh_code_ = wh_code_;
    }

    public String getManage_no_() {
        return manage_no_;
    }

    public void setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public Boolean getEnable_ba_() {
        return enable_ba_;
    }

    public void setEnable_ba_(Boolean enable_ba_) {
        this.enable_ba_ = enable_ba_;
    }

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public void setUpdate_time_(Datetime update_time_) {
        this.update_time_ = update_time_;
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public Datetime getCreate_time_() {
        return create_time_;
    }

    public void setCreate_time_(Datetime create_time_) {
        this.create_time_ = create_time_;
    }

    // Overwrites corp_no_ with the handle's company even if the caller set another. It then reuses
    // onUpdatePost, so create_time_ and update_time_ come from two separate Datetime calls a
    // moment apart.
    @Override
    public void onInsertPost(IHandle handle) {
        corp_no_ = handle.getCorpNo();
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    // Takes the user from the handle and the time from the clock on each call, and leaves corp_no_
    // and the create fields alone.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

}
