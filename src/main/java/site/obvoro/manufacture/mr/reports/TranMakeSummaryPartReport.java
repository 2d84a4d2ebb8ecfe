/*
 * Builds a landscape PDF parts list on AbstractTranReport, with ten columns bound to dataset
 * fields. After the data rows, a summary row totals Num_. At the end of every page, onEndPage
 * draws a header table into the 65-point top margin. The header holds a title made of the head
 * row's CorpName_ plus the file name, a page number followed by a total-page image, and a row with
 * the reviewer, customer, issue and creator fields. All header values come from the dataset head,
 * not the detail rows.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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

import site.obvoro.common.core.AbstractTranReport;

public class TranMakeSummaryPartReport extends AbstractTranReport {

	public TranMakeSummaryPartReport(HttpServletResponse response) {
		super(response);
		this.getTemplate().setBroadwise(true); // 打印模式切换为横向
		this.getTemplate().setMarginTop(65);
		this.getTemplate().setMarginLeft(10);
		this.getTemplate().setMarginRight(10);
		// The 65-point top margin holds the two-row header drawn 20 points below the page top.
		// Shrinking it would let the header cover data.
		this.getTemplate().setMarginBottom(25);
		this.getTemplate().setFileName("生产通知单");
	}

	/**
	 * The weights sum to 65. outputTableSum assumes these ten columns: 6 + 1 + 3 cells = 10.
	 */
	@Override
	public void initColumns(PrintTemplate printTemplate) {
		printTemplate.addColumn(new StringColumn("It_", "序", 2)); // 2
		printTemplate.addColumn(new StringColumn("EnDesc_", "箱号", 7)); // 7
		printTemplate.addColumn(new StringColumn("Desc_", "部件名称", 12).setAlign("left")); // 12
		printTemplate.addColumn(new StringColumn("Spec_", "部件规格", 6).setAlign("left")); // 6
		printTemplate.addColumn(new NumberColumn("AssNum_", "单套数量", 4)); // 4
		printTemplate.addColumn(new NumberColumn("OrderNum", "订单数量", 4)); // 4
		printTemplate.addColumn(new NumberColumn("Num_", "总数量", 4)); // 4
		printTemplate.addColumn(new StringColumn("PartType_", "材质", 6)); // 6
		printTemplate.addColumn(new StringColumn("Remark_", "生产工艺", 10).setAlign("left")); // 10
		printTemplate.addColumn(new StringColumn("Remark", "备注", 10).setAlign("left")); // 10
	}

	@Override
	public void outputTableSum(PdfPTable table) {
		PdfPCell cell = createDataCell();
		DataSet dataSet = getTemplate().dataSet();
		// 总数量合计
		SumRecord sumRecord = new SumRecord(dataSet);
		// Only the total quantity field is summed.
		sumRecord.addField("Num_");
		sumRecord.run();

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph("汇总：", getFont10()));
		// The label spans the first six columns (序 through 订单数量), so the sum sits under 总数量, the
		// seventh column.
		cell.setColspan(6);
		table.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		// The colspan is set back to 1 here and stays 1 for the next two blanks, which fill 材质,
		// 生产工艺 and 备注.
		cell.setPhrase(new Paragraph(" ", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph(" ", getFont10()));
		table.addCell(cell);
		cell.setPhrase(new Paragraph(" ", getFont10()));
		table.addCell(cell);

	}

	/**
	 * No foot table is supplied for this report.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		return null;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			// 准备页眉需要使用的字体
			Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
			Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
			Font font11 = new Font(getChineseFont(), 11, Font.NORMAL);
			Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
			// Header text is read from the dataset head row on every page, so it repeats unchanged
			// across pages.
			DataRow dataRow = getTemplate().dataSet().head();

			// 初始化页眉表格
			PdfPTable table = new PdfPTable(5);
			// 设置默认高度为5
			table.getDefaultCell().setMinimumHeight(5);
			// 将表格宽度设置为页面宽度 - 左右空白
			table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
					- getTemplate().getMarginRight());
			// Weights sum to 40. The first row is title (3) + page text (1) + total-page image (1)
			// = 5, and the second row is 1 + 1 + 1 + 2 = 5. The colspans must keep each row at
			// five.
			table.setWidths(new int[] { 10, 10, 15, 3, 2 });

			// 标题
			PdfPCell cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setColspan(3);
			cell.setPaddingLeft(40);
			// The title is CorpName_ joined directly to the file name set in the constructor.
			cell.setPhrase(new Paragraph(String.format("%s%s", dataRow.getString("CorpName_"), getTemplate().getFileName()), font16));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setBorder(-1);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			// The page text is right-aligned and ends with a comma so it reads together with the
			// total-page image in the next, left-aligned cell.
			cell.setPhrase(new Paragraph(String.format("第%d页 ,", writer.getPageNumber()), font8));
			table.addCell(cell);

			// The page total is supplied by getTotalPage() as an image rather than as text.
			PdfPCell cell1 = new PdfPCell(Image.getInstance(getTotalPage()));
			cell1.setBorder(-1);
			cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell1.setRight(0);
			table.addCell(cell1);

			cell = new PdfPCell();
			cell.setColspan(1);
			cell.setPaddingTop(10);
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph("审核：", font10));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(1);
			cell.setPaddingTop(10);
			cell.setBorder(-1);
			cell.setPhrase(new Paragraph(String.format("客户：%s", dataRow.getString("CusName_")), font11));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setColspan(1);
			cell.setPaddingTop(10);
			cell.setBorder(-1);
			// Negative left padding pulls this text 20 points toward the previous cell. The
			// creator cell below uses the same offset.
			cell.setPaddingLeft(-20);
			cell.setPhrase(new Paragraph(String.format("期号：%s", dataRow.getString("Issue")), font11));
			table.addCell(cell);

			cell = new PdfPCell();
			// A span of 2 takes up the last two narrow columns so the second row totals five.
			cell.setColspan(2);
			cell.setPaddingTop(10);
			cell.setBorder(-1);
			cell.setPaddingLeft(-20);
			cell.setPhrase(new Paragraph(String.format("制单：%s", dataRow.getString("AppUser_")), font10));
			table.addCell(cell);
			
			// 设置表格的位置
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 20,
					writer.getDirectContent());
		} catch (Exception e) {
			// Checked exceptions from Image.getInstance, fonts or setWidths are rethrown as
			// iText's unchecked ExceptionConverter.
			throw new ExceptionConverter(e);
		}
	}
}
