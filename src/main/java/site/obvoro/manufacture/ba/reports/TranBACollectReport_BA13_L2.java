/*
 * Renders a production material requisition as a PDF through hooks overridden from
 * AbstractTranReport. The constructor sets the page size, the margins and the title text, and
 * initColumns lays out nine body columns. outputTableSum appends a row that totals only Num_, and
 * outputReportFoot builds a five-cell signature row. onEndPage draws a header on each page with
 * the title, the page count, a barcode of TBNo_ and head-row details. Body rows and the Num_ total
 * come from the template's dataset, while header and footer fields come from its head row.
 */
package site.obvoro.manufacture.ba.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBACollectReport_BA13_L2 extends AbstractTranReport {

	public TranBACollectReport_BA13_L2(HttpServletResponse resp) {
		super(resp);
		// The top margin of 90 leaves room for the header that onEndPage writes starting 20 below
		// the page top. The left and right margins of 15 also fix the header table's width.
		this.getTemplate().setPageWidth(216);
		this.getTemplate().setPageHeight(139);
		this.getTemplate().setMarginTop(90);
		this.getTemplate().setMarginLeft(15);
		this.getTemplate().setMarginRight(15);
		this.getTemplate().setFileName("生产领料单");
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Nine columns; the total row in outputTableSum depends on this exact order: four leading
		// columns, the Num_ quantity at position five, and four trailing ones.
		template.addColumn(new StringColumn("It_", "序", 2));
        // Relative widths are 2+7+4+14+4+3+4+4+10 = 52, so the name/spec column gets about a
        // quarter of the row.
        template.addColumn(new StringColumn("OrdNo_", "订单号", 7));
        template.addColumn(new NumberColumn("OrdNum", "订单数", 4));
        // Desc_ and Spec_ share one left-aligned cell.
        template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格",  14).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", "领料数", 4));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("NeedNum_", "需求量", 4));
        template.addColumn(new NumberColumn("TakeNum_", "已领数", 4));
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
    }

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 合计
		PdfPCell dc2 = this.createDataCell();
		// Sums Num_ across every dataset row; OrdNum, NeedNum_ and TakeNum_ are not totalled, so
		// their cells in the total row stay blank. run() must come before getDouble.
		SumRecord numSum = new SumRecord(this.getTemplate().dataSet());
		numSum.addField("Num_");
		numSum.run();
	
		// The same cell object is reconfigured before each addCell, so alignment and colspan
		// persist until they are changed.
		dc2.setHorizontalAlignment(Element.ALIGN_LEFT);
		dc2.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
		// Colspan 4 covers sequence, order number, order quantity and name/spec, then one cell goes
		// to the Num_ total, as the column list requires.
		dc2.setColspan(4);
		tableBody.addCell(dc2);

		// The label cell spans all four leading columns, so the Num_ total lands under the
		// quantity column.
		dc2.setHorizontalAlignment(Element.ALIGN_CENTER);
		dc2.setPhrase(new Paragraph(Utils.formatFloat("#.##", numSum.getDouble("Num_")), this.getFont10()));
		// Without this reset each later cell would keep a span of four and the row would run past
		// nine columns.
		dc2.setColspan(1);
		tableBody.addCell(dc2);
		
		// Four blanks after the total: 4+1+4 = 9 cells, matching the nine columns; any
		// change to the column list changes this count.
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);	
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);	
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);	
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);	
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataIn) {
		// Five equal columns labelled for reviewer, finance, warehouse, printer and requisitioner;
		// keepTogether asks iText to keep the row on one page.
		PdfPTable footTable = new PdfPTable(5);
		footTable.setWidthPercentage(100f);
        footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
        footTable.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);

        // Only PrintUser_ is read from the head row; the other four labels print without a value.
        DataRow head = dataIn.head();
        cell.setPhrase(new Paragraph("审核：", this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph("财务：", this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
        footTable.addCell(cell);

        cell.setPhrase(new Paragraph("领料人：", this.getFont10()));
        footTable.addCell(cell);

        return footTable;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		// Checked exceptions from setWidths, Image.getInstance and the barcode are rethrown inside
		// iText's unchecked ExceptionConverter, since onEndPage declares none.
		try {
            Font fontTitle10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
            Font fontTitle8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontTitle8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font fontTitle18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            
            // Header grid: row 1 is cell1 across four columns. Row 2 holds the title (cell2, two
            // by two), the page label and the total-page image. Row 3 puts the barcode (cell5, two
            // by two) beside the title's second row. Row 4 puts cell7 left of the barcode, and row
            // 5 is cell10 across all four.
            PdfPTable pageTable = new PdfPTable(4);
            pageTable.getDefaultCell().setMinimumHeight(8);
            int[] columnWidths = {19, 17, 11, 2};
            // The width between the margins is split 19:17:11:2. For example, 216 minus two
            // margins of 15 gives 186, and the first column takes 186*19/49 ≈ 72. The total width
            // is required for the absolute write below.
            float tableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
            pageTable.setTotalWidth(tableWidth);
            pageTable.setWidths(columnWidths);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // The right-aligned top line carries the form code and the system name taken from
            // MyConfig.
            cell1.setPhrase(new Paragraph("BA13-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", fontTitle8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            pageTable.addCell(cell1);
             
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            cell2.setRowspan(2);
            cell2.setPaddingLeft(-2f);
            // Negative top padding raises the 16-point title by 15 inside its two-row cell.
            cell2.setPaddingTop(-15f);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontTitle18));
            pageTable.addCell(cell2);
            
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // Current page number; the image built from getTotalPage() goes in the narrow fourth
            // column beside it.
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", fontTitle8));
            pageTable.addCell(cell3);
            
            PdfPCell cell4 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setRight(0f);
            pageTable.addCell(cell4);
            
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(2);
            cell5.setRowspan(2);
            // The barcode is generated against the content layer under the page and encodes the
            // head row's TBNo_ with bars 11 high; the null colours keep iText's defaults.
            PdfContentByte cb = writer.getDirectContentUnder();
    		Barcode128 code128 = new Barcode128();
    		//里面的需要代码为输入编码不用修改，直接更改上面的barcode对象就行
    		code128.setCode(head.getString("TBNo_"));
    		code128.setBarHeight(11f);
    		Image image = code128.createImageWithBarcode(cb, null, null);
    		cell5.setImage(image);
            pageTable.addCell(cell5);
            
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            // Top padding of 11 pushes the detail line down in row 4, beside the barcode's second
            // row.
            cell7.setPaddingTop(11f);
            cell7.setPaddingLeft(-1f);
            // Department, TBDate_ through getFastDate, and ManageNo_, all from the head row.
            String text1 = String.format("生产部门：%s　生产日期：%s 　管理编号：%s", head.getString("DeptName"), head.getFastDate("TBDate_"), head.getString("ManageNo_"));
            cell7.setPhrase(new Paragraph(text1, fontTitle10));
            pageTable.addCell(cell7);
            
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(4);
            // Negative top padding lifts the remark line by 3 toward the details line above it.
            cell10.setPaddingTop(-3f);
            cell10.setPaddingLeft(-1f);
            cell10.setPhrase(new Paragraph(String.format("备注说明: %s", head.getString("Remark_")), fontTitle10));
            pageTable.addCell(cell10);
            
            // Draws the header on the direct content with its top-left at the left margin, 20
            // below the page top, inside the band the top margin reserves.
            pageTable.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
	}

}
