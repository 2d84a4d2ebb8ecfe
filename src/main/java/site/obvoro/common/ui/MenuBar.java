package site.obvoro.common.ui;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.mvc.IMenuBar;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.mall.ShoppingImpl;

/**
 * 菜单栏数据：用户当前可加入商品的草稿单据（购物车）及其笔数
 */
@Component
public class MenuBar implements IMenuBar {

    @Override
    public Object buildMenusBar(IForm form) {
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
