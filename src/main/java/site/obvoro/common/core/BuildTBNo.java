/*
 * Issues bill numbers by bumping a counter in tbno per account set and prefix, then appending it
 * to the prefix.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;

/**
 * 生成新单号：单别 + 年月日 + 当日流水号（3位），如 SD261212001；流水号存于 tbno 表，按帐套与前缀累加
 */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        return CreateOfTB(handle, tb, "");
    }

    /** corpCode 非空时，以该公司代码记在单号前缀中 */
    public static String CreateOfTB(IHandle handle, TBType tb, String corpCode) {
        // The prefix carries today's date, so the counter starts again each day, e.g. SD with date
        // 261212 gives the prefix SD261212.
        String prefix = tb.name() + corpCode + new FastDate().format("yyMMdd");
        // The first call for a prefix inserts 1 and later calls add 1 through the duplicate-key
        // branch; this relies on CorpNo_ and Prefix_ forming a unique key.
        ParamQuery.exec(handle, "insert into tbno (CorpNo_,Prefix_,Num_) values (?,?,1) "
                + "on duplicate key update Num_=Num_+1", handle.getCorpNo(), prefix);
        DataSet ds = ParamQuery.open(handle, "select Num_ from tbno where CorpNo_=? and Prefix_=?",
                handle.getCorpNo(), prefix);
        // %03d pads to three digits, so 7 gives 007; from 1000 upward the number simply grows to
        // four digits.
        return prefix + String.format("%03d", ds.getInt("Num_"));
    }
}
