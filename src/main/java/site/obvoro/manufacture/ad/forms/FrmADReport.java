/*
 * Serves two PDF export actions for one stock document, chosen by the "tbNo" request parameter.
 * Each action calls the local service TAppTranAD.GetReportData1 with that number as TBNo_. On
 * success it passes the service's output data to a report class, which writes the PDF into the
 * response. On failure it writes the service's message to the response through ExportPdf instead.
 * Both actions return null because their output goes into the response, not into a page.
 */
package site.obvoro.manufacture.ad.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ui.CustomForm;
import site.obvoro.manufacture.ad.reports.TranADReport_AD03_L2;
import site.obvoro.manufacture.ad.reports.TranADReport_AD04_L2;

@Webform(module = "TStock", name = "完工入库单打印报表", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ad")
@Component
@Scope("prototype")
public class FrmADReport extends CustomForm {
    /**
     * The default action builds no page and returns null.
     */
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Differs from exportPdf_AD03_L2 only in the report class; both read the same service data for
     * the same document number.
     */
    public IPage exportPdf_AD04_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranAD.GetReportData1");
        // When exec returns false, svr.message() is printed through ExportPdf, so the user gets
        // the service error as a PDF in place of the report.
        if (svr.exec("TBNo_", tbNo)) {
            TranADReport_AD04_L2 export = new TranADReport_AD04_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage exportPdf_AD03_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranAD.GetReportData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranADReport_AD03_L2 export = new TranADReport_AD03_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Dispatching a funcId is left to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
