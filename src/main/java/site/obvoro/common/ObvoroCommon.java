package site.obvoro.common;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;
import site.obvoro.common.core.ParamQuery;

/**
 * 公用函数
 */
public class ObvoroCommon {

    /** 成本归属单位（帐套参数 BelongCorpCode），默认为空，即帐套自身 */
    public static String getBelongCorpCode(IHandle handle) {
        return OptionReader.corp(handle, BelongCorpCode.class, "");
    }

    /** 单位的小数位数（unitinfo），未登记的单位取 4 位 */
    public static int getPoint(IHandle handle, String unit) {
        DataSet ds = ParamQuery.open(handle, "select Point_ from unitinfo where CorpNo_=? and Name_=?",
                handle.getCorpNo(), unit);
        return ds.eof() ? 4 : ds.getInt("Point_");
    }

    private static class BelongCorpCode {
    }
}
