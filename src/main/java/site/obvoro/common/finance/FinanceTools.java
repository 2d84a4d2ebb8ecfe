/*
 * Static helpers for finance forms: an enum of how a finance document is created, a builder for
 * the source-reference link, and a lookup of the expenditure recognition point.
 */
package site.obvoro.common.finance;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.UrlRecord;

import site.obvoro.common.admin.options.corp.RecognitionExpenditure;

/**
 * 财务公用函数
 */
public class FinanceTools {

    /** 财务单据的生成方式 */
    public enum CreateType {
        手动生成, 随单生成
    }

    /** 由单据生成源单引用记录的链接 */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        // The link targets FrmSourceRecords with tb, tbNo and both dates as parameters. dateFrom
        // and dateTo must not be null, because getDate() is called on each of them.
        UrlRecord url = new UrlRecord();
        url.setName("生成源单引用记录");
        url.setSite("FrmSourceRecords");
        url.putParam("tb", tb);
        url.putParam("tbNo", tbNo);
        url.putParam("dateFrom", dateFrom.getDate());
        url.putParam("dateTo", dateTo.getDate());
        return url;
    }

    /** 委外供应商的支出确认时点，取帐套参数 */
    public static RecognitionExpenditure.ExpenditureEnum getSupIncome(IHandle handle, String supCode) {
        return RecognitionExpenditure.getValue(handle);
    }
}
