/*
 * Read-only entity for a work step in WorkStep, keyed by corp and StepCode_; it has getters only.
 */
package site.obvoro.common.pdm.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 工序资料
 */
@Entity
@Table(name = "WorkStep")
@EntityKey(fields = {"CorpNo_", "StepCode_"}, corpNo = true)
public class WorkStepEntity extends CustomEntity {

    @Id
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "公司别")
    private String CorpNo_;

    @Column(name = "工序代码")
    private String StepCode_;

    @Column(name = "工序名称")
    private String StepName_;

    // The process code this step belongs to; SelectWorkStep returns the same column as procCode.
    @Column(name = "所属制程")
    private String ProcCode_;

    // Unlike PartinfoEntity's prices, a null wage is returned as null.
    @Column(name = "计件工价")
    private Double StepWage_;

    public String getStepCode_() {
        return StepCode_;
    }

    public String getStepName_() {
        return StepName_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public Double getStepWage_() {
        return StepWage_;
    }
}
