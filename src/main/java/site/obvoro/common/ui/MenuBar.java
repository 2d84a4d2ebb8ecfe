package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.mvc.IMenuBar;

import java.util.LinkedHashMap;
import java.util.Map;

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
        Map<String, Object> items = new LinkedHashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(),
                ShoppingImpl.class.getSimpleName())) {
            items.putAll(buff.record().items());
        }
        return items;
    }
}
