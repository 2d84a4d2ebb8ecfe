/*
 * Builds a PDF production-schedule report on top of AbstractTranReport. The constructor sets the
 * file name and margins, and initColumns binds twelve columns to dataset fields. outputTableSum
 * appends rows after the data rows: a totals row, a signature row, fixed production instructions
 * and a print timestamp. onEndPage draws a two-row title block into the top margin of every page.
 * The 53-point top margin is what leaves room for that block, which is drawn 13 points below the
 * page top.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;

public class TranMKProcTaskReport_214011 extends AbstractTranReport {

	public TranMKProcTaskReport_214011(HttpServletResponse response) {
		super(response);
		this.getTemplate().setFileName("排期表");
		// This top margin must stay larger than the header table that onEndPage draws at page
		// height minus 13, or the header overlaps the first data row.
		this.getTemplate().setMarginTop(53);
		this.getTemplate().setMarginBottom(10);
		this.getTemplate().setMarginLeft(15);
		this.getTemplate().setMarginRight(15);
	}

	/**
	 * The widths are relative weights that sum to 61. outputTableSum assumes exactly these twelve
	 * columns in this order: its totals row fills 4 + 1 + 1 + 6 = 12 cells.
	 */
	@Override
	public void initColumns(PrintTemplate printTemplate) {
		printTemplate.addColumn(new StringColumn("RecNo", "序", 3)); //序
		printTemplate.addColumn(new StringColumn("TBDate_", "日期", 4)); //日期
		printTemplate.addColumn(new StringColumn("Desc_", "型号", 10)); //型号
		printTemplate.addColumn(new StringColumn("Spec_", "颜色", 5)); //颜色
		printTemplate.addColumn(new NumberColumn("MakeNum_", "数量", 4)); //数量
		printTemplate.addColumn(new NumberColumn("InNum_", "已交", 4)); //已交
		printTemplate.addColumn(new StringColumn("PartType_", "模号", 4)); //模号
		printTemplate.addColumn(new StringColumn("UseMaterial", "用料", 7)); //用料
		printTemplate.addColumn(new StringColumn("TonerNo", "色粉", 7)); //色粉
		printTemplate.addColumn(new StringColumn("MachineNo", "机台号", 4)); //机台号
		printTemplate.addColumn(new StringColumn("FinishDate", "完工时间", 5)); //完工时间
		printTemplate.addColumn(new StringColumn("EnDesc_", "备注", 4)); //备注
	}

	@Override
	public void outputTableSum(PdfPTable table) {
		// One cell object is reused for every row below. Alignment, colspan and border persist
		// from one addCell to the next unless reset, so each row sets what it needs before adding.
		PdfPCell cell = createDataCell();
		DataSet dataSet = getTemplate().dataSet();
		// 数量合计
		SumRecord sumRecord = new SumRecord(getTemplate().dataSet());
		// Totals are computed over every row of the template's dataset for the quantity and
		// delivered fields only.
		sumRecord.addField(new String[]{"MakeNum_", "InNum_"});
		sumRecord.run();

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph("合计数量：", getFont10()));
		// The label spans the first four columns (序, 日期, 型号, 颜色), so the two totals fall under 数量
		// and 已交.
		cell.setColspan(4);
		table.addCell(cell);
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("MakeNum_")), getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		// A delivered total of zero prints as a blank rather than "0".
		if(sumRecord.getDouble("InNum_") == 0){
			cell.setPhrase(new Paragraph(" ", getFont10()));
		}else {
			cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sumRecord.getDouble("InNum_")), getFont10()));
		}
		cell.setColspan(1);
		table.addCell(cell);
		// These six empty cells cover 模号 through 备注, completing the 12-column row.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		table.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		// The creator name comes from the dataset head's UserName_. The other signer slots are
		// left blank for handwriting, and the full-width span of 12 keeps this on one line.
		cell.setPhrase(new Paragraph(String.format("制表人：%s　　　　品质主管：　　　　　A班领班：　　　　　B班领班：　　　　　采购经理签名：", dataSet.head().getString("UserName_")), getFont10()));
		cell.setColspan(12);
		table.addCell(cell);

		// Alignment is reset to centre because the signature row left the shared cell
		// left-aligned.
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph("亮黑，亮红产品冷了再装胶袋，白色水口不能配其他颜色，所有啤货不要打油，注意油污，质量必须OK", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("细沙白色素材所有折叠款需要装袋子，生产所有白色面盖不加水口（加水口黑点太多）", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("注：底盖料不能用黑种配料，杂料不能混太多，水口不能超过3KG", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("2款产品共用同一模，排产1款需塞住另一边生产，排产2款方可1出2生产", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("注：生产的所有面盖、底盖3-6小时必须做严格的装配测试", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("磨砂透色素材生产注意：缩水、困气、发白、批锋、发黄、尺寸、透明度等事项", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
		cell.setPhrase(new Paragraph("所有透明/透色都要加脱模粉 比例：25kg材料配15克脱模粉", getFont10()));
		cell.setColspan(12);
		table.addCell(cell);

		// The final row changes the shared cell's border and right-aligns the time at which the
		// report is generated.
		cell.setBorder(-1);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setPhrase(new Paragraph(new Datetime().toString(), getFont10()));
		cell.setColspan(12);
		table.addCell(cell);
	}

	/**
	 * No foot table is supplied for this report.
	 */
	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		return null;
	}

	/**
	 * Called at the end of each page. Page width minus the 15-point left and right margins gives
	 * the header the same width as the body.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			Font font15 = new Font(getChineseFont(), 15, Font.NORMAL);
			Font font13 = new Font(getChineseFont(), 13, Font.NORMAL);
			PdfPTable table = new PdfPTable(6);
			table.getDefaultCell().setMinimumHeight(6);
			table.setTotalWidth(document.getPageSize().getWidth()
					- getTemplate().getMarginLeft() - getTemplate().getMarginRight());
			// Both header rows span all six columns, so these weights do not change where anything
			// appears.
			table.setWidths(new int[]{15, 25, 18, 15, 10, 5});
			//表头标题
			PdfPCell cell = new PdfPCell();
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(6);
			cell.setUseAscender(true);
			cell.setMinimumHeight(20);
			cell.setPhrase(new Paragraph("华岳生产排期表", font15));
			table.addCell(cell);

			cell = new PdfPCell();
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setColspan(6);
			cell.setUseAscender(true);
			cell.setMinimumHeight(20);
			// The notice row drops its bottom border.
			cell.disableBorderSide(Rectangle.BOTTOM);
			cell.setPhrase(new Paragraph("严格按生产任务数量生产（正负20%）超出标准扣生产效率分数", font13));
			table.addCell(cell);

			// Rows 0 to 10 are requested, but only the two built here exist. The table is written
			// at the left margin directly onto the page canvas.
			table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 13,
					writer.getDirectContent());
		} catch (Exception e) {
			// Checked exceptions from fonts or setWidths are rethrown as iText's unchecked
			// ExceptionConverter.
			throw new ExceptionConverter(e);
		}
	}
}
