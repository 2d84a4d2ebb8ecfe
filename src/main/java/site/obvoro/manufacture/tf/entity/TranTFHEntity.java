/*
 * Maps one header row of the transferh table, one per company and document number, with the
 * document type TB_, its date, two department and process pairs, a status, a confirm flag,
 * headcounts, total work time and audit columns. The two callbacks keep the audit columns filled.
 * onInsertPost stamps both the creator pair and the updater pair with the handle's user code and
 * the current time. onUpdatePost refreshes only the updater pair, so AppUser_ and AppDate_ keep
 * the values from the insert. Both callbacks run the superclass hook first. The key CorpNo_/TBNo_
 * matches the unique Index1_, and TranTFBEntity uses the same pair plus It_ for its lines.
 */
package site.obvoro.manufacture.tf.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.core.LastModified;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Only UID_ and CorpNo_/TBNo_ are unique; the other four indexes allow duplicates, so many
 * documents may share a date and type, a ManageNo_ or a department.
 */
@SqlServer(type = SqlServerType.Mysql)
@Component
@Entity
@Table(name = "transferh", indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,TBNo_", unique = true),
        @Index(name = "Index2_", columnList = "CorpNo_,TBDate_,TB_"),
        @Index(name = "Index3_", columnList = "CorpNo_,ManageNo_"),
        @Index(name = "Index4_", columnList = "CorpNo_,DeptCode_"),
        @Index(name = "Index5_", columnList = "CorpNo_,TransferDept_")
})
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
@Description(value = "移转、返工单-单头")
@LastModified(name = "王明", date = "2023-12-07")
public class TranTFHEntity extends CustomEntity {

    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;

    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;

    @Column(name = "单别", length = 4, nullable = false)
    @Describe(remark = "(TF移转RW返工)")
    private String TB_;

    @Column(name = "单号", length = 20, nullable = false)
    private String TBNo_;

    // The callbacks do not fill TBDate_, and the column is not nullable, so callers must set it
    // themselves.
    @Column(name = "单据日期", columnDefinition = "datetime", nullable = false)
    private Datetime TBDate_;

    // DeptCode_ and ProcCode_ are required, while TransferDept_ and TransferProc_ may stay null.
    @Column(name = "接收部门", length = 28, nullable = false)
    private String DeptCode_;

    @Column(name = "接收制程", length = 28, nullable = false)
    private String ProcCode_;

    @Column(name = "转入部门", length = 28)
    private String TransferDept_;

    @Column(name = "转入制程", length = 28)
    private String TransferProc_;

    @Column(name = "管理编号", length = 50)
    private String ManageNo_;

    @Column(name = "备注", length = 100)
    private String Remark_;

    // Neither Status_ nor Final_ is changed by any code in this class, so callers set both; a new
    // header starts at 0 and false from the defaults.
    @Column(name = "状态", length = 11, nullable = false)
    @Describe(def = "0", remark = "(-1作废0草稿1生效)")
    private Integer Status_;

    @Column(name = "确认否", length = 1, nullable = false)
    @Describe(def = "0")
    private Boolean Final_;

    // The callbacks fill this non-null pair, and the user code from the handle must fit the
    // 10-character length.
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;

    @Column(name = "更新时间", columnDefinition = "datetime", nullable = false)
    private Datetime UpdateDate_;

    // AppUser_ and AppDate_ are written only in onInsertPost, which keeps the creator stamp fixed
    // after the first save.
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;

    @Column(name = "建档时间", columnDefinition = "datetime", nullable = false)
    private Datetime AppDate_;

    // PlanNum_ and WorkNum_ are whole counts that default to 0, while WorkTime_ below is decimal
    // with scale 4.
    @Column(name = "编制人数", length = 11)
    @Describe(def = "0")
    private Integer PlanNum_;

    @Column(name = "作业人数", length = 11)
    @Describe(def = "0")
    private Integer WorkNum_;

    @Column(name = "总工时", precision = 18, scale = 4)
    @Describe(def = "0.0000")
    private Double WorkTime_;

    // The superclass hook runs before the stamping, so it sees the entity as the caller left it.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        this.setAppUser_(handle.getUserCode());
        // Each field gets its own new Datetime(), so AppDate_ and UpdateDate_ can differ slightly
        // when the clock ticks between the calls.
        this.setAppDate_(new Datetime());
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    // Only the updater pair is refreshed here, so the creator stamp from the insert is kept across
    // updates.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        this.setUpdateUser_(handle.getUserCode());
        this.setUpdateDate_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer uID_) {
        UID_ = uID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String tB_) {
        TB_ = tB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime tBDate_) {
        TBDate_ = tBDate_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String deptCode_) {
        DeptCode_ = deptCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public String getTransferDept_() {
        return TransferDept_;
    }

    public void setTransferDept_(String transferDept_) {
        TransferDept_ = transferDept_;
    }

    public String getTransferProc_() {
        return TransferProc_;
    }

    public void setTransferProc_(String transferProc_) {
        TransferProc_ = transferProc_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String manageNo_) {
        ManageNo_ = manageNo_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String updateUser_) {
        UpdateUser_ = updateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime updateDate_) {
        UpdateDate_ = updateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime appDate_) {
        AppDate_ = appDate_;
    }

    public Integer getPlanNum_() {
        return PlanNum_;
    }

    public void setPlanNum_(Integer planNum_) {
        PlanNum_ = planNum_;
    }

    public Integer getWorkNum_() {
        return WorkNum_;
    }

    public void setWorkNum_(Integer workNum_) {
        WorkNum_ = workNum_;
    }

    public Double getWorkTime_() {
        return WorkTime_;
    }

    public void setWorkTime_(Double workTime_) {
        WorkTime_ = workTime_;
    }

}
