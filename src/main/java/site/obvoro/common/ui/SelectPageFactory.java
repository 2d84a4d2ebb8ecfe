/*
 * Guards the cast in SelectPage: only forms implementing ShoppingForm get a picker, and any other
 * form raises TBNotSupportException naming its class.
 */
package site.obvoro.common.ui;

import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.trade.purchase.ShoppingForm;

/**
 * 取得单据的商品选择页面
 */
public class SelectPageFactory {

    public static SelectPage get(CustomForm form, String action) throws TBNotSupportException {
        if (!(form instanceof ShoppingForm))
            throw new TBNotSupportException(String.format("%s 不支持选择商品", form.getClass().getSimpleName()));
        return new SelectPage(form, action);
    }
}
