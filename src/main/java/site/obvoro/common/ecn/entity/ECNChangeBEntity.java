/*
 * Maps the lines of an ECN change document, keyed by company, document number and line number,
 * with each line tagged by an operation type. The insert and update hooks stamp who created and
 * who last changed a line, so callers need not fill those four fields themselves.
 */
package site.obvoro.common.ecn.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * ECN变更单单身：每一变更行前为其原始数据行（新增材料除外）
 */
@Table(name = "t_ecn_change_b")
@EntityKey(fields = {"corp_no_", "tb_no_", "it_"}, corpNo = true)
public class ECNChangeBEntity extends CustomEntity {
    public enum OperaTypeEnum {
        原始数据, 数据变更, 新增材料, 删除材料, 替换材料
    }

    private Long UID_;
    private String corp_no_;
    private String tb_no_;
    // This is the line number within tb_no_. Together with corp_no_ and tb_no_ it forms the entity
    // key, so two lines of one document must not share it.
    private Integer it_;
    private OperaTypeEnum opera_type_;
    private String part_code_;
    private String proc_code_;
    // The quantity fields from here to fixed_loss_ are wrapper types and are returned as stored,
    // so any of them can be null on lines that never set them.
    private Double ass_num_;
    private Integer base_num_;
    private Double lose_rate_;
    private Double fixed_loss_;
    // select_ and final_ are nullable Booleans. The get methods return them as stored, while
    // isSelect_ and isFinal_ treat null as false.
    private Boolean select_;
    private Boolean final_;
    // The remark column is declared with length 200.
    @Column(length = 200)
    private String remark_;
    // The post hooks below fill these four audit fields. The setters exist, but the hooks assign
    // over their values on insert and update.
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

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public OperaTypeEnum getOpera_type_() {
        return opera_type_;
    }

    public void setOpera_type_(OperaTypeEnum opera_type_) {
        this.opera_type_ = opera_type_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public Double getAss_num_() {
        return ass_num_;
    }

    public void setAss_num_(Double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    public Integer getBase_num_() {
        return base_num_;
    }

    public void setBase_num_(Integer base_num_) {
        this.base_num_ = base_num_;
    }

    public Double getLose_rate_() {
        return lose_rate_;
    }

    public void setLose_rate_(Double lose_rate_) {
        this.lose_rate_ = lose_rate_;
    }

    public Double getFixed_loss_() {
        return fixed_loss_;
    }

    public void setFixed_loss_(Double fixed_loss_) {
        this.fixed_loss_ = fixed_loss_;
    }

    public Boolean getSelect_() {
        return select_;
    }

    // Null and false both give false, so callers can test the flag without unboxing a null.
    public boolean isSelect_() {
        return Boolean.TRUE.equals(select_);
    }

    public void setSelect_(Boolean select_) {
        this.select_ = select_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    public boolean isFinal_() {
        return Boolean.TRUE.equals(final_);
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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
        // Stamps the creating user and time, then calls onUpdatePost so a new line also carries
        // matching last-update fields.
        app_user_ = handle.getUserCode();
        app_date_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        // Sets update_user_ and update_date_ to the handle's user code and a new Datetime,
        // replacing whatever callers had set.
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }
}
