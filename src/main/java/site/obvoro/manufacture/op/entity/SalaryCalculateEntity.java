/*
 * A queue message payload extending CustomMessageData that carries a report number and an integer
 * status; both setters return this, so values chain, e.g. new
 * SalaryCalculateEntity().setTbNo(no).setStatus(1).
 */
package site.obvoro.manufacture.op.entity;

import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.CustomMessageData;

@LastModified(name = "张三", date = "2023-09-14")
public class SalaryCalculateEntity extends CustomMessageData {

    /**
     * 报工单号
     */
    private String tbNo;

    /**
     * 状态
     */
    private int status;

    public String getTbNo() {
        return tbNo;
    }

    public SalaryCalculateEntity setTbNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public SalaryCalculateEntity setStatus(int status) {
        this.status = status;
        return this;
    }
}
