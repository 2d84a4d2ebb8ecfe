/*
 * Renders a production material requisition as a PDF through hooks overridden from
 * AbstractTranReport. The constructor fixes the page size, the margins and the title text.
 * initColumns defines seven body columns, outputTableSum appends a total row, outputReportFoot
 * builds a signature row and onEndPage draws a header on each page. Body rows and sums read the
 * rows of the template's dataset, while the header and footer read its head row. The total row's
 * cell spans must stay aligned with the column order set in initColumns.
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

public class TranBACollectReport_BA12_L2 extends AbstractTranReport {

	public TranBACollectReport_BA12_L2(HttpServletResponse resp) {
		super(resp);
		this.getTemplate().setPageWidth(216);
		this.getTemplate().setPageHeight(139);
		// The top margin of 102 reserves the band in which onEndPage writes its header table,
		// which starts 20 below the top of the page.
		this.getTemplate().setMarginTop(102);
		this.getTemplate().setMarginLeft(10);
		this.getTemplate().setMarginRight(10);
		this.getTemplate().setFileName("生产领料单（成品）");
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Relative widths are 2+20+4+3+4+4+6 = 43. The total row assumes this order: It_ and
		// name/spec share one label cell, then Num_, two blanks for Unit_ and CurStock_, then
		// AssNum_, then a blank for Remark_.
		template.addColumn(new StringColumn("It_", "序", 2));
		// Desc_ and Spec_ are printed together in one left-aligned cell.
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 20).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 4));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("CurStock_", "总库存", 4));
		template.addColumn(new NumberColumn("AssNum_", "用量", 4));
		template.addColumn(new StringColumn("Remark_", "备注", 6).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// 合计
		PdfPCell dc2 = this.createDataCell();
		// Totals Num_ and AssNum_ over every row of the template's dataset; run() must come before
		// the getDouble reads below.
		SumRecord numSum = new SumRecord(getTemplate().dataSet());
		numSum.addField("Num_", "AssNum_");
		numSum.run();

		// One cell object is reconfigured before each addCell, so alignment and colspan carry over
		// until set again. Here the label spans It_ and the name/spec column.
		dc2.setHorizontalAlignment(Element.ALIGN_LEFT);
		dc2.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
		dc2.setColspan(2);
		tableBody.addCell(dc2);

		dc2.setHorizontalAlignment(Element.ALIGN_CENTER);
		dc2.setPhrase(new Paragraph(Utils.formatFloat("#.##", numSum.getDouble("Num_")), this.getFont10()));
		// This resets the span to one column. Without it every later cell would also span two,
		// giving 2+2+2+2+2+2 = 12 columns instead of 7.
		dc2.setColspan(1);
		tableBody.addCell(dc2);

		// Blanks under Unit_ and CurStock_.
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);

		dc2.setHorizontalAlignment(Element.ALIGN_CENTER);
		dc2.setPhrase(new Paragraph(Utils.formatFloat("#.##", numSum.getDouble("AssNum_")), this.getFont10()));
		tableBody.addCell(dc2);

		// Blank under Remark_, which brings the row to 2+1+1+1+1+1 = 7 cells.
		dc2.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(dc2);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataIn) {
		// Five equal-width cells across the full width; keepTogether asks iText not to split the
		// row across pages.
		PdfPTable footTable = new PdfPTable(5);
		footTable.setWidthPercentage(100f);
		footTable.setHorizontalAlignment(Element.ALIGN_LEFT);
		footTable.setKeepTogether(true);

		// Only PrintUser_ and AppUser_ come from the head row; the other three labels print with
		// no value.
		DataRow head = dataIn.head();
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(Rectangle.UNDEFINED);

		cell.setPhrase(new Paragraph("审核：", this.getFont10()));
		footTable.addCell(cell);

		cell.setPhrase(new Paragraph("领料：", this.getFont10()));
		footTable.addCell(cell);

		cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
		footTable.addCell(cell);

		cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
		footTable.addCell(cell);

		cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
		footTable.addCell(cell);

		return footTable;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		// onEndPage declares no checked exceptions, so failures from setWidths, Image.getInstance
		// or the barcode are rethrown wrapped in iText's unchecked ExceptionConverter.
		try {
			Font fontTitle10 = new Font(this.getChineseFont(), 11, Font.NORMAL);
			Font fontTitle8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font fontTitle8_1 = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font fontTitle18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
			DataRow head = this.getTemplate().dataSet().head();

			// Header grid: row 1 is cell1 across all four columns. Row 2 holds the title (cell2,
			// two columns by two rows), the page label and the total-page image. Row 3 puts the
			// barcode (cell5, two by two) beside the title's second row. Row 4 puts cell7 in the
			// two columns left of the barcode, and row 5 is cell10 across all four.
			PdfPTable pageTable = new PdfPTable(4);
			pageTable.getDefaultCell().setMinimumHeight(8);
			int[] columnWidths = { 19, 17, 11, 2 };
			// The table takes the width between the margins, split 19:17:11:2; for example, a page
			// 216 wide with margins of 10 gives 196. A total width is needed because the table is
			// written at an absolute position.
			float tableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight();
			pageTable.setTotalWidth(tableWidth);
			pageTable.setWidths(columnWidths);

			PdfPCell cell1 = new PdfPCell();
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setPhrase(new Paragraph("BA12-L2  " + MyConfig.product().pdfSysName() + " 000-00000000", fontTitle8_1));
			cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell1.setColspan(4);
			pageTable.addCell(cell1);

			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setHorizontalAlignment(Element.ALIGN_TOP);
			cell2.setColspan(2);
			cell2.setRowspan(2);
			cell2.setPaddingLeft(-2f);
			cell2.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), fontTitle18));
			pageTable.addCell(cell2);

			PdfPCell cell3 = new PdfPCell();
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// writer.getPageNumber() gives the current page; the image from getTotalPage() sits
			// beside it in the narrow fourth column.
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
			// The barcode encodes the head row's TBNo_ with bars 11 high; the null colours leave
			// iText's defaults.
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
//			里面的需要代码为输入编码不用修改，直接更改上面的barcode对象就行
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(11f);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell5.setImage(image);
			pageTable.addCell(cell5);

			PdfPCell cell7 = new PdfPCell();
			cell7.setBorder(Rectangle.UNDEFINED);
			cell7.setColspan(2);
			cell7.setPaddingTop(20f);
			cell7.setPaddingLeft(-1f);
			// Shows the department, TBDate_ read through getFastDate, and the head row's LineCode_
			// value.
			String text1 = String.format("生产部门：%s　生产日期：%s 　订单数量：%s", head.getString("DeptName"),
					head.getFastDate("TBDate_"), head.getString("LineCode_"));
			cell7.setPhrase(new Paragraph(text1, fontTitle10));
			pageTable.addCell(cell7);

			PdfPCell cell10 = new PdfPCell();
			cell10.setBorder(Rectangle.UNDEFINED);
			cell10.setColspan(4);
			cell10.setPaddingLeft(-1f);
			cell10.setPhrase(new Paragraph(String.format("订单编号：%s　　备注说明: %s", head.getString("ODManageNo"),
					head.getString("ProductDesc")), fontTitle10));
			pageTable.addCell(cell10);

			// Draws the header rows on the direct content with the top-left corner at the left
			// margin, 20 below the page top.
			pageTable.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}
}
