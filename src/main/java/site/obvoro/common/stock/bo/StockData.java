/*
 * Carries one stock movement and offers fluent setters. StockDetailBook adds each amount to the
 * month's StockNum row and carries stock into the later months.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;

/**
 * 一笔库存变动：日期、料号、仓别、库存增减（Stock），及其中的入库数量与金额、出库数量与金额
 */
public class StockData {
    /**
     * When null, the book falls back to the book month, then to the current month.
     */
    private Datetime date;
    private String partCode;
    private String cwCode;
    /**
     * Added to Stock_ on its own; the book does not derive it from inNum and outNum, so a receipt
     * of 5 units worth 50 sets inNum 5, inAmount 50 and stock 5.
     */
    private double stock;
    private double outNum;
    private double outAmount;
    private double inNum;
    private double inAmount;

    public Datetime getDate() {
        return date;
    }

    public StockData setDate(Datetime date) {
        this.date = date;
        return this;
    }

    public String getPartCode() {
        return partCode;
    }

    public StockData setPartCode(String partCode) {
        this.partCode = partCode;
        return this;
    }

    public String getCwCode() {
        return cwCode;
    }

    public StockData setCwCode(String cwCode) {
        this.cwCode = cwCode;
        return this;
    }

    public double getStock() {
        return stock;
    }

    public StockData setStock(double stock) {
        this.stock = stock;
        return this;
    }

    public double getInNum() {
        return inNum;
    }

    public StockData setInNum(double inNum) {
        this.inNum = inNum;
        return this;
    }

    public double getInAmount() {
        return inAmount;
    }

    public StockData setInAmount(double inAmount) {
        this.inAmount = inAmount;
        return this;
    }

    public double getOutNum() {
        return outNum;
    }

    public StockData setOutNum(double outNum) {
        this.outNum = outNum;
        return this;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public StockData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }
}
