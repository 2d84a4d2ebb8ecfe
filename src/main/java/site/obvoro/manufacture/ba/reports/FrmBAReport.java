/*
 * Builds PDF exports for these documents. Each export method reads the document number from the
 * request and runs a local service. On success it hands the service's output dataset to a specific
 * report class. On failure it renders the service's message as a PDF through ExportPdf, so the
 * response is always a document. Some methods first replace the CorpName_ head value with a
 * reportRptHead request parameter. execute returns no page, and _call passes function codes to the
 * inherited default handler.
 */
package site.obvoro.manufacture.ba.reports;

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

@Webform(module = "TStock", name = "领料单打印报表", group = MenuGroupEnum.管理报表)
@Permission("stock.tran.ba")
@Component
@Scope("prototype")
public class FrmBAReport extends CustomForm {

    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Uses summed detail data from getDetailSumData1, while most exports here use getDetailData1.
     */
    public void exportCollectPdf_144001() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailSumData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_144001 export = new TranBACollectReport_144001(this.getResponse());
            // A non-empty reportRptHead replaces the corporation name in the output head. A
            // missing or empty parameter keeps the service's value.
            if (reportRptHead != null && !"".equals(reportRptHead))
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Renders detail data with the BA05 layout and does not override the header.
     */
    public void exportCollectPdf_BA05_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport_BA05_L2 export = new TranBAReport_BA05_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow as the BA05 export, with the BA07 collect layout.
     */
    public void exportCollectPdf_BA07_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA07_L2 export = new TranBACollectReport_BA07_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow, with the BA12 collect layout.
     */
    public void exportCollectPdf_BA12_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA12_L2 export = new TranBACollectReport_BA12_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow, with the BA08 collect layout.
     */
    public void exportCollectPdf_BA08_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA08_L2 export = new TranBACollectReport_BA08_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow, with the BA06 collect layout.
     */
    public void exportCollectPdf_BA06_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA06_L2 export = new TranBACollectReport_BA06_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow, with the BA09 collect layout.
     */
    public void exportCollectPdf_BA09_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA09_L2 export = new TranBACollectReport_BA09_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Unlike the other layouts, it takes its data from getProductData.
     */
    public void exportCollectPdf_BA10_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getProductData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA10_L2 export = new TranBACollectReport_BA10_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportCollectPdf_BA11_L2() throws DocumentException, IOException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA11_L2 export = new TranBACollectReport_BA11_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Reads tbNos rather than tbNo and passes the whole value unchanged as TBNo_ to
     * getMergePrintData. Any splitting of several numbers is left to that service.
     */
    public void exportMergeBA01_A4() throws DocumentException, IOException {
        String tbNos = this.getRequest().getParameter("tbNos");
        String reportHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getMergePrintData");
        if (svr.exec("TBNo_", tbNos)) {
            TranBAMergetReport_BA01_A4 export = new TranBAMergetReport_BA01_A4(this.getResponse());
            if (reportHead != null && !"".equals(reportHead))
                svr.dataOut().head().setValue("CorpName_", reportHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Detail data rendered with the NoStock layout, with the same optional header override.
     */
    public void exportNoStockBA_A4() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        String reportHead = this.getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBAReport_NoStock export = new TranBAReport_NoStock(this.getResponse());
            if (reportHead != null && !"".equals(reportHead))
                svr.dataOut().head().setValue("CorpName_", reportHead);
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Same flow as the BA05 export, with the BA13 collect layout.
     */
    public void exportCollectPdf_BA13_L2() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppTranBA.getDetailData1");
        if (svr.exec("TBNo_", tbNo)) {
            TranBACollectReport_BA13_L2 export = new TranBACollectReport_BA13_L2(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Function codes are not handled here; they go straight to the inherited callDefault.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
