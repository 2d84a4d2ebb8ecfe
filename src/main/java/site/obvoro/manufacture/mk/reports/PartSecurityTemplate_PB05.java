/*
 * Renders anti-counterfeit labels into a PDF. Each data-set record becomes one label with four
 * parts: a Code 128 barcode of its IDCode_, its description and spec, a QR code that points to a
 * verify page for its Barcode_, and the Barcode_ text. The output method lays the labels out two
 * abreast in a single five-column iText table, walking the records in steps of two. When the count
 * is odd, it fills the right half with empty cells. The head flag IsMall_ adds a price row, a
 * second shared QR code and captions, and NoListUP blanks the price. subStringByBytes trims the
 * description so it fits its fixed-height cell.
 */
package site.obvoro.manufacture.mk.reports;

import cn.cerc.db.core.ClassConfig;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.List;

import site.obvoro.common.CustomerList;
import site.obvoro.common.core.FontConfig;

/**
 * PrintTemplate subclass whose constructor fixes page geometry and file name and whose output
 * method fills the document from this.dataSet().
 */
public class PartSecurityTemplate_PB05 extends PrintTemplate {
    /**
     * Class-scoped config used only to read the diaoyou.site setting, the base of every verify
     * URL; it is read again for every label rather than cached.
     */
    private static final ClassConfig config = new ClassConfig(PartSecurityTemplate_PB05.class, null);

    /**
     * Sets a 106 by 50 page, in whatever units PrintTemplate uses, with a top margin of 1, no
     * bottom margin and 2 on each side; the file name reads "product anti-counterfeit code print".
     */
    public PartSecurityTemplate_PB05() {
        this.setPageWidth(106);
        this.setPageHeight(50);
        this.setMarginTop(1);
        this.setMarginBottom(0);
        this.setMarginLeft(2);
        this.setMarginRight(2);
        this.setFileName("商品防伪码打印");
    }

    /**
     * Builds the whole sheet as one table and adds it to the document only after the loop, so an
     * exception on any label leaves nothing added. Each loop pass emits whole table rows of 5
     * columns: the left label spans columns 0-1, column 2 is a gutter, and the right label spans
     * columns 3-4. A mall label takes 6 rows (price, barcode, description, QR codes, captions,
     * barcode text) and a plain label takes 5, so both labels of a pair always share the same
     * rows.
     */
    @Override
    public void output(Document document, PdfWriter pdfWriter) throws DocumentException, IOException {
        // Identity-H encoding lets the font address any Unicode glyph, which the Chinese label
        // text needs.
        BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, BaseFont.IDENTITY_H, false);
        // Size 7 serves price, description and barcode text, size 6 the captions under the QR
        // codes, and size 5 the two promo lines.
        Font f7 = new Font(bfChinese, 7, Font.NORMAL);
        Font f6 = new Font(bfChinese, 6, Font.NORMAL);
        Font f5 = new Font(bfChinese, 5, Font.NORMAL);

        // Relative widths 25, 25, 2, 25, 25 out of 102 give each label column about 24.5% and the
        // gutter about 2%. Every row added below must total exactly 5 columns, or the cells spill
        // into the next row and the labels drift out of place.
        PdfPTable table = new PdfPTable(5);
        table.getDefaultCell().setMinimumHeight(8);
        table.setWidthPercentage(100);
        int[] columnWidths = new int[]{25, 25, 2, 25, 25};
        table.setWidths(columnWidths);
        DataSet dataSet = this.dataSet();
        DataRow head = dataSet.head();
        // Both flags come from the data set head, so one choice of layout and price display
        // applies to every label in the run.
        boolean isMall = head.getBoolean("IsMall_");
        boolean noListUP = head.getBoolean("NoListUP");
        List<DataRow> records = dataSet.records();
        // Two-line promo text (cash red packets, gear draws, monthly fan events) shown under the
        // shared QR code on mall labels; the \r\n breaks it into two lines.
        String detail = "现金红包等你抢\r\n钓鱼装备随意抽 月度宠粉等你来";
        String wolfUrl = "https://work.weixin.qq.com/ct/contact-placeholder";
        // Built once before the loop and reused in every mall label, scaled to an absolute 60 by
        // 60 so it matches the verify codes, which are nominally 80 shown at 75%.
        BarcodeQRCode wolfQrCode = new BarcodeQRCode(wolfUrl, 50, 50, null);
        Image wolfImage = wolfQrCode.getImage();
        wolfImage.scaleAbsolute(60, 60);
        wolfImage.setAlignment(Image.RIGHT);

        // Steps by two so each pass fills one band of rows with up to two labels; with 5 records,
        // i takes 0, 2 and 4, and only the pass at 4 takes the single-label branch. With no
        // records the loop never runs.
        for (int i = 0; i < records.size(); i += 2) {
            // True only for the last record when the count is odd; every row of this branch ends
            // with a gutter cell and an empty two-column cell standing in for the absent right
            // label.
            if (i + 1 >= records.size()) {
                DataRow record = records.get(i);
                // The content layer serves only as the canvas on which createImageWithBarcode
                // builds the barcode template; the resulting image is placed through a table cell.
                PdfContentByte cb = pdfWriter.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                // Encodes IDCode_ with bars 20 high and a module width of 0.98, with the
                // human-readable text centred under the bars.
                code128.setCode(record.getString("IDCode_"));
                code128.setBarHeight(20);
                code128.setX((float) 0.98);
                code128.setTextAlignment(Element.ALIGN_CENTER);
                PdfPCell pdfPCell;
                // Null bar and text colours make the barcode draw in the default colour.
                Image pkgImage = code128.createImageWithBarcode(cb, null, null);
                String descSpec = record.getString("Desc_") + " " + record.getString("Spec_");
                // Caps the combined text at 108 width units, about 54 Chinese or 100 Latin
                // characters, so it fits the fixed-height description cell.
                descSpec = subStringByBytes(descSpec, 108);
                // Mall labels alone get a price row above the barcode.
                if (isMall) {
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // With NoListUP set, a single space still creates the cell, so the price row
                    // keeps its height and the rows below stay where they are.
                    if (!noListUP) {
                        // ListUP_ is formatted with the pattern #.#### and wrapped in the "uniform
                        // retail price ... yuan" text.
                        pdfPCell.setPhrase(new Paragraph(String.format("统一售价： %s元", Utils.formatFloat("#.####", record.getDouble("ListUP_"))), f7));
                    } else {
                        pdfPCell.setPhrase(new Paragraph(" ", f7));
                    }
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                }


                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);//隐藏单元格边框
                pdfPCell.setImage(pkgImage);//放入图片
                // Padding of 20 on each side keeps the barcode clear of the gutter and the label
                // edges.
                pdfPCell.setPaddingLeft(20);
                pdfPCell.setPaddingRight(20);
                pdfPCell.setColspan(2);
                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                pdfPCell.setColspan(2);
                table.addCell(pdfPCell);

                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdfPCell.setPhrase(new Paragraph(descSpec, f7));
                // The fixed height of 27 stops long descriptions from growing the row, and the
                // negative top padding of 6 pulls the text up toward the barcode.
                pdfPCell.setFixedHeight(27);
                pdfPCell.setPaddingTop(-6);
                pdfPCell.setPaddingLeft(10);
                pdfPCell.setPaddingRight(10);
                pdfPCell.setColspan(2);

                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                pdfPCell.setColspan(2);
                table.addCell(pdfPCell);
                if (isMall) {
                    // A missing or empty setting throws here and aborts the whole print before the
                    // table reaches the document.
                    String site = config.getString("diaoyou.site", null);
                    if (Utils.isEmpty(site))
                        throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                    String corpNo = record.getString("CorpNo_");
                    // Company numbers found in this list are replaced by the fixed 131001 in the
                    // URL path; any other number passes through unchanged.
                    if (CustomerList.langWangCsmCorpNos().contains(corpNo))
                        corpNo = "131001";
                    // For example, site S, company 100 and barcode X9 give S/100/verify?c=X9.
                    String url = site + "/" + corpNo + "/verify?c=" + record.getString("Barcode_");
                    // Requested at 80 by 80 with no encoding hints, then shown at 75%, so it
                    // nominally prints at 60, the same size as the shared code beside it.
                    BarcodeQRCode qrCode = new BarcodeQRCode(url, 80, 80, null);
                    Image qrImage = qrCode.getImage();
                    qrImage.scalePercent(75);
                    qrImage.setAlignment(Image.ALIGN_CENTER);

                    // Passing false keeps the image at its own scaled size instead of stretching
                    // it to the cell width.
                    pdfPCell = new PdfPCell(qrImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(pdfPCell);
                    // The same shared image object goes into every mall label.
                    pdfPCell = new PdfPCell(wolfImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(pdfPCell);
                    // Gutter, then an empty two-column cell so this QR row totals 5 columns
                    // without a right label.
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);


                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Negative top padding of 61 pulls the caption up toward the QR code above
                    // instead of leaving it a full row lower.
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPhrase(new Paragraph("正品查询", f6));
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    // The second caption (gift promotion) sits under the shared code, in the same
                    // column as the promo text below.
                    pdfPCell.setPhrase(new Paragraph("金鹰福利官送大礼", f6));
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(record.getString("Barcode_"), f7));
                    // Negative paddings of 7 here and 9 for the promo text pull the last row up
                    // under the captions.
                    pdfPCell.setPaddingTop(-7);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(detail, f5));
                    pdfPCell.setPaddingTop(-9);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                } else {

                    // A plain single label shows only the verify QR code, spanning both left
                    // columns, with its caption and barcode text beneath.
                    String site = config.getString("diaoyou.site", null);
                    if (Utils.isEmpty(site))
                        throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                    String corpNo = record.getString("CorpNo_");
                    if (CustomerList.langWangCsmCorpNos().contains(corpNo))
                        corpNo = "131001";
                    String url = site + "/" + corpNo + "/verify?c=" + record.getString("Barcode_");
                    BarcodeQRCode qrCode = new BarcodeQRCode(url, 80, 80, null);
                    Image qrImage = qrCode.getImage();
                    qrImage.scalePercent(75);
                    qrImage.setAlignment(Image.ALIGN_CENTER);
                    pdfPCell = new PdfPCell(qrImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Spanning both columns centres the lone QR code across the whole label width.
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Same upward pull of 61 as in the mall layout, so captions sit the same
                    // distance under the code in both layouts.
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPhrase(new Paragraph("正品查询", f6));
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(record.getString("Barcode_"), f7));
                    pdfPCell.setPaddingTop(-7);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                }
            } else {
                // Both labels are prepared before any cell is added, because every row interleaves
                // a left cell group, the gutter and a right cell group.
                DataRow firstRecord = records.get(i);
                DataRow secondRecord = records.get(i + 1);
                PdfContentByte cb = pdfWriter.getDirectContentUnder();
                Barcode128 code128 = new Barcode128();
                code128.setCode(firstRecord.getString("IDCode_"));
                code128.setBarHeight(20);
                code128.setX((float) 0.98);
                code128.setTextAlignment(Element.ALIGN_CENTER);

                PdfPCell pdfPCell;
                Image pkgImage = code128.createImageWithBarcode(cb, null, null);
                String descSpec = firstRecord.getString("Desc_") + " " + firstRecord.getString("Spec_");
                descSpec = subStringByBytes(descSpec, 108);

                // Returns the same under-content layer as cb; the second barcode is built from its
                // own Barcode128 so the two codes stay independent.
                PdfContentByte cb2 = pdfWriter.getDirectContentUnder();
                Barcode128 code1282 = new Barcode128();
                code1282.setCode(secondRecord.getString("IDCode_"));
                code1282.setBarHeight(20);
                code1282.setX((float) 0.98);
                code1282.setTextAlignment(Element.ALIGN_CENTER);
                Image pkgImage2 = code1282.createImageWithBarcode(cb2, null, null);
                String descSpec2 = secondRecord.getString("Desc_") + " " + secondRecord.getString("Spec_");
                descSpec2 = subStringByBytes(descSpec2, 108);

                // Both labels share isMall, so the price row appears on both sides or on neither.
                if (isMall) {
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Each label shows its own ListUP_, but NoListUP blanks both at once.
                    if (!noListUP) {
                        pdfPCell.setPhrase(new Paragraph(String.format("统一售价： %s元", Utils.formatFloat("#.####", firstRecord.getDouble("ListUP_"))), f7));
                    } else {
                        pdfPCell.setPhrase(new Paragraph(" ", f7));
                    }
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    if (!noListUP) {
                        pdfPCell.setPhrase(new Paragraph(String.format("统一售价： %s元", Utils.formatFloat("#.####", secondRecord.getDouble("ListUP_"))), f7));
                    } else {
                        pdfPCell.setPhrase(new Paragraph(" ", f7));
                    }
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                }


                // The barcode row takes 2 + 1 + 2 columns: left barcode, gutter, right barcode.
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);//隐藏单元格边框
                pdfPCell.setImage(pkgImage);//放入图片
                pdfPCell.setPaddingLeft(20);
                pdfPCell.setPaddingRight(20);
                pdfPCell.setColspan(2);
                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);//隐藏单元格边框
                pdfPCell.setImage(pkgImage2);//放入图片
                pdfPCell.setPaddingLeft(20);
                pdfPCell.setPaddingRight(20);
                pdfPCell.setColspan(2);
                table.addCell(pdfPCell);

                // Both description cells use the same fixed height, so the two labels' rows line
                // up whatever the text length.
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdfPCell.setPhrase(new Paragraph(descSpec, f7));
                pdfPCell.setFixedHeight(27);
                pdfPCell.setPaddingTop(-6);
                pdfPCell.setPaddingLeft(10);
                pdfPCell.setPaddingRight(10);
                pdfPCell.setColspan(2);

                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                table.addCell(pdfPCell);
                pdfPCell = new PdfPCell();
                pdfPCell.setBorder(-1);
                pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                pdfPCell.setPhrase(new Paragraph(descSpec2, f7));
                pdfPCell.setFixedHeight(27);
                pdfPCell.setPaddingTop(-6);
                pdfPCell.setPaddingLeft(10);
                pdfPCell.setPaddingRight(10);
                pdfPCell.setColspan(2);
                table.addCell(pdfPCell);


                // In the mall pair layout, each label's verify code and the shared code each take
                // one column of that label, so the row is five single cells.
                if (isMall) {
                    String site = config.getString("diaoyou.site", null);
                    if (Utils.isEmpty(site))
                        throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                    String corpNo = firstRecord.getString("CorpNo_");
                    if (CustomerList.langWangCsmCorpNos().contains(corpNo))
                        corpNo = "131001";
                    String url = site + "/" + corpNo + "/verify?c=" + firstRecord.getString("Barcode_");
                    BarcodeQRCode qrCode = new BarcodeQRCode(url, 80, 80, null);
                    Image qrImage = qrCode.getImage();
                    qrImage.scalePercent(75);
                    qrImage.setAlignment(Image.ALIGN_CENTER);

                    pdfPCell = new PdfPCell(qrImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell(wolfImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Left padding of -5 on the left label, and -7 on the right one below, nudges
                    // the shared code toward its verify code. The caption and promo cells under it
                    // repeat the same offsets so they stay centred beneath it.
                    pdfPCell.setPaddingLeft(-5);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    // The setting is read again for the right label, with the same empty check and
                    // the same company-number substitution.
                    String site2 = config.getString("diaoyou.site", null);
                    if (Utils.isEmpty(site2))
                        throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                    String corpNo2 = secondRecord.getString("CorpNo_");
                    if (CustomerList.langWangCsmCorpNos().contains(corpNo2))
                        corpNo2 = "131001";
                    String url2 = site2 + "/" + corpNo2 + "/verify?c=" + secondRecord.getString("Barcode_");
                    BarcodeQRCode qrCode2 = new BarcodeQRCode(url2, 80, 80, null);
                    Image qrImage2 = qrCode2.getImage();
                    qrImage2.scalePercent(75);
                    qrImage2.setAlignment(Image.ALIGN_CENTER);

                    pdfPCell = new PdfPCell(qrImage2, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell(wolfImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingLeft(-7);
                    table.addCell(pdfPCell);


                    // Caption row: verify caption, gift caption, gutter, verify caption, gift
                    // caption, giving five cells with no spans.
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPhrase(new Paragraph("正品查询", f6));
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPaddingLeft(-5);
                    pdfPCell.setPhrase(new Paragraph("金鹰福利官送大礼", f6));
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    // The right label's captions carry the -7 offset to match the shared code
                    // above them.
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPhrase(new Paragraph("正品查询", f6));
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPaddingLeft(-7);
                    pdfPCell.setPhrase(new Paragraph("金鹰福利官送大礼", f6));
                    table.addCell(pdfPCell);

                    // Last mall row: each label's Barcode_ under its verify code and the promo
                    // text under the shared code, with the gutter between the labels.
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(firstRecord.getString("Barcode_"), f7));
                    pdfPCell.setPaddingTop(-7);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(detail, f5));
                    pdfPCell.setPaddingTop(-9);
                    pdfPCell.setPaddingLeft(-5);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(secondRecord.getString("Barcode_"), f7));
                    pdfPCell.setPaddingTop(-7);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(detail, f5));
                    pdfPCell.setPaddingTop(-9);
                    pdfPCell.setPaddingLeft(-7);
                    table.addCell(pdfPCell);

                } else {

                    // Plain pair layout: each label's verify QR spans its two columns, and
                    // captions and barcode text follow in 2 + 1 + 2 rows.
                    String site = config.getString("diaoyou.site", null);
                    if (Utils.isEmpty(site))
                        throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                    String corpNo = firstRecord.getString("CorpNo_");
                    if (CustomerList.langWangCsmCorpNos().contains(corpNo))
                        corpNo = "131001";
                    String url = site + "/" + corpNo + "/verify?c=" + firstRecord.getString("Barcode_");
                    BarcodeQRCode qrCode = new BarcodeQRCode(url, 80, 80, null);
                    Image qrImage = qrCode.getImage();
                    qrImage.scalePercent(75);
                    qrImage.setAlignment(Image.ALIGN_CENTER);
                    pdfPCell = new PdfPCell(qrImage, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    // The right label repeats the lookup, the empty check and the substitution on
                    // its own CorpNo_ and Barcode_.
                    String site2 = config.getString("diaoyou.site", null);
                    if (Utils.isEmpty(site2))
                        throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                    String corpNo2 = secondRecord.getString("CorpNo_");
                    if (CustomerList.langWangCsmCorpNos().contains(corpNo2))
                        corpNo2 = "131001";
                    String url2 = site2 + "/" + corpNo2 + "/verify?c=" + secondRecord.getString("Barcode_");
                    BarcodeQRCode qrCode2 = new BarcodeQRCode(url2, 80, 80, null);
                    Image qrImage2 = qrCode2.getImage();
                    qrImage2.scalePercent(75);
                    qrImage2.setAlignment(Image.ALIGN_CENTER);
                    pdfPCell = new PdfPCell(qrImage2, false);
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    // Captions span two columns so they centre under the spanning QR codes above.
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPhrase(new Paragraph("正品查询", f6));
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);

                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPaddingTop(-61);
                    pdfPCell.setPhrase(new Paragraph("正品查询", f6));
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                    // The Barcode_ text sits under each code with the same upward pull of 7 used
                    // in the other layouts.
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(firstRecord.getString("Barcode_"), f7));
                    pdfPCell.setPaddingTop(-7);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    table.addCell(pdfPCell);
                    pdfPCell = new PdfPCell();
                    pdfPCell.setBorder(-1);
                    pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfPCell.setPhrase(new Paragraph(secondRecord.getString("Barcode_"), f7));
                    pdfPCell.setPaddingTop(-7);
                    pdfPCell.setColspan(2);
                    table.addCell(pdfPCell);

                }
            }
        }
        // The table is added once, after every row; with no records it holds no rows.
        document.add(table);

    }

    // Cuts the text to a display width: characters above 0xFF count 2, others 1.07
    private String subStringByBytes(String str, int bytes) {
        // Null or empty input comes back as it is.
        if (str == null || str.length() == 0) {
            return str;
        }

        // len is a double because of the fractional 1.07 weight; i lives outside the loop so the
        // break position is still known after it.
        double len = 0;
        int i = 0;
        for (i = 0; i < str.length(); i++) {
            // Any char above 255 counts 2, so a CJK character weighs almost twice a Latin letter
            // or digit.
            len += (str.charAt(i) > 255) ? 2 : 1.07;
            // Stops at the first character that takes the total past the limit; that character is
            // left out of the result.
            if (len > bytes)
                break;
        }
        // With a limit of 108, 54 Chinese characters total exactly 108 and are kept whole, while a
        // 55th makes 110 and leaves the first 54. Likewise, 101 Latin characters reach about
        // 108.07, so 100 remain. When the loop ends without breaking, len is within the limit and
        // the string is returned unchanged.
        return len > bytes ? str.substring(0, i) : str;
    }
}
