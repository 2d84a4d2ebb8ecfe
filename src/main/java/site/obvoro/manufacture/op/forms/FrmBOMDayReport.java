/*
 * Streams production-report PDFs for a single report number. Each exportPdf_ method reads the tbNo
 * request parameter and runs the local TAppODToTB.GetReportData service with it as TBNo_. On
 * success it hands the service output to one report class that writes to the response. On failure
 * it writes the service message as a PDF through ExportPdf instead. Only the two OP01 variants
 * also honour a ReportHead parameter that overrides CorpName_ in the head. execute returns no
 * page, so output comes only from these export methods.
 */
package site.obvoro.manufacture.op.forms;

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
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP01;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP01L;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP03_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP04_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP05_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP06_L2;
import site.obvoro.manufacture.op.reports.TranBOMDPReport_OP13_L2;
import site.obvoro.manufacture.op.reports.TranBOMDayReport_Process;
import site.obvoro.manufacture.op.reports.TranBOMDayReport_Rework;

@Webform(module = "TMake", name = "生产报工单打印报表", group = MenuGroupEnum.管理报表)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class FrmBOMDayReport extends CustomForm {

    /**
     * Returns null because nothing is rendered as a page; each export method writes its PDF
     * straight to the response.
     */
    public IPage execute() throws Exception {
        return null;
    }

    public void exportPdf_OP01() throws DocumentException, IOException {
        // tbNo is not checked here; whatever the service does with a missing or blank number
        // decides which branch runs.
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("ReportHead");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        // An empty or missing ReportHead keeps whatever company name the service returns; a
        // non-empty one replaces it in the head as the header name.
        if (svr.exec("TBNo_", tbNo)) {
            if (reportHead != null && !"".equals(reportHead)) {
                // The head is edited in memory between the service call and the export, so the
                // report class reads the overridden name.
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            // The report writer is bound to the response and renders from the service's output
            // data set.
            var export = new TranBOMDPReport_OP01(getResponse());
            export.export(svr.dataOut());
        } else {
            // A failed call still produces a PDF on the same response, holding the service's
            // message, so the caller gets a PDF in either branch.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow as exportPdf_OP01, including the ReportHead override, but rendered by the OP01L
     * report class.
     */
    public void exportPdf_OP01L() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("ReportHead");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            var export = new TranBOMDPReport_OP01L(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * There is no ReportHead override here, so CorpName_ stays exactly as the service returned it.
     */
    public void exportPdf_Process() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDayReport_Process(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same as exportPdf_Process, with the rework report class doing the rendering.
     */
    public void exportPdf_Rework() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDayReport_Rework(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * This and each _L2 export below follow exportPdf_Process step for step and differ only in the
     * report class that renders the data.
     */
    public void exportPdf_OP06_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDPReport_OP06_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP03_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDPReport_OP03_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP04_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDPReport_OP04_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP05_L2() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDPReport_OP05_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP13_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBOMDPReport_OP13_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Hands the requested function name to the inherited callDefault; the export methods have no
     * other caller in this class.
     */
    public String _call(String function) throws Exception {
        return super.callDefault(function);
    }
}
