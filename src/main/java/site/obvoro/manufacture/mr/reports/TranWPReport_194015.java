/*
 * Builds the PDF for an outsourcing order on top of AbstractTranReport. The constructor sets the
 * file name and page geometry, initColumns defines the nine body columns, and outputTableSum
 * appends a totals row whose column spans must add up to those nine columns. outputReportFoot
 * returns a table with the contract terms and a signature block, using the head row of the DataSet
 * passed to it. onEndPage draws a header at a fixed position near the top of the page from the
 * head row of the template's data set, plus the current page number.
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
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranWPReport_194015 extends AbstractTranReport {
    /**
     * Used only to log a failure to set the footer's column widths.
     */
    private static final Logger log = LoggerFactory.getLogger(TranWPReport_194015.class);

    public TranWPReport_194015(HttpServletResponse resp) {
        super(resp);
        // The title "委 外 订 单" in the header drawn by onEndPage is the same phrase, spaced out.
        this.getTemplate().setFileName("委外订单");
        // The large top margin keeps the body below the header, which onEndPage draws at a fixed
        // position starting 20 units under the page top.
        this.getTemplate().setMarginTop(200);
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate tem) {
        // The third argument is each column's width value. The nine values sum to 53, so 品名规格, at
        // 14, is the widest.
        tem.addColumn(new StringColumn("It", "序", 2));
        tem.addColumn(new StringColumn("OrdNo_", "订单号", 6));
        tem.addColumn(new StringColumn("OrdIt_", "订序", 3));
        // Reads Desc_ and Spec_ into a single column under one header.
        tem.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 14));
        tem.addColumn(new NumberColumn("Num_", "数量", 5));
        tem.addColumn(new StringColumn("Unit_", "单位", 3));
        tem.addColumn(new NumberColumn("OriUP_", "委外单价", 5));
        tem.addColumn(new NumberColumn("OriAmount_", "金额", 5));
        tem.addColumn(new DateColumn("TBDate_", "到货期限", 10));
    }


    @Override
    public void outputTableSum(PdfPTable body) {
        PdfPCell cell = createDataCell();
        // The sum covers every row of the template's data set. run() must come after addField and
        // before the getDouble reads below.
        SumRecord record = new SumRecord(getTemplate().dataSet());

        record.addField(new String[]{"Num_", "OriAmount_"});
        record.run();

        cell.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(" 汇总：", getFont10()));
        // A span of 4 covers 序, 订单号, 订序 and 品名规格, so the next cell lands under 数量.
        cell.setColspan(4);
        body.addCell(cell);

        // The same cell object is reused for every cell in this row. Alignment and colspan stay as
        // last set, so each cell resets its colspan to 1 to undo the 4.
        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("Num_")), getFont10()));
        cell.setColspan(1);
        body.addCell(cell);

        // These two blanks sit under 单位 and 委外单价, because a unit price has no meaningful total.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        body.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        body.addCell(cell);

        cell.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        // Still centered from the earlier setting. The total amount lands under 金额.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", record.getDouble("OriAmount_")), getFont10()));
        cell.setColspan(1);
        body.addCell(cell);

        // This is the blank under 到货期限. The spans add up to 4+1+1+1+1+1=9, which matches the nine
        // columns.
        cell.setPhrase(new Paragraph("", getFont10()));
        cell.setColspan(1);
        body.addCell(cell);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataIn) {
        // Each signature row is label, value, gap, label, value. The widths 14, 28, 10, 14 and 30
        // follow that pattern.
        PdfPTable table = new PdfPTable(5);

        Font f12 = new Font(getChineseFont(), 11, Font.NORMAL);

        table.setWidthPercentage(100f);   //宽度100%填充
        try {
            // setWidths throws DocumentException if the count differs from the five columns. The
            // error is only logged, and the table is still returned.
            table.setWidths(new int[]{14, 28, 10, 14, 30});
        } catch (DocumentException e) {
            log.error(e.getMessage(), e);
        }
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText not to split the terms and signatures across a page break.
        table.setKeepTogether(true);

        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setBorder(-1);
        cell.setPaddingTop(5);
        // These fixed terms cover delivery, acceptance, payment, warranty, late-delivery
        // penalties, disputes and a two-day reply rule. No data field feeds into this text.
        cell.setPhrase(new Paragraph("一.交货期限、地址、方式及质量要求：\n" +
                "1.产品符合欧盟标准：ROSH √ ，   REACH 囗\n" +
                "2.交货地点：示例省示例县示例镇（甲方公司所在地）\n" +
                "3.交货方式/运费：乙方自理\n" +
                "4.交货期限：按标体各个货物规定\n" +
                "5.质量要求：外贸订单，符合标准，尺寸准确（按图纸或样品生产），表面光洁，无污渍，无碰伤划痕，不发霉变质，不生锈，保证质量，产品达标\n" +
                "6.包装要求：数量准确，标准统一，包装牢固，搬运不破损\n" +
                "二.验收：\n" +
                "1.验货地址：示例电器有限公司\n" +
                "2.生产前需甲方样品确认后，乙方生产大货，并在交货时易碎品多备1%作为备品以便检验发现不良及时替换。\n" +
                "3.送货时必须附有送货单，且送货单需注明我司货号、交货数量等信息，否则我司拒收\n" +
                "三.付款条件：货到验收合格，入库开局入库单，每月20日-25日结账，货款必需开具13%的增值税票。\n" +
                "四.保证责任：乙方保证产品质量，完全按甲方要求生产，若有不良的产品全数退换，并赔偿甲方的损失。\n" +
                "五.罚则：保证如期交货，不得推迟，若在允许迟交范围内还未交货，则超过1天扣订单金额的1%，超过2天扣2%，超过3天扣3%，以此类推；乙方延误了交期，甲方有权取消部分或全部订单，由此对甲方造成的一切经济损失由乙方全部承担。\n" +
                "六.解决合同纠纷方式：由甲方所在地经济合同仲裁机关或人民法院起诉\n" +
                "七.乙方接单后，需在2天内答复，否则做生效处理\n", f12));
        // Spans all five columns, so the signature rows start on a fresh row.
        cell.setColspan(5);
        table.addCell(cell);

        DataRow head = dataIn.head();
        PdfPCell cell11 = new PdfPCell();
        cell11.setBorder(-1);
        // The 40-unit top padding on this first signature row leaves space above it, separating it
        // from the terms.
        cell11.setPaddingTop(40f);
        cell11.setPhrase(new Paragraph("甲方：", f12));
        table.addCell(cell11);

        PdfPCell cell21 = new PdfPCell();
        cell21.setBorder(-1);
        cell21.setPaddingTop(40f);
        // Party A's name comes from CorpName_ in the head row of dataIn. The bottom border draws
        // it as a signed line.
        cell21.setPhrase(new Paragraph(head.getString("CorpName_"), f12));
        cell21.setBorderWidthBottom(0.3f);
        table.addCell(cell21);

        // This single blank cell is reused as the gap column in each row that needs one.
        PdfPCell cellSpace = new PdfPCell();
        cellSpace.setBorder(-1);
        cell21.setPaddingTop(40f);
        cellSpace.setPhrase(new Paragraph("", f12));
        table.addCell(cellSpace);

        PdfPCell cell41 = new PdfPCell();
        cell41.setBorder(-1);
        cell41.setPaddingTop(40f);
        cell41.setPhrase(new Paragraph("乙方：", f12));
        cell41.setColspan(1);
        table.addCell(cell41);
        // This blank underlined cell is reused for each of Party B's fill-in fields: name, phone
        // and contact.
        PdfPCell cellUnderLine = new PdfPCell();
        cellUnderLine.setBorder(-1);
        cellUnderLine.setPhrase(new Paragraph("", f12));
        cellUnderLine.setBorderWidthBottom(0.3f);
        table.addCell(cellUnderLine);

        // Second row: general manager name, gap, and a phone line for Party B.
        PdfPCell cell51 = new PdfPCell();
        cell51.setBorder(-1);
        cell51.setPhrase(new Paragraph("总经理：", f12));
        table.addCell(cell51);
        PdfPCell cell61 = new PdfPCell();
        cell61.setBorder(-1);
        cell61.setPhrase(new Paragraph("王明", f12));
        cell61.setBorderWidthBottom(0.3f);
        table.addCell(cell61);
        table.addCell(cellSpace);

        PdfPCell cell71 = new PdfPCell();
        cell71.setBorder(-1);
        cell71.setPhrase(new Paragraph("电话：", f12));
        table.addCell(cell71);
        table.addCell(cellUnderLine);

        // Third row: purchaser line, gap, and contact line.
        PdfPCell cell81 = new PdfPCell();
        cell81.setBorder(-1);
        cell81.setPhrase(new Paragraph("采购：", f12));
        table.addCell(cell81);
        table.addCell(cellUnderLine);
        table.addCell(cellSpace);
        PdfPCell cell91 = new PdfPCell();
        cell91.setBorder(-1);
        cell91.setPhrase(new Paragraph("联系人：", f12));
        table.addCell(cell91);
        table.addCell(cellUnderLine);
        // Fourth row: a phone label with fixed numbers, then a blank cell spanning 3 to finish the
        // row (2+3=5).
        PdfPCell cell101 = new PdfPCell();
        cell101.setBorder(-1);
        cell101.setPhrase(new Paragraph("电话：", f12));
        table.addCell(cell101);
        PdfPCell cell111 = new PdfPCell();
        cell111.setBorder(-1);
        cell111.setPhrase(new Paragraph("00000001 传真：00000002", f12));
        cell111.setBorderWidthBottom(0.3f);
        table.addCell(cell111);

        PdfPCell cell121 = new PdfPCell();
        cell121.setBorder(-1);
        cell121.setPhrase(new Paragraph("", f12));
        cell121.setColspan(3);
        table.addCell(cell121);

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // Despite its name, f22_B uses normal weight. It is used only for the company name.
            Font f22_B = new Font(getChineseFont(), 22, Font.NORMAL);
            Font f12 = new Font(getChineseFont(), 12, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8_1 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 18, Font.NORMAL);
            // Header values come from the template's data set head row, not from a DataSet passed
            // in as in outputReportFoot.
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(6);

            // 加载表头
            table.getDefaultCell().setMinimumHeight(5);

            // Matches the body's printable width: page width minus the left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // The last two narrow columns, 4 and 3, hold the page number text and the total-page
            // image.
            table.setWidths(new int[]{19, 15, 13, 13, 4, 3});

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            // First row: a right-aligned form code with the system name from MyConfig, across all
            // six columns.
            cell1.setPhrase(new Paragraph("DA28-A4  " + MyConfig.product().pdfSysName() + " 000-00000000", f8_1));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(6);
            table.addCell(cell1);
            // 加载表格
            PdfPCell cell2 = new PdfPCell();
            // Spanning 4 columns and 2 rows, the company name takes columns 1–4 of both the second
            // and third rows.
            cell2.setBorder(-1);
            cell2.setColspan(4);
            cell2.setRowspan(2);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setPaddingLeft(65f);
            cell2.setPaddingBottom(10f);
            cell2.setPhrase(new Paragraph(String.format("%s",
                    head.getString("CorpName_")), f22_B));
            table.addCell(cell2);
            PdfPCell cell31 = new PdfPCell();
            cell31.setBorder(-1);
            cell31.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell31.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // writer.getPageNumber() gives the current page's number.
            cell31.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页,", f8));
            table.addCell(cell31);

            // The image built from getTotalPage() sits in the last column, right after the page
            // number text.
            PdfPCell cell41 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell41.setBorder(-1);
            cell41.setRight(0);
            table.addCell(cell41);

            // Fills columns 5–6 of the third row, because the company-name cell still holds
            // columns 1–4.
            PdfPCell cell51 = new PdfPCell();
            cell51.setBorder(-1);
            cell51.setColspan(2);
            cell51.setPhrase(new Paragraph("", getFont10()));
            table.addCell(cell51);

            // Address and postcode share a row (2+4 columns), and so do phone and fax below.
            PdfPCell cell61 = new PdfPCell();
            cell61.setBorder(-1);
            cell61.setColspan(2);
            cell61.setPaddingLeft(50f);
            cell61.setPhrase(new Paragraph("地址（Add）：示例省示例县示例镇", f12));
            table.addCell(cell61);

            PdfPCell cell71 = new PdfPCell();
            cell71.setBorder(-1);
            cell71.setColspan(4);
            cell71.setPhrase(new Paragraph("邮编（Postcode）：000000", f12));
            table.addCell(cell71);

            PdfPCell cell20 = new PdfPCell();
            cell20.setBorder(-1);
            cell20.setColspan(2);
            cell20.setPaddingLeft(50f);
            cell20.setPhrase(new Paragraph("电话（Tel）：0086-000-00000003", f12));
            table.addCell(cell20);

            PdfPCell cell21 = new PdfPCell();
            cell21.setBorder(-1);
            cell21.setColspan(4);
            cell21.setPhrase(new Paragraph("传真（Fax）：0086-000-00000004", f12));
            table.addCell(cell21);

            // A row of em dashes at 18 points draws a rule under the contact details.
            PdfPCell cell91 = new PdfPCell();
            cell91.setBorder(-1);
            cell91.setPaddingLeft(45f);
            cell91.setColspan(6);
            cell91.setPhrase(new Paragraph("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", f18));
            table.addCell(cell91);

            // Spanning all 6 columns and 2 rows, the title fills two whole rows, so the next cell
            // starts a new row.
            PdfPCell cell22 = new PdfPCell();
            cell22.setBorder(-1);
            cell22.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell22.setPaddingLeft(15f);
            cell22.setColspan(6);
            cell22.setRowspan(2);
            cell22.setPaddingBottom(10f);
            cell22.setPhrase(new Paragraph("委 外 订 单", f18));
            table.addCell(cell22);

            PdfPCell cell111 = new PdfPCell();
            cell111.setBorder(-1);
            cell111.setColspan(3);
            // Party A (buyer) comes from CorpName_, and Party B (seller) from DeptName_ in the
            // same head row.
            cell111.setPhrase(new Paragraph(String.format("甲方（买方）：%s", head.getString("CorpName_")), f12));
            table.addCell(cell111);

            PdfPCell cell121 = new PdfPCell();
            cell121.setBorder(-1);
            cell121.setColspan(3);
            cell121.setPhrase(new Paragraph("", f12));
            table.addCell(cell121);

            PdfPCell cell131 = new PdfPCell();
            cell131.setBorder(-1);
            cell131.setColspan(3);
            cell131.setPhrase(new Paragraph(String.format("乙方（卖方）：%s", head.getString("DeptName_")), f12));
            table.addCell(cell131);

            PdfPCell cell141 = new PdfPCell();
            cell141.setBorder(-1);
            cell141.setColspan(3);
            // The date comes from a new Datetime, not from any field of the head row.
            cell141.setPhrase(new Paragraph(String.format("订单日期：%s", new Datetime().getDate()), f12));
            table.addCell(cell141);

            PdfPCell cell151 = new PdfPCell();
            cell151.setBorder(-1);
            cell151.setColspan(6);
            cell151.setPhrase(new Paragraph("兹为甲方向乙方购买下列货品，双方议定各项条件如下：", f12));
            table.addCell(cell151);

            // This draws the rows directly onto the page at the left margin, with the top edge 20
            // units below the page top. Rows 0 to 20 include all 11 rows built above.
            table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20.0f, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage cannot throw checked exceptions, so any failure is wrapped in iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
