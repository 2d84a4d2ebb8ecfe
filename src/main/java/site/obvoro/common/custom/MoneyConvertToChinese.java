/*
 * Converts an amount to uppercase Chinese currency text. It rounds to cents, spells the yuan in
 * four-digit groups from the lowest upward, then adds jiao and fen.
 */
package site.obvoro.common.custom;

/**
 * 金额转中文大写，如 1234.5 → 壹仟贰佰叁拾肆元伍角整
 */
public class MoneyConvertToChinese {
    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "兆"};

    public static String convert(double money) {
        String sign = money < 0 ? "负" : "";
        // Rounding to whole cents first keeps binary fractions from losing a fen; for example,
        // 1234.5 gives 123450 cents, which is 1234 yuan, 5 jiao and 0 fen.
        long cents = Math.round(Math.abs(money) * 100);
        long yuan = cents / 100;
        int jiao = (int) (cents / 10 % 10);
        int fen = (int) (cents % 10);
        StringBuilder sb = new StringBuilder();
        if (yuan == 0) {
            sb.append("零");
        } else {
            int section = 0;
            boolean zero = false;
            StringBuilder out = new StringBuilder();
            while (yuan > 0) {
                int part = (int) (yuan % 10000);
                StringBuilder ps = new StringBuilder();
                boolean partZero = false;
                for (int i = 0; i < 4 && part > 0; i++) {
                    int d = part % 10;
                    // A zero digit marks a pending 零 only after some lower digit was written, and
                    // the 零 is placed when a higher nonzero digit follows. So 1005 becomes 壹仟零伍,
                    // while 1000 stays 壹仟 with no trailing zeros.
                    if (d == 0) {
                        partZero = ps.length() > 0;
                    } else {
                        if (partZero)
                            ps.insert(0, "零");
                        ps.insert(0, DIGITS[d] + UNITS[i]);
                        partZero = false;
                    }
                    part /= 10;
                }
                if (ps.length() > 0) {
                    if (zero && out.length() > 0)
                        out.insert(0, "零");
                    out.insert(0, ps + SECTIONS[section]);
                }
                // Records whether this group lacks a thousands digit. When a higher group is then
                // written, a 零 bridges the gap, so 10005 reads 壹万零伍.
                zero = yuan % 10000 < 1000;
                yuan /= 10000;
                section++;
            }
            sb.append(out);
        }
        sb.append("元");
        // Otherwise a missing jiao is written as 零 and a missing fen ends with 整; for example,
        // 0.05 gives 零元零伍分 and 0.5 gives 零元伍角整.
        if (jiao == 0 && fen == 0)
            return sign + sb + "整";
        if (jiao > 0)
            sb.append(DIGITS[jiao]).append("角");
        else
            sb.append("零");
        if (fen > 0)
            sb.append(DIGITS[fen]).append("分");
        else
            sb.append("整");
        return sign + sb;
    }
}
