package site.obvoro.common.stock.bo;

import cn.cerc.db.core.FastDate;

/**
 * MRP 数量异动：料号的待领料量（PlanNum）与待出货量（OrdNum）的增减
 */
public class MrpNumStockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    private double planNum;
    private double ordNum;

    public FastDate getDate() {
        return date;
    }

    public void setDate(FastDate date) {
        this.date = date;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public double getPlanNum() {
        return planNum;
    }

    public void setPlanNum(double planNum) {
        this.planNum = planNum;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public void setOrdNum(double ordNum) {
        this.ordNum = ordNum;
    }
}
