/*
 * Builds PDF reports for one or more production plans named in the comma-separated request
 * parameter tbNos. Each public export method feeds a different report layout. Most of them look up
 * each plan number in turn through TAppWorkPlan.getWorkPlanDetail and shape the result into one
 * data set per plan. They collect these sets in a list and hand the list to a report class, along
 * with its first entry as the main data set. A failed lookup stops the loop and writes the service
 * message as a PDF instead, so no partial report is sent. A non-empty reportRptHead parameter
 * replaces CorpName_ in the report data.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "TMake", name = "生产领料单打印报表_WP", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmWorkPlanReport extends CustomForm {

    /**
     * Returns no page; the form's output goes straight to the response through the export methods,
     * which _call reaches by function id.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    @SuppressWarnings("unused")
    public void exportPdf() throws DocumentException, IOException {
        // For "P1,P2" this runs two lookups; split always yields at least one element, so when no
        // lookup fails the list handed to the report is never empty.
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            //生产领料单
            DataSet dataOut = new DataSet();
            //预置20行空白明细
            for (int i = 0; i < 20; i++) {
                dataOut.append();
                dataOut.setValue("record", "");
            }

            //根据生产计划单查询生产令明细（对应具体生产内容)
            LocalService svr = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr.exec("TBNo_", tbNo)) {
                dataOut.head().copyValues(svr.dataOut().head());
                list.add(dataOut);
            } else {
                // A failed lookup writes its message as a PDF and returns, so the error PDF is the
                // only output on the response.
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr.message());
                return;
            }

        }
        FrmWorkOrderReport_194005 export = new FrmWorkOrderReport_194005(getResponse());
        export.setList(list);
        // The first entry is passed as the main data set and the whole list through setList; a
        // failed lookup has already returned above.
        export.export(list.get(0));
    }

    @SuppressWarnings("unused")
    public void exportPdf_WP03() throws DocumentException, IOException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            //根据生产计划单查询生产令明细（对应具体生产内容)
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                LocalService svr2 = new LocalService(this, "TAppTranBA.getDetailData1");
                // The second lookup is keyed by BANo_ on the plan's first detail record, and its
                // data set, not the plan data, becomes the plan's entry in the list.
                svr2.exec("TBNo_", svr1.dataOut().records().get(0).getString("BANo_"));
                if (reportHead != null && !"".equals(reportHead)) {
                    // CorpName_ is written to the current record of the detail data, not to its
                    // head.
                    svr2.dataOut().setValue("CorpName_", reportHead);
                }

                list.add(svr2.dataOut());
            } else {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr1.message());
                return;
            }
        }
        FrmReport_WP03 export = new FrmReport_WP03(getResponse());
        export.setList(list);
        // A failed plan number has already returned above.
        export.export(list.get(0));
    }

    /**
     * Follows the same lookup chain as exportPdf_WP03 and hands the list to a different layout.
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP01() throws DocumentException, IOException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            //根据生产计划单查询生产令明细（对应具体生产内容)
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                LocalService svr2 = new LocalService(this, "TAppTranBA.getDetailData1");
                svr2.exec("TBNo_", svr1.dataOut().records().get(0).getString("BANo_"));
                if (reportHead != null && !"".equals(reportHead)) {
                    svr2.dataOut().setValue("CorpName_", reportHead);
                }
                list.add(svr2.dataOut());
            } else {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr1.message());
                return;
            }
        }
        FrmReport_WP01 export = new FrmReport_WP01(getResponse());
        export.setList(list);
        // A failed plan number has already returned above.
        export.export(list.get(0));
    }

    @SuppressWarnings("unused")
    public void exportPdf_WP06_L3() throws DocumentException, IOException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            DataSet dataSet = new DataSet();
            //根据生产计划单查询生产令明细（对应具体生产内容)
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                // The plan's head values and detail records are gathered into a data set of its
                // own, which becomes this plan's list entry.
                dataSet.head().copyValues(svr1.dataOut().head());
                dataSet.appendDataSet(svr1.dataOut());

                LocalService svr2 = new LocalService(this, "TAppTranBA.getDetailData1");
                // BANo_ is read from the current record of the gathered data set.
                svr2.exec("TBNo_", dataSet.getString("BANo_"));
                if (reportHead != null && !"".equals(reportHead)) {
                    dataSet.head().setValue("CorpName_", reportHead);
                }
                DataSet BADataSet = svr2.dataOut();
                // The related detail data travels as a JSON string in the head field BADataSet, so
                // each list entry carries both result sets.
                dataSet.head().setValue("BADataSet", BADataSet.json());
                list.add(dataSet);
            } else {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr1.message());
                return;
            }
        }
        FrmReport_WP06_L3 export = new FrmReport_WP06_L3(getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    @SuppressWarnings("unused")
    public void exportPdf_WP_QRCode() throws DocumentException, IOException, WorkingException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        // Read once before the loop, so every plan's head gets the same host value alongside the
        // caller's corporation number.
        String host = Original.external();
        for (String tbNo : tbNos) {
            DataSet dataSet = new DataSet();
            //根据生产计划单查询生产令明细（对应具体生产内容)
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                dataSet.head().copyValues(svr1.dataOut().head());
                dataSet.head().setValue("Host_", host);
                dataSet.head().setValue("CorpNo_", this.getCorpNo());
                if (reportHead != null && !"".equals(reportHead)) {
                    dataSet.head().setValue("CorpName_", reportHead);
                }
                dataSet.appendDataSet(svr1.dataOut());
                list.add(dataSet);
            } else {
                ExportPdf export = new ExportPdf(this, getResponse());
                export.export(svr1.message());
                return;
            }
        }
        TranWPReport_QRCode export = new TranWPReport_QRCode(getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    @SuppressWarnings("unused")
    public void exportPdf_WP09_L2() throws DocumentException, IOException {
        String tbNos = getRequest().getParameter("tbNos");
        String reportHead = getRequest().getParameter("reportRptHead");
        //获取生产计划单及关联资料后的数据
        ServiceSign svr = ManufactureServices.TAppWorkPlan.getBatchPrintData.callLocal(this, DataRow.of("TBNos", tbNos));
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, getResponse());
            // On failure the message is taken from the service's output data set.
            export.export(svr.dataOut().message());
            return;
        }

        DataSet dataOut = svr.dataOut();
        if (reportHead != null && !"".equals(reportHead)) {
            dataOut.head().setValue("CorpName_", reportHead);
        }
        FrmReport_WP07_L2 export = new FrmReport_WP07_L2(getResponse());
        export.export(dataOut);
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
