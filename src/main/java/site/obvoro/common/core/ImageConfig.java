package site.obvoro.common.core;

/**
 * 页面图标的地址
 */
public class ImageConfig {

    public static String SEARCH_ICON() {
        return "images/search.png";
    }
}
