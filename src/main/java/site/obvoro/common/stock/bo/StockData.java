package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;

/**
 * 一笔库存变动：料号、仓别、库存增减、出库数量与出库金额增减
 */
public class StockData {
    private Datetime date;
    private String partCode;
    private String cwCode;
    private double stock;
    private double outNum;
    private double outAmount;

    public Datetime getDate() {
        return date;
    }

    public void setDate(Datetime date) {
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

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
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
