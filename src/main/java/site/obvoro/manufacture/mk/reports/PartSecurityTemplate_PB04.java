/*
 * Lays out two-across security labels as one ten-column PDF table, with one five-cell group for
 * each record in the template's data set. Each group holds a blank spacer, the description and
 * spec turned 90 degrees and trimmed by subStringByBytes, the barcode text turned the same way,
 * and a QR code. The QR code links to a verify address built from the configured site, the
 * record's corp number and its barcode. Records are fetched in pairs, so each row fills left then
 * right, and an odd last record is padded with blank cells to finish its row.
 */
package site.obvoro.manufacture.mk.reports;

import cn.cerc.db.core.ClassConfig;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.obvoro.common.CustomerList;
import site.obvoro.common.core.FontConfig;

public class PartSecurityTemplate_PB04 extends PrintTemplate {
    /**
     * Class-level configuration reader; output looks up the QR site key through it once for every
     * label, not once per print.
     */
    private static final ClassConfig config = new ClassConfig(PartSecurityTemplate_PB04.class, null);

    /**
     * Sizes the page as a narrow strip, 86 wide and 15 high, with a top margin of 1 and no other
     * margins; 15 is also the fixed height given to the rotated text cells in output.
     */
    public PartSecurityTemplate_PB04() {
        // 设置页面宽度
        this.setPageWidth(86);

        this.setPageHeight(15);
        this.setMarginTop(1);
        this.setMarginBottom(0);
        this.setMarginLeft(0);
        this.setMarginRight(0);
        this.setFileName("条码打印");
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, BaseFont.IDENTITY_H, false);
        // 明细栏字体
        Font f6 = new Font(bfChinese, 6, Font.NORMAL);
        // 创建一个指定列数的表格
        PdfPTable table = new PdfPTable(10);
        // The ten relative widths form two five-column labels: spacer, two title columns (5 and
        // 9), barcode text (2) and QR code (10). The left spacer is 4 wide and the right one 7,
        // out of a total of 63.
        table.getDefaultCell().setMinimumHeight(8);
        // 设置表格宽度百分比
        table.setWidthPercentage(93);
        // 设置表格的宽度
        table.setWidths(new int[]{4, 5, 9, 2, 10, 7, 5, 9, 2, 10});
        // 加入明细栏数据，每行放两条记录
        DataSet dataSet = this.dataSet();
        // round is the number of table rows, the record count divided by two and rounded up: 5
        // records give 2, then 3 after the odd check; 0 records give 0, so the loop is skipped and
        // an empty table is added.
        int round = dataSet.size() / 2;
        if (dataSet.size() % 2 == 1) {
            round = round + 1;
        }
        PdfPCell titleCell = null;
        PdfPCell barCodeCell = null;
        PdfPCell imageCell6 = null;
        while (round >= 1) {
            // fetch moves the data set cursor to the next record and returns false once past the
            // end; the first call in each round fills the left label.
            if (dataSet.fetch()) {
                //建立一个空行，占条码左边位置
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                table.addCell(cell);
                //品名规格按字节宽度截取，最多48
                String titleName = dataSet.getString("Desc_") + " " + dataSet.getString("Spec_");
                titleName = this.subStringByBytes(titleName, 48);
                titleCell = new PdfPCell();
                titleCell.setBorder(-1);
                titleCell.setPaddingLeft(15);
                titleCell.setPaddingTop(1);
                titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                titleCell.setPhrase(new Paragraph(titleName, f6));
                titleCell.setFixedHeight(15);
                titleCell.setRotation(90);   //旋转90度
                // Spans the two title columns of this label, widths 5 and 9.
                titleCell.setColspan(2);
                table.addCell(titleCell);
                //生成条码文本
                barCodeCell = new PdfPCell();   //英文栏
                barCodeCell.setBorder(-1);
                barCodeCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                barCodeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                barCodeCell.setPhrase(new Paragraph(dataSet.getString("Barcode_"), f6));
                barCodeCell.setFixedHeight(15);
                barCodeCell.setPaddingLeft(-1);
                barCodeCell.setPaddingTop(1);
                barCodeCell.setRotation(90);  //旋转90度
                table.addCell(barCodeCell);
                //生成二维码
                // #region 以二维码链接的方式来生成二维码
                String site = config.getString("diaoyou.site", null);
                if (Utils.isEmpty(site)) {
                    throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                }
                //指定客户固定读取网址需处理
                String CorpNo = dataSet.getString("CorpNo_");
                // Corp numbers found in langWangCsmCorpNos are replaced by the fixed value 131001
                // in the link; every other corp number is used as read.
                if (CustomerList.langWangCsmCorpNos().contains(CorpNo)) {
                    CorpNo = "131001";
                }
                // Example: site "S", corp "C1" and barcode "B9" give the content
                // "S/C1/verify?c=B9".
                String content = site +"/" + CorpNo + "/verify?c=" + dataSet.getString("Barcode_");
                // Null hints leave the QR options at the library defaults; the resulting image is
                // then scaled to 110 percent.
                BarcodeQRCode qrCode = new BarcodeQRCode(content, 1, 1, null); //生成二维码
                // #endregion
                Image image6 = qrCode.getImage();
                image6.scalePercent(110);
                // false keeps the image at its own scaled size instead of stretching it to fill
                // the cell.
                imageCell6 = new PdfPCell(image6, false);
                imageCell6.setBorder(-1);
                imageCell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
                imageCell6.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(imageCell6);
            }
            // The second fetch of the round fills the right label with the same steps, except that
            // its QR image is also centered through setAlignment.
            if (dataSet.fetch()) {
                //建立一个空行，占条码左边位置
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                table.addCell(cell);
                //品名规格按字节宽度截取，最多48
                String titleName = dataSet.getString("Desc_") + " " + dataSet.getString("Spec_");
                titleName = this.subStringByBytes(titleName, 48);
                titleCell = new PdfPCell();
                titleCell.setBorder(-1);
                titleCell.setPaddingLeft(15);
                titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                titleCell.setPhrase(new Paragraph(titleName, f6));
                titleCell.setFixedHeight(15);
                titleCell.setPaddingTop(1);
                titleCell.setRotation(90);   //旋转90度
                titleCell.setColspan(2);
                table.addCell(titleCell);
                //生成条码文本
                barCodeCell = new PdfPCell();   //英文栏
                barCodeCell.setBorder(-1);
                barCodeCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                barCodeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                barCodeCell.setPhrase(new Paragraph(dataSet.getString("Barcode_"), f6));
                barCodeCell.setFixedHeight(15);
                barCodeCell.setPaddingTop(1);
                barCodeCell.setPaddingLeft(-1);
                barCodeCell.setRotation(90);  //旋转90度
                table.addCell(barCodeCell);
                // #region 以二维码链接的方式来生成二维码
                String site = config.getString("diaoyou.site", null);
                if (Utils.isEmpty(site)) {
                    throw new RuntimeException("获取钓友汇网址失败,请联系客服处理");
                }
                //指定客户固定读取网址需处理
                String CorpNo = dataSet.getString("CorpNo_");
                if (CustomerList.langWangCsmCorpNos().contains(CorpNo)) {
                    CorpNo = "131001";
                }
                String content = site +"/" + CorpNo + "/verify?c=" + dataSet.getString("Barcode_");
                BarcodeQRCode qrCode = new BarcodeQRCode(content, 1, 1, null); //生成二维码
                // #endregion
                Image image6 = qrCode.getImage();
                image6.scalePercent(110);
                image6.setAlignment(Element.ALIGN_CENTER);
                imageCell6 = new PdfPCell(image6, false);
                imageCell6.setBorder(-1);
                imageCell6.setVerticalAlignment(Element.ALIGN_MIDDLE);
                imageCell6.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(imageCell6);
            } else {
                // When the records run out after a left label, five blank cells stand in for the
                // right label's five columns; without them the ten-column row stays incomplete,
                // and iText does not draw an incomplete last row by default.
                PdfPCell cell = new PdfPCell();
                cell.setBorder(-1);
                table.addCell(cell);
                table.addCell(cell);
                table.addCell(cell);
                table.addCell(cell);
                table.addCell(cell);
            }
            round--;
        }
        // The table is added to the document in one call, only after every row has been built.
        document.add(table);
    }

    /**
     * 截取字符串的方法，按字节截取字符串
     *
     * @param str   源字符串
     * @param bytes 长度
     * @return 截取后的字符串
     */
    private String subStringByBytes(String str, int bytes) {
        // Null and empty input are returned unchanged.
        if (str == null) {
            return str;
        } else if (str.length() == 0) {
            return str;
        } else {
            //累计的字节宽度，双字节字符计2，其余计1.07
            double bytelen = 0;
            // Each char weighs 2 if its code is above 255 and 1.07 otherwise; the prefix before
            // the char that pushes the total past the limit is returned. With a limit of 48, 44
            // ASCII chars reach 47.08 and the 45th makes 48.15, so 44 are kept; 24 Chinese chars
            // reach exactly 48, which is not over, so 24 are kept.
            for (int i = 0; i < str.length(); i++) {
                //获取字符与长度比对
                bytelen += str.charAt(i) > 255 ? 2 : 1.07;
                if (bytelen > bytes) {   //大于设置的值，截取字符串，从字符串第一个位置开始，到现在的i
                    return str.substring(0, i);
                }
            }
            // A string whose weighted total never exceeds the limit is returned whole.
            return str;
        }
    }
}
