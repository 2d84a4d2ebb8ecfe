/*
 * The stored digit indexes ExpenditureEnum: "0" gives the first constant and "1" the second.
 * Non-numeric text or any other number makes parsing or indexing throw.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.OptionReader;

/**
 * 帐套参数：委外支出的确认时点，默认对账确认支出
 */
public class RecognitionExpenditure {

    public enum ExpenditureEnum {
        对账确认支出, 进货即确认支出
    }

    public static ExpenditureEnum getValue(IHandle handle) {
        String value = OptionReader.corp(handle, RecognitionExpenditure.class, "0");
        return ExpenditureEnum.values()[Integer.parseInt(value)];
    }
}
