package site.obvoro.common.core;

/**
 * 页面使用的图标
 */
public class ImageConfig {

    public static String SEARCH_ICON() {
        return "images/search.png";
    }
}
