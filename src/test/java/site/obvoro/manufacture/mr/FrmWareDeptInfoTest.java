/*
 * Checks the asset-info page: opening it with a scanned QR code redirects, and the detail page
 * shows an asset or an error. MrData supplies the base data, and the start method adds two assets
 * and three QR codes. The test reads the redirect targets with location and checks the detail
 * text.
 */
package site.obvoro.manufacture.mr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.manufacture.TestProgram.get;
import static site.obvoro.manufacture.TestProgram.location;
import static site.obvoro.manufacture.TestProgram.sql;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.manufacture.TestProgram;

/**
 * 资产信息: a scanned asset code opens its page (its address, else its asset's); two assets shown; missing and
 * unknown numbers.
 */
public class FrmWareDeptInfoTest {

    @BeforeAll
    public static void start() throws Exception {
        TestProgram.start();
        MrData.insert();
        sql("insert into WareDept (CorpNo_,AssetNo_,DeptCode_,Unit_,ClassName_,WareName_,WareSpec_,InDate_,OutDate_,"
                + "TotalDeprecationMonth_,DeprecationMonth_) values ('100001','TAS1','RD1','台','机器','冲床','J23','2026-01-05',"
                + "'2026-02-01',60,10),('100001','TAS2','RD1','把','工具','扳手','12mm','2026-03-01',null,12,0)");
        // TQR1 carries its own actual_url_, TQR2 carries only an asset number, and TQR3 carries
        // neither, so each redirect case has one code.
        sql("insert into QRCode (code_,data_) values ('TQR1','{\"AssetNo_\":\"TAS1\",\"actual_url_\":\"FrmWareDeptInfo.detail?AssetNo_=TAS1\"}'),"
                + "('TQR2','{\"AssetNo_\":\"TAS2\"}'),('TQR3','{}')");
    }

    @Test
    public void scanAndShow() throws Exception {
        // Everything up to the last slash is cut off, so only the path and query are compared.
        assertEquals("FrmWareDeptInfo.detail?AssetNo_=TAS1", location(get("FrmWareDeptInfo?code=TQR1")).replaceAll(".*/", ""));
        assertTrue(location(get("FrmWareDeptInfo?code=NOPE")).endsWith("/install"));
        // a code without its own address opens the page of its asset, else the install page
        assertTrue(location(get("FrmWareDeptInfo?code=TQR2")).endsWith("/FrmWareDeptInfo.detail?AssetNo_=TAS2"));
        assertTrue(location(get("FrmWareDeptInfo?code=TQR3")).endsWith("/install"));
        String page = get("FrmWareDeptInfo.detail?AssetNo_=TAS1").body();
        assertTrue(page.contains("部门：计划部") && page.contains("入库时间：2026-01-05 领用时间：2026-02-01")
                && page.contains("已折旧月份：10"), page);
        page = get("FrmWareDeptInfo.detail?AssetNo_=TAS2").body();
        // TAS2 has a null OutDate_, so nothing follows the in date before the line break.
        assertTrue(page.contains("资产名称：扳手") && page.contains("入库时间：2026-03-01 \n"), page);
        assertTrue(get("FrmWareDeptInfo.detail").body().contains("资产单号不允许为空！"));
        assertTrue(get("FrmWareDeptInfo.detail?AssetNo_=X9").body().contains("资产编号 X9 不存在！"));
    }
}
