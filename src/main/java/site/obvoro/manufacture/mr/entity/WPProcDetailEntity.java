/*
 * Maps rows of the MySQL table t_wp_proc_detail to an AdoTable entity, one row per combination of
 * CorpNo_, TBNo_ and ProcCode_, with a process status, two quantities and audit stamps. The insert
 * and update hooks fill the audit fields from the calling handle, so callers set only the key,
 * status and quantity values. The remaining members are plain accessors.
 */
package site.obvoro.manufacture.mr.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.AdoTable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * The entity key and the unique index Index1_ cover the same three columns, so a second row with
 * the same CorpNo_, TBNo_ and ProcCode_ breaks the index. UID_ is a separate generated key.
 */
@Component
@Entity
@EntityKey(fields = { "CorpNo_", "TBNo_", "ProcCode_" }, corpNo = true)
@Table(name = "t_wp_proc_detail", indexes = { @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "Index1_", columnList = "CorpNo_,TBNo_,ProcCode_", unique = true) })
@SqlServer(type = SqlServerType.Mysql)
public class WPProcDetailEntity extends AdoTable {
    // The status column's description numbers these constants 0 to 4 in declaration order, and its
    // default 0 is the first constant. Adding or reordering constants would break that match.
    public enum ProcStatusEnum {
        已派工, 已领料, 已报工, 已移转, 已完成
    };

    // Filled by generation on insert, so new rows need not set it.
    @Id
    @GeneratedValue
    @Column(name = "主键", length = 11, nullable = false)
    private Integer UID_;
    @Column(name = "公司别", length = 10, nullable = false)
    private String CorpNo_;
    @Column(name = "派工单号", length = 20, nullable = false)
    private String TBNo_;
    @Column(name = "制程代码", length = 10, nullable = false)
    private String ProcCode_;
    @Column(name = "状态(0.已派工1.已领料2.已报工3.已移转4.已完成)", length = 11, nullable = false)
    @Describe(def = "0")
    private ProcStatusEnum Status_;
    // Both quantity columns are non-null with scale 4 and default 0.0000, yet the fields are boxed
    // Double, so in Java they stay null until set or loaded.
    @Column(name = "报工数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double OPNum_;
    @Column(name = "移转数量", precision = 18, scale = 4, nullable = false)
    @Describe(def = "0.0000")
    private Double TFNum_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String UpdateUser_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime UpdateDate_;
    @Column(name = "建档人员", length = 10, nullable = false)
    private String AppUser_;
    @Column(name = "建档时间", nullable = false, columnDefinition = "datetime")
    private Datetime AppDate_;

    // Calls the parent hook first, then writes the same user code into both the creation and the
    // update stamps. The two Datetime values are created separately, so they can differ slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        super.onInsertPost(handle);
        // 创建信息
        setAppUser_(handle.getUserCode());
        setAppDate_(new Datetime());

        // 更新信息
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    // Refreshes only the update stamps, so AppUser_ and AppDate_ keep the values written at
    // insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        super.onUpdatePost(handle);
        // 更新信息
        setUpdateUser_(handle.getUserCode());
        setUpdateDate_(new Datetime());
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public ProcStatusEnum getStatus_() {
        return Status_;
    }

    public void setStatus_(ProcStatusEnum status_) {
        Status_ = status_;
    }

    public Double getOPNum_() {
        return OPNum_;
    }

    public void setOPNum_(Double OPNum_) {
        this.OPNum_ = OPNum_;
    }

    public Double getTFNum_() {
        return TFNum_;
    }

    public void setTFNum_(Double TFNum_) {
        this.TFNum_ = TFNum_;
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

}
