/*
 * Builds a work-report PDF on top of AbstractTranReport. The constructor names the file and sets a
 * top margin, and initColumns binds seven body columns to line fields of the template's dataset.
 * outputTableSum then appends a totals row under those columns, and outputReportFoot returns a
 * signature block read from the dataset head. onEndPage runs as the page-end event and draws a
 * header from the same head row, the current page number and the getTotalPage image. Head fields
 * such as TBNo_, CorpName_, DeptName_, Remark_, PrintUser_ and AppUser_ must therefore be present
 * in the dataset head.
 */
package site.obvoro.manufacture.op.reports;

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

public class TranBOMDPReport extends AbstractTranReport {

	public TranBOMDPReport(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName("报工单");
		// The large top margin keeps body rows below the header table that onEndPage draws near
		// the top edge of every page.
		this.getTemplate().setMarginTop(120);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// outputTableSum fills its totals row by position, so reordering or adding columns here
		// shifts where its figures land.
		template.addColumn(new StringColumn("It_", "序", 2));
		// Desc_ and Spec_ share one column under a single heading.
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 17).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("Amount_", "金额", 6));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell is restyled and re-added for each slot, so every setter carries over to the
		// following slots until it is changed again.
		PdfPCell cell = this.createDataCell();
		// SumRecord totals Amount_ over the rows of the template's dataset; run must come before
		// getDouble reads the result.
		SumRecord sumTable = new SumRecord(getTemplate().dataSet());
		sumTable.addField("Amount_");
		sumTable.run();
		cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
		// Spanning two columns puts the label over 序 and 品名规格, so the next three blanks fall under
		// 数量, 单位 and 单价 and the total lands under 金额.
		cell.setColspan(2);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		tableBody.addCell(cell);

		// Colspan and alignment are reset here; without this every later cell would also span two
		// columns and align left.
		cell.setColspan(1);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumTable.getDouble("Amount_")), this.getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// FootRemark fills a first row across all five columns, and five single cells form the
		// signature row; keep-together stops the block from splitting across pages.
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(-1);
		DataRow headIn = dataSet.head();
		cell.setPhrase(new Paragraph(headIn.getString("FootRemark"), this.getFont10()));
		cell.setPaddingTop(6f);
		cell.setColspan(5);
		table.addCell(cell);

		// Back to one column each, so the next five cells fill exactly the second row.
		cell.setColspan(1);
		cell.setPhrase(new Paragraph("审核：", this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph("备货：", this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph("", this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format("打印：%s", headIn.getString("PrintUser_")), this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph(String.format("制单：%s", headIn.getString("AppUser_")), this.getFont10()));
		table.addCell(cell);
		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font font10Normal = new Font(this.getChineseFont(), 10, Font.NORMAL);
			Font font8Normal = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font font8_1Normal = new Font(this.getChineseFont(), 8, Font.NORMAL);
			Font font18Normal = new Font(this.getChineseFont(), 16, Font.NORMAL);
			DataRow headIn = this.getTemplate().dataSet().head();

			// The header is as wide as the printable area (page width minus both template
			// margins), and the 19:15:13:2 weights leave the narrow last column for the total-page
			// image.
			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(8f);
			float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
			// A total width must be set because writeSelectedRows places the table at fixed
			// coordinates rather than in the document flow.
			table.setTotalWidth(width);
			table.setWidths(new int[] { 19, 15, 13, 2 });

			PdfPCell cell1 = new PdfPCell();
			cell1.setBorder(-1);
			cell1.setPhrase(new Paragraph("ISO-OP01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1Normal));
			cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell1.setColspan(4);
			table.addCell(cell1);

			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(-1);
			cell2.setHorizontalAlignment(Element.ALIGN_TOP);
			cell2.setColspan(2);
			// The title spans two columns and two rows, so the page number and total-page image
			// sit beside its first row in columns 3 and 4, and the barcode fills columns 3 and 4
			// beside its second row.
			cell2.setRowspan(2);
			cell2.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), font18Normal));
			table.addCell(cell2);

			PdfPCell cell31 = new PdfPCell();
			cell31.setBorder(-1);
			cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// On page 3 this reads 第3页  , and the total-page image in the next cell completes the
			// count.
			cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8Normal));
			table.addCell(cell31);

			// total page count placeholder, filled in when the document closes
			PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
			cell41.setBorder(-1);
			cell41.setRight(0);
			table.addCell(cell41);

			PdfPCell cell51 = new PdfPCell();
			cell51.setBorder(-1);
			cell51.setColspan(2);
			cell51.setRowspan(2);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			// Code 128 encodes the document number TBNo_, the same value printed in the text line
			// further down.
			code128.setCode(headIn.getString("TBNo_"));
			code128.setBarHeight(11.0f);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell51.setImage(image);
			table.addCell(cell51);

			PdfPCell cell61 = new PdfPCell();
			cell61.setBorder(-1);
			cell61.setColspan(2);
			cell61.setMinimumHeight(12f);
			cell61.setPhrase(new Paragraph(headIn.getString("HeadRemark"), font8Normal));
			table.addCell(cell61);

			PdfPCell cell71 = new PdfPCell();
			cell71.setBorder(-1);
			cell71.setColspan(2);
			cell71.setPadding(1f);
			String str = String.format("报工单：%s  报工日期：%s", headIn.getString("TBNo_"), headIn.getFastDate("TBDate_"));
			cell71.setPhrase(new Paragraph(str, font10Normal));
			table.addCell(cell71);

			PdfPCell cell81 = new PdfPCell();
			cell81.setBorder(-1);
			cell81.setColspan(2);
			cell81.setPadding(1f);
			// An empty cell completes columns 3 and 4 of the row.
			table.addCell(cell81);

			PdfPCell cell91 = new PdfPCell();
			cell91.setBorder(-1);
			cell91.setColspan(4);
			cell91.setPadding(1f);
			cell91.setPhrase(new Paragraph(String.format("报工部门 ：%s", headIn.getString("DeptName_")), font10Normal));
			table.addCell(cell91);

			PdfPCell cell101 = new PdfPCell();
			cell101.setColspan(4);
			cell101.setPadding(1f);
			cell101.setBorder(-1);
			cell101.setPhrase(new Paragraph(String.format("备注说明：%s", headIn.getString("Remark_")), font10Normal));
			table.addCell(cell101);

			// The table is drawn on the page content with its top-left corner at the left margin,
			// 20 units below the page top, so it repeats on each page independently of the body.
			table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			// onEndPage cannot declare checked exceptions, so failures from fonts, images or the
			// barcode are rethrown unchecked.
			throw new ExceptionConverter(de);
		}
	}
}
