package site.obvoro.common.core.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.db.core.FastDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 订单单身（OrdB）
 */
@Entity
@Table(name = "OrdB")
@EntityKey(fields = {"CorpNo_", "TBNo_", "It_"}, corpNo = true)
public class Ordb extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "单号")
    private String TBNo_;

    @Column(name = "单序")
    private Integer It_;

    @Column(name = "料号")
    private String PartCode_;

    @Column(name = "仓别")
    private String CWCode_;

    @Column(name = "生产数量")
    private Double MakeNum_;

    @Column(name = "已入库数")
    private Double InNum_;

    @Column(name = "生产完成否")
    private Integer MKFinish_;

    @Column(name = "结案备注")
    private String FinishRemark_;

    @Column(name = "完成日期")
    private FastDate FinishDate_;

    @Column(name = "生效否")
    private Boolean Final_;

    public void setUID_(Integer value) {
        this.UID_ = value;
    }

    public String getTBNo_() {
        return TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public Double getMakeNum_() {
        return MakeNum_;
    }

    public Double getInNum_() {
        return InNum_;
    }

    public Integer getMKFinish_() {
        return MKFinish_;
    }

    public void setMKFinish_(Integer value) {
        this.MKFinish_ = value;
    }

    public void setFinishRemark_(String value) {
        this.FinishRemark_ = value;
    }

    public void setFinishDate_(FastDate value) {
        this.FinishDate_ = value;
    }

    public Boolean getFinal_() {
        return Final_;
    }
}
