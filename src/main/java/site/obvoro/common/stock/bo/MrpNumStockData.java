/*
 * Carries one MRP quantity change and offers fluent setters. StockDetailBook uses its date to pick
 * the month, then adds pickNum and planNum to that month's StockNum row for the part and
 * warehouse.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;

/**
 * 一笔 MRP 用量变动：料号、仓别的已领数量（PickNum）、在制待入数量（MakeNum）、计划数量（待领料量，PlanNum）
 * 、待出货量（OrdNum）与采购在途（PurNum）增减
 */
public class MrpNumStockData {
    /**
     * When null, StockDetailBook falls back to the book month, then to the current month.
     */
    private Datetime date;
    private String partCode;
    private String cwCode;
    /**
     * The quantities are deltas: a positive value raises the stored figure and a negative one
     * lowers it, so pickNum -3 lowers PickNum_ by 3.
     */
    private double pickNum;
    private double makeNum;
    private double planNum;
    private double ordNum;
    private double purNum;

    public Datetime getDate() {
        return date;
    }

    public MrpNumStockData setDate(Datetime date) {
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

    public double getMakeNum() {
        return makeNum;
    }

    public void setMakeNum(double makeNum) {
        this.makeNum = makeNum;
    }

    public double getPlanNum() {
        return planNum;
    }

    public MrpNumStockData setPlanNum(double planNum) {
        this.planNum = planNum;
        return this;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public MrpNumStockData setOrdNum(double ordNum) {
        this.ordNum = ordNum;
        return this;
    }

    public double getPurNum() {
        return purNum;
    }

    public MrpNumStockData setPurNum(double purNum) {
        this.purNum = purNum;
        return this;
    }
}
