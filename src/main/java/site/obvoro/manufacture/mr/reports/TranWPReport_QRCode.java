/*
 * Builds a PDF dispatch sheet with a QR code, one page per DataSet held in the list, on top of the
 * AbstractTranReport printing flow. outputBody puts each entry on the template, adds its
 * single-column body table, and calls newPage between entries. The page event onEndPage then reads
 * the head of whatever data set is on the template and draws a fixed header block at the top of
 * the page. That block holds the title, order and part fields, quantities, the process list and a
 * QR code built from Host_, CorpNo_ and TBNo_. The template is the state shared between the two
 * paths, so the order of setDataSet and newPage decides which header goes with which body.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranWPReport_QRCode extends AbstractTranReport {
    /**
     * Each entry becomes its own page; setList replaces this reference rather than copying the
     * given list.
     */
    private List<DataSet> list = new ArrayList<>();

    public TranWPReport_QRCode(HttpServletResponse response) {
        super(response);
        super.setShowBorder(false); // 不显示表格的边框
        getTemplate().setPageWidth(105);
        getTemplate().setPageHeight(148);
        // The left and right margins are read again in onEndPage to size and place the header
        // table, so changing them also moves the drawn header.
        getTemplate().setMarginLeft(10);
        getTemplate().setMarginRight(10);
        getTemplate().setMarginBottom(20);
        // The file name is also the title text: onEndPage appends it to the company name in the
        // first header row.
        getTemplate().setFileName("派工单");
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Only one column is registered, so the body table built for each entry has a single
        // column keyed It with an empty caption.
        template.addColumn(new StringColumn("It", "", 2));
    }

    @Override
    public void outputBody(Document doc, DataSet dataSet) throws DocumentException, IOException {
        // With an empty list nothing is added; the dataSet argument is used only by the foot hook.
        for (int i = 0; i < getList().size(); i++) {
            // The entry must be set on the template before its table is built, because onEndPage
            // reads the head from getTemplate().dataSet() when the page closes.
            getTemplate().setDataSet(getList().get(i));
            PdfPTable tb = createBodyTable(getTemplate().getColumns(), getList().get(i));
            this.outputTableSum(tb);
            doc.add(tb);

            // The last entry gets no foot and no page break; its page ends when the document
            // closes, with that entry still set on the template.
            if (i != getList().size() - 1) {
                // 输出报表脚部分
                PdfPTable tbSum = this.outputReportFoot(dataSet);
                if (tbSum != null)
                    doc.add(tbSum);

                // newPage fires onEndPage for the page just filled before the next turn switches
                // the template's data set, which keeps each header with its own body.
                doc.newPage(); // 换页
            }
        }
    }

    /**
     * Empty hook called after each body table is built and before it is added, where extra summary
     * rows can be put into the table.
     */
    public void outputTableSum(PdfPTable table) {
    }

    /**
     * 输出报表脚部分
     */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Returning null means no foot, since outputBody only adds a non-null table.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // Runs at each page end and writes the header at an absolute position on the page content,
        // outside the document flow.
        try {
            Font f15 = new Font(super.getChineseFont(), 15, 0);
            Font f11 = new Font(super.getChineseFont(), 11.5f, 0);
            DataRow head = getTemplate().dataSet().head();
            // One column stacks nine rows: title, order number, department and date, order line,
            // management number, name and spec, quantities, process list and QR code.
            PdfPTable times = new PdfPTable(1);
            times.getDefaultCell().setMinimumHeight(5);
            // Width is the page width minus both template margins, matching the x offset used when
            // the table is written.
            times.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            times.setWidths(new int[]{18});
            // 1.标题
            PdfPCell cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER); // 水平居中
            cell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setColspan(1);
            cell.setPaddingBottom(20);
            // CorpName_ and the file name are joined with no separator.
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f15));
            times.addCell(cell);

            // 2.派工单号&派工部门&派工日期
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingBottom(10);
            cell.setPaddingLeft(10);
            cell.setPhrase(new Paragraph("派工单号：" + head.getString("TBNo_"), f11));
            times.addCell(cell);
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingBottom(10);
            cell.setPaddingLeft(10);
            cell.setPhrase(new Paragraph(String.format("派工部门：%s　派工日期：%s", head.getString("DeptName_"), head.getFastDate("WPDate_")), f11));
            times.addCell(cell);

            // 3.订单号/序
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingBottom(10);
            cell.setPaddingLeft(10);
            cell.setPhrase(new Paragraph("订单号/序：" + head.getString("OrdNo_") + "-" + head.getString("OrdIt_"), f11));
            times.addCell(cell);

            // 4.管理编号
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingBottom(10);
            cell.setPaddingLeft(10);
            cell.setPhrase(new Paragraph("管理编号：" + head.getString("ManageNo_"), f11));
            times.addCell(cell);

            // 5.品名规格
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingBottom(10);
            cell.setPaddingLeft(10);
            cell.setPhrase(new Paragraph("品名规格：" + head.getString("Desc_") + "，" + head.getString("Spec_"), f11));
            times.addCell(cell);

            // 6.生产数量&派工数量
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingBottom(10);
            cell.setPaddingLeft(10);
            // Both quantities use the pattern #.##, so a whole number such as 120 prints without
            // decimals.
            cell.setPhrase(new Paragraph(String.format("生产数量：%s　　派工数量：%s",
                    Utils.formatFloat("#.##", head.getDouble("MakeNum_")),
                    Utils.formatFloat("#.##", head.getDouble("WPNum"))), f11));
            times.addCell(cell);

            // 7.制程清单
            cell = new PdfPCell();
            cell.setBorder(-1);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT); // 水平居左
            cell.setVerticalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setColspan(1);
            cell.setPaddingLeft(10);
            cell.setPhrase(new Paragraph("制程清单：" + head.getString("ProcNames"), f11));
            times.addCell(cell);

            // 8.二维码
            String host = head.getString("Host_");
            // For example, host h, account 100 and order A1 give the text h/100/wpInfo?tbNo=A1.
            String desCode = host + "/" + head.getString("CorpNo_") + "/wpInfo?tbNo=" + head.getString("TBNo_");
            // 180 by 180 is the requested size of the code; null passes no encoding hints.
            BarcodeQRCode barcodeQrcode = new BarcodeQRCode(desCode, 180, 180, null);
            Image barcodeQrcodeImage = barcodeQrcode.getImage();
            barcodeQrcodeImage.setBorderColor(BaseColor.RED);
            barcodeQrcodeImage.setBackgroundColor(BaseColor.RED);
            barcodeQrcodeImage.setAlignment(Image.ALIGN_CENTER);
            // Passing false keeps the image at its own size instead of scaling it to the cell.
            PdfPCell zbarcode = new PdfPCell(barcodeQrcodeImage, false);
            zbarcode.setColspan(1);
            zbarcode.setBorder(-1);
            zbarcode.setVerticalAlignment(PdfPCell.ALIGN_TOP); // 垂直居上
            zbarcode.setHorizontalAlignment(PdfPCell.ALIGN_CENTER); // 水平居中
            times.addCell(zbarcode);

            // Rows 0 to 10 take in all nine rows; the table starts at the left margin, 10 units
            // below the top edge, on the writer's direct content.
            times.writeSelectedRows(0, 10, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage declares no checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

    public List<DataSet> getList() {
        return list;
    }

    public void setList(List<DataSet> list) {
        this.list = list;
    }
}
