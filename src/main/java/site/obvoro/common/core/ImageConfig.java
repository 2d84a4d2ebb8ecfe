/*
 * Returns relative paths for three page icons.
 */
package site.obvoro.common.core;

/**
 * 页面所用图示的地址（产品的图片档不在此程序中提供，页面以替代文字显示）
 */
public class ImageConfig {

    public static String SEARCH_ICON() {
        return "images/search.png";
    }

    public static String DATE_ICON() {
        return "images/date.png";
    }

    public static String tickBC() {
        return "images/tick.png";
    }
}
