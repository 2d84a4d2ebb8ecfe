/*
 * Reuses the WP01 requisition report on a 216 by 139 page under its own report code, WP03-L3.
 */
package site.obvoro.manufacture.mr.reports;

import javax.servlet.http.HttpServletResponse;

/**
 * 派工单的领料单（L3）：每个派工单所领的领料单一张，页首为领料单单头
 */
public class FrmReport_WP03 extends FrmReport_WP01 {

    public FrmReport_WP03(HttpServletResponse response) {
        super(response);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(139);
    }

    @Override
    protected String reportCode() {
        return "WP03-L3";
    }
}
