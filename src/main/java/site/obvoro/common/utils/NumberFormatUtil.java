/*
 * Formats numbers with Chinese magnitude units, rounding half-up to at most two decimals.
 */
package site.obvoro.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字格式
 */
public class NumberFormatUtil {

    /** 以中文单位显示金额：满一亿以“亿”、满一万以“万”为单位，保留两位小数，如 123456 为 12.35万 */
    public static String formatChineseNum(double value) {
        // Thresholds use the absolute value so negative numbers scale too, e.g. -25000 gives
        // -2.5万. 100000 gives 10万 because trailing zeros are stripped.
        double abs = Math.abs(value);
        if (abs >= 100000000)
            return plain(value / 100000000) + "亿";
        if (abs >= 10000)
            return plain(value / 10000) + "万";
        return plain(value);
    }

    private static String plain(double value) {
        // toPlainString avoids the exponent form that stripTrailingZeros can otherwise produce,
        // e.g. 100 would become 1E+2.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
