package site.obvoro.common.core;

/**
 * 页面图标（产品的图片未提供）
 */
public class ImageConfig {

    public static String SEARCH_ICON() {
        return "images/search.png";
    }
}
