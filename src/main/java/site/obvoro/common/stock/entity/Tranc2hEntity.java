/*
 * Maps the head row of TranC2H, shared by material issue and return documents, keyed by company
 * and document number. Most members are plain accessors, and the two save hooks stamp audit
 * fields. onInsertPost sets the creator and creation time before delegating to onUpdatePost for
 * the updater and update time. Unlike the traneoh head, it leaves CorpNo_ as the caller set it.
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
 * 生产领料单、领料退回单单头（TranC2H，单别 TB_ 区分 BA / AM）
 */
@Entity
@Table(name = "TranC2H")
@EntityKey(fields = {"CorpNo_", "TBNo_"}, corpNo = true)
public class Tranc2hEntity extends CustomEntity {

    // Long surrogate key, unlike the Integer UID_ of the TranC2B lines.
    @Id
    @Column(name = "主键")
    private Long UID_;

    @Column(name = "识别码")
    private String ID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单别")
    private String TB_;

    @Column(name = "单号")
    private String TBNo_;

    // Date only; the audit stamps below are Datetime values that carry a time.
    @Column(name = "单据日期")
    private FastDate TBDate_;

    // Integer code with no values defined in this class.
    @Column(name = "付款方式")
    private Integer PayType_;

    // CashAmount_, TOriAmount_ and Tax_ are stored independently; nothing here derives the total
    // from the lines or the tax from the total.
    @Column(name = "现金金额")
    private Double CashAmount_;

    // Boolean flag stored per document; null until set.
    @Column(name = "已转成本")
    private Boolean ToCost_;

    @Column(name = "合计金额")
    private Double TOriAmount_;

    @Column(name = "税额")
    private Double Tax_;

    @Column(name = "部门代码")
    private String DeptCode_;

    // A stored total that this class does not sum from the TranC2B lines. For example, lines of 3
    // and 4 leave it unchanged until it is set to 7.
    @Column(name = "合计数量")
    private Double TNum_;

    @Column(name = "管理编号")
    private String ManageNo_;

    @Column(name = "业务人员")
    private String SalesCode_;

    @Column(name = "备注")
    private String Remark_;

    // Currency_ and ExRate_ are stored side by side, and no conversion is applied to the amounts
    // here.
    @Column(name = "币别")
    private String Currency_;

    @Column(name = "汇率")
    private Double ExRate_;

    // Integer status with no values defined here.
    @Column(name = "状态")
    private Integer Status_;

    @Column(name = "是否生效")
    private Boolean Final_;

    // Integer sync state stored with the head, which this class never changes.
    @Column(name = "同步状态")
    private Integer SyncStatus_;

    // Print count kept as a stored number; nothing here increments it.
    @Column(name = "打印次数")
    private Integer PrintTimes_;

    // Replaced by onUpdatePost whenever that hook runs, whatever the setter gave.
    @Column(name = "更新人员")
    private String UpdateUser_;

    @Column(name = "更新时间")
    private Datetime UpdateDate_;

    // Set by onInsertPost only, so updates keep the original creator.
    @Column(name = "建档人员")
    private String AppUser_;

    @Column(name = "建档时间")
    private Datetime AppDate_;

    // Stored string that no hook here sets or compares.
    @Column(name = "更新识别码")
    private String UpdateKey_;

    // Head warehouse. TWHControl.getHeadWH reads WHCode_ from a head row unless the mode is
    // whcNone.
    @Column(name = "仓别")
    private String WHCode_;

    // Company code for costing, held apart from CorpNo_ and never filled by the hooks.
    @Column(name = "成本公司")
    private String CostCorpNo_;

    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getID_() {
        return ID_;
    }

    public void setID_(String ID_) {
        this.ID_ = ID_;
    }

    public String getCorpNo_() {
        return CorpNo_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public String getTB_() {
        return TB_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public FastDate getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public Integer getPayType_() {
        return PayType_;
    }

    public void setPayType_(Integer PayType_) {
        this.PayType_ = PayType_;
    }

    public Double getCashAmount_() {
        return CashAmount_;
    }

    public void setCashAmount_(Double CashAmount_) {
        this.CashAmount_ = CashAmount_;
    }

    public Boolean getToCost_() {
        return ToCost_;
    }

    public void setToCost_(Boolean ToCost_) {
        this.ToCost_ = ToCost_;
    }

    public Double getTOriAmount_() {
        return TOriAmount_;
    }

    public void setTOriAmount_(Double TOriAmount_) {
        this.TOriAmount_ = TOriAmount_;
    }

    public Double getTax_() {
        return Tax_;
    }

    public void setTax_(Double Tax_) {
        this.Tax_ = Tax_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public void setDeptCode_(String DeptCode_) {
        this.DeptCode_ = DeptCode_;
    }

    public Double getTNum_() {
        return TNum_;
    }

    public void setTNum_(Double TNum_) {
        this.TNum_ = TNum_;
    }

    public String getManageNo_() {
        return ManageNo_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String SalesCode_) {
        this.SalesCode_ = SalesCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public Double getExRate_() {
        return ExRate_;
    }

    public void setExRate_(Double ExRate_) {
        this.ExRate_ = ExRate_;
    }

    public Integer getStatus_() {
        return Status_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public Boolean getFinal_() {
        return Final_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public Integer getSyncStatus_() {
        return SyncStatus_;
    }

    public void setSyncStatus_(Integer SyncStatus_) {
        this.SyncStatus_ = SyncStatus_;
    }

    public Integer getPrintTimes_() {
        return PrintTimes_;
    }

    public void setPrintTimes_(Integer PrintTimes_) {
        this.PrintTimes_ = PrintTimes_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public Datetime getAppDate_() {
        return AppDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    // AppDate_ and UpdateDate_ come from two separate new Datetime calls, so on a new row they may
    // differ by a moment.
    @Override
    public void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Only the updater and update time change; the creator, creation time and CorpNo_ stay as they
    // were.
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public String getUpdateKey_() {
        return UpdateKey_;
    }

    public void setUpdateKey_(String UpdateKey_) {
        this.UpdateKey_ = UpdateKey_;
    }

    public String getWHCode_() {
        return WHCode_;
    }

    public void setWHCode_(String WHCode_) {
        this.WHCode_ = WHCode_;
    }

    public String getCostCorpNo_() {
        return CostCorpNo_;
    }

    public void setCostCorpNo_(String CostCorpNo_) {
        this.CostCorpNo_ = CostCorpNo_;
    }
}
