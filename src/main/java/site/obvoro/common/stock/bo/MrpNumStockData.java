package site.obvoro.common.stock.bo;

import cn.cerc.db.core.FastDate;

/**
 * MRP 数量异动：商品的在制待入数量（MakeNum_）与计划用量（PlanNum_）的增减
 */
public class MrpNumStockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    private double makeNum;
    private double planNum;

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

    public double getMakeNum() {
        return makeNum;
    }

    public void setMakeNum(double makeNum) {
        this.makeNum = makeNum;
    }

    public double getPlanNum() {
        return planNum;
    }

    public void setPlanNum(double planNum) {
        this.planNum = planNum;
    }
}
