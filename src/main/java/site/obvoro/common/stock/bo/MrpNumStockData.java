package site.obvoro.common.stock.bo;

import cn.cerc.db.core.FastDate;

/**
 * 备料欠数异动：领料数（PickNum）与计划数（PlanNum）的增减
 */
public class MrpNumStockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    private double pickNum;
    private double planNum;

    public FastDate getDate() {
        return date;
    }

    public MrpNumStockData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public MrpNumStockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public MrpNumStockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public double getPickNum() {
        return pickNum;
    }

    public MrpNumStockData setPickNum(double pickNum) {
        this.pickNum = pickNum;
        return this;
    }

    public double getPlanNum() {
        return planNum;
    }

    public MrpNumStockData setPlanNum(double planNum) {
        this.planNum = planNum;
        return this;
    }
}
