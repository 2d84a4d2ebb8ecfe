package site.obvoro.common.stock.bo;

import cn.cerc.db.core.FastDate;

/**
 * 库存异动：商品在仓别的库存增减，及其中的入库数量与入库金额
 */
public class StockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    private double stock;
    private double inNum;
    private double inAmount;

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

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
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
}
