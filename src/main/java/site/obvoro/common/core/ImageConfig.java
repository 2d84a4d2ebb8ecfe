package site.obvoro.common.core;

/**
 * 页面所用图示
 */
public class ImageConfig {

    public static String SEARCH_ICON() {
        return "images/search.png";
    }
}
