/*
 * Builds a PDF outsourcing order, or for corporation "214011" a smaller delivery note, from the
 * PrintTemplate's data set. The constructor sets margins, page size and file name; initColumns
 * chooses the body columns; outputTableSum adds a totals row whose cell spans must match those
 * columns; outputReportFoot adds a signature row; onEndPage draws a header table at a fixed
 * position when each page ends. The same comparison with "214011" appears in every method, so the
 * branches must be changed together.
 */
package site.obvoro.manufacture.mr.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.DateColumn;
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

public class TranWPReport extends AbstractTranReport {
	/**
	 * Read by every later method, and equals is called on it in the constructor, so a null corpNo
	 * fails there with a NullPointerException.
	 */
	private String corpNo;

	public TranWPReport(HttpServletResponse response, String corpNo) {
		super(response);
		// The 51 top margin keeps body content clear of the header that onEndPage writes starting
		// 10 units below the page top.
		this.getTemplate().setMarginTop(51);
		this.getTemplate().setMarginLeft(10);
		this.getTemplate().setMarginRight(15);
		this.corpNo = corpNo;

		// "214011" gets a 216 by 139 page titled 送货单; every other corpNo gets a 210 by 297 page
		// titled 委外订单.
		if (corpNo.equals("214011")) {
			this.getTemplate().setFileName("送货单");
			this.getTemplate().setPageWidth(216);
			this.getTemplate().setPageHeight(139);
		} else {
			this.getTemplate().setPageWidth(210);
			this.getTemplate().setPageHeight(297);
			this.getTemplate().setFileName("委外订单");
		}
	}

	@Override
	public void initColumns(PrintTemplate template) {
		// Widths are relative weights, and column order matters because outputTableSum places
		// totals by counting columns: the wide layout has 5 columns before Num_ and 10 in all, the
		// "214011" layout 4 before Num_ and 7 in all.
		template.addColumn(new StringColumn("It", "序", 2));
		if (!corpNo.equals("214011")) {
			template.addColumn(new StringColumn("OrdNo_", "订单号", 7));
			template.addColumn(new StringColumn("OrdIt_", "订序", 3));
			template.addColumn(new StringColumn("ManageNo_", "管理编号", 7));
			// Desc_ and Spec_ share one column here, which the "214011" layout splits into two.
			template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, "品名规格", 14));
			template.addColumn(new NumberColumn("Num_", "数量", 4));
			template.addColumn(new StringColumn("Unit_", "单位", 3));
			template.addColumn(new NumberColumn("OriUP_", "委外单价", 4));
			template.addColumn(new NumberColumn("OriAmount_", "金额", 4));
			template.addColumn(new DateColumn("TBDate_", "交期", 7));
		} else {
			template.addColumn(new StringColumn("ManageNo_", "管理编号", 7));
			template.addColumn(new StringColumn("Desc_", "品名", 10));
			template.addColumn(new StringColumn("Spec_", "规格", 6));
			template.addColumn(new NumberColumn("Num_", "数量", 5));
			template.addColumn(new StringColumn("Unit_", "单位", 3));
			template.addColumn(new StringColumn("Remark", "备注", 8));
		}

	}

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		// One cell object is reconfigured before each addCell, so colspan and alignment are set
		// again for each cell the row needs.
		PdfPCell cell = createDataCell();
		// Totals both fields over every row of the template's data set, though OriAmount_ is
		// printed only in the wide layout.
		SumRecord sum = new SumRecord(getTemplate().dataSet());
		sum.addField(new String[] { "Num_", "OriAmount_" });
		sum.run();

		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Paragraph("汇总：", getFont10()));
		if (!corpNo.equals("214011")) {
			// Label spans It through 品名规格 (5 columns) or It through 规格 (4), putting the Num_ total
			// under 数量.
			cell.setColspan(5);
		} else {
			cell.setColspan(4);
		}
		tableBody.addCell(cell);

		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		// "#.##" drops trailing zeros, e.g. 12.50 prints as "12.5" and 3.0 as "3".
		cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("Num_")), getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// Blank cells under 单位 and then 委外单价 or 备注; in the "214011" layout the row ends here at
		// 4+1+1+1 = 7 cells.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);

		// Adds the amount total under 金额 and a blank under 交期, giving 5+1+1+1+1+1 = 10.
		if (!corpNo.equals("214011")) {
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
			cell.setColspan(1);
			tableBody.addCell(cell);
			cell.setPhrase(new Paragraph("", getFont10()));
			cell.setColspan(1);
			tableBody.addCell(cell);
		}
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setKeepTogether(true);

		PdfPCell cell = new PdfPCell();
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorder(PdfPCell.UNDEFINED);

		DataRow head = dataSet.head();

		// A blank full-width row with 6 top padding spaces the signature row below the table.
		cell.setPhrase(new Paragraph("", getFont10()));
		cell.setPaddingTop(6);
		cell.setColspan(4);
		table.addCell(cell);

		cell.setColspan(1);
		cell.setPhrase(new Paragraph("审核：", getFont10()));
		table.addCell(cell);
		// The second slot is 仓管 for "214011" and empty otherwise; the last slot shows the head's
		// PrintUser_ as 制单 or 打印.
		if (corpNo.equals("214011")) {
			cell.setPhrase(new Paragraph("仓管：", getFont10()));
		} else {
			cell.setPhrase(new Paragraph("", getFont10()));
		}
		table.addCell(cell);
		cell.setPhrase(new Paragraph("收货人：", getFont10()));
		table.addCell(cell);
		if (corpNo.equals("214011")) {
			cell.setPhrase(new Paragraph(String.format("制单：%s", head.getString("PrintUser_")), getFont10()));
		} else {
			cell.setPhrase(new Paragraph(String.format("打印：%s", head.getString("PrintUser_")), getFont10()));
		}
		table.addCell(cell);
		return table;
	}
	

	@Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            
            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(8f);
            // Header width equals the page width minus both template margins, so it lines up with
            // the body.
            float totalWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();

            table.setTotalWidth(totalWidth);
            // Weights 19:15:13:2 leave a narrow fourth column for the total-page image.
            table.setWidths(new int[]{19, 15, 13, 2});
            
            PdfPCell cell;
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_TOP);
            // The title spans two columns and two rows, so the right-hand columns hold the code
            // line on the first row and the page number with the total-page image on the second.
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f18));
            table.addCell(cell);
            
            // 第一行 
            PdfPCell cell1;
            cell1 = new PdfPCell();
            cell1.setBorder(PdfPCell.UNDEFINED);
            cell1.setPhrase(new Paragraph("OP04-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000",f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(2);
            table.addCell(cell1);
            
            PdfPCell cell3;
            cell3 = new PdfPCell();
            cell3.setBorder(PdfPCell.UNDEFINED);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            // Ends with a comma so the following image cell completes the page text.
            cell3.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  " + ",", f8));
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell3.setColspan(1);
        	table.addCell(cell3);
        	
        	// 总页数占位图，在文档关闭时填入
        	PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
        	cell4.setBorder(PdfPCell.UNDEFINED);
        	cell4.setRight(0);
        	table.addCell(cell4);
        	
        	PdfPCell cell9; 
            cell9 = new PdfPCell();
    		cell9.setBorder(PdfPCell.UNDEFINED);
    		cell9.setColspan(4);
    		cell9.setPaddingLeft(2f);
    		// The order date is today's date from new Datetime(), not a value from the data set.
    		cell9.setPhrase(new Paragraph(String.format("加工单位：%s　　　 下单日期：%s",
    				head.getString("DeptName_"), new Datetime().getDate()), f10));
    		table.addCell(cell9);

            // Rows 0 up to 9 cover all three header rows; writing to direct content places them
            // outside the document flow, inside the space the top margin reserves.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight()-10, writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so failures from setWidths or
            // Image.getInstance are rethrown unchecked.
            throw new ExceptionConverter(e);
        }
    }
}
