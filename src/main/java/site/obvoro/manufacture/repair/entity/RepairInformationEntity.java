/*
 * Maps one repair record per row of the t_repair_information table, identified within an account
 * set by corp_no_ plus re_no_, and holds it as plain fields with getters and setters. The two
 * hooks at the end run after the framework's insert and update steps. They stamp the audit columns
 * from the caller's handle and turn null quantities, costs, flags and the status into zero or
 * false. Insert also takes the account set from the handle, while update leaves that value and the
 * creation fields as they are.
 */
package site.obvoro.manufacture.repair.entity;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
import javax.persistence.Version;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * @Description: 返修资料
 */
@Component
@Entity
@EntityKey(fields = {"corp_no_", "re_no_"}, corpNo = true)
@Table(name = RepairInformationEntity.TABLE, indexes = {
        @Index(name = "PRIMARY", columnList = "UID_", unique = true),
        @Index(name = "UK_corp_reNo", columnList = "corp_no_,re_no_", unique = true),
        @Index(name = "IX_corp_tbDate_partCode_lotNo", columnList = "corp_no_,tb_date_,part_code_,lot_no_"),
})
@SqlServer(type = SqlServerType.Mysql)
@Description("返修资料表")
@LastModified(name = "王明", date = "2023-11-29")
public class RepairInformationEntity extends CustomEntity {
    // Table name, shared by the @Table annotation so the mapping and any code using this constant
    // name the same table.
    public static final String TABLE = "t_repair_information";

    // Surrogate key, generated on insert; rows are looked up by the business key in @EntityKey,
    // not by this value.
    @Id
    @GeneratedValue
    @Column(name = "主键UID", length = 10, nullable = false)
    private Integer UID_;
    // Account set code; onInsertPost overwrites it with the handle's corp number, so a value set
    // by the caller before insert does not survive.
    @Column(name = "帐套", length = 10, nullable = false)
    private String corp_no_;
    // Repair number; the UK_corp_reNo index makes it unique only within one account set, so the
    // same number may appear under different corp_no_ values.
    @Column(name = "返修单号", length = 20, nullable = false)
    private String re_no_;
    // Repair date, indexed together with part code and lot number; if still null when a hook runs
    // it becomes a FastDate, which the setter accepts as a Datetime.
    @Column(name = "返修日期", nullable = false, columnDefinition = "datetime")
    private Datetime tb_date_;
    @Column(name = "料号", length = 18, nullable = false)
    private String part_code_;
    @Column(name = "品名",  length = 100)
    private String desc_;
    @Column(name = "规格", length = 200)
    private String spec_;
    @Column(name = "下单批号", length = 30)
    private String lot_no_;
    @Column(name = "颜色", length = 20, nullable = true)
    private String color_;
    // Quantity and the money columns below share precision 18 and scale 4 and must not be null;
    // both hooks replace a null with 0.0 before the row is written.
    @Column(name = "数量", precision = 18, scale = 4, nullable = false)
    private Double num_;
    @Column(name = "材料费用", precision = 18, scale = 4, nullable = false)
    private Double material_cost_;
    @Column(name = "返工工资", precision = 18, scale = 4, nullable = false)
    private Double lab_cost_;
    @Column(name = "运费", precision = 18, scale = 4, nullable = false)
    private Double freight_cost_;
    // Total repair cost is stored as given; no shown code adds the material, labour and freight
    // values into it, so a caller must keep it consistent.
    @Column(name = "返修总费用", precision = 18, scale = 4, nullable = false)
    private Double amount_;
    // Status code, defaulted to 0 by both hooks when unset.
    @Column(name = "状态", length = 11, nullable = false)
    private Integer status_;
    // Effective flag, defaulted to false by both hooks when unset.
    @Column(name = "是否生效", length = 1, nullable = false)
    private Boolean final_;
    @Column(name = "返修原因", length = 200, nullable = true)
    private String remark_;
    @Column(name = "更新人员", length = 10, nullable = false)
    private String update_user_;
    @Column(name = "更新时间", nullable = false, columnDefinition = "datetime")
    private Datetime update_time_;
    @Column(name = "创建人员", length = 10, nullable = false)
    private String create_user_;
    @Column(name = "创建时间", nullable = false, columnDefinition = "datetime")
    private Datetime create_time_;
    // JPA version column; it has no getter or setter here and neither hook touches it.
    @Version
    @Column(name = "版本号", length = 11, nullable = false)
    private Integer version_;

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCorp_no_() {
        return corp_no_;
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public String getRe_no_() {
        return re_no_;
    }

    public void setRe_no_(String re_no_) {
        this.re_no_ = re_no_;
    }

    public Datetime getTb_date_() {
        return tb_date_;
    }

    public void setTb_date_(Datetime tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    public String getLot_no_() {
        return lot_no_;
    }

    public void setLot_no_(String lot_no_) {
        this.lot_no_ = lot_no_;
    }

    public String getColor_() {
        return color_;
    }

    public void setColor_(String color_) {
        this.color_ = color_;
    }

    public Double getNum_() {
        return num_;
    }

    public void setNum_(Double num_) {
        this.num_ = num_;
    }

    public Double getMaterial_cost_() {
        return material_cost_;
    }

    public void setMaterial_cost_(Double material_cost_) {
        this.material_cost_ = material_cost_;
    }

    public Double getLab_cost_() {
        return lab_cost_;
    }

    public void setLab_cost_(Double lab_cost_) {
        this.lab_cost_ = lab_cost_;
    }

    public Double getFreight_cost_() {
        return freight_cost_;
    }

    public void setFreight_cost_(Double freight_cost_) {
        this.freight_cost_ = freight_cost_;
    }

    public Double getAmount_() {
        return amount_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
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

    public Integer getStatus_() {
        return status_;
    }

    public void setStatus_(Integer status_) {
        this.status_ = status_;
    }

    // Runs after the parent's insert handling and fills the row for a new record. Example: a
    // record built with only re_no_, part_code_ and material_cost_ 12.5 leaves this method with
    // num_, lab_cost_, freight_cost_ and amount_ at 0.0, final_ false, status_ 0 and tb_date_ set
    // to today.
    @Override
    public void onInsertPost(IHandle iHandle) {
        // The parent hook runs first, so the values set below are the ones left on the entity.
        super.onInsertPost(iHandle);
        this.setCorp_no_(iHandle.getCorpNo());
        // Creator and last updater are the same user and get separate Datetime instances taken
        // moments apart.
        this.setCreate_user_(iHandle.getUserCode());
        this.setCreate_time_(new Datetime());
        this.setUpdate_user_(iHandle.getUserCode());
        this.setUpdate_time_(new Datetime());
        if(this.getTb_date_() == null) this.setTb_date_(new FastDate());
        // The null checks below only fill gaps; a value the caller already set, including 0, is
        // kept.
        if (this.getNum_() == null) this.setNum_(0D);
        if (this.getMaterial_cost_() == null) this.setMaterial_cost_(0D);
        if(this.getLab_cost_() == null) this.setLab_cost_(0D);
        if (this.getFreight_cost_() == null) this.setFreight_cost_(0D);
        if(this.getAmount_() == null) this.setAmount_(0D);
        if(this.getFinal_() == null) this.setFinal_(false);
        if(this.getStatus_() == null) this.setStatus_(0);
    }

    // Runs after the parent's update handling; it refreshes only the updater fields and repeats
    // the null defaults, leaving corp_no_, create_user_ and create_time_ as they were loaded.
    @Override
    public void onUpdatePost(IHandle iHandle) {
        super.onUpdatePost(iHandle);
        this.setUpdate_user_(iHandle.getUserCode());
        this.setUpdate_time_(new Datetime());
        // The same defaults as on insert, so a field cleared to null during an edit is saved as
        // zero, false or today instead of failing the not-null columns.
        if(this.getTb_date_() == null) this.setTb_date_(new FastDate());
        if (this.getNum_() == null) this.setNum_(0D);
        if (this.getMaterial_cost_() == null) this.setMaterial_cost_(0D);
        if(this.getLab_cost_() == null) this.setLab_cost_(0D);
        if (this.getFreight_cost_() == null) this.setFreight_cost_(0D);
        if(this.getAmount_() == null) this.setAmount_(0D);
        if(this.getFinal_() == null) this.setFinal_(false);
        if(this.getStatus_() == null) this.setStatus_(0);
    }
}
