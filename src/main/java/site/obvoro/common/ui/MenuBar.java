package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.mvc.IMenuBar;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.mall.ShoppingImpl;

/**
 * 页面菜单栏：购物车中可加入商品的草稿单据及其笔数（ShoppingImpl 记录的），链接到单据
 */
@Component
public class MenuBar implements IMenuBar {

    @Override
    public String buildMenusBar(IForm form) {
        HtmlWriter html = new HtmlWriter();
        html.print("<div class=\"menus\">");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(),
                ShoppingImpl.class.getSimpleName())) {
            buff.record().items().forEach((key, num) -> {
                String tbNo = key.substring(key.indexOf('.') + 1);
                html.print("<a href=\"%s\">%s (%s)</a> ", HtmlWriter.escape(TBNoUrl.of(tbNo)), HtmlWriter.escape(tbNo),
                        HtmlWriter.escape(num));
            });
        }
        html.print("</div>");
        return html.toString();
    }

    /** 单据的修改页面 */
    private static class TBNoUrl {
        static String of(String tbNo) {
            cn.cerc.ui.vcl.UIUrl url = new cn.cerc.ui.vcl.UIUrl();
            TBLinkField.buildUrl(url, site.obvoro.common.core.TBType.of(tbNo.substring(0, 2)));
            return url.putParam("tbNo", tbNo).getHref();
        }
    }
}
