/*
 * Lays out a production material-requisition slip as a PDF on top of AbstractTranReport. The
 * constructor sets the file name and a 110 top margin, initColumns defines eight body columns,
 * outputTableSum appends a totals row for Num_, and outputReportFoot returns a signature block
 * built from head fields. onEndPage draws a fixed header at an absolute position on every page
 * from the head row of the template's data set. That data set, head included, must therefore be
 * filled before any page is written.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBAReport extends AbstractTranReport {

	public TranBAReport(HttpServletResponse response) {
		super(response);

		getTemplate().setFileName("生产领料单");
		// The top margin keeps body rows clear of the header table that onEndPage writes near the
		// top edge, so a taller header needs a larger margin.
		getTemplate().setMarginTop(110);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Column order and count fix the cell sequence outputTableSum must emit; adding or moving
		// a column means changing that method too.
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 18).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 4));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("CurStock_", "总库存", 4));
		template.addColumn(new StringColumn("OrdNo_", "订单号", 8));
		template.addColumn(new StringColumn("OrdIt_", "订序", 3));
		template.addColumn(new StringColumn("Remark_", "备注", 18).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell object is reused for every totals cell; iText's addCell copies the cell's
		// settings at the moment of the call, so colspan and alignment are reset before later
		// adds.
		PdfPCell cell = createDataCell();
		SumRecord sr = new SumRecord(this.getTemplate().dataSet());
		sr.addField("Num_");
		// run() totals Num_ over every row of the template's data set before getDouble reads it
		// below.
		sr.run();
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
		// The label spans the 序 and 品名规格 columns, so the sum lands under 数量; the row must fill all
		// eight columns: 2 + 1 + 5 blanks = 8.
		cell.setColspan(2);
		tableBody.addCell(cell);
		cell.setColspan(1);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);

		// Example: rows with Num_ 2, 3.5 and 4 sum to 9.5, which is printed through the "#.##"
		// pattern.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), this.getFont10()));
		tableBody.addCell(cell);
		// Five blank cells fill 单位, 总库存, 订单号, 订序 and 备注; dropping one leaves the row short of the
		// column count.
		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// Five columns: the FootRemark line spans all five, then the five signature labels fill
		// the next row.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Keep-together stops the foot from being split across two pages.
		table.setKeepTogether(true);
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(4);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setBorder(-1);
		DataRow head = dataSet.head();
		cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
		cell.setPaddingTop(6);
		cell.setColspan(5);
		table.addCell(cell);
		// Colspan returns to 1 because the same cell object is reused for each label.
		cell.setColspan(1);

		cell.setPhrase(new Paragraph("审核：", this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("领料：", this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("仓管：", this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), this.getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("AppUser_")), this.getFont10()));
		table.addCell(cell);

		return table;
	}

	/**
	 * Runs at the end of each page and positions the header absolutely rather than flowing it, so
	 * it repeats on every page. The page-event signature allows no checked exceptions, so failures
	 * from images or widths are rethrown as ExceptionConverter.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font h10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			// h4 is a 16-point font.
			Font h4 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = this.getTemplate().dataSet().head();

			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(8);
			// Width is the page width less both template margins, so the header lines up with the
			// body; setWidths then splits it 19:15:13:2.
			float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
			table.setTotalWidth(width);
			table.setWidths(new int[] { 19, 15, 13, 2 });

			PdfPCell cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph("BA01-A4" + "  " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(4);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(4);
			cell.setColspan(2);
			cell.setRowspan(2);
			// The title joins the company name and the file name and spans two columns and two
			// rows, to the left of the page number and barcode.
			cell.setPhrase(new Paragraph(head.getString("CorpName_") + this.getTemplate().getFileName(), h4));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// The page text ends with a comma; the next cell holds the getTotalPage image, which
			// sits to its right.
			cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", f8));
			table.addCell(cell);

			Image image = Image.getInstance(getTotalPage());
			cell = new PdfPCell(image);
			cell.setBorder(-1);
			cell.setRight(0);
			table.addCell(cell);

			// 单号条形码
			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setRowspan(2);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// TBNo_ from the head row is encoded as a Code 128 barcode with a bar height of 11.
			code128.setCode(head.getString("TBNo_"));
			code128.setBarHeight(11);
			// The barcode image is built against this page's under-content layer, with null for
			// both colours.
			image = code128.createImageWithBarcode(cb, null, null);
			cell.setImage(image);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setMinimumHeight(12);
			cell.setPhrase(new Paragraph(head.getString("HeadRemark"), f8));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(
					String.format("生产部门：%s  管理编号：%s  生产日期：%s", head.getString("DeptName"), head.getString("ManageNo_"), head.getFastDate("TBDate_")),
					h10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph("", h10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), h10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(4);
			cell.setPadding(1);
			cell.setPhrase(new Paragraph("", h10));
			table.addCell(cell);

			// 输出到固定位置
			table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}
}
