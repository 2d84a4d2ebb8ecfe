/*
 * Lists the bill type codes and converts text to a constant.
 */
package site.obvoro.common.core;

/**
 * 单据类别：单号以类别代码开头
 */
public enum TBType {
    AB, AD, AE, AH, AM, AO, BA, BC, CE, CN, DA, DB, EO, MB, MK, ML, MP, MR, OD, OP, RW, SD, TF, WK, WP, AL;

    public static TBType of(String tb) {
        // valueOf is case-sensitive; an unknown code throws IllegalArgumentException and null
        // throws NullPointerException.
        return TBType.valueOf(tb);
    }
}
