package site.obvoro.common.core;

/**
 * 页面图示的位置（产品的图示文件未提供）
 */
public class ImageConfig {

    public static String SEARCH_ICON() {
        return "images/search.png";
    }

    public static String DATE_ICON() {
        return "images/date.png";
    }
}
