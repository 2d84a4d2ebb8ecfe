/*
 * Builds the same work-report PDF as TranBOMDPReport with a more compact header. The constructor
 * sets a top margin of 85 instead of 120, and the body columns are identical. The totals row adds
 * a summed quantity next to the summed amount, and the footer names a receiver rather than stock
 * preparation. onEndPage runs as the page-end event and reads the dataset head row. It puts the
 * company title, form code, page count, department line and a taller barcode of TBNo_ at the top
 * of every page.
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

public class TranBOMDPReport_OP01 extends AbstractTranReport {

	public TranBOMDPReport_OP01(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName("报工单");
		// This smaller margin matches the shorter header drawn in onEndPage.
		this.getTemplate().setMarginTop(85);
	}

	@Override
	public void initColumns(PrintTemplate template) {
		template.addColumn(new StringColumn("It_", "序", 2));
		template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 17).setAlign("left"));
		template.addColumn(new NumberColumn("Num_", "数量", 3));
		template.addColumn(new StringColumn("Unit_", "单位", 3));
		template.addColumn(new NumberColumn("OriUP_", "单价", 3));
		template.addColumn(new NumberColumn("Amount_", "金额", 6));
		template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));
	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// The single cell is reused for every slot, so each setter stays in effect until it is
		// changed again.
		PdfPCell cell = this.createDataCell();
		// Both Amount_ and Num_ are totalled over the dataset rows; run must finish before either
		// getDouble call.
		SumRecord sumTable = new SumRecord(getTemplate().dataSet());
		sumTable.addField("Amount_");
		sumTable.addField("Num_");
		sumTable.run();
		cell.setPhrase(new Paragraph(" 汇总：", this.getFont10()));
		// The label spans 序 and 品名规格, so the quantity total falls under 数量 and the amount total
		// under 金额.
		cell.setColspan(2);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		tableBody.addCell(cell);

		// Without resetting colspan and alignment, the later cells would keep spanning two columns
		// and aligning left.
		cell.setColspan(1);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// For example, line quantities 2 and 3.5 give 5.5 under 数量.
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumTable.getDouble("Num_")), this.getFont10()));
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
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		// FootRemark takes the first row across all five columns; keep-together keeps the whole
		// signature block on one page.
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

		// Back to one column each so the five signature cells fill the second row.
		cell.setColspan(1);
		cell.setPhrase(new Paragraph("审核：", this.getFont10()));
		table.addCell(cell);

		cell.setPhrase(new Paragraph("收货人：", this.getFont10()));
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

			PdfPTable table = new PdfPTable(4);
			table.getDefaultCell().setMinimumHeight(8f);
			float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
			table.setTotalWidth(width);
			// The width equals the printable area between the template margins; the 19:15:13:2
			// weights give the total-page image the narrowest column.
			table.setWidths(new int[] { 19, 15, 13, 2 });

			PdfPCell cell2 = new PdfPCell();
			cell2.setBorder(-1);
			cell2.setHorizontalAlignment(Element.ALIGN_TOP);
			cell2.setColspan(2);
			// The title occupies columns 1 and 2 of the first two rows, so the next three cells
			// fill columns 3 and 4 beside it.
			cell2.setRowspan(2);
			cell2.setPhrase(new Paragraph(headIn.getString("CorpName_") + this.getTemplate().getFileName(), font18Normal));
			table.addCell(cell2);
			
			PdfPCell cell1 = new PdfPCell();
			cell1.setBorder(-1);
			cell1.setPhrase(new Paragraph("OP01-A4  " + MyConfig.product().pdfSysName() + " 0000-00000000", font8_1Normal));
			cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
			// The form code sits right-aligned in columns 3 and 4 of the first row, beside the
			// title.
			cell1.setColspan(2);
			table.addCell(cell1);

			PdfPCell cell31 = new PdfPCell();
			cell31.setBorder(-1);
			cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
			// On page 2 this reads 第2页  , followed by the total-page image in column 4.
			cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", font8Normal));
			table.addCell(cell31);

			// total page count placeholder, filled in when the document closes
			PdfPCell cell41 = new PdfPCell(Image.getInstance(this.getTotalPage()));
			cell41.setBorder(-1);
			cell41.setRight(0);
			table.addCell(cell41);

			PdfPCell cell7 = new PdfPCell();
			cell7.setBorder(-1);
			cell7.setColspan(2);
			cell7.setPaddingTop(10f);
			// Department, report date and receiving department share one line below the title.
			String str = String.format("报工部门：%s  报工日期：%s  转至部门：%s", 
					headIn.getString("DeptName_"),
					headIn.getFastDate("TBDate_"),
					headIn.getString("TakeDeptName_"));
			cell7.setPhrase(new Paragraph(str, font10Normal));
			table.addCell(cell7);

			PdfPCell cell51 = new PdfPCell();
			cell51.setBorder(-1);
			cell51.setPaddingLeft(34f);
			cell51.setColspan(2);
			// The barcode spans three rows in columns 3 and 4; the left padding shifts it right,
			// and its bars are taller than in TranBOMDPReport.
			cell51.setRowspan(3);
			PdfContentByte cb = writer.getDirectContentUnder();
			Barcode128 code128 = new Barcode128();
			code128.setCode(headIn.getString("TBNo_"));
			code128.setBarHeight(18.0f);
			Image image = code128.createImageWithBarcode(cb, null, null);
			cell51.setImage(image);
			table.addCell(cell51);

			PdfPCell cell9 = new PdfPCell();
			cell9.setBorder(-1);
			cell9.setColspan(4);
			cell9.setPaddingTop(5f);
			cell9.setPhrase(new Paragraph(String.format("备注说明 ：%s", headIn.getString("Remark_")), font10Normal));
			table.addCell(cell9);

			PdfPCell cell101 = new PdfPCell();
			cell101.setBorder(-1);
			cell101.setColspan(4);
			cell101.setPadding(1f);
			// A one-space phrase gives the last row the height of a text line.
			cell101.setPhrase(new Paragraph(" ", font10Normal));
			table.addCell(cell101);
			
			// The header is drawn at fixed coordinates, top-left at the left margin and 20 units
			// below the page top, outside the document flow.
			table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
		} catch (Exception de) {
			// Page events cannot throw checked exceptions, so any font, image or barcode failure
			// is wrapped unchecked.
			throw new ExceptionConverter(de);
		}
	}
}
