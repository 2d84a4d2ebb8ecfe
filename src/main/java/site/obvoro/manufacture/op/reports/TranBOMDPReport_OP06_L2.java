/*
 * Renders a warehouse-entry notice as a PDF on a fixed page size. The constructor sets page
 * geometry, initColumns declares fourteen columns, and createBodyTable lays them out with the two
 * columns declared first moved to the far right, in both the header and the data rows.
 * outputTableSum adds nothing to the body; outputReportFoot builds a signature block that carries
 * the Num_ total instead. onEndPage draws a header on each page with the title, page counter,
 * document-number barcode, sender and remarks. The body layout depends on initColumns producing
 * exactly fourteen columns in this order, because createBodyTable remaps indices by fixed
 * positions.
 */
package site.obvoro.manufacture.op.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

public class TranBOMDPReport_OP06_L2 extends AbstractTranReport {
    private static final Logger log = LoggerFactory.getLogger(TranBOMDPReport_OP06_L2.class);

    public TranBOMDPReport_OP06_L2(HttpServletResponse response) {
        super(response);
        // The file name doubles as the printed title, since onEndPage puts getFileName() into the
        // header.
        getTemplate().setFileName("进仓通知单");
        getTemplate().setMarginTop(100);
        getTemplate().setPageWidth(216);
        getTemplate().setPageHeight(279);
        getTemplate().setMarginBottom(10);
        getTemplate().setMarginLeft(18);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        //实收数   仓库签收
        template.addColumn(new StringColumn("null", "实收数\n仓库签收", 8));
        // The received-count column above and Remark_ are declared first on purpose: the header
        // loop in createBodyTable drops them into the last two slots of the first header row, and
        // the data loop prints them last.
        template.addColumn(new StringColumn("Remark_", "备注", 10).setAlign("left"));

        // From here the twelve columns map one-to-one onto table positions 0 to 11.
        template.addColumn(new NumberColumn("It_", "序", 3));
        template.addColumn(new StringColumn("OrdNo_", "订单单号", 12));
        template.addColumn(new StringColumn("OrdIt_", "序", 3));
        template.addColumn(new StringColumn("PartCode_", "料品编号", 11));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 16));
        template.addColumn(new NumberColumn("Num_", "数量", 5));
        template.addColumn(new StringColumn("StContName_", "仓管员", 7));
        // These five columns, all coded "null", take table positions 7 to 11, exactly under the
        // 检验结果 cell built in createBodyTable.
        template.addColumn(new StringColumn("null", "抽样数", 6));
        template.addColumn(new StringColumn("null", "允收", 5));
        template.addColumn(new StringColumn("null", "特采", 5));
        template.addColumn(new StringColumn("null", "拒收", 5));
        template.addColumn(new StringColumn("null", "品保签名", 5));
    }

    @Override
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        Font font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        // One table column per declared column, so fourteen with the columns above.
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        PdfPCell cell1 = new PdfPCell();// 大标题
        cell1.setBorder(Rectangle.UNDEFINED);
        // Colspan 7 covers positions 0 to 6 (It_ through StContName_). Together with the 5-wide
        // cell2 it fills 12 of the 14 slots in the first row.
        cell1.setColspan(7);
        cell1.setPadding(5);
        cell1.setPaddingTop(0);
        cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell1.setPhrase(new Paragraph("囗特急件      囗急件      囗普件", font10));
        table.addCell(cell1);

        PdfPCell cell2 = new PdfPCell();// 合并5列
        cell2.setColspan(5);
        cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell2.setPhrase(new Paragraph("检验结果", font10));
        table.addCell(cell2);

        PdfPCell cellHeader = new PdfPCell();// 表头
        cellHeader.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cellHeader.setMinimumHeight(20f);
        // Headers are added in declared order. Row one already holds 12 cells, so the two
        // rowspan-2 headers (实收数/仓库签收 and 备注) take its last two slots and extend into row two. The
        // remaining twelve headers then fill row two's positions 0 to 11, matching the data order
        // below.
        for (Column column : columns) {
            // Rowspan is reset each pass because the same cell object is reused, and it would
            // otherwise keep the 2 set for a previous column.
            cellHeader.setRowspan(1);
            Paragraph item = new Paragraph(column.getName(), font10);
            cellHeader.setPhrase(item);
            cellHeader.setUseAscender(true);
            cellHeader.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            if (column.getName().contains("仓库签收") || "备注".equals(column.getName())) {
                cellHeader.setRowspan(2);
            }
            table.addCell(cellHeader);
        }
        // 宽度比例
        int widthSum = 0;
        // With the columns above the sum is 101, so the ratio is 100/101 and It_ (width 3) gets
        // about 2.97.
        for (Column column : columns) {
            widthSum += column.getWidth();
        }
        if (widthSum > 0) {
            float ratio = 100.0f / widthSum;
            float[] relativeWidths = new float[columns.size()];
            // 前两列（实收数、备注）放到最后输出
            for (int i = 0; i < columns.size(); i++) {
                // The first twelve positions take the width of column i+2, and the last two take
                // column i-12. So position 0 gets It_ and position 13 gets 备注. This only lines up
                // when there are exactly 14 columns.
                if (i < 12) {
                    relativeWidths[i] = columns.get(i + 2).getWidth() * ratio;
                }
                if (i == 12 || i == 13) {
                    relativeWidths[i] = columns.get(i - 12).getWidth() * ratio;
                }
            }
            table.setWidths(relativeWidths);
        }

        // One data cell is reused for every value. Its phrase and alignment are set on each pass,
        // so nothing carries over from the previous column.
        PdfPCell cellStyle = createDataCell();
        // 输出内容数据
        dataSet.first();
        while (dataSet.fetch()) {
            DataRow record = dataSet.current();
            // 输出一笔资料
            for (int i = 0; i < columns.size(); i++) {
                // Same remap as the widths: j is the declared column shown at position i. For
                // example, i=0 reads It_ (j=2) and i=12 reads the received-count column (j=0).
                int j = 0;
                if (i < 12) {
                    j = i + 2;
                }
                if (i == 12 || i == 13) {
                    j = i - 12;
                }
                // Binds the column to the current row, which getValue needs before it reads.
                columns.get(j).setRecord(record);
                String value = columns.get(j).getValue().toString();
                // Number columns replace the toString text with up to four decimals; the cast
                // expects getValue to return a Double.
                if (columns.get(j) instanceof NumberColumn) {
                    value = Utils.formatFloat("#.####", (Double) columns.get(j).getValue());
                }
                cellStyle.setPhrase(new Paragraph(value, font10));

                // A column without its own alignment is centered.
                String aling = columns.get(j).getAlign() == null ? "center" : columns.get(j).getAlign();
                // This is a substring test against the joined text, so PartCode_ and any code
                // found inside that text are left-aligned whatever their own setting.
                if ("PartCode_;Desc_Spec_;Desc_;Spec_".contains(columns.get(j).getCode())) {
                    aling = "left";
                }
                switch (aling) {
                    case "left":
                        cellStyle.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                        break;
                    case "right":
                        cellStyle.setHorizontalAlignment(Element.ALIGN_RIGHT);
                        break;
                    default:
                        cellStyle.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                        break;
                }

                // 如果包含图片添加图片和按要求修改尺寸
                if ("PDFImageUrl_".contains(columns.get(j).getCode())) {
                    String imageUrl = record.getString("PDFImageUrl_");
                    if (!"".equals(imageUrl)) {
                        Image image = Image.getInstance(imageUrl);
                        image.scaleAbsolute(30, 30);
                        table.addCell(image);
                    } else {
                        table.addCell(cellStyle);
                    }
                } else {
                    table.addCell(cellStyle);
                }
            }
        }
        return table;
    }

    /**
     * Left empty, so no total row is appended to the body; the Num_ total appears in
     * outputReportFoot instead.
     */
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        Font font8 = new Font(getChineseFont(), 8, Font.NORMAL);
        // Six label/value cells each span two rows, and the seventh column is split into 采购 over
        // the applicant name.
        PdfPTable table = new PdfPTable(7);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = dataSet.head();

        try {
            // A failure is only logged, so the foot is still built and returned.
            table.setWidths(new float[]{12.5f, 12.5f, 2.9f, 3.1f, 13, 10, 8.6f});// 各列相对宽度
        } catch (DocumentException e) {
            log.error(e.getMessage(), e);
        }

        // Totals Num_ over the template's data set, the same set onEndPage reads its head from.
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField("Num_");
        sum.run();

        PdfPCell cell1 = new PdfPCell();
        cell1.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell1.setPaddingBottom(2);
        cell1.setColspan(1);
        // Rowspan 2 makes each of the next six cells fill both rows of columns 0 to 5, leaving
        // only column 6 free in each row.
        cell1.setRowspan(2);

        cell1.setPhrase(new Paragraph("验后暂收", getFont10()));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph("生效人员", getFont10()));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph("汇总", getFont10()));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph(Utils.formatFloat("#.####", sum.getDouble("Num_")), getFont10()));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph("仓管员", getFont10()));
        table.addCell(cell1);
        cell1.setPhrase(new Paragraph("品保", getFont10()));
        table.addCell(cell1);

        // Column 6 goes back to single-row cells. 采购 loses its bottom border and the AppUser_ cell
        // its top border, so the two read as one box.
        cell1.setRowspan(1);
        cell1.setBorderWidthBottom(0f);
        cell1.setPhrase(new Paragraph("采购", getFont10()));
        table.addCell(cell1);
        cell1.setBorderWidthBottom(0.5f);
        cell1.setBorderWidthTop(0f);
        cell1.setPhrase(new Paragraph(head.getString("AppUser_"), getFont10()));
        table.addCell(cell1);

        PdfPCell cellNote = new PdfPCell();
        cellNote.setHorizontalAlignment(4);
        cellNote.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        // The note rows are borderless and full width, so they print as free text below the grid.
        cellNote.setBorder(Rectangle.UNDEFINED);
        cellNote.setPaddingBottom(2);
        cellNote.setColspan(7);
        cellNote.setPhrase(new Paragraph("缺失说明：", getFont10()));
        table.addCell(cellNote);

        // cellNote is reused, so this padding also applies to the last note line.
        cellNote.setPaddingTop(8);
        String text = "備註:1.採購人員於收料時核對資料/數量是否正確.   \n           2.品質判定與檢驗記錄由品檢人員填寫.    \n           3.此表只記結果,如有缺失於缺失說明欄記錄,並針對需有相關尺寸品質記錄部份由品管另行記錄之.\n";
        cellNote.setPhrase(new Paragraph(text, font8));
        table.addCell(cellNote);
        text = "TQ15-1(第一版)  第一聯(白)品管存檔    第二聯(粉紅)採購存檔     第三聯(黃)財務存檔      第四聯財務(綠)廠商存檔     第五聯(藍)倉庫存檔   存檔期限:正常為一年";
        cellNote.setPhrase(new Paragraph(text, font8));
        table.addCell(cellNote);
        return table;
    }

    /**
     * Builds a four-column table and writes it at absolute coordinates on the page, outside the
     * document flow, starting at the left margin 10 units below the page top.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // 输出页脚和页眉
        try {
            Font f10 = new Font(getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f8Small = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(getChineseFont(), 16, Font.NORMAL);
            DataRow head = getTemplate().dataSet().head();
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // Spans the printable width between the left and right margins; the relative widths
            // below divide it.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 13, 2});

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(0);
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph("OP06-L2  " + MyConfig.product().pdfSysName() + " 0000-00000000", f8Small));
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(4);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell2.setColspan(2);
            // Spanning columns 0 and 1 across three rows leaves columns 2 and 3 of those rows for
            // the page counter, the total-page image and the barcode.
            cell2.setRowspan(3);
            cell2.setPhrase(new Paragraph(getTemplate().getFileName(), f18));
            table.addCell(cell2);

            PdfPCell cellPageNo = new PdfPCell();
            cellPageNo.setBorder(Rectangle.UNDEFINED);
            cellPageNo.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cellPageNo.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The number is read from the writer at the moment the page ends.
            cellPageNo.setPhrase(new Paragraph("第" + writer.getPageNumber() + "页  ,", f8));
            table.addCell(cellPageNo);

            // The total page count is placed as an image built from getTotalPage(), not as text.
            PdfPCell cellTotalPage = new PdfPCell(Image.getInstance(getTotalPage()));
            cellTotalPage.setBorder(Rectangle.UNDEFINED);
            cellTotalPage.setRight(0f);
            table.addCell(cellTotalPage);

            PdfPCell cellBarcode = new PdfPCell();
            cellBarcode.setBorder(Rectangle.UNDEFINED);
            cellBarcode.setColspan(2);
            // Rowspan 2 fills columns 2 and 3 of the two rows still open beside the title.
            cellBarcode.setRowspan(2);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // The barcode encodes the head's TBNo_ value.
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(11);
            Image image = code128.createImageWithBarcode(cb, null, null);
            cellBarcode.setImage(image);
            table.addCell(cellBarcode);

            PdfPCell cellSender = new PdfPCell();
            cellSender.setBorder(Rectangle.UNDEFINED);
            cellSender.setColspan(4);
            cellSender.setPadding(1);
            String text1 = String.format("发货单位：%s　日期：%s　"
                    , head.getString("DeptName_")
                    , head.getFastDate("TBDate_"));
            cellSender.setPhrase(new Paragraph(text1, f10));
            table.addCell(cellSender);

            PdfPCell cellRemark = new PdfPCell();
            cellRemark.setColspan(4);
            cellRemark.setPadding(1);
            cellRemark.setPaddingTop(5);
            cellRemark.setBorder(Rectangle.UNDEFINED);
            cellRemark.setPhrase(new Paragraph(String.format("备注说明：%s", head.getString("Remark_")), f10));
            table.addCell(cellRemark);

            table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 10, writer.getDirectContent());
        } catch (Exception de) {
            // onEndPage declares no checked exceptions, so any failure is rethrown wrapped in
            // iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }
}
