/*
 * Maps one header row of t_ecn_change_h for a change order, keyed per company by corp_no_ plus
 * tb_no_. Plain getters and setters carry the columns. The three Boolean flags also have
 * is-accessors that read null as false. The two post hooks stamp the audit columns from the
 * handle: an insert fills the app_ pair and then the update_ pair, while an update refreshes only
 * the update_ pair.
 */
package site.obvoro.common.ecn.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * ECN变更单单头
 */
@Table(name = "t_ecn_change_h")
@EntityKey(fields = {"corp_no_", "tb_no_"}, corpNo = true)
public class ECNChangeHEntity extends CustomEntity {
    // UID_ is not part of the entity key; rows are identified by corp_no_ and tb_no_.
    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    private FastDate tb_date_;
    private String part_code_;
    private String obj_code_;
    @Column(length = 50)
    private String manage_no_;
    @Column(length = 200)
    private String remark_;
    @Column(length = 100)
    private String subject_;
    private Integer status_;
    // The three flags are boxed Booleans, so an unset column stays null. Callers that need a plain
    // yes or no should use the matching is-accessor rather than the getter.
    private Boolean final_;
    private Boolean change_bom_;
    private Boolean change_need_;
    private String update_user_;
    private Datetime update_date_;
    private String app_user_;
    private Datetime app_date_;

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

    public FastDate getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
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

    public String getSubject_() {
        return subject_;
    }

    public void setSubject_(String subject_) {
        this.subject_ = subject_;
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

    // Boolean.TRUE.equals returns false for both null and FALSE, so a row with no value reads as
    // not final here. getFinal_ hands back the null instead.
    public boolean isFinal_() {
        return Boolean.TRUE.equals(final_);
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public Boolean getChange_bom_() {
        return change_bom_;
    }

    public boolean isChange_bom_() {
        return Boolean.TRUE.equals(change_bom_);
    }

    public void setChange_bom_(Boolean change_bom_) {
        this.change_bom_ = change_bom_;
    }

    public Boolean getChange_need_() {
        return change_need_;
    }

    public boolean isChange_need_() {
        return Boolean.TRUE.equals(change_need_);
    }

    public void setChange_need_(Boolean change_need_) {
        this.change_need_ = change_need_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public Datetime getUpdate_date_() {
        return update_date_;
    }

    public void setUpdate_date_(Datetime update_date_) {
        this.update_date_ = update_date_;
    }

    public String getApp_user_() {
        return app_user_;
    }

    public void setApp_user_(String app_user_) {
        this.app_user_ = app_user_;
    }

    public Datetime getApp_date_() {
        return app_date_;
    }

    public void setApp_date_(Datetime app_date_) {
        this.app_date_ = app_date_;
    }

    @Override
    public void onInsertPost(IHandle handle) {
        // app_user_ and app_date_ are set only in this hook, so they keep the creating user and
        // time through later updates. The following call to onUpdatePost gives a new row the same
        // user in the update_ columns, with a time taken a moment later by a second new Datetime.
        app_user_ = handle.getUserCode();
        app_date_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Runs on every update and also from onInsertPost. It overwrites any update_user_ and
        // update_date_ the caller set with the handle's user code and the current time.
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }
}
