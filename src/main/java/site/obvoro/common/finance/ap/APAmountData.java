/*
 * Plain holder for one payable increase, read by APAmountBook. objCode and currency select the
 * target row, date selects the month, and addAmount is added to it. A null date makes the book use
 * the manager's book month.
 */
package site.obvoro.common.finance.ap;

import cn.cerc.db.core.FastDate;

/**
 * 应付帐款异动：对象（供应商）在某日以某币别增加的应付金额
 */
public class APAmountData {
    private String objCode;
    private FastDate date;
    private String currency;
    /**
     * addAmount is a primitive double, so an unset value is 0 and adds nothing. Nothing in this
     * class rejects negative values.
     */
    private double addAmount;

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public FastDate getDate() {
        return date;
    }

    public void setDate(FastDate date) {
        this.date = date;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getAddAmount() {
        return addAmount;
    }

    public void setAddAmount(double addAmount) {
        this.addAmount = addAmount;
    }
}
