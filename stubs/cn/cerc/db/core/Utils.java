// Stand-in for the framework's Utils, written from this module's calls: string and number helpers.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static int strToIntDef(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double strToDoubleDef(String value, double def) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String replace(String text, String from, String to) {
        return text == null ? null : text.replace(from, to);
    }

    /** Copies count characters from the 1-based position start. */
    public static String copy(String text, int start, int count) {
        if (text == null || start > text.length())
            return "";
        int begin = Math.max(start - 1, 0);
        return text.substring(begin, Math.min(text.length(), begin + Math.max(count, 0)));
    }

    public static double roundTo(double value, int scale) {
        // scale is negative for decimals, as roundTo(x, -2) keeps two decimals
        return new BigDecimal(Double.toString(value)).setScale(-scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String safeString(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("'", "''");
    }

    /** The smallest whole number not below value. */
    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    /** The 1-based position of sub in text, 0 when it is not there. */
    public static int pos(String sub, String text) {
        return text == null ? 0 : text.indexOf(sub) + 1;
    }

    /** A random text of length letters and digits. */
    public static String getStrRandom(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** A new unique id in braces, as {xxxxxxxx-...}. */
    public static String newGuid() {
        return "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /** True for a text that is a number (an optional sign, digits, an optional decimal part and exponent). */
    public static boolean isNumeric(String text) {
        return text != null && text.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    }

    public static boolean isNotNumeric(String value) {
        return !isNumeric(value);
    }

    /** The value printed with a DecimalFormat pattern, e.g. formatFloat("#.##", 1.005) gives "1.01". */
    public static String formatFloat(String pattern, double value) {
        java.text.DecimalFormat format = new java.text.DecimalFormat(pattern,
                java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(new BigDecimal(Double.toString(value)));
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
    public static boolean isEmpty(java.util.Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static String getGuid() {
        return newGuid();
    }

    /** The whole part of a number. */
    public static double trunc(double value) {
        return value < 0 ? Math.ceil(value) : Math.floor(value);
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }
}
