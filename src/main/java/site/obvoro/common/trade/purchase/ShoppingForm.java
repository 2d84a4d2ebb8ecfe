/*
 * A form implementing this receives the chosen parts and reports the outcome through the
 * ShoppingHandle it is given.
 */
package site.obvoro.common.trade.purchase;

import java.io.IOException;
import java.util.List;

import site.obvoro.common.ui.page.JspPageDialog;

/**
 * 可从商品选择页面加入商品的单据表单
 */
public interface ShoppingForm {

    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> list) throws IOException;
}
