package site.obvoro.common.finance;

import cn.cerc.db.core.FastDate;
import cn.cerc.ui.core.UrlRecord;

/**
 * 财务工具：查看单据的会计来源记录的链接
 */
public class FinanceTools {

    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        UrlRecord url = new UrlRecord();
        url.setName("会计凭证").setSite("FrmSourceRecords");
        url.putParam("tb", tb).putParam("tbNo", tbNo).putParam("dateFrom", dateFrom.toString())
                .putParam("dateTo", dateTo.toString());
        return url;
    }
}
