/*
 * Builds the printed rework slip for production reports. The constructor names the output file.
 * initColumns lays out eight columns whose relative widths add up to 50. outputTableSum adds one
 * total row under the data, adding up rework and scrap quantities over the whole template dataset.
 * signers supplies the two signature labels printed on the slip.
 */
package site.obvoro.manufacture.op.reports;

import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import javax.servlet.http.HttpServletResponse;

/**
 * 生产报工单（返工单）：216 x 139 页面，按单序列出订单、品名规格、制程、返工数量与报废数量。
 */
public class TranBOMDayReport_Rework extends TranBOMDPReport_OP04_L2 {

    public TranBOMDayReport_Rework(HttpServletResponse response) {
        super(response);
        // Runs after the parent constructor, so this file name replaces any name the parent set.
        getTemplate().setFileName("返工单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // The numbers are relative widths: 2+8+16+5+4+4+3+8 = 50 in all.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("OrdNo_", "订单单号", 8));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16).setAlign("left"));
        template.addColumn(new StringColumn("ProcName_", "制程", 5));
        template.addColumn(new NumberColumn("Num_", "返工数量", 4));
        template.addColumn(new NumberColumn("SrcapNum_", "报废数量", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new StringColumn("Remark_", "返工原因", 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is set up again before each addCell, so colspan and alignment set for
        // one cell stay in effect for the next until they are changed.
        PdfPCell cell = createDataCell();
        // 输出合计内容
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"Num_", "SrcapNum_"});
        sum.run();
        cell.setHorizontalAlignment(4);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // Four columns (序, 订单单号, 品名规格, 制程) so the two totals land under 返工数量 and 报废数量; 4+1+1+2 = 8
        // matches the column count.
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        // "#.##" keeps at most two decimals and drops trailing zeros: 12.5 prints as "12.5" and
        // 3.0 as "3".
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("SrcapNum_")), getFont10()));
        tableBody.addCell(cell);
        // The last cell spans 单位 and 返工原因 and is left blank so the row fills the table width.
        cell.setColspan(2);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    protected String[] signers() {
        return new String[]{"返工人：", "品管："};
    }
}
