/*
 * Posts payable increases into the apamount monthly table, one row per company, month, object and
 * currency. UpdateManager calls update with each data item, and any item that is not an
 * APAmountData returns without writing.
 */
package site.obvoro.common.finance;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.common.core.other.IBook;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.ap.APAmountData;

/**
 * 应付帐款月帐（apamount）：对象每月每币别的应付增加金额
 */
public class APAmountBook implements IBook {

    @Override
    public void update(UpdateManager manager, Object data) {
        if (!(data instanceof APAmountData))
            return;
        APAmountData item = (APAmountData) data;
        // An item with no date falls back to the manager's book month, so it still lands in some
        // month row.
        String ym = item.getDate() != null ? item.getDate().getYearMonth() : manager.getBookMonth();
        // The upsert accumulates rather than replaces: adding 100 and then 50 for the same month,
        // object and currency leaves AddAmount_ at 150 in one row. "on duplicate key" fires only
        // if the table has a unique key covering these columns.
        ParamQuery.exec(manager, "insert into apamount (CorpNo_,YM_,ObjCode_,Currency_,AddAmount_) values (?,?,?,?,?) "
                + "on duplicate key update AddAmount_=AddAmount_+values(AddAmount_)", manager.getCorpNo(), ym,
                item.getObjCode(), item.getCurrency(), item.getAddAmount());
    }
}
