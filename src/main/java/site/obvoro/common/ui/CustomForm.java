/*
 * Base form with shared actions, each ending in a redirect or page keyed by the class's simple
 * name. modify falls back to the form's own page. appendShopping hands checked values to a
 * ShoppingForm and reports through the modify buffer. saveTicket records a document and reopens
 * it. export re-runs the query into a file.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;

import site.obvoro.common.core.WorkingException;

/**
 * 业务表单的基类
 */
public abstract class CustomForm extends AbstractForm {

    /**
     * 单据修改页面，未提供修改页面的表单回到其列表页面（子类可返回 IPage 或其它页面对象）
     */
    public Object modify() throws WorkingException, DataValidateException {
        // The simple class name is the target, so a form class OrderForm redirects to OrderForm.
        return new RedirectPage(this, getClass().getSimpleName());
    }

    /**
     * 勾选资料加入单据（产品脚本 addShopping 的功能）：勾选值（checkName 所指的栏位）作为请求属性 products
     * 交给表单的 appendBody，结果讯息记入修改页面的缓存后回到修改页面
     */
    public IPage appendShopping() throws java.io.IOException {
        String formId = getClass().getSimpleName();
        String checkName = getRequest().getParameter("checkName");
        // checkName names the request parameter that holds the checked values, and a missing
        // checkName leaves products null.
        String[] products = checkName == null ? null : getRequest().getParameterValues(checkName);
        site.obvoro.common.trade.purchase.ShoppingHandle sh = new site.obvoro.common.trade.purchase.ShoppingHandle();
        // The form that is not a ShoppingForm, nothing checked, and the append all end in the same
        // redirect below, with whatever message sh holds.
        if (!(this instanceof site.obvoro.common.trade.purchase.ShoppingForm)) {
            sh.addMessage(String.format("%s 不支持加入单据", formId));
        } else if (products == null || products.length == 0) {
            sh.addMessage("请先勾选要加入的资料");
        } else {
            getRequest().setAttribute("products", products);
            java.util.List<site.obvoro.common.trade.purchase.ShopRecord> list = new java.util.ArrayList<>();
            // Each checked value becomes one ShopRecord with second argument 1, so three checked
            // rows give three records.
            for (String product : products)
                list.add(new site.obvoro.common.trade.purchase.ShopRecord(product, 1));
            ((site.obvoro.common.trade.purchase.ShoppingForm) this)
                    .appendBody(new site.obvoro.common.ui.page.JspPageDialog(this), sh, list);
        }
        // The message is written under formId.modify, the key the modify page's buffer uses, so it
        // is shown after the redirect.
        try (cn.cerc.mis.other.MemoryBuffer buff = new cn.cerc.mis.other.MemoryBuffer(
                site.obvoro.common.core.BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            buff.setValue("msg", sh.getMessage());
        }
        return new RedirectPage(this, formId + ".modify");
    }

    /**
     * 复制单据到内存（产品脚本 saveTicket 的功能）：单别 tb 与单号 tbNo 记入用户的内存，回到该单据的修改页面
     */
    public IPage saveTicket() {
        String tbNo = getRequest().getParameter("tbNo");
        site.obvoro.common.core.other.TicketFactory.save(this, getRequest().getParameter("tb"), tbNo);
        // tbNo is passed on so the modify page opens the same document, while tb goes only to
        // TicketFactory.
        return new RedirectPage(this, getClass().getSimpleName() + ".modify").put("tbNo", tbNo);
    }

    /**
     * 导出 Excel：按请求的服务与导出条件重新查询，写成以表单为名的文件
     */
    public IPage export() throws WorkingException {
        String name = getClass().getSimpleName();
        return new site.obvoro.common.core.excel.ExportExcelQueue(this).export(name, name);
    }
}
