/*
 * Plain carrier for a quality-inspection registration request: the source detail rows, the
 * registration type and a status integer. It has no logic. The setters store the given references,
 * so the list stays shared with the caller, and status is 0 until set.
 */
package site.obvoro.common.qcManage.data;

import cn.cerc.db.core.DataRow;

import java.util.List;

import site.obvoro.common.qcManage.entity.QCCheckRegisterHEntity.QCCheckRegisterType;

/**
 * 生成品检登记的消息：来源明细（part_code_、obj_code_、tb_、src_no_、check_num_）、类别、状态（0 登记，-1 作废）
 */
public class GenerateQCData {
    private List<DataRow> dataIn;
    private QCCheckRegisterType type;
    private int status;

    public List<DataRow> getDataIn() {
        return dataIn;
    }

    public void setDataIn(List<DataRow> dataIn) {
        this.dataIn = dataIn;
    }

    public QCCheckRegisterType getType() {
        return type;
    }

    public void setType(QCCheckRegisterType type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
