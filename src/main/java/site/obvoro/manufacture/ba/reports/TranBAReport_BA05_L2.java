/*
 * Lays out a requisition slip as a PDF on a custom 216 × 139 page, sharing the same base-class
 * hooks as the other report. The body has eight columns including 单价 and 金额, and outputTableSum
 * totals both Num_ and OriAmount_ in one SumRecord pass. outputReportFoot returns three signature
 * labels and reads nothing from its dataSet. onEndPage draws a five-column header at a fixed spot
 * on every page from the head row of the template's data set, which must be filled before pages
 * are written.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBAReport_BA05_L2 extends AbstractTranReport {

	public TranBAReport_BA05_L2(HttpServletResponse response) {
		super(response);

		getTemplate().setFileName("生产领料单");
		getTemplate().setMarginTop(115);
		// onEndPage reads document.getPageSize() for the header width and its y position, so both
		// follow this page size.
		getTemplate().setPageHeight(139);
		getTemplate().setPageWidth(216);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// The totals row in outputTableSum depends on this column order and count.
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new StringColumn("PartCode_", "料品编号", 7));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名/规格", 18).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 4));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 4));
		template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
		template.addColumn(new StringColumn("Remark_", "备注", 16).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// The same cell is reused; addCell copies its current settings, so colspan and alignment
		// are reset between adds.
		PdfPCell cell = createDataCell();
		SumRecord sr = new SumRecord(this.getTemplate().dataSet());
		sr.addField("Num_", "OriAmount_");
		sr.run();
		cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
		// The label spans 序, 料品编号 and 品名/规格; the row must fill all eight columns: 3 + 1 + 2 + 1 +
		// 1 = 8.
		cell.setColspan(3);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		tableBody.addCell(cell);
		cell.setColspan(1);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("Num_")), getFont10()));
		tableBody.addCell(cell);
		// Two blanks sit under 单位 and 单价, so the amount total lands under 金额.
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		// Example: OriAmount_ values 10.5 and 20.25 sum to 30.75, which is printed through the
		// "#.##" pattern.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sr.getDouble("OriAmount_")), getFont10()));
		tableBody.addCell(cell);
		// The final blank fills the 备注 column.
		cell.setPhrase(new Paragraph("", getFont10()));
		tableBody.addCell(cell);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		PdfPTable table = new PdfPTable(3);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// Keep-together stops the three labels from being split across pages.
		table.setKeepTogether(true);
		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(4);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setBorder(-1);

		cell.setPhrase(new Paragraph("审核：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("领料人：", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph("仓管：", getFont10()));
		table.addCell(cell);

		return table;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// f10_b and f8_1 are the same size and style as f10 and f8, and f18 is a 16-point
			// font.
			Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f10_b = new Font(getChineseFont(), 10, Font.NORMAL);
			Font f14 = new Font(getChineseFont(), 14, Font.NORMAL);
			Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);

			DataRow head = this.getTemplate().dataSet().head();
			// 声明一个5列的表
			PdfPTable table = new PdfPTable(5);
			table.getDefaultCell().setMinimumHeight(8);
			float width = document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight();
			table.setTotalWidth(width);
			// Width is the page width minus both margins, split 19:15:10:13:2.
			table.setWidths(new int[] { 19, 15, 10, 13, 2 });

			PdfPCell cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph("BA05-L2" + "  " + MyConfig.product().pdfSysName() + " 000-0000-0000", f8_1));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setColspan(5);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setColspan(4);
			// The page text spans the first four columns; the getTotalPage image fills the fifth.
			cell.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页" + "  ,", f8));
			table.addCell(cell);

			Image image = Image.getInstance(getTotalPage());
			cell = new PdfPCell(image);
			cell.setBorder(-1);
			cell.setRight(0);
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(5);
			// Negative top padding pulls the company name up toward the page-number row.
			cell.setPaddingTop(-5);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setPhrase(new Paragraph(head.getString("CorpName_"), f18));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(3);
			cell.setRowspan(2);
			// Left padding of 145 pushes the file name right within its three columns. Its rowspan
			// of 2 lets the version and file-number cells stack beside it.
			cell.setPaddingLeft(145);
			cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
			cell.setPhrase(new Paragraph(this.getTemplate().getFileName(), f14));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			cell.setPhrase(new Paragraph("版  本：A版", f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(2);
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph("文件编号：WH-RY-PD-004", f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(3);
			cell.setPadding(1);
			// TBNo_ is shown here only as text; this layout draws no barcode.
			String text1 = String.format("领料单号：%s 　　领料部门：%s　　领料日期：%s", head.getString("TBNo_"), head.getString("DeptName"), head.getFastDate("TBDate_"));
			cell.setPhrase(new Paragraph(text1, f10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(2);
			// Negative left padding pulls the ManageNo_ text left, toward the previous cell.
			cell.setPaddingLeft(-20);
			cell.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f10_b));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setColspan(5);
			cell.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), f10));
			table.addCell(cell);

			// 输出到固定位置
			table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}
}
