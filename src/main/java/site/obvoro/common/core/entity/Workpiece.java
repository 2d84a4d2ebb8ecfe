/*
 * Records one staff piece-work entry in WorkPiece: who did which step of which process on what
 * date, against an order line, with quantity, packaging, step wage and amount. The @EntityKey is
 * CorpNo_ plus UID_, so rows are told apart by their surrogate id rather than by any business
 * field. Fields are set through setters only, and the insert and update hooks keep the creator and
 * last-updater columns current.
 */
package site.obvoro.common.core.entity;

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
 * 员工计件记录
 */
@Entity
@Table(name = "WorkPiece")
@EntityKey(fields = {"CorpNo_", "UID_"}, corpNo = true)
public class Workpiece extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "制程代码")
    private String ProcCode_;

    @Column(name = "工序代码")
    private String StepCode_;

    @Column(name = "员工代码")
    private String HCode_;

    @Column(name = "计件日期")
    private FastDate WorkDate_;

    // Per the column names, TBNo_ and It_ point at an order line, not at a report document.
    @Column(name = "订单单号")
    private String TBNo_;

    @Column(name = "订单单序")
    private Integer It_;

    @Column(name = "商品编号")
    private String PartCode_;

    @Column(name = "数量")
    private Double Num_;

    @Column(name = "包装")
    private Double Rate1_;

    @Column(name = "工价")
    private Double StepWage_;

    // Set as given; nothing in this class multiplies Num_ by StepWage_ to produce it.
    @Column(name = "金额")
    private Double Amount_;

    @Column(name = "状态")
    private Integer Status_;

    @Column(name = "已审核")
    private Boolean Final_;

    @Column(name = "备注")
    private String Remark_;

    @Column(name = "建档人员")
    private String AppUser_;

    @Column(name = "建档日期")
    private Datetime AppDate_;

    @Column(name = "更新人员")
    private String UpdateUser_;

    @Column(name = "更新日期")
    private Datetime UpdateDate_;

    // Stamps AppUser_ and AppDate_, then calls onUpdatePost so that a new row also has UpdateUser_
    // and UpdateDate_ filled; the two Datetime values come from separate calls and may differ
    // slightly.
    @Override
    public void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    // Runs on every update and overwrites the last-updater fields; AppUser_ and AppDate_ keep the
    // values set on insert.
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public void setStepCode_(String stepCode_) {
        StepCode_ = stepCode_;
    }

    public void setHCode_(String hCode_) {
        HCode_ = hCode_;
    }

    public void setWorkDate_(FastDate workDate_) {
        WorkDate_ = workDate_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public void setIt_(Integer it_) {
        It_ = it_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public void setNum_(Double num_) {
        Num_ = num_;
    }

    public void setRate1_(Double rate1_) {
        Rate1_ = rate1_;
    }

    public void setStepWage_(Double stepWage_) {
        StepWage_ = stepWage_;
    }

    public void setAmount_(Double amount_) {
        Amount_ = amount_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
